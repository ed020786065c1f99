/*
 * Checks the master plan edit form against the MasterPlanData fixture, signed in as user 1 under
 * org 100. open() opens a new plan or a stored one by primary key. column() reads one field of
 * every task row as text, so whole columns can be compared after each command. Commands such as
 * "set field value row" take the grid row last, and "row" selects rows for operations. Dialogs run
 * as confirm/answer or showForm/return pairs, and a second open replaces the form under test.
 * Dates count only the fixture's 2024 working days, from Monday to Friday.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pccs.placs.common.utils.DateUtil;
import standin.Host;

/**
 * 主项计划：计划类型、带出项目、打开、调整版本、切换项目、任务的增删升降级、前置任务与日期、人员与部门、业务类型、
 * 批量修改、查看任务、会议决议、导出模板、引入项目任务、保存时的计划类型、按级次展开、专项计划任务
 */
class MasterPlanEditPluginTest {

    private final Host host = new Host();

    @BeforeEach
    void data() {
        host.data(MasterPlanData.json());
        host.exec("user 1");
        host.exec("org 100");
    }

    /**
     * Passing null opens an empty new plan.
     */
    private String open(String pk) {
        return host.exec("open placs_masterplan" + (pk == null ? "" : " pk=" + pk));
    }

    /** 任务分录的一列（基础资料取其 id，日期 yyyy-MM-dd） */
    private List<String> column(String field) {
        // Reads the current model, so it reflects only commands that have already run.
        DynamicObjectCollection rows = host.model().getEntryEntity("taskentity");
        return rows.stream().map(row -> Host.text(row.get(field))).collect(Collectors.toList());
    }

    @Test
    void newPlanGetsMainPlanTypeAndFilterProjectWithoutPlan() {
        // An extra main plan type 5 that is not marked as system does not replace type 1 as the
        // default of a new plan.
        host.data("{\"placs_majortype\": [{\"id\": 5, \"plantype\": \"1\", \"issysfield\": \"0\"}]}");
        open(null);
        assertEquals(1L, ((DynamicObject) host.model().getValue("majortype")).getPkValue());
        // Project 503 has no plan, so it is taken from the parameter. Project 500 already has
        // plans, so the project stays empty.
        host.exec("open placs_masterplan param.projectId=503");
        assertEquals(503L, ((DynamicObject) host.model().getValue("project")).getPkValue());
        host.exec("open placs_masterplan param.projectId=500");
        assertEquals(null, host.model().getValue("project"));
    }

    @Test
    void openShowsLevelsDateRangeAndSpecialTab() {
        String out = open("3002");
        // The deepest task level is 2, so level_3 is hidden. The date limits are the first and
        // last days of the 2024 calendar.
        assertTrue(out.contains("visible level_2: true\nvisible level_3: false"));
        assertTrue(out.contains("minDate planstarttime: 2024-01-01\nmaxDate planstarttime: 2024-12-31"));
        assertTrue(out.contains("visible adjusttab: false\nvisible spectab: true\nvisible generatefromtpl: false\nenable assigner: false"));
        assertEquals("[1, 2, 2]", column("level").toString());
    }

    @Test
    void adjustCopiesTasksAsNewVersion() {
        host.exec("list placs_masterplan");
        host.exec("select 3002");
        // Adjusting 3002 from the list copies it as version 3. The name embeds today's date as
        // yyyyMMdd, and sourceplan keeps the first version 3001 rather than 3002.
        host.exec("op doadjust");
        assertEquals("3", Host.text(host.model().getValue("version")));
        assertEquals("深圳湾项目（" + DateUtil.formatShortDate(new java.util.Date()).replace("-", "") + "）主项计划3.0", host.model().getValue("billname"));
        assertEquals("3001", Host.text(host.model().getValue("sourceplan")));
        // Each copied task points at its 2.0 task through prechangetask and keeps its 1.0 source
        // task. The copied predecessor link in row 2 points at the new row 1, not at the old 4012.
        assertEquals("[4011, 4012, 4013]", column("prechangetask").toString());
        assertEquals("[4001, 4002, 4003]", column("sourcetask").toString());
        assertEquals(column("id").get(1), column("pretask").get(2));
        assertTrue(host.model().getDataEntity().getDataEntityState().getFromDatabase());
        host.exec("op audit");
        // Auditing the adjusted plan clears the iscopy parameter.
        assertEquals(null, host.view().getFormShowParameter().getCustomParam("iscopy"));
    }

