/*
 * Stand-in for KDNiao (快递鸟) instant query, http://api.kdniao.com/Ebusiness/EbusinessOrderHandle.aspx,
 * RequestType 1002: a form POST of EBusinessID, RequestType, DataType and RequestData (the JSON
 * {ShipperCode, LogisticCode}), signed by DataSign = base64(lowercase MD5 hex of RequestData + AppKey).
 * Checks account and sign against stubs/standin.json "kdniao" and answers the shipment's State and
 * Traces from its own shipments, or Success false with a Reason. Not part of the library.
 */
package standin;

import cn.zalrator.util.javaUtil.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KDNiaoStandIn implements HttpHandler {

	private final String id, appKey;

	/** "ShipperCode/LogisticCode" -> shipment (State, Traces) */
	public final Map<String, JSONObject> shipments = new ConcurrentHashMap<>();

	public KDNiaoStandIn(JSONObject config) {
		id = config.getString("EBusinessID");
		appKey = config.getString("AppKey");
		for (Object o : config.getJSONArray("shipments")) {
			JSONObject s = (JSONObject) o;
			shipments.put(s.getString("ShipperCode") + "/" + s.getString("LogisticCode"), s);
		}
	}

	@Override
	public void handle(HttpExchange ex) {
		if (!"POST".equals(ex.getRequestMethod()) || !"/Ebusiness/EbusinessOrderHandle.aspx".equals(ex.getRequestURI().getPath())) {
			StandIns.send(ex, 404, "text/html", "Not Found");
			return;
		}
		Map<String, String> p = StandIns.params(StandIns.body(ex));
		String data = p.get("RequestData");
		JSONObject req = data == null ? new JSONObject() : JSON.parseObject(data);
		JSONObject a = new JSONObject(true);
		a.put("EBusinessID", p.get("EBusinessID"));
		a.put("ShipperCode", req.getString("ShipperCode"));
		a.put("LogisticCode", req.getString("LogisticCode"));
		String reason = !id.equals(p.get("EBusinessID")) ? "用户ID不存在或未审核"
				: !"1002".equals(p.get("RequestType")) ? "RequestType不支持"
				: !StringUtil.base64Encode(StringUtil.toMD5(data + appKey)).equals(p.get("DataSign")) ? "数据签名验证失败" : null;
		JSONObject s = reason == null ? shipments.get(a.getString("ShipperCode") + "/" + a.getString("LogisticCode")) : null;
		if (reason == null && s == null) {
			reason = "暂无轨迹信息";
		}
		a.put("Success", reason == null);
		if (reason == null) {
			a.put("State", s.getString("State"));
			a.put("Traces", s.getJSONArray("Traces"));
		} else {
			a.put("Reason", reason);
		}
		StandIns.json(ex, 200, a);
	}
}
