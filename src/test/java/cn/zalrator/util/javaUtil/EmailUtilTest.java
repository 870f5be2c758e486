/*
 * Exercises EmailUtil against the mail server reached through standIns.mail. sendEmail delivers an
 * HTML body, with optional file attachments, to every listed recipient. readEmail logs in as a
 * user and returns the newest message, the last n messages oldest first, or a numbered range, and
 * hands each raw javax.mail Message to an optional callback. Each test starts from empty
 * mailboxes, so its counts and null results depend on the purge running first.
 */
package cn.zalrator.util.javaUtil;

import static org.junit.jupiter.api.Assertions.*;

import cn.zalrator.util.javaUtil.EmailUtil.EmailMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIns;

class EmailUtilTest {
	/**
	 * Only ERIN, whose domain differs from the others, is registered with the server before the
	 * tests; the other addresses are used with their passwords as given.
	 */
	static final String ALICE = "alice@example.com", BOB = "bob@example.com", CAROL = "carol@example.com", ERIN = "erin@mail.example.net";
	static StandIns standIns;

	@BeforeAll
	static void start() {
		// Started once for the class, so every test shares this server and its accounts.
		standIns = StandIns.start();
		standIns.mail.setUser(ERIN, ERIN, "erin-secret");
	}

	@BeforeEach
	void purge() throws Exception {
		// Clears all mailboxes, so newest-message reads and empty-box checks see only this test's
		// mail.
		standIns.mail.purgeEmailFromAllMailboxes();
	}

	@Test
	void sendsToEveryRecipientAndReadsTheNewest() {
		// One send goes to three recipients; each must then find the same sender, title and HTML
		// body as its newest message.
		EmailUtil.sendEmail(ALICE, "alice-secret", "周报", "<p>本周完成</p>", BOB, CAROL, ERIN);
		for (String[] user : new String[][] { { BOB, "bob-secret" }, { CAROL, "carol-secret" }, { ERIN, "erin-secret" } }) {
			EmailMessage read = EmailUtil.readEmail(user[0], user[1]);
			assertEquals(ALICE, read.getFrom());
			assertEquals("周报", read.getTitle());
			assertEquals("<p>本周完成</p>", read.getContent());
			assertNotNull(read.getReciveTime());
		}
	}

	@Test
	void sendsAttachmentsBesideTheHtmlBody(@TempDir Path dir) throws Exception {
		File a = Files.write(dir.resolve("a.txt"), "first".getBytes()).toFile();
		File b = Files.write(dir.resolve("b.csv"), "x,y".getBytes()).toFile();
		// The callback sees the raw message. The attachments come first, in the order given, then
		// the HTML body as a multipart/related part, which readEmail still returns as the content.
		EmailUtil.sendEmail(ALICE, "alice-secret", "files", "<b>see attached</b>", new File[] { a, b }, BOB);
		List<String> names = new ArrayList<>();
		EmailMessage read = EmailUtil.readEmail(BOB, "bob-secret", m -> {
			try {
				Multipart parts = (Multipart) m.getContent();
				for (int i = 0; i < parts.getCount(); i++) {
					BodyPart part = parts.getBodyPart(i);
					// Parts without a file name are named by their MIME type, with any parameters
					// after ';' dropped.
					names.add(part.getFileName() == null ? part.getContentType().split(";")[0] : part.getFileName());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("[a.txt, b.csv, multipart/related]", names.toString());
		assertEquals("<b>see attached</b>", read.getContent());
	}

	@Test
	void sendsThroughTheHostGiven() {
		// An instance fixes login, host and port. Ports 25 and 465 both deliver, while a closed
		// port or an unresolvable host fails with RuntimeException; the .invalid domain is
		// reserved and never resolves.
		EmailUtil.sendEmail(new EmailUtil(CAROL, "carol-secret", "localhost", "25"), "custom", "<i>via localhost</i>", BOB);
		assertEquals("custom", EmailUtil.readEmail(BOB, "bob-secret").getTitle());
		EmailUtil.sendEmail(new EmailUtil(CAROL, "carol-secret", "localhost", "465"), "ssl", "<i>via 465</i>", BOB);
		assertEquals("ssl", EmailUtil.readEmail(BOB, "bob-secret").getTitle());
		assertThrows(RuntimeException.class, () -> EmailUtil.sendEmail(new EmailUtil(CAROL, "carol-secret", "localhost", "2526"), "closed", "x", BOB));
		assertThrows(RuntimeException.class, () -> EmailUtil.sendEmail(
				new EmailUtil(CAROL, "carol-secret", "smtp.unknown.invalid", "25"), "lost", "x", BOB));
	}

	@Test
	void readsTheLastMessagesAndRanges() {
		// With no mail, the single read gives null and the counted read gives an empty list.
		assertNull(EmailUtil.readEmail(BOB, "bob-secret"));
		assertEquals("[]", titles(EmailUtil.readEmail(BOB, "bob-secret", 2, null)));
		for (int i = 1; i <= 3; i++) {
			EmailUtil.sendEmail(ALICE, "alice-secret", "m" + i, "text " + i, BOB);
		}
		List<Message> called = new ArrayList<>();
		// Asking for 2 of 3 messages returns the last two, oldest first, and calls the callback
		// once per returned message.
		List<EmailMessage> last = EmailUtil.readEmail(BOB, "bob-secret", 2, called::add);
		assertEquals("[m2, m3]", titles(last));
		assertEquals(2, called.size());
		assertEquals("text 3", last.get(1).getContent());
		EmailUtil box = new EmailUtil(BOB, "bob-secret", "pop.example.com", "pop3");
		// The range form is 1-based and inclusive, so 1 to 2 gives m1 and m2. An end past the last
		// message is cut to what exists, as is a count larger than the mailbox.
		assertEquals("[m1, m2]", titles(EmailUtil.readEmail(box, 1, 2, null)));
		assertEquals("[m2, m3]", titles(EmailUtil.readEmail(box, 2, 9, null)));
		assertEquals("[m1, m2, m3]", titles(EmailUtil.readEmail(BOB, "bob-secret", 4, null)));
	}

	@Test
	void refusesBadAddressesAndPasswords() {
		// Addresses without a domain, and malformed ones, are refused before anything is sent,
		// which the empty received list confirms. A wrong password makes the read fail.
		assertThrows(RuntimeException.class, () -> EmailUtil.sendEmail("alice", "alice-secret", "t", "x", BOB));
		assertThrows(RuntimeException.class, () -> EmailUtil.readEmail("alice", "alice-secret"));
		assertThrows(RuntimeException.class, () -> EmailUtil.sendEmail(ALICE, "alice-secret", "t", "x", "bob@@example..com"));
		assertTrue(standIns.mail.getReceivedMessages().length == 0);
		EmailUtil.sendEmail(ALICE, "alice-secret", "t", "x", BOB);
		assertThrows(RuntimeException.class, () -> EmailUtil.readEmail(BOB, "wrong"));
	}

	/**
	 * Turns messages into a "[t1, t2]" string for compact comparison.
	 */
	static String titles(List<EmailMessage> messages) {
		List<String> titles = new ArrayList<>();
		messages.forEach(m -> titles.add(m.getTitle()));
		return titles.toString();
	}
}
