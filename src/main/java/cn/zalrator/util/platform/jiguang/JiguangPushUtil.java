/*
 * Builds push notifications and device alias and tag requests for the JPush REST service, each
 * request signed with a Basic header made from appkey:masterSecret. Chained setters fill
 * per-instance targeting state: the tag, tag_and, tag_not, alias and registration id lists, the
 * platform choice and the shared extras map. pushWithTitle then reads all of that state to build
 * an audience and a per-platform notification, and posts them as JSON through HttpUtil, so the
 * setters must run before the push they are meant to affect. The device methods build their own
 * request, leave the targeting state alone, and parse any response with fastjson.
 */
package cn.zalrator.util.platform.jiguang;

import cn.zalrator.util.javaUtil.HttpUtil;
import cn.zalrator.util.javaUtil.JsonUtil;
import cn.zalrator.util.javaUtil.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 极光推送工具，通过appkey和masterSecret进行Basic认证
 */

public class JiguangPushUtil {
	
	/**
	 * 极光 分配的appkey
	 */
	private String appkey;
	/**
	 * 极光 分配的masterSecret
	 */
	private String masterSecret;
	/**
	 * 生成的授权header键
	 */
	private String authKey = "Authorization";
	/**
	 * 请求推送地址，基本地址，不可修改
	 */
	private String baseUrl = "https://api.jpush.cn/v3/push";
	/**
	 * 标签列表，满足其中任意条件的用户会推送通知
	 */
	private List<String> tagList = new ArrayList<>();
	/**
	 * 标签列表，满足所有条件的用户会推送通知
	 */
	private List<String> tagAndList = new ArrayList<>();
	/**
	 * 标签列表，排除所有这些标签的通知
	 */
	private List<String> tagNotList = new ArrayList<>();
	/**
	 * 别名列表
	 */
	private List<String> aliasList = new ArrayList<>();
	/**
	 * 要推送的用户registrationId列表
	 */
	private List<String> registrationIdsList = new ArrayList<>();
	/**
	 * 传递的其他附加参数
	 */
	private Map<String,String> extras = new HashMap<>();
	/**
	 * 推送平台，默认安卓和ios
	 */
	private int platformType = 0 ;



	/**
	 * 构造
	 *
	 * @param appkey       极光推送分配的appkey
	 * @param masterSecret 极光推送分配的masterSecret
	 */
	public JiguangPushUtil(String appkey, String masterSecret) {
		// Credentials are only stored here; every request method joins them as appkey:masterSecret
		// and Base64-encodes the pair into the header, so a wrong pair shows up only when a
		// request is sent.
		this.appkey = appkey;
		this.masterSecret = masterSecret;
	}

	/**
	 * build的方式构造
	 *
	 * @param appkey
	 * @param masterSecret
	 */
	public static JiguangPushUtil build(String appkey, String masterSecret) {
		return new JiguangPushUtil(appkey, masterSecret);
	}
	/**
	 * 标签列表，满足其中任意条件的用户会推送通知
	 * @param tags 标签列表，满足其中任意条件的用户会推送通知
	 * @return JiguangPushUtil实例
	 */

	public JiguangPushUtil setTags(String... tags) {
		// Each setter replaces the earlier targets of its kind, so a reused instance does not push
		// to them again.
		this.tagList = new ArrayList<>(Arrays.asList(tags));
		return this;
	}
	/**
	 * 标签列表，满足所有条件的用户会推送通知
	 * @param and 标签列表，满足所有条件的用户会推送通知
	 * @return JiguangPushUtil实例
	 */

	public JiguangPushUtil setTagsAnd(String... and) {
		// Calling with no arguments leaves an empty list, which pushWithTitle then leaves out of
		// the audience.
		this.tagAndList = new ArrayList<>(Arrays.asList(and));
		return this;
	}
	/**
	 * 标签列表，排除所有这些标签的通知
	 * @param not 标签列表，排除所有这些标签的通知
	 * @return JiguangPushUtil实例
	 */

	public JiguangPushUtil setTagsNot(String... not) {
		// This list alone still makes the audience non-empty, so a push with only tag_not set
		// passes the receiver check.
		this.tagNotList = new ArrayList<>(Arrays.asList(not));
		return this;
	}
	/**
	 * 别名列表
	 * @param alias 别名列表
	 * @return JiguangPushUtil实例
	 */

