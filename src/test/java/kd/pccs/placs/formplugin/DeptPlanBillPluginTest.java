/*
 * Tests the department plan bill form end to end through Host commands. Fixtures come from newPlan
 * (a new plan for org 101 with a given cycle and start), planWithTask (a yearly plan with one
 * self-built task on row 0) and savedPlan (stored plan 900, whose imported row links to task 602,
 * later superseded by 612). Entry commands take a trailing row index, "row" selects grid rows and
 * "answer" replies to the last confirmation. Some tests follow the form into a child dialog and
 * back with "return", "close" or "back". Assertions check output lines, model values, Store
 * records and an exported workbook.
 */
package kd.pccs.placs.formplugin;

import static kd.pccs.placs.formplugin.DeptPlanData.d;
import static kd.pccs.placs.formplugin.DeptPlanData.newPlan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/**
 * 部门计划：新建与打开、引入任务更新、组织周期期间、调整版本、重算时间、增加任务、日期、人员、任务类型、业务活动、
 * 引入与导出、任务单、查看、升降级、移动、删除、保存、主责协办页签、展开层级、审核、关闭。
 */
class DeptPlanBillPluginTest {

    /**
     * Last two digits of the calendar year, because generated plan names show a two-digit year.
     */
    private static final String YY = String.valueOf(WorkCalendarData.YEAR % 100);

    /** 年度计划，一个自建任务（第 0 行，3 月 2 日至 6 日） */
    private static Host planWithTask() {
        // The trailing 0 on each set is the entry row index; the task spans 03-02 to 03-06 inside
        // a plan starting 01-01.
        Host host = newPlan("YEAR", "01-01");
        host.exec("op newentrytext");
        host.exec("set tasknametx 年度总结 0");
        host.exec("set taskstarttimetx " + d("03-02") + " 0");
        host.exec("set taskendtimetx " + d("03-06") + " 0");
        return host;
    }

    /**
     * Row-indexed form of a field read, rendered with Host.text for string comparison.
     */
    private static Object value(Host host, String field, int row) {
        return Host.text(host.model().getValue(field, row));
    }

    @Test
    void newPlanGetsNameAndDateLimits() {
        Host host = newPlan("MONTH", "03-01");
        // The name joins org name, two-digit year, month and version 1.0, and the plan start
        // equals the chosen timerange.
        assertEquals("华南公司" + YY + "年3月度计划1.0", host.model().getValue("name"));
        assertEquals(d("03-01"), Host.text(host.model().getValue("STARTTIME")));
        assertTrue(host.exec("show").contains("version = 1"));
        // Changing the cycle asks for confirmation; only after "yes" is the name rebuilt with
        // quarter wording.
        host.exec("set planningcycle QUART");
        assertTrue(host.exec("answer yes").contains("value name: 华南公司" + YY + "年第一季度计划1.0"));
    }

    @Test
    void monthlyPlanPullsOpenTasksOfTheDept() {
        Host host = newPlan("MONTH", "03-01");
        // A March monthly plan pulls both open dept 101 tasks, 601 and its child 602, while 603
        // (dept 102) stays out; row 1's pid is row 0's key, so the tree is kept.
        assertEquals(2, host.model().getEntryRowCount("taskentity"));
        assertEquals("601", value(host, "relationtask", 0));
        assertEquals(host.model().getEntryRowEntity("taskentity", 0).getPkValue(), host.model().getValue("pid", 1));
        // Switching org warns that all entries will be cleared; answering no keeps org 101.
        assertTrue(host.exec("set org 102").contains("confirm switchOrg: 改变所属组织会清空分录所有任务，是否继续？"));
        host.exec("answer no");
        assertEquals("101", Host.text(host.model().getValue("org")));
    }

