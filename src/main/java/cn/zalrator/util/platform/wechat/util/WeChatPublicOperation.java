/*
 * Calls the official-account HTTP APIs for OAuth login, user profile lookup, global token
 * retrieval and template message sending. Each endpoint is a URL template whose #{...}
 * placeholders are filled with String.replace from the WeChatAccount and the call arguments. The
 * URL is then fetched through HttpUtil and the reply parsed by JsonUtil. login(code) runs
 * getUserAccessToken and then getUserInfo with the returned token and openid. pushMessage fetches
 * a new global access token on every call, because nothing is cached.
 */
package cn.zalrator.util.platform.wechat.util;

import cn.zalrator.util.javaUtil.HttpUtil;
import cn.zalrator.util.javaUtil.JsonUtil;
import cn.zalrator.util.javaUtil.LoggerUtil;
import cn.zalrator.util.javaUtil.ObjectUtil;
import cn.zalrator.util.javaUtil.StringUtil;
import cn.zalrator.util.platform.base.PlatfromUserInfo;
import cn.zalrator.util.platform.wechat.base.WeChatAccount;
import cn.zalrator.util.platform.wechat.base.WeChatMessage;
import cn.zalrator.util.platform.wechat.util.bean.UserAccessTokenBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 微信公众号操作工具
 */
public class WeChatPublicOperation {

	private String getAccessTokenUrl = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=#{APPID}&secret=#{APPSECRET}";
	
	private static String getCodeUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=#{APPID}&redirect_uri=#{REDIRECT_URI}&response_type=code&scope=#{SCOPE}&state=#{STATE}#wechat_redirect";
	
	private String getUserAccessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=#{APPID}&secret=#{APPSECRET}&code=#{CODE}&grant_type=authorization_code";

	/**
	 * Unlike the code exchange, this template takes no secret, only the appid and the refresh
	 * token.
	 */
	private String refreshUserAccessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=#{APPID}&grant_type=refresh_token&refresh_token=#{REFRESH_TOKEN}";
	
	private String getUserInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=#{ACCESS_TOKEN}&openid=#{OPENID}&lang=zh_CN";
	
	private String sendMsg_url = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=#{ACCESS_TOKEN}";
	
	private WeChatAccount account;
	
	public WeChatPublicOperation(WeChatAccount account) {
		this.account = account;
	}
	
	
	/**
	 * 登录
	 * @param code
	 * @return
	 */
	public PlatfromUserInfo login(String code){
		return getUserInfo(code);
	}
	
	
	/**
	 * 通过code已获取用户access token
	 * @param code
	 * @return
	 */
	public UserAccessTokenBean getUserAccessToken(String code) {
		// Each replace swaps every occurrence of its placeholder. A null appid, secret or code
		// throws NullPointerException from String.replace.
		String url = getUserAccessTokenUrl.replace("#{APPID}", account.getAppid()).replace("#{APPSECRET}", account.getAppsecret()).replace("#{CODE}", code);
		String result = HttpUtil.doUrl(url, "GET");
		return JsonUtil.jsonToBean(result, UserAccessTokenBean.class);
	}
	
	/**
	 * 刷新用户Access Token
	 * @param refreshToken
	 * @return
	 */
	public UserAccessTokenBean refreshUserAccessToken(String refreshToken){
		String url = refreshUserAccessTokenUrl.replace("#{APPID}", account.getAppid()).replace("#{REFRESH_TOKEN}", refreshToken);
		String result = HttpUtil.doUrl(url, "GET");
		return JsonUtil.jsonToBean(result, UserAccessTokenBean.class);
	}
	
	
	/**
	 * 获取用户信息
	 * @param accessToken
	 * @param openid
	 * @return
	 */
	public PlatfromUserInfo getUserInfo(String accessToken,String openid) {
		String url = getUserInfoUrl.replace("#{ACCESS_TOKEN}", accessToken).replace("#{OPENID}", openid);
		String result = HttpUtil.doUrl(url, "GET");
		Map<String, Object> map = JsonUtil.jsonToMap(result);
		PlatfromUserInfo user = new PlatfromUserInfo();
		// Each profile field is copied only when its key is present, so an absent key leaves that
		// PlatfromUserInfo property at its default.
		if(map.get("city")!=null){
			user.setAddress(map.get("city").toString());
		}
		if(map.get("headimgurl")!=null){
			user.setHeaderImg(map.get("headimgurl").toString());
		}
		if(map.get("nickname")!=null){
			user.setNickName(map.get("nickname").toString());
		}
		if(map.get("sex")!=null){
			String sex = map.get("sex").toString();
			// Only the string "1" maps to 1. "2", "0" or any other value becomes 0, so a reply
			// with sex 2 yields 0.
			user.setSex(sex.equals("1")?1:0);
		}
		if(map.get("openid")!=null){
			user.setUniqueId(map.get("openid").toString());
		}
		// The whole reply map is kept as well, so keys not copied above stay reachable from the
		// returned user.
		user.setAsAll(map);
		return user;
	}
	
