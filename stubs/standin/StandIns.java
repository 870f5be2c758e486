/*
 * Stand-in start: runs every replacement of the library's remote services on 127.0.0.1 (this machine),
 * from stubs/standin.json. Mail is GreenMail (SMTP 25, SMTPS 465, POP3S 995); KDNiao is plain HTTP on 80; every
 * HTTPS service (JPush, JPush IM, WeChat, WeChat Pay) shares one server on 443 that routes by the Host
 * header, with stubs/standin.p12 as its key and trust store. Callers reach the stand-ins through
 * -Djdk.net.hosts.file=stubs/hosts and trust them through -Djavax.net.ssl.trustStore=stubs/standin.p12.
 * Tests call start() (once per JVM) and reach each service's state through the returned instance;
 * main runs them by hand. Not part of the library.
 */
package standin;

import cn.zalrator.util.javaUtil.IOUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class StandIns {

	public static final String PASSWORD = "standin";

	private static StandIns started;

	/** stubs/standin.json: the accounts and data the services hold */
	public final JSONObject data;

	public final GreenMail mail;

	public final KDNiaoStandIn kdniao;

	public final JPushStandIn jpush;

	public final JPushIMStandIn im;

	public final WeChatStandIn wechat;

	public final WeChatPayStandIn pay;

	private final Map<String, HttpHandler> hosts = new HashMap<>();

	private StandIns() throws Exception {
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/standin.json")), StandardCharsets.UTF_8));
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
				new ServerSetup(995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S) });
		mail.start();
		for (Object user : data.getJSONObject("mail").getJSONArray("users")) {
			JSONObject u = (JSONObject) user;
			mail.setUser(u.getString("address"), u.getString("address"), u.getString("password"));
		}
		kdniao = new KDNiaoStandIn(data.getJSONObject("kdniao"));
		jpush = new JPushStandIn(data.getJSONObject("jpush"));
		im = new JPushIMStandIn(data.getJSONObject("jpush"));
		wechat = new WeChatStandIn(data.getJSONObject("wechat"));
		pay = new WeChatPayStandIn(data.getJSONObject("pay"));
		hosts.put("api.jpush.cn", jpush);
		hosts.put("device.jpush.cn", jpush);
		hosts.put("api.im.jpush.cn", im);
		hosts.put("api.weixin.qq.com", wechat);
		hosts.put("open.weixin.qq.com", wechat);
		hosts.put("api.mch.weixin.qq.com", pay);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", ex -> handle(kdniao, ex));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin.p12")) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				// the merchant's client certificate is asked for, not required: WeChat Pay checks it per call
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setWantClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		https.createContext("/", ex -> handle(hosts.get(ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "")), ex));
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	/** Starts every stand-in once per JVM and returns them. */
	public static synchronized StandIns start() {
		if (started == null) {
			try {
				started = new StandIns();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return started;
	}

	private static void handle(HttpHandler handler, HttpExchange ex) {
		try {
			if (handler == null) {
				send(ex, 404, "text/plain", "unknown host");
			} else {
				handler.handle(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** The request body as UTF-8 text. */
	public static String body(HttpExchange ex) {
		return new String(IOUtil.inputToByte(ex.getRequestBody()), StandardCharsets.UTF_8);
	}

	/** Decodes a query string or form body k=v&k=v (URL-decoded, UTF-8). */
	public static Map<String, String> params(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int i = pair.indexOf('=');
				try {
					map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
							i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return map;
	}

	public static void send(HttpExchange ex, int status, String contentType, String body) {
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			// the answer was already begun, or the caller has gone
		}
	}

	public static void json(HttpExchange ex, int status, Object body) {
		send(ex, status, "application/json", JSON.toJSONString(body));
	}

	public static void main(String[] args) {
		start();
		System.out.println("stand-ins running on 127.0.0.1: mail 25/465/995, KDNiao 80, HTTPS 443 (JPush, JPush IM, WeChat, WeChat Pay)");
	}
}
