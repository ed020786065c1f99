/*
 * Drives the special plan edit form through a scripted Host and checks both the text transcript
 * each command returns and the task rows left in the form model. Each test starts from the
 * fixtures in SpecialPlanData.json with user 1 and org 101, opens placs_specialplan new or by pk,
 * and then issues commands such as f7, set, row, op, answer and return. Lookups and confirms work
 * in two steps: f7 or op prints the form or question it raises, and only the following return or
 * answer command applies the choice. The tasks() and names() helpers read whichever form was
 * opened last, so a test that opens a second bill is asserting on the new one.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;

/**
 * 专项计划编制：预置与调整、引入主项任务的同步、选主项计划/关联任务/专业类型生成任务、树形任务的增删升降级、
 * 时间不出主项任务范围、查找过滤、业务类型、批量修改、查看、导出、保存提交、按层级展开
 */
class SpecialPlanEditPluginTest {

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own Host;
     * exec returns the form's reactions as lines such as "tip: ...", "showForm ..." or "exception:
     * ...".
     */
    private final Host host = new Host();

    @BeforeEach
    void data() {
        // Fixtures load before the session is set, and the org given here is the one
        // presetByCaller later finds on the bill.
        host.data(SpecialPlanData.json());
        host.exec("user 1");
        host.exec("org 101");
    }

    /** 新的专项计划：选主项计划，再选专业类型 */
    private String newPlan(long masterPlan, long majorType) {
        // Choosing the master plan takes effect only on the return after the f7; the transcript of
        // setting the major type is returned so callers can look for refusal tips.
        host.exec("open placs_specialplan");
        host.exec("f7 masterplan");
        host.exec("return [" + masterPlan + "]");
        return host.exec("set majortype " + majorType);
    }

    private DynamicObjectCollection tasks() {
        // Reads the live task entry of the form opened last, not a saved copy.
        return host.model().getEntryEntity("taskentity");
    }

