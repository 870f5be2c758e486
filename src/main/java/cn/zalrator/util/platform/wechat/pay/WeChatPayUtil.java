/*
 * Client for the WeChat Pay v2 merchant API: each public method builds a parameter list, and the
 * private call method signs it, posts it as XML through HttpUtil and parses the XML reply into a
 * sorted map. The account supplies appid, mch_id and api_key, and api_key drives every request
 * signature, reply check and refund-notice decryption. Order creation goes through unifiedOrder,
 * which also builds the signed client-side parameters for JSAPI and APP. A certificate stream,
 * when given, builds a client-certificate SSL factory for that one request, and the two
 * notification parsers reuse parse plus fail or checkSign without a network call.
 */
package cn.zalrator.util.platform.wechat.pay;

import cn.zalrator.util.javaUtil.HttpUtil;
import cn.zalrator.util.javaUtil.StringUtil;
import cn.zalrator.util.platform.wechat.base.WeChatPayAccount;
import cn.zalrator.util.platform.wechat.base.WeChatPayStatus;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayCallBackParseBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayParamsBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayResultBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayToUserParamBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayToUserResultBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatRefundResultBean;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 微信支付客户端（API v2：XML报文，MD5签名）。微信返回return_code或result_code为FAIL时抛出
 * RuntimeException，信息为微信的return_msg或err_code_des；应答签名不符时同样抛出。
 */
public class WeChatPayUtil {

	/**
	 * Base URL; each call appends its API path to it.
	 */
	private static final String HOST = "https://api.mch.weixin.qq.com";

	private WeChatPayAccount account;

	public WeChatPayUtil(WeChatPayAccount account) {
		this.account = account;
	}

	/**
	 * 公众号、小程序支付（JSAPI），openid必填；pay_params为调起支付所需的已签名参数
	 */
	public WeChatPayResultBean publicpay(WeChatPayParamsBean params) {
		// isEmpty also rejects a whitespace-only openid, so this path never sends a request
		// without one.
		if (StringUtil.isEmpty(params.getOpenid())) {
			throw new RuntimeException("JSAPI支付缺少openid");
		}
		return unifiedOrder(params, "JSAPI");
	}

	/**
	 * H5支付（MWEB），结果中mweb_url为支付跳转链接
	 */
	public WeChatPayResultBean h5pay(WeChatPayParamsBean params) {
		return unifiedOrder(params, "MWEB");
	}

	/**
	 * APP支付，pay_params为APP调起支付所需的已签名参数
	 */
	public WeChatPayResultBean apppay(WeChatPayParamsBean params) {
		return unifiedOrder(params, "APP");
	}

	/**
	 * 扫码支付（NATIVE），结果中code_url为二维码链接
	 */
	public WeChatPayResultBean scannpay(WeChatPayParamsBean params) {
		return unifiedOrder(params, "NATIVE");
	}

	/**
	 * 查询订单，商户订单号与微信订单号任给其一
	 * @return trade_state解析出的状态
	 */
	public WeChatPayStatus query(String outTradeNo, String transactionId) {
		// call drops null or blank ids, so passing only one of the two sends just that one; the
		// reply signature is checked.
		Map<String, String> answer = call("/pay/orderquery", null, true, "appid", account.getAppid(),
				"mch_id", account.getMch_id(), "out_trade_no", outTradeNo, "transaction_id", transactionId);
		return WeChatPayStatus.parse(answer.get("trade_state"));
	}

	/**
	 * 企业付款到零钱，check_name为空时按NO_CHECK
	 * @param cert 商户PKCS12证书，密码为mch_id
	 */
	public WeChatPayToUserResultBean payToUser(WeChatPayToUserParamBean param, InputStream cert) {
		// Uses mch_appid and mchid rather than appid and mch_id, and signed is false, so the reply
		// signature is not checked here; a null amount is left out by call.
		Map<String, String> answer = call("/mmpaymkttransfers/promotion/transfers", cert, false,
				"mch_appid", account.getAppid(), "mchid", account.getMch_id(),
				"partner_trade_no", param.getPartner_trade_no(), "openid", param.getOpenid(),
				"check_name", StringUtil.isEmpty(param.getCheck_name()) ? "NO_CHECK" : param.getCheck_name(),
				"re_user_name", param.getRe_user_name(), "amount", str(param.getAmount()),
				"desc", param.getDesc(), "spbill_create_ip", param.getSpbill_create_ip());
		return new WeChatPayToUserResultBean().setPartner_trade_no(answer.get("partner_trade_no"))
				.setPayment_no(answer.get("payment_no")).setPayment_time(answer.get("payment_time"));
	}

	/**
	 * 查询企业付款
	 * @param cert 商户PKCS12证书，密码为mch_id
	 * @return 1：成功（SUCCESS）；-1：失败（FAILED）；0：处理中（PROCESSING）或其他未终结的状态
	 */
	public int queryPayToUser(String partnerTradeNo, InputStream cert) {
		String status = call("/mmpaymkttransfers/gettransferinfo", cert, false, "appid", account.getAppid(),
				"mch_id", account.getMch_id(), "partner_trade_no", partnerTradeNo).get("status");
		// A missing status element also yields 0, since null equals neither constant.
		return "SUCCESS".equals(status) ? 1 : "FAILED".equals(status) ? -1 : 0;
	}

