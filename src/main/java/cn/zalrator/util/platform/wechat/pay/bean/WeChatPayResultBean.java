/*
 * Holds what a unified order returns: the trade type, prepay_id and, depending on that type, a
 * QR-code link, an H5 redirect link or a map of signed parameters the client uses to start
 * payment. Setters return the bean for chaining.
 */
package cn.zalrator.util.platform.wechat.pay.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * 统一下单结果：prepay_id及支付端所需数据
 */
public class WeChatPayResultBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Decides which of code_url, mweb_url and pay_params a caller should read, following their
	 * field comments.
	 */
	private String trade_type;
	
	private String prepay_id;
	
	/**
	 * NATIVE支付的二维码链接
	 */
	private String code_url;
	
	/**
	 * MWEB（H5）支付的跳转链接
	 */
	private String mweb_url;
	
	/**
	 * 已签名的调起支付参数：JSAPI为appId、timeStamp、nonceStr、package、signType、paySign；APP为appid、partnerid、prepayid、package、noncestr、timestamp、sign；其他类型为null
	 */
	private Map<String, String> pay_params;
	

	public String getTrade_type() {
		return trade_type;
	}

	public WeChatPayResultBean setTrade_type(String trade_type) {
		this.trade_type = trade_type;
		return this;
	}

	public String getPrepay_id() {
		return prepay_id;
	}

	public WeChatPayResultBean setPrepay_id(String prepay_id) {
		this.prepay_id = prepay_id;
		return this;
	}

	public String getCode_url() {
		return code_url;
	}

	public WeChatPayResultBean setCode_url(String code_url) {
		this.code_url = code_url;
		return this;
	}

	public String getMweb_url() {
		return mweb_url;
	}

	public WeChatPayResultBean setMweb_url(String mweb_url) {
		this.mweb_url = mweb_url;
		return this;
	}

	public Map<String, String> getPay_params() {
		return pay_params;
	}

	/**
	 * Stores the map reference itself, so later changes to the caller's map show through this
	 * bean.
	 */
	public WeChatPayResultBean setPay_params(Map<String, String> pay_params) {
		this.pay_params = pay_params;
		return this;
	}

}
