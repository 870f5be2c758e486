/*
 * A client for the Jiguang IM REST service. Most public methods validate their arguments, then
 * build a fresh HttpUtil through getHttpUtil (base URL, a Basic Authorization header from appkey
 * and masterSecret, and a JSON content type), set an HTTP method and a JSON body, and call doUrl.
 * Some methods parse the response with JsonUtil or fastjson into JiguangIMUser,
 * JiguangQueryResult, UserOnlineStatus or a message id. parseUser turns a JiguangIMUser into the
 * profile fields shared by registration and profile update, and getUserInfo reverses its gender
 * mapping. The only state shared between calls is the credentials, and the setters can change them
 * between requests.
 */
package cn.zalrator.util.platform.jiguang;

import cn.zalrator.util.javaUtil.HttpUtil;
import cn.zalrator.util.javaUtil.JsonUtil;
import cn.zalrator.util.javaUtil.StringUtil;
import cn.zalrator.util.platform.jiguang.bean.JiguangIMUser;
import cn.zalrator.util.platform.jiguang.bean.JiguangQueryResult;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JiguangIMUtil {
    /**
     * 极光appkey
     */
    private String appkey;
    /**
     * 极光密钥
     */
    private String masterSecret;
    
    private String authKey = "Authorization";
    /**
     * Every path passed to getHttpUtil is appended to this value as is, so each path begins with
     * "/".
     */
    private String baseUrl = "https://api.im.jpush.cn";

	/**
	 * Credentials are not checked here. A null value is concatenated as the text "null" when
	 * getHttpUtil builds the Authorization header.
	 */
	public JiguangIMUtil(String appkey, String masterSecret) {
		this.appkey = appkey;
		this.masterSecret = masterSecret;
	}

	/**
	 * 工具对象创建
	 * @param appkey
	 * @param masterSecret
	 * @return
	 */
	public static JiguangIMUtil build(String appkey,String masterSecret) {
		return new JiguangIMUtil(appkey, masterSecret);
	}

	/**
	 * 获取appkey
	 * @return
	 */
	public String getAppkey() {
		return appkey;
	}

	/**
	 * getHttpUtil reads the credential fields on every call, so a new value affects only requests
	 * built after the change.
	 */
	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getMasterSecret() {
		return masterSecret;
	}

	public void setMasterSecret(String masterSecret) {
		this.masterSecret = masterSecret;
	}

	/**
	 * 创建一个普通用户
	 * 用户名不能为空，且不能以0开头
	 * @param username
	 * @param password
	 */
	public void registUser(String username,String password) {
		// Passes null, and the full overload then substitutes a default JiguangIMUser before
		// calling parseUser.
		registUser(username, password, null);
	}
	/**
	 * 创建一个普通用户
	 * 用户名不能为空，且不能以0开头
	 * @param username
	 * @param password
	 * @param user
	 */
	public void registUser(String username,String password,JiguangIMUser user) {
		// The check runs before any request is built. For example, "0123" throws, while "1230"
		// passes.
		if(StringUtil.isEmpty(username) || username.startsWith("0")) {
			throw new RuntimeException("用户名不能为空并且不能以0开头");
		}
		if(StringUtil.isEmpty(password)) {
			throw new RuntimeException("用户密码不能为空");
		}
		if(user == null) {
			user = new JiguangIMUser();
		}
		// The registration body is a JSON array holding one object, whereas registAdmin sends the
		// bare object.
		HttpUtil util = getHttpUtil("/v1/users/");
		util.setRequestMethod("POST");
		Map<String, String> param = new HashMap<>();
		param.put("username", username);
		param.put("password", password);
		// parseUser emits only profile keys, so it cannot overwrite the username and password put
		// above.
		param.putAll(parseUser(user));
		List<Map<String, String>> list = new ArrayList<>();
		list.add(param);
		util.setJsonRequestParam(list);
		util.doUrl();
	}

	/**
	 * 创建一个后台管理用户
	 * 用户名不能为空，且不能以0开头
	 * @param username
	 * @param password
	 */
	public void registAdmin(String username,String password) {
		registAdmin(username, password, null);
	}
	/**
	 * 创建一个后台管理用户
	 * 用户名不能为空，且不能以0开头
	 * @param username
	 * @param password
	 * @param user
	 */
	public void registAdmin(String username,String password,JiguangIMUser user) {
		if(StringUtil.isEmpty(username) || username.startsWith("0")) {
			throw new RuntimeException("用户名不能为空并且不能以0开头");
		}
		if(StringUtil.isEmpty(password)) {
			throw new RuntimeException("用户密码不能为空");
		}
		if(user == null) {
			user = new JiguangIMUser();
		}
		HttpUtil util = getHttpUtil("/v1/admins/");
		util.setRequestMethod("POST");
		Map<String, String> param = new HashMap<>();
		param.put("username", username);
		param.put("password", password);
		param.putAll(parseUser(user));
		// Unlike registUser, the object is not wrapped in a list.
		util.setJsonRequestParam(param);
		util.doUrl();
	}
	
	/**
	 * 分页获取管理用户列表（从开始页，每页数量）
	 * @param currentPage
	 * @param showCount
	 * @return
	 */
	public JiguangQueryResult getAdminsList(int currentPage,int showCount) {
		// Pages are zero-based, with start = currentPage * showCount. For example, page 2 at 20
		// per page gives start=40. The int product can overflow for very large arguments.
		HttpUtil util = getHttpUtil("/v1/admins?start="+(currentPage*showCount)+"&count="+showCount);
		util.setRequestMethod("GET");
		String result = util.doUrl();
		return JsonUtil.jsonToBean(result, JiguangQueryResult.class);
	}

	/**
	 * 根据用户名获取用户信息
	 * @param username
	 * @return
	 */
	public JiguangIMUser getUserInfo(String username) {
		if(StringUtil.isEmpty(username) || username.startsWith("0")) {
			throw new RuntimeException("用户名不能为空并且不能以0开头");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username);
		util.setRequestMethod("GET");
		String result = util.doUrl();
		// The bean is filled first, then the raw map is reread for fields whose JSON names differ
		// from the bean's: avatar becomes headerImg, and gender is remapped.
		JiguangIMUser user = JsonUtil.jsonToBean(result, JiguangIMUser.class);
		Map<String, Object> map = JsonUtil.jsonToMap(result);
		if(map.get("avatar") != null) {
			user.setHeaderImg(map.get("avatar").toString());
		}
		if(map.get("gender") != null) {
			Integer gender = Integer.valueOf(map.get("gender").toString());
			// This is the inverse of parseUser: 1 stays 1, 2 becomes 0, and anything else becomes
			// -1 (for example 0 gives -1). A non-numeric gender makes Integer.valueOf throw
			// NumberFormatException.
			gender = (gender == 1) ? 1 : (gender == 2 ? 0 : -1);
			user.setSex(gender);
		}
		return user;
	}
	
	/**
	 * 更新用户信息
	 * @param username
	 * @param user
	 */
	public void updateUserInfo(String username,JiguangIMUser user) {
		if(StringUtil.isEmpty(username) || username.startsWith("0")) {
			throw new RuntimeException("用户名不能为空并且不能以0开头");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username);
		util.setRequestMethod("PUT");
		// Only non-empty fields of user are sent, so this method cannot clear a field to empty. A
		// null user yields an empty JSON object.
		util.setJsonRequestParam(parseUser(user));
		util.doUrl();
	}
	
	/**
	 * 获取用户在线状态
	 * @param username
	 * @return
	 */
	public boolean getUserOnlineStatus(String username) {
		// Unlike the registration checks, a username starting with "0" is accepted here.
		if(StringUtil.isEmpty(username)) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/userstat");
		try {
			String result = util.setRequestMethod("GET").doUrl();
			Map<String, Object> map = JsonUtil.jsonToMap(result);
			// Boolean.valueOf yields true only for "true", ignoring case. A missing "online" key
			// throws NullPointerException, which the catch turns into false.
			return Boolean.valueOf(map.get("online").toString());
		} catch (Exception e) {
			// Every failure, network or parsing, reports offline, so an error cannot be told apart
			// from an offline user.
			return false;
		}
	}
	
	/**
	 * 获取多个用户在线状态
	 * @param usernames
	 * @return
	 */
	public List<UserOnlineStatus> getUserOnlineStatus(Collection<String> usernames) {
		if(usernames == null || usernames.size() == 0) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v2/users/statuser");
		util.setRequestMethod("POST");
		// The collection is serialized as a JSON array of usernames.
		util.setJsonRequestParam(usernames);
		String result = util.doUrl();
		JSONArray array = JSONArray.parseArray(result);
		List<UserOnlineStatus> list = new ArrayList<>();
		// Entries that are not JSON objects are skipped. The others are appended in response
		// order.
		for(Object object : array) {
			if(object instanceof JSONObject) {
				JSONObject obj = (JSONObject) object;
				JSONArray devices = obj.getJSONArray("devices");
				UserOnlineStatus status = new UserOnlineStatus();
				// Only the first device decides the status. With no devices, online keeps its
				// default of false.
				if(devices != null && devices.size() > 0) {
					Map dev = devices.getObject(0, Map.class);
					if(dev != null && dev.get("online") != null){
						status.setOnline(Boolean.valueOf(dev.get("online").toString()));
					}else {
						status.setOnline(false);
					}
				}
				// If the response has no username, the entry is still added, with a null username.
				if(obj.getString("username") != null) {
					status.setUsername(obj.getString("username"));
				}
				list.add(status);
			}
		}
		return list;
	}
	
	/**
	 * 修改用户密码
	 * @param username
	 * @param password
	 */
	public void updateUserPassword(String username,String password) {
		if(StringUtil.isEmpty(username)) {
			throw new RuntimeException("用户名不能为空");
		}
		if(StringUtil.isEmpty(password)) {
			throw new RuntimeException("密码不能为空");
		}
		// The body is {"new_password": ...}. Any failure from doUrl is rethrown wrapped in a
		// RuntimeException.
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/password");
		Map<String, String> param = new HashMap<>();
		param.put("new_password", password);
		util.setJsonRequestParam(param);
		util.setRequestMethod("PUT");
		try {
			util.doUrl();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 批量删除普通用户
	 * @param usernames
	 */
	public void deleteUsers(String ... usernames) {
		// An empty array throws before any request is made. A null array passed explicitly throws
		// NullPointerException here.
		if(usernames.length == 0) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/");
		util.setRequestMethod("DELETE");
		// The usernames go as a JSON array in the body of the DELETE request.
		util.setJsonRequestParam(Arrays.asList(usernames));
		util.doUrl();
	}
	
	/**
	 * 设置黑名单，将用户加入黑名单
	 * @param username
	 * @param blackUsers
	 */
	public void setBlackList(String username,String ... blackUsers) {
		// Both the owner and at least one listed user are required, even though the message
		// mentions only the username.
		if(StringUtil.isEmpty(username) || blackUsers.length == 0) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/blacklist");
		util.setRequestMethod("PUT");
		util.setJsonRequestParam(Arrays.asList(blackUsers));
		util.doUrl();
	}

	/**
	 * 删除黑名单，将用户从黑名单移除
	 * @param username
	 * @param blackUsers
	 */
	public void deleteBlackList(String username,String ... blackUsers) {
		if(StringUtil.isEmpty(username) || blackUsers.length == 0) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/blacklist");
		util.setRequestMethod("DELETE");
		util.setJsonRequestParam(Arrays.asList(blackUsers));
		util.doUrl();
	}
	
	
	/**
	 * 获取黑名单列表
	 * @param username
	 * @return
	 */
	public List<JiguangIMUser> getBlackList(String username){
		if(StringUtil.isEmpty(username)) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/blacklist");
		util.setRequestMethod("GET");
		String result = util.doUrl();
		return JsonUtil.jsonToList(result, JiguangIMUser.class);
	}

	/**
	 * 分页获取用户列表
	 * @param currentPage
	 * @param showCount
	 * @return
	 */
	public JiguangQueryResult getUserList(int currentPage,int showCount) {
		// The paging rule is the same as in getAdminsList, with start = currentPage * showCount.
		HttpUtil util = getHttpUtil("/v1/users/?start="+(currentPage*showCount)+"&count="+showCount);
		util.setRequestMethod("GET");
		return JsonUtil.jsonToBean(util.doUrl(), JiguangQueryResult.class);
	}

	/**
	 * 设置消息免打扰，可以设置全局免打扰，也可以对单聊用户或群聊设置免打扰
	 * @param type 0、1设置全局免打扰 2单聊添加免打扰 3单聊移除免打扰 4群聊添加免打扰 5群聊移除免打扰，其他值不做处理
	 * @param username
	 * @param singleUsers
	 */
	public void setUserNodisturb(int type,String username,String... singleUsers) {
		if(StringUtil.isEmpty(username)) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/nodisturb");
		util.setRequestMethod("POST");
		Map<String, Object> param = new HashMap<>();
		// Types 0 and 1 are sent directly as the "global" value. Types 2 to 5 instead build a
		// nested map with an "add" or "remove" list under "single" or "group".
		if(type == 0 || type == 1) {
			param.put("global", type);
			util.setJsonRequestParam(param);
			util.doUrl();
		}else if(type == 2) {
			// An empty singleUsers yields an empty list rather than an error.
			Map<String, Object> single = new HashMap<>();
			single.put("add", Arrays.asList(singleUsers));
			param.put("single", single);
			util.setJsonRequestParam(param);
			util.doUrl();
		}else if(type == 3) {
			Map<String, Object> single = new HashMap<>();
			single.put("remove", Arrays.asList(singleUsers));
			param.put("single", single);
			util.setJsonRequestParam(param);
			util.doUrl();
		}else if(type == 4) {
			Map<String, Object> group = new HashMap<>();
			group.put("add", Arrays.asList(singleUsers));
			param.put("group", group);
			util.setJsonRequestParam(param);
			util.doUrl();
		}else if(type == 5) {
			Map<String, Object> group = new HashMap<>();
			group.put("remove", Arrays.asList(singleUsers));
			param.put("group", group);
			util.setJsonRequestParam(param);
			// Any type outside 0 to 5 falls through without sending a request and without
			// throwing.
			util.doUrl();
		}
	}

	/**
	 * 发送消息，可以发送图片或文本，如果是图片就使用img参数，如果是文本就使用text参数，返回消息的id
	 * type参数，0用户发给个人，1用户发给群组，2用户发给聊天室，3管理员发给个人，4管理员发给群组，5管理员发给聊天室
	 * @param type
	 * @param fromUsername
	 * @param toUsername
	 * @param text
	 * @param img
	 */
	public String sendMsg(int type,String fromUsername,String toUsername,String text,String img) {
		if(StringUtil.isEmpty(fromUsername) || StringUtil.isEmpty(toUsername)) {
			throw new RuntimeException("用户名不能为空");
		}
		// At least one of text and img must be non-empty.
		if(StringUtil.isEmpty(text) && StringUtil.isEmpty(img)) {
			throw new RuntimeException("消息内容不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/messages");
		util.setRequestMethod("POST");
		Map<String, Object> param = new HashMap<>();
		param.put("version", 1);
		param.put("target_id", toUsername);
		param.put("from_id", fromUsername);
		Map<String, Object> msgBody = new HashMap<>(); 
		// When both are given, img wins and text is ignored. The image body carries img as
		// media_id, empty crc32, width, height and size fields, and the format JPG.
		if(!StringUtil.isEmpty(img)) {
			param.put("msg_type", "image");
			msgBody.put("media_id", img);
			msgBody.put("media_crc32", "");
			msgBody.put("width", "");
			msgBody.put("height", "");
			msgBody.put("fsize", "");
			msgBody.put("format", "JPG");
		}else {
			param.put("msg_type", "text");
			msgBody.put("text", text);
		}
		param.put("msg_body", msgBody);
		// Types 0 to 2 send from a user, and types 3 to 5 from an admin. The target cycles through
		// single, group and chatroom, so type 4 means an admin sending to a group. An invalid type
		// throws after the body is built but before any request.
		switch (type) {
		case 0:
			param.put("from_type", "user");
			param.put("target_type", "single");
			break;
		case 1:
			param.put("from_type", "user");
			param.put("target_type", "group");
			break;
		case 2:
			param.put("from_type", "user");
			param.put("target_type", "chatroom");
			break;
		case 3:
			param.put("from_type", "admin");
			param.put("target_type", "single");
			break;
		case 4:
			param.put("from_type", "admin");
			param.put("target_type", "group");
			break;
		case 5:
			param.put("from_type", "admin");
			param.put("target_type", "chatroom");
			break;

		default:
			throw new RuntimeException("类型错误");
		}
		String result = util.setJsonRequestParam(param).doUrl();
		// A response without msg_id throws NullPointerException here.
		return JsonUtil.jsonToMap(result).get("msg_id").toString();
	}

	/**
	 * 撤回消息
	 * @param username
	 * @param msgId
	 */
	public void cancelMsg(String username,String msgId) {
		if(StringUtil.isEmpty(username)) {
			throw new RuntimeException("用户名不能为空");
		}
		if(StringUtil.isEmpty(msgId)) {
			throw new RuntimeException("消息id不能为空");
		}
		// The username and msgId go into the path as given, with no encoding. Any failure is
		// rethrown wrapped.
		HttpUtil util = getHttpUtil("/v1/messages/"+username+"/"+msgId+"/retract");
		util.setRequestMethod("POST");
		try {
			util.doUrl();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 添加好友
	 * @param username
	 * @param friendsUsers
	 */
	public void setFriends(String username,String ... friendsUsers) {
		if(StringUtil.isEmpty(username) || friendsUsers.length == 0) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/friends");
		util.setRequestMethod("POST");
		// The friend usernames are sent as a JSON array, and deleteFriends sends the same shape
		// with DELETE.
		util.setJsonRequestParam(Arrays.asList(friendsUsers));
		util.doUrl();
	}

	/**
	 * 删除好友
	 * @param username
	 * @param friendsUsers
	 */
	public void deleteFriends(String username,String ... friendsUsers) {
		if(StringUtil.isEmpty(username) || friendsUsers.length == 0) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/friends");
		util.setRequestMethod("DELETE");
		util.setJsonRequestParam(Arrays.asList(friendsUsers));
		util.doUrl();
	}
	
	/**
	 * 查询好友列表
	 * @param username
	 * @return
	 */
	public List<JiguangIMUser> getFriendsList(String username){
		if(StringUtil.isEmpty(username)) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/friends");
		String result = util.setRequestMethod("GET").doUrl();
		return JsonUtil.jsonToList(result, JiguangIMUser.class);
	}

	/**
	 * 设置用户好友的备注名
	 * @param username
	 * @param friendUsername
	 * @param aliasName
	 */
	public void setFriendsAlias(String username,String friendUsername,String aliasName){
		// All three values are required, though the message names only the username.
		if(StringUtil.isEmpty(username) || StringUtil.isEmpty(friendUsername) || StringUtil.isEmpty(aliasName)) {
			throw new RuntimeException("用户名不能为空");
		}
		HttpUtil util = getHttpUtil("/v1/users/"+username+"/friends");
		Map<String, String> param = new HashMap<>();
		param.put("note_name", aliasName);
		param.put("username", friendUsername);
		// Like registration, the body is an array holding one object, with note_name and username.
		List<Map<String, String>> list = new ArrayList<>();
		list.add(param);
		util.setJsonRequestParam(list);
		util.setRequestMethod("PUT");
		try {
			util.doUrl();
		} catch (Exception e) {
			// Any failure is reported as "not friends yet", with the failure itself as the cause.
			throw new RuntimeException("先成为好友才能修改备注", e);
		}
	}
	
	/**
	 * This is an inner, non-static class, so creating one needs an enclosing JiguangIMUtil
	 * instance. getUserOnlineStatus satisfies that implicitly because it runs in an instance
	 * method.
	 */
	public class UserOnlineStatus implements Serializable{
		private static final long serialVersionUID = 1L;
		private String username;
		private boolean online;
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
		public boolean isOnline() {
			return online;
		}
		public void setOnline(boolean online) {
			this.online = online;
		}
		
	}
	
	/**
	 * Builds a client from the literal credentials and sends one password-change request when run.
	 */
	public static void main(String[] args) {
		JiguangIMUtil push = JiguangIMUtil.build("YOUR_APP_KEY","YOUR_MASTER_SECRET");
		push.updateUserPassword("6727", "YOUR_PASSWORD");
	}
	
	/**
	 * Each field is added only when StringUtil.isEmpty reports it non-empty, so absent profile
	 * data never overwrites stored values.
	 */
	private Map<String, String> parseUser(JiguangIMUser user){
		Map<String, String> param = new HashMap<>();
		if(user == null)
			return param;
		if(!StringUtil.isEmpty(user.getNickname())){
			param.put("nickname", user.getNickname());
		}
		if(!StringUtil.isEmpty(user.getAddress())){
			param.put("address", user.getAddress());
		}
		if(!StringUtil.isEmpty(user.getBirthday())){
			param.put("birthday", user.getBirthday());
		}
		if(!StringUtil.isEmpty(user.getHeaderImg())){
			param.put("avatar", user.getHeaderImg());
		}
		if(!StringUtil.isEmpty(user.getSex())){
			Integer sex = user.getSex();
			// Sex 0 maps to gender 2, 1 stays 1, and anything else becomes 0. For example, sex -1
			// is sent as "0", which getUserInfo reads back as -1.
			sex = (sex == 0) ? 2 : (sex == 1 ? 1 : 0);
			param.put("gender", sex.toString());
		}
		if(!StringUtil.isEmpty(user.getSignature())){
			param.put("signature", user.getSignature());
		}
		return param;
	}

	private HttpUtil getHttpUtil(String url) {
		// A new HttpUtil per request keeps the method, headers and body of one call from leaking
		// into the next.
		HttpUtil util = new HttpUtil();
		util.setRequestUrl(baseUrl+url);
		// The header value is "Basic " followed by the base64 of "appkey:masterSecret", built from
		// the current field values.
		util.setHeaders(authKey, "Basic " + StringUtil.base64Encode(appkey+":"+masterSecret));
		// The JSON content type is set on every request, including GET requests, which have no
		// body.
		util.setHeaders("Content-Type", "application/json");
		return util;
	}

}
