/*
 * Drives JiguangIMUtil's account calls: registration, profiles, passwords, paging, online state,
 * blacklists, friends, no-disturb, messaging and deletion. Results are checked through the util's
 * own getters and also by reading the users, admins and messages maps of im directly. All tests
 * share one util and one im created in start, so every test registers new names through users()
 * and never relies on state left by another test. Refusals from the server arrive as
 * RuntimeException.
 */
package cn.zalrator.util.platform.jiguang;

import static org.junit.jupiter.api.Assertions.*;

import cn.zalrator.util.platform.jiguang.bean.JiguangIMUser;
import cn.zalrator.util.platform.jiguang.bean.JiguangQueryResult;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.JPushIMStandIn;
import standin.StandIns;

class JiguangIMUtilTest {
	static JPushIMStandIn im;
	static JiguangIMUtil util;
	/**
	 * This counter grows with every generated name, and together with nanoTime it keeps names
	 * distinct while state is shared.
	 */
	static int seq;

	@BeforeAll
	static void start() {
		StandIns s = StandIns.start();
		im = s.im;
		util = JiguangIMUtil.build(s.data.getJSONObject("jpush").getString("appKey"), s.data.getJSONObject("jpush").getString("masterSecret"));
	}

	/** registers fresh users and gives their names */
	static String[] users(int n) {
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			// Names look like "u" + up to eight nanoTime digits + "x" + seq. They start with a
			// letter because refusedNames shows that a leading digit is rejected. The password
			// "pw" is what refusedNames checks later.
			util.registUser(names[i] = "u" + System.nanoTime() % 100000000 + "x" + seq++, "pw");
		}
		return names;
	}

	static List<String> names(List<JiguangIMUser> list) {
		return list.stream().map(JiguangIMUser::getUsername).collect(Collectors.toList());
	}

	@Test
	void registUserThenGetUpdateAndPassword() {
		JiguangIMUser p = new JiguangIMUser();
		p.setNickname("Ann");
		p.setHeaderImg("qiniu/image/a.png");
		p.setSex(0);
		p.setAddress("Beijing");
		String name = "ann" + seq++ + System.nanoTime() % 100000;
		// Registering with a profile stores its nickname, image, sex and address, and getUserInfo
		// returns them.
		util.registUser(name, "pw", p);
		JiguangIMUser u = util.getUserInfo(name);
		assertEquals(Arrays.asList(name, "Ann", "qiniu/image/a.png", 0, "Beijing"), Arrays.asList(u.getUsername(), u.getNickname(), u.getHeaderImg(), u.getSex(), u.getAddress()));
		p = new JiguangIMUser();
		p.setNickname("Anna");
		p.setSex(1);
		// Only nickname and sex are set here, and the stored image survives, so unset fields leave
		// existing values untouched.
		util.updateUserInfo(name, p);
		u = util.getUserInfo(name);
		assertEquals(Arrays.asList("Anna", "qiniu/image/a.png", 1), Arrays.asList(u.getNickname(), u.getHeaderImg(), u.getSex()));
		util.updateUserPassword(name, "new-pw");
		// The password is checked in the stored record of im.
		assertEquals("new-pw", im.users.get(name).getString("password"));
		assertThrows(RuntimeException.class, () -> util.updateUserPassword("nosuch" + name, "x"));
	}

	@Test
	void refusedNames() {
		String taken = users(1)[0];
		assertThrows(RuntimeException.class, () -> util.registUser("0abc", "pw"));
		// A refused registration leaves no record behind.
		assertFalse(im.users.containsKey("0abc"));
		assertThrows(RuntimeException.class, () -> util.registUser(taken, "other"));
		assertThrows(RuntimeException.class, () -> util.registAdmin(taken, "other"));
		// Neither the duplicate user nor the duplicate admin registration changed the original
		// password.
		assertEquals("pw", im.users.get(taken).getString("password"));
		assertFalse(im.admins.containsKey(taken));
		assertThrows(RuntimeException.class, () -> util.getUserInfo("nosuch" + taken));
	}

	@Test
	void pagedUserAndAdminLists() {
		users(4);
		for (int i = 0; i < 4; i++) {
			util.registAdmin("adm" + System.nanoTime() % 100000000 + "x" + seq++, "pw");
		}
		JiguangQueryResult a = util.getAdminsList(1, 2), u = util.getUserList(1, 2);
		// Page 1 with size 2 becomes start 2 (1 × 2), so the names must equal entries 2 and 3 in
		// the admins map key order.
		assertEquals(new ArrayList<>(im.admins.keySet()).subList(2, 4), names(a.getUsers()));
		// The total counts every admin in the shared map, including those added by other tests.
		assertEquals(Arrays.asList(im.admins.size(), 2, 2), Arrays.asList(a.getTotal(), a.getStart(), a.getCount()));
		assertEquals(new ArrayList<>(im.users.keySet()).subList(2, 4), names(u.getUsers()));
		assertEquals(im.users.size(), (int) u.getTotal());
	}

	@Test
	void onlineStatus() {
		String[] n = users(2);
		// im.online sets the presence flag directly. A user that was never set reads as false.
		im.online(n[0], true);
		assertTrue(util.getUserOnlineStatus(n[0]));
		assertFalse(util.getUserOnlineStatus(n[1]));
		// The list form answers in the order of the names given.
		assertEquals(n[0] + "=true," + n[1] + "=false", util.getUserOnlineStatus(Arrays.asList(n)).stream()
				.map(s -> s.getUsername() + "=" + s.isOnline()).collect(Collectors.joining(",")));
	}

	@Test
	void blackList() {
		String[] n = users(3);
		// The first name owns the blacklist, and the rest are added to it.
		util.setBlackList(n[0], n[1], n[2]);
		assertEquals(Arrays.asList(n[1], n[2]), names(util.getBlackList(n[0])));
		util.deleteBlackList(n[0], n[1]);
		assertEquals(Arrays.asList(n[2]), names(util.getBlackList(n[0])));
		// An unknown target makes the whole call fail.
		assertThrows(RuntimeException.class, () -> util.setBlackList(n[0], "nosuch" + n[0]));
	}

	@Test
	void friendsAndTheirNotes() {
		String[] n = users(4);
		// Friendship is mutual: n[1]'s list shows n[0] although only n[0] made the call.
		util.setFriends(n[0], n[1], n[2]);
		assertEquals(Arrays.asList(n[1], n[2]), names(util.getFriendsList(n[0])));
		assertEquals(Arrays.asList(n[0]), names(util.getFriendsList(n[1])));
		util.setFriendsAlias(n[0], n[1], "Bee");
		// The alias is stored in the owner's friends object under the friend's name.
		assertEquals("Bee", im.users.get(n[0]).getJSONObject("friends").getString(n[1]));
		assertEquals("先成为好友才能修改备注", assertThrows(RuntimeException.class, () -> util.setFriendsAlias(n[0], n[3], "x")).getMessage());
		// Deletion is mutual too, which leaves n[1] with no friends.
		util.deleteFriends(n[0], n[1]);
		assertEquals(Arrays.asList(n[2]), names(util.getFriendsList(n[0])));
		assertTrue(util.getFriendsList(n[1]).isEmpty());
	}

	@Test
	void noDisturb() {
		String[] n = users(2);
		// Traced from the assertions: mode 1 sets global to 1 and mode 2 adds n[1] to single. Then
		// mode 3 removes n[1] and mode 0 sets global back to 0.
		util.setUserNodisturb(1, n[0]);
		util.setUserNodisturb(2, n[0], n[1]);
		assertEquals(JSONObject.parseObject("{\"global\":1,\"single\":[\"" + n[1] + "\"],\"group\":[]}"), im.users.get(n[0]).get("nodisturb"));
		util.setUserNodisturb(3, n[0], n[1]);
		util.setUserNodisturb(0, n[0]);
		assertEquals(JSONObject.parseObject("{\"global\":0,\"single\":[],\"group\":[]}"), im.users.get(n[0]).get("nodisturb"));
	}

	@Test
	void sendAndCancelMessages() {
		String[] n = users(2);
		// sendMsg returns the message id, which is the key into im.messages. With no media, the
		// message is sent as text.
		JSONObject text = im.messages.get(util.sendMsg(0, n[0], n[1], "hello", null));
		// With a media id, the type becomes image and the text is not sent.
		JSONObject img = im.messages.get(util.sendMsg(0, n[0], n[1], "dropped", "qiniu/image/m.jpg"));
		assertEquals(Arrays.asList("user", "single", n[0], n[1], "text", "hello"), Arrays.asList(text.get("from_type"), text.get("target_type"),
				text.get("from_id"), text.get("target_id"), text.get("msg_type"), text.getJSONObject("msg_body").get("text")));
		assertEquals(Arrays.asList("image", "qiniu/image/m.jpg", null), Arrays.asList(img.get("msg_type"), img.getJSONObject("msg_body").get("media_id"),
				img.getJSONObject("msg_body").get("text")));
		util.cancelMsg(n[0], text.getString("msg_id"));
		assertTrue(text.getBooleanValue("retracted"));
		assertFalse(img.getBooleanValue("retracted"));
		int count = im.messages.size();
		assertEquals("类型错误", assertThrows(RuntimeException.class, () -> util.sendMsg(9, n[0], n[1], "x", null)).getMessage());
		assertThrows(RuntimeException.class, () -> util.sendMsg(0, n[0], "nosuch" + n[1], "x", null));
		// Refused sends store nothing, so the message count is unchanged.
		assertEquals(count, im.messages.size());
	}

	@Test
	void deleteUsers() {
		String[] n = users(2);
		util.deleteUsers(n);
		for (String name : n) {
			assertThrows(RuntimeException.class, () -> util.getUserInfo(name));
		}
	}
}