    @Test
    void adjustCopiesAttachmentsToTheSavedNewVersion() {
        host.data("{bos_attachment:[{fbilltype:'placs_masterplan',fattachmentpanel:'attachmentpanel',finterid:'3002',fattachmentname:'总图.pdf',ffileid:'/f/zt.pdf'}]}");
        host.exec("list placs_masterplan");
        host.exec("select 3002");
        host.exec("op doadjust");
        assertEquals(2, standin.Store.all("bos_attachment").size());
        // The attachment is copied once more, and the copy's finterid is the new plan's primary
        // key.
        assertEquals(String.valueOf(host.model().getDataEntity().getPkValue()), standin.Store.all("bos_attachment").get(1).getString("finterid"));
    }

    @Test
    void switchingProjectAsksAndEmptiesTasks() {
        open(null);
        // Only 503 is offered: 500 and 501 already have plans and 502 is not a leaf.
        assertEquals("f7 project: [id in (503)] -> [503]", host.exec("f7 project"));
        host.exec("set project 503");
        host.exec("op newtaskentry");
        // Once a task exists, changing the project asks first and cancels the lookup. Answering
        // yes opens the project list.
        assertEquals("confirm showProjectListCallBack: 切换项目会清空分录所有任务，是否继续？\ncancelled: f7 project", host.exec("f7 project"));
        assertEquals("showForm bd_project status=ADDNEW callback=switchProjectCallBack params={}", host.exec("answer yes"));
        // Returning project 501 renames the plan with an 8-digit date and version 1.0 and removes
        // every task row.
        assertTrue(host.exec("return [501]").matches("(?s).*value billname: 广州塔项目（\\d{8}）主项计划1\\.0\n.*"));
        assertEquals(0, host.model().getEntryRowCount("taskentity"));
    }

    @Test
    void newTaskNeedsProject() {
        open(null);
        assertEquals("error: 请先选择项目。\ncancelled: newtaskentry", host.exec("op newtaskentry"));
        host.exec("set project 503");
        // The first task of a new plan is a level-1 leaf and is stamped with the main plan type 1.
        assertTrue(host.exec("op newtaskentry").endsWith("value level[0]: 1\nvalue isleaf[0]: true"));
        assertEquals("[1]", column("belongplantype").toString());
    }

    @Test
    void insertChildUnderPredecessorAsksToClearLinks() {
        open("3002");
        assertEquals("message: 该节点被用作关联任务，无法新增子级。\ncancelled: inserttaskentry", host.exec("op inserttaskentry"));
        host.exec("row taskentity 1");
        // Task 4012 in row 1 is the predecessor of 4013, so inserting a child under it asks first.
        // Answering no leaves the three rows untouched.
        assertTrue(host.exec("op inserttaskentry").startsWith("confirm newTaskConfirm: 此任务作为其他任务的前置任务"));
        host.exec("answer no");
        assertEquals("[4011, 4012, 4013]", column("id").toString());
        host.exec("row taskentity 1");
        host.exec("op inserttaskentry");
        host.exec("answer yes");
        // Answering yes clears every predecessor link and inserts a level-3 child after row 1,
        // giving four rows.
        assertEquals("[null, null, null, null]", column("pretask").toString());
        assertEquals("[1, 2, 3, 2]", column("level").toString());
        // A special plan that relates to 4002, the source task of row 1 (4012), blocks adding a
        // child to that row after reopening.
        host.data("{\"placs_specialplan\": [{\"id\": 3105, \"relatedmastertask\": 4002}]}");
        open("3002");
        host.exec("row taskentity 1");
        assertEquals("message: 该节点被用作关联任务，无法新增子级。\ncancelled: inserttaskentry", host.exec("op inserttaskentry"));
    }

