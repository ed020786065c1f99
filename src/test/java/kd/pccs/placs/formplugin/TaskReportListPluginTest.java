/*
 * Drives the placs_reporttaskview list through Host text commands and compares the returned output
 * text exactly. Each test opens the list as user 1, selects rows by task id, runs an operation
 * key, and answers any confirm with "answer yes". It returns from child forms with "back" or
 * "return [...]". Persisted effects are then read back through Store.find. The expected strings
 * show both the messages and the order of outcomes, such as cancelled or done and then refresh.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/**
 * 任务汇总表：过滤选项、可见任务、进度与会议决议链接、汇报、批量标注完成、设置共享、责任与协办转交、导出校验
 */
class TaskReportListPluginTest {

    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets its own
     * freshly loaded Host.
     */
    private final Host host = TaskReportData.host(1);

    private String open() {
        return host.exec("list placs_reporttaskview");
    }

    /**
     * The selection is applied first and only the operation's output is returned. rows is a
     * comma-separated list of task ids, such as "10,13".
     */
    private String op(String rows, String key) {
        host.exec("select " + rows);
        return host.exec("op " + key);
    }

    @Test
    void filterOffersPermittedProjectsAndPlanTypes() {
        // Only project 700 is offered, and the F7 lookup is limited to id in (700). Filtering on
        // project 700 narrows the plan-type items to the three types 52, 51 and 41.
        assertEquals("filter project.name: items [700=滨江项目]\nfilter belongplantype.name: items [41=交办任务, 51=主计划, 52=个人计划, 41=交办任务]", open());
        assertEquals("f7 project.name: [id in (700)]", host.exec("f7 project.name"));
        assertEquals("filter belongplantype.name: items [52=个人计划, 51=主计划, 41=交办任务]", host.exec("filter project.id 700"));
    }

    @Test
    void listShowsVisibleLatestTasksOfPublishedPlansAndMeetings() {
        open();
        String rows = host.exec("show");
        // Exactly three rows are expected, in the order 10, 13, 15. Task 11, whose plan 802 is
        // CREATEING, and task 14, whose status is A, are among the tasks left out.
        assertEquals(3, rows.split("\n").length);
        assertTrue(rows.startsWith("row 0: id=10,") && rows.contains("row 1: id=13,") && rows.contains("row 2: id=15,"));
    }

    @Test
    void projectFromMasterPlanAndRoleAndColourFilters() {
        // The project parameter pre-filters the list, and the match with [^\n]* proves that task
        // 10 is the only row.
        host.exec("list placs_reporttaskview param.project=700");
        assertTrue(host.exec("show").matches("row 0: id=10, [^\n]*"));
        // Giving the filter no value clears the project filter before the other filters are tried.
        host.exec("filter project.id");
        // Logical value 2 yields no rows. Value 1 combined with riskcolor NOCOLOR keeps 10 and 15
        // and drops 13, whose riskcolor is RED.
        host.exec("filter logical 2");
        assertEquals("", host.exec("show"));
        host.exec("filter logical 1");
        host.exec("filter riskcolor NOCOLOR");
        String rows = host.exec("show");
        assertTrue(rows.startsWith("row 0: id=10,") && rows.contains("row 1: id=15,") && !rows.contains("id=13,"));
    }

    @Test
    void progressAndMeetingLinks() {
        open();
        // Row 0 is task 10, and its percent link opens latest audited report 201 read-only. Row 1
        // is task 13, which has no reports, so only a message appears.
        assertEquals("showForm placs_taskreport status=VIEW pk=201 params={viewPercent=10, taskId=10}",
                host.exec("link percent 0").split("\n")[0]);
        host.exec("back");
        assertEquals("message: 任务暂无汇报记录。", host.exec("link percent 1"));
        // The meeting count link reopens task 10 in the view form with the meetresolution tab
        // activated, which is why the output ends with that tab line.
        String out = host.exec("link meetassigncount 0");
        assertTrue(out.startsWith("showForm placs_reporttaskview status=VIEW pk=10 params={activedTab=meetresolution}")
                && out.endsWith("tab tabap: meetresolution"));
    }