	public JiguangPushUtil setAlias(String... alias) {
		this.aliasList = new ArrayList<>(Arrays.asList(alias));
		return this;
	}
	/**
	 * 要推送的用户registrationId列表
	 * @param registrationIds 要推送的用户registrationId列表
	 * @return JiguangPushUtil实例
	 */
	public JiguangPushUtil setRegistrationIds(String... registrationIds) {
		// The ids replace those of earlier calls, so the 1000 limit holds for each push.
		if (registrationIds.length > 1000) {
			// The check runs before the assignment, so an oversized call keeps the earlier ids;
			// 1001 ids throws, while exactly 1000 is accepted.
			throw new RuntimeException("一次推送的目标用户不能超过1000个");
		} else {
			this.registrationIdsList = new ArrayList<>(Arrays.asList(registrationIds));
			return this;
		}
	}

	/**
	 * 要推送的平台，0为都推送，1为安卓，2为ios
	 * @param platformType
	 */
	public JiguangPushUtil setPlatform(Integer platformType){
		// Null or out-of-range values are ignored and the earlier choice stays; setPlatform(1)
		// followed by setPlatform(3) still pushes to android only.
		if(platformType!=null&&platformType>=0&&platformType<=2){
			this.platformType = platformType;
		}
		return this;
	}
	
	/**
	 * 自定义的键值对扩展，在客户端接收到通知的时候可以解析出来
	 * @param key
	 * @param val
	 */
	public JiguangPushUtil setCustomizeParam(String key,String val){
		// Entries go into the one map that every later push on this instance sends, a repeated key
		// overwrites the old value, and no method here clears the map.
		this.extras.put(key, val);
		return this;
	}

	/**
	 * 推送消息
	 *
	 * @param text            消息内容
	 * @param registrationIds 推送的目标
	 */
	public void push(String text, String... registrationIds) {
		// The title and image push has a name of its own, so text plus exactly two ids binds here.
		setRegistrationIds(registrationIds);
		// With no ids given, the registration id list becomes empty and only the other targets
		// remain.
		push(text);
	}

	/**
	 * 推送消息
	 *
	 * @param text 消息内容
	 */
	public void push(String text) {
		// With a null title and image, the Android entry carries only alert and extras, without
		// the big-picture style.
		pushWithTitle(text,null,null);
	}

	/**
	 * 推送消息
	 *
	 * @param text 推送内容
	 * @param title 推送的标题
	 * @param img 推送的大图路径
	 */
	public void pushWithTitle(String text,String title,String img) {
		Map<String, Object> param = new HashMap<>();
		Map<String, Object> audience = new HashMap<>();
		// Only non-empty lists become audience keys; all keys present are sent together in one
		// audience object.
		if (!tagList.isEmpty()) {
			audience.put("tag", tagList);
		}
		if (!tagAndList.isEmpty()) {
			audience.put("tag_and", tagAndList);
		}
		if (!tagNotList.isEmpty()) {
			audience.put("tag_not", tagNotList);
		}
		if (!aliasList.isEmpty()) {
			audience.put("alias", aliasList);
		}
		if (!registrationIdsList.isEmpty()) {
			audience.put("registration_id", registrationIdsList);
		}
		// This check comes before the notification is built, so a missing audience is reported
		// even when the text is also empty.
		if (audience.isEmpty()) {
			throw new RuntimeException("接收者不能为空");
		}
		// setPlatform keeps platformType within 0 to 2 and it starts at 0, so exactly one branch
		// runs and both platform and notification are set.
		if(platformType==0){
			param.put("platform", new String[]{"android", "ios"});// 必须,推送平台设置
			param.put("notification", notificationAll(text,title,img));
		}else if(platformType==1){
			param.put("platform", new String[]{"android"});// 必须,推送平台设置
			param.put("notification", notificationAndroid(text,title,img));
		}else if(platformType==2){
			param.put("platform", new String[]{"ios"});// 必须,推送平台设置
			param.put("notification", notificationIos(text,title,img));
		}
		
		param.put("audience", audience);
		// A fresh HttpUtil is made for each push, and param is sent as the JSON body.
		HttpUtil util = new HttpUtil();
		util.setRequestUrl(baseUrl);
		util.setRequestMethod("POST");
		util.setJsonRequestParam(param);
		util.setHeaders(this.authKey,"Basic "+ StringUtil.base64Encode(appkey+":"+masterSecret));
		try {
			// Any failure of the request surfaces as this one message, with the failure as its cause.
			util.doUrl();
		} catch (Exception e) {
			throw new RuntimeException("接收者设置不正确或不存在", e);
		}
	}

