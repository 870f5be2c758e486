/*
 * Checks IOUtil's conversions between byte arrays and input streams. The tests cover a round trip,
 * a stream too large for a single read, and the rule that the stream is closed both after success
 * and after a read failure.
 */
package cn.zalrator.util.javaUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.jupiter.api.Test;

class IOUtilTest {
    @Test
    void streamToBytesAndBack() {
        byte[] b = {1, -1, 0, 127};
        assertArrayEquals(b, IOUtil.inputToByte(IOUtil.byteToInput(b)));
    }

    @Test
    void readsPastOneBufferAndClosesAlsoOnFailure() {
        boolean[] closed = new boolean[2];
        // 2,500,000 bytes is more than any single read buffer. The repeating i % 251 pattern means
        // a chunk copied to the wrong offset would break the comparison.
        byte[] big = new byte[2_500_000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 251);
        assertArrayEquals(big, IOUtil.inputToByte(new ByteArrayInputStream(big) {
            public void close() { closed[0] = true; }
        }));
        InputStream bad = new InputStream() {
            public int read() throws IOException { throw new IOException("x"); }
            public void close() { closed[1] = true; }
        };
        // The IOException from read comes back as the cause of a RuntimeException.
        assertInstanceOf(IOException.class, assertThrows(RuntimeException.class, () -> IOUtil.inputToByte(bad)).getCause());
        // The first entry proves the stream is closed on success, and the second proves it is
        // closed on failure.
        assertArrayEquals(new boolean[]{true, true}, closed);
    }
}
