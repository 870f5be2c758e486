/*
 * Static date helpers over epoch milliseconds: they shift a time by fixed-length or calendar
 * units, find day, week, month and year boundaries, compare or difference two times, and convert
 * between millis and strings. The Calendar-based methods and the shared formatters work in the JVM
 * default time zone. Week and month bounds are built on getDayStartTime and getDayEndTime, which
 * read the two-entry map from getTodayStartAndEnd. String conversion goes through parse and
 * format, which lock the shared SimpleDateFormat constants, and the differ methods reduce to
 * fixed-length millisecond divisions.
 */
package cn.zalrator.util.javaUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {

	// 各个单位时间的毫秒数
	public static final long oneMinuteTime = 1 * 60 * 1000;
	public static final long oneHourTime = 60 * 60 * 1000;
	public static final long oneDayTime = 24 * 60 * 60 * 1000;
	/**
	 * Each product is evaluated in int before widening to long; the largest, 604,800,000, stays
	 * below the int limit of 2,147,483,647.
	 */
	public static final long oneWeekTime = 7 * 24 * 60 * 60 * 1000;

	// yy/MM/dd
	public static final SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("yy/MM/dd");
	// yyyy-MM-dd
	public static final SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyy-MM-dd");
	// yyyyMM
	public static final SimpleDateFormat DATE_FORMAT_2 = new SimpleDateFormat("yyyyMM");
	// yyyyMMddHHmmss
	public static final SimpleDateFormat DATE_FORMAT_3 = new SimpleDateFormat("yyyyMMddHHmmss");
	// yyyy-MM-dd HH:mm:ss
	public static final SimpleDateFormat DATE_FORMAT_4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// yyyyMMddHHmmssSSS
	public static final SimpleDateFormat DATE_FORMAT_5 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	// yyyy-MM-dd_HH
	public static final SimpleDateFormat DATE_FORMAT_6 = new SimpleDateFormat("yyyy-MM-dd_HH");
	// yyyyMMdd
	public static final SimpleDateFormat DATE_FORMAT_7 = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Indexed by month-1 for days before the cutoff and by month for days on or after it, so the
	 * first entry is repeated at index 12 to serve late December.
	 */
	private static final String[] constellationArr = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };
	/**
	 * Cutoff day for each month, indexed by month-1; on or after this day the date belongs to the
	 * next entry of constellationArr.
	 */
	private static final int[] dayArr = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	// 获取某个时间的星座
	public static String getConstellation(long timeStamp) {
		int day = 0;
		int month = 0;
		// A formatter is made on each call, so this method needs no lock, unlike the shared
		// constants.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM:dd");
		String format = simpleDateFormat.format(timeStamp);
		String[] strings = format.split(":");
		month = Integer.parseInt(strings[0]);
		day = Integer.parseInt(strings[1]);
		// Example: 15 January gives month 1, and 15 < dayArr[0] = 20 picks index 0; 25 December
		// gives month 12, and 25 >= dayArr[11] = 22 picks index 12.
		return day < dayArr[month - 1] ? constellationArr[month - 1] : constellationArr[month];
	}

	// 获取当前时间的星座
	public static String getConstellation() {
		return getConstellation(System.currentTimeMillis());
	}

	/**
	 * 毫秒数+几天的毫秒数
	 * 
	 * @param nowTime
	 * @param day
	 * @return
	 */
	public static long sumDay(long nowTime, int day) {
		// Adds fixed 86,400,000 ms days, so across a daylight-saving change the local clock time
		// moves by the offset; a negative day subtracts.
		return nowTime + oneDayTime * day;
	}

	/**
	 * 毫秒数+几月
	 * 
	 * @param time
	 * @param month
	 * @return
	 */
	public static long sumMonth(long time, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		// An out-of-range month is normalized by the lenient Calendar: December plus 2 becomes
		// February of the next year, and 31 January plus 1 becomes 31 February, which rolls
		// forward into March.
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + month);
		Date date = calendar.getTime();
		return date.getTime();
	}

	/**
	 * 毫秒数+几周
	 */
	public static long sumWeek(long time, int week) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		// add carries into the next year; setting WEEK_OF_YEAR would not, since the last days of
		// December may already lie in week 1 of the next year.
		calendar.add(Calendar.WEEK_OF_YEAR, week);
		Date date = calendar.getTime();
		return date.getTime();
	}

	/**
	 * 毫秒数+几年
	 */
	public static long sumYear(long time, int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		// 29 February plus one year lands on 29 February of a non-leap year, which the lenient
		// Calendar rolls to 1 March.
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year);
		Date date = calendar.getTime();
		return date.getTime();
	}

	/**
	 * 获取当前时间的年
	 * 
	 * @return
	 */
	public static int getYear() {
		return getYear(System.currentTimeMillis());
	}

	/**
	 * 获取某一个时间的对应的年
	 * 
	 * @return
	 */
	public static int getYear(long time) {
		// The year is read from the local yyyy-MM-dd text; the LocalDate only re-reads that first
		// field.
		String[] strs = format(DATE_FORMAT_1, time).split("-");
		return java.time.LocalDate
				.of(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2])).getYear();
	}

	/**
	 * 获取当前时间的周
	 * 
	 * @return
	 */
	public static int getWeek() {
		return getWeek(System.currentTimeMillis());
	}

	/**
	 * 获取某一个时间的对应的周
	 * 
	 * @return
	 */
	public static int getWeek(long time) {
		// Returns the ISO day of the week, 1 for Monday through 7 for Sunday, not a week number.
		String[] strs = format(DATE_FORMAT_1, time).split("-");
		return java.time.LocalDate
				.of(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2])).getDayOfWeek().getValue();
	}

	/**
	 * 获取某个时间的对应的月份
	 * 
	 * @return
	 */
	public static int getMonth(long time) {
		String[] strs = format(DATE_FORMAT_1, time).split("-");
		return java.time.LocalDate
				.of(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2])).getMonthValue();
	}

	/**
	 * 获取当前时间的月
	 * 
	 * @return
	 */
	public static int getMonth() {
		return getMonth(System.currentTimeMillis());
	}
	
	public static int getDayOfMonth(long time) {
		String[] strs = format(DATE_FORMAT_1, time).split("-");
		return java.time.LocalDate
				.of(Integer.valueOf(strs[0]), Integer.valueOf(strs[1]), Integer.valueOf(strs[2])).getDayOfMonth();
	}
	
	public static int getDayOfMonth() {
		return getDayOfMonth(System.currentTimeMillis());
	}

	/**
	 * 判断两个时间戳是否是同一天
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static boolean isSameDay(long time1, long time2) {
		// Two times match when they truncate to the same local midnight, e.g. 00:00 and 23:59 of
		// one date.
		return getZero(time1) == getZero(time2);
	}

	/**
	 * 判断两个时间戳是否是同一个月份
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static boolean isSameMonth(long time1, long time2) {
		String[] strs1 = format(DATE_FORMAT_1, time1).split("-");
		String[] strs2 = format(DATE_FORMAT_1, time2).split("-");
		// The year must match first, so the same month text in different years gives false.
		if (strs1[0].equals(strs2[0])) {
			return strs1[1].equals(strs2[1]);
		}
		return false;
	}

	/**
	 * 判断两个时间戳是否是同一年
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static boolean isSameYear(long time1, long time2) {
		String[] strs1 = format(DATE_FORMAT_1, time1).split("-");
		String[] strs2 = format(DATE_FORMAT_1, time2).split("-");
		return strs1[0].equals(strs2[0]);
	}

	/**
	 * 获取当前时间的零点毫秒数
	 * 
	 * @return
	 */
	public static long getZero() {
		return getZero(System.currentTimeMillis());
	}

	/**
	 * 获取某个时间的0点毫秒数
	 * 
	 * @return
	 */
	public static long getZero(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		// HOUR_OF_DAY is the 24-hour field, so afternoon times are also cleared to midnight.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * 获取某个时间的开始时间(精确到毫秒)
	 * 
	 * @return
	 */
	public static long getDayStartTime(long time) {
		// The map holds boxed Long values, so the cast unboxes the start-of-day millis.
		return (Long) getTodayStartAndEnd(time).get("start_time");
	}

	/**
	 * 获取某个时间的结束时间(精确到毫秒)
	 * 
	 * @return
	 */
	public static long getDayEndTime(long time) {
		return (Long) getTodayStartAndEnd(time).get("end_time");
	}

	/**
	 * 获取某一个时间的周的开始时间
	 * 
	 * @param time
	 * @return
	 */
	public static long getWeekStartTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday 1 and Monday 2; raising Sunday to 8 makes it the last day of a
		// Monday-first week. Example: Wednesday (4) moves by 2 - 4 = -2 days, and Sunday by 2 - 8
		// = -6.
		if (dayofweek == Calendar.SUNDAY) {
			dayofweek += 7;
		}
		cal.add(Calendar.DATE, Calendar.MONDAY - dayofweek);
		return DateUtil.getDayStartTime(cal.getTimeInMillis());
	}

	/**
	 * 获取某一个时间的周的结束时间
	 * 
	 * @param time
	 * @return
	 */
	public static long getWeekEndTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(DateUtil.getWeekStartTime(time)));
		// Monday plus six days is the Sunday of the same week, whose end is then taken to the
		// millisecond.
		cal.add(Calendar.DAY_OF_WEEK, 6);
		return DateUtil.getDayEndTime(cal.getTimeInMillis());
	}

	/**
	 * 获取某个时间的对应的年的开始时间
	 * 
	 * @param time
	 * @return
	 */
	public static long getYearStartTime(long time) {
		String[] strs = format(DATE_FORMAT_1, time).split("-");
		int start = Integer.valueOf(strs[0]);
		// Parsed through parse(String), whose first pattern, yyyy-MM-dd HH:mm:ss, matches this
		// text.
		String formart = start + "-01-01 00:00:00";
		return DateUtil.parse(formart);
	}

    /**
     * 获取某个时间的对应的年的结束时间
     * @param time
     * @return
     */
    public static long getYearEndTime(long time) {
        String[] strs = format(DATE_FORMAT_1, time).split("-");
        int start = Integer.valueOf(strs[0]);
        // The result carries zero milliseconds, 23:59:59.000, whereas getDayEndTime ends at .999.
        String formart = start + "-12-31 23:59:59";
        return DateUtil.parse(formart);
    }

	/**
	 * 获取某个时间的对应的月的开始时间
	 * 
	 * @param time
	 * @return
	 */
	public static long getMonthStartTime(long time) {
		Calendar calendar = Calendar.getInstance(); // 获得一个日历
		// getMonth is 1-based while Calendar months are 0-based, hence the minus one; the time of
		// day left over from getInstance is cleared by getDayStartTime.
		calendar.set(getYear(time), getMonth(time) - 1, 1);
		return DateUtil.getDayStartTime(calendar.getTimeInMillis());
	}

	/**
	 * 获取某个时间的对应的月的结束时间
	 * 
	 * @param time
	 * @return
	 */
	public static long getMonthEndTime(long time) {
		Calendar calendar = Calendar.getInstance(); // 获得一个日历
		// Moving to day 1 first makes getActualMaximum measure the target month, e.g. 28 or 29 for
		// February, and keeps today's day number from overflowing into the next month.
		calendar.set(getYear(time), getMonth(time) - 1, 1);
		int day = calendar.getActualMaximum(Calendar.DATE);
		calendar.set(getYear(time), getMonth(time) - 1, day);
		return DateUtil.getDayEndTime(calendar.getTimeInMillis());
	}

	/**
	 * 返回一个时间的开始和结束时间(毫秒)
	 */
	private static Map<String, Object> getTodayStartAndEnd(Long time) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Callers in this class pass a primitive long, which boxes to a non-null value, so they
		// always take this branch.
		if (time != null) {
			// 获取给定的时间
			Date date = new Date(time);
			Calendar now = Calendar.getInstance();
			now.setTime(date);
			// 设置开始时间
			Calendar strat = now;
			strat.set(Calendar.HOUR_OF_DAY, 0);
			strat.set(Calendar.MINUTE, 0);
			strat.set(Calendar.SECOND, 0);
			strat.set(Calendar.MILLISECOND, 0);

			Long start_time = strat.getTimeInMillis();
			// 设置结束时间
			Calendar end = now;
			end.add(Calendar.DATE, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);

			Long end_time = end.getTimeInMillis();
			map.put("start_time", start_time);
			// Next midnight minus one millisecond is the last instant of the day, 23:59:59.999.
			map.put("end_time", end_time - 1);
			return map;
		} else {
			Calendar now = Calendar.getInstance();
			// 设置开始时间
			Calendar strat = Calendar.getInstance();
			strat.set(Calendar.HOUR_OF_DAY, 0);
			strat.set(Calendar.MINUTE, 0);
			strat.set(Calendar.SECOND, 0);
			strat.set(Calendar.MILLISECOND, 0);

			Long start_time = strat.getTimeInMillis();
			// 设置结束时间
			Calendar end = Calendar.getInstance();
			end.add(Calendar.DATE, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);

			Long end_time = end.getTimeInMillis();
			map.put("start_time", start_time);
			map.put("end_time", end_time);
			return map;
		}

	}

	/**
	 * 反向格式化
	 * 
	 * @return
	 */
	public static long parse(String time) {
		try {
			return parse(DATE_FORMAT_4, time);
		} catch (Exception e) {
			// Any failure of the full date-time pattern falls back to the date-only pattern, so
			// text holding just the date yields local midnight; if both fail, the second
			// RuntimeException propagates.
			return parse(DATE_FORMAT_1, time);
		}
	}

	public static long parse(SimpleDateFormat f, String time) {
		// A SimpleDateFormat is not thread-safe and these formatters are shared, so each use holds
		// its lock.
		try {
			synchronized (f) {
				return f.parse(time).getTime();
			}
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 毫秒数+几个时
	 * 
	 * @param time
	 * @param hour
	 * @return
	 */
	public static long sumHour(long time, int hour) {
		// Fixed 3,600,000 ms hours, independent of the calendar and time zone.
		return time + (oneHourTime * hour);
	}
	
	/**
	 * 当前时间的毫秒数+几个时
	 * @param hour
	 * @return
	 */
	public static long sumHour(int hour) {
		 return sumHour(System.currentTimeMillis(),hour);
	}

	/**
	 * 计算两个时间相差多少小时
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differHour(long time1, long time2) {
		// Division truncates toward zero, and removing the minus sign gives the absolute value, so
		// argument order does not matter: -5,400,000 ms gives -1, then 1. A quotient beyond the
		// int range makes Integer.valueOf throw NumberFormatException.
		long time = (time1 - time2) / oneHourTime;
		return Integer.valueOf((time + "").replace("-", ""));
	}

	/**
	 * 计算两个时间相差多少小时,格式为 yyyy-MM-dd HH:mm:ss
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differHour(String time1, String time2) {
		// Both strings must match DATE_FORMAT_4; a mismatch surfaces as the RuntimeException from
		// parse.
		return differHour(time1, DATE_FORMAT_4, time2, DATE_FORMAT_4);
	}

	/**
	 * 计算两个时间相差多少小时
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differHour(String time1, SimpleDateFormat format1, String time2, SimpleDateFormat format2) {
		// 格式化精确到秒
		long parseTime1 = parse(format1, time1);
		long parseTime2 = parse(format2, time2);
		return differHour(parseTime1, parseTime2);
	}

	/**
	 * 计算两个时间相差多少天
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differDay(long time1, long time2) {
		// Fixed 24-hour days are counted, so 47 hours gives 1.
		long time = (time1 - time2) / oneDayTime;
		// As in differHour, the sign is dropped, so the result is never negative.
		return Integer.valueOf((time + "").replace("-", ""));
	}

	/**
	 * 计算两个时间相差多少天,格式为 yyyy-MM-dd HH:mm:ss
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differDay(String time1, String time2) {
		return differDay(time1, DATE_FORMAT_4, time2, DATE_FORMAT_4);
	}

	/**
	 * 计算两个时间相差多少天
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differDay(String time1, SimpleDateFormat format1, String time2, SimpleDateFormat format2) {
		// 格式化精确到秒
		long parseTime1 = parse(format1, time1);
		long parseTime2 = parse(format2, time2);
		return differDay(parseTime1, parseTime2);
	}

	/**
	 * 计算两个时间相差多少周
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differWeek(long time1, long time2) {
		// A week is a fixed 604,800,000 ms, so times 13 days apart give 0 and 14 days apart give
		// 2.
		long time = (time1 - time2) / oneWeekTime;
		return Integer.valueOf((time + "").replace("-", ""));
	}

	/**
	 * 计算两个时间相差多少周,格式为 yyyy-MM-dd HH:mm:ss
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differWeek(String time1, String time2) {
		return differWeek(time1, DATE_FORMAT_4, time2, DATE_FORMAT_4);
	}

	/**
	 * 计算两个时间相差多少周
	 * 
	 * @param time1
	 * @param time2
	 * @return
	 */
	public static int differWeek(String time1, SimpleDateFormat format1, String time2, SimpleDateFormat format2) {
		// 格式化精确到秒
		long parseTime1 = parse(format1, time1);
		long parseTime2 = parse(format2, time2);
		return differWeek(parseTime1, parseTime2);
	}

	/**
	 * 格式化
	 * 
	 * @return
	 */
	public static String format(SimpleDateFormat format, long time) {
		// format(Object) accepts the boxed long as epoch milliseconds. The formatter's lock is held,
		// as in parse.
		synchronized (format) {
			return format.format(time);
		}
	}

	/**
	 * 返回某个时间的默认格式化时间
	 * 
	 * @return
	 */
	public static String format(long time) {
		// The output matches the first pattern parse(String) tries, so format and parse round-trip
		// to the second, dropping milliseconds.
		return format(DATE_FORMAT_4, time);
	}

}