	/**
	 * 通知信息封装
	 *
	 * @return 通知信息map
	 */
	private Map<String, Object> notificationAll(String text,String title,String img) {
		// Each helper returns a map with a single key, android or ios, so putAll merges them
		// without overwriting; the Android helper runs first, so empty text throws there.
		Map<String, Object> notification = new HashMap<>();
		notification.putAll(notificationAndroid(text,title,img));
		notification.putAll(notificationIos(text,title,img));
		return notification;
	}

	/**
	 * 通知信息封装
	 *
	 * @return 通知信息map
	 */
	private Map<String, Object> notificationAndroid(String text,String title,String img) {

		// An empty text throws before any request is made.
		if(StringUtil.isEmpty(text)){
			throw new RuntimeException("推送内容不能为空");
		}
		Map<String, Object> param = new HashMap<>();
		Map<String, Object> android = new HashMap<>();
		android.put("alert", text);
		if(!StringUtil.isEmpty(title)){
			android.put("title", title);
		}
		if(!StringUtil.isEmpty(img)){
			// The suffix test is case-sensitive: "a.png" gets style 3 and big_pic_path, while
			// "a.PNG" or "a.gif" adds neither, leaving a plain notification.
			if(img.endsWith(".jpg")||img.endsWith(".png")){
				android.put("style", 3);
				android.put("big_pic_path", img);
			}
		}
		// The instance's extras map itself is placed here, so the push sends it as it stands when
		// the body is serialised.
		android.put("extras", extras);
		param.put("android", android);
		return param;
	}

	/**
	 * 通知信息封装
	 *
	 * @return 通知信息map
	 */
	private Map<String, Object> notificationIos(String text,String title,String img) {
		if(StringUtil.isEmpty(text)){
			throw new RuntimeException("推送内容不能为空");
		}
		Map<String, Object> param = new HashMap<>();
		Map<String, Object> ios = new HashMap<>();
		// The iOS entry gets the same alert text and the same extras map object as the Android
		// one.
		ios.put("alert", text);
		ios.put("extras", extras);
		param.put("ios", ios);
		return param;
	}

	/**
	 * 更新用户别名
	 * @param registrationId
	 * @param alias
	 */
	public void updateAlias(String registrationId,String alias){
		// Both values are checked before any request, alias first, so when both are empty the
		// alias message is the one thrown.
		if(StringUtil.isEmpty(alias)){
			throw new RuntimeException("别名不能为空");
		}
		if(StringUtil.isEmpty(registrationId)){
			throw new RuntimeException("registrationId不能为空");
		}
		// The id goes into the path as given, and the POST body holds only the alias key.
		String url = "https://device.jpush.cn/v3/devices/"+registrationId;
		HttpUtil http = new HttpUtil(url);
		http.setRequestMethod("POST");
		http.setHeaders(this.authKey,"Basic "+ StringUtil.base64Encode(appkey+":"+masterSecret));
		Map<String,Object> param = new HashMap<>();
		param.put("alias", alias);
		http.setJsonRequestParam(param);
		// Unlike push, exceptions from doUrl reach the caller without being wrapped.
		http.doUrl();
	}
	/**
	 * 查询别名下的用户registrationId列表
	 * @param alias
	 */
	public List<String> getAliasUsers(String alias){
		if(StringUtil.isEmpty(alias)){
			throw new RuntimeException("别名不能为空");
		}
		String url = "https://device.jpush.cn/v3/aliases/"+alias;
		HttpUtil http = new HttpUtil(url);
		http.setRequestMethod("GET");
		http.setHeaders(this.authKey,"Basic "+ StringUtil.base64Encode(appkey+":"+masterSecret));
		String result = http.doUrl();
		// The response is parsed as an object; its registration_ids array is written back to JSON
		// text and read again as a List<String> through JsonUtil.
		JSONArray array = JSONObject.parseObject(result).getJSONArray("registration_ids");
		return JsonUtil.jsonToList(JsonUtil.beanToJson(array), String.class);
	}
	