    @Test
    void reportOneTaskOnly() {
        open();
        // Selecting two rows is refused outright. Task 15 is refused because report 203 is in
        // workflow. Task 10 opens a new report with callback refreshcallback, and the list
        // refreshes after that form returns.
        assertEquals("message: 一次只允许汇报一条任务，请重新选择。\ncancelled: taskreport", op("10,13", "taskreport"));
        assertEquals("tip: 当前任务已有“进度汇报”进入审批流，请先审批再汇报。\ncancelled: taskreport", op("15", "taskreport"));
        String out = op("10", "taskreport");
        assertTrue(out.startsWith("showForm placs_taskreport status=ADDNEW callback=refreshcallback params={taskId=10, "
                + "formId=placs_taskreport, person=1, addreport=true}") && out.endsWith("done: taskreport\ndone: refresh"));
    }

    @Test
    void batchMarkCompletedCreatesAuditedReports() {
        open();
        // Task 15 is already ONTIMECOMPLETE and its report is in workflow, so nothing is left and
        // the operation is cancelled. With tasks 10 and 13 the confirm counts 2 bills and lists
        // their names separated by \r\n.
        assertEquals("tip: 选中的任务均已完成或其进度汇报处于流程中，不允许再次批量标注完成。\ncancelled: plbzwc", op("15", "plbzwc"));
        assertEquals("confirm plbzwc: 除掉已完成和其进度汇报处于流程中的任务，剩余共2张单据，确定要将选中单据批量标注完成吗？\n"
                + "detail: 施工方案\r\n决议一\r\n\ndone: plbzwc", op("10,13", "plbzwc"));
        // Confirming the dialog marks task 10 ONTIMECOMPLETE. Report 201 loses its latest flag,
        // which shows that a newer report now holds it.
        assertEquals("refresh: placs_reporttaskview", host.exec("answer yes"));
        assertEquals("ONTIMECOMPLETE", Store.find("placs_task", 10L).getString("completionstatus"));
        assertFalse(Store.find("placs_taskreport", 201L).getBoolean("latest"));
    }

    @Test
    void batchMarkCompletesParentRelatedTaskAndProjectStage() {
        // 可研任务 20 的子任务 21、22；23 引用 21
        host.data(("{'placs_majortype': [{'id': 53, 'number': 'FEASIBILITYSTUDY_S', 'plantype': '2', 'enable': '1'}],"
            + "'placs_task': [{'id': 20, 'status': 'C', 'islatest': true, 'responsibledept': 101, 'belongplantype': 52, 'majortype': 53, 'project': 700},"
            + " {'id': 21, 'status': 'C', 'islatest': true, 'responsibledept': 101, 'belongplantype': 52, 'parent': 20},"
            + " {'id': 22, 'status': 'C', 'islatest': true, 'responsibledept': 101, 'belongplantype': 52, 'parent': 20},"
            + " {'id': 23, 'status': 'C', 'islatest': true, 'relationtask': 21}]}").replace('\'', '"'));
        open();
        // Marking both children complete finishes parent 20 with the fixed description. It also
        // sets task 23, which refers to child 21, to 100 percent and moves project 700 to stage
        // FEASIBILITYSTUDYSTAGE_S with status APPROVAL_IN.
        op("21,22", "plbzwc");
        host.exec("answer yes");
        assertEquals("下级子任务已完成，父级任务状态自动更新为完成。", Store.find("placs_task", 20L).getString("completedescription"));
        assertEquals(100, Store.find("placs_task", 23L).getInt("percent"));
        assertEquals("FEASIBILITYSTUDYSTAGE_S APPROVAL_IN", Store.find("bd_project", 700L).getString("projectstage") + " "
                + Store.find("bd_project", 700L).getString("projectstatus"));
    }

    @Test
    void batchMarkNeedsPermission() {
        // User 2 has no perm_userperm rows, so the batch completion permission check fails.
        host.exec("user 2");
        open();
        assertEquals("message: 您没有“批量标注完成”的权限。\ncancelled: plbzwc", op("10", "plbzwc"));
    }

    @Test
    void shareWithPickedUser() {
        open();
        // The operation opens a bos_user picker under callback szgx. Returning user 3 stores 3 as
        // the sharer of the selected tasks, checked here on task 13.
        assertEquals("showForm bos_user status=ADDNEW callback=szgx params={}\ndone: szgx", op("10,13", "szgx"));
        assertTrue(host.exec("return [3]").endsWith("success: 设置完成。"));
        assertEquals(3L, Store.find("placs_task", 13L).getLong("sharer_id"));
    }