    @Test
    void monthlyPlanPutsPulledTaskUnderTheTaskItsParentLinksTo() {
        Host host = newPlan("MONTH", "02-01");
        // Task 602 is re-parented to 650, which links to 601 through relationtask, so the pulled
        // 602 row must sit under the row of that linked task.
        host.data("{placs_task:[{id:650,name:'专项任务',relationtask:601,status:'C',islatest:true},{id:602,parent:650}]}");
        host.exec("set timerange " + d("03-01"));
        host.exec("answer yes");
        assertEquals(host.model().getEntryRowEntity("taskentity", 0).getPkValue(), host.model().getValue("pid", 1));
    }

    @Test
    void secondPlanOfTheSamePeriodIsRefused() {
        Host host = planWithTask();
        // After a yearly plan from 01-01 is saved for org 101, a new plan for the same org, cycle
        // and start is refused when the timerange is set, and the timerange is cleared.
        host.exec("op save");
        host.exec("open placs_deptplan");
        host.exec("set org 101");
        host.exec("set planningcycle YEAR");
        host.exec("answer yes");
        assertTrue(host.exec("set timerange " + d("01-01")).contains("message: 该组织在该时间段已存在部门计划，无法重复制定。"));
        assertEquals(null, host.model().getValue("timerange"));
    }

    @Test
    void addingTaskNeedsOrgAndStart() {
        Host host = new Host();
        host.data(DeptPlanData.data().json());
        host.exec("user 1");
        host.exec("open placs_deptplan");
        // Adding a task is cancelled first for a missing org, then for a missing start time, in
        // that order.
        assertEquals("message: 请先选择所属组织。\ncancelled: newentrytext", host.exec("op newentrytext"));
        host.exec("set org 101");
        assertEquals("message: 请先选择开始时间。\ncancelled: newentrytext", host.exec("op newentrytext"));
    }

    @Test
    void newTopTaskIsDeptRoutineWork() {
        Host host = planWithTask();
        // A top-level self-built row gets plan type 31, task type 41, dept 101 and duration 5, the
        // five workdays from 03-02 to 03-06.
        assertEquals("31", value(host, "belongplantype", 0));
        assertEquals("41", value(host, "tasktype", 0));
        assertEquals("101", value(host, "resdepttx", 0));
        assertEquals("5", value(host, "taskjdgqtx", 0));
    }

    @Test
    void childTaskUnderSelectedRowRollsDatesUp() {
        Host host = planWithTask();
        // With row 0 selected, inserttaskentry adds row 1 under it.
        host.exec("row taskentity 0");
        host.exec("op inserttaskentry");
        assertEquals("1", value(host, "level", 1));
        assertEquals(host.model().getEntryRowEntity("taskentity", 0).getPkValue(), host.model().getValue("pid", 1));
        host.exec("set taskstarttimetx " + d("03-03") + " 1");
        // The child ending 03-10 pushes the parent's end from 03-06 to 03-10; with two rows
        // selected, adding a child is refused.
        host.exec("set taskendtimetx " + d("03-10") + " 1");
        assertEquals(d("03-10"), value(host, "taskendtimetx", 0));
        host.exec("row taskentity 0,1");
        assertTrue(host.exec("op inserttaskentry").contains("请选取一条记录进行新增子级。"));
    }

    @Test
    void childOfImportedTaskIsDecompositionWithinItsDates() {
        Host host = newPlan("WEEK", "03-09");
        host.exec("row taskentity 0");
        // Row 0 is pulled task 601, which has a child and so cannot take new children; enable
        // lines are stripped before the output is compared.
        assertEquals("tip: 当前节点在对应计划编制中为非明细节点，无法新增下级任务。\ncancelled: inserttaskentry", host.exec("op inserttaskentry")
                .replaceAll("enable [^\n]*\n", ""));
        host.exec("row taskentity 1");
        // A child under leaf row 602 is a decomposition task (source 35) carrying project 500, and
        // it may not end after 602's end of 03-13.
        host.exec("op inserttaskentry");
        assertEquals("35", value(host, "tasksource", 2));
        assertEquals("500", value(host, "taskprojecttx", 2));
        assertTrue(host.exec("set taskendtimetx " + d("03-25") + " 2").contains("子级的任务时间不能晚于引入任务的完成时间，请重新调整。"));
    }

