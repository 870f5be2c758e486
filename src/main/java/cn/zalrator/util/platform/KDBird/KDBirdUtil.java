/*
 * Queries a courier-tracking HTTP API for one shipment and turns the JSON reply into a logistics
 * bean. Each instance holds a business ID and an app key. queryImmediate builds the request
 * fields, signs them through sign with the app key and sends them with HttpUtil. It then parses
 * the reply twice: once into the bean, and once for its Traces array, whose entries are appended
 * to the bean's info list. The setters change the credentials used by later queries.
 */
package cn.zalrator.util.platform.KDBird;

import cn.zalrator.util.javaUtil.HttpUtil;
import cn.zalrator.util.javaUtil.JsonUtil;
import cn.zalrator.util.javaUtil.StringUtil;
import cn.zalrator.util.platform.KDBird.bean.KDBirdLogisticsInfoBean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 快递鸟的api读取接口实现
 */
public class KDBirdUtil {
    //快递鸟公司id
    private String eBusinessID;
    //快递鸟的appkey
    private String appKey;
    /**
     * 快递鸟查询接口的链接
     */
    private static final String ReqURL = "http://api.kdniao.com/Ebusiness/EbusinessOrderHandle.aspx";

    public KDBirdUtil(String eBusinessID, String appKey) {
        this.eBusinessID = eBusinessID;
        this.appKey = appKey;
    }
    /**
     * 生成util
     * @param eBusinessID 快递鸟公司id
     * @param appKey 快递鸟的appkey
     * @return util实例
     */
    public static KDBirdUtil build( String eBusinessID, String appKey){
        return new KDBirdUtil(eBusinessID,appKey);
    }

    /**
     * 查询订单的物流情况<br>
     * 该查询为即时查询
     * @param ShipperCode   快递公司编码
     * @param LogisticCode  订单号
     * @return  物流信息，没有返回内容时为null
     */
    public KDBirdLogisticsInfoBean queryImmediate(String ShipperCode, String LogisticCode){
        Map<String,String> map = new HashMap<>();
        map.put("ShipperCode",ShipperCode);
        map.put("LogisticCode",LogisticCode);
        // The same map is serialized again inside sign, so the signature covers the JSON text sent
        // here before it is URL-encoded.
        String data = JsonUtil.beanToJson(map);
        Map<String,String> param = new HashMap<>();
        param.put("RequestData",StringUtil.UrlEncode(data));
        param.put("EBusinessID",eBusinessID);
        param.put("RequestType","1002");
        param.put("DataType","2");
        param.put("DataSign",sign(map));
        HttpUtil util = new HttpUtil(ReqURL);
        util.setRequestParam(param);
        String result = util.doUrl();
        //没有内容就返回空
        if(StringUtil.isEmpty(result)){
            // An empty reply yields null rather than an empty bean, so callers must check for
            // null.
            return null;
        }
        KDBirdLogisticsInfoBean bean = JsonUtil.jsonToBean(result, KDBirdLogisticsInfoBean.class);
        // Traces come from a second parse of the raw reply and are copied by hand below. Entries
        // that convert to null or an empty map are skipped, and absent fields stay unset.
        JSONArray traces = JSONObject.parseObject(result).getJSONArray("Traces");
        if(traces==null||traces.size()==0){
            return bean;
        }
        for(Object object:traces){
            //将json转换为集合
            Map<String,Object> data_map = JsonUtil.jsonToMap(JsonUtil.beanToJson(object));
            //设置用于封装数据的bean
            KDBirdLogisticsInfoBean.KDBirdAddressInfoBean infoAdressBean = new KDBirdLogisticsInfoBean().new KDBirdAddressInfoBean();
            //检查传入值是否为空
            if(data_map!=null&&!data_map.isEmpty()){
                //拿到数据放到bean里面
                if(data_map.get("AcceptStation")!=null){
                    infoAdressBean.setAcceptStation(data_map.get("AcceptStation").toString());
                }
                if(data_map.get("AcceptTime")!=null){
                    infoAdressBean.setAcceptTime(data_map.get("AcceptTime").toString());
                }
                if(data_map.get("Remark")!=null){
                    infoAdressBean.setRemark(data_map.get("Remark").toString());
                }
                // Accepted traces are appended in the order the reply lists them.
                bean.getInfo().add(infoAdressBean);
            }
        }
        return bean;
    }


    /**
     * 签名：json加appkey后md5，再base64并url编码
     * @param data 请求数据
     * @return 签名
     */
    private String sign(Map data){
        String json = JsonUtil.beanToJson(data);
        // For JSON text J, the signature is the URL encoding of the Base64 of MD5(J + appKey).
        return StringUtil.UrlEncode(StringUtil.base64Encode(StringUtil.toMD5(json+appKey)));
    }


    /**
     * Splits the sample comma-separated string and prints its first non-empty entry, or null if
     * there is none.
     */
    public static void main(String[] args) {
        String test="http://cdn.example/QQ截图20191113161326.png,http://cdn.example/O1CN01j3TCMz2LTRcS6I4jr_!!1970919693.png";
        String[] s = test.split(",");
        String s1=null;
        for(String s2:s){
            if(StringUtil.isEmpty(s2)){
                continue;
            }
            s1=s2;
            break;
        }
        System.out.println(s1);

    }
    //******************** 一些get和set方法 *******************************
    public String geteBusinessID() {
        return eBusinessID;
    }

    public void seteBusinessID(String eBusinessID) {
        this.eBusinessID = eBusinessID;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
