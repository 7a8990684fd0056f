/*
 * Converts between date strings and Calendar, Date and millisecond values in the device's default
 * time zone, using yyyy-MM-dd for dates and yyyy-MM-dd HH:mm for date-times. parseDate and
 * parseDateTime are strict and return null or 0 on bad input. calendarOf, and every helper built
 * on it, falls back to the current date instead, so code that must detect bad input should use the
 * strict parsers. Each call builds its own SimpleDateFormat, because that class keeps mutable
 * state.
 */
package app.store;

import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间基础设施：封装日期/时间计算与解析。
 * 日期格式统一 yyyy-MM-dd，时间格式 yyyy-MM-dd HH:mm。
 * <p>
 * 主要方法：
 * <ul>
 *   <li>{@link #today()} — 返回今日日期字符串</li>
 *   <li>{@link #parseDateTime(String)} — 解析 yyyy-MM-dd HH:mm 为毫秒时间戳</li>
 * </ul>
 */
public class DateUtils {
    /**
     * Index 0 is blank so dayOfWeek's 1 to 7 result indexes the array directly.
     */
    private static final String[] weekdayNames = new String[]{"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    public static int daysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // month is 1-based. Setting day 1 keeps a current day such as 31 from pushing the month
        // forward when the fields are resolved.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String nowDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    /**
     * 标准化日期格式 yyyy-MM-dd。
     */
    public static String formatYmd(int year, int month, int day) {
        // Example: 2024, 5, 3 gives 2024-05-03; values are not range-checked.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    public static String formatMillis(long ms) {
        // Non-positive times format as an empty string.
        if (ms <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }

    public static String addDays(String date, int days) {
        // An unparseable date is treated as today through calendarOf.
        Calendar c = calendarOf(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return formatDate(c.getTime());
    }

    /**
     * 将月份偏移量加到日期上。
     */
    public static String addMonths(String date, int months) {
        Calendar c = calendarOf(date);
        // Calendar clamps to the month's end: 2024-01-31 plus one month gives 2024-02-29.
        c.add(Calendar.MONTH, months);
        return formatDate(c.getTime());
    }

    public static Calendar calendarOf(String date) {
        Calendar c = Calendar.getInstance();
        Date parsed = parseDate(date);
        if (parsed != null) {
            c.setTime(parsed);
        } else {
            // On parse failure the calendar keeps the current time and only a warning is logged.
            Log.w("DateUtils", "calendarOf parse failed, fallback to today: " + date);
        }
        return c;
    }

    public static int dayOfMonth(String date) {
        return calendarOf(date).get(Calendar.DAY_OF_MONTH);
    }

    public static String today() {
        return formatDate(new Date());
    }

    public static String firstDayOfMonth(int year, int month) {
        return formatYmd(year, month, 1);
    }

    /**
     * 格式化 Date 为 yyyy-MM-dd 字符串。
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * 周几 (1=周一 … 7=周日)。
     */
    public static int dayOfWeek(String date) {
        Calendar c = calendarOf(date);
        // Calendar numbers Sunday 1 to Saturday 7; (d + 5) % 7 + 1 maps Monday 2 to 1 and Sunday 1
        // to 7.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /**
     * 该月最后一天。
     */
    public static String lastDayOfMonth(int year, int month) {
        return formatYmd(year, month, daysInMonth(year, month));
    }

    /**
     * 获取下一天的起始时刻（毫秒），无法解析时返回 0。
     */
    public static long nextDayMillis(String date) {
        Date d = parseDate(date);
        if (d == null) return 0L;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, 1);
        // The result is local midnight of the following day, since parseDate yields midnight.
        return c.getTimeInMillis();
    }

    /**
     * 解析 yyyy-MM-dd 并返回 "周几" 标签，无法解析时返回原日期字符串。
     */
    public static String withWeekday(String date) {
        Date parsed = parseDate(date);
        if (parsed == null) return date;
        int day = dayOfWeek(date);
        // The range check guards the array lookup.
        return (day < 1 || day > 7) ? date : date + " " + weekdayNames[day];
    }

    public static int monthOf(String date) {
        return calendarOf(date).get(Calendar.MONTH) + 1;
    }

    /**
     * 解析 yyyy-MM-dd，非法返回 null。
     */
    public static Date parseDate(String date) {
        if (date == null) return null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects values like 2024-02-30.
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date result = sdf.parse(date, pos);
            // The position check rejects trailing text, such as a time after the date.
            if (pos.getIndex() != date.length()) return null;
            return result;
        } catch (Exception e) {
            Log.w("DateUtils", "parse failed: " + date, e);
            return null;
        }
    }

    /**
     * 解析 yyyy-MM-dd HH:mm，非法返回 0。
     */
    public static long parseDateTime(String dt) {
        if (dt == null) return 0L;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date result = sdf.parse(dt, pos);
            // Same strictness for date-times; a bare date without the time part gives 0.
            if (result == null || pos.getIndex() != dt.length()) return 0L;
            return result.getTime();
        } catch (Exception e) {
            Log.w("DateUtils", "parseDateTime failed: " + dt, e);
            return 0L;
        }
    }

    /**
     * 解析 HH:mm 时间字符串。返回 [hour, minute]，非法返回 null。
     */
    public static int[] parseTime(String time) {
        // Only exact two-digit HH:mm is accepted; 9:05 is rejected by its length.
        if (time == null || time.length() != 5 || time.charAt(2) != ':') return null;
        try {
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(3, 5));
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
            return new int[]{hour, minute};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 解析指定日期对应的当天 00:00:00 毫秒数。
     */
    public static long parseDateMillis(String date) {
        Date d = parseDate(date);
        // 0 signals an unparseable date.
        return (d == null) ? 0L : d.getTime();
    }

    public static int yearOf(String date) {
        return calendarOf(date).get(Calendar.YEAR);
    }
}