    @Test
    void datesDurationAndAimDate() {
        Host host = planWithTask();
        // Duration 8 from 03-02 counts five workdays to 03-06, then three more after the rest
        // days, so the end becomes 03-11.
        assertTrue(host.exec("set taskjdgqtx 8 0").contains("value taskendtimetx[0]: " + d("03-11")));
        // An aim date of 03-13 lies two workdays after the end of 03-11, giving tasktimepctx 2.
        assertTrue(host.exec("set taskmubiaotx " + d("03-13") + " 0").contains("value tasktimepctx[0]: 2"));
        // Zero duration is rejected with a tip, and the previous duration of 8 stays.
        assertTrue(host.exec("set taskjdgqtx 0 0").contains("tip: 绝对工期需要大于0。"));
        assertEquals("8", value(host, "taskjdgqtx", 0));
        assertTrue(host.exec("set taskendtimetx " + d("02-20") + " 0")
                .contains("message: 任务计划完成时间应晚于或等于任务计划开始时间。"));
    }

    @Test
    void durationOnRowWithOnlyEndTimeLeavesLaterChangesFiring() {
        // A row with only an end time gets a duration, and a later start change must still
        // recompute the end, proving change handling was not left switched off.
        Host host = newPlan("YEAR", "01-01");
        host.exec("op newentrytext");
        host.exec("set taskendtimetx " + d("03-06") + " 0");
        host.exec("set taskjdgqtx 5 0");
        assertTrue(host.exec("set taskstarttimetx " + d("03-04") + " 0").contains("value taskendtimetx[0]: "));
    }

    @Test
    void personLookupsLeaveOutCooperatorsAndKeepToTheirDepts() {
        Host host = planWithTask();
        // Cooperator 3 fills dept 103 and is excluded from the responsible-person lookup (ids 1,
        // 2, 3 minus 3).
        host.exec("set multicooperationperson 3 0");
        assertEquals("[103]", value(host, "multicooperationdept", 0));
        assertEquals("f7 respersontx: [id in (1,2,3) AND id not in (3)] -> [1, 2]", host.exec("f7 respersontx 0"));
        assertEquals("f7 multicooperationperson: [id in (3)] -> [3]", host.exec("f7 multicooperationperson 0"));
        assertTrue(host.exec("set respersontx 3 0").contains("exception: KDBizException: 协办人不能和责任人是同一个人，请重新选择。"));
        // Once the cooperator becomes 1, person 3 can be responsible; the dept switches to 103 and
        // the dept lookup is limited to it.
        host.exec("set multicooperationperson 1 0");
        host.exec("set respersontx 2 0");
        assertTrue(host.exec("set respersontx 3 0").contains("value resdepttx[0]: 103"));
        assertEquals("f7 resdepttx: [id in (103)] -> [103]", host.exec("f7 resdepttx 0"));
    }

    @Test
    void deptTaskTypeLookupHidesProjectTypes() {
        // The task-type lookup filters out project task types, so only 41 remains.
        assertEquals("f7 tasktype: [checkboxisprojecttask = '0'] -> [41]", planWithTask().exec("f7 tasktype 0"));
    }

    @Test
    void resultTypeShowsResultPanelAndOtherTypesDropResultRows() {
        Host host = planWithTask();
        host.exec("row taskentity 0");
        // A result row is added first so that type 51 can be seen keeping it and type 52 clearing
        // it.
        host.model().createNewEntryRow("taskresultdocentry");
        assertTrue(host.exec("set transactiontype 51 0").contains("visible advconap1: true"));
        assertEquals(1, host.model().getEntryRowCount("taskresultdocentry"));
        assertTrue(host.exec("set transactiontype 52 0").contains("visible advconap1: false"));
        assertEquals(0, host.model().getEntryRowCount("taskresultdocentry"));
    }

