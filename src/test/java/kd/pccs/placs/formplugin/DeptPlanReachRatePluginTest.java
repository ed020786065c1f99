/*
 * Checks the department plan reach-rate report by loading organisations, task sources, plans and
 * tasks as JSON into a Host, opening the form and driving it through text commands whose returned
 * transcript is asserted. JUnit builds a new test instance, and so a new Host, for every test.
 * open() runs before each test and sets the baseline filters: monthly cycle, org 101 with its
 * sub-departments, and duty 1. The counts depend on plan status: plan 703 is saved but not
 * published, so its task 616 never shows up.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import standin.Host;

/**
 * 部门计划达成率：查询期间、任务来源过滤、按部门统计（含下级、主责与协办）、导出、查询条件标题、穿透到任务。
 */
class DeptPlanReachRatePluginTest {

    /** 华南 101 下工程部 102、设计部 103；1 月的已发布月计划 701（工程部）、702（设计部），703 未发布 */
    private static final String DATA = "{\"bos_org\": [{\"id\": 101, \"name\": \"华南公司\"}, {\"id\": 102, \"name\": \"工程部\"}, {\"id\": 103, \"name\": \"设计部\"}],"
        + "\"bos_org_structure\": [{\"view\": 15, \"org\": 101}, {\"view\": 15, \"org\": 102, \"parent\": 101, \"isleaf\": true},"
        + " {\"view\": 15, \"org\": 103, \"parent\": 101, \"isleaf\": true}],"
        + "\"placs_tasksource\": [{\"id\": 41, \"number\": \"MASTERPLAN_S\", \"group\": 0}, {\"id\": 45, \"number\": \"OTHER_S\", \"group\": 0},"
        + " {\"id\": 42, \"number\": \"SP1\", \"group\": 31}],"
        + "\"placs_deptplan\": [" + plan(701, 102, "PUBLISHED") + "," + plan(702, 103, "PUBLISHED") + "," + plan(703, 103, "SAVE") + "],"
        + "\"placs_task\": [" + task(611, 701, 102, "ONTIMECOMPLETE") + "," + task(612, 701, 102, "OVERDUE") + "," + task(613, 701, 102, "OVERDUECOMPLETE") + ","
        + task(614, 701, 101, "OVERDUE").replace("}", ", \"multicooperationdept\": [102]}") + "," + task(615, 702, 103, "ONTIMECOMPLETE") + ","
        + task(616, 703, 103, "OVERDUE") + "]}";

    private final Host host = new Host();

    /**
     * Builds one January 2025 monthly plan row, so every plan falls inside the period that
     * begintime 2025-01-15 selects; only the id, the owning department and the status vary.
     */
    private static String plan(int id, int org, String status) {
        return "{\"id\": " + id + ", \"org\": " + org + ", \"planningcycle\": \"MONTH\", \"planstatus\": \"" + status
            + "\", \"starttime\": \"2025-01-01\", \"endtime\": \"2025-01-31\"}";
    }

    /**
     * Every task ends 2025-01-15 and is latest with status C, so only its plan, responsible
     * department and completion status decide which column it is counted in.
     */
    private static String task(int id, int plan, int dept, String status) {
        return "{\"id\": " + id + ", \"planid\": " + plan + ", \"responsibledept\": " + dept + ", \"planendtime\": \"2025-01-15\","
            + " \"completionstatus\": \"" + status + "\", \"islatest\": true, \"status\": \"C\"}";
    }

    @BeforeEach
    void open() {
        // Data is loaded before the form opens, and later host.data calls in a test add further
        // rows to it.
        host.data(DATA);
        host.exec("open placs_deptplanreachrate");
        host.exec("set planningcycle MONTH");
        host.exec("set orgs 101");
        host.exec("set containsub true");
        host.exec("set dutys 1");
    }

    @Test
    void cycleAndDateSetPeriod() {
        // Any date picked under the MONTH cycle widens to its whole month: 2025-01-15 gives
        // 2025-01-01 to 2025-01-31 23:59:59.
        assertTrue(host.exec("set begintime 2025-01-15").endsWith("value starttime: 2025-01-01\nvalue endtime: 2025-01-31 23:59:59"));
        host.exec("set daterange_startdate 2025-01-01");
        // Choosing "this week" clears a date range start that was set earlier.
        assertTrue(host.exec("set thisweek true").contains("value daterange_startdate: null"));
    }