    @Test
    void deleteChecksSelectionPercentAndReferences() {
        open("3002");
        assertEquals("message: 请选择要删除的行。\ncancelled: deletetaskentry", host.exec("op deletetaskentry"));
        host.exec("row taskentity 1");
        // Row 1 is 100 percent complete and cannot be deleted.
        assertEquals("tip: 任务完成度为100%时，不可删除。\ncancelled: deletetaskentry", host.exec("op deletetaskentry"));
        host.exec("row taskentity 0");
        // Row 0 has children, so deleting it asks first. It is then refused because another plan
        // references it.
        assertEquals("confirm deleteTaskConfirm: 删除该任务的同时将删除子任务，是否继续？\ncancelled: deletetaskentry", host.exec("op deletetaskentry"));
        assertEquals("exception: KDBizException: 该任务已被其他计划引用，无法删除。", host.exec("answer yes"));
        host.exec("row taskentity 2");
        host.exec("op deletetaskentry");
        host.exec("answer yes");
        // Deleting 4013 leaves the parent with the single child 4012, so the parent's end date
        // falls back to 4012's end, 03-08.
        assertEquals("[4011, 4012]", column("id").toString());
        assertEquals("[2024-03-08, 2024-03-08]", column("planendtime").toString());
    }

    @Test
    void deleteRefusesCompleteChildSelectedAfterItsParent() {
        open("3002");
        // The complete child blocks the deletion even when its parent is selected with it.
        host.exec("row taskentity 0,1");
        assertEquals("tip: 任务完成度为100%时，不可删除。\ncancelled: deletetaskentry", host.exec("op deletetaskentry"));
    }

    @Test
    void promoteAndDemoteKeepDatesRolledUp() {
        open("3002");
        assertEquals("tip: 请选择要升级的行。\ndone: upgrade", host.exec("op upgrade"));
        assertEquals("tip: 请选择要降级的行。\ndone: downgrade", host.exec("op downgrade"));
        host.exec("row taskentity 2");
        // Row 2 has a predecessor, so both promoting and demoting it are refused.
        assertEquals("exception: KDBizException: 当前选中任务存在前置任务，无法升级。", host.exec("op upgrade"));
        assertEquals("exception: KDBizException: 选中任务存在前置任务，不能降级。", host.exec("op downgrade"));
        host.exec("row taskentity 1");
        host.exec("op upgrade");
        // Promoting 4012 moves it after the remaining children as a top-level row. The parent, now
        // left with only 4013, starts 03-11.
        assertEquals("[4011, 4013, 4012]", column("id").toString());
        assertEquals("[0, 4011, 0]", column("pid").toString());
        assertEquals("2024-03-11", column("planstarttime").get(0));
        host.exec("op downgrade");
        // Demoting it puts it back under 4011, and the parent's start returns to 03-01.
        assertEquals("[0, 4011, 4011]", column("pid").toString());
        assertEquals("2024-03-01", column("planstarttime").get(0));
    }

