/*
 * Groups the inputs for a WeChat Pay unified order in a serializable bean whose setters return it
 * for chaining. The bean makes no checks, so the caller must set any field the trade type needs,
 * such as openid for JSAPI.
 */
package cn.zalrator.util.platform.wechat.pay.bean;

import java.io.Serializable;

/**
 * 统一下单参数，字段名同微信支付接口；openid仅JSAPI支付必填，product_id用于NATIVE支付
 */
public class WeChatPayParamsBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String body;
	
	private String out_trade_no;
	
	/**
	 * 单位：分
	 */
	private Integer total_fee;
	
	/**
	 * Client IP as a plain string; no format check is made here.
	 */
	private String spbill_create_ip;
	
	/**
	 * Address that WeChat Pay posts the payment result to; WeChatPayCallBackParseBean holds the
	 * values read from such a post.
	 */
	private String notify_url;
	
	private String openid;
	
	private String product_id;
	
	/**
	 * WeChatPayCallBackParseBean has a field of the same name for the value carried in the
	 * notification.
	 */
	private String attach;
	

	public String getBody() {
		return body;
	}

	/**
	 * Chained use: setBody(b).setOut_trade_no(n).setTotal_fee(1999) sets up an order of 19.99
	 * yuan, since the amount is in fen.
	 */
	public WeChatPayParamsBean setBody(String body) {
		this.body = body;
		return this;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public WeChatPayParamsBean setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
		return this;
	}

	public Integer getTotal_fee() {
		return total_fee;
	}

	public WeChatPayParamsBean setTotal_fee(Integer total_fee) {
		this.total_fee = total_fee;
		return this;
	}

	public String getSpbill_create_ip() {
		return spbill_create_ip;
	}

	public WeChatPayParamsBean setSpbill_create_ip(String spbill_create_ip) {
		this.spbill_create_ip = spbill_create_ip;
		return this;
	}

	public String getNotify_url() {
		return notify_url;
	}

	public WeChatPayParamsBean setNotify_url(String notify_url) {
		this.notify_url = notify_url;
		return this;
	}

	public String getOpenid() {
		return openid;
	}

	public WeChatPayParamsBean setOpenid(String openid) {
		this.openid = openid;
		return this;
	}

	public String getProduct_id() {
		return product_id;
	}

	public WeChatPayParamsBean setProduct_id(String product_id) {
		this.product_id = product_id;
		return this;
	}

	public String getAttach() {
		return attach;
	}

	public WeChatPayParamsBean setAttach(String attach) {
		this.attach = attach;
		return this;
	}

}
