/*
 * Stand-in for JPush (极光推送) REST API v3: https://api.jpush.cn/v3/push, and the device API
 * https://device.jpush.cn/v3/devices/{registration_id} (GET; POST alias, mobile, tags add/remove)
 * and /v3/aliases/{alias} (GET). Basic auth against appKey:masterSecret of stubs/standin.json "jpush",
 * whose devices are its state; a push resolves its audience over them and records the notification
 * on each device reached. Not part of the library.
 */
package standin;

import cn.zalrator.util.javaUtil.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JPushStandIn implements HttpHandler {

	private final String auth;

	private long msgId = 18100000000L;

	/** registration_id -> device (platform, alias, tags, mobile) */
	public final Map<String, JSONObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());

	/** registration_id -> the notifications it received (alert, title, extras, big_pic_path) */
	public final Map<String, List<JSONObject>> received = Collections.synchronizedMap(new LinkedHashMap<>());

	public JPushStandIn(JSONObject config) {
		auth = "Basic " + StringUtil.base64Encode(config.getString("appKey") + ":" + config.getString("masterSecret"));
		for (Object o : config.getJSONArray("devices")) {
			JSONObject d = (JSONObject) ((JSONObject) o).clone();
			d.put("tags", new JSONArray(new ArrayList<>(d.getJSONArray("tags"))));
			devices.put(d.getString("registration_id"), d);
		}
	}

	/** The notifications a device received, oldest first. */
	public List<JSONObject> received(String registrationId) {
		return received.getOrDefault(registrationId, Collections.emptyList());
	}

	@Override
	public synchronized void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
		boolean api = ex.getRequestHeaders().getFirst("Host").startsWith("api.");
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			error(ex, 401, 1004, "Authen failed");
			return;
		}
		JSONObject b = "POST".equals(m) ? JSON.parseObject(StandIns.body(ex)) : null;
		if (api && "/v3/push".equals(path) && b != null) {
			push(ex, b);
		} else if (!api && path.startsWith("/v3/devices/")) {
			JSONObject d = devices.get(path.substring(12));
			if (d == null) {
				error(ex, 400, 7002, "invalid registration_id");
			} else if (b == null) {
				JSONObject a = new JSONObject(true);
				a.put("tags", d.get("tags"));
				a.put("alias", d.get("alias"));
				a.put("mobile", d.get("mobile"));
				StandIns.json(ex, 200, a);
			} else {
				for (String k : Arrays.asList("alias", "mobile")) {
					if (b.containsKey(k)) {
						d.put(k, b.getString(k).isEmpty() ? null : b.getString(k));
					}
				}
				JSONObject t = b.get("tags") instanceof JSONObject ? b.getJSONObject("tags") : null;
				if ("".equals(b.get("tags"))) {
					d.getJSONArray("tags").clear();
				} else if (t != null) {
					for (Object tag : t.getJSONArray("add") == null ? new JSONArray() : t.getJSONArray("add")) {
						if (!d.getJSONArray("tags").contains(tag)) {
							d.getJSONArray("tags").add(tag);
						}
					}
					if (t.getJSONArray("remove") != null) {
						d.getJSONArray("tags").removeAll(t.getJSONArray("remove"));
					}
				}
				StandIns.send(ex, 200, "application/json", "");
			}
		} else if (!api && path.startsWith("/v3/aliases/") && b == null) {
			// Any platform query parameter is ignored here and ids of every platform come back,
			// while JPush narrows the list to the platforms named.
			List<String> ids = new ArrayList<>();
			devices.forEach((id, d) -> {
				if (path.substring(12).equals(d.getString("alias"))) {
					ids.add(id);
				}
			});
			StandIns.json(ex, 200, Collections.singletonMap("registration_ids", ids));
		} else {
			error(ex, 404, 1000, "not found");
		}
	}

	private void push(HttpExchange ex, JSONObject b) {
		Object pf = b.get("platform"), au = b.get("audience");
		JSONObject n = b.getJSONObject("notification");
		// A push that carries only a message and no notification is refused here, although JPush
		// accepts either of the two.
		if (pf == null || au == null || n == null) {
			error(ex, 400, 1003, "platform, audience and notification are required");
			return;
		}
		// Here "all" reaches only android and ios devices, while JPush counts every platform it
		// supports.
		List<Object> platforms = "all".equals(pf) ? Arrays.<Object>asList("android", "ios") : b.getJSONArray("platform");
		List<String> hit = new ArrayList<>();
		devices.forEach((id, d) -> {
			if (platforms.contains(d.getString("platform")) && ("all".equals(au) || matches((JSONObject) au, id, d))) {
				hit.add(id);
			}
		});
		if (hit.isEmpty()) {
			error(ex, 400, 1011, "cannot find user by this audience");
			return;
		}
		for (String id : hit) {
			JSONObject pn = n.getJSONObject(devices.get(id).getString("platform")), r = new JSONObject(true);
			pn = pn == null ? new JSONObject() : pn;
			r.put("alert", pn.getString("alert") != null ? pn.getString("alert") : n.getString("alert"));
			for (String k : Arrays.asList("title", "extras", "big_pic_path")) {
				if (pn.containsKey(k)) {
					r.put(k, pn.get(k));
				}
			}
			received.computeIfAbsent(id, k -> new ArrayList<>()).add(r);
		}
		JSONObject a = new JSONObject(true);
		// The sendno answered is always "0" here, while JPush echoes back any options.sendno the
		// request gave.
		a.put("sendno", "0");
		a.put("msg_id", String.valueOf(++msgId));
		StandIns.json(ex, 200, a);
	}

	/** Every audience key given must hold: tag any, tag_and all, tag_not none, alias or registration_id listed. */
	private static boolean matches(JSONObject au, String id, JSONObject d) {
		List<Object> tags = d.getJSONArray("tags");
		for (String k : au.keySet()) {
			List<Object> v = au.getJSONArray(k);
			// Any audience key other than these five, such as segment or abtest, fails the match
			// here, so such a push reaches no device and gets error 1011, while JPush accepts
			// those keys.
			boolean ok = "tag".equals(k) ? !Collections.disjoint(v, tags) : "tag_and".equals(k) ? tags.containsAll(v)
					: "tag_not".equals(k) ? Collections.disjoint(v, tags) : "alias".equals(k) ? v.contains(d.getString("alias"))
					: "registration_id".equals(k) && v.contains(id);
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** A JPush error answer {"error":{"code","message"}}, as push, device and IM give it */
	static void error(HttpExchange ex, int status, int code, String message) {
		JSONObject e = new JSONObject(true);
		e.put("code", code);
		e.put("message", message);
		StandIns.json(ex, status, Collections.singletonMap("error", e));
	}
}