    @Test
    void predecessorLogicDatesOnWorkingDays() {
        open("3002");
        // A lag of 3 after 4012 ends on Friday 03-08 counts Monday to Wednesday, so the start is
        // 03-13. Eight working days then end 03-22, and the parent's end rolls up to that date.
        host.exec("set relativeduration 3 2");
        assertEquals("[2024-03-01, 2024-03-01, 2024-03-13]", column("planstarttime").toString());
        assertEquals("[2024-03-22, 2024-03-08, 2024-03-22]", column("planendtime").toString());
        // Logic can be set by its label and is stored as its code. Start-to-start with a lag of 3
        // from Friday 03-01 gives 03-06.
        host.exec("set logical 开始-开始 2");
        assertEquals("START_START", host.model().getValue("logical", 2));
        assertEquals("2024-03-06", column("planstarttime").get(2));
        // START_FINISH makes 03-06 the end, and eight working days back across 29 February gives
        // the start 02-26.
        host.exec("set logical START_FINISH 2");
        assertEquals("[2024-02-26, 2024-03-06]", "[" + column("planstarttime").get(2) + ", " + column("planendtime").get(2) + "]");
        // Clearing the predecessor also clears its logic.
        host.exec("set pretask \"\" 2");
        assertEquals(null, host.model().getValue("logical", 2));
    }

    @Test
    void planDatesAndDurationChecks() {
        open("3002");
        // An end date before the start is refused and 03-08 stays; the deviation cell is restyled
        // grey.
        assertTrue(host.exec("set planendtime 2024-02-20 1").endsWith("tip: 完成时间不能早于开始时间。\ngrid taskentity: style [comptimedeviation[1] fore=#666]"));
        assertEquals("2024-03-08", column("planendtime").get(1));
        // A duration of 3 from Friday 03-01 ends on Tuesday 03-05.
        host.exec("set absoluteduration 3 1");
        assertEquals("2024-03-05", column("planendtime").get(1));
        host.exec("set planstarttime 2024-03-09 0");
        // 03-09 and 03-10 are a Saturday and a Sunday, so there are no working days between them.
        // The error names the row 1-based.
        assertTrue(host.exec("set planendtime 2024-03-10 0").contains("error: 第1行，在获取时间2024-03-09与2024-03-10之间的相差天数时，发现两日期之间没有工作日，请重新选择。"));
    }

    @Test
    void internalFinishTimeGivesColouredDeviation() {
        open("3002");
        host.exec("row taskentity 1");
        // An aim finish before the start is refused and the field stays empty.
        assertTrue(host.exec("set aimfinishtime 2024-02-01 1").endsWith("tip: 内控完成时间不能早于开始时间。"));
        assertEquals(null, host.model().getValue("aimfinishtime", 1));
        // 03-15 against the planned end 03-08 is 5 working days late and shown red, and the parent
        // row takes the same aim finish. 03-06 is 2 days early and shown green.
        assertTrue(host.exec("set aimfinishtime 2024-03-15 1").contains("value comptimedeviation[1]: 5\ngrid taskentity: style [comptimedeviation[1] fore=#FF0000]"));
        assertEquals("2024-03-15", column("aimfinishtime").get(0));
        assertTrue(host.exec("set aimfinishtime 2024-03-06 1").contains("value comptimedeviation[1]: -2\ngrid taskentity: style [comptimedeviation[1] fore=#00DD2C]"));
    }

    @Test
    void predecessorPickerOffersUnlinkedLeavesAndSetsChoice() {
        open("3002");
        host.exec("row taskentity 2");
        // Row 2 can only pick leaf 4012. Row 1 gets an empty list, since the only other leaf,
        // 4013, already has 4012 as its predecessor.
        assertEquals("f7 pretask: [id in (4012)] -> [4012]", host.exec("f7 pretask 2 lookUpList"));
        host.exec("row taskentity 1");
        assertEquals("f7 pretask: [id in ()] -> []", host.exec("f7 pretask 1 lookUpList"));
        // Without lookUpList the picker opens the task form, and the returned id becomes the
        // predecessor.
        assertTrue(host.exec("f7 pretask 1").startsWith("showForm placs_task status=ADDNEW callback=showTaskF7"));
        host.exec("return [4013]");
        assertEquals("4013", Host.text(host.model().getValue("pretask", 1)));
    }

