/*
 * Carries the values read from a WeChat Pay payment notification: order and transaction numbers,
 * amount, payer openid, attach, end time and a status derived from result_code. It only stores
 * them. Its setters return the bean, so a parser can fill it in one chained expression.
 */
package cn.zalrator.util.platform.wechat.pay.bean;

import java.io.Serializable;
import cn.zalrator.util.platform.wechat.base.WeChatPayStatus;

/**
 * 支付结果通知解析结果
 */
public class WeChatPayCallBackParseBean implements Serializable {
	
	/**
	 * Fixed serial version; change it only when a field change makes earlier serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private String out_trade_no;
	
	private String transaction_id;
	
	/**
	 * 单位：分
	 */
	private Integer total_fee;
	
	private String openid;
	
	private String attach;
	
	/**
	 * Kept as the raw string from the notification; no date parsing happens here.
	 */
	private String time_end;
	
	/**
	 * 由result_code解析，FAIL为UNKNOW
	 */
	private WeChatPayStatus status;
	

	public String getOut_trade_no() {
		return out_trade_no;
	}

	/**
	 * Returns this, so new WeChatPayCallBackParseBean().setOut_trade_no(no).setTotal_fee(100)
	 * builds, in one expression, a bean for an order of one yuan.
	 */
	public WeChatPayCallBackParseBean setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
		return this;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public WeChatPayCallBackParseBean setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
		return this;
	}

	public Integer getTotal_fee() {
		return total_fee;
	}

	public WeChatPayCallBackParseBean setTotal_fee(Integer total_fee) {
		this.total_fee = total_fee;
		return this;
	}

	public String getOpenid() {
		return openid;
	}

	public WeChatPayCallBackParseBean setOpenid(String openid) {
		this.openid = openid;
		return this;
	}

	public String getAttach() {
		return attach;
	}

	public WeChatPayCallBackParseBean setAttach(String attach) {
		this.attach = attach;
		return this;
	}

	public String getTime_end() {
		return time_end;
	}

	public WeChatPayCallBackParseBean setTime_end(String time_end) {
		this.time_end = time_end;
		return this;
	}

	public WeChatPayStatus getStatus() {
		return status;
	}

	public WeChatPayCallBackParseBean setStatus(WeChatPayStatus status) {
		this.status = status;
		return this;
	}

}
