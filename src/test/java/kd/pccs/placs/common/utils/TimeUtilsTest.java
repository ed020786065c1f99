/*
 * Checks TimeUtils.daysBetween on a full calendar year.
 */
package kd.pccs.placs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

    @Test
    void daysBetweenCountsBothEndsSoAWholeYearIsGenerated() {
        Calendar small = Calendar.getInstance();
        small.set(2024, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar big = Calendar.getInstance();
        big.set(2024, Calendar.DECEMBER, 31, 0, 0, 0);
        // 2024 is a leap year, and counting both 1 January and 31 December gives 366.
        assertEquals(366, TimeUtils.daysBetween(small, big));
    }
}
