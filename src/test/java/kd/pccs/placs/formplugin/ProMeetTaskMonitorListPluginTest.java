/*
 * Checks the project meeting-task monitor, opened for org 100 and project 200 with the list
 * visible and the calendar panel hidden. The list keeps only the latest meeting tasks of the
 * filtered project. The calendar draws a month of cells whose buttons list that day's tasks. Links
 * open a task or its meeting-resolution tab, and export needs a selection.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 项目会议任务监控：只列会议任务、列表与日历切换、换月、某天的任务、打开任务、导出选中任务
 */
class ProMeetTaskMonitorListPluginTest {

    private final Host host = new Host();

    @BeforeEach
    void open() {
        // 项目 200 的会议任务 420、421（11-03）、422（12-20）；423 非会议，424 非最新，425 属项目 201
        host.data(ProResultDocTrackListPluginTest.data("monitor-meet.json"));
        String out = host.exec("open placs_promeettaskmonitor param.org=100 param.project=200");
        assertTrue(out.startsWith("visible flexpanelap3: false\nvisible billlistap: true\nhtml htmlap_1_1: "), out);
    }

    /** 命令的效果，略去列表每次取数时重画的日历格 */
    private String run(String command) {
        // Every list fetch redraws the calendar cells as html lines, so those lines and their
        // newlines are dropped, and trim removes what is left at the end.
        return host.exec(command).replaceAll("html [^\n]*\n?", "").trim();
    }

    private String rows() {
        // ".*" stops at each newline, so every row line is cut back to just "row n: id=...".
        return run("show").replaceAll(", relativeduration=.*", "");
    }

    @Test
    void listsOnlyLatestMeetingTasksOfChosenProject() {
        assertEquals("row 0: id=420\nrow 1: id=421\nrow 2: id=422", rows());
        // The org filter is changed before the project filter; afterwards only 425, the task of
        // project 201, is left.
        host.exec("filter project.org.id 101");
        host.exec("filter project.id 201");
        assertEquals("row 0: id=425", rows());
    }

    @Test
    void calendarShowsMonthAndListsDayTasks() {
        assertEquals("visible billlistap: false\nvisible flexpanelap3: true\ndone: switchcalendar",
                run("op switchcalendar"));
        // Picking a date in November 2026 redraws that month; cell 1_3 is day 03 holding 420 and
        // 421, where a long name is cut with "..." and angle brackets are escaped.
        String out = host.exec("set datefield 2026-11-15");
        assertTrue(out.contains("html htmlap_1_3: <div title=\"\"><div style=\"text-align:right;\"><span style=\"width:28px;"), out);
        assertTrue(out.contains(">03</span></div><div style=\"text-align:left\" id=\"item_1_3_0\">")
                && out.contains(">图纸会审会议...</span>") && out.contains(">A&lt;B&gt;评审</span>"), out);
        assertTrue(out.contains("color:#999999;\">01</span>") && !out.contains("监理例会"), out);
        // That cell's button fills treeentryentity with its two tasks, while the button of cell
        // 1_4 leaves it empty.
        host.exec("click buttonap_1_3");
        assertEquals(2, run("show treeentryentity").split("\n").length);
        assertTrue(run("link taskname 1").startsWith("showForm placs_reporttaskview status=VIEW pk=421"));
        host.exec("back");
        host.exec("click buttonap_1_4");
        assertEquals("", run("show treeentryentity"));
        assertEquals("visible flexpanelap3: false\nvisible billlistap: true\ndone: switchlist", run("op switchlist"));
    }

    @Test
    void opensTaskOrItsMeetingResolutions() {
        assertTrue(run("link name 0").startsWith("showForm placs_reporttaskview status=VIEW pk=420 params={}"));
        host.exec("back");
        assertTrue(run("link meetassigncount 1").startsWith("showForm placs_reporttaskview status=VIEW pk=421 params={activedTab=meetresolution}"));
    }

    @Test
    void exportsSelectedTasksOrSaysThereAreNone() {
        assertEquals("tip: 暂无相关数据。\ndone: export", run("op export"));
        host.exec("select 420,421");
        assertTrue(run("op export").matches("download: tempfile/\\d+/项目会议跟踪\\.xlsx\ndone: export"));
    }

    @Test
    void hyperlinkDoesNotSelectItsRowForExport() {
        // Opening a row by its link does not select it, so export still reports no data.
        run("link name 0");
        host.exec("back");
        assertEquals("tip: 暂无相关数据。\ndone: export", run("op export"));
    }
}
