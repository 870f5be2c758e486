/*
 * Collects the inputs for a WeChat Pay transfer from the merchant to a user's balance, identified
 * by openid, in a serializable bean with chained setters. It enforces none of the rules in its
 * field comments. When check_name is FORCE_CHECK, the caller itself must set re_user_name.
 */
package cn.zalrator.util.platform.wechat.pay.bean;

import java.io.Serializable;

/**
 * 企业付款到零钱参数，字段名同微信支付接口
 */
public class WeChatPayToUserParamBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * WeChatPayToUserResultBean has a field of the same name, which lets a result be matched to
	 * this request.
	 */
	private String partner_trade_no;
	
	private String openid;
	
	/**
	 * 单位：分
	 */
	private Integer amount;
	
	private String desc;
	
	/**
	 * NO_CHECK或FORCE_CHECK，为空时按NO_CHECK
	 */
	private String check_name;
	
	/**
	 * FORCE_CHECK时必填
	 */
	private String re_user_name;
	
	/**
	 * Client IP string, passed through unchecked.
	 */
	private String spbill_create_ip;
	

	public String getPartner_trade_no() {
		return partner_trade_no;
	}

	public WeChatPayToUserParamBean setPartner_trade_no(String partner_trade_no) {
		this.partner_trade_no = partner_trade_no;
		return this;
	}

	public String getOpenid() {
		return openid;
	}

	public WeChatPayToUserParamBean setOpenid(String openid) {
		this.openid = openid;
		return this;
	}

	public Integer getAmount() {
		return amount;
	}

	/**
	 * Takes fen, so setAmount(150) transfers 1.50 yuan.
	 */
	public WeChatPayToUserParamBean setAmount(Integer amount) {
		this.amount = amount;
		return this;
	}

	public String getDesc() {
		return desc;
	}

	public WeChatPayToUserParamBean setDesc(String desc) {
		this.desc = desc;
		return this;
	}

	public String getCheck_name() {
		return check_name;
	}

	public WeChatPayToUserParamBean setCheck_name(String check_name) {
		this.check_name = check_name;
		return this;
	}

	public String getRe_user_name() {
		return re_user_name;
	}

	public WeChatPayToUserParamBean setRe_user_name(String re_user_name) {
		this.re_user_name = re_user_name;
		return this;
	}

	public String getSpbill_create_ip() {
		return spbill_create_ip;
	}

	public WeChatPayToUserParamBean setSpbill_create_ip(String spbill_create_ip) {
		this.spbill_create_ip = spbill_create_ip;
		return this;
	}

}
