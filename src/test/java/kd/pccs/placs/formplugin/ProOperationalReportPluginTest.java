/*
 * Exercises the project operation report, which is filled once a project and a report cycle are
 * set. Filling draws pie and bar charts, key-node, this-cycle, next-cycle and per-major-type
 * detail tables, and the bill name. Every test shares the same task data and runs as user 1 in org
 * 101. Changing the report type from monthly to weekly recalculates the report. The tests also
 * cover how saving assigns bill numbers, how duplicate reports for a cycle are refused, how the
 * key-node strip scrolls, and how links and chart clicks open task views or a task list.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/**
 * 项目运营月周报：按传入项目新建、重开已存报告、改类型/周期重算、重复校验与提交默认组织、关键节点翻页、打开任务、穿透到任务清单、项目过滤。
 */
class ProOperationalReportPluginTest {

    /**
     * Id of the task type named 关键节点 in the data; tasks built with type 61 are ordinary 工作 tasks.
     */
    private static final long CRUX = 681750946157443072L;

    private final Host host = new Host();

    /** 项目 500：关键节点 601（2 月按时完成）、602（3 月逾期未完成），3 月的景观专项任务 603（进行中）、样板区 604（逾期完成），4 月关键节点 605，2 月逾期未完成 606；项目 501 有 12 个关键节点 */
    @BeforeEach
    void data() {
        // The last argument of task() sets both belongplantype and majortype: 21 is the main plan
        // and 22 is the landscape special plan.
        StringBuilder tasks = new StringBuilder(task(601, 500, CRUX, "02-20", "ONTIMECOMPLETE", 21) + "," + task(602, 500, CRUX, "03-08", "OVERDUE", 21)
            + "," + task(603, 500, 61, "03-15", "PROGRESSING", 22) + "," + task(604, 500, 61, "03-09", "OVERDUECOMPLETE", 21) + ","
            + task(605, 500, CRUX, "04-20", "UNSTART", 21) + "," + task(606, 500, 61, "02-25", "OVERDUE", 21));
        // Twelve key nodes 700 to 711 for project 501, due March 10 to 21, more than the strip
        // shows at once.
        for (int i = 0; i < 12; i++) {
            tasks.append(',').append(task(700 + i, 501, CRUX, "03-" + (10 + i), "UNSTART", 21));
        }
        // Special plan 851 is audited (billstatus C) for project 500 with major type 22, which is
        // the type the detail table is expected to show.
        host.data("{\"bos_user\": [{\"id\": 1, \"name\": \"张三\"}], \"bos_org\": [{\"id\": 101}, {\"id\": 102, \"name\": \"工程部\"}],"
            + "\"bd_project\": [{\"id\": 500, \"name\": \"深圳湾项目\", \"useorg\": 101}, {\"id\": 501, \"useorg\": 102}],"
            + "\"placs_majortype\": [{\"id\": 21, \"plantype\": \"1\", \"name\": \"主项计划\"}, {\"id\": 22, \"plantype\": \"2\", \"name\": \"景观专项\"}],"
            + "\"placs_tasktype\": [{\"id\": " + CRUX + ", \"name\": \"关键节点\"}, {\"id\": 61, \"name\": \"工作\"}],"
            + "\"placs_controllevel\": [{\"id\": 51, \"name\": \"一级\"}], \"placs_specialplan\": [{\"id\": 851, \"project\": 500, \"majortype\": 22, \"billstatus\": \"C\"}],"
            + "\"placs_task\": [" + tasks + "]}");
        host.exec("user 1");
        host.exec("org 101");
    }

    /**
     * Every task is latest with status C, planned from 2025-02-01, at control level 51, with
     * person 1 and dept 102; taskseq equals the id, and only 602 carries a RED risk colour.
     */
    private static String task(int id, int project, long type, String end, String status, int planType) {
        return "{\"id\": " + id + ", \"name\": \"任务" + id + "\", \"project\": " + project + ", \"tasktype\": " + type + ", \"planstarttime\": \"2025-02-01\","
            + " \"planendtime\": \"2025-" + end + "\", \"completionstatus\": \"" + status + "\", \"belongplantype\": " + planType + ", \"majortype\": " + planType
            + ", \"controllevel\": 51, \"responsibleperson\": 1, \"responsibledept\": 102, \"islatest\": true, \"status\": \"C\", \"version\": 1, \"taskseq\": " + id
            + (id == 602 ? ", \"riskcolor\": \"RED\"" : "") + "}";
    }

