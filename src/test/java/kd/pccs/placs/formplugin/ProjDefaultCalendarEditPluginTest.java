/*
 * Checks the default work calendar form for org 100. It shows calendar 800 for the current year,
 * gives a tip when the previous year has none, and offers to copy into a missing next year. After
 * dates are marked and a priority is chosen, it recalculates tasks of projects that have no
 * calendar of their own.
 */
package kd.pccs.placs.formplugin;

import static kd.pccs.placs.formplugin.WorkCalendarData.YEAR;
import static kd.pccs.placs.formplugin.WorkCalendarData.daysOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/**
 * 默认工作日历：显示、上一年、下一年复制、标注日期并重算用默认日历的任务。
 */
class ProjDefaultCalendarEditPluginTest {

    private final Host host = new Host();

    private String open(int... years) {
        // Calendar 800 (version default) covers the given years. Task 602 of project 501 starts on
        // the first Friday of next June and lasts 3 days, so it falls on the dates the last test
        // marks.
        host.data(new WorkCalendarData().calendar(800, "version", "default", years)
            .add("placs_task", new JSONObject().fluentPut("id", 602).fluentPut("project", 501).fluentPut("islatest", true)
                .fluentPut("planstarttime", WorkCalendarData.firstJuneFriday(YEAR + 1).toString()).fluentPut("absoluteduration", 3))
            .json());
        host.exec("org 100");
        return host.exec("open placs_defaultcalendar");
    }

    @Test
    void showsDefaultCalendarOfThisYear() {
        // The summary splits the year into type 1 days and type 4 days, the latter being the
        // Saturdays and Sundays counted by weekendDays.
        assertTrue(open(YEAR).endsWith("calendar workcalendarap " + YEAR + ": " + daysOf(YEAR) + " days, 1="
            + (daysOf(YEAR) - ProjWorkCalenderEditPluginTest.weekendDays(YEAR)) + ", 4=" + ProjWorkCalenderEditPluginTest.weekendDays(YEAR)));
        assertEquals("800", host.model().getValue("id"));
    }

    @Test
    void previousYearWithoutCalendarTips() {
        open(YEAR);
        assertTrue(host.exec("click preyear").endsWith("tip: 未设置" + (YEAR - 1) + "年的工作日历。"));
    }

    @Test
    void nextYearCopiesLastYearsCalendar() {
        open(YEAR);
        assertTrue(host.exec("click nextyear").endsWith("confirm isCopyLastyearCallBack: " + (YEAR + 1) + "年工作日历不存在，是否复制上一年工作日历？"));
        host.exec("answer yes");
        assertEquals(daysOf(YEAR) + daysOf(YEAR + 1), Store.find("placs_projworkcalendarset", 800L).getDynamicObjectCollection("dateentry").size());
    }

    @Test
    void nextYearCopyShowsNewYearAndMarksLastYearsMarkedDays() {
        host.data("{\"placs_projworkcalendarset\": [" + ProjWorkCalenderEditPluginTest.mark(803, "version", "default") + "]}");
        open(YEAR);
        host.exec("click nextyear");
        assertTrue(host.exec("answer yes").contains("calendar workcalendarap " + (YEAR + 1) + ": " + daysOf(YEAR + 1) + " days"));
        // Entries are indexed across both years, so total minus 4 is the fourth-last entry, which
        // is the new year's 12-28 when entries are kept in date order. It carries the type 2 mark
        // copied from record 803.
        assertEquals("2", Store.find("placs_projworkcalendarset", 800L).getDynamicObjectCollection("dateentry")
            .get(daysOf(YEAR) + daysOf(YEAR + 1) - 4).getString("datetype"));
    }

    @Test
    void markingTodayIsAllowed() {
        open(YEAR);
        assertTrue(host.exec("calendar workcalendarap 2 " + LocalDate.now()).startsWith("showForm placs_changecalendartips"));
        host.exec("set durationpriority true");
        assertTrue(host.exec("op save").contains("calendar workcalendarap: " + LocalDate.now() + " set to 2"));
    }

    @Test
    void markingDaysRecalculatesTasksOnDefaultCalendar() {
        // nextyear moves to next June, which open() loaded. The Saturday and Sunday after the
        // task's start Friday are then marked type 1 in one go, which raises the priority dialog
        // once.
        LocalDate saturday = WorkCalendarData.firstJuneFriday(YEAR + 1).plusDays(1);
        LocalDate sunday = saturday.plusDays(1);
        open(YEAR, YEAR + 1);
        host.exec("click nextyear");
        assertTrue(host.exec("calendar workcalendarap 1 " + saturday + "," + sunday).startsWith("showForm placs_changecalendartips"));
        host.exec("set durationpriority true");
        assertTrue(host.exec("op save").contains("calendar workcalendarap: " + saturday + "," + sunday + " set to 1"));
        // 项目 501 没有日历，用默认日历：周五、周六、周日（已标为工作日）
        assertEquals(ProjWorkCalenderEditPluginTest.date(sunday), Store.find("placs_task", 602L).getDate("planendtime"));
    }
}