    @Test
    void peopleGiveDepartmentsAndLimitDepartmentPickers() {
        open("3002");
        host.exec("row taskentity 2");
        // Person 2's main department 111 is filled in. The department picker also offers 110, the
        // part-time department.
        assertEquals("value responsibleperson[2]: 2\nvalue responsibledept[2]: 111", host.exec("set responsibleperson 2 2"));
        assertEquals("f7 responsibledept: [id in (111,110)] -> [110, 111]", host.exec("f7 responsibledept 2"));
        // The cooperation person may not be the responsible person. People 1 and 3 bring their
        // departments 110 and 111.
        assertTrue(host.exec("set multicooperationperson 2 2").endsWith("exception: KDBizException: 协办人不能和责任人是同一个人，请重新选择。"));
        assertEquals("value multicooperationperson[2]: [1, 3]\nvalue multicooperationdept[2]: [110, 111]", host.exec("set multicooperationperson 1,3 2"));
        assertEquals("f7 multicooperationdept: [id in (110,111)] -> [110, 111]", host.exec("f7 multicooperationdept 2"));
        // The special-type picker is limited to special plan types in project group 40, that is
        // types 2 and 3.
        assertEquals("f7 specialtype: [plantype = '2', group = 40] -> [2, 3]", host.exec("f7 specialtype 2"));
    }

    @Test
    void resultTransactionTypeShowsResultPanel() {
        open("3002");
        host.exec("row taskentity 2");
        // Including type 60 (RESULT_S) shows the result panel. Dropping it hides the panel and
        // removes every result document row of the task.
        assertTrue(host.exec("set transactiontype 60,61 2").endsWith("enable advconap1: true\nvisible advconap1: true"));
        host.model().getEntryRowEntity("taskentity", 2).getDynamicObjectCollection("taskresultdocentry").addNew().set("resultname", "报告");
        assertTrue(host.exec("set transactiontype 61 2").endsWith("enable advconap1: false\nvisible advconap1: false"));
        assertEquals(0, host.model().getEntryRowEntity("taskentity", 2).getDynamicObjectCollection("taskresultdocentry").size());
    }

    @Test
    void batchModifyDetailAndMeetingLinks() {
        open("3002");
        // Batch modify with no row selected gives only a tip. With a row selected it opens a
        // dialog, and the returned map is applied to the selected row.
        assertEquals("done: batchmodify\ntip: 请先选中行。", host.exec("op batchmodify"));
        host.exec("row taskentity 1");
        assertEquals("done: batchmodify\nshowForm placs_batchmodify status=EDIT callback=batchmodify params={}", host.exec("op batchmodify"));
        assertTrue(host.exec("return {\"responsibleperson\": 3}").contains("value responsibleperson[1]: 3"));
        assertTrue(host.exec("op viewtaskdetail").startsWith("done: viewtaskdetail\nshowForm placs_reporttaskview status=EDIT pk=4012"));
        host.exec("back");
        host.exec("row taskentity 1,2");
        // Task detail opens only for a single saved row; link meetassigncount opens the same view
        // on the resolution tab.
        assertEquals("done: viewtaskdetail\ntip: 不支持批量选择，请选择一行数据。", host.exec("op viewtaskdetail"));
        assertTrue(host.exec("link meetassigncount 1").startsWith("showForm placs_reporttaskview status=VIEW pk=4012 params={activedTab=meetresolution}"));
        open(null);
        host.exec("set project 503");
        host.exec("op newtaskentry");
        // A new row without a saved id is refused by both detail and link.
        assertEquals("done: viewtaskdetail\ntip: 任务尚未保存。", host.exec("op viewtaskdetail"));
        assertEquals("tip: 任务尚未保存。", host.exec("link meetassigncount 0"));
    }

