/*
 * Tests the project work-calendar form by driving a Host with text commands and matching its text
 * output. Each test builds a WorkCalendarData fixture, opens the form with open(), and may click
 * tree nodes with node(). It then asserts on the returned strings or on records read back through
 * Store. The org tree used throughout has 100 at the root, 101 and 102 under it, and 103 under
 * 101; projects 500 and 501 sit under 103 and 102.
 */
package kd.pccs.placs.formplugin;

import static kd.pccs.placs.formplugin.WorkCalendarData.SET;
import static kd.pccs.placs.formplugin.WorkCalendarData.SET_DEFAULT;
import static kd.pccs.placs.formplugin.WorkCalendarData.YEAR;
import static kd.pccs.placs.formplugin.WorkCalendarData.daysOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.pccs.placs.business.utils.task.TaskUtil;
import standin.Host;
import standin.Store;

/**
 * 组织/项目工作日历：打开、初始化默认日历、展开与选择节点、搜索、上一年、下一年复制、标注日期、设置组织日历与默认日历。
 */
class ProjWorkCalenderEditPluginTest {

    /**
     * Tests treat this as a Friday, so plusDays(1) and plusDays(2) are the Saturday and Sunday
     * that get marked as working days.
     */
    private static final LocalDate FRI = WorkCalendarData.firstJuneFriday(YEAR + 1);

    private final Host host = new Host();

    /**
     * JUnit makes a new instance for each test method, so every test starts from this fixture and
     * an empty Host. Tests add calendars and tasks to it before calling open().
     */
    private final WorkCalendarData data = new WorkCalendarData().perm(100L, SET).perm(101L, SET).perm(102L, SET).perm(100L, SET_DEFAULT);

    /**
     * Loads the fixture into the host, then sets user 1 and current org 100, and only then opens
     * the form. It returns the output of the open step, which tests match by its ending.
     */
    private String open() {
        host.data(data.json());
        host.exec("user 1");
        host.exec("org 100");
        return host.exec("open placs_projworkcalender");
    }

    /** 展开根节点后点击节点 */
    private String node(String id) {
        host.exec("expand orgtree 100");
        return host.exec("node orgtree " + id);
    }

    @Test
    void refusesToOpenWithoutAdminOrgs() {
        // The host gets no data here, so there are no orgs and opening is cancelled.
        assertEquals("cancelled: open placs_projworkcalender: 当前无行政组织，请先在基础服务创建行政组织。", host.exec("open placs_projworkcalender"));
    }

    @Test
    void opensCurrentOrgWithDefaultCalendar() {
        data.calendar(800, "version", "default", YEAR);
        // The default calendar is shown as one entry per day of the year. Weekdays count as type 1
        // and Saturdays and Sundays as type 4.
        assertTrue(open().endsWith("tree orgtree: add 100 集团\ntree orgtree: focus 100\ncalendar workcalendarap " + YEAR + ": "
            + daysOf(YEAR) + " days, 1=" + (daysOf(YEAR) - weekendDays(YEAR)) + ", 4=" + weekendDays(YEAR)));
    }

    @Test
    void withoutDefaultCalendarOffersToInitialise() {
        assertTrue(open().endsWith("confirm isInitCallBack: 没有默认日历数据，是否现在开始初始化？"));
        assertEquals("close: placs_projworkcalender", host.exec("answer no"));
    }

    @Test
    void withoutDefaultCalendarOrPermissionCloses() {
        // The fixture is empty and no user is set, so neither the default calendar nor any
        // permission entry exists.
        host.data(new WorkCalendarData().json());
        host.exec("org 100");
        assertTrue(host.exec("open placs_projworkcalender")
            .endsWith("message: 没有默认日历数据且无“设置默认日历”修改权限，请联系管理员。\nclose: placs_projworkcalender"));
    }

    @Test
    void initialiseOpensDefaultCalendarSet() {
        open();
        String out = host.exec("answer yes");
        assertTrue(out.startsWith("showForm placs_projworkcalendarset status=ADDNEW params="), out);
        assertTrue(out.contains("version=default"), out);
    }

    @Test
    void expandAddsSubOrgsAndTheirProjects() {
        data.calendar(800, "version", "default", YEAR);
        open();
        assertEquals("tree orgtree: add 101 华南公司 under 100, 103 深圳分公司 under 101, 500proj 深圳湾项目 under 103 blue, "
            + "102 华北公司 under 100, 501proj 华北项目 under 102 blue", host.exec("expand orgtree 100"));
    }

    @Test
    void nodeWithoutCalendarShowsSuperiorOrgsCalendar() {
        data.calendar(800, "version", "default", YEAR).calendar(801, "org", 101, YEAR);
        open();
        // Org 103 has no calendar of its own. The nearest superior that has one is 101 (calendar
        // 801), so 801 is shown rather than default 800.
        assertTrue(node("103").contains("value dataorg: 101\nvalue id: 801\ncalendar workcalendarap " + YEAR));
    }

