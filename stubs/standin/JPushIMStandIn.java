/*
 * Stand-in for the JPush IM REST API (极光IM), https://api.im.jpush.cn: users and admins (register,
 * get, update, password, delete, paged lists), online state (v1 userstat, v2 statuser), blacklists,
 * friends and their note names, no-disturb settings, and messages (send, retract), all in memory.
 * Basic auth against appKey:masterSecret of stubs/standin.json "jpush". Nobody is online until
 * online(name, true) says so. Not part of the library.
 */
package standin;

import static standin.JPushStandIn.error;

import cn.zalrator.util.javaUtil.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JPushIMStandIn implements HttpHandler {

	private static final List<String> PROFILE = Arrays.asList("nickname", "avatar", "birthday", "gender", "signature", "region", "address");

	private final String auth;

	private long msgId = 3500000000L;

	/**
	 * username -> user: the profile fields, password, ctime, mtime, online, blacklist (names),
	 * friends (name -> note name), nodisturb (global, single, group)
	 */
	public final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<>());

	public final Map<String, JSONObject> admins = Collections.synchronizedMap(new LinkedHashMap<>());

	/** msg_id -> message (from_type, from_id, target_type, target_id, msg_type, msg_body, retracted) */
	public final Map<String, JSONObject> messages = Collections.synchronizedMap(new LinkedHashMap<>());

	public JPushIMStandIn(JSONObject config) {
		auth = "Basic " + StringUtil.base64Encode(config.getString("appKey") + ":" + config.getString("masterSecret"));
	}

	/** Logs a user's device in or out. */
	public void online(String username, boolean online) {
		users.get(username).put("online", online);
	}

	@Override
	public synchronized void handle(HttpExchange ex) {
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			error(ex, 401, 899008, "Basic authentication failed");
			return;
		}
		String m = ex.getRequestMethod(), body = StandIns.body(ex);
		Object b = body.isEmpty() ? null : JSON.parse(body);
		String[] p = ex.getRequestURI().getPath().split("/");
		String top = p.length > 2 ? p[1] + "/" + p[2] + "/" + p.length : "", sub = p.length == 5 ? p[4] + " " + m : m;
		if ("v1/users/3".equals(top) || "v1/admins/3".equals(top)) {
			Map<String, JSONObject> map = top.startsWith("v1/users") ? users : admins;
			if ("POST".equals(m)) {
				register(ex, map, b);
			} else if ("GET".equals(m)) {
				Map<String, String> q = StandIns.params(ex.getRequestURI().getRawQuery());
				int start = Integer.parseInt(q.getOrDefault("start", "-1")), count = Integer.parseInt(q.getOrDefault("count", "0"));
				if (start < 0 || count < 1 || count > 500) {
					error(ex, 400, 899003, "start or count invalid");
					return;
				}
				List<JSONObject> all = new ArrayList<>(map.values()), page = new ArrayList<>();
				for (int i = start; i < Math.min(all.size(), start + count); i++) {
					page.add(view(all.get(i)));
				}
				JSONObject a = new JSONObject(true);
				a.put("total", all.size());
				a.put("start", start);
				a.put("count", page.size());
				a.put("users", page);
				StandIns.json(ex, 200, a);
			} else if ("DELETE".equals(m) && map == users) {
				users.keySet().removeAll((JSONArray) b);
				StandIns.send(ex, 204, "application/json", "");
			} else {
				error(ex, 405, 1000, "method not allowed");
			}
		} else if ("v2/users/4".equals(top) && "statuser".equals(p[3]) && "POST".equals(m)) {
			List<Object> a = new ArrayList<>();
			for (Object name : (JSONArray) b) {
				JSONObject s = new JSONObject(true), x = users.get(name);
				s.put("username", name);
				if (x == null) {
					s.put("error", JSON.parse("{\"code\":899002,\"message\":\"user not exist\"}"));
				} else {
					s.put("devices", JSON.parse(x.getBooleanValue("online") ? "[{\"login\":true,\"online\":true,\"platform\":\"a\"}]" : "[]"));
				}
				a.add(s);
			}
			StandIns.json(ex, 200, a);
		} else if ("v1/messages/3".equals(top) && "POST".equals(m)) {
			send(ex, (JSONObject) b);
		} else if ("v1/messages/6".equals(top) && "retract".equals(p[5]) && "POST".equals(m)) {
			JSONObject msg = messages.get(p[4]);
			if (msg == null || !p[3].equals(msg.getString("from_id"))) {
				error(ex, 404, 899003, "message not exist");
			} else if (msg.getBooleanValue("retracted")) {
				error(ex, 403, 899050, "message already retracted");
			} else {
				msg.put("retracted", true);
				StandIns.send(ex, 204, "application/json", "");
			}
		} else if (("v1/users/4".equals(top) || "v1/users/5".equals(top)) && !users.containsKey(p[3])) {
			error(ex, 404, 899002, "user not exist");
		} else if ("v1/users/4".equals(top) || "v1/users/5".equals(top)) {
			user(ex, users.get(p[3]), sub, b);
		} else {
			error(ex, 404, 1000, "not found");
		}
	}

	private void register(HttpExchange ex, Map<String, JSONObject> map, Object b) {
		// users come as an array, an admin as one object
		List<Object> list = map == users && b instanceof JSONArray ? (JSONArray) b : map == admins && b instanceof JSONObject ? Collections.singletonList(b) : null;
		for (Object o : list == null ? Collections.singletonList(new JSONObject()) : list) {
			String name = ((JSONObject) o).getString("username");
			if (StringUtil.isEmpty(name) || StringUtil.isEmpty(((JSONObject) o).getString("password"))) {
				error(ex, 400, 899003, "username or password invalid");
				return;
			} else if (users.containsKey(name) || admins.containsKey(name)) {
				error(ex, 403, 899001, "user exist");
				return;
			}
		}
		List<Object> done = new ArrayList<>();
		for (Object o : list) {
			JSONObject n = new JSONObject(true), in = (JSONObject) o;
			n.put("username", in.getString("username"));
			n.put("password", in.getString("password"));
			n.put("ctime", now());
			update(n, in);
			map.put(n.getString("username"), n);
			done.add(Collections.singletonMap("username", n.getString("username")));
		}
		StandIns.json(ex, 201, map == users ? done : Collections.emptyMap());
	}

	private void user(HttpExchange ex, JSONObject u, String sub, Object b) {
		JSONObject friends = u.getJSONObject("friends");
		if ("GET".equals(sub)) {
			StandIns.json(ex, 200, view(u));
		} else if ("PUT".equals(sub)) {
			update(u, (JSONObject) b);
			StandIns.send(ex, 204, "application/json", "");
		} else if ("userstat GET".equals(sub)) {
			JSONObject a = new JSONObject(true);
			a.put("login", u.getBooleanValue("online"));
			a.put("online", u.getBooleanValue("online"));
			StandIns.json(ex, 200, a);
		} else if ("password PUT".equals(sub) && !StringUtil.isEmpty(((JSONObject) b).getString("new_password"))) {
			u.put("password", ((JSONObject) b).getString("new_password"));
			StandIns.send(ex, 204, "application/json", "");
		} else if ("blacklist GET".equals(sub) || "friends GET".equals(sub)) {
			List<JSONObject> a = new ArrayList<>();
			for (Object name : sub.startsWith("friends") ? friends.keySet() : u.getJSONArray("blacklist")) {
				if (users.containsKey(name)) {
					a.add(view(users.get(name)));
					if (sub.startsWith("friends")) {
						a.get(a.size() - 1).put("note_name", friends.get(name));
					}
				}
			}
			StandIns.json(ex, 200, a);
		} else if ("friends PUT".equals(sub)) {
			for (Object o : (JSONArray) b) {
				if (!friends.containsKey(((JSONObject) o).getString("username"))) {
					error(ex, 403, 899044, "not friends: " + ((JSONObject) o).getString("username"));
					return;
				}
			}
			for (Object o : (JSONArray) b) {
				friends.put(((JSONObject) o).getString("username"), ((JSONObject) o).getString("note_name"));
			}
			StandIns.send(ex, 204, "application/json", "");
		} else if ("nodisturb POST".equals(sub)) {
			JSONObject in = (JSONObject) b, nd = u.getJSONObject("nodisturb");
			if (known(ex, in.getJSONObject("single") == null ? null : in.getJSONObject("single").getJSONArray("add"))) {
				if (in.containsKey("global")) {
					nd.put("global", in.getIntValue("global"));
				}
				for (String k : Arrays.asList("single", "group")) {
					if (in.getJSONObject(k) != null) {
						edit(nd.getJSONArray(k), in.getJSONObject(k).getJSONArray("add"), in.getJSONObject(k).getJSONArray("remove"));
					}
				}
				StandIns.send(ex, 204, "application/json", "");
			}
		} else if (Arrays.asList("blacklist PUT", "blacklist DELETE", "friends POST", "friends DELETE").contains(sub)) {
			if (known(ex, (JSONArray) b)) {
				boolean add = sub.endsWith("PUT") || sub.endsWith("POST");
				if (sub.startsWith("blacklist")) {
					edit(u.getJSONArray("blacklist"), add ? (JSONArray) b : null, add ? null : (JSONArray) b);
				} else {
					for (Object name : (JSONArray) b) {
						// friendship is mutual: each side holds it, with its own note name
						for (JSONObject[] pair : new JSONObject[][] { { u, users.get(name) }, { users.get(name), u } }) {
							if (add) {
								pair[0].getJSONObject("friends").putIfAbsent(pair[1].getString("username"), "");
							} else {
								pair[0].getJSONObject("friends").remove(pair[1].getString("username"));
							}
						}
					}
				}
				StandIns.send(ex, "friends POST".equals(sub) ? 201 : 204, "application/json", "");
			}
		} else {
			// A DELETE on /v1/users/{username}, which JPush IM takes as deleting that one user,
			// lands on this 400 here; only the batch DELETE on /v1/users removes users in this
			// stub.
			error(ex, 400, 899003, "request invalid");
		}
	}

	private void send(HttpExchange ex, JSONObject b) {
		String ft = b.getString("from_type"), tt = b.getString("target_type"), type = b.getString("msg_type");
		JSONObject mb = b.getJSONObject("msg_body");
		if (!"admin".equals(ft) && !"user".equals(ft) || !Arrays.asList("single", "group", "chatroom").contains(tt) || mb == null
				|| !("text".equals(type) && !StringUtil.isEmpty(mb.getString("text")) || "image".equals(type) && !StringUtil.isEmpty(mb.getString("media_id")))) {
			error(ex, 400, 899003, "message invalid");
		} else if (!("admin".equals(ft) ? admins : users).containsKey(b.getString("from_id"))) {
			error(ex, 404, 899002, "sender not exist");
		} else if (!"single".equals(tt) || !users.containsKey(b.getString("target_id"))) {
			// this stand-in holds no groups or chatrooms
			error(ex, 404, 899002, "target not exist");
		} else {
			JSONObject msg = (JSONObject) b.clone();
			msg.put("msg_id", ++msgId);
			msg.put("msg_ctime", System.currentTimeMillis());
			messages.put(String.valueOf(msgId), msg);
			JSONObject a = new JSONObject(true);
			a.put("msg_id", msgId);
			a.put("msg_ctime", msg.get("msg_ctime"));
			StandIns.json(ex, 201, a);
		}
	}

	/** true if every name is a user; else answers 404 */
	private boolean known(HttpExchange ex, JSONArray names) {
		for (Object name : names == null ? new JSONArray() : names) {
			if (!users.containsKey(name)) {
				error(ex, 404, 899002, "user not exist: " + name);
				return false;
			}
		}
		return true;
	}

	private static void edit(JSONArray list, JSONArray add, JSONArray remove) {
		for (Object o : add == null ? new JSONArray() : add) {
			if (!list.contains(o)) {
				list.add(o);
			}
		}
		if (remove != null) {
			list.removeAll(remove);
		}
	}

	private static void update(JSONObject u, JSONObject in) {
		for (String k : PROFILE) {
			if (in != null && in.containsKey(k)) {
				u.put(k, "gender".equals(k) ? in.getInteger(k) : in.getString(k));
			}
		}
		u.put("mtime", now());
		u.putIfAbsent("online", false);
		u.putIfAbsent("blacklist", new JSONArray());
		u.putIfAbsent("friends", new JSONObject(true));
		u.putIfAbsent("nodisturb", JSON.parseObject("{\"global\":0,\"single\":[],\"group\":[]}"));
	}

	private static JSONObject view(JSONObject u) {
		JSONObject v = new JSONObject(true);
		for (String k : Arrays.asList("username", "nickname", "avatar", "birthday", "gender", "signature", "region", "address", "ctime", "mtime")) {
			if (u.containsKey(k)) {
				v.put(k, u.get(k));
			}
		}
		return v;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
