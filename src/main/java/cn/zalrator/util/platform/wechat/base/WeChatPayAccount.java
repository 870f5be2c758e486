/*
 * Merchant account type that adds nothing to WeChatPayBean; its three-argument constructor passes
 * appid, api_key and mch_id straight to the parent.
 */
package cn.zalrator.util.platform.wechat.base;

import cn.zalrator.util.platform.wechat.pay.bean.WeChatPayBean;

/**
 * 微信支付商户账号
 */
public class WeChatPayAccount extends WeChatPayBean {
	private static final long serialVersionUID = 1L;

	public WeChatPayAccount() {
	}

	public WeChatPayAccount(String appid, String api_key, String mch_id) {
		super(appid, api_key, mch_id);
	}
}