	/**
	 * 通过code获取用户信息
	 * @param code
	 * @return
	 */
	public PlatfromUserInfo getUserInfo(String code){
		UserAccessTokenBean acc = getUserAccessToken(code);
		// Takes the access_token and openid from the exchange result without checking them and
		// forwards them to the profile request.
		return getUserInfo(acc.getAccess_token(), acc.getOpenid());
	}
	
	
	/**
	 * 推送微信推送消息
	 * @param openId 接收方的openid
	 * @param templateId 模板ID
	 * @param message 需要推送的消息内容
	 * @return
	 */
	public boolean pushMessage(String openId,String templateId, WeChatMessage message) {
		// Delegates with a null url, so the message carries no click-through link.
		return pushMessage(openId, templateId, null, message);
	}
	
	
	/**
	 * 获取全局access token
	 * @return
	 */
	public String getGlobalAccessToken() {
        String url = getAccessTokenUrl.replace("#{APPID}",account.getAppid()).replace("#{APPSECRET}",account.getAppsecret());
        // 获取token
        String accessToken = HttpUtil.doUrl(url, "GET");
        // Returns null both when no body comes back and when the JSON has no access_token key, for
        // example a reply that holds only an error code.
        if (accessToken != null) {
        	Map<String, Object> map = JsonUtil.jsonToMap(accessToken);
        	if (map.get("access_token")!=null) {
        		return map.get("access_token").toString();
			}
		}
        return null;
    }
	
	
	/**
	 * 推送微信推送消息
	 * @param openId 接收方的openid
	 * @param templateId 模板ID
	 * @param url 点击消息模板跳转地址
	 * @param message 需要推送的消息内容
	 * @return
	 */
	public boolean pushMessage(String openId, String templateId, String url, WeChatMessage message) {
		Map<String, Object> finalMessage = new HashMap<>();
		finalMessage.put("touser", openId);
		finalMessage.put("template_id", templateId);
		if (!StringUtil.isEmpty(url)) {
			finalMessage.put("url", url);
		}
		Map<String, Object> mess = new HashMap<>();
		// Reads the message's params list by attribute name. Each element gives its paramName,
		// value and color, which produces data such as {"first": {"value": ..., "color": ...}}. A
		// repeated paramName overwrites the earlier entry in the HashMap, and a null list throws
		// NullPointerException.
		List<WeChatMessage> params = ObjectUtil.getAttributeValue(message, "params");
		for (int i = 0; i < params.size(); i++) {
			Map<String, String> param = new HashMap<>();
			param.put("value", ObjectUtil.getAttributeValue(params.get(i), "value"));
			param.put("color", ObjectUtil.getAttributeValue(params.get(i), "color"));
			mess.put(ObjectUtil.getAttributeValue(params.get(i), "paramName"), param);
		}
		finalMessage.put("data", mess);
		// Without a global token nothing is sent, and the failure is logged.
		String token = getGlobalAccessToken();
		if (token == null) {
			LoggerUtil.error(getClass(), "发送微信模板消息失败:获取access token失败");
			return false;
		}
		String result = HttpUtil.doUrl(sendMsg_url.replace("#{ACCESS_TOKEN}", token), "POST", null,
				JsonUtil.beanToJson(finalMessage));
		Map<String, Object> jsonToMap = JsonUtil.jsonToMap(result);
		// Success needs errcode equal to 0 and errmsg equal to "ok". Any other reply is logged in
		// full and yields false.
		if (jsonToMap.get("errcode") != null && jsonToMap.get("errcode").equals(0) && jsonToMap.get("errmsg") != null
				&& jsonToMap.get("errmsg").equals("ok")) {
			return true;
		} else {
			LoggerUtil.error(getClass(), "发送微信模板消息失败:" + result);
		}
		return false;
	}

	
	
}