    /** 新报告：周期 2025-03-12，再选项目 */
    private String report(int project) {
        host.exec("open placs_prooperationreport");
        // The cycle is set before the project, so setting the project triggers the fill and its
        // output is returned.
        host.exec("set reportcycle 2025-03-12");
        return host.exec("set project " + project);
    }

    @Test
    void newReportForPassedProjectIsFilled() {
        String out = host.exec("open placs_prooperationreport param.projectId=500");
        assertTrue(out.contains("visible tipap: false"), out);
        // Project 500 has exactly three key nodes: 601, 602 and 605.
        assertEquals(3, host.model().getEntryEntity("cruxnodeentry").size());
    }

    @Test
    void projectAndCycleBuildChartsAndTables() {
        String out = report(500);
        // Tasks due in March 2025 are 602 (overdue), 603 (in progress) and 604 (completed late),
        // which gives three planned with one of each.
        assertTrue(out.contains("chart thismonthpiechart 本月执行占比: 计划完成 (3) 条=[进行中=1, 逾期完成=1, 逾期未完成=1]"), out);
        // Due by the end of March are 601, 602, 603, 604 and 606, so five are planned; only 601
        // and 604 are finished, so two are actually completed.
        assertTrue(out.contains("chart totalbarchart 累计完成数: x=[一级]; 计划完成数=[5]; 实际完成数=[2]"), out);
        assertEquals(5, host.model().getEntryEntity("thiscyctaskentry").size());
        // Only 605, due in April, falls in the next cycle.
        assertEquals(1, host.model().getEntryEntity("nextcyctaskentry").size());
        assertEquals(22L, host.model().getEntryEntity("datadetailentry").get(0).getDynamicObject("majortype").getPkValue());
        assertEquals("深圳湾项目月报2025-03", host.model().getValue("billname"));
        // In weekly mode the test expects week 3 for 2025-03-12 and the caption 本周任务.
        assertTrue(host.exec("set reporttype 02").contains("metadata thiscycleap: {text=本周任务}"));
        assertEquals("深圳湾项目周报2025-03第3周", host.model().getValue("billname"));
    }

    /** 景观专项再有 3 月 5 日按时完成的 607、2 月逾期未完成的 608：明细按专业累加，后一条任务不清零前面的数；周报的本期是本周 */
    @Test
    void dataDetailAddsUpTasksOfOneMajorType() {
        host.data("{\"placs_task\": [" + task(607, 500, 61, "03-05", "ONTIMECOMPLETE", 22) + "," + task(608, 500, 61, "02-06", "OVERDUE", 22) + "]}");
        report(500);
        // For type 22 the running totals count 603, 607 and 608 as planned, 607 as on time and 608
        // as overdue and unfinished; this month counts 603 and 607 as planned and 607 as on time,
        // giving 3 1 1 2 1.
        assertEquals("3 1 1 2 1 ", detailCounts());
        host.exec("set reporttype 02");
        // Only 603, due on the 15th, falls in the week, so the this-period counts become 1 and 0
        // while the running totals keep 3 1 1.
        assertEquals("3 1 1 1 0 ", detailCounts());
    }

    /** 4 月关键节点 609 有协办人吴工、郑工和协办部门成本合约部：关键节点和下周期任务都列出其名 */
    @Test
    void keyNodeAndNextCycleListCooperators() {
        host.data("{\"bos_user\": [{\"id\": 2, \"name\": \"吴工\"}, {\"id\": 3, \"name\": \"郑工\"}], \"bos_org\": [{\"id\": 103, \"name\": \"成本合约部\"}],"
            + "\"placs_task\": [" + task(609, 500, CRUX, "04-10", "UNSTART", 21).replace("}", ", \"multicooperationperson\": [2, 3], \"multicooperationdept\": [103]}") + "]}");
        report(500);
        String crux = host.exec("show cruxnodeentry");
        assertTrue(crux.contains("cruxcooperationperson=吴工;郑工, cruxcooperationdept=成本合约部"), crux);
        String next = host.exec("show nextcyctaskentry");
        assertTrue(next.contains("nextcooperationperson=吴工;郑工"), next);
    }

    private String detailCounts() {
        StringBuilder counts = new StringBuilder();
        // Cells of the first detail row, in order: running planned, running on time, running
        // overdue unfinished, this-period planned, and this-period on time.
        for (String key : new String[] {"entrytotalplanend", "entrytotalontimeend", "entrytotalovertimenotend", "entryplanend", "entryontimeend"}) {
            counts.append(host.model().getValue(key, 0)).append(' ');
        }
        return counts.toString();
    }

