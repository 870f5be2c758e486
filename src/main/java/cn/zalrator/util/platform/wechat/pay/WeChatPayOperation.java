/*
 * Wraps a WeChatPayUtil built from one WeChatPayAccount and sends payment, order query,
 * transfer-to-user, refund and callback parsing through it. build is what wires the helper; the
 * implicit public constructor leaves payOperation null, so any call on such an instance throws
 * NullPointerException. The transfer, transfer-query and refund methods read the merchant
 * certificate from certPath, which setCertPath must have set first, and they open a fresh stream
 * on each call. returnSuccess hands back a fixed XML acknowledgement to answer a callback.
 */
package cn.zalrator.util.platform.wechat.pay;

import cn.zalrator.util.javaUtil.StringUtil;
import cn.zalrator.util.platform.wechat.base.WeChatPayAccount;
import cn.zalrator.util.platform.wechat.base.WeChatPayStatus;
import cn.zalrator.util.platform.wechat.base.WeChatPayType;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayCallBackParseBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayParamsBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayResultBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayToUserParamBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayToUserResultBean;
import cn.zalrator.util.platform.wechat.pay.bean.WeChatRefundResultBean;

import java.io.File;
import java.io.FileInputStream;

/**
 * 微信支付操作工具
 */
public class WeChatPayOperation {

	private WeChatPayAccount account;
	
	private WeChatPayUtil payOperation;
	
	/**
	 * Fixed acknowledgement with return_code SUCCESS and return_msg OK, returned unchanged by
	 * returnSuccess.
	 */
	String successMsg = "<xml><return_code><![CDATA[SUCCESS]]></return_code>" + "<return_msg><![CDATA[OK]]></return_msg></xml>";
	
	/**
	 * When this is empty or unset, payToUser, queryPayToUser and refund throw a RuntimeException
	 * before making any request.
	 */
	private String certPath;
	
	public static WeChatPayOperation build(WeChatPayAccount account){
		WeChatPayOperation operation = new WeChatPayOperation();
		operation.account = account;
		operation.payOperation = new WeChatPayUtil(account);
		return operation;
	}
	
	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
	
	/**
	 * 申请支付
	 * type
	 * params
	 * @return
	 */
	public WeChatPayResultBean payOrder(WeChatPayType type,WeChatPayParamsBean params){
		// thePublic and smallApp both go through publicpay. A null type throws
		// NullPointerException at the switch, and any type not listed returns null.
		switch (type) {
		case thePublic:
		case smallApp:
			return payOperation.publicpay(params);
		case h5:
			return payOperation.h5pay(params);
		case appp:
			return payOperation.apppay(params);
		case scann:
			return payOperation.scannpay(params);
		default:
			break;
		}
		return null;
	}
	
	/**
	 * 查询订单状态
	 * orderNo
	 * @return
	 */
	public WeChatPayStatus queryOrder(String orderNo){
		return payOperation.query(orderNo, null);
	}
	
	/**
	 * 向用户发起打款
	 * @param param
	 * @return
	 */
	public WeChatPayToUserResultBean payToUser(WeChatPayToUserParamBean param) {
		if(StringUtil.isEmpty(certPath)) {
			throw new RuntimeException("未指定退款签名文件路径");
		}
		// The file is reopened on every call and closed by try-with-resources once the helper
		// returns. A missing file, like any other exception from the helper, is rethrown wrapped
		// in a RuntimeException.
		try(FileInputStream certInput = new FileInputStream(new File(certPath))) {
			return payOperation.payToUser(param,certInput);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 查询打款状态
	 */
	public int queryPayToUser(String orderNo) {
		if(StringUtil.isEmpty(certPath)) {
			throw new RuntimeException("未指定退款签名文件路径");
		}
		try(FileInputStream certInput = new FileInputStream(new File(certPath))) {
			return payOperation.queryPayToUser(orderNo,certInput);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 退款
	 * @param outTradeNo
	 * @param outRefundNo
	 * @param totalFee
	 * @param refundFee
	 * @return
	 */
	public WeChatRefundResultBean refund(String outTradeNo,String outRefundNo,int totalFee,int refundFee) {
		if(StringUtil.isEmpty(certPath)) {
			throw new RuntimeException("未指定退款签名文件路径");
		}
		try(FileInputStream certInput = new FileInputStream(new File(certPath))) {
			return payOperation.refund(outTradeNo, outRefundNo, totalFee, refundFee,certInput);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 解析微信退款结果回调信息
	 * @param notifyData
	 * @return
	 */
	public WeChatRefundResultBean refundCallback(String notifyData){
		return payOperation.parseRefundCallback(notifyData);
	}
	
	/**
	 * 回调
	 * @param callBackData
	 * @return
	 */
	public WeChatPayCallBackParseBean payCallBack(String callBackData){
		return payOperation.getCallBackData(callBackData);
	}
	
	/**
	 * 回调成功向微信支付返回成功
	 * @return
	 */
	public String returnSuccess(){
		return successMsg;
	}
	
}
