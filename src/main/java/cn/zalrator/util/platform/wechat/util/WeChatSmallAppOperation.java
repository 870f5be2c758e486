package cn.zalrator.util.platform.wechat.util;

import cn.zalrator.util.platform.base.PlatfromUserInfo;
import cn.zalrator.util.platform.wechat.base.WeChatAccount;

/**
 * 微信小程序操作工具
 */
public class WeChatSmallAppOperation {

	private WeChatAccount account;
	
	public WeChatSmallAppOperation(WeChatAccount account) {
		this.account = account;
	}
	
	
	/**
	 * 登录
	 * @param code
	 * @return
	 */
	public PlatfromUserInfo login(String code){
		
		// The code is ignored and null is always returned, so every login routed here yields null.
		return null;
	}
	
}