    @Test
    void searchFocusesEachHitInTurn() {
        data.calendar(800, "version", "default", YEAR);
        open();
        host.exec("expand orgtree 100");
        // The first hit is project 500proj. Focusing it expands its ancestors from the nearest
        // upward: 103, then 101, then 100. The second search moves on to the next hit, org 103.
        assertTrue(host.exec("search treesearchap 深圳").startsWith("tree orgtree: show 500proj\ntree orgtree: focus 500proj\n"
            + "tree orgtree: expand 103\ntree orgtree: expand 101\ntree orgtree: expand 100"));
        assertTrue(host.exec("search treesearchap 深圳").startsWith("tree orgtree: show 103\ntree orgtree: focus 103"));
        assertEquals("tip: 搜索已完成，未找到匹配项。", host.exec("search treesearchap 西藏"));
    }

    @Test
    void searchOfAnotherOpenCalendarLeavesOwnHits() {
        data.calendar(800, "version", "default", YEAR);
        open();
        host.exec("expand orgtree 100");
        host.exec("search treesearchap 深圳");
        // A second calendar form opens over the first. Its own search must not move the first
        // form's place in its hit list, so after back the next hit is still 103.
        host.exec("open placs_projworkcalender over");
        host.exec("expand orgtree 100");
        host.exec("search treesearchap 华北");
        host.exec("back");
        assertTrue(host.exec("search treesearchap 深圳").startsWith("tree orgtree: show 103\ntree orgtree: focus 103"));
    }

    @Test
    void previousYearWithoutCalendarTips() {
        data.calendar(800, "version", "default", YEAR);
        open();
        assertTrue(host.exec("click preyear").endsWith("tip: 未设置" + (YEAR - 1) + "年的工作日历。"));
    }

    @Test
    void nextYearCopiesLastYearsCalendar() {
        data.calendar(800, "version", "default", YEAR).calendar(801, "org", 101, YEAR);
        open();
        node("101");
        assertTrue(host.exec("click nextyear").endsWith("confirm isCopyLastyearCallBack: " + (YEAR + 1) + "年工作日历不存在，是否复制上一年工作日历？"));
        host.exec("answer yes");
        // After the copy, dateentry holds one entry for each day of both years.
        assertEquals(daysOf(YEAR) + daysOf(YEAR + 1), Store.find("placs_projworkcalendarset", 801L).getDynamicObjectCollection("dateentry").size());
        // The year shown moves to the year that was just created.
        assertEquals(String.valueOf(YEAR + 1), host.model().getValue("year"));
    }

    @Test
    void nextYearCopyShowsNewYearAndMarksLastYearsMarkedDays() {
        data.calendar(800, "version", "default", YEAR).calendar(801, "org", 101, YEAR).add("placs_projworkcalendarset", mark(803, "org", 101));
        open();
        node("101");
        host.exec("click nextyear");
        assertTrue(host.exec("answer yes").contains("calendar workcalendarap " + (YEAR + 1) + ": " + daysOf(YEAR + 1) + " days"));
        // If the entries run in date order, index total-1 is 31 December of the new year. Index
        // total-4 is therefore 28 December, the copy of the first day marked as type 2 in the old
        // year.
        assertEquals("2", Store.find("placs_projworkcalendarset", 801L).getDynamicObjectCollection("dateentry")
            .get(daysOf(YEAR) + daysOf(YEAR + 1) - 4).getString("datetype"));
    }

    /** 标注记录：上一年 12-28 起三天标为半工作日（2） */
    static JSONObject mark(long id, String owner, Object ownerId) {
        JSONArray days = new JSONArray();
        // Days 28, 29 and 30 give three entries, each flagged individual through isindividuation.
        for (int day = 28; day <= 30; day++) {
            days.add(new JSONObject().fluentPut("workdate", YEAR + "-12-" + day).fluentPut("datetype", "2"));
        }
        return new JSONObject().fluentPut("id", id).fluentPut(owner, ownerId).fluentPut("isindividuation", true).fluentPut("dateentry", days);
    }

    @Test
    void markingRestDayAsWorkDayRecordsOrgsMark() {
        data.calendar(800, "version", "default", YEAR).calendar(802, "org", 102, YEAR, YEAR + 1);
        open();
        node("102");
        host.exec("click nextyear");
        // Marking a Saturday in the next year as type 1 is echoed back as applied at once, because
        // no task of org 102 covers that day.
        assertEquals("calendar workcalendarap: " + FRI.plusDays(1) + " set to 1", host.exec("calendar workcalendarap 1 " + FRI.plusDays(1)));
        // The marked Saturday now counts as a work day for org 102.
        assertTrue(TaskUtil.checkDateIsWorkDay(date(FRI.plusDays(1)), 102L, 2, "placs"));
    }