    @Test
    void dutyTransferOpensBillOrAsks() {
        open();
        // Task 13 has tasksource 41 (ASSIGNTASK_S), and that case is refused for responsibility
        // transfer. Task 15 is refused as completed.
        assertEquals("message: 交办任务无法转交责任人。\ncancelled: dutytasktf", op("13", "dutytasktf"));
        assertEquals("message: 任务已完成，不能转交。\ncancelled: dutytasktf", op("15", "dutytasktf"));
        // Bill 950 is the latest placs_dutytasktransfer containing task 10, so that bill opens for
        // editing instead of a new one.
        assertEquals("showForm placs_dutytasktransfer status=EDIT pk=950 params={taskIds=[10]}\ndone: dutytasktf", op("10", "dutytasktf"));
        host.exec("back");
        // Task 10 has a latest responsibility transfer in status B, so the confirm flags it as row
        // 1. Answering yes opens a new bill carrying only task 15.
        host.exec("select 10,15");
        assertTrue(host.exec("op dutytasktf").startsWith("confirm dutytasktf: 选中的任务已在转交审批流程中，是否继续？\ndetail: 第1行任务已在审批流程中。"));
        assertEquals("showForm placs_dutytasktransfer status=ADDNEW params={taskIds=[15]}", host.exec("answer yes"));
    }

    @Test
    void transferOfTasksWithTwoInApprovalPassesOnlyTheFreeOne() {
        // Tasks 18 and 19 both have latest responsibility and assistance transfers in status B.
        // After confirmation both transfer operations pass on only task 15.
        host.data(("{'placs_task': [{'id': 18, 'status': 'C', 'islatest': true, 'responsibleperson': 1, 'responsibledept': 101,"
            + " 'belongplantype': 51, 'planid': 801}, {'id': 19, 'status': 'C', 'islatest': true, 'responsibleperson': 1,"
            + " 'responsibledept': 101, 'belongplantype': 51, 'planid': 801}],"
            + "'placs_dutytransfer': [{'id': 71, 'task': 18, 'dstatus': 'B', 'islatestd': true}, {'id': 72, 'task': 19, 'dstatus': 'B', 'islatestd': true}],"
            + "'placs_assisttransfer': [{'id': 73, 'atask': 18, 'astatus': 'B', 'islatesta': true}, {'id': 74, 'atask': 19, 'astatus': 'B', 'islatesta': true}],"
            + "'placs_assisttasktransfer': [{'id': 961, 'islatest': true, 'assistentity': [{'atask': 18}, {'atask': 19}]}]}")
            .replace('\'', '"'));
        open();
        op("18,19,15", "dutytasktf");
        assertEquals("showForm placs_dutytasktransfer status=ADDNEW params={taskIds=[15]}", host.exec("answer yes"));
        host.exec("back");
        op("18,19,15", "assisttasktf");
        assertEquals("showForm placs_assisttasktransfer status=ADDNEW params={taskIds=[15]}", host.exec("answer yes"));
    }

    @Test
    void dutyTransferOfTempSavedTaskWithoutLatestBatchOpensNewBill() {
        // Task 18's latest responsibility transfer is in status A, and no placs_dutytasktransfer
        // bill contains the task, so a new bill opens with no confirm.
        host.data(("{'placs_task': [{'id': 18, 'status': 'C', 'islatest': true, 'responsibleperson': 1, 'responsibledept': 101,"
            + " 'belongplantype': 51, 'planid': 801}], 'placs_dutytransfer': [{'id': 71, 'task': 18, 'dstatus': 'A', 'islatestd': true}]}")
            .replace('\'', '"'));
        open();
        assertEquals("showForm placs_dutytasktransfer status=ADDNEW params={taskIds=[18]}\ndone: dutytasktf", op("18", "dutytasktf"));
    }

    @Test
    void assistTransferAndExportGuard() {
        open();
        // No rows have been selected yet, so export is cancelled with a message.
        assertEquals("message: 请选择要导出的任务。\ncancelled: exportlistbyselectfields", host.exec("op exportlistbyselectfields"));
        assertEquals("message: 交办任务无法转交协办人。\ncancelled: assisttasktf", op("13", "assisttasktf"));
        // The assistance transfer refuses meeting-assignment task 13 in the same way as
        // responsibility transfer. For task 10 it opens a new bill carrying [10].
        assertEquals("showForm placs_assisttasktransfer status=ADDNEW params={taskIds=[10]}\ndone: assisttasktf", op("10", "assisttasktf"));
    }
}