    @Test
    void exportTemplateAndImportProjectTasks() throws Exception {
        open("3002");
        // The second transcript line carries the download.
        String url = host.exec("op exportmodel").split("\n")[1].substring("download: ".length());
        try (XSSFWorkbook book = new XSSFWorkbook(TempFileCache.path(url).toFile())) {
            Row row = book.getSheetAt(0).getRow(3);
            // Row 3 holds task 施工图, and the predecessor, logic and parent are exported as names
            // and labels rather than ids.
            assertEquals("施工图 方案设计 完成-开始 拿地", row.getCell(0) + " " + row.getCell(7) + " " + row.getCell(8) + " " + row.getCell(9));
        }
        String picker = host.exec("op proimptask");
        // The project import picker receives the plan's project as proId.
        assertTrue(picker.startsWith("done: proimptask\nshowForm placs_proimptask status=ADDNEW callback=proimptask params={") && picker.contains("proId=500"));
        host.exec("return [4501,4502]");
        assertEquals("[拿地, 方案设计, 施工图, 广州塔基坑, 广州塔主体]", column("name").toString());
        // Imported 4502 is re-parented to the new row made from 4501, so the levels continue from
        // the new roots.
        assertEquals(column("id").get(3), column("pid").get(4));
        assertEquals("[1, 2, 2, 1, 2]", column("level").toString());
        open(null);
        // Without a project the import picker is refused.
        assertEquals("done: proimptask\nerror: 请先选择项目。", host.exec("op proimptask"));
    }

    @Test
    void importedChildPickedBeforeItsParentStaysUnderIt() {
        open("3003");
        host.exec("op proimptask");
        host.exec("return [4502,4501]");
        // Although the child was picked first, its pid points at its parent's row, and the levels
        // stay [2, 1].
        assertEquals(column("id").get(1), column("pid").get(0));
        assertEquals("[2, 1]", column("level").toString());
    }

    @Test
    void importedProjectTaskKeepsItsControlLevelForExport() throws Exception {
        host.data("{\"placs_controllevel\": [{\"id\": 21, \"name\": \"一级\"}], \"placs_task\": [{\"id\": 4503, \"name\": \"验收\", \"controllevel\": 21}]}");
        open("3003");
        host.exec("op proimptask");
        host.exec("return [4503]");
        // The control level 21 is carried over and then exported by name in column 2.
        assertEquals("[21]", column("controllevel").toString());
        String url = host.exec("op exportmodel").split("\n")[1].substring("download: ".length());
        try (XSSFWorkbook book = new XSSFWorkbook(TempFileCache.path(url).toFile())) {
            assertEquals("验收 一级", book.getSheetAt(0).getRow(1).getCell(0) + " " + book.getSheetAt(0).getRow(1).getCell(2));
        }
    }

    @Test
    void importTaskListReplacesTasksOfSavedPlan() {
        open(null);
        host.exec("set project 503");
        // Replacing the task list requires a saved plan, and on a saved plan it asks first.
        assertEquals("done: importtask\nexception: KDBizException: 单据尚未保存，请先保存单据。", host.exec("op importtask"));
        open("3002");
        assertEquals("done: importtask\nconfirm importtask: 任务清单导入将会删除现有主项任务，是否继续？", host.exec("op importtask"));
        host.exec("answer yes");
        // A result document on a task whose type is meeting (61) is rejected.
        assertTrue(host.exec("return [{\"name\": \"开工\", \"transactiontype\": [61], \"taskresultdocentry\": [{\"resultname\": \"报告\"}]}]")
                .endsWith("exception: KDBizException: 只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。"));
        // The plan is reopened so the second import starts from the stored 3002.
        host.exec("open placs_masterplan pk=3002");
        host.exec("op importtask");
        host.exec("answer yes");
        host.exec("return [{\"id\": 9001, \"name\": \"开工\", \"isleaf\": false, \"logical\": \"FINISH_START\"}, {\"id\": 9002, \"pid\": 9001, \"name\": \"基础\", \"isleaf\": true,"
                + " \"planendtime\": \"2024-04-03\", \"transactiontype\": [60], \"taskresultdocentry\": [{\"resultname\": \"报告\"}]}, {\"id\": 9003, \"pid\": 9001, \"name\": \"主体\","
                + " \"isleaf\": true, \"pretask\": \"基础\", \"logical\": \"FINISH_START\", \"relativeduration\": 1, \"absoluteduration\": 2}]");
        assertEquals("[开工, 基础, 主体]", column("name").toString());
        // The predecessor name 基础 resolves to 9002. Logic on 开工, which has no predecessor, is
        // dropped.
        assertEquals("[null, null, 9002]", column("pretask").toString());
        assertEquals("[null, null, FINISH_START]", column("logical").toString());
        // 基础 ends Wednesday 04-03, so 主体 starts Thursday 04-04, and its parent 开工 takes that
        // start. The store holds 3 tasks, so the import was saved.
        assertEquals("[2024-04-04, null, 2024-04-04]", column("planstarttime").toString());
        assertEquals(3, standin.Store.find("placs_masterplan", 3002L).getDynamicObjectCollection("taskentity").size());
    }

