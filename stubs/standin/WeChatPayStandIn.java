/*
 * Stand-in for WeChat Pay API v2, https://api.mch.weixin.qq.com: pay/unifiedorder, pay/orderquery,
 * mmpaymkttransfers/promotion/transfers, mmpaymkttransfers/gettransferinfo and secapi/pay/refund, for the
 * merchant of the "pay" section of stubs/standin.json (appid, mch_id, api_key). Requests are XML signed with
 * MD5 (sorted non-empty k=v&…&key=api_key, upper hex); answers are signed the same way. Orders, transfers and
 * refund notifications live in memory. An order stays NOTPAY: only a test sets it paid, through pay(), which
 * returns the signed payment notification. Transfers stay PROCESSING. The three certificate APIs refuse a
 * request without the merchant's client certificate (CN=mch_id). A refund needs a paid order and no more than
 * its total; its notification (req_info: AES-256-ECB PKCS5, key = lowercase MD5 hex of api_key, Base64) is
 * kept for refundNotification().
 */
package standin;

import cn.zalrator.util.javaUtil.StringUtil;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WeChatPayStandIn implements HttpHandler {

	private final String appid, mchId, apiKey;

	/** out_trade_no -> order (its request fields, trade_state, prepay_id, transaction_id, refunded, …) */
	private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>(), transfers = new ConcurrentHashMap<>();

	/** out_refund_no -> refund notification XML */
	private final Map<String, String> refundNotices = new ConcurrentHashMap<>();

	public WeChatPayStandIn(JSONObject config) {
		appid = config.getString("appid");
		mchId = config.getString("mch_id");
		apiKey = config.getString("api_key");
	}

	@Override
	public void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		Map<String, String> out = new TreeMap<>();
		try {
			Map<String, String> in = parse(StandIns.body(ex));
			boolean transfer = in.containsKey("mch_appid");
			if (path.startsWith("/mmpaymkttransfers/") || path.startsWith("/secapi/")) {
				try {
					X509Certificate c = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
					if (!c.getSubjectX500Principal().getName().equals("CN=" + mchId)) {
						throw new Fail(null, "证书与商户号不符");
					}
				} catch (javax.net.ssl.SSLPeerUnverifiedException e) {
					throw new Fail(null, "请求未携带商户证书");
				}
			}
			if (!appid.equals(in.get(transfer ? "mch_appid" : "appid")) || !mchId.equals(in.get(transfer ? "mchid" : "mch_id"))) {
				throw new Fail(null, "appid与mch_id不匹配");
			}
			need(in, "nonce_str", "sign");
			// The sign is always checked as MD5 here, so a request that names sign_type
			// HMAC-SHA256 and signs that way fails with 签名错误, while WeChat Pay accepts that sign
			// type.
			if (!sign(in).equals(in.get("sign"))) {
				throw new Fail(null, "签名错误");
			}
			synchronized (this) {
				switch (path) {
				case "/pay/unifiedorder": unifiedorder(in, out); break;
				case "/pay/orderquery": copy(order(in), out, "out_trade_no", "transaction_id", "trade_type", "trade_state",
						"total_fee", "openid", "attach", "time_end"); break;
				case "/secapi/pay/refund": refund(in, out); break;
				case "/mmpaymkttransfers/promotion/transfers": transfer(in, out); break;
				case "/mmpaymkttransfers/gettransferinfo": need(in, "partner_trade_no");
					Map<String, String> t = transfers.get(in.get("partner_trade_no"));
					if (t == null) {
						throw new Fail("NOT_FOUND", "指定单号数据不存在");
					}
					copy(t, out, "partner_trade_no", "status", "openid", "desc", "payment_no", "payment_time");
					out.put("payment_amount", t.get("amount"));
					break;
				default: StandIns.send(ex, 404, "text/plain", "no such api"); return;
				}
			}
			out.put("result_code", "SUCCESS");
		} catch (Fail f) {
			out.clear();
			if (f.code == null) {
				out.put("return_code", "FAIL");
				out.put("return_msg", f.getMessage());
				StandIns.send(ex, 200, "text/xml", xml(out, "xml"));
				return;
			}
			out.put("result_code", "FAIL");
			out.put("err_code", f.code);
			out.put("err_code_des", f.getMessage());
		}
		out.put("return_code", "SUCCESS");
		out.put("return_msg", "OK");
		StandIns.send(ex, 200, "text/xml", signed(out, path.startsWith("/mmpaymkttransfers/promotion")));
	}

	/** Test only: the payer pays the order; returns the signed payment notification sent to notify_url. */
	public synchronized String pay(String outTradeNo, String openid) {
		Map<String, String> o = orders.get(outTradeNo);
		if (o == null || !"NOTPAY".equals(o.get("trade_state"))) {
			throw new IllegalStateException("no unpaid order " + outTradeNo);
		}
		o.put("trade_state", "SUCCESS");
		o.put("transaction_id", "4200" + digits(24));
		o.put("time_end", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		o.putIfAbsent("openid", openid);
		Map<String, String> n = new TreeMap<>();
		copy(o, n, "out_trade_no", "transaction_id", "trade_type", "total_fee", "openid", "attach", "time_end");
		n.put("cash_fee", o.get("total_fee"));
		n.put("fee_type", "CNY");
		n.put("bank_type", "OTHERS");
		n.put("is_subscribe", "N");
		n.put("result_code", "SUCCESS");
		n.put("return_code", "SUCCESS");
		return signed(n, false);
	}

	/** The refund notification WeChat Pay posts for a refund made, or null. */
	public String refundNotification(String outRefundNo) {
		return refundNotices.get(outRefundNo);
	}

	private void unifiedorder(Map<String, String> in, Map<String, String> out) {
		need(in, "body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type");
		String type = in.get("trade_type");
		// Only openid for JSAPI and product_id for NATIVE are demanded here; scene_info, which
		// WeChat Pay requires for MWEB, is not checked.
		need(in, type.equals("JSAPI") ? "openid" : type.equals("NATIVE") ? "product_id" : "trade_type");
		if (!type.matches("JSAPI|NATIVE|APP|MWEB")) {
			throw new Fail("PARAM_ERROR", "trade_type参数错误");
		}
		fee(in, "total_fee");
		if (orders.containsKey(in.get("out_trade_no"))) {
			throw new Fail("OUT_TRADE_NO_USED", "商户订单号重复");
		}
		Map<String, String> o = new TreeMap<>(in);
		o.put("trade_state", "NOTPAY");
		o.put("prepay_id", "wx" + new SimpleDateFormat("ddHHmmss").format(new Date()) + digits(26));
		orders.put(in.get("out_trade_no"), o);
		copy(o, out, "trade_type", "prepay_id");
		if (type.equals("NATIVE")) {
			out.put("code_url", "weixin://wxpay/bizpayurl?pr=" + digits(7));
		} else if (type.equals("MWEB")) {
			out.put("mweb_url", "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + o.get("prepay_id") + "&package=" + digits(10));
		}
	}

	private void refund(Map<String, String> in, Map<String, String> out) {
		need(in, "out_refund_no", "total_fee", "refund_fee");
		Map<String, String> o = order(in);
		if (!o.get("trade_state").matches("SUCCESS|REFUND")) {
			throw new Fail("TRADE_STATE_ERROR", "订单状态错误");
		}
		int total = Integer.parseInt(o.get("total_fee")), refunded = Integer.parseInt(o.getOrDefault("refunded", "0")) + fee(in, "refund_fee");
		if (fee(in, "total_fee") != total) {
			throw new Fail("INVALID_REQUEST", "订单金额与原订单不符");
		}
		if (refunded > total) {
			throw new Fail("INVALID_REQUEST", "退款金额大于支付金额");
		}
		if (refundNotices.containsKey(in.get("out_refund_no"))) {
			throw new Fail("INVALID_REQUEST", "退款单号重复");
		}
		o.put("refunded", String.valueOf(refunded));
		o.put("trade_state", "REFUND");
		copy(o, out, "transaction_id", "out_trade_no", "total_fee");
		copy(in, out, "out_refund_no", "refund_fee");
		out.put("refund_id", "5030" + digits(25));
		out.put("cash_fee", o.get("total_fee"));
		Map<String, String> r = new TreeMap<>(out);
		r.put("refund_status", "SUCCESS");
		r.put("settlement_refund_fee", r.get("refund_fee"));
		r.put("success_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		r.put("refund_recv_accout", "支付用户零钱");
		r.put("refund_account", "REFUND_SOURCE_RECHARGE_FUNDS");
		r.put("refund_request_source", "API");
		r.remove("cash_fee");
		Map<String, String> n = new TreeMap<>();
		n.put("return_code", "SUCCESS");
		n.put("appid", appid);
		n.put("mch_id", mchId);
		n.put("nonce_str", digits(32));
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StringUtil.toMD5(apiKey).getBytes(StandardCharsets.UTF_8), "AES"));
			n.put("req_info", Base64.getEncoder().encodeToString(aes.doFinal(xml(r, "root").getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		refundNotices.put(in.get("out_refund_no"), xml(n, "xml"));
	}

	private void transfer(Map<String, String> in, Map<String, String> out) {
		need(in, "partner_trade_no", "openid", "check_name", "amount", "desc", "spbill_create_ip");
		need(in, "FORCE_CHECK".equals(in.get("check_name")) ? "re_user_name" : "check_name");
		fee(in, "amount");
		Map<String, String> t = transfers.get(in.get("partner_trade_no"));
		if (t == null) {
			t = new TreeMap<>(in);
			t.put("status", "PROCESSING");
			t.put("payment_no", "1000018301" + digits(22));
			t.put("payment_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			transfers.put(in.get("partner_trade_no"), t);
		}
		copy(t, out, "partner_trade_no", "payment_no", "payment_time");
	}

	private Map<String, String> order(Map<String, String> in) {
		String id = in.get("transaction_id");
		Map<String, String> o = orders.getOrDefault(String.valueOf(in.get("out_trade_no")), orders.values().stream()
				.filter(e -> id != null && id.equals(e.get("transaction_id"))).findFirst().orElse(null));
		if (o == null) {
			throw new Fail("ORDERNOTEXIST", "订单不存在");
		}
		return o;
	}

	private static void need(Map<String, String> in, String... keys) {
		for (String k : keys) {
			if (in.get(k) == null || in.get(k).isEmpty()) {
				throw new Fail(null, "缺少参数" + k);
			}
		}
	}

	private static int fee(Map<String, String> in, String key) {
		if (!in.get(key).matches("[1-9][0-9]{0,9}")) {
			throw new Fail("PARAM_ERROR", key + "参数错误");
		}
		return Integer.parseInt(in.get(key));
	}

	private static void copy(Map<String, String> from, Map<String, String> to, String... keys) {
		for (String k : keys) {
			if (from.get(k) != null) {
				to.put(k, from.get(k));
			}
		}
	}

	/** adds the merchant's ids (mch_appid/mchid for transfers), nonce_str and sign; the answer as XML */
	private String signed(Map<String, String> a, boolean transfer) {
		a.put(transfer ? "mch_appid" : "appid", appid);
		a.put(transfer ? "mchid" : "mch_id", mchId);
		a.put("nonce_str", digits(32));
		a.put("sign", sign(a));
		return xml(a, "xml");
	}

	private String sign(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
			if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
				sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		return StringUtil.toMD5(sb.append("key=").append(apiKey).toString()).toUpperCase();
	}

	private static String xml(Map<String, String> a, String root) {
		StringBuilder sb = new StringBuilder("<" + root + ">");
		a.forEach((k, v) -> sb.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
		return sb.append("</").append(root).append('>').toString();
	}

	private static Map<String, String> parse(String xml) {
		Map<String, String> map = new TreeMap<>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Node n = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement().getFirstChild();
			for (; n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					map.put(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			throw new Fail(null, "XML格式错误");
		}
		return map;
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) {
			sb.append(UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE);
		}
		return sb.substring(0, n);
	}

	/** code null: return_code FAIL with return_msg; else result_code FAIL with err_code and err_code_des */
	private static class Fail extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}
}
