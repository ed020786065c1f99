/*
 * Pins DateUtil's period bounds and day arithmetic on fixed dates, parsing and formatting with
 * millisecond precision so end-of-period times show as 23:59:59.999.
 */
package kd.pccs.placs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static Date at(String dateTime) throws Exception {
        return FMT.parse(dateTime);
    }

    private static String show(Date date) {
        return FMT.format(date);
    }

    @Test
    void periodBoundsRunFromFirstDayStartToLastDayEnd() throws Exception {
        Date d = at("2024-08-15 10:30:00.000");
        // 15 August 2024 falls in the second half of the year and in the third quarter.
        assertEquals("2024-01-01 00:00:00.000 2024-12-31 23:59:59.999",
                show(DateUtil.getYearFirst(d)) + " " + show(DateUtil.getYearLast(d)));
        assertEquals("2024-07-01 00:00:00.000 2024-12-31 23:59:59.999",
                show(DateUtil.getHalfYearStartTime(d)) + " " + show(DateUtil.getHalfYearEndTime(d)));
        assertEquals("2024-07-01 00:00:00.000 2024-09-30 23:59:59.999",
                show(DateUtil.getQuarterStartTime(d)) + " " + show(DateUtil.getQuarterEndTime(d)));
        assertEquals("2024-08-01 00:00:00.000 2024-08-31 23:59:59.999",
                show(DateUtil.getFirstDayOfThisMonth(d)) + " " + show(DateUtil.getLastDayOfThisMonth(d)));
        assertEquals("2024-08-15 23:59:59.999", show(DateUtil.getEndDayTime(d)));
    }

    @Test
    void weekRunsMondayToSundaySoSundayBelongsToThePreviousMonday() throws Exception {
        // 18 August 2024 is a Sunday, so its week starts on Monday the 12th, not on the following
        // Monday.
        Date sunday = at("2024-08-18 20:00:00.000");
        assertEquals("2024-08-12 00:00:00.000 2024-08-18 23:59:59.999",
                show(DateUtil.getThisWeekMonday(sunday)) + " " + show(DateUtil.getThisWeekSunDay(sunday)));
        assertEquals("2024-08-05 00:00:00.000 2024-08-11 23:59:59.999",
                show(DateUtil.getLastWeekMonday(sunday)) + " " + show(DateUtil.getLastWeekSunday(sunday)));
        assertEquals("2024-08-19 00:00:00.000 2024-08-25 23:59:59.999",
                show(DateUtil.getNextWeekMonday(sunday)) + " " + show(DateUtil.getNextWeekSunday(sunday)));
    }

    @Test
    void neighbourMonthsFromTheLastDayOfAMonth() throws Exception {
        Date d = at("2024-03-31 12:00:00.000");
        // From 31 March, the previous month starts on 1 February and the next month ends on 30
        // April.
        assertEquals("2024-02-01 00:00:00.000", show(DateUtil.getFirstDayOfPreMonth(d)));
        assertEquals("2024-04-01 00:00:00.000 2024-04-30 23:59:59.999",
                show(DateUtil.getFirstDayOfNextMonth(d)) + " " + show(DateUtil.getLastDayOfNextMonth(d)));
    }

    @Test
    void dayArithmeticIgnoresTimeOfDay() throws Exception {
        Date morning = at("2024-03-01 08:00:00.000");
        Date evening = at("2024-03-01 22:00:00.000");
        // Only the calendar day matters: 22:00 and 08:00 on the same day compare as 0, and 1 March
        // to 3 March is 2 days.
        assertEquals(0, DateUtil.compareByDay(evening, morning));
        assertEquals(-1, DateUtil.compareByDay(evening, at("2024-03-02 01:00:00.000")));
        assertEquals(2, DateUtil.getDaysBetweenTwoDate(evening, at("2024-03-03 01:00:00.000")));
        // 2024 is a leap year, so two days before 1 March is 28 February, and the time of day is
        // kept.
        assertEquals("2024-02-28 08:00:00.000", show(DateUtil.getDateAfterAddDays(morning, -2)));
    }
}
