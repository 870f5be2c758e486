/*
 * Checks BinaryAuthUtil's bit-flag permissions, where each permission is one bit of a long or an
 * int. Granting ORs bits in and revoking clears them. hasAuth needs every bit of a mask or list,
 * while hasOneAuth needs at least one. compareEq and compareNotEq split a list by whether the
 * value holds each entry, and getAuths lists the set bits.
 */
package cn.zalrator.util.javaUtil;

import static cn.zalrator.util.javaUtil.BinaryAuthUtil.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class BinaryAuthUtilTest {
    @Test
    void grant() {
        // 0|1 is 1, then ORing 4 and 8 gives 13 (binary 1101). The int forms give 0|5|2|4 = 7, and
        // granting a bit already held leaves 13 unchanged.
        assertEquals(13L, addAuth(addAuth(0L, 1L), asList(4L, 8L)));
        assertEquals(7L, addAuth(addAuth(0, 5), asList(2, 4)));
        assertEquals(13L, addAuth(13L, 4L));
    }

    @Test
    void checkAllAndAny() {
        // 12 is 1100, which lies inside 1101, so it is held. 6 is 0110 and needs bit 2, which 13
        // lacks, so it fails; the same rule applies to each list entry.
        assertTrue(hasAuth(13L, 12L));
        assertFalse(hasAuth(13L, 6L));
        assertTrue(hasAuth(13L, asList(1L, 4L)));
        assertFalse(hasAuth(13L, asList(1L, 2L)));
        assertTrue(hasOneAuth(13L, asList(2L, 8L)));
        assertFalse(hasOneAuth(13L, asList(2L, 16L)));
        assertTrue(hasAuth(5, 4) && hasAuth(5, asList(1, 4)) && hasOneAuth(5, asList(2, 4)));
        assertFalse(hasAuth(5, 2) || hasAuth(5, asList(1, 2)) || hasOneAuth(5, asList(2, 8)));
        // An empty mask or list counts as held for hasAuth but matches nothing for hasOneAuth. A
        // null list entry fails with NullPointerException.
        assertTrue(hasAuth(6L, 0L) && hasAuth(6L, Collections.<Long>emptyList()));
        assertFalse(hasOneAuth(6L, Collections.<Long>emptyList()));
        assertThrows(NullPointerException.class, () -> hasAuth(1L, asList(1L, null)));
    }

    @Test
    void filterHeldAndNotHeld() {
        // Order and duplicates are kept: 1 and 12 lie inside 13, while 2 and 6 each need bit 2.
        assertEquals(asList(1L, 12L, 1L), compareEq(13L, asList(1L, 2L, 12L, 6L, 1L)));
        assertEquals(asList(2L, 6L), compareNotEq(13L, asList(1L, 2L, 12L, 6L, 1L)));
        assertEquals(asList(1, 5), compareEq(5, asList(1, 2, 5, 6)));
        assertEquals(asList(2, 6), compareNotEq(5, asList(1, 2, 5, 6)));
    }

    @Test
    void revoke() {
        // Clearing is 13 & ~8 = 5. Clearing 6 from 5 gives 0101 & ~0110 = 1, so bits that were
        // never held are simply ignored.
        assertEquals(5L, cancelAuth(13L, 8L));
        assertEquals(1L, cancelAuth(13L, asList(4L, 8L)));
        assertEquals(1L, cancelAuth(5L, 6L));
        assertEquals(1, cancelAuth(5, 6));
        assertEquals(1L, cancelAuth(5, asList(4, 2)));
    }

    @Test
    void listBits() {
        // Bits come out from lowest to highest: 10 is 1010, giving 2 then 8. -1 sets all 64 bits;
        // the top one is the sign bit and so appears as Long.MIN_VALUE.
        assertEquals(asList(2L, 8L), getAuths(10L));
        assertEquals(asList(1, 4), getAuths(5));
        assertEquals(emptyList(), getAuths(0L));
        List<Long> all = getAuths(-1L);
        assertEquals(64, all.size());
        assertEquals(1L << 62, all.get(62));
        assertEquals(Long.MIN_VALUE, all.get(63));
        List<Integer> ints = getAuths(-1);
        assertEquals(32, ints.size());
        assertEquals(Integer.MIN_VALUE, ints.get(31));
    }
}