    private String names() {
        // Builds one token per row from level and name, for example level 1 with name 给排水主干 gives
        // "1给排水主干"; a row with no name gives just its level, as "1", and trim drops the trailing
        // space.
        StringBuilder names = new StringBuilder();
        for (DynamicObject task : tasks()) {
            names.append(task.getInt("level")).append(task.getString("name")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    void presetByCallerImportsTheRelatedMasterTask() {
        // These params act as if master plan 301, task 402 and type 102 were picked, so the name
        // and one imported row exist without any lookup.
        host.exec("open placs_specialplan param.selectedPlan=301 param.relatedmastertaskid=402 param.majortypeId=102");
        assertEquals("深圳湾项目给排水主干给排水专项1.1", host.model().getValue("billname"));
        assertEquals("1给排水主干", names());
        // 主项计划 1.0 的任务 402 已有新版本 412，暂存的新计划打开时即更新为 412
        assertEquals(412L, tasks().get(0).getDynamicObject("relationtask").getPkValue());
        // The org comes from the "org 101" command in data().
        assertEquals(101L, ((DynamicObject) host.model().getValue("org")).getPkValue());
    }

    @Test
    void adjustCopiesThePublishedPlanAsNextVersion() {
        // Copying 501 as a new version saves right away, which is why "done: save" shows up in the
        // open transcript.
        String out = host.exec("open placs_specialplan status=addnew pk=501 param.iscopy=true param.parentBillId=501");
        assertTrue(out.contains("done: save"), out);
        assertEquals("深圳湾项目给排水专项1.2", host.model().getValue("billname"));
        assertEquals("CREATEING", host.model().getValue("planstatus"));
        DynamicObject first = tasks().get(0);
        assertEquals(601L, first.getDynamicObject("prechangetask").getPkValue());
        assertEquals(601L, first.getDynamicObject("sourcetask").getPkValue());
        assertEquals("A", first.getString("status"));
        // compareTo is used because BigDecimal.equals also compares scale, so 1.1 and 1.10 would
        // differ.
        assertEquals(0, first.getBigDecimal("taskversion").compareTo(new java.math.BigDecimal("1.1")));
        host.exec("op audit");
        // Once audited, the iscopy custom param reads null.
        assertEquals(null, host.view().getFormShowParameter().getCustomParam("iscopy"));
    }

    @Test
    void adjustCopiesAttachmentsToTheSavedNewVersion() {
        // One attachment row hangs on bill 501; after the copy a second row exists whose finterid
        // is the new bill's pk.
        host.data("{bos_attachment:[{fbilltype:'placs_specialplan',fattachmentpanel:'attachmentpanel',finterid:'501',fattachmentname:'管线.pdf',ffileid:'/f/gx.pdf'}]}");
        host.exec("open placs_specialplan status=addnew pk=501 param.iscopy=true param.parentBillId=501");
        assertEquals(2, standin.Store.all("bos_attachment").size());
        assertEquals(String.valueOf(host.model().getDataEntity().getPkValue()), standin.Store.all("bos_attachment").get(1).getString("finterid"));
    }

    @Test
    void openSyncsImportedTasksOrTellsThePublishedPlan() {
        // Bill 501 only reports the changed imported task, while 502 is updated in place to task
        // 412 and its new end date.
        assertTrue(host.exec("open placs_specialplan pk=501").contains("tip: 第[1]行任务引入时间已调整。如需同步，请选择最新的专项计划版本进行调整。"));
        assertTrue(host.exec("open placs_specialplan pk=502").contains("success: 任务调整已更新至最新版本。"));
        assertEquals(412L, tasks().get(0).getDynamicObject("relationtask").getPkValue());
        assertEquals("2026-02-06", Host.text(tasks().get(0).getDate("planendtime")));
    }

    @Test
    void childOutsideItsImportedTaskIsTold() {
        assertTrue(host.exec("open placs_specialplan pk=501").contains("tip: 第 [3] 行专项任务时间超出对应主项任务时间，请调整。"));
    }

    @Test
    void masterPlanIsChosenFromPublishedListAndCanBeKept() {
        host.exec("open placs_specialplan");
        // The error is raised but the transcript still shows billname set to x.
        assertEquals("error: 请先选择主项计划。\nvalue billname: x", host.exec("set billname x"));
        // The built-in lookup is cancelled and the master plan list form opens instead, returning
        // through switchMasterPlanCallBack.
        assertEquals("showForm placs_masterplanf7 status=ADDNEW callback=switchMasterPlanCallBack params={}\ncancelled: f7 masterplan",
                host.exec("f7 masterplan"));
        // 本组织已发布的主项计划，新建的在前（1.0 已是历史版本）
        String rows = host.exec("show");
        // Only plans 303 and 302 are listed, in that order.
        assertTrue(rows.startsWith("row 0: id=303,") && rows.contains("\nrow 1: id=302,") && !rows.contains("row 2"), rows);
        // Picking 303 gives the no-major-type tip, yet the plan stays chosen, as the next checks
        // show.
        assertTrue(host.exec("return [303]").contains("tip: 此项目下无专业类型，无法建立专项计划。"));
        // A second f7 asks first, because switching would clear the task rows; answering no keeps
        // 303.
        assertTrue(host.exec("f7 masterplan").startsWith("confirm showMasterPlanListCallBack: 切换项目会清空分录所有任务，是否继续？"));
        host.exec("answer no");
        assertEquals(303L, ((DynamicObject) host.model().getValue("masterplan")).getPkValue());
        host.exec("f7 masterplan");
        host.exec("answer yes");
        host.exec("return [301]");
        // After yes and picking 301, project 21 and version 1.1 are filled.
        assertEquals(21L, ((DynamicObject) host.model().getValue("project")).getPkValue());
        assertEquals("1.1", Host.text(host.model().getValue("version")));
    }

    @Test
    void viewDetailOpensTheMasterPlan() {
        host.exec("open placs_specialplan pk=501");
        // The detail link opens the chosen master plan read-only.
        assertTrue(host.exec("detail masterplan").startsWith("showForm placs_masterplan status=VIEW pk=301"));
    }

    @Test
    void relatedMasterTaskIsPickedAfterTheMasterPlan() {
        host.exec("open placs_specialplan");
        // The related task lookup is refused until a master plan is set.
        assertEquals("error: 请先选择主项计划。\ncancelled: f7 relatedmastertask", host.exec("f7 relatedmastertask"));
        host.exec("f7 masterplan");
        host.exec("return [301]");
        // The task picker gets the master plan id; specialPlanId is 0 for the unsaved bill.
        assertEquals("showForm placs_taskentryf7 status=ADDNEW callback=relatedmastertask params={masterPlanId=301, specialPlanId=0}\n"
                + "cancelled: f7 relatedmastertask", host.exec("f7 relatedmastertask"));
        // Picking task 404 fills major type 102, the bill name and one imported row.
        host.exec("return relatedmastertask 404");
        assertEquals(102L, ((DynamicObject) host.model().getValue("majortype")).getPkValue());
        assertEquals("深圳湾项目给排水支管给排水专项1.1", host.model().getValue("billname"));
        assertEquals("1给排水支管", names());
        // A further f7 warns before replacing the tasks; while that question is open a repeat
        // click raises nothing.
        assertTrue(host.exec("f7 relatedmastertask").startsWith("confirm showSelectRelatedMasterTaskCallBack: 专项计划任务已更新"));
        // 确认框未答时再点，不再弹出
        assertEquals("cancelled: f7 relatedmastertask", host.exec("f7 relatedmastertask"));
    }

    @Test
    void majorTypeGeneratesTasksFromMasterAndPreviousPlan() {
        newPlan(302, 102);
        // Plan 302 is the newer master plan, so special plan 501 of the same type becomes the
        // previous plan and its own rows follow the imported task.
        assertEquals(501L, ((DynamicObject) host.model().getValue("prechangeplan")).getPkValue());
        assertEquals("1给排水主干 2管道预埋 2管道安装", names());
        assertEquals(412L, tasks().get(0).getDynamicObject("relationtask").getPkValue());
        assertEquals(602L, tasks().get(1).getDynamicObject("prechangetask").getPkValue());
        // 相对工期取自任务的相对工期：主项任务新版本 412 的 2，旧专项任务 603 的 1
        assertEquals("2 1", Host.text(tasks().get(0).get("relativeduration")) + " " + Host.text(tasks().get(2).get("relativeduration")));
        // A second plan of type 102 under 301 is refused, and type 103 under 302 is refused while
        // its plan under the older version is unaudited.
        assertTrue(newPlan(301, 102).contains("tip: 该主项计划下的专项类型计划已存在，不允许重复创建。"));
        assertTrue(newPlan(302, 103).contains("tip: 请先审核旧版本下的专项计划“深圳湾项目电气专项1.1”，然后在新版本下创建该专业类型的专项计划。"));
        // 关联任务时，查旧版本主项计划下关联其调整前任务（412 的 402）的专项计划
        host.data("{\"placs_specialplan\": [{\"id\": 503, \"billname\": \"主干专项\", \"masterplan\": 301, \"majortype\": 102, "
                + "\"relatedmastertask\": 402, \"planstatus\": \"CREATEING\"}]}");
        host.exec("open placs_specialplan");
        host.exec("f7 masterplan");
        host.exec("return [302]");
        host.exec("f7 relatedmastertask");
        assertTrue(host.exec("return relatedmastertask 412").contains("tip: 请先审核旧版本下的专项计划“主干专项”"));
    }

    @Test
    void rowsFromThePreviousPlanTakeTheNewRowsAsPredecessors() {
        // Task 602 is given predecessor 603; the copied row must point at the new row made from
        // 603 (index 2), not at 603 itself.
        host.data("{\"placs_task\": [{\"id\": 602, \"name\": \"管道预埋\", \"taskseq\": 2, \"parent\": 601, \"pretask\": 603, \"logical\": \"FINISH_START\"}]}");
        newPlan(302, 102);
        assertEquals("1给排水主干 2管道预埋 2管道安装", names());
        assertEquals(tasks().get(2).getPkValue(), tasks().get(1).getDynamicObject("pretask").getPkValue());
    }

    @Test
    void majorTypeOnMasterPlanTwoVersionsLaterTakesItsTasks() {
        // 3.0 与专项所依据的 1.0 隔了一版，要剔除的任务按源任务查：旧主项计划的 404 是首版任务，没有源任务
        host.data("{\"placs_masterplan\": [{\"id\": 304, \"billname\": \"深圳湾主项计划3.0\", \"project\": 21, \"org\": 101, "
                + "\"majortype\": 101, \"version\": 3.0, \"planstatus\": \"PUBLISHED\", \"billstatus\": \"C\", \"sourceplan\": 301, "
                + "\"taskentity\": [{\"id\": 422, \"name\": \"给排水立管\", \"pid\": 0, \"specialtype\": 102}]}]}");
        newPlan(304, 102);
        assertEquals("1给排水主干 2管道预埋 2管道安装 1给排水立管", names());
    }

    @Test
    void rowsFromThePreviousPlanKeepReferenceAttachments() {
        // Task 602 carries reference attachment 951, which must survive into the copied row.
        host.data("{\"bd_attachment\": [{\"id\": 951}], \"placs_task\": [{\"id\": 602, \"taskreferdocentry\": [{\"attachment\": [951]}]}]}");
        newPlan(302, 102);
        // The multi-basedata row exposes the attachment id under fbasedataid_id.
        assertEquals(951L, tasks().get(1).getDynamicObjectCollection("taskreferdocentry").get(0)
                .getDynamicObjectCollection("attachment").get(0).get("fbasedataid_id"));
    }

    @Test
    void refusedMajorTypeGivesTheOldTypeBack() {
        // When the change to 102 is refused, majortype goes back to the value set before.
        newPlan(301, 1102888764654624768L);
        assertTrue(host.exec("set majortype 102").contains("tip: 该主项计划下的专项类型计划已存在，不允许重复创建。"));
        assertEquals(1102888764654624768L, ((DynamicObject) host.model().getValue("majortype")).getPkValue());
    }

    @Test
    void newTopTaskNeedsMasterPlanAndNoRelatedTask() {
        host.exec("open placs_specialplan");
        // With no master plan the new top task op is cancelled.
        assertTrue(host.exec("op newtaskentry").endsWith("cancelled: newtaskentry"));
        host.exec("open placs_specialplan pk=502");
        // On 502 the new top row has level 1, no name and specialtype 103.
        host.exec("op newtaskentry");
        assertEquals("1给排水主干 1", names());
        assertEquals(103L, tasks().get(1).getDynamicObject("specialtype").getPkValue());
        host.exec("open placs_specialplan param.selectedPlan=301 param.relatedmastertaskid=402");
        // With a related master task the bill only allows child rows.
        assertTrue(host.exec("op newtaskentry").startsWith("error: 有“关联主项计划任务”只能“新增下级”。"));
    }

    @Test
    void childIsInsertedOnlyUnderDetailImportedTask() {
        host.exec("open placs_specialplan param.selectedPlan=301 param.relatedmastertaskid=404");
        host.exec("row taskentity 0");
        // Task 404 is not a detail node in the master plan, so no child can go under it.
        assertTrue(host.exec("op inserttaskentry").startsWith("tip: 当前节点在主项计划编制中为非明细节点，无法新增下级任务。"));
        host.exec("open placs_specialplan pk=502");
        host.exec("row taskentity 0");
        // Adding a child under row 0 makes that row non-leaf.
        host.exec("op inserttaskentry");
        assertEquals("1给排水主干 2", names());
        assertEquals(false, tasks().get(0).getBoolean("isleaf"));
        // 作为前置任务的自有任务新增下级：确认后清除其他任务以它为前置的关系
        host.exec("open placs_specialplan pk=501");
        // Row 2 is given 602 as predecessor, so inserting under 602 asks first.
        host.exec("set pretask 602 2");
        host.exec("row taskentity 1");
        assertTrue(host.exec("op inserttaskentry").startsWith("confirm newTaskConfirm: 此任务作为其他任务的前置任务"));
        host.exec("answer yes");
        assertEquals("1给排水主干 2管道预埋 3 2管道安装", names());
        // After yes the new level-3 row sits under 602, and the old row 2, now index 3, loses its
        // predecessor.
        assertEquals(null, tasks().get(3).get("pretask"));
    }

    @Test
    void deleteRemovesOwnTasksButNotImportedOnes() {
        host.exec("open placs_specialplan pk=501");
        // With no row selected, delete stops with a message.
        assertEquals("message: 请选择要删除的行。\ncancelled: deletetaskentry", host.exec("op deletetaskentry"));
        host.exec("row taskentity 0");
        assertTrue(host.exec("op deletetaskentry").startsWith("confirm deleteTaskConfirm: 删除该任务的同时将删除子任务，是否继续？"));
        // The imported row is refused only after the confirm, as an exception.
        assertEquals("exception: KDBizException: 引入的主项任务不允许在专项计划中被删除。", host.exec("answer yes"));
        host.exec("row taskentity 2");
        // Row 2 is an own task, so confirming removes it.
        host.exec("op deletetaskentry");
        host.exec("answer yes");
        assertEquals("1给排水主干 2管道预埋", names());
    }

    @Test
    void upgradeAndDowngradeMoveOwnTasks() {
        host.exec("open placs_specialplan pk=501");
        assertTrue(host.exec("op upgrade").startsWith("tip: 请选择要升级的行。"));
        host.exec("row taskentity 2");
        host.exec("op upgrade");
        // Upgrading row 2 makes it top level with pid 0; downgrading puts it back under 601.
        assertEquals("1给排水主干 2管道预埋 1管道安装", names());
        assertEquals(0L, tasks().get(2).getLong("pid"));
        host.exec("row taskentity 2");
        host.exec("op downgrade");
        assertEquals(601L, tasks().get(2).getLong("pid"));
        host.exec("set pretask 602 2");
        host.exec("row taskentity 2");
        // Once row 2 has a predecessor, both downgrade and upgrade are refused.
        assertTrue(host.exec("op downgrade").contains("exception: KDBizException: 选中任务存在前置任务，不能降级。"));
        assertTrue(host.exec("op upgrade").contains("exception: KDBizException: 当前选中任务存在前置任务，无法升级。"));
        host.exec("open placs_specialplan param.selectedPlan=301 param.relatedmastertaskid=402");
        host.exec("row taskentity 0");
        host.exec("op inserttaskentry");
        host.exec("row taskentity 1");
        // A child under an imported task cannot be raised past it.
        assertTrue(host.exec("op upgrade").startsWith("message: 上级节点已关联主项任务，不允许升级。"));
    }

    @Test
    void predecessorDatesStayInsideTheImportedTask() {
        host.exec("open placs_specialplan pk=501");
        host.exec("row taskentity 2");
        // With relative duration 1, finish-start after 602 starts row 2 on 2026-01-20.
        host.exec("set relativeduration 1 2");
        host.exec("set logical FINISH_START 2");
        host.exec("set pretask 602 2");
        assertEquals("2026-01-20", Host.text(host.model().getValue("planstarttime", 2)));
        // The value is set first, then the check against the master task's end raises the
        // exception.
        assertEquals("value relativeduration[2]: 15\nexception: KDBizException: 请重新调整专项任务的时间，不能晚于主项任务的完成时间。",
                host.exec("set relativeduration 15 2"));
    }

    @Test
    void datesAndDurationKeepInsideTheImportedTask() {
        host.exec("open placs_specialplan pk=501");
        // A start before the master task is refused and the old start 2026-01-13 returns.
        assertTrue(host.exec("set planstarttime 2026-01-05 1").endsWith("tip: 请重新调整专项任务的时间，不能早于主项任务的开始时间。"));
        assertEquals("2026-01-13", Host.text(host.model().getValue("planstarttime", 1)));
        assertTrue(host.exec("set planstarttime 2026-02-10 1").endsWith("tip: 请重新调整专项任务的时间，不能晚于主项任务的完成时间。"));
        // Three days from 2026-01-13, counting the start day, end on 2026-01-15.
        host.exec("set absoluteduration 3 1");
        assertEquals("2026-01-15", Host.text(host.model().getValue("planendtime", 1)));
        // Twenty days would pass the master task's end, so the duration goes back to 3.
        assertTrue(host.exec("set absoluteduration 20 1").endsWith("tip: 请重新调整专项任务的时间，不能晚于主项任务的完成时间。"));
        assertEquals("3", Host.text(host.model().getValue("absoluteduration", 1)));
        // An end before the start is refused and 2026-01-15 is kept.
        assertTrue(host.exec("set planendtime 2026-01-12 1").contains("tip: 完成时间不能早于开始时间。"));
        assertEquals("2026-01-15", Host.text(host.model().getValue("planendtime", 1)));
    }

    @Test
    void aimFinishTimeGivesDeviation() {
        host.exec("open placs_specialplan pk=501");
        // An aim time before the start is refused and 2026-01-19 is kept.
        assertTrue(host.exec("set aimfinishtime 2026-01-09 1").contains("tip: 内控完成时间不能早于开始时间。"));
        assertEquals("2026-01-19", Host.text(host.model().getValue("aimfinishtime", 1)));
        // A later aim time sets deviation 2 and colours that cell red.
        assertTrue(host.exec("set aimfinishtime 2026-01-21 1").contains("grid taskentity: style [comptimedeviation[1] fore=#FF0000]"));
        assertEquals("2", Host.text(host.model().getValue("comptimedeviation", 1)));
    }

    @Test
    void predecessorLookupSavesAndListsOtherLeafTasks() {
        host.exec("open placs_specialplan pk=501");
        host.exec("row taskentity 2");
        // Opening the predecessor lookup saves the bill first, then lists other leaf tasks; only
        // 602 qualifies here.
        String out = host.exec("f7 pretask 2");
        assertTrue(out.contains("done: save\nshowForm placs_task status=ADDNEW callback=showTaskF7"), out);
        String rows = host.exec("show");
        assertTrue(rows.startsWith("row 0: id=602,") && !rows.contains("row 1"), rows);
        host.exec("return [602]");
        assertEquals(602L, ((DynamicObject) host.model().getValue("pretask", 2)).getPkValue());
    }

    @Test
    void personsFillDepartmentsAndMustDiffer() {
        host.exec("open placs_specialplan pk=501");
        // Choosing a responsible person fills that person's department, 100.
        assertTrue(host.exec("set responsibleperson 2 1").contains("value responsibledept[1]: 100"));
        // The cooperator may not equal the responsible person; a different one fills its
        // department list.
        assertTrue(host.exec("set multicooperationperson 2 1").contains("exception: KDBizException: 协办人不能和责任人是同一个人，请重新选择。"));
        assertTrue(host.exec("set multicooperationperson 1 1").contains("value multicooperationdept[1]: [101]"));
        host.exec("row taskentity 1");
        // The department lookup is limited to the responsible person's department.
        assertEquals("f7 responsibledept: [id in (100)] -> [100]", host.exec("f7 responsibledept 1"));
    }

    @Test
    void majorTypeLookupsKeepToTheProjectKind() {
        host.exec("open placs_specialplan pk=501");
        // The plan's type lookup offers 101 to 103, while the row's special type lookup offers
        // only 102 and 103.
        assertTrue(host.exec("f7 majortype").endsWith("-> [101, 102, 103]"));
        assertTrue(host.exec("f7 specialtype 1").endsWith("-> [102, 103]"));
    }

    @Test
    void resultTransactionEnablesResultDocsOnOwnTasks() {
        host.exec("open placs_specialplan pk=501");
        host.exec("row taskentity 1");
        // Result transaction 201 enables result documents and shows advconap1; 202 hides the panel
        // again.
        assertTrue(host.exec("set transactiontype 201 1").contains("enable taskresultdocentry: true\nvisible advconap1: true"));
        assertTrue(host.exec("set transactiontype 202 1").contains("visible advconap1: false"));
        // On imported row 0 reference documents are disabled.
        assertTrue(host.exec("row taskentity 0").contains("enable taskreferdocentry: false"));
    }

    @Test
    void batchModifySkipsImportedRows() {
        host.exec("open placs_specialplan pk=501");
        // Batch modify needs selected rows and refuses any imported one.
        assertTrue(host.exec("op batchmodify").contains("tip: 请先选中行。"));
        host.exec("row taskentity 0,1");
        assertTrue(host.exec("op batchmodify").contains("tip: 第 [1] 行属于引入的内容，不能修改。"));
        host.exec("row taskentity 1,2");
        host.exec("op batchmodify");
        // A person applied through batch modify also fills the department, as single edits do.
        host.exec("return batchmodify {\"responsibleperson\":2}");
        assertEquals(100L, ((DynamicObject) host.model().getValue("responsibledept", 2)).getPkValue());
    }

    @Test
    void taskDetailAndMeetingsOpenTheTaskView() {
        host.exec("open placs_specialplan pk=501");
        host.exec("row taskentity 0");
        // On an imported row the detail opens the master task 402; "back" returns to the plan.
        assertTrue(host.exec("op viewtaskdetail").contains("showForm placs_reporttaskview status=EDIT pk=402"));
        host.exec("back");
        // The meeting count link opens the task view on the meeting tab.
        assertTrue(host.exec("link meetassigncount 1").startsWith("showForm placs_reporttaskview status=VIEW pk=602 params={activedTab=meetresolution}"));
        host.exec("back");
        host.exec("op newtaskentry");
        // A new unsaved row has no task to open.
        assertEquals("tip: 任务尚未保存。", host.exec("link meetassigncount 3"));
    }

    @Test
    void exportDownloadsTheTemplate() {
        host.exec("open placs_specialplan pk=501");
        // The transcript carries a download for the template.
        assertTrue(host.exec("op exportmodel").contains("download: "));
    }

    @Test
    void saveSetsRowTypesAndSubmitNeedsSavedBill() {
        host.exec("open placs_specialplan pk=502");
        host.exec("op save");
        // Saving sets each row's plan type; submit on an unsaved bill fails.
        assertEquals(103L, tasks().get(0).getDynamicObject("belongplantype").getPkValue());
        host.exec("open placs_specialplan");
        assertEquals("exception: KDBizException: 单据尚未保存，请先保存单据。", host.exec("op submit"));
    }

    @Test
    void levelLabelsExpandTheTree() {
        host.exec("open placs_specialplan pk=501");
        // Clicking level 2 expands row 0 and collapses rows 1 and 2.
        assertEquals("grid taskentity: expand 0\ngrid taskentity: collapse 1\ngrid taskentity: collapse 2", host.exec("click level_2"));
    }

    @Test
    void importResolvesChainedPredecessorNamesBeforeDating() {
        host.exec("open placs_specialplan pk=501");
        host.exec("op importtask");
        host.exec("answer yes");
        // Predecessors are given by name and resolved before dating; 甲 ends Wednesday 2026-03-11,
        // so 乙 starts 03-12 and its two days end Friday 03-13.
        String out = host.exec("return placs_taskimpdialog [{\"id\":9001,\"name\":\"甲\",\"planstarttime\":\"2026-03-09\",\"planendtime\":\"2026-03-11\"},"
                + "{\"id\":9002,\"name\":\"乙\",\"pretask\":\"甲\",\"logical\":\"FINISH_START\",\"relativeduration\":1,\"absoluteduration\":2},"
                + "{\"id\":9003,\"name\":\"丙\",\"pretask\":\"乙\",\"logical\":\"FINISH_START\",\"relativeduration\":1,\"absoluteduration\":3}]");
        assertTrue(!out.contains("exception"), out);
        assertEquals(9002L, tasks().get(2).getDynamicObject("pretask").getPkValue());
        assertEquals("2026-03-12 2026-03-13", Host.text(tasks().get(1).getDate("planstarttime")) + " " + Host.text(tasks().get(1).getDate("planendtime")));
        // 丙 starts one workday after Friday, on Monday 03-16, and three days end on 03-18, so
        // weekends are skipped.
        assertEquals("2026-03-16 2026-03-18", Host.text(tasks().get(2).getDate("planstarttime")) + " " + Host.text(tasks().get(2).getDate("planendtime")));
    }

    @Test
    void importReplacesTasksOfTheSavedPlan() {
        host.exec("open placs_specialplan");
        // Import is refused on an unsaved bill and otherwise asks before replacing tasks.
        assertTrue(host.exec("op importtask").contains("exception: KDBizException: 单据尚未保存，请先保存单据。"));
        host.exec("open placs_specialplan pk=501");
        assertTrue(host.exec("op importtask").endsWith("confirm importtask: 导入任务清单后，将更新现有专项任务。是否继续？"));
        host.exec("answer yes");
        // Result documents are only accepted with the result transaction type, and 202 is not it.
        assertTrue(host.exec("return placs_taskimpdialog [{\"name\":\"甲\",\"transactiontype\":[202],\"taskresultdocentry\":[{\"resultname\":\"报告\"}]}]")
                .contains("exception: KDBizException: 只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。"));
        host.exec("op importtask");
        host.exec("answer yes");
        // Rows without id are new; pid 601 puts them under the imported task.
        String out = host.exec("return placs_taskimpdialog [{\"id\":601,\"name\":\"给排水主干\",\"relationtask\":402,"
                + "\"planstarttime\":\"2026-01-12\",\"planendtime\":\"2026-02-02\"},"
                + "{\"name\":\"甲\",\"pid\":601,\"logical\":\"FINISH_START\",\"relativeduration\":1,\"planstarttime\":\"2026-01-13\",\"planendtime\":\"2026-01-14\"},"
                + "{\"name\":\"乙\",\"pid\":601,\"pretask\":\"甲\",\"logical\":\"FINISH_START\",\"relativeduration\":2,\"absoluteduration\":2}]");
        assertTrue(out.contains("done: save"), out);
        assertEquals("1给排水主干 2甲 2乙", names());
        // New rows take the plan's special type, and a finish-start with no predecessor is
        // dropped.
        assertEquals(102L, tasks().get(1).getDynamicObject("specialtype").getPkValue());
        assertEquals(null, tasks().get(1).get("logical"));
        // 前置任务按名称对应，按乙自己的相对工期（2 个工作日）排期
        assertEquals(tasks().get(1).getPkValue(), tasks().get(2).getDynamicObject("pretask").getPkValue());
        // 甲 ends Wednesday 2026-01-14, and two workdays later 乙 starts Friday 2026-01-16.
        assertEquals("2026-01-16", Host.text(tasks().get(2).getDate("planstarttime")));
    }
}
