/*
 * Exercises the personal plan bill form through Host commands over a 2026 working calendar for org
 * 100 and the personplan.json data. setUp loads the calendar before the plan data and then sets
 * user 1 and org 101. Tests either open a new plan and set org, cycle and start time in that
 * order, or reopen plan 602 through open602, which runs further commands and returns only the last
 * transcript. Row commands take a trailing row index, and rows reads an entry collection straight
 * from the model, so assertions can check order, parent ids and leaf flags after each operation.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;
import standin.Store;

/**
 * 个人计划：集团 100 下华南 101（其下深圳 103）、华北 102，2026 年集团工作日历；张三 1 主持华南；
 * 计划 601 为 3 月月计划，602 为 2026 年计划（编写周报 7001 下有整理材料 7002，引入的主体结构施工 7003）。
 */
class PersonPlanBillEditPluginTest {

    /**
     * Each test instance gets its own host, because JUnit creates a new instance per test method
     * by default.
     */
    private final Host host = new Host();

    /**
     * The method is static so the task form test can load the same data.
     */
    static String data() {
        try (Scanner in = new Scanner(PersonPlanBillEditPluginTest.class.getResourceAsStream("personplan.json"), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // resource as one UTF-8 string.
            return in.useDelimiter("\\A").next();
        }
    }

    @BeforeEach
    void setUp() {
        // The calendar is loaded before the plan data that depends on it.
        host.data(new WorkCalendarData().calendar(90, "org", 100, 2026).json());
        host.data(data());
        host.exec("user 1");
        host.exec("org 101");
    }

    /**
     * Earlier outputs are discarded, so a test sees only the transcript of the last command and
     * reads any other effects from the model.
     */
    private String open602(String... commands) {
        host.exec("open placs_personplan pk=602");
        String out = "";
        for (String command : commands) {
            out = host.exec(command);
        }
        return out;
    }

    private DynamicObjectCollection rows(String entry) {
        return host.model().getEntryEntity(entry);
    }

    @Test
    void newPlanTakesCreatorAsModifier() {
        host.exec("open placs_personplan status=addnew");
        // The new plan's modifier is user 1, the user set in setUp.
        assertEquals("modifier = 1", host.exec("show modifier"));
    }

    @Test
    void openPreparesLevelsColoursLocksAndTitle() {
        String out = host.exec("open placs_personplan pk=602");
        // Opening 602 warns that the plan of an imported task has changed.
        assertTrue(out.contains("tip: 引入任务的计划已做调整，如需同步，需手动调整个人计划。"));
        assertTrue(out.contains("visible level_2: true\nvisible level_3: false"));
        // Row 0 is coloured red and row 2 green, while row 1 has no colour.
        assertTrue(out.contains("tasktimepctx[0] fore=#FF0000, tasktimepctx[1], tasktimepctx[2] fore=#00DD2C]"));
        // Only row 2, the imported 7003, locks its task name.
        assertTrue(out.contains("enable taskname[2]: false") && !out.contains("enable taskname[0]"));
        assertTrue(out.contains("text totaltabpageap: 全部【3】"));
    }

    @Test
    void levelLabelExpandsToItsLevel() {
        // Clicking level_2 prints one grid action per row: rows 0 and 2 expand and row 1, the
        // level-2 child 7002, collapses.
        assertEquals("grid entryentity: expand 0\ngrid entryentity: collapse 1\ngrid entryentity: expand 2",
                open602("click level_2"));
    }

    @Test
    void roleTabsCopyResponsibleAndAssistedRows() {
        assertTrue(open602("tab zhuzetabpageap").contains("text zhuzetabpageap: 主责【2】"));
        assertTrue(host.exec("tab xiebantabpageap").contains("text xiebantabpageap: 协办【1】"));
        // Switching to the assisted tab fills entryentity2, whose first row copies the name of
        // 7002.
        assertEquals("整理材料", rows("entryentity2").get(0).getString("asstaskname"));
    }

    @Test
    void cycleChangeRecomputesRangeOrConfirmsClearing() {
        host.exec("open placs_personplan status=addnew");
        host.exec("set org 102");
        host.exec("set planningcycle YEAR");
        // A YEAR cycle starting 2026-05-10 ends at 2026-12-31 23:59:59, the last second of that
        // year.
        assertTrue(host.exec("set planstarttime 2026-05-10").contains("value timerangeenddate: 2026-12-31 23:59:59"));
        host.exec("set planningcycle QUART");
        // Switching to QUART recomputes the start as 2026-04-01, the first day of the quarter that
        // contains May 10.
        assertEquals("2026-04-01", Host.text(host.model().getValue("timerangestartdate")));
        host.exec("set planningcycle MONTH");
        // Going from MONTH to WEEK would clear all entries, so the form asks first; answering no
        // keeps MONTH.
        assertTrue(host.exec("set planningcycle WEEK").contains("confirm changedeleteTaskConfirm: 改变计划周期会清空分录所有任务，是否继续？"));
        host.exec("answer no");
        assertEquals("MONTH", host.model().getValue("planningcycle"));
        host.exec("set planstarttime 2026-03-16");
        host.exec("answer yes");
        // With MONTH kept, a start of 2026-03-16 gives a range that starts on 2026-03-01, the
        // first day of that month.
        assertEquals("2026-03-01", Host.text(host.model().getValue("timerangestartdate")));
    }

    @Test
    void monthPlanPullsMyOpenTasks() {
        host.exec("open placs_personplan status=addnew");
        host.exec("set org 102");
        host.exec("set planningcycle MONTH");
        host.exec("set planstarttime 2026-05-06");
        // A month plan in org 102 starting 2026-05-06 fills its entries with the user's open tasks
        // in this relationtask order.
        assertEquals("[512, 502, 503, 506, 7101, 7102]", Host.text(rows("entryentity").stream().map(r -> r.get("relationtask")).collect(Collectors.toList())));
        assertEquals(true, host.exec("row entryentity 0").contains("visible viewtaskdetail: true"));
    }

    @Test
    void secondPlanForSamePeriodIsRefused() {
        host.exec("open placs_personplan status=addnew");
        host.exec("set org 101");
        host.exec("set planningcycle MONTH");
        // Plan 601 already covers March, so a month plan starting 2026-03-05 is refused and its
        // start time set back to null.
        assertTrue(host.exec("set planstarttime 2026-03-05").contains("tip: 该组织在该时间段已存在个人计划，无法重复制定。\nvalue planstarttime: null"));
    }

    @Test
    void responsibleTakesMainDeptAndMustDifferFromCoWorkers() {
        // Person 3 on row 1 brings dept 102 into the row's responsible dept.
        assertEquals("value respersontx[1]: 3\nvalue resdepttx[1]: 102", open602("set respersontx 3 1"));
        // A co-worker equal to the responsible person throws a business exception; person 4 is
        // accepted and brings dept [102].
        assertTrue(host.exec("set multicooperationperson 3 1").contains("exception: KDBizException: 协办人不能和责任人是同一个人，请重新选择。"));
        assertTrue(host.exec("set multicooperationperson 4 1").endsWith("value multicooperationdept[1]: [102]"));
    }

    @Test
    void rowPickersAreFiltered() {
        open602("set respersontx 3 1", "set multicooperationperson 4 1");
        // Each picker filter is built from the row's current people: the responsible picker
        // excludes co-worker 4, and the co-worker picker excludes responsible 3.
        assertEquals("f7 respersontx: [id in (3,4) AND id not in (4)] -> [3]", host.exec("f7 respersontx 1"));
        assertEquals("f7 resdepttx: [id in (103)] -> [103]", host.exec("f7 resdepttx 1"));
        assertEquals("f7 multicooperationperson: [id in (3,4) AND id != 3] -> [4]", host.exec("f7 multicooperationperson 1"));
        assertEquals("f7 multicooperationdept: [id in (102)] -> [102]", host.exec("f7 multicooperationdept 1"));
        // Row 0's task type picker excludes type 22.
        assertEquals("f7 tasktypetx: [id not in (22)] -> [21]", host.exec("f7 tasktypetx 0"));
    }

    @Test
    void rowScheduleEditsFollowCalendarAndChecks() {
        // A new end date on child row 1 is also written to its parent row 0, whose duration then
        // becomes 7.
        assertTrue(open602("row entryentity 1", "set taskendtimetx 2026-02-10 1").contains("value taskendtimetx[0]: 2026-02-10"));
        assertEquals("7", Host.text(host.model().getValue("taskabstractdate", 0)));
        assertTrue(host.exec("set taskabstractdate 0 1").endsWith("tip: 绝对工期需要大于0。"));
        // A duration of 3 moves row 1's end to 2026-02-04, counted on the calendar from its start.
        host.exec("set taskabstractdate 3 1");
        assertEquals("2026-02-04", Host.text(host.model().getValue("taskendtimetx", 1)));
        // Setting the target date recomputes row 1's time percentage to 12.
        assertTrue(host.exec("set taskmubiaotx 2026-02-20 1").contains("value tasktimepctx[1]: 12"));
        assertTrue(host.exec("set taskstarttimetx 2026-07-01 1").endsWith("message: 任务计划开始时间应晚于任务计划完成时间。"));
        // Plan 601 covers March, so a new row set to 2026-05-04 through 2026-05-08 has no overlap
        // and is reported by its 1-based row number once both dates are set.
        host.exec("open placs_personplan pk=601");
        host.exec("op newentry");
        host.exec("set taskstarttimetx 2026-05-04 0");
        assertTrue(host.exec("set taskendtimetx 2026-05-08 0").contains("error: “任务清单”第1行：任务的时间跨度与个人计划的时间范围无交集，请调整任务时间跨度。"));
    }

    @Test
    void transactionTypeDrivesDeliverablePanels() {
        // Transaction type 32 alone hides advconap1, and adding 31 shows it again.
        assertTrue(open602("row entryentity 0", "set transactiontype 32 0").contains("visible advconap1: false"));
        assertTrue(host.exec("set transactiontype 31,32 0").contains("visible advconap1: true"));
        // The imported row 2 disables advconap2.
        assertTrue(host.exec("row entryentity 2").contains("enable advconap2: false"));
    }

    @Test
    void newTopLevelTaskHasDefaults() {
        // A new top-level row at index 3 gets task type 21, plan type 11 and user 1 as its
        // responsible person.
        assertTrue(open602("op newentry").contains("value tasktypetx[3]: 21\nvalue belongplantype[3]: 11"));
        assertEquals("1", Host.text(host.model().getValue("respersontx", 3)));
    }

    @Test
    void childTaskGoesUnderOneOwnLeafRow() {
        // Adding a child needs exactly one selected row.
        assertTrue(open602("row entryentity 0,1", "op insertlowerentry").startsWith("message: 请选择一条记录进行子级新增。"));
        // Row 2 maps to a non-leaf node in its source plan, so no child task can be added under
        // it.
        assertTrue(open602("row entryentity 2", "op insertlowerentry").startsWith("tip: 当前节点在对应计划编制中为非明细节点，无法新增下级任务。"));
        host.exec("row entryentity 1");
        // A child of row 1 (7002) is inserted at index 2 with level 3 and pid 7002, and row 1
        // stops being a leaf.
        assertTrue(host.exec("op insertlowerentry").contains("value isleaf[1]: false\nvalue level[2]: 3"));
        assertEquals(7002L, rows("entryentity").get(2).getLong("pid"));
    }

    @Test
    void taskReportedCompleteTakesNoChild() {
        // 汇报把任务做到 100%，计划打开时行即任务
        Store.find("placs_task", 7002L).set("percent", 100);
        assertTrue(open602("row entryentity 1", "op insertlowerentry").startsWith("message: 任务已完成，不允许新增子级。"));
    }

    @Test
    void deleteChecksReportsAndConfirms() {
        assertTrue(open602("op deleteentry").startsWith("message: 请选择要删除的行。"));
        host.exec("row entryentity 0");
        // Row 0 has a reported task, so it cannot be deleted.
        assertTrue(host.exec("op deleteentry").startsWith("tip: 任务清单分录第1行，存在已经汇报的任务，不能删除该任务。"));
        host.exec("row entryentity 1");
        assertTrue(host.exec("op deleteentry").startsWith("confirm deleteTaskConfirm: 确认删除？"));
        host.exec("answer yes");
        assertEquals(2, rows("entryentity").size());
        // Deleting row 1 removes 7001's only child, so 7001 becomes a leaf again.
        assertEquals(true, rows("entryentity").get(0).getBoolean("isleaf"));
        // The test reruns the month pull, which leaves auto-imported row 0 selected; a month or
        // week plan refuses to delete it.
        monthPlanPullsMyOpenTasks();
        assertTrue(host.exec("op deleteentry").startsWith("message: 编制月度或周计划时，不允许删除自动引入的项目任务。"));
    }

    @Test
    void deleteConfirmedTakesTheChildrenAlong() {
        // A new top row 3 gets a child at index 4; deleting row 3 asks about its children, and
        // answering yes removes both rows, leaving 3.
        open602("op newentry", "row entryentity 3", "op insertlowerentry", "row entryentity 3");
        assertTrue(host.exec("op deleteentry").startsWith("confirm deleteTaskConfirm: 删除该任务的同时将删除子任务，是否继续？"));
        host.exec("answer yes");
        assertEquals(3, rows("entryentity").size());
    }

    @Test
    void deleteChecksReportsOfOwnSubtreeOnly() {
        // 编写周报下新增第 3 行（其下第 4 行），其后同级的第 5 行有汇报
        open602("row entryentity 0", "op insertlowerentry", "row entryentity 2", "op insertlowerentry", "row entryentity 0",
                "op insertlowerentry");
        // The report is attached to the generated pk of the row at index 4, a later sibling, so
        // deleting index 2 must ignore it and reach the children confirmation.
        host.data("{\"placs_taskreport\": [{\"id\": 804, \"task\": " + rows("entryentity").get(4).getPkValue() + "}]}");
        host.exec("row entryentity 2");
        assertTrue(host.exec("op deleteentry").startsWith("confirm deleteTaskConfirm: 删除该任务的同时将删除子任务，是否继续？"));
    }

    @Test
    void deptTasksImportUnderTheirRelatedRows() {
        host.exec("open placs_personplan status=addnew");
        host.exec("set org 102");
        // A new plan without a time range cannot import dept tasks.
        assertTrue(host.exec("op importdeptplan").startsWith("message: 请先选择时间范围。"));
        assertTrue(open602("op importdeptplan").contains("showForm placs_importpersontask status=EDIT callback=importdeptplan"));
        // The returned selection saves the plan.
        assertTrue(host.exec("return [{\"taskid\": \"502\"}, {\"taskid\": \"503\"}]").contains("done: save"));
        // Task 503 lands at index 3 under 7003, and the entry grows to 5 rows.
        assertEquals(7003L, rows("entryentity").get(3).getLong("pid"));
        assertEquals(5, rows("entryentity").size());
    }

    @Test
    void deptTasksImportKeepsOwnRowsUnderTheirParents() {
        open602("op importdeptplan", "return [{\"taskid\": \"502\"}]");
        // Importing 502 alone puts it at index 1 under 7001, and row 0 stays a non-leaf.
        assertEquals(7001L, rows("entryentity").get(1).getLong("pid"));
        assertEquals(false, rows("entryentity").get(0).getBoolean("isleaf"));
    }

    @Test
    void projectTasksAppend() {
        // The picker receives taskIds=[501], the project task already related to row 2.
        assertTrue(open602("op importprojectplan").contains("taskIds=[501]"));
        host.exec("return [\"501\", \"502\"]");
        // Rows without a related task are shown by pk, so 7001 and 7002 appear first, then the
        // existing 501 row and the two appended imports.
        assertEquals("[7001, 7002, 501, 501, 502]", Host.text(rows("entryentity").stream()
                .map(r -> r.get("relationtask") == null ? r.getPkValue() : r.get("relationtask")).collect(Collectors.toList())));
        // The appended 502 row is parented to the newly appended 501 row, not to the existing one.
        assertEquals(rows("entryentity").get(3).getPkValue(), rows("entryentity").get(4).get("pid"));
    }

    @Test
    void projectTaskImportCopiesReferenceAttachments() {
        host.data("{\"bd_attachment\": [{\"id\": 951}], \"placs_task\": [{\"id\": 502, \"taskreferdocentry\": [{\"attachment\": [951]}]}]}");
        open602("op importprojectplan", "return [\"502\"]");
        // Attachment 951 on task 502's reference documents is copied into the imported row's
        // taskreferdocentry.
        assertEquals(951L, rows("entryentity").get(3).getDynamicObjectCollection("taskreferdocentry").get(0)
                .getDynamicObjectCollection("attachment").get(0).get("fbasedataid_id"));
    }

    @Test
    void calendarViewSavesShowsMyTasksAndRefreshesOwnRows() {
        String out = open602("op calendarview");
        // The calendar view saves the plan first and opens in edit mode with the user's tasks.
        assertTrue(out.startsWith("done: save\nshowForm placs_calendarview status=EDIT callback=calendarview params={canedit=1"));
        assertTrue(out.contains("taskname=整理材料"));
        Store.find("placs_task", 7001L).set("name", "编写周报（日历中改）");
        // After the calendar view returns, rows refresh from their tasks, so the name changed in
        // the store shows up.
        host.exec("return null");
        assertEquals("编写周报（日历中改）", rows("entryentity").get(0).getString("taskname"));
    }

    @Test
    void calendarViewMatchesWholeCoWorkerIds() {
        host.data("{\"bos_user\": [{\"id\": 11, \"number\": \"sun\", \"name\": \"孙七\", \"entryentity\": [{\"dpt\": 103}]}]}");
        open602("set multicooperationperson 11 1");
        String out = host.exec("op calendarview");
        // User 11 as co-worker on row 1 must not count as user 1, so 7002 drops out of the
        // calendar list while 7001 stays.
        assertTrue(out.contains("taskname=编写周报") && !out.contains("taskname=整理材料"));
        // 关闭后行从任务刷新，合作人仍在（保存写进了任务）
        host.exec("return null");
        assertEquals(11L, rows("entryentity").get(1).getDynamicObjectCollection("multicooperationperson").get(0).get("fbasedataid_id"));
    }

    @Test
    void viewTaskDetailNeedsOneSavedRow() {
        // The checks apply in order: no row, several rows, an unsaved row; only a saved row opens
        // its task in view mode.
        assertTrue(open602("op viewtaskdetail").startsWith("tip: 请选择要执行的任务行。"));
        host.exec("row entryentity 0,1");
        assertTrue(host.exec("op viewtaskdetail").startsWith("tip: 不支持批量选择，请选择一行数据。"));
        host.exec("op newentry");
        host.exec("row entryentity 3");
        assertTrue(host.exec("op viewtaskdetail").startsWith("tip: 任务尚未保存。"));
        host.exec("row entryentity 0");
        assertTrue(host.exec("op viewtaskdetail").startsWith("showForm placs_reporttaskview status=VIEW pk=7001"));
    }

    @Test
    void addedRowSavedOpensAsTask() {
        open602("op newentry", "set taskname 新任务 3", "op save");
        host.exec("open placs_personplan pk=602");
        host.exec("row entryentity 3");
        Object pk = rows("entryentity").get(3).getPkValue();
        // Once saved and reopened, the added row has a pk and opens as a task.
        assertTrue(host.exec("op viewtaskdetail").startsWith("showForm placs_reporttaskview status=VIEW pk=" + pk));
    }

    @Test
    void submitNeedsSavedPlan() {
        host.exec("open placs_personplan status=addnew");
        host.exec("set org 101");
        // Submitting an unsaved new plan throws a business exception; submitting saved plan 602
        // sets its status to B.
        assertTrue(host.exec("op submit").contains("exception: KDBizException: 单据尚未保存，请先保存单据。"));
        open602("op submit");
        assertEquals("B", host.model().getValue("billstatus"));
    }
}
