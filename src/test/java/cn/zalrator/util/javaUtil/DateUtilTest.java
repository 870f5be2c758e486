/*
 * Checks DateUtil, which works on epoch-millisecond longs and parses and formats them with shared
 * formatters. The literal millisecond values in parseAndFormat equal midnight UTC read as 08:00,
 * so they hold only where parsing uses a UTC+8 zone. Weeks run Monday to Sunday, and day, week and
 * month ends fall one millisecond before the next start. Differences count whole units and drop
 * the fraction.
 */
package cn.zalrator.util.javaUtil;

import static cn.zalrator.util.javaUtil.DateUtil.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class DateUtilTest {
    /**
     * Reads both "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd" inputs through the one-argument parse.
     */
    static long t(String s) {
        return parse(s);
    }

    @Test
    void constellationAtCutoff() {
        // Each pair straddles a sign boundary, and the boundary day belongs to the next sign from
        // its first minutes. 03-21 00:30 is already Aries while 03-20 23:59:59 is still Pisces;
        // likewise 12-22 is Capricorn and 01-20 is Aquarius.
        assertEquals(asList("双鱼座", "白羊座", "射手座", "摩羯座", "摩羯座", "水瓶座"),
                asList(getConstellation(t("2024-03-20 23:59:59")), getConstellation(t("2024-03-21 00:30:00")),
                        getConstellation(t("2024-12-21 12:00:00")), getConstellation(t("2024-12-22 00:00:00")),
                        getConstellation(t("2024-01-19 12:00:00")), getConstellation(t("2024-01-20 07:00:00"))));
    }

    @Test
    void sums() {
        long t = t("2024-03-01 10:00:00");
        assertEquals(t("2024-03-03 10:00:00"), sumDay(t, 2));
        // 30000 days is 2,592,000,000,000 ms, past the int range, so the sum only matches if it is
        // done in long arithmetic.
        assertEquals(t + 30000L * 86400000L, sumDay(t, 30000));
        // -19 hours from 03-01 10:00 lands on leap day 02-29 15:00.
        assertEquals(t("2024-02-29 15:00:00"), sumHour(t, -19));
        assertEquals(t("2025-02-15 10:00:00"), sumMonth(t("2024-11-15 10:00:00"), 3));
        // Jan 31 plus a month overflows February 2023 and rolls on to 03-03 rather than stopping
        // at 02-28. Adding a year to 2024-02-29 likewise lands on 2025-03-01.
        assertEquals(t("2023-03-03 10:00:00"), sumMonth(t("2023-01-31 10:00:00"), 1));
        assertEquals(t("2025-03-01 10:00:00"), sumYear(t("2024-02-29 10:00:00"), 1));
        // A week is seven days and crosses month and year ends: 12-25 becomes 01-01, and 12-30
        // becomes 01-06.
        assertEquals(t("2024-03-15 10:00:00"), sumWeek(t, 2));
        assertEquals(t("2025-01-01 10:00:00"), sumWeek(t("2024-12-25 10:00:00"), 1));
        assertEquals(t("2025-01-06 10:00:00"), sumWeek(t("2024-12-30 10:00:00"), 1));
    }

    @Test
    void sameDayMonthYear() {
        assertTrue(isSameDay(t("2024-03-01"), t("2024-03-01 23:59:59")));
        assertFalse(isSameDay(t("2024-03-01 23:59:59"), t("2024-03-02")));
        assertTrue(isSameMonth(t("2024-03-01"), t("2024-03-31 23:00:00")));
        assertFalse(isSameMonth(t("2024-03-01"), t("2023-03-01")));
        assertTrue(isSameYear(t("2024-01-01"), t("2024-12-31 23:59:59")));
        assertFalse(isSameYear(t("2024-12-31 23:59:59"), t("2025-01-01")));
        long early = t("2024-04-01 00:30:00");
        // 2024-04-01 was a Monday and reports 1, while Sunday 03-10 reports 7, so getWeek counts
        // Monday as 1 rather than following Calendar's Sunday-first numbering. The 00:30 time
        // checks that the fields come from that local day.
        assertEquals(asList(2024, 4, 1, 1), asList(getYear(early), getMonth(early), getDayOfMonth(early), getWeek(early)));
        assertEquals(7, getWeek(t("2024-03-10 12:00:00")));
    }

    @Test
    void startsAndEnds() {
        long wed = t("2024-03-06 13:45:10");
        // getZero and getDayStartTime agree, and a day ends one millisecond before the next
        // midnight.
        assertEquals(t("2024-03-06"), getDayStartTime(wed));
        assertEquals(t("2024-03-06"), getZero(wed));
        assertEquals(t("2024-03-07") - 1, getDayEndTime(wed));
        assertEquals(t("2024-03-04"), getWeekStartTime(wed));
        // Sunday 23:00 still belongs to the week starting Monday 03-04, and Monday midnight maps
        // to itself.
        assertEquals(t("2024-03-04"), getWeekStartTime(t("2024-03-10 23:00:00")));
        assertEquals(t("2024-03-04"), getWeekStartTime(t("2024-03-04")));
        assertEquals(t("2024-03-11") - 1, getWeekEndTime(t("2024-03-10 23:00:00")));
        assertEquals(t("2024-02-01"), getMonthStartTime(t("2024-02-15 12:00:00")));
        // Month ends follow the month's length: February 2024 has 29 days and February 2023 has
        // 28, and December rolls into the next year.
        assertEquals(t("2024-03-01") - 1, getMonthEndTime(t("2024-02-15 12:00:00")));
        assertEquals(t("2023-03-01") - 1, getMonthEndTime(t("2023-02-01")));
        assertEquals(t("2025-01-01") - 1, getMonthEndTime(t("2024-12-31 23:00:00")));
        assertEquals(t("2024-01-01"), getYearStartTime(wed));
        // The year end is compared with the whole-second instant 23:59:59.000, not with one
        // millisecond before the next year.
        assertEquals(t("2024-12-31 23:59:59"), getYearEndTime(wed));
    }

    @Test
    void parseAndFormat() {
        assertEquals(1709251200000L, parse("2024-03-01 08:00:00"));
        assertEquals(1709222400000L, parse("2024-03-01"));
        // DATE_FORMAT_3 reads the digits-only stamp 20240301080000 as the same instant, and
        // DATE_FORMAT_7 formats to the date digits alone.
        assertEquals(1709251200000L, parse(DATE_FORMAT_3, "20240301080000"));
        assertEquals("2024-03-01 08:00:00", format(1709251200000L));
        assertEquals("20240301", format(DATE_FORMAT_7, 1709222400000L));
        // A string that fits no expected pattern surfaces as a RuntimeException wrapping the
        // ParseException.
        assertInstanceOf(ParseException.class, assertThrows(RuntimeException.class, () -> parse("01/03/2024")).getCause());
        // the shared formatters serve several threads at once
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> parse(format(1709251200000L + i * 3600000L)) == 1709251200000L + i * 3600000L));
    }

    @Test
    void differences() {
        // Whole hours are counted, the fraction is dropped and argument order is ignored: 1.5
        // hours gives 1 either way.
        assertEquals(1, differHour("2024-03-01 00:00:00", "2024-03-01 01:30:00"));
        assertEquals(1, differHour(t("2024-03-01 01:30:00"), t("2024-03-01")));
        // From 03-02 00:00 to 03-03 23:00 is 47 hours and gives 1 day, while 23 hours within one
        // date gives 0.
        assertEquals(1, differDay("2024-03-03 23:00:00", "2024-03-02 00:00:00"));
        assertEquals(0, differDay(t("2024-03-01"), t("2024-03-01 23:00:00")));
        // 13 days give 1 week and 14 days give 2. The four-argument form parses each string with
        // its own format.
        assertEquals(1, differWeek("2024-03-01 00:00:00", "2024-03-14 00:00:00"));
        assertEquals(2, differWeek("20240315", DATE_FORMAT_7, "2024-03-01", DATE_FORMAT_1));
    }
}
