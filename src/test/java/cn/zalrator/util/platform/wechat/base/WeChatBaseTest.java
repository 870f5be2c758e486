/*
 * Checks WeChatMessage's chained parameter list and the mapping from text to WeChatPayStatus.
 */
package cn.zalrator.util.platform.wechat.base;

import static cn.zalrator.util.platform.wechat.base.WeChatPayStatus.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WeChatBaseTest {
    @Test
    void chainedParameters() {
        WeChatMessage m = new WeChatMessage();
        // addParameter returns the same message and appends a child holding name, value and color.
        // The two-argument form gets #173177.
        assertSame(m, m.addParameter("first", "Hi", "#FF0000").addParameter("amount", "9.90"));
        assertEquals(2, m.params.size());
        WeChatMessage a = m.params.get(0), b = m.params.get(1);
        assertEquals(asList("first", "Hi", "#FF0000", "amount", "9.90", "#173177"),
                asList(a.paramName, a.value, a.color, b.paramName, b.value, b.color));
        assertTrue(a.params.isEmpty() && b.params.isEmpty());
    }

    @Test
    void payStatusParse() {
        // Parsing ignores case, and null, blank or unknown text gives UNKNOW.
        assertEquals(asList(SUCCESS, NOTPAY, USERPAYING, UNKNOW, UNKNOW, UNKNOW),
                asList(parse("SUCCESS"), parse("notpay"), parse("UserPaying"), parse(null), parse(" "), parse("PAID")));
    }
}
