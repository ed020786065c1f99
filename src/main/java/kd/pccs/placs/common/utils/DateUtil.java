/*
 * Does calendar-day arithmetic on java.util.Date by converting each Date to a LocalDate in the
 * JVM's default time zone and back. Period starts are midnight, and period ends are the last
 * millisecond of the day, built as the next day's midnight minus one. Weeks are anchored on the
 * Monday found by monday, and quarters and half years on the first month found by
 * firstDayOfPeriod.
 */
package kd.pccs.placs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：按自然日计算。
 * 期间的开始取当天 00:00:00.000，结束取当天 23:59:59.999，调用方以 ">=" 开始、"<=" 结束过滤时包含首尾两天；
 * 周从周一开始，周日属于此前的周一所在周。
 */
public class DateUtil {

    private static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";

    private DateUtil() {
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * 只比较日期（忽略时间）：a 早于 b 返回 -1，同一天返回 0，晚于返回 1
     */
    public static int compareByDay(Date a, Date b) {
        // Integer.signum folds the result of LocalDate.compareTo, which can have any magnitude,
        // into -1, 0 or 1.
        return Integer.signum(toLocalDate(a).compareTo(toLocalDate(b)));
    }

    public static String formatShortDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(SHORT_DATE_FORMAT).format(date);
    }

    public static Date parseShortDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            // Unparseable text is rethrown as an unchecked exception with the input in the
            // message; null or empty text has already returned null.
            return new SimpleDateFormat(SHORT_DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("不是 yyyy-MM-dd 格式的日期：" + date, e);
        }
    }

    /**
     * 当天最后一刻 23:59:59.999
     */
    public static Date getEndDayTime(Date date) {
        return endOfDay(toLocalDate(date));
    }

    /**
     * 加减自然日，保留时间
     */
    public static Date getDateAfterAddDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add with DATE rolls over month and year ends, so adding 1 to the last day of a
        // month gives the first day of the next month at the same clock time.
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * 两个日期相差的自然日数（to - from，忽略时间）；工期需再加 1
     */
    public static int getDaysBetweenTwoDate(Date from, Date to) {
        // Counts whole days from from to to, negative when to is earlier; two dates on the same
        // day give 0, which is why a one-day duration needs the +1.
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    public static Date getYearFirst(Date date) {
        return startOfDay(toLocalDate(date).withDayOfYear(1));
    }

    public static Date getYearLast(Date date) {
        LocalDate day = toLocalDate(date);
        return endOfDay(day.withDayOfYear(day.lengthOfYear()));
    }

    /**
     * 所在半年的第一天：1月1日或7月1日
     */
    public static Date getHalfYearStartTime(Date date) {
        return startOfDay(firstDayOfPeriod(toLocalDate(date), 6));
    }

    /**
     * 所在半年的最后一天：6月30日或12月31日
     */
    public static Date getHalfYearEndTime(Date date) {
        return endOfDay(firstDayOfPeriod(toLocalDate(date), 6).plusMonths(6).minusDays(1));
    }

    public static Date getQuarterStartTime(Date date) {
        return startOfDay(firstDayOfPeriod(toLocalDate(date), 3));
    }

    public static Date getQuarterEndTime(Date date) {
        // The period's first day plus its length, minus one day, is its last day; for example, a
        // quarter starting in month 7 gives month 10 day 1, minus a day, which is the last day of
        // month 9.
        return endOfDay(firstDayOfPeriod(toLocalDate(date), 3).plusMonths(3).minusDays(1));
    }

    public static Date getFirstDayOfThisMonth(Date date) {
        return startOfDay(toLocalDate(date).withDayOfMonth(1));
    }

    public static Date getLastDayOfThisMonth(Date date) {
        return endOfDay(lastDayOfMonth(toLocalDate(date)));
    }

    public static Date getFirstDayOfPreMonth(Date date) {
        return startOfDay(toLocalDate(date).minusMonths(1).withDayOfMonth(1));
    }

    public static Date getFirstDayOfNextMonth(Date date) {
        return startOfDay(toLocalDate(date).plusMonths(1).withDayOfMonth(1));
    }

    public static Date getLastDayOfNextMonth(Date date) {
        return endOfDay(lastDayOfMonth(toLocalDate(date).plusMonths(1)));
    }

    public static Date getThisWeekMonday(Date date) {
        return startOfDay(monday(toLocalDate(date)));
    }

    public static Date getThisWeekSunDay(Date date) {
        return endOfDay(monday(toLocalDate(date)).plusDays(6));
    }

    public static Date getLastWeekMonday(Date date) {
        return startOfDay(monday(toLocalDate(date)).minusWeeks(1));
    }

    public static Date getLastWeekSunday(Date date) {
        return endOfDay(monday(toLocalDate(date)).minusDays(1));
    }

    public static Date getNextWeekMonday(Date date) {
        return startOfDay(monday(toLocalDate(date)).plusWeeks(1));
    }

    public static Date getNextWeekSunday(Date date) {
        return endOfDay(monday(toLocalDate(date)).plusDays(13));
    }

    /**
     * 经毫秒数转换，java.sql.Date 也适用
     */
    private static LocalDate toLocalDate(Date date) {
        // Uses the JVM default zone, so the same instant can fall on different calendar days on
        // servers set to different zones.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date startOfDay(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date endOfDay(LocalDate day) {
        // One millisecond before the next day's midnight is 23:59:59.999, and this still holds on
        // a day lengthened or shortened by a zone offset change.
        return new Date(startOfDay(day.plusDays(1)).getTime() - 1);
    }

    /**
     * 按 months 个月一期（季度 3、半年 6）时，date 所在期的第一天
     */
    private static LocalDate firstDayOfPeriod(LocalDate date, int months) {
        // Integer division picks the period. Month 8 with months 3 gives (8-1)/3*3+1 = 7, and with
        // months 6 gives (8-1)/6*6+1 = 7; month 5 with months 6 gives 1.
        int firstMonth = (date.getMonthValue() - 1) / months * months + 1;
        return LocalDate.of(date.getYear(), firstMonth, 1);
    }

    private static LocalDate lastDayOfMonth(LocalDate date) {
        return date.withDayOfMonth(date.lengthOfMonth());
    }

    private static LocalDate monday(LocalDate date) {
        // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so a Sunday goes back
        // 6 days to the Monday before it.
        return date.minusDays(date.getDayOfWeek().getValue() - 1);
    }
}