    @Test
    void importProjectTasksKeepsTheirTree() {
        Host host = planWithTask();
        host.exec("row taskentity 0");
        host.exec("op inserttaskentry");
        // The import dialog opens with callback importprojecttask; selecting tree rows 0 and 1 and
        // pressing OK returns tasks 601 and 602.
        String out = host.exec("op projecttask");
        assertTrue(out.startsWith("showForm placs_taskimportf7 status=ADDNEW callback=importprojecttask"), out);
        // 在引入界面选中两个任务确定
        host.exec("row treeentryentity 0,1");
        assertTrue(host.exec("click okbtn").startsWith("returnData: [601, 602]\nclose: placs_taskimportf7"));
        // The two imported rows are appended as rows 2 and 3, with 602 under 601 and status A,
        // while the self-built child stays under row 0.
        assertEquals(4, host.model().getEntryRowCount("taskentity"));
        assertEquals("602", value(host, "relationtask", 3));
        assertEquals(host.model().getEntryRowEntity("taskentity", 2).getPkValue(), host.model().getValue("pid", 3));
        assertEquals("A", value(host, "status", 3));
        // 自建的下级任务仍在其上级之下
        assertEquals(host.model().getEntryRowEntity("taskentity", 0).getPkValue(), host.model().getValue("pid", 1));
    }

    @Test
    void importedProjectTaskBringsItsDocumentAttachments() {
        Host host = newPlan("YEAR", "01-01");
        // Task 601 carries a reference document with attachment 950; "return [601]" replies to the
        // import dialog as if 601 were chosen.
        host.data("{bd_attachment:[{id:950,name:'图纸.pdf'}],placs_task:[{id:601,taskreferdocentry:[{referdocname:'图纸',attachment:[950]}]}]}");
        host.exec("op projecttask");
        host.exec("return [601]");
        DynamicObject doc = host.model().getEntryRowEntity("taskentity", 0).getDynamicObjectCollection("taskreferdocentry").get(0);
        assertEquals("图纸 [950]", doc.getString("referdocname") + " " + Host.text(doc.get("attachment")));
    }

    @Test
    void exportDownloadsWorkbookOfTheTasks() throws Exception {
        String out = planWithTask().exec("op exportexcel");
        // The download URL is the text after "download: " up to the line end; the file is read
        // from the temp file cache as an xlsx workbook.
        String url = out.substring(out.indexOf("download: ") + "download: ".length()).split("\n")[0];
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            // Row 1, after the header, holds the task name in column 0 and the start date in
            // column 2.
            assertEquals("年度总结 " + d("03-02"), book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue() + " "
                    + book.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }
    }

    @Test
    void taskEditedInItsOwnFormComesBack() {
        Host host = planWithTask();
        host.exec("op save");
        host.exec("row taskentity 0");
        Object pk = host.model().getEntryRowEntity("taskentity", 0).getPkValue();
        // updateentry opens the task's own form in EDIT mode, passing dept 101 and the plan end
        // time; Host then works in that form, so the name read is the task's.
        String out = host.exec("op updateentry");
        assertTrue(out.startsWith("showForm placs_depttask status=EDIT pk=" + pk
                + " callback=updateentry params={isImport=false, deptId=101, endtime=" + d("12-31 23:59:59")), out);
        assertEquals("年度总结", host.model().getValue("name"));
        // Saving a new end in the task form and closing it returns a taskId to the plan, whose row
        // then shows 03-13.
        host.exec("set planendtime " + d("03-13"));
        host.exec("op save");
        assertTrue(host.exec("close").contains("returnData: {taskId="));
        assertEquals(d("03-13"), value(host, "taskendtimetx", 0));
    }

    @Test
    void taskEditedInItsOwnFormKeepsTheTasksOtherFields() {
        Host host = planWithTask();
        // Status A and task version 1 must survive a round trip through the task's own form.
        host.exec("set status A 0");
        host.exec("op save");
        host.exec("row taskentity 0");
        host.exec("op updateentry");
        host.exec("op save");
        host.exec("close");
        assertEquals("A 1", value(host, "status", 0) + " " + value(host, "taskversion", 0));
    }