	/**
	 * 申请退款，金额单位为分；应答中没有退款状态（refund_status为null），结果以退款通知为准
	 * @param cert 商户PKCS12证书，密码为mch_id
	 */
	public WeChatRefundResultBean refund(String outTradeNo, String outRefundNo, int totalFee, int refundFee, InputStream cert) {
		// Both a certificate and signed=true apply here, so the client certificate is presented
		// and the reply signature is verified.
		return refundBean(call("/secapi/pay/refund", cert, true, "appid", account.getAppid(),
				"mch_id", account.getMch_id(), "out_trade_no", outTradeNo, "out_refund_no", outRefundNo,
				"total_fee", String.valueOf(totalFee), "refund_fee", String.valueOf(refundFee)));
	}

	/**
	 * 解析退款结果通知：req_info经Base64解码后以AES-256-ECB（PKCS5Padding）解密，密钥为api_key的MD5（32位小写）
	 */
	public WeChatRefundResultBean parseRefundCallback(String xml) {
		// fail throws on a FAIL return or result code before any decryption is attempted.
		Map<String, String> notify = fail(parse(xml));
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key is the 32 lowercase hex characters of the MD5 taken as UTF-8 bytes, 32 bytes
			// in all, which is why AES-256 applies; the raw 16 digest bytes would give AES-128.
			byte[] key = StringUtil.toMD5(account.getApi_key()).getBytes(StandardCharsets.UTF_8);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			// The MIME decoder tolerates line breaks inside the Base64 text; a missing req_info
			// makes decode throw, which the catch below wraps.
			byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(notify.get("req_info")));
			// The plaintext is itself XML and goes through the same DOCTYPE-rejecting parse.
			return refundBean(parse(new String(plain, StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解析支付结果通知并校验签名，签名不符时抛出RuntimeException
	 */
	public WeChatPayCallBackParseBean getCallBackData(String xml) {
		Map<String, String> notify = parse(xml);
		// return_code is checked before the signature, so a FAIL notice raises its return_msg
		// rather than a signature error.
		if ("FAIL".equals(notify.get("return_code"))) {
			throw new RuntimeException(notify.get("return_msg"));
		}
		checkSign(notify);
		return new WeChatPayCallBackParseBean().setOut_trade_no(notify.get("out_trade_no"))
				.setTransaction_id(notify.get("transaction_id")).setTotal_fee(toInt(notify.get("total_fee")))
				.setOpenid(notify.get("openid")).setAttach(notify.get("attach")).setTime_end(notify.get("time_end"))
				.setStatus(WeChatPayStatus.parse(notify.get("result_code")));
	}

	private WeChatPayResultBean unifiedOrder(WeChatPayParamsBean p, String tradeType) {
		Map<String, String> answer = call("/pay/unifiedorder", null, true, "appid", account.getAppid(),
				"mch_id", account.getMch_id(), "body", p.getBody(), "out_trade_no", p.getOut_trade_no(),
				"total_fee", str(p.getTotal_fee()), "spbill_create_ip", p.getSpbill_create_ip(),
				"notify_url", p.getNotify_url(), "trade_type", tradeType, "openid", p.getOpenid(),
				"product_id", p.getProduct_id(), "attach", p.getAttach());
		String prepayId = answer.get("prepay_id");
		WeChatPayResultBean result = new WeChatPayResultBean().setTrade_type(tradeType).setPrepay_id(prepayId)
				.setCode_url(answer.get("code_url")).setMweb_url(answer.get("mweb_url"));
		// Unix time in seconds, truncated: 12345 milliseconds gives 12.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		Map<String, String> pay = new TreeMap<>();
		// JSAPI keys use camel case (appId, timeStamp, nonceStr) while APP keys are lowercase;
		// both are signed with the same MD5 rule, and signType is part of the JSAPI signature.
		if ("JSAPI".equals(tradeType)) {
			pay.put("appId", account.getAppid());
			pay.put("timeStamp", timestamp);
			pay.put("nonceStr", nonce());
			pay.put("package", "prepay_id=" + prepayId);
			pay.put("signType", "MD5");
			// sign(pay) is evaluated before put, so paySign is not part of its own signature; sign
			// only skips a key named sign, so a paySign already in the map would be included.
			pay.put("paySign", sign(pay));
			result.setPay_params(pay);
		} else if ("APP".equals(tradeType)) {
			pay.put("appid", account.getAppid());
			pay.put("partnerid", account.getMch_id());
			pay.put("prepayid", prepayId);
			// APP uses this fixed package text, unlike JSAPI's prepay_id= form.
			pay.put("package", "Sign=WXPay");
			pay.put("noncestr", nonce());
			pay.put("timestamp", timestamp);
			pay.put("sign", sign(pay));
			result.setPay_params(pay);
		}
		// MWEB and NATIVE skip both branches and leave pay_params unset; their results carry
		// mweb_url or code_url instead.
		return result;
	}

	/**
	 * 以键值对（空值不发送）加nonce_str、sign组成XML POST到微信；cert不为null时携带商户证书。
	 * signed为true时校验应答签名。
	 */
	private Map<String, String> call(String path, InputStream cert, boolean signed, String... keyValues) {
		Map<String, String> params = new TreeMap<>();
		// keyValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
		// at keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			// Null, empty and whitespace-only values are left out of the request entirely, so
			// optional fields such as openid or attach need no special handling.
			if (!StringUtil.isEmpty(keyValues[i + 1])) {
				params.put(keyValues[i], keyValues[i + 1]);
			}
		}
		// A fresh nonce per request, added before signing so the signature covers it.
		params.put("nonce_str", nonce());
		// Added last because it is computed over every other entry and its own key is excluded.
		params.put("sign", sign(params));
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// & is replaced first so the entities produced for < and > are not escaped again; the
			// signature was computed over the unescaped values, which an XML parser restores.
			String value = entry.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append('<').append(entry.getKey()).append('>').append(value).append("</").append(entry.getKey()).append('>');
		}
		xml.append("</xml>");
		HttpUtil http = new HttpUtil(HOST + path);
		if (cert != null) {
			// Building the factory reads the certificate stream, so each certificate call needs
			// its own stream.
			http.setSocketFactory(sslFactory(cert));
		}
		http.setRequestMethod("POST");
		http.setRequestBody(xml.toString());
		// doUrl already throws for HTTP 400 and above, so only a reply below 400 reaches parse;
		// fail then turns API errors into exceptions before any signature check.
		Map<String, String> result = fail(parse(http.doUrl()));
		if (signed) {
			checkSign(result);
		}
		return result;
	}

	/**
	 * return_code或result_code为FAIL时抛出带微信错误信息的RuntimeException
	 */
	private Map<String, String> fail(Map<String, String> answer) {
		if ("FAIL".equals(answer.get("return_code"))) {
			throw new RuntimeException(answer.get("return_msg"));
		}
		// Example: return_code SUCCESS with result_code FAIL and an empty err_code_des throws with
		// err_code as the message.
		if ("FAIL".equals(answer.get("result_code"))) {
			String msg = answer.get("err_code_des");
			throw new RuntimeException(StringUtil.isEmpty(msg) ? answer.get("err_code") : msg);
		}
		return answer;
	}

	private SSLSocketFactory sslFactory(InputStream cert) {
		try {
			// The PKCS12 store and its private key are both opened with the merchant id as
			// password.
			char[] password = account.getMch_id().toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(cert, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			// Only key managers are supplied; null trust managers and random source make
			// SSLContext use the JDK defaults.
			context.init(kmf.getKeyManagers(), null, null);
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 签名：sign以外的非空参数按名排序，拼成k=v&...&key=api_key，取MD5转大写
	 */
	private String sign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// TreeMap orders keys by case-sensitive String order; example: {b=2, a=1, c=""} becomes
		// a=1&b=2&key=K before hashing, with c dropped for being empty.
		for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
			if (!"sign".equals(entry.getKey()) && !StringUtil.isEmpty(entry.getValue())) {
				sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
			}
		}
		// The loop's trailing & separates the last pair from key=; with no non-empty parameters
		// the text is just key= followed by api_key.
		return StringUtil.toMD5(sb.append("key=").append(account.getApi_key()).toString()).toUpperCase();
	}

	private void checkSign(Map<String, String> data) {
		// Recomputes the signature over every received field except sign and compares exactly, so
		// a reply with no sign element never matches.
		if (!sign(data).equals(data.get("sign"))) {
			throw new RuntimeException("微信支付签名校验失败");
		}
	}

	/**
	 * 解析XML根元素的子元素为Map，禁止DOCTYPE
	 */
	private static Map<String, String> parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature set, any document containing a DOCTYPE declaration fails to parse
			// and the error is wrapped below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Node node = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement().getFirstChild();
			Map<String, String> map = new TreeMap<>();
			// Only direct children of the root are read; whitespace text nodes between them fail
			// the element check, a repeated name keeps its last value, and getTextContent includes
			// CDATA text.
			for (; node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					map.put(node.getNodeName(), node.getTextContent());
				}
			}
			return map;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Missing fields give null; toInt turns an empty total_fee or refund_fee into null, while
	 * non-numeric text throws NumberFormatException.
	 */
	private static WeChatRefundResultBean refundBean(Map<String, String> data) {
		return new WeChatRefundResultBean().setOut_trade_no(data.get("out_trade_no"))
				.setOut_refund_no(data.get("out_refund_no")).setRefund_id(data.get("refund_id"))
				.setTotal_fee(toInt(data.get("total_fee"))).setRefund_fee(toInt(data.get("refund_fee")))
				.setRefund_status(data.get("refund_status"));
	}

	private static String nonce() {
		// A random UUID without dashes: 32 lowercase hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Returns null for a null amount so call drops the parameter instead of sending the text null.
	 */
	private static String str(Integer value) {
		return value == null ? null : value.toString();
	}

	private static Integer toInt(String value) {
		return StringUtil.isEmpty(value) ? null : Integer.valueOf(value);
	}
}
