/*
 * Counts the calendar days between two Calendar values, including both ends.
 */
package kd.pccs.placs.common.utils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/**
 * 日历时间工具
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * small 到 big 所含的天数（含首尾两天，忽略时间），如一整年为 365 或 366；
     * 调用方从 small 起逐日生成这么多行日历
     */
    public static int daysBetween(Calendar small, Calendar big) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(small), toLocalDate(big)) + 1;
    }

    private static LocalDate toLocalDate(Calendar cal) {
        // The date is built from the Calendar's own fields, so its time zone decides the day and
        // the time of day is dropped; Calendar.MONTH is 0-based, hence the +1.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }
}
