/*
 * Tests FileUtil's static helpers inside a JUnit temporary directory. The helpers cover
 * header-based type detection, recursive copy with filtering and line rewriting, filtered
 * deletion, in-place change, rename, reading, and file-name parsing. The small helpers w, r, has
 * and p resolve names against the temp directory d, so each test writes its fixtures, calls the
 * utility and inspects the resulting tree. The executor built by ex decides per file through a
 * predicate and rewrites each line, turning foo into baz; it returns null for a line equal to
 * drop, and the assertions show that such a line is removed.
 */
package cn.zalrator.util.javaUtil;

import static cn.zalrator.util.javaUtil.FileUtil.*;
import static cn.zalrator.util.javaUtil.bean.FileTypeEnum.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import cn.zalrator.util.javaUtil.bean.FileTypeEnum;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    /**
     * JUnit injects a new directory for each test, so fixtures from one test never reach another.
     */
    @TempDir
    Path d;
    /**
     * Rewritten files end every line with the platform separator, including the last one. For
     * example, "foo1\nfoo2" becomes "baz1" + NL + "baz2" + NL.
     */
    static final String NL = System.lineSeparator();

    /**
     * Returns 40 zero-filled bytes with the decoded hex at the front. For example, "494433" fills
     * bytes 0 to 2 and leaves 37 zeros, which keeps every header above the length that getType
     * refuses.
     */
    static byte[] head(String hex) {
        byte[] b = new byte[40];
        // Each pair of hex digits parses to 0..255, and the byte cast wraps values above 127 to
        // negatives, so "ff" becomes -1.
        for (int i = 0; i < hex.length() / 2; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    Path w(String name, String s) throws IOException {
        Path p = d.resolve(name);
        // Creating the parents lets names such as "s/sub/c.txt" work, and it does nothing when the
        // directory already exists.
        Files.createDirectories(p.getParent());
        return Files.write(p, s.getBytes(UTF_8));
    }

    String r(String name) throws IOException {
        return new String(Files.readAllBytes(d.resolve(name)), UTF_8);
    }

    boolean has(String name) {
        return Files.exists(d.resolve(name));
    }

    String p(String name) {
        return d.resolve(name).toString();
    }

    static FileExecutor<Void> ex(Predicate<File> ok) {
        return new FileExecutor<Void>() {
            public boolean doExec(File f) { return ok.test(f); }
            // Returning null for "drop" removes that line from the output, and every other line
            // has each foo replaced by baz.
            public String replace(String s, File from, File to) { return "drop".equals(s) ? null : s.replace("foo", "baz"); }
        };
    }

    @Test
    void typeByHeader() throws IOException {
        // Each want[i] is the type expected for hex[i], and the final null entry expects a header
        // that matches no type.
        FileTypeEnum[] want = {PNG, JPEG, GIF, WAV, AVI, MP4, PDF, MP3, MP3, null};
        String[] hex = {"89504e470d0a1a0a", "ffd8ffe0", "474946383961", "524946462408000057415645", "524946460000000041564920",
                "0000001866747970", "255044462d312e34", "494433", "fffb90", "0000001a"};
        for (int i = 0; i < hex.length; i++) assertEquals(want[i], getType(head(hex[i])), hex[i]);
        assertTrue(isPicture(head("89504e470d0a1a0a")) && isAudio(head("524946462408000057415645"))
                && isVideo(head("524946460000000041564920")) && isDoc(head("d0cf11e0a1b11ae1")));
        // A zero-filled 28-byte array is accepted but is not classed as video.
        assertFalse(isDoc(head("89504e470d0a1a0a")) || isPicture(head("494433")) || isVideo(new byte[28]));
        // toInput opens the file at the given path, so the check reads the type from bytes stored
        // on disk.
        assertTrue(isPicture(toInput(Files.write(d.resolve("x.bin"), head("424d36")).toString())));
        // A 27-byte array is refused with an exception, while the 28-byte array above is accepted.
        assertThrows(RuntimeException.class, () -> getType(Arrays.copyOf(head("89504e47"), 27)));
        assertThrows(RuntimeException.class, () -> isPicture((byte[]) null));
    }

    @Test
    void copyDirectoryWithFilter() throws IOException {
        w("s/a.txt", "A");
        w("s/b.log", "B");
        w("s/sub/c.txt", "C");
        w("s/skip/e.txt", "E");
        // The predicate also sees directories, so rejecting the name "skip" leaves out that
        // directory and everything inside it.
        copy(p("s"), p("t"), ex(f -> !f.getName().endsWith(".log") && !f.getName().equals("skip")));
        assertEquals("A", r("t/a.txt"));
        assertEquals("C", r("t/sub/c.txt"));
        assertFalse(has("t/b.log") || has("t/skip"));
        // A destination ending in "/" is treated as a directory, and the file lands inside it
        // under its own name.
        copy(p("s/a.txt"), p("u") + "/");
        assertEquals("A", r("u/a.txt"));
        // A missing source is ignored without an exception, and no target is created.
        copy(p("none"), p("v"));
        assertFalse(has("v"));
    }

    @Test
    void copyWithStringReplacesLines() throws IOException {
        // Both "\r\n" and "\n" count as line breaks.
        w("s/t.txt", "foo=1\r\ndrop\nbar=foo");
        w("s/p.png", "foo\r\ndrop");
        FileExecutor<Void> bang = new FileExecutor<Void>() {
            public String replace(String s, File from, File to) { return s == null ? null : s + "!"; }
        };
        // The second executor receives the output of the first: "foo=1" becomes "baz=1" and then
        // "baz=1!". The dropped line reaches it as null and stays null.
        copyWithString(p("s"), p("t"), ex(f -> true), bang);
        assertEquals("baz=1!" + NL + "bar=baz!" + NL, r("t/t.txt"));
        // The .png file is copied byte for byte, with its "\r\n" and its "drop" line intact.
        assertEquals("foo\r\ndrop", r("t/p.png"));
        // Unlike copy, copyWithString throws for a missing source.
        assertThrows(RuntimeException.class, () -> copyWithString(p("none"), p("v")));
    }

    @Test
    void delWithVeto() throws IOException {
        w("k/keep.txt", "");
        w("k/gone.txt", "");
        w("k/sub/x.txt", "");
        // The veto also applies to k itself, so nothing at all is removed.
        del(p("k"), ex(f -> false));
        assertTrue(has("k/gone.txt"));
        // The directories k and sub pass the predicate. sub disappears along with x.txt, while k
        // survives because keep.txt is still inside it.
        del(p("k"), ex(f -> !f.getName().equals("keep.txt")));
        assertTrue(has("k/keep.txt"));
        assertFalse(has("k/gone.txt") || has("k/sub"));
        // Without an executor, the whole tree is removed, including k.
        del(p("k"));
        assertFalse(has("k"));
        // Deleting a missing path returns quietly.
        del(p("none"));
    }

    @Test
    void changeInPlace() throws IOException {
        w("c/a.txt", "foo1\nfoo2");
        w("c/b.md", "foo");
        // Only files that pass the predicate are rewritten in place; b.md keeps its exact bytes.
        change(p("c"), ex(f -> f.getName().endsWith(".txt")));
        assertEquals("baz1" + NL + "baz2" + NL, r("c/a.txt"));
        assertEquals("foo", r("c/b.md"));
        // In contrast to del, a missing root makes change throw.
        assertThrows(RuntimeException.class, () -> change(p("none"), ex(f -> true)));
    }

    @Test
    void renameMovesFile() throws IOException {
        w("a.txt", "foo\r\nx");
        // The two-argument rename moves the bytes unchanged, including "\r\n".
        rename(p("a.txt"), p("b.txt"));
        assertEquals("foo\r\nx", r("b.txt"));
        // With an executor, the moved content is rewritten line by line, and the missing parent
        // directory n is created.
        rename(p("b.txt"), p("n/c.txt"), ex(f -> true));
        assertEquals("baz" + NL + "x" + NL, r("n/c.txt"));
        assertFalse(has("a.txt") || has("b.txt"));
        Files.createDirectory(d.resolve("dir"));
        // Renaming onto an existing directory throws, and the source file is kept.
        assertThrows(RuntimeException.class, () -> rename(p("n/c.txt"), p("dir")));
        assertTrue(has("n/c.txt"));
    }

    @Test
    void readAndNames() throws IOException {
        // The content is decoded as UTF-8, so multibyte characters come back intact.
        assertEquals("中文", readFile(w("u.txt", "中文").toString()));
        // A missing file gives null rather than an exception.
        assertNull(readFile(p("none")));
        // The suffix is the text after the last dot: "gz" here, null when there is no dot, and
        // empty for a trailing dot.
        assertEquals("gz", getSuffix("a.tar.gz"));
        assertNull(getSuffix("a"));
        assertEquals("", getSuffix("a."));
        assertEquals("z.txt", getFileName("/x/y/z.txt"));
        // The Java literal holds two real backslashes, and the name is taken after the last one.
        assertEquals("y.txt", getFileName("x\\\\y.txt"));
        assertEquals("plain", getFileName("plain"));
    }
}
