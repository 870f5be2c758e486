package cn.zalrator.util.platform.wechat.util;

import cn.zalrator.util.platform.base.PlatfromUserInfo;
import cn.zalrator.util.platform.wechat.base.WeChatAccount;
import cn.zalrator.util.platform.wechat.base.WeChatLoginType;
import cn.zalrator.util.platform.wechat.base.WeChatMessage;

/**
 * 微信操作工具
 */
public class WeChatOperation {

	private WeChatAccount account;
	
	private WeChatPublicOperation pOperation;
	
	private WeChatSmallAppOperation sOperation;
	
	private WeChatOperation(){}
	
	/**
	 * 构建微信操作工具
	 * @param account
	 * @return
	 */
	public static WeChatOperation build(WeChatAccount account){
		// Both helpers are built up front from the same account, so every login type and
		// pushMessage can run without further setup.
		WeChatOperation operation = new WeChatOperation();
		operation.account = account;
		operation.pOperation = new WeChatPublicOperation(account);
		operation.sOperation = new WeChatSmallAppOperation(account);
		return operation;
	}
	
	/**
	 * 构建微信操作工具
	 * @param appid
	 * @param appsecret
	 * @return
	 */
	public static WeChatOperation build(String appid,String appsecret){
		WeChatAccount account = new WeChatAccount();
		account.setAppid(appid);
		account.setAppsecret(appsecret);
		return build(account);
	}
	
	/**
	 * 登录
	 * @param type
	 * @param code
	 * @return
	 */
	public PlatfromUserInfo login(WeChatLoginType type,String code){
		// thePublic, web and app share the sns/oauth2 code flow of the public-account helper; only
		// smallApp goes to the small-app helper. A null type throws NullPointerException, and
		// unlisted types return null.
		switch (type) {
		case thePublic:
		case web:
		case app:
			return pOperation.login(code);
		case smallApp:
			return sOperation.login(code);
		default:
			break;
		}
		return null;
	}
	
	
	/**
	 * 发送推送消息
	 * @param openId
	 * @param templateId
	 * @param message
	 * @return
	 */
	public boolean pushMessage(String openId,String templateId, WeChatMessage message){
		// Template messages always go through the public-account helper, with no jump URL.
		return pOperation.pushMessage(openId, templateId, message);
	}
	
	
	
}
