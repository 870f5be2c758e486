/*
 * Serves both the response to a refund request and the refund result notification, holding order
 * and refund numbers and amounts in fen. refund_status tells the two apart, since only
 * notifications fill it. Setters return the bean for chaining.
 */
package cn.zalrator.util.platform.wechat.pay.bean;

import java.io.Serializable;

/**
 * 退款申请结果或退款结果通知
 */
public class WeChatRefundResultBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String out_trade_no;
	
	private String out_refund_no;
	
	private String refund_id;
	
	/**
	 * 单位：分
	 */
	private Integer total_fee;
	
	/**
	 * 单位：分
	 */
	private Integer refund_fee;
	
	/**
	 * 退款结果通知中的SUCCESS、CHANGE、REFUNDCLOSE；申请退款的应答中没有此字段，为null
	 */
	private String refund_status;
	

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public WeChatRefundResultBean setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
		return this;
	}

	public String getOut_refund_no() {
		return out_refund_no;
	}

	public WeChatRefundResultBean setOut_refund_no(String out_refund_no) {
		this.out_refund_no = out_refund_no;
		return this;
	}

	public String getRefund_id() {
		return refund_id;
	}

	public WeChatRefundResultBean setRefund_id(String refund_id) {
		this.refund_id = refund_id;
		return this;
	}

	public Integer getTotal_fee() {
		return total_fee;
	}

	public WeChatRefundResultBean setTotal_fee(Integer total_fee) {
		this.total_fee = total_fee;
		return this;
	}

	public Integer getRefund_fee() {
		return refund_fee;
	}

	/**
	 * A partial refund has refund_fee below total_fee: with total_fee 1000 and refund_fee 300,
	 * 3.00 of a 10.00 yuan order is returned.
	 */
	public WeChatRefundResultBean setRefund_fee(Integer refund_fee) {
		this.refund_fee = refund_fee;
		return this;
	}

	public String getRefund_status() {
		return refund_status;
	}

	/**
	 * Null means the bean came from a refund request response, so test for null before comparing
	 * with SUCCESS.
	 */
	public WeChatRefundResultBean setRefund_status(String refund_status) {
		this.refund_status = refund_status;
		return this;
	}

}
