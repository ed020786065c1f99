/*
 * Tests the project plan reach-rate report: per-project counts of on-time, late and unfinished
 * tasks and a completion rate for a period, shown in a chart and a detail grid. Each test starts
 * with org 101 and January 2025 already set, and queries run only on querydata or refreshdata.
 * Opening from the master plan queries at once. The tests also check the Excel export read back
 * with POI, the query-panel caption, drill-through to task lists, and the org-, project- and
 * group-bound lookups.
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
 * 项目计划达成率：从主项计划打开即查询、按期间查询、导出、展开收起查询条件、穿透到任务、项目与任务来源的查找过滤。
 */
class ProPlanReachRatePluginTest {

    /** 华南 101 下项目 500（住宅类）、501；2025 年 1 月的任务：500 按时完成、逾期完成、逾期未完成、进行中各一，501 按时完成一条 */
    static final String DATA = "{\"bd_projectkind\": [{\"id\": 31}, {\"id\": 32}], \"bos_org\": [{\"id\": 100, \"name\": \"集团\"}, {\"id\": 101, \"name\": \"华南公司\"}],"
        + "\"bd_project\": [{\"id\": 500, \"name\": \"深圳湾项目\", \"org\": 101, \"useorg\": 101, \"group\": 31, \"status\": \"C\", \"enable\": \"1\"},"
        + " {\"id\": 501, \"name\": \"前海项目\", \"org\": 101, \"useorg\": 101, \"status\": \"C\", \"enable\": \"1\"}],"
        + "\"placs_tasksource\": [{\"id\": 41, \"number\": \"MASTERPLAN_S\", \"group\": 0}, {\"id\": 42, \"number\": \"SP1\", \"group\": 31},"
        + " {\"id\": 43, \"number\": \"SP2\", \"group\": 32}],"
        + "\"placs_task\": [" + task(601, 500, "01-03", "ONTIMECOMPLETE") + "," + task(602, 500, "01-05", "OVERDUECOMPLETE") + ","
        + task(603, 500, "01-08", "OVERDUE") + "," + task(604, 500, "01-20", "PROGRESSING") + "," + task(605, 501, "01-09", "ONTIMECOMPLETE") + ","
        + task(606, 501, "02-09", "OVERDUE") + "]}";

    private final Host host = new Host();

    /**
     * Only the fields the counts need are set: project, planned end in 2025, completion status,
     * and the latest and status C flags.
     */
    static String task(int id, int project, String planEnd, String status) {
        return "{\"id\": " + id + ", \"project\": " + project + ", \"planendtime\": \"2025-" + planEnd + "\", \"completionstatus\": \"" + status
            + "\", \"islatest\": true, \"status\": \"C\"}";
    }

    @BeforeEach
    void open() {
        // Tests reuse this host, so each one starts from these settings and issues its own query.
        host.data(DATA);
        host.exec("open placs_proplanreachrate");
        host.exec("set orgs 101");
        host.exec("set daterange_startdate 2025-01-01");
        host.exec("set daterange_enddate 2025-01-31");
    }

    @Test
    void openFromMasterPlanQueriesItsProjects() {
        String out = host.exec("open placs_proplanreachrate param.source=masterplan param.orgId=[101] param.proId=[501]");
        // Project 501 counts 605 as on time and 606 as overdue and unfinished, so the rate is 1 of
        // 2, 50%; the x axis is padded with empty names to eight slots.
        assertTrue(out.contains("chart histogramchartap: x=[前海项目, , , , , , , ]; 按时完成=[1]; 逾期完成=[0]; 逾期未完成=[1]; 完成率（%）=[50.0000]"), out);
    }

    @Test
    void queryCountsEachProjectsTasksInPeriod() {
        String out = host.exec("op querydata");
        // In January, 500 has 601 on time, 602 late, 603 overdue and 604 in progress, so (1+1)/4 =
        // 50%; 501 has only 605, since 606 is due in February, giving 100%.
        assertTrue(out.contains("按时完成=[1, 1]; 逾期完成=[1, 0]; 逾期未完成=[1, 0]; 完成率（%）=[50.0000, 100.0000]"), out);
        // The in-progress 604 still counts toward the four planned.
        assertEquals(4, host.model().getValue("planend", 0));
        host.exec("set daterange_startdate 2024-01-01");
        host.exec("set daterange_enddate 2024-01-31");
        // January 2024 has no tasks, so refresh answers with a tip.
        assertTrue(host.exec("op refreshdata").startsWith("tip: 没有符合条件的数据，请切换条件查询。"));
    }

    @Test
    void exportDownloadsDetail() {
        host.exec("op querydata");
        String out = host.exec("op export");
        assertTrue(out.matches("(?s)download: .*项目计划达成率-数据明细\\.xlsx\nsuccess: 导出成功。.*"), out);
    }

    /** 深圳湾项目 4 条计划、按时与逾期完成各 1：导出完成总数 2，按时、逾期完成率 25 %，完成率 50 % */
    @Test
    void exportHasTotalAndRates() throws Exception {
        host.exec("op querydata");
        // The download URL is the first output line with the "download: " prefix removed, and it
        // is resolved through TempFileCache to a file POI can open.
        String url = host.exec("op export").split("\n")[0].substring("download: ".length());
        try (XSSFWorkbook book = new XSSFWorkbook(TempFileCache.path(url).toFile())) {
            Row row = book.getSheetAt(0).getRow(1);
            // Row 1 is 深圳湾项目: 2 completed (a numeric cell printing 2.0), 1/4 = 25% on time, 1/4 =
            // 25% late and 2/4 = 50% completed.
            assertEquals("2.0 25% 25% 50%", row.getCell(4) + " " + row.getCell(6) + " " + row.getCell(7) + " " + row.getCell(8));
        }
    }

    @Test
    void queryClickTogglesCaption() {
        host.exec("set textfield false");
        // With textfield false, each click flips the caption between expand and collapse.
        assertTrue(host.exec("op queryclick").startsWith("label labelap: 展开查询条件"));
        assertTrue(host.exec("op queryclick").startsWith("label labelap: 收起查询条件"));
    }

    @Test
    void cellAndChartOpenProjectsTaskList() {
        host.exec("op querydata");
        assertTrue(host.exec("link overtimenotend 0").matches("showForm placs_tasklist .*completionStatus=OVERDUE, projectId=500.*"));
        host.exec("back");
        assertTrue(host.exec("chart histogramchartap 深圳湾项目 逾期完成").matches("showForm placs_tasklist .*completionStatus=OVERDUECOMPLETE, projectId=500.*"));
        host.exec("back");
        // The rate series opens nothing, and a series name that matches no status gets a tip.
        assertEquals("", host.exec("chart histogramchartap 深圳湾项目 完成率（%）"));
        assertEquals("tip: 图块状态与系统任务状态不匹配，请联系管理员。", host.exec("chart histogramchartap 深圳湾项目 其他"));
    }

    @Test
    void lookupsFollowChosenOrgsAndProjects() {
        assertEquals("f7 projects: [org in (101)] -> [500, 501]", host.exec("f7 projects"));
        assertTrue(host.exec("f7 tasksource").endsWith("-> [41, 42, 43]"));
        host.exec("set projects 500");
        // Project 500 is in group 31, so source 43 of group 32 drops out while 41 of group 0 and
        // 42 of group 31 stay.
        assertTrue(host.exec("f7 tasksource").endsWith("-> [41, 42]"));
    }
}
