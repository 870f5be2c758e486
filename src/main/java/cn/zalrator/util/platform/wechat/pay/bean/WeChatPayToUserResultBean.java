/*
 * Holds the answer to a transfer to a user's balance: the merchant's transfer number, the payment
 * number and the payment time. Setters return the bean for chaining.
 */
package cn.zalrator.util.platform.wechat.pay.bean;

import java.io.Serializable;

/**
 * 企业付款到零钱结果
 */
public class WeChatPayToUserResultBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String partner_trade_no;
	
	private String payment_no;
	
	/**
	 * Time kept as the string received, not parsed.
	 */
	private String payment_time;
	

	public String getPartner_trade_no() {
		return partner_trade_no;
	}

	public WeChatPayToUserResultBean setPartner_trade_no(String partner_trade_no) {
		this.partner_trade_no = partner_trade_no;
		return this;
	}

	public String getPayment_no() {
		return payment_no;
	}

	public WeChatPayToUserResultBean setPayment_no(String payment_no) {
		this.payment_no = payment_no;
		return this;
	}

	public String getPayment_time() {
		return payment_time;
	}

	public WeChatPayToUserResultBean setPayment_time(String payment_time) {
		this.payment_time = payment_time;
		return this;
	}

}