    @Test
    void closingTaskFormThatReturnsNothingKeepsThePlan() {
        Host host = savedPlan("A");
        // Task 901 is re-seeded as a project decomposition task, so updateentry opens placs_task
        // instead; closing it without returning data must not raise.
        host.data("{placs_task:[{id:901,belongplantype:35,project:500}]}");
        host.exec("open placs_deptplan pk=900");
        host.exec("row taskentity 0");
        assertTrue(host.exec("op updateentry").startsWith("showForm placs_task status=EDIT pk=901"));
        String out = host.exec("close");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void rowDeletedAndPlanSavedDropsItsTask() {
        Host host = planWithTask();
        host.exec("op newentrytext");
        host.exec("op save");
        // The key is taken before deletion, so the saved task can be checked as gone from Store
        // after the next save.
        Object pk = host.model().getEntryRowEntity("taskentity", 1).getPkValue();
        host.exec("row taskentity 1");
        host.exec("op deleteentry");
        host.exec("answer yes");
        host.exec("op save");
        assertEquals(null, Store.find("placs_task", pk));
    }

    @Test
    void taskDetailAndMeetingTrackingOpenTheTaskView() {
        Host host = planWithTask();
        host.exec("row taskentity 0");
        // The detail view needs a saved task; "back" returns to the plan so the meeting-count link
        // can open the same view on its meeting-resolution tab.
        assertTrue(host.exec("op viewtaskdetail").startsWith("tip: 任务尚未保存。"));
        host.exec("op save");
        Object pk = host.model().getEntryRowEntity("taskentity", 0).getPkValue();
        assertTrue(host.exec("op viewtaskdetail").startsWith("showForm placs_reporttaskview status=VIEW pk=" + pk + " params={}"));
        host.exec("back");
        assertTrue(host.exec("link meetassigncount 0").startsWith("showForm placs_reporttaskview status=VIEW pk=" + pk
                + " params={activedTab=meetresolution}"));
    }

    @Test
    void promoteAndDemoteChangeParent() {
        Host host = planWithTask();
        host.exec("op newentrytext");
        host.exec("row taskentity 1");
        // Demoting row 1 sets its pid to row 0's key; promoting it resets pid to 0 and row 0 is a
        // leaf again.
        host.exec("op downgrade");
        Object first = host.model().getEntryRowEntity("taskentity", 0).getPkValue();
        assertEquals(first, host.model().getValue("pid", 1));
        host.exec("row taskentity 1");
        host.exec("op upgrade");
        assertEquals(0L, host.model().getValue("pid", 1));
        assertEquals(true, host.model().getValue("isleaf", 0));
        host.exec("op projecttask");
        host.exec("return [601]");
        host.exec("row taskentity 2");
        // Row 2 is imported task 601, which cannot be promoted; promoting with two rows selected
        // is refused too.
        assertEquals("message: 引入的任务不允许升级。\ncancelled: upgrade", host.exec("op upgrade"));
        host.exec("row taskentity 0,1");
        assertTrue(host.exec("op upgrade").endsWith("升级任务不允许多选行。\ncancelled: upgrade"));
    }

    @Test
    void moveUpSwapsWithOlderBrother() {
        Host host = planWithTask();
        host.exec("op newentrytext");
        host.exec("set tasknametx 季度复盘 1");
        host.exec("row taskentity 1");
        // Moving row 1 up swaps it with row 0 and moves focus there; moving the top row up leaves
        // the order unchanged.
        assertTrue(host.exec("op moveentryup").contains("grid taskentity: focus 0"));
        assertEquals("季度复盘", host.model().getValue("tasknametx", 0));
        host.exec("row taskentity 0");
        host.exec("op moveentryup");
        assertEquals("季度复盘", host.model().getValue("tasknametx", 0));
    }

    @Test
    void deleteAsksFirstAndKeepsAutoImportedMonthTasks() {
        Host host = planWithTask();
        host.exec("op newentrytext");
        host.exec("row taskentity 1");
        // Deletion asks for confirmation, and only "yes" removes the row.
        assertTrue(host.exec("op deleteentry").endsWith("confirm deleteTaskConfirm: 确认删除任务？"));
        host.exec("answer yes");
        assertEquals(1, host.model().getEntryRowCount("taskentity"));
        host.exec("row taskentity 0");
        host.exec("op inserttaskentry");
        host.exec("row taskentity 0");
        // A row with children cannot be deleted; the message gives the 1-based row number.
        assertEquals("done: deleteentry\nmessage: 请先删除第1行节点的子级任务。", host.exec("op deleteentry"));
        host = newPlan("MONTH", "03-01");
        host.exec("row taskentity 1");
        // In a monthly plan, auto-pulled rows cannot be deleted.
        assertTrue(host.exec("op deleteentry").contains("编制月度或周计划时，不允许删除自动引入的任务。"));
        host = savedPlan("C");
        // Task 7100 links to 901 through relationtask, so in the adjusted copy of plan 900 that
        // row is referenced and cannot be deleted.
        host.data("{placs_task:[{id:7100,name:'个人计划任务',relationtask:901,status:'C',islatest:true}]}");
        host.exec("open placs_deptplan status=addnew pk=900 param.invokeOper=copy param.iscopy=true param.parentBillId=900");
        host.exec("row taskentity 0");
        assertEquals("tip: 该任务已被个人计划引用，无法删除。\ncancelled: deleteentry", host.exec("op deleteentry"));
    }

    @Test
    void saveRefusesSecondPlanOfThePeriod() {
        Host host = newPlan("HALFYEAR", "01-01");
        host.exec("op newentrytext");
        // The clashing half-year plan is seeded after a row is added, so the refusal comes at save
        // time: the save is cancelled and the timerange cleared.
        host.data("{placs_deptplan:[{id:900,org:101,planningcycle:'HALFYEAR',starttime:'" + d("01-01") + "',endtime:'" + d("06-30")
                + "',version:1}]}");
        assertTrue(host.exec("op save").endsWith("message: 该组织在该时间段已存在部门计划，无法重复制定。\ncancelled: save"));
        assertEquals(null, host.model().getValue("timerange"));
    }

    /** 已保存的部门计划 900（版本 1，审核于 1 月 1 日）：第 0 行自建任务（工期 3 天有误），第 1 行引入项目任务 602 */
    private static Host savedPlan(String billStatus) {
        // Plan 900 is seeded with the given bill status; row 0's stored duration of 3 does not
        // match its five-workday span, so a recalculation can show a change.
        Host host = new Host();
        host.data(DeptPlanData.data().json());
        host.data("{placs_deptplan:[{id:900,org:101,planningcycle:'YEAR',timerange:'" + d("01-01") + "',starttime:'" + d("01-01")
                + "',endtime:'" + d("12-31") + "',version:1,billstatus:'" + billStatus + "',planstatus:'PUBLISHED',auditdate:'" + d("01-01")
                + "',taskentity:[{id:901,tasknametx:'年度总结',taskstarttimetx:'" + d("03-02") + "',taskendtimetx:'" + d("03-06")
                + "',taskjdgqtx:3,belongplantype:31,resdepttx:101,taskversion:1},{id:902,tasknametx:'地下室浇筑',taskstarttimetx:'"
                + d("03-09") + "',taskendtimetx:'" + d("03-13") + "',belongplantype:32,relationtask:602,taskversion:1}]}],"
                + "placs_task:[" + DeptPlanData.task(612, "地下室浇筑(调整)", 101, "03-16", "03-20", 601).replace("}", ",sourcetask:602}") + "]}");
        // Marking 602 as not latest and as its own source makes 612, whose sourcetask is 602, the
        // latest version of that chain.
        DynamicObject old = Store.find("placs_task", 602L);
        old.set("islatest", false);
        old.set("sourcetask", 602L);
        host.exec("user 1");
        host.exec("org 101");
        return host;
    }

    @Test
    void openingPlanBringsLinkedTasksToLatestVersion() {
        // With bill status A, opening replaces row 1's link with 612 and its dates, and locks name
        // and dates only on the imported row.
        Host host = savedPlan("A");
        String out = host.exec("open placs_deptplan pk=900");
        assertTrue(out.contains("tip: 引入的任务有调整，已更新到最新版本。"));
        // 引入的任务锁定名称与日期，自建任务不锁
        assertTrue(out.contains("enable tasknametx[1]: false\nenable taskstarttimetx[1]: false") && !out.contains("tasknametx[0]"), out);
        assertEquals("612", value(host, "relationtask", 1));
        assertEquals(d("03-16"), value(host, "taskstarttimetx", 1));
        // With bill status C, the plan only reports that row 2 (1-based) changed, and it keeps the
        // link to 602.
        host = savedPlan("C");
        assertTrue(host.exec("open placs_deptplan pk=900").contains("tip: 第[2]行任务引入时间已调整。如需同步，请选择最新的部门计划版本进行调整。"));
        assertEquals("602", value(host, "relationtask", 1));
    }

    @Test
    void adjustingMakesNextVersionWithAttachmentsAndRecalculatesTimes() throws Exception {
        Host host = savedPlan("C");
        java.nio.file.Path files = java.nio.file.Files.createTempDirectory("files");
        // Attachment files are read from the temporary directory named by this property; the
        // seeded file sits at /plan/说明.txt inside it.
        System.setProperty("standin.files", files.toString());
        java.nio.file.Files.createDirectories(files.resolve("plan"));
        java.nio.file.Files.write(files.resolve("plan/说明.txt"), "说明".getBytes("UTF-8"));
        host.data("{bos_attachment:[{fbilltype:'placs_deptplan',fattachmentpanel:'attachmentpanel',finterid:'900',"
                + "fattachmentname:'说明.txt',ffileid:'/plan/说明.txt'}]}");
        // Touching the org calendar's modify time is what triggers the recalculation confirmation
        // on adjust.
        Store.find("placs_projworkcalendarset", 802L).set("modifytime", new Date());
        String out = host.exec("open placs_deptplan status=addnew pk=900 param.invokeOper=copy param.iscopy=true param.parentBillId=900");
        assertTrue(out.contains("confirm calmodify: 检测部门日历已修改，是否需要重新计算时间？"), out);
        // The copy is version 2 with prechangeplan 900, and row 0 points back to task 901 at task
        // version 2.
        assertEquals("2", Host.text(host.model().getValue("version")));
        assertEquals("900", Host.text(host.model().getValue("prechangeplan")));
        assertEquals("901", value(host, "prechangetask", 0));
        assertEquals("2", value(host, "taskversion", 0));
        host.exec("answer yes");
        // Recalculating from the stored duration of 3 moves row 0's end from 03-06 to 03-04.
        assertEquals(d("03-04"), value(host, "taskendtimetx", 0));
        // 附件在新版本首次保存后复制一次，挂在新版本上
        assertEquals(1, Store.all("bos_attachment").size());
        // Two saves still add just one attachment, which belongs to the new key and has a file id
        // under the deptplanattachment_ prefix.
        host.exec("op save");
        host.exec("op save");
        assertEquals(2, Store.all("bos_attachment").size());
        assertEquals(String.valueOf(host.model().getDataEntity().getPkValue()), Store.all("bos_attachment").get(1).getString("finterid"));
        assertTrue(Store.all("bos_attachment").get(1).getString("ffileid").startsWith("/deptplanattachment_"));
    }

    @Test
    void excelImportReplacesTasks() {
        Host host = planWithTask();
        // Excel import needs a saved bill, and after saving it asks before overwriting
        // non-imported tasks.
        assertTrue(host.exec("op importdepttask").contains("exception: KDBizException: 单据尚未保存，请先保存单据。"));
        host.exec("op save");
        assertTrue(host.exec("op importdepttask").contains("confirm importdepttask: 导入任务将覆盖现有非引入任务，是否继续？"));
        assertTrue(host.exec("answer yes").startsWith("showForm placs_taskimpdialog"));
        // The dialog returns two rows linked through pid; the child gets level 2 and source 31,
        // and record 7002 is stored.
        host.exec("return placs_taskimpdialog [{id:7001,tasknametx:'导入任务',pid:0},{id:7002,tasknametx:'导入子任务',pid:7001}]");
        assertEquals(2, host.model().getEntryRowCount("taskentity"));
        assertEquals("2", value(host, "level", 1));
        assertEquals("31", value(host, "tasksource", 1));
        assertEquals("导入子任务", Store.find("placs_task", 7002L).getString("name"));
    }

    @Test
    void leadAndAssistTabsListTheDeptsTasks() {
        Host host = planWithTask();
        host.exec("op newentrytext");
        // Row 1 gets cooperator 3 and cooperation depts 101 and 103 before the lead and assist
        // tabs are counted.
        host.exec("set multicooperationperson 3 1");
        host.exec("set multicooperationdept 101,103 1");
        // The lead tab counts both rows for dept 101, and the assist tab counts one row, carrying
        // cooperator 3.
        assertTrue(host.exec("tab zhuzetabpageap").endsWith("text zhuzetabpageap: 主责[2]"));
        assertTrue(host.exec("tab xiebantabpageap").endsWith("text xiebantabpageap: 协办[1]"));
        assertEquals("[3]", Host.text(host.model().getValue("assmulticooperationperson", 0)));
    }

    @Test
    void leadTabShowsPlanTypeOfPulledAndImportedTasks() {
        Host host = newPlan("MONTH", "03-01");
        host.exec("tab zhuzetabpageap");
        // On the lead tab, a pulled monthly task shows source and plan type 32, as does a project
        // task imported into a yearly plan and saved.
        assertEquals("32 32", value(host, "tasksource", 0) + " " + value(host, "mabelongplantype", 0));
        host = newPlan("YEAR", "01-01");
        host.exec("op projecttask");
        host.exec("row treeentryentity 0");
        host.exec("click okbtn");
        host.exec("op save");
        host.exec("tab zhuzetabpageap");
        assertEquals("32", value(host, "mabelongplantype", 0));
    }

    @Test
    void levelLabelExpandsTree() {
        Host host = planWithTask();
        host.exec("row taskentity 0");
        host.exec("op inserttaskentry");
        host.exec("op save");
        host.exec("close");
        Object pk = Store.all("placs_deptplan").get(0).getPkValue();
        String out = host.exec("open placs_deptplan pk=" + pk);
        // After reopening, the plan shows level labels up to level 2 only, counts 2 tasks in total
        // and limits start dates to the plan start of 01-01.
        assertTrue(out.contains("visible level_2: true\nvisible level_3: false"));
        assertTrue(out.contains("text totaltabpageap: 全部[2]") && out.contains("minDate taskstarttimetx: " + d("01-01")), out);
        // Clicking level_2 expands row 0 and collapses its child row 1.
        assertEquals("grid taskentity: expand 0\ngrid taskentity: collapse 1", host.exec("click level_2"));
    }

    @Test
    void auditDropsCopyMarkAndClosingAuditedPlanSkipsChangeCheck() {
        Host host = planWithTask();
        host.exec("op save");
        host.view().getFormShowParameter().setCustomParam("iscopy", true);
        host.exec("op audit");
        assertFalse(host.view().getFormShowParameter().getCustomParams().containsKey("iscopy"));
        // With bill status forced to A, closing reports a plain close; reopening in view status
        // reports a close with no change check.
        host.model().setValue("billstatus", "A");
        assertEquals("close: placs_deptplan", host.exec("close"));
        host.exec("open placs_deptplan pk=" + Store.all("placs_deptplan").get(0).getPkValue() + " status=view");
        assertEquals("close: placs_deptplan (no change check)", host.exec("close"));
    }
}