	/**
	 * 添加标签
	 * @param registrationId
	 * @param tags
	 */
	public void addTags(String registrationId ,String...tags ){
		// Only the tag count is checked before the request is sent.
		if(tags.length==0){
			throw new RuntimeException("标签不能为空");
		}
		String url = "https://device.jpush.cn/v3/devices/"+registrationId;
		HttpUtil http = new HttpUtil(url);
		http.setRequestMethod("POST");
		http.setHeaders(this.authKey,"Basic "+ StringUtil.base64Encode(appkey+":"+masterSecret));
		Map<String,Object> param = new HashMap<>();
		Map<String,Object> add = new HashMap<>();
		// The tags sit under tags.add, so tags a and b give the body {"tags":{"add":["a","b"]}}.
		add.put("add", tags);
		param.put("tags", add);
		http.setJsonRequestParam(param);
		http.doUrl();
	}
	
	/**
	 * 删除标签
	 * @param registrationId
	 * @param tags
	 */
	public void deleteTags(String registrationId ,String...tags ){
		if(tags.length==0){
			throw new RuntimeException("标签不能为空");
		}
		String url = "https://device.jpush.cn/v3/devices/"+registrationId;
		HttpUtil http = new HttpUtil(url);
		http.setRequestMethod("POST");
		http.setHeaders(this.authKey,"Basic "+ StringUtil.base64Encode(appkey+":"+masterSecret));
		Map<String,Object> param = new HashMap<>();
		Map<String,Object> remove = new HashMap<>();
		// This is the same device POST as addTags with the key remove instead, so tag a gives
		// {"tags":{"remove":["a"]}}.
		remove.put("remove", tags);
		param.put("tags", remove);
		
		http.setJsonRequestParam(param);
		http.doUrl();
	}
	/**
	 * 从极光服务器获取信息
	 * @param registrationId
	 */
	public JiguangPushUser getJiguangUser(String registrationId){
		// A GET on the same device path that updateAlias and the tag methods POST to.
		String url = "https://device.jpush.cn/v3/devices/"+registrationId;
		HttpUtil http = new HttpUtil(url);
		http.setRequestMethod("GET");
		http.setHeaders(this.authKey,"Basic "+ StringUtil.base64Encode(appkey+":"+masterSecret));
		String result =  http.doUrl();
		JSONObject obj = JSONObject.parseObject(result);
		// JiguangPushUser is an inner class, so it is created with this instance as its outer one;
		// code elsewhere needs a JiguangPushUtil instance to make one.
		JiguangPushUser user = new JiguangPushUser();
		user.setRegistrationId(registrationId);
		// alias and mobile are read as top-level strings, and the tags array is turned into a list
		// the same way getAliasUsers does.
		user.setAlias(obj.getString("alias"));
		user.setMobile(obj.getString("mobile"));
		JSONArray array = obj.getJSONArray("tags");
		user.setTags(JsonUtil.jsonToList(JsonUtil.beanToJson(array), String.class));
		return user;
	}
	
	/**
	 * 用户信息
	 */
	public class JiguangPushUser  {

		/**
		 * 设备的唯一标识
		 */
		private String registrationId;

		/**
		 * 与该设备相关联的标签
		 */
		private List<String> tags;
		/**
		 * 设备的别名
		 */
		private String alias;
		/**
		 * 设备关联的手机号
		 */
		private String mobile;

		public String getRegistrationId() {
			return registrationId;
		}

		public void setRegistrationId(String registrationId) {
			this.registrationId = registrationId;
		}

		public List<String> getTags() {
			return tags;
		}

		public void setTags(List<String> tags) {
			this.tags = tags;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getMobile() {
			return mobile;
		}

		public void setMobile(String mobile) {
			this.mobile = mobile;
		}

	}
	

	public static void main(String[] args) {

	}
}
