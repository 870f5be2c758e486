/*
 * Stand-in for WeChat's open platform: https://api.weixin.qq.com (cgi-bin/token, sns/oauth2/access_token,
 * sns/oauth2/refresh_token, sns/userinfo, sns/jscode2session, cgi-bin/message/template/send) and
 * https://open.weixin.qq.com/connect/oauth2/authorize (code issue only). Apps and users come from the
 * "wechat" section of stubs/standin.json; codes (one-time), tokens and sent template messages live in
 * memory. authorize takes the stand-in's own `openid` parameter as the user who confirms and answers 302 to
 * redirect_uri?code=…&state=…. Failures answer WeChat's {"errcode":…,"errmsg":…} with HTTP 200.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves the WeChat endpoints from in-memory maps: authorize issues a code bound to an appid and
 * user, access_token or jscode2session consumes it once for that appid, and cgi-bin/token grants
 * the global token that template/send requires.
 */
public class WeChatStandIn implements HttpHandler {

	private final Map<String, String> secrets = new ConcurrentHashMap<>();

	private final Map<String, JSONObject> users = new ConcurrentHashMap<>();

	/** code, user access token, refresh token -> {appid, openid}; global access token -> {appid} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>(), userTokens = new ConcurrentHashMap<>(),
			refreshTokens = new ConcurrentHashMap<>(), globalTokens = new ConcurrentHashMap<>();

	private final AtomicLong msgid = new AtomicLong(2000000000L);

	/** template messages accepted by cgi-bin/message/template/send, as posted, with the msgid given */
	public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

	public WeChatStandIn(JSONObject config) {
		for (Object o : config.getJSONArray("apps")) {
			secrets.put(((JSONObject) o).getString("appid"), ((JSONObject) o).getString("secret"));
		}
		for (Object o : config.getJSONArray("users")) {
			users.put(((JSONObject) o).getString("openid"), (JSONObject) o);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIns.params(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath(), appid = q.get("appid");
		JSONObject a = new JSONObject();
		String[] g;
		if (path.equals("/connect/oauth2/authorize")) {
			String uri = q.get("redirect_uri");
			if (!secrets.containsKey(appid)) {
				a = error(40013, "invalid appid");
			} else if (uri == null || !uri.startsWith("http")) {
				a = error(10003, "redirect_uri参数错误");
			} else if (!users.containsKey(q.get("openid"))) {
				a = error(40003, "invalid openid");
			} else {
				String code = token();
				codes.put(code, new String[] { appid, q.get("openid") });
				ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + code
						+ "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), "UTF-8"));
				StandIns.send(ex, 302, "text/plain", "");
				return;
			}
		} else if (path.equals("/sns/oauth2/refresh_token")) {
			g = refreshTokens.get(String.valueOf(q.get("refresh_token")));
			a = g == null || !g[0].equals(appid) ? error(40030, "invalid refresh_token") : userToken(g, q.get("refresh_token"));
		} else if (path.equals("/sns/userinfo")) {
			g = userTokens.get(String.valueOf(q.get("access_token")));
			if (g == null) {
				a = error(40001, "invalid credential, access_token is invalid or not latest");
			} else if (!g[1].equals(q.get("openid"))) {
				a = error(40003, "invalid openid");
			} else {
				a.putAll(users.get(g[1]));
				a.put("privilege", new JSONArray());
			}
		} else if (path.equals("/cgi-bin/message/template/send")) {
			g = globalTokens.get(String.valueOf(q.get("access_token")));
			JSONObject m = JSON.parseObject(StandIns.body(ex));
			if (g == null || m == null) {
				a = error(40001, "invalid credential, access_token is invalid or not latest");
			} else if (!users.containsKey(m.getString("touser"))) {
				a = error(40003, "invalid openid");
			} else if (m.getString("template_id") == null || m.getString("template_id").isEmpty()) {
				a = error(40037, "invalid template_id");
			} else {
				m.put("msgid", msgid.incrementAndGet());
				messages.add(m);
				a = error(0, "ok");
				a.put("msgid", m.get("msgid"));
			}
		} else if (!secrets.containsKey(appid)) {
			a = error(40013, "invalid appid");
		} else if (!secrets.get(appid).equals(q.get("secret"))) {
			a = error(40125, "invalid appsecret");
		} else if (path.equals("/cgi-bin/token")) {
			String t = token();
			globalTokens.put(t, new String[] { appid });
			a.put("access_token", t);
			// This stub never expires or replaces its tokens, whereas WeChat's expire after
			// expires_in seconds.
			a.put("expires_in", 7200);
		} else if (path.equals("/sns/oauth2/access_token") || path.equals("/sns/jscode2session")) {
			g = codes.remove(String.valueOf(q.get(path.endsWith("session") ? "js_code" : "code")));
			if (g == null || !g[0].equals(appid)) {
				a = error(40029, "invalid code");
			} else if (path.endsWith("session")) {
				a.put("openid", g[1]);
				a.put("session_key", token().substring(0, 24));
			} else {
				String r = token();
				refreshTokens.put(r, g);
				a = userToken(g, r);
			}
		} else {
			StandIns.send(ex, 404, "text/plain", "no such api");
			return;
		}
		StandIns.json(ex, 200, a);
	}

	private JSONObject userToken(String[] grant, String refresh) {
		String t = token();
		userTokens.put(t, grant);
		JSONObject a = new JSONObject();
		a.put("access_token", t);
		a.put("expires_in", 7200);
		a.put("refresh_token", refresh);
		a.put("openid", grant[1]);
		a.put("scope", "snsapi_userinfo");
		return a;
	}

	private static JSONObject error(int errcode, String errmsg) {
		JSONObject a = new JSONObject();
		a.put("errcode", errcode);
		a.put("errmsg", errmsg);
		return a;
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
	}
}