    @Test
    void taskSourceLookupKeepsPresetSourcesAndGroups() {
        // The lookup offers source 41 and source 42, which sits in group 31; source 45 is left
        // out.
        assertTrue(host.exec("f7 tasksource").endsWith("-> [41, 42]"));
    }

    @Test
    void queryCountsPublishedPlansTasksPerDepartment() {
        host.exec("set begintime 2025-01-15");
        String out = host.exec("op querydata");
        // Engineering 102 has 611 on time, 613 overdue-complete and 612 overdue, giving 2 of 3
        // done, or 66.67. Design 103 has only 615, since 616 is in the unpublished plan, giving
        // 100. Task 614 is not counted under duty 1. The x axis is padded with blank labels.
        assertTrue(out.contains("x=[工程部, 设计部, , , , , , ]; 按时完成=[1, 1]; 逾期完成=[1, 0]; 逾期未完成=[1, 0]; 完成率（%）=[66.6700, 100.0000]"), out);
        host.exec("set dutys 1,2");
        // Adding duty 2 counts the cooperation task 614 (overdue, cooperating dept 102) for
        // engineering, so its overdue-incomplete count goes from 1 to 2.
        assertTrue(host.exec("op refreshdata").contains("逾期未完成=[2, 0]"));
        host.exec("set containsub false");
        // Without sub-departments only org 101 itself is searched, and it owns no plan, so the
        // form shows the no-data tip instead of a chart.
        assertTrue(host.exec("op querydata").startsWith("tip: 没有符合条件的数据，请切换条件查询。"));
    }

    /** 工程部的预计逾期任务 617 排在其部门的后面，也计入逾期未完成 */
    @Test
    void laterEstimatedDelayTaskCountsAsOverdue() {
        // The added ESTIMATEDELAY task is counted with overdue task 612, giving engineering 2.
        host.data("{\"placs_task\": [" + task(617, 701, 102, "ESTIMATEDELAY") + "]}");
        host.exec("set begintime 2025-01-15");
        String out = host.exec("op querydata");
        assertTrue(out.contains("逾期未完成=[2, 0]"), out);
    }

    @Test
    void exportAndCaptionToggle() {
        host.exec("set begintime 2025-01-15");
        host.exec("op querydata");
        // An export is only checked after a query, and it yields a download line followed by a
        // success message.
        assertTrue(host.exec("op export").matches("(?s)download: .*部门计划达成率-数据明细\\.xlsx\nsuccess: 导出成功。.*"));
        host.exec("set textfield false");
        // With textfield set to false, queryclick labels the toggle "expand query conditions".
        assertTrue(host.exec("op queryclick").startsWith("label labelap: 展开查询条件"));
    }

    /** 工程部 3 条计划、按时与逾期完成各 1：导出完成总数 2，按时、逾期完成率 33.33 %，完成率 66.67 % */
    @Test
    void exportHasTotalAndRates() throws Exception {
        host.exec("set begintime 2025-01-15");
        host.exec("op querydata");
        // The first transcript line is the download URL; TempFileCache resolves it to the file
        // written by the export.
        String url = host.exec("op export").split("\n")[0].substring("download: ".length());
        try (XSSFWorkbook book = new XSSFWorkbook(TempFileCache.path(url).toFile())) {
            Row row = book.getSheetAt(0).getRow(1);
            // getRow(1) is zero-based, so it is the second sheet row. Cell 4 is numeric and prints
            // as 2.0, while the rate cells print already formatted with a percent sign.
            assertEquals("2.0 33.33% 33.33% 66.67%", row.getCell(4) + " " + row.getCell(6) + " " + row.getCell(7) + " " + row.getCell(8));
        }
    }

    @Test
    void cellAndChartOpenDepartmentsTaskList() {
        host.exec("set begintime 2025-01-15");
        host.exec("op querydata");
        // Row 0 of the grid is engineering, so its overdue cell opens the task list filtered to
        // plan 701 and org 102.
        assertTrue(host.exec("link overtimenotend 0").matches("showForm placs_tasklist .*completionStatus=OVERDUE, deptplanId=701, .*orgId=102\\}"));
        // back returns to the report so that the next command targets it rather than the opened
        // task list.
        host.exec("back");
        assertTrue(host.exec("chart histogramchartap 设计部 按时完成").matches("showForm placs_tasklist .*completionStatus=ONTIMECOMPLETE, deptplanId=702, .*orgId=103\\}"));
        host.exec("back");
        // Clicking a bar of the completion-rate series opens nothing, so the transcript is empty.
        assertEquals("", host.exec("chart histogramchartap 设计部 完成率（%）"));
    }
}