    @Test
    void markingWithTasksAsksPriorityAndRecalculates() {
        data.calendar(800, "version", "default", YEAR).calendar(802, "org", 102, YEAR, YEAR + 1)
            .add("placs_task", new JSONObject().fluentPut("id", 601).fluentPut("responsibledept", 102).fluentPut("islatest", true)
                .fluentPut("planstarttime", FRI.toString()).fluentPut("absoluteduration", 3));
        open();
        node("102");
        host.exec("click nextyear");
        // Task 601 of org 102 runs over the two marked days. Instead of marking at once, the form
        // opens the tips form and waits for its closesetcalendartip callback.
        assertTrue(host.exec("calendar workcalendarap 1 " + FRI.plusDays(1) + "," + FRI.plusDays(2))
            .startsWith("showForm placs_changecalendartips status=ADDNEW callback=closesetcalendartip"));
        host.exec("set durationpriority true");
        host.exec("op save");
        // 工期优先：周五起 3 个工作日，周六、周日已标为工作日
        assertEquals(date(FRI.plusDays(2)), Store.find("placs_task", 601L).getDate("planendtime"));
    }

    @Test
    void markingProjectDaysRecalculatesProjectTasks() {
        // The extra SET entry is for org 103, which owns project 500. Without it the project node
        // is refused, as in the permission test.
        data.perm(103L, SET).calendar(800, "version", "default", YEAR).calendar(803, "project", 500, YEAR, YEAR + 1)
            .add("placs_task", new JSONObject().fluentPut("id", 600).fluentPut("project", 500).fluentPut("islatest", true)
                .fluentPut("planstarttime", FRI.toString()).fluentPut("absoluteduration", 3));
        open();
        node("500proj");
        host.exec("click nextyear");
        host.exec("calendar workcalendarap 1 " + FRI.plusDays(1));
        host.exec("set durationpriority true");
        // The mark is applied only when the tips form is saved, so its echo appears in the output
        // of save.
        assertTrue(host.exec("op save").contains("calendar workcalendarap: " + FRI.plusDays(1) + " set to 1"));
        // 周五、周六（已标为工作日）、周一
        assertEquals(date(FRI.plusDays(3)), Store.find("placs_task", 600L).getDate("planendtime"));
    }

    @Test
    void markingNeedsOwnCalendarAndFutureDates() {
        // Default calendar 800 covers both years, but org 102 has no calendar of its own, so
        // marking is refused.
        data.calendar(800, "version", "default", YEAR, YEAR + 1);
        open();
        node("102");
        host.exec("click nextyear");
        assertEquals("message: 请先给组织或者项目设置日历。", host.exec("calendar workcalendarap 1 " + FRI.plusDays(1)));
        // Any date before today is refused, whether or not a calendar exists.
        assertEquals("message: 无法设置早于当前日期的日期。", host.exec("calendar workcalendarap 1 " + LocalDate.now().minusDays(1)));
    }

    @Test
    void markingTodayIsAllowed() {
        data.calendar(800, "version", "default", YEAR).calendar(802, "org", 102, YEAR);
        open();
        node("102");
        // Today itself is the boundary and is accepted.
        assertEquals("calendar workcalendarap: " + LocalDate.now() + " set to 2", host.exec("calendar workcalendarap 2 " + LocalDate.now()));
    }

    @Test
    void setCalendarOpensOrgsCalendarSet() {
        data.calendar(800, "version", "default", YEAR).calendar(801, "org", 101, YEAR);
        open();
        node("101");
        // Org 101 has calendar 801, so the set form opens in EDIT on that record. Project 501 has
        // none, so the form opens as ADDNEW.
        assertTrue(host.exec("op setworkcalendar").startsWith("showForm placs_projworkcalendarset status=EDIT pk=801 callback=reload"));
        host.exec("close");
        host.exec("node orgtree 501proj");
        assertTrue(host.exec("op setworkcalendar").startsWith("showForm placs_projworkcalendarset status=ADDNEW callback=reload"));
    }

    @Test
    void setCalendarWithoutPermissionRefused() {
        data.calendar(800, "version", "default", YEAR);
        open();
        node("103");
        assertEquals("message: 无“设置日历”修改权限，请联系管理员。\ndone: setworkcalendar", host.exec("op setworkcalendar"));
        // 项目 500 属深圳 103，用户在 103 上没有“设置日历”
        host.exec("node orgtree 500proj");
        assertEquals("message: 无“设置日历”修改权限，请联系管理员。\ndone: setworkcalendar", host.exec("op setworkcalendar"));
    }

    @Test
    void setDefaultCalendarOpensDefaultCalendarForm() {
        data.calendar(800, "version", "default", YEAR);
        open();
        // The default calendar form receives the id of the existing default calendar, 800.
        assertTrue(host.exec("op setdefoultworkcalendar").startsWith("showForm placs_defaultcalendar status=ADDNEW callback=closesetcalendar params={id=800}"));
    }

    /**
     * Counts the days whose ISO day-of-week value is above 5, that is Saturday (6) and Sunday (7).
     * A 365-day year starting on a Monday has 52 full weeks plus one Monday, giving 104.
     */
    static int weekendDays(int year) {
        int count = 0;
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            count += day.getDayOfWeek().getValue() > 5 ? 1 : 0;
        }
        return count;
    }

    static Date date(LocalDate day) {
        // Converts at the start of the day in the system zone, so the result can be compared with
        // the dates that Store returns for task end times.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
