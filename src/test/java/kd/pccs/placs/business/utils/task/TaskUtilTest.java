/*
 * Checks TaskUtil's working-day arithmetic against calendars built by WorkCalendarData for the
 * year after WorkCalendarData.YEAR. Every date is a day offset from the first Friday in June of
 * that year, so day(0) is Friday, day(1) and day(2) are the weekend, day(3) is Monday and day(4)
 * is Tuesday. Tests that need more records pass extra JSON to host.data, and results are read back
 * through Store.find.
 */
package kd.pccs.placs.business.utils.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.pccs.placs.formplugin.WorkCalendarData;
import standin.Host;
import standin.Store;

/**
 * 按工作日历计算工作日：周六、周日休息的日历上跨周末的工期、休息日开始、倒推、前置间隔、标注、上级组织日历与无日历。
 */
class TaskUtilTest {

    private static final int NEXT = WorkCalendarData.YEAR + 1;

    private static final LocalDate FRI = WorkCalendarData.firstJuneFriday(NEXT);

    private final Host host = new Host();

    TaskUtilTest() {
        // Two calendars for year NEXT: 800 for the version default and 801 for org 101.
        host.data(new WorkCalendarData().calendar(800, "version", "default", NEXT).calendar(801, "org", 101, NEXT).json());
    }

    private static Date day(int plus) {
        return Date.from(FRI.plusDays(plus).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void durationAcrossWeekendSkipsRestDays() {
        // 周五开始 3 个工作日：周五、周一、周二
        assertEquals(day(4), TaskUtil.getDateAfterAddDays(0L, day(0), 3 - 1, "placs"));
        // Both ends count, so Friday, Monday and Tuesday make 3 working days.
        assertEquals(new BigDecimal(3), TaskUtil.getDaysBetweenTwoDate(0L, day(0), day(4), "placs"));
        // 倒推：周二往前 3 个工作日为周五
        assertEquals(day(0), TaskUtil.getDateAfterAddDays(0L, day(4), -3, "placs"));
    }

    @Test
    void startOnRestDayBeginsOnNextWorkDay() {
        // Adding 0 days from Saturday lands on Monday, the next working day, and Saturday to
        // Monday counts only Monday.
        assertEquals(day(3), TaskUtil.getDateAfterAddDays(0L, day(1), 1 - 1, "placs"));
        assertEquals(BigDecimal.ONE, TaskUtil.getDaysBetweenTwoDate(0L, day(1), day(3), "placs"));
        assertFalse(TaskUtil.checkDateIsWorkDay(day(1), 500L, 1, "placs"));
    }

    @Test
    void relativeDaysMoveFromPredecessorDate() {
        // Relative days skip the weekend both ways: Friday plus 1 is Monday, and Monday minus 1 is
        // Friday.
        assertEquals(day(3), TaskUtil.getDateAfterAddRelativeDays(0L, day(0), 1, "placs"));
        assertEquals(day(0), TaskUtil.getDateAfterAddRelativeDays(0L, day(3), -1, "placs"));
    }

    @Test
    void endBeforeStartGivesNegativeDeviation() {
        // 目标完成（周五）比计划完成（周二）早 2 个工作日：偏差 = 天数 - 1 = -2
        assertEquals(new BigDecimal(-1), TaskUtil.getDaysBetweenTwoDate(0L, day(4), day(0), "placs"));
    }

    @Test
    void orgUsesSuperiorCalendarWithItsMarks() {
        // 深圳 103 没有日历，用华南 101 的日历；华南把周六标为工作日
        JSONArray marks = new JSONArray();
        marks.add(new JSONObject().fluentPut("workdate", FRI.plusDays(1).toString()).fluentPut("datetype", "1"));
        host.data("{\"placs_projworkcalendarset\": [" + new JSONObject().fluentPut("org", 101).fluentPut("isindividuation", true)
            .fluentPut("dateentry", marks) + "]}");
        // With Saturday marked as working, Friday to Monday for org 103 counts Friday, Saturday
        // and Monday, while the default calendar still counts 2.
        assertEquals(new BigDecimal(3), TaskUtil.getDaysBetweenTwoDateByOrg(103L, day(0), day(3), "placs"));
        assertEquals(new BigDecimal(2), TaskUtil.getDaysBetweenTwoDate(0L, day(0), day(3), "placs"));
        // The first calendar day for org 103 is 1 January of year NEXT.
        assertEquals(FRI.withDayOfYear(1).toString(), TaskUtil.getFirstDayByOrg(103L, "placs").toInstant()
            .atZone(ZoneId.systemDefault()).toLocalDate().toString());
    }

    @Test
    void endTimePriorityKeepsEndAndRecountsDuration() {
        host.data("{\"placs_task\": [{\"id\": 602, \"project\": 501, \"islatest\": true, \"planstarttime\": \"" + FRI
            + "\", \"planendtime\": \"" + FRI.plusDays(4) + "\"}]}");
        // 项目 501 没有日历，用默认日历
        TaskUtil.updateTimeWhenCalChange("501", 2, "placs");
        // compareTo ignores scale, so 3 and 3.00 are equal; Friday to Tuesday is 3 working days,
        // and the end date stays unchanged.
        assertEquals(0, new BigDecimal(3).compareTo(Store.find("placs_task", 602L).getBigDecimal("absoluteduration")));
        assertEquals(day(4), Store.find("placs_task", 602L).getDate("planendtime"));
    }

    @Test
    void nearestMainPlanParentIsFirstAncestorWithRelatedTask() {
        host.data("{\"placs_task\": [{\"id\": 1}, {\"id\": 2, \"parent\": 1, \"relationtask\": 1}, {\"id\": 3, \"parent\": 2}]}");
        // The parent of task 3, task 2, has a related task, so the search stops there before
        // reaching task 1.
        assertEquals(2L, TaskUtil.getNearestMainPlanParentTask(Store.find("placs_task", 3L), "placs").getPkValue());
    }

    @Test
    void dateOutsideCalendarThrows() {
        // 400 working days from June runs past the end of the only year the calendars cover.
        KDBizException e = assertThrows(KDBizException.class,
            () -> TaskUtil.getDateAfterAddDays(0L, day(0), 400, "placs"));
        assertEquals("日期超出工作日历的有效期间（" + NEXT + "-01-01至" + NEXT + "-12-31），请先设置工作日历。", e.getMessage());
    }

    @Test
    void noCalendarThrows() {
        // A new Host with no data is created, and the call is expected to find no calendar.
        new Host();
        KDBizException e = assertThrows(KDBizException.class,
            () -> TaskUtil.getDaysBetweenTwoDateByOrg(101L, day(0), day(4), "placs"));
        assertEquals("未找到可用的工作日历，请先设置工作日历。", e.getMessage());
    }
}
