/*
 * Checks NumberCalcUtil's chained arithmetic. By default it keeps two decimal places and truncates
 * after every step; the three-argument constructor sets the scale and, with true, rounds instead.
 */
package cn.zalrator.util.javaUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class NumberCalcUtilTest {
    static void eq(String v, NumberCalcUtil n) {
        assertEquals(new BigDecimal(v), n.getResult());
    }

    @Test
    void chain() {
        // 10 + 5 = 15, minus 2.5 = 12.5, times 3 = 37.5, divided by 4 = 9.375, which truncates to
        // 9.37 (9.38 when rounding, as below).
        eq("9.37", NumberCalcUtil.of(10).addition(5).subtraction(2.5).multiply(3).divide(4));
    }

    @Test
    void roundingAgainstTruncation() {
        eq("9.38", new NumberCalcUtil(10, 2, true).addition(5).subtraction(2.5).multiply(3).divide(4));
        eq("1.00", NumberCalcUtil.of(1.005));
        eq("1.01", new NumberCalcUtil(1.005, 2, true));
        // Truncation moves toward zero, so -1.005 gives -1.00, while rounding gives -1.01.
        eq("-1.00", NumberCalcUtil.of(-1.005));
        eq("-1.01", new NumberCalcUtil(-1.005, 2, true));
        // of(10, 3) sets a scale of 3, so 10 / 3 keeps three places.
        eq("3.333", NumberCalcUtil.of(10, 3).divide(3));
        // Each step is cut to scale before the next one: 2 / 3 = 0.66 and 0.66 × 3 = 1.98. With
        // rounding, 0.67 × 3 = 2.01.
        eq("1.98", NumberCalcUtil.of(2).divide(3).multiply(3));
        eq("2.01", new NumberCalcUtil(2, 2, true).divide(3).multiply(3));
        eq("0.29", NumberCalcUtil.of(0).addition(0.29));
    }

    @Test
    void zeroOperand() {
        eq("0.00", NumberCalcUtil.of(5).multiply(0));
        // Dividing by zero gives 0.00 instead of throwing, and the chain can continue: 0 + 1.5 =
        // 1.50.
        eq("0.00", NumberCalcUtil.of(5).divide(0.0));
        eq("1.50", NumberCalcUtil.of(5).divide(0).addition(1.5));
        eq("0.00", NumberCalcUtil.of(0).divide(4));
    }
}
