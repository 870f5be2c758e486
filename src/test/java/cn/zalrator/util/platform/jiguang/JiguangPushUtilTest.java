/*
 * Sends notifications through JiguangPushUtil to the four devices described in the device comment.
 * got() then reports what each device received, in fixed device order. received is cleared before
 * every test, so each assertion sees only that test's pushes. Every util() call returns a new
 * builder whose target setters chain before push. The final test covers device alias and tag
 * management.
 */
package cn.zalrator.util.platform.jiguang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.JPushStandIn;
import standin.StandIns;

class JiguangPushUtilTest {
	// alice android [vip,beijing], bob ios [vip,shanghai], carol android [beijing], dave ios []
	static final String ALICE = "1a0018970a1b2c3d", BOB = "1a0018970a1b2c3e", CAROL = "1a0018970a1b2c3f", DAVE = "1a0018970a1b2c40";
	static JPushStandIn jp;
	static String key, secret;

	@BeforeAll
	static void start() {
		StandIns s = StandIns.start();
		jp = s.jpush;
		key = s.data.getJSONObject("jpush").getString("appKey");
		secret = s.data.getJSONObject("jpush").getString("masterSecret");
	}

	@BeforeEach
	void reset() {
		// Clearing here keeps pushes from earlier tests out of got().
		jp.received.clear();
	}

	static JiguangPushUtil util() {
		return JiguangPushUtil.build(key, secret);
	}

	/** what each device got, in device order */
	static String got() {
		StringBuilder sb = new StringBuilder();
		for (String id : Arrays.asList(ALICE, BOB, CAROL, DAVE)) {
			// Each device's list prints as JSON objects, and an empty list prints "[]".
			sb.append(jp.received(id)).append(';');
		}
		return sb.toString();
	}

	@Test
	void pushToTagsWithTitleImageAndExtras() {
		// Tags are combined as a union, so "nowhere" matching no device does not stop the push.
		// The iOS device gets only alert and extras, while the Android device also gets title and
		// big_pic_path.
		util().setTags("vip", "nowhere").setCustomizeParam("order", "42").pushWithTitle("hi", "Title", "http://cdn.example/a.png");
		assertEquals("[{\"alert\":\"hi\",\"title\":\"Title\",\"extras\":{\"order\":\"42\"},\"big_pic_path\":\"http://cdn.example/a.png\"}];"
				+ "[{\"alert\":\"hi\",\"extras\":{\"order\":\"42\"}}];[];[];", got());
		jp.received.clear();
		// A .gif image is left out, so no big_pic_path appears.
		util().setTags("beijing").pushWithTitle("x", "T", "http://cdn.example/a.gif");
		assertEquals("[{\"alert\":\"x\",\"title\":\"T\",\"extras\":{}}];[];[{\"alert\":\"x\",\"title\":\"T\",\"extras\":{}}];[];", got());
	}

	@Test
	void pushToTagAndWithTagNot() {
		// A device must have beijing and must not have vip, which leaves only CAROL.
		util().setTagsAnd("beijing").setTagsNot("vip").push("b");
		assertEquals("[];[];[{\"alert\":\"b\",\"extras\":{}}];[];", got());
	}

	@Test
	void pushToAliasesPerPlatform() {
		util().setAlias("alice", "bob").setPlatform(2).push("ios");
		util().setAlias("alice", "bob").setPlatform(1).push("android");
		// Platform 2 reaches iOS, 1 reaches Android, and setting null after 7 reaches both.
		util().setAlias("alice", "bob").setPlatform(7).setPlatform(null).push("both");
		// The replace evens out the separator between list entries before comparing.
		assertEquals("[{\"alert\":\"android\",\"extras\":{}}, {\"alert\":\"both\",\"extras\":{}}];"
				+ "[{\"alert\":\"ios\",\"extras\":{}}, {\"alert\":\"both\",\"extras\":{}}];[];[];", got().replace("},{", "}, {"));
	}

	@Test
	void pushToRegistrationIds() {
		util().push("r", CAROL);
		JiguangPushUtil u = util();
		// The same builder is reused, but each push targets only the ids passed to it. ALICE gets
		// r3 and then r2, and CAROL gets r and r3.
		u.push("r3", ALICE, BOB, CAROL);
		u.push("r2", ALICE, BOB);
		assertEquals(Arrays.asList("r3", "r2"), jp.received(ALICE).stream().map(n -> n.getString("alert")).collect(java.util.stream.Collectors.toList()));
		assertEquals(2, jp.received(CAROL).size());
	}

	@Test
	void refusedPushes() {
		assertEquals("接收者不能为空", assertThrows(RuntimeException.class, () -> util().push("x")).getMessage());
		assertEquals("推送内容不能为空", assertThrows(RuntimeException.class, () -> util().setAlias("alice").push(" ")).getMessage());
		assertEquals("接收者设置不正确或不存在", assertThrows(RuntimeException.class, () -> util().setAlias("nobody").push("x")).getMessage());
		// The shanghai tag belongs only to an iOS device, so limiting to Android leaves no
		// receiver.
		assertEquals("接收者设置不正确或不存在", assertThrows(RuntimeException.class, () -> util().setTags("shanghai").setPlatform(1).push("x")).getMessage());
		assertThrows(RuntimeException.class, () -> JiguangPushUtil.build(key, "wrong").setAlias("alice").push("x"));
		// More than 1000 registration ids are refused before any request is made.
		assertThrows(RuntimeException.class, () -> util().setRegistrationIds(new String[1001]));
		// None of the refused calls delivered anything.
		assertEquals("[];[];[];[];", got());
	}

	@Test
	void deviceAliasAndTags() {
		// A random alias avoids clashing with aliases from earlier runs.
		String alias = "a" + UUID.randomUUID().toString().substring(0, 8);
		JiguangPushUtil u = util();
		u.updateAlias(DAVE, alias);
		assertEquals(Collections.singletonList(DAVE), u.getAliasUsers(alias));
		u.addTags(DAVE, alias + "1", alias + "2");
		u.deleteTags(DAVE, alias + "1");
		JiguangPushUtil.JiguangPushUser d = u.getJiguangUser(DAVE);
		assertEquals(alias, d.getAlias());
		assertEquals(Collections.singletonList(alias + "2"), d.getTags());
		assertEquals("13800000004", d.getMobile());
		// After the update, the alias "dave" resolves to no device.
		assertTrue(u.getAliasUsers("dave").isEmpty());
		assertThrows(RuntimeException.class, () -> u.getJiguangUser("nosuchdevice"));
		assertThrows(RuntimeException.class, () -> u.updateAlias("nosuchdevice", alias));
	}
}
