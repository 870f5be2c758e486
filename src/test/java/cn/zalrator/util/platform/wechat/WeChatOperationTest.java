/*
 * Exercises WeChat login, token and template-message helpers against the endpoints that
 * StandIns.start() serves. code() obtains an authorization code the way a browser would, by
 * requesting the authorize URL and reading the redirect. Those codes are fed to
 * WeChatOperation.login for every login type and to the token calls of WeChatPublicOperation. Sent
 * messages are checked in s.wechat.messages.
 */
package cn.zalrator.util.platform.wechat;

import static cn.zalrator.util.platform.wechat.base.WeChatLoginType.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.zalrator.util.platform.base.PlatfromUserInfo;
import cn.zalrator.util.platform.wechat.base.WeChatAccount;
import cn.zalrator.util.platform.wechat.base.WeChatLoginType;
import cn.zalrator.util.platform.wechat.base.WeChatMessage;
import cn.zalrator.util.platform.wechat.util.WeChatOperation;
import cn.zalrator.util.platform.wechat.util.WeChatPublicOperation;
import cn.zalrator.util.platform.wechat.util.bean.UserAccessTokenBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;

class WeChatOperationTest {

	static final String APP = "wxfd640aaf39e506ef", SECRET = "2f05ddaa122abe1d22c4cdbb2a286796",
			ZHANG = "oUpF8uMuAJO_M2pxb1Q9zNjWeS6o", LI = "oUpF8uN95pOGI7fcc-sJSQ-IZ-I4";

	static StandIns s;

	@BeforeAll
	static void start() {
		s = StandIns.start();
	}

	/** the user confirms on the stand-in's authorize page; the code comes back in the redirect */
	static String code(String openid) throws Exception {
		// The openid query parameter chooses which user confirms the authorization.
		HttpURLConnection c = (HttpURLConnection) new URL("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + APP
				+ "&redirect_uri=https%3A%2F%2Fshop.example.com%2Fcb&response_type=code&scope=snsapi_userinfo&state=s1&openid="
				+ openid + "#wechat_redirect").openConnection();
		// Redirects stay off so the Location header can be read instead of followed.
		c.setInstanceFollowRedirects(false);
		String to = c.getHeaderField("Location");
		assertTrue(to.matches("https://shop\\.example\\.com/cb\\?code=\\w+&state=s1"), to);
		// Keeps only the word characters after "code=".
		return to.replaceAll(".*code=(\\w+).*", "$1");
	}

	static WeChatPublicOperation pub(String secret) {
		WeChatAccount a = new WeChatAccount();
		a.setAppid(APP);
		a.setAppsecret(secret);
		return new WeChatPublicOperation(a);
	}

	@Test
	void loginWithCode() throws Exception {
		PlatfromUserInfo u = WeChatOperation.build(APP, SECRET).login(thePublic, code(ZHANG));
		assertEquals(ZHANG, u.getUniqueId());
		assertEquals("张三", u.getNickName());
		assertEquals(1, u.getSex());
		assertEquals("Guangzhou", u.getAddress());
		assertEquals("https://thirdwx.qlogo.cn/mmopen/zhangsan/132", u.getHeaderImg());
	}

	@Test
	void everyLoginTypeAndSpentCodes() throws Exception {
		WeChatOperation op = WeChatOperation.build(APP, SECRET);
		// The web and app types exchange the code the same way and give the same profile.
		for (WeChatLoginType t : new WeChatLoginType[] { web, app }) {
			PlatfromUserInfo u = op.login(t, code(LI));
			assertEquals("Li Si", u.getNickName());
			assertEquals(0, u.getSex()); // WeChat's 2 (female) is "other" here
		}
		String code = code(LI);
		// The smallApp type returns the session key, which is visible through getAsAll.
		PlatfromUserInfo small = op.login(smallApp, code);
		assertEquals(LI, small.getUniqueId());
		assertNotNull(small.getAsAll().get("session_key"));
		// Reusing the code raises no exception; the error code appears in the raw map and uniqueId
		// is null.
		PlatfromUserInfo spent = op.login(smallApp, code);
		assertNull(spent.getUniqueId());
		assertEquals(40029, spent.getAsAll().get("errcode"));
		// a spent or unknown code gives no user token; login then fails (NullPointerException in getUserInfo)
		assertThrows(RuntimeException.class, () -> op.login(thePublic, code));
		assertThrows(RuntimeException.class, () -> op.login(web, "unknown"));
	}

	@Test
	void tokens() throws Exception {
		WeChatPublicOperation p = pub(SECRET);
		UserAccessTokenBean t = p.getUserAccessToken(code(ZHANG));
		// A refresh issues a new access token for the same openid.
		UserAccessTokenBean r = p.refreshUserAccessToken(t.getRefresh_token());
		assertEquals(ZHANG, r.getOpenid());
		assertNotEquals(t.getAccess_token(), r.getAccess_token());
		assertEquals("张三", p.getUserInfo(r.getAccess_token(), ZHANG).getNickName());
		// Unknown refresh tokens and wrong secrets give beans with null tokens rather than
		// exceptions.
		assertNull(p.refreshUserAccessToken("unknown").getAccess_token());
		assertNotNull(p.getGlobalAccessToken());
		assertNull(pub("wrong").getGlobalAccessToken());
	}

	static JSONObject sent(String template) {
		// Messages pile up across tests, so reduce keeps the last match. get throws when none was
		// sent.
		return s.wechat.messages.stream().filter(m -> template.equals(m.getString("template_id"))).reduce((a, b) -> b).get();
	}

	@Test
	void pushMessage() {
		// The two-argument addParameter uses the default color #173177, as the expected data
		// shows.
		WeChatMessage m = new WeChatMessage().addParameter("first", "订单已发货").addParameter("remark", "谢谢", "#FF0000");
		assertTrue(pub(SECRET).pushMessage(ZHANG, "TPL-url", "https://shop.example.com/o/1", m));
		JSONObject got = sent("TPL-url");
		assertEquals(ZHANG, got.get("touser"));
		assertEquals("https://shop.example.com/o/1", got.get("url"));
		assertEquals(JSON.parseObject("{first:{value:'订单已发货',color:'#173177'},remark:{value:'谢谢',color:'#FF0000'}}"),
				got.getJSONObject("data"));
		// Without a url argument, the message has no url key.
		assertTrue(WeChatOperation.build(APP, SECRET).pushMessage(LI, "TPL-plain", m));
		assertFalse(sent("TPL-plain").containsKey("url"));
		// An unknown openid and a wrong secret both give false instead of throwing.
		assertFalse(pub(SECRET).pushMessage("oUnknown", "TPL-none", m));
		assertFalse(pub("wrong").pushMessage(ZHANG, "TPL-none", m));
	}
}
