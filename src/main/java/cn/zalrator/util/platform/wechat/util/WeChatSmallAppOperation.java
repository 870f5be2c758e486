/*
 * Exchanges a mini-program login code at the jscode2session endpoint, using the same placeholder
 * substitution as the other templates. It wraps the parsed reply in a PlatfromUserInfo.
 */
package cn.zalrator.util.platform.wechat.util;

import cn.zalrator.util.javaUtil.HttpUtil;
import cn.zalrator.util.javaUtil.JsonUtil;
import cn.zalrator.util.platform.base.PlatfromUserInfo;
import cn.zalrator.util.platform.wechat.base.WeChatAccount;

import java.util.Map;

/**
 * 微信小程序操作工具
 */
public class WeChatSmallAppOperation {

	private String code2SessionUrl = "https://api.weixin.qq.com/sns/jscode2session?appid=#{APPID}&secret=#{APPSECRET}&js_code=#{CODE}&grant_type=authorization_code";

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
		String url = code2SessionUrl.replace("#{APPID}", account.getAppid()).replace("#{APPSECRET}", account.getAppsecret()).replace("#{CODE}", code);
		Map<String, Object> map = JsonUtil.jsonToMap(HttpUtil.doUrl(url, "GET"));
		PlatfromUserInfo user = new PlatfromUserInfo();
		// Only openid becomes the unique id, and without it the id is left unset. The rest of the
		// reply is kept only in the map passed to setAsAll.
		if(map.get("openid")!=null){
			user.setUniqueId(map.get("openid").toString());
		}
		user.setAsAll(map);
		return user;
	}
	
}