    @Test
    void importResolvesChainedPredecessorNamesBeforeDating() {
        open("3002");
        host.exec("op importtask");
        host.exec("answer yes");
        String out = host.exec("return [{\"id\": 9001, \"name\": \"甲\", \"isleaf\": true, \"planstarttime\": \"2024-03-11\", \"planendtime\": \"2024-03-13\"},"
                + " {\"id\": 9002, \"name\": \"乙\", \"isleaf\": true, \"pretask\": \"甲\", \"logical\": \"FINISH_START\", \"relativeduration\": 1, \"absoluteduration\": 2},"
                + " {\"id\": 9003, \"name\": \"丙\", \"isleaf\": true, \"pretask\": \"乙\", \"logical\": \"FINISH_START\", \"relativeduration\": 1, \"absoluteduration\": 3}]");
        assertTrue(!out.contains("exception"), out);
        // 乙 is resolved before 丙 needs its dates. 乙 starts after 甲 ends 03-13 and runs
        // 03-14..03-15, and 丙 starts Monday 03-18 and ends 03-20.
        assertEquals("[null, 9001, 9002]", column("pretask").toString());
        assertEquals("[2024-03-11, 2024-03-14, 2024-03-18]", column("planstarttime").toString());
        assertEquals("[2024-03-13, 2024-03-15, 2024-03-20]", column("planendtime").toString());
    }

    @Test
    void saveStampsMainPlanTypeOnTasks() {
        open("3001");
        host.exec("op save");
        // Saving stamps plan type 1 and task source 1 on each task.
        assertEquals("[1, 1, 1]", column("belongplantype").toString());
        assertEquals("[1, 1, 1]", column("tasksource").toString());
    }

    @Test
    void levelLabelsAndSpecialPlanTab() {
        open("3002");
        assertEquals("grid taskentity: expand 0\ngrid taskentity: collapse 1\ngrid taskentity: collapse 2", host.exec("click level_2"));
        // The special tab lists enabled-type options and selects type 2. Its rows come from
        // version 2 plan 3104, not version 1 plan 3103.
        assertTrue(host.exec("tab spectab").startsWith("combo spectypecombo: [2=建筑专项, 3=机电专项]\nvalue spectypecombo: 2"));
        List<DynamicObject> rows = host.model().getEntryEntity("spectaskentity");
        assertEquals("[4611, 4612]", rows.stream().map(row -> Host.text(row.get("taskobj"))).collect(Collectors.toList()).toString());
        assertEquals("4611", Host.text(rows.get(1).get("pid")));
        host.exec("set spectypecombo 3");
        // Type 3 has no special plan, so the grid is emptied.
        assertEquals(0, host.model().getEntryRowCount("spectaskentity"));
    }
}