    @Test
    void savedReportRedrawsFromStoredData() {
        report(500);
        host.exec("op save");
        // Reopening by pk must redraw the report from the saved rows; #FF585A is what the test
        // expects for 602's RED risk.
        String out = host.exec("open placs_prooperationreport pk=" + host.model().getValue("id"));
        assertTrue(out.contains("chart thismonthpiechart 本月执行占比: 计划完成 (3) 条") && out.contains("label tasknamelabel1: 任务602")
            && out.contains("metadata colorap1: {bc=#FF585A}"), out);
        assertEquals(5, host.model().getValue("totalqty"));
        assertTrue(out.contains("style [cruxtaskname[0], cruxtaskname[1] back=#FD6C6A"), out);
        // The number is POR-, an eight-digit segment, and then sequence 1.
        assertTrue(String.valueOf(host.model().getValue("billno")).matches("POR-\\d{8}-1"), out);
    }

    /** 当天已存的报告是 2 号（1 号已删）：重开不改其编号，新报告取 3 号 */
    @Test
    void billnoKeptOnReopenAndNextAfterHighest() {
        report(500);
        host.exec("op save");
        Object id = host.model().getValue("id");
        // The prefix is the saved number with its trailing sequence 1 removed.
        String no = String.valueOf(host.model().getValue("billno")).replaceAll("1$", "");
        // Writing the number straight into the store makes 2 the highest number saved that day.
        Store.find("placs_prooperationreport", id).set("billno", no + "2");
        host.exec("open placs_prooperationreport pk=" + id);
        assertEquals(no + "2", host.model().getValue("billno"));
        report(501);
        // The new report takes one past the highest saved number, 2 + 1 = 3.
        assertEquals(no + "3", host.model().getValue("billno"));
    }

    @Test
    void duplicateReportRefusedAndSubmitDefaultsOrg() {
        report(500);
        host.exec("op save");
        // Choosing the same project and cycle warns as soon as the project is set, and a save
        // attempt is then cancelled.
        assertTrue(report(500).contains("tip: 该周期已存在项目运营报告，无法重复保存。"));
        assertEquals("tip: 该项目在该周期下，已经存在了一份项目运营报告，不能重复保存。\ncancelled: save", host.exec("op save"));
        host.exec("set reporttype 02");
        // In weekly mode the cycle differs, so submit goes through and fills org with the current
        // org 101.
        host.exec("op submit");
        assertEquals(101L, host.model().getDataEntity().getDynamicObject("org").getPkValue());
    }

    @Test
    void keyNodeStripScrolls() {
        report(501);
        // The strip shows ten labels: one step right shows 701 to 710 with 710 at label 9, a
        // second step reaches 711 and hides the right arrow, and one step left puts 701 back at
        // label 0.
        assertTrue(host.exec("op nextcruxnode").contains("label tasknamelabel9: 任务710"));
        assertTrue(host.exec("op nextcruxnode").contains("visible rightarrowap: false"));
        assertTrue(host.exec("op precruxnode").contains("label tasknamelabel0: 任务701"));
    }

    @Test
    void taskLinksOpenTaskView() {
        report(500);
        // Row 1 of the key nodes is 602 and row 1 of this cycle is 603, and both open in EDIT
        // status.
        assertTrue(host.exec("link cruxtaskname 1").startsWith("showForm placs_reporttaskview status=EDIT pk=602"));
        host.exec("back");
        assertTrue(host.exec("link thiscycletaskname 1").startsWith("showForm placs_reporttaskview status=EDIT pk=603"));
    }

    @Test
    void chartsAndDetailCellsOpenTheirTasks() {
        report(500);
        // The overdue-unfinished slice of the running pie lists 602 and 606 in a new task list.
        assertTrue(host.exec("chart totalpiechart 逾期未完成 计划完成 (5) 条").startsWith("showForm placs_tasklist status=ADDNEW params={taskIds=602,606,"));
        host.exec("back");
        assertTrue(host.exec("chart thismonthbarchart 一级 实际完成数").startsWith("showForm placs_tasklist status=ADDNEW params={taskIds=604,"));
        host.exec("back");
        // No March task was completed on time, so clicking that slice opens nothing.
        assertEquals("", host.exec("chart thismonthpiechart 按时完成 计划完成 (3) 条"));
        assertTrue(host.exec("link entryplanend 0").startsWith("showForm placs_tasklist status=ADDNEW params={taskIds=603,"));
    }

    @Test
    void projectLookupFollowsOrg() {
        host.exec("open placs_prooperationreport");
        host.exec("set org 102");
        // The project lookup is limited to the chosen org, so only project 501 remains.
        assertEquals("f7 project: [useorg = 102] -> [501]", host.exec("f7 project"));
    }
}
