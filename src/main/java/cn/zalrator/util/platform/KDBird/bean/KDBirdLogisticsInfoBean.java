/*
 * Holds one logistics tracking query result with its shipper, waybill number, success flag, state
 * and failure reason, plus the list of tracking entries held in the inner KDBirdAddressInfoBean
 * class. Both classes are plain getter and setter beans with no validation.
 */
package cn.zalrator.util.platform.KDBird.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 快递鸟即时查询的物流信息
 */
public class KDBirdLogisticsInfoBean {
    //快递鸟公司id
    private String EBusinessID;
    //快递公司编码
    private String ShipperCode;
    //物流单号
    private String LogisticCode;
    //查询是否成功
    private Boolean Success;
    //物流状态：2在途中 3签收 4问题件
    private String State;
    //失败原因
    private String Reason;
    //物流轨迹，按返回顺序
    private List<KDBirdAddressInfoBean> info = new ArrayList<>();

    public String getEBusinessID() {
        return EBusinessID;
    }

    public void setEBusinessID(String EBusinessID) {
        this.EBusinessID = EBusinessID;
    }

    public String getShipperCode() {
        return ShipperCode;
    }

    public void setShipperCode(String shipperCode) {
        ShipperCode = shipperCode;
    }

    public String getLogisticCode() {
        return LogisticCode;
    }

    public void setLogisticCode(String logisticCode) {
        LogisticCode = logisticCode;
    }

    /**
     * Boxed Boolean, so null means the flag was never set, which is distinct from false.
     */
    public Boolean getSuccess() {
        return Success;
    }

    public void setSuccess(Boolean success) {
        Success = success;
    }

    /**
     * The state is kept as text, so comparisons must use strings such as "3", not numbers.
     */
    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getReason() {
        return Reason;
    }

    public void setReason(String reason) {
        Reason = reason;
    }

    /**
     * Returns the held list itself, so adding entries changes this bean; it starts empty rather
     * than null.
     */
    public List<KDBirdAddressInfoBean> getInfo() {
        return info;
    }

    /**
     * Stores the given reference as is; passing null makes getInfo return null.
     */
    public void setInfo(List<KDBirdAddressInfoBean> info) {
        this.info = info;
    }

    /**
     * 一条物流轨迹
     */
    public class KDBirdAddressInfoBean {
        //轨迹描述
        private String acceptStation;
        //轨迹时间
        private String acceptTime;
        //备注
        private String remark;

        /**
         * This class is an inner, non-static class, so creating one needs an outer instance, as in
         * outer.new KDBirdAddressInfoBean().
         */
        public String getAcceptStation() {
            return acceptStation;
        }

        public void setAcceptStation(String acceptStation) {
            this.acceptStation = acceptStation;
        }

        public String getAcceptTime() {
            return acceptTime;
        }

        public void setAcceptTime(String acceptTime) {
            this.acceptTime = acceptTime;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }
}
