/*
 * Checks the functional plan monitor list against the monitor-func.json fixture, read through
 * ProResultDocTrackListPluginTest.data, with the form reopened before every test. choosePlan()
 * selects org 100, the monthly cycle and 2026-11-15, which is the November plan described in the
 * fixture comment. Searching, exporting and the source lookup each refuse to work until that
 * choice is made, and several tests assert both the refusal and the result.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 职能计划监控：计划期间、任务来源查找、查询部门计划任务成树、按层级展开、导出、打开任务与会议决议
 */
class FuncPlanMonitorListPluginTest {

    private final Host host = new Host();

    @BeforeEach
    void open() {
        // 组织 100 的 11 月部门计划：410 > 411（逾期 3 天、红色）> 412（指派任务，有关联任务）
        host.data(ProResultDocTrackListPluginTest.data("monitor-func.json"));
        host.exec("open placs_funcplanmonitor");
    }

    /**
     * Tests that need data call this before any search, export or source lookup.
     */
    private void choosePlan() {
        host.exec("set businessorg 100");
        host.exec("set planningcycle MONTH");
        host.exec("set plantime 2026-11-15");
    }

    @Test
    void planPeriodFollowsCycleAndTime() {
        host.exec("set planningcycle QUART");
        // Under QUART, 2026-11-15 falls in Q4, giving 2026-10-01 to 2026-12-31 23:59:59.
        assertEquals("value plantime: 2026-11-15\nvalue starttime: 2026-10-01\nvalue endtime: 2026-12-31 23:59:59",
                host.exec("set plantime 2026-11-15"));
        // Switching to WEEK keeps the date: 2026-11-15 is a Sunday, so the week runs Monday 11-09
        // to Sunday 11-15.
        assertEquals("value planningcycle: WEEK\nvalue starttime: 2026-11-09\nvalue endtime: 2026-11-15 23:59:59",
                host.exec("set planningcycle WEEK"));
    }

    @Test
    void taskSourceLookupNeedsPlanAndOffersSourcesOfPlanTasks() {
        // Without an org the lookup is cancelled with a tip. After choosePlan it offers only
        // sources 800 and 950.
        assertEquals("tip: 请先选择组织。\ncancelled: f7 belongplantype", host.exec("f7 belongplantype"));
        choosePlan();
        assertEquals("f7 belongplantype: [id in (800,950)] -> [800, 950]", host.exec("f7 belongplantype"));
    }

    @Test
    void searchBuildsTaskTreeAndFilters() {
        assertTrue(host.exec("op search").startsWith("tip: 请先选择业务组织。"));
        choosePlan();
        String out = host.exec("op search");
        // The three tasks 410 > 411 > 412 load as rows 0–2. Row 2, the assigned task, is locked
        // and greyed. Row 1 (overdue) gets red overdue text and a #FD6C6A name background, and row
        // 0 a yellow name background.
        assertTrue(out.contains("grid taskentity: rows [2] lock true\ngrid taskentity: rows [2] backcolor lightgrey\n"
                + "grid taskentity: style [overduedays[0], taskname[0] back=yellow, overduedays[1] fore=red, taskname[1] back=#FD6C6A, "
                + "overduedays[2], taskname[2]]"), out);
        // Level buttons are shown up to the tree's depth of 3.
        assertTrue(out.contains("visible level_3: true\nvisible level_4: false"), out);
        // Level 2 keeps row 0 open and folds rows 1 and 2.
        assertEquals("grid taskentity: expand 0\ngrid taskentity: collapse 1\ngrid taskentity: collapse 2", host.exec("click level_2"));
        host.exec("set controllevel 961");
        // Control level 961 leaves two rows, with the overdue task now in row 0.
        assertTrue(host.exec("op search").contains("style [overduedays[0] fore=red, taskname[0] back=#FD6C6A, overduedays[1], taskname[1]]"));
        host.exec("set businessorg 101");
        // Org 101 has no plan data, so the search ends with a no-data message.
        assertTrue(host.exec("op search").endsWith("message: 暂无相关数据。\ndone: search"));
    }

    @Test
    void clearedCompletionStatusFiltersNothing() {
        choosePlan();
        // The status is set and then cleared, so an empty completion status must act as no filter
        // and all 3 rows return.
        host.exec("set completionstatus OVERDUE");
        host.exec("set completionstatus");
        host.exec("op search");
        assertEquals(3, host.model().getEntryEntity("taskentity").size());
    }

    @Test
    void exportsTreeOrSaysThereIsNone() {
        // Before any search there are no rows, so the export only reports that there is no data.
        assertEquals("message: 暂无相关数据\ndone: export", host.exec("op export"));
        choosePlan();
        host.exec("op search");
        // After a search the tree is written to a temp xlsx file.
        assertTrue(host.exec("op export").matches("download: tempfile/\\d+/职能计划监控\\.xlsx\ndone: export"));
    }

    @Test
    void opensTaskOrItsMeetingResolutions() {
        choosePlan();
        host.exec("op search");
        // Task 411 in row 1 has no meeting resolutions, while 410 in row 0 opens in view mode on
        // the resolution tab.
        assertEquals("message: 该任务无会议决议。", host.exec("link meetassigncount 1"));
        assertTrue(host.exec("link meetassigncount 0").startsWith("showForm placs_reporttaskview status=VIEW pk=410 params={activedTab=meetresolution}"));
        host.exec("back");
        // Clicking a task name opens that task for editing rather than in view mode.
        assertTrue(host.exec("link taskname 1").startsWith("showForm placs_reporttaskview status=EDIT pk=411"));
    }

    @Test
    void queryAreaCollapsesAndExpands() {
        // queryclick toggles: the first call collapses the query area and sets textfield to false,
        // and the second restores both.
        assertEquals("label labelap: 收起查询条件\nvalue textfield: false\ndone: queryclick", host.exec("op queryclick"));
        assertEquals("label labelap: 展开查询条件\nvalue textfield: true\ndone: queryclick", host.exec("op queryclick"));
    }
}
