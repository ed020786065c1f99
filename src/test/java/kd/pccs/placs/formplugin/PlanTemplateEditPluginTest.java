/*
 * Exercises the plan-template edit form against the shared DATA. Template 100 has four tasks in a
 * two-level tree with predecessors, template 200 has two tasks, and project tasks 801 and 802 come
 * with the lookup rows they reference. Each test opens template 100 and drives it through host
 * commands (row, set, op, answer, return, upload), then reads the task entry back through rows and
 * id. A confirm dialog is settled by a later answer command, and a picker form replies through
 * return, so each op must come before its answer or return.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import standin.Host;

/**
 * 计划模板：升版、成果文档面板、项目分类、专业类型过滤、前置任务、工期汇总、岗位、增删与升降级任务、提交检查、Excel 导入导出、
 * 从项目计划或其他模板引入、任务清单导入
 */
class PlanTemplateEditPluginTest {

    /** 分类 10 为叶子、11 不是；模板 100：设计(1001) 下方案设计(1002)、施工图设计(1003，成果类，前置 1002)，施工(1004，前置 1001)；模板 200 同分类 */
    static final String DATA = ("{'bd_projectkind': [{'id': 10, 'isleaf': true}, {'id': 11}, {'id': 12, 'isleaf': true}],"
        + "'placs_controllevel': [{'id': 21, 'name': '一级'}, {'id': 22, 'name': '二级'}], 'placs_tasktype': [{'id': 31, 'name': '里程碑'}],"
        + "'placs_majortype': [{'id': 41, 'name': '土建', 'plantype': '2', 'group': 10}, {'id': 44, 'name': '主项', 'plantype': '1'}],"
        + "'placs_transactiontype': [{'id': 51, 'number': 'RESULT_S'}, {'id': 52, 'number': 'OTHER'}],"
        + "'bos_position': [{'id': 61}, {'id': 62}], 'bd_attachment': [{'id': 901}],"
        + "'placs_plantemplate': [{'id': 100, 'name': '住宅模板', 'projectkind': 10, 'version': 1, 'taskentry': ["
        + "{'id': 1001, 'taskname': '设计', 'controllevel': 21, 'tasktype': 31, 'absoluteduration': 5, 'isleaf': false, 'transactiontype': [52]},"
        + "{'id': 1002, 'pid': 1001, 'taskname': '方案设计', 'controllevel': 22, 'spectype': 41, 'absoluteduration': 3, 'isleaf': true,"
        + " 'responsiblepost': 61, 'associatepost': 62, 'achievementnode': true},"
        + "{'id': 1003, 'pid': 1001, 'taskname': '施工图设计', 'absoluteduration': 2, 'relativeduration': 1, 'isleaf': true, 'pretask': '方案设计',"
        + " 'pretaskid': 1002, 'logical': 'FINISH_START', 'transactiontype': [51], 'taskresultdocdetail': [{'resultname': '施工图'}]},"
        + "{'id': 1004, 'taskname': '施工', 'absoluteduration': 7, 'isleaf': true, 'pretask': '设计', 'pretaskid': 1001}]},"
        + "{'id': 200, 'projectkind': 10, 'taskentry': [{'id': 2001, 'taskname': '开工', 'spectype': 41, 'isleaf': false},"
        + "{'id': 2002, 'pid': 2001, 'taskname': '开工准备', 'pretask': '开工', 'pretaskid': 2001, 'taskresultdocdetail': [{'resultname': '报告'}]}]}],"
        + "'placs_task': [{'id': 801, 'name': '基础施工', 'majortype': 41, 'absoluteduration': 10, 'transactiontype': [51],"
        + " 'taskresultdocentry': [{'resultname': '验收报告'}], 'taskreferdocentry': [{'attachment': [901]}]},"
        + "{'id': 802, 'name': '主体施工', 'parent': 801, 'pretask': 801, 'relativeduration': 2}]}").replace('\'', '"');

    private final Host host = new Host();

    @BeforeEach
    void open() {
        host.data(DATA);
        host.exec("open placs_plantemplate pk=100");
    }

    /**
     * Joins field over every taskentry row in row order with single spaces, each value passed
     * through Host.text. An empty cell still keeps its separator, so five rows "", "", "", null,
     * 设计 give "   null 设计".
     */
    private String rows(String field) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < host.model().getEntryRowCount("taskentry"); i++) {
            values.append(i == 0 ? "" : " ").append(Host.text(host.model().getValue(field, i)));
        }
        return values.toString();
    }

    /**
     * Key of the taskentry row at index row, used where new rows get keys known only at run time.
     */
    private Object id(int row) {
        return host.model().getEntryRowEntity("taskentry", row).getPkValue();
    }

    @Test
    void copyStartsNextVersionWithPredecessorsOnNewRows() {
        // The copy starts from the list, which passes the selected template on to the new edit
        // form.
        host.exec("list placs_plantemplate");
        host.exec("select 100");
        host.exec("op copy");
        // Version 1 becomes 2, the name gains "(2.0)", and pretemplate points back at 100.
        assertEquals("住宅模板(2.0) 2 100", host.model().getValue("name") + " " + Host.text(host.model().getValue("version"))
            + " " + Host.text(host.model().getValue("pretemplate")));
        // Row 2 had predecessor 1002. After the copy its pretaskid is the new key of row 1, not
        // the old 1002.
        assertEquals(host.model().getEntryRowEntity("taskentry", 1).getPkValue(), host.model().getValue("pretaskid", 2));
    }

    @Test
    void copyOfVersionTenRenumbersTheWholeVersionInTheName() {
        host.data("{\"placs_plantemplate\": [{\"id\": 300, \"name\": \"学校计划模板(10.0)\", \"projectkind\": 10, \"version\": 10}]}");
        host.exec("list placs_plantemplate");
        host.exec("select 300");
        host.exec("op copy");
        // Version 10 becomes 11, and the whole "(10.0)" in the name becomes "(11.0)".
        assertEquals("学校计划模板(11.0) 11", host.model().getValue("name") + " " + Host.text(host.model().getValue("version")));
    }

    @Test
    void resultDocPanelShownForResultTransactionType() {
        // Row 2 carries transaction type 51, whose number is RESULT_S, so selecting it shows the
        // result doc panel.
        assertEquals("visible resultdocap: true", host.exec("row taskentry 2"));
        host.exec("row taskentry 3");
        assertTrue(host.exec("set transactiontype 51 3").endsWith("visible resultdocap: true"));
        host.exec("row taskentry 2");
        // Setting row 2 to type 52 alone hides the panel and empties its result doc detail.
        assertTrue(host.exec("set transactiontype 52 2").endsWith("visible resultdocap: false"));
        assertEquals(0, host.model().getEntryEntity("taskresultdocdetail").size());
    }

    @Test
    void projectKindMustBeLeafAndSwitchingAsksBeforeClearingTasks() {
        host.exec("f7 projectkind");
        // Kind 11 has no isleaf flag, so the picker raises an exception.
        assertTrue(host.exec("return [11]").endsWith("exception: KDBizException: 请选择叶子节点。"));
        host.exec("f7 projectkind");
        // Kind 12 is a leaf but differs from the current 10, so the form asks before it clears
        // tasks.
        assertTrue(host.exec("return [12]").endsWith("confirm switchProjectKind: 切换项目分类会清空模板内容，是否继续？"));
        host.exec("answer no");
        // Answering no keeps kind 10 and all four task rows.
        assertEquals("10 4", Host.text(host.model().getValue("projectkind")) + " " + host.model().getEntryRowCount("taskentry"));
        // Setting the field directly raises the same question, and yes removes every task row.
        host.exec("set projectkind 12");
        host.exec("answer yes");
        assertEquals(0, host.model().getEntryRowCount("taskentry"));
    }

    @Test
    void specialtyTypesOfTheKindWithoutSystemPlanTypes() {
        // The filter keeps group 10 or group 0 and drops plan types 1, 3, 4 and 5. Type 44 has
        // plantype 1, so only 41 remains.
        assertEquals("f7 spectype: [group = 10 OR group = 0, plantype not in ('1','3','4','5')] -> [41]", host.exec("f7 spectype 1"));
    }

    @Test
    void predecessorByPickerOrByNameNeitherSuccessorNorAncestor() {
        host.exec("row taskentry 3");
        // The picker reply carries the chosen entry id and name, and both land on row 3.
        assertTrue(host.exec("click pretask").startsWith("showForm placs_plantplpretask status=ADDNEW callback=plantplpretask"));
        host.exec("return {\"taskentryid\": 1002, \"taskname\": \"方案设计\"}");
        assertEquals("1002 方案设计", rows("pretaskid").split(" ")[3] + " " + host.model().getValue("pretask", 3));
        host.exec("row taskentry 1");
        // On row 1 (方案设计), neither 施工, whose predecessor is row 1's parent 设计, nor 设计 itself is
        // accepted; each gives the same tip.
        assertTrue(host.exec("set pretask 施工 1").contains("tip: 当前输入的前置任务不存在，或存在相互引用的关系。"));
        assertTrue(host.exec("set pretask 设计 1").contains("tip: 当前输入的前置任务不存在，或存在相互引用的关系。"));
        host.exec("row taskentry 3");
        // A matching name sets both the text and the id of that row, here 1003.
        assertEquals("value pretask[3]: 施工图设计\nvalue pretaskid[3]: 1003", host.exec("set pretask 施工图设计 3"));
        // Clearing the text resets the id to 0, and no row is added by any of these edits.
        assertEquals("value pretask[3]: \nvalue pretaskid[3]: 0", host.exec("set pretask \"\" 3"));
        assertEquals(4, host.model().getEntryRowCount("taskentry"));
    }

    @Test
    void renamedTaskRenamedInItsSuccessors() {
        // Renaming row 0 also rewrites row 3's pretask text, which held the old name 设计.
        assertEquals("value taskname[0]: 总体设计\nvalue pretask[3]: 总体设计", host.exec("set taskname 总体设计 0"));
    }

    @Test
    void durationsRollUpToParents() {
        host.exec("set absoluteduration 10 1");
        // Row 1 goes from 3 to 10, so parent row 0 becomes 10 plus row 2's 2, which is 12. Root
        // row 3 stays 7.
        assertEquals("12 10 2 7", rows("absoluteduration"));
    }

    @Test
    void responsibleAndAssociatePostsMustDiffer() {
        host.exec("row taskentry 1");
        // Row 1 has responsible post 61 and associate post 62. Setting either one to the other's
        // value shows a tip and is rolled back.
        assertEquals("value responsiblepost[1]: 62\ntip: 责任岗位和协办岗位不可重复。\nvalue responsiblepost[1]: 61", host.exec("set responsiblepost 62 1"));
        assertEquals("value associatepost[1]: 61\ntip: 责任岗位和协办岗位不可重复。\nvalue associatepost[1]: 62", host.exec("set associatepost 61 1"));
    }

    @Test
    void childOfPredecessorAsksThenClearsOrDropsIt() {
        // With no row selected, the insert is cancelled.
        assertEquals("cancelled: insertplantpentry", host.exec("op insertplantpentry"));
        host.exec("row taskentry 1");
        // Row 1 (1002) is row 2's predecessor, so adding a child under it asks first.
        assertTrue(host.exec("op insertplantpentry").startsWith("confirm newTaskConfirm: 此任务作为其他任务的前置任务，若新增子级，会清除其他任务的前置任务关系，是否继续？"));
        host.exec("answer no");
        assertEquals(4, host.model().getEntryRowCount("taskentry"));
        host.exec("row taskentry 1");
        host.exec("op insertplantpentry");
        host.exec("answer yes");
        // After yes, a child of 1002 sits at index 2, and 施工图设计, now at index 3, loses its
        // predecessor. Row 1 stops being a leaf.
        assertEquals("0 1001 1002 1001 0", rows("pid"));
        assertEquals("   null 设计", rows("pretask"));
        assertEquals("false false true true true", rows("isleaf"));
    }

    @Test
    void childOfPredecessorDroppedLeavesParentALeafKeepingItsDuration() {
        host.exec("row taskentry 1");
        host.exec("op insertplantpentry");
        host.exec("answer no");
        // Answering no drops the new row, so row 1 is a leaf again.
        assertEquals("false true true true", rows("isleaf"));
        host.exec("set absoluteduration 10 2");
        // Row 1 keeps its 3, and setting row 2 to 10 makes parent row 0 equal 3 + 10, which is 13.
        assertEquals("13 3 10 7", rows("absoluteduration"));
    }

    @Test
    void insertedRowMakesCurrentRowParent() {
        host.exec("row taskentry 3");
        // Inserting on row 3 (施工) adds a child at index 4 with pid 1004 and turns row 3 into a
        // non-leaf.
        host.exec("op inserttaskentry");
        assertEquals("false true true false true", rows("isleaf"));
        assertEquals("1004", Host.text(host.model().getValue("pid", 4)));
    }

    @Test
    void promoteAndDemote() {
        host.exec("row taskentry 0");
        // A root row cannot be promoted and the first row of its level cannot be demoted; each
        // shows a tip yet still ends in done.
        assertEquals("tip: 当前节点为根节点，无法升级。\ndone: upgrade", host.exec("op upgrade"));
        host.exec("row taskentry 1");
        assertEquals("tip: 该节点是本级节点的第一个节点，不允许降级。\ndone: downgrade", host.exec("op downgrade"));
        host.exec("row taskentry 2");
        // Demoting row 2 puts it under its previous sibling 1002. 1002 then takes its child's 2,
        // and 1001 sums only 2.
        host.exec("op downgrade");
        assertEquals("0 1001 1002 0", rows("pid"));
        assertEquals("false false true true", rows("isleaf"));
        assertEquals("2 2 2 7", rows("absoluteduration"));
        // Promoting it back restores pid 1001. Row 1 keeps the 2 it took, and 1001 becomes 2 + 2,
        // which is 4.
        host.exec("op upgrade");
        assertEquals("0 1001 1001 0", rows("pid"));
        assertEquals("4 2 2 7", rows("absoluteduration"));
    }

    @Test
    void deleteAsksFirst() {
        // With no selected rows, a message shows and the op is cancelled.
        assertEquals("message: 请选择要删除的行。\ncancelled: deletetaskentry", host.exec("op deletetaskentry"));
        host.exec("row taskentry 2,3");
        // The delete op only asks and cancels itself; the rows go when the op is run again and
        // answered yes.
        assertEquals("confirm deletetaskconfirm: 确认删除？\ncancelled: deletetaskentry", host.exec("op deletetaskentry"));
        host.exec("answer no");
        assertEquals(4, host.model().getEntryRowCount("taskentry"));
        host.exec("op deletetaskentry");
        host.exec("answer yes");
        // Removing rows 2 and 3 leaves 设计 with one child, so its duration drops to that child's 3.
        assertEquals("设计 方案设计", rows("taskname"));
        assertEquals("3 3", rows("absoluteduration"));
    }

    @Test
    void submitNeedsResultDocsOfEveryResultTask() {
        assertEquals("done: submit", host.exec("op submit"));
        host.exec("open placs_plantemplate pk=100");
        // Row 3 gains type 51 with no result detail, so submit names it as row 4, counting from
        // one.
        host.exec("set transactiontype 51,52 3");
        host.exec("row taskentry 2");
        assertEquals("tip: 当前计划第4行：业务类型包含“成果类型”，未录入对应的“成果明细”。\ncancelled: submit", host.exec("op submit"));
    }

    @Test
    void exportedTasksImportIntoNewTemplate() throws Exception {
        // The second line of the export output is the download address; cutting off the prefix
        // lets it be uploaded again.
        String url = host.exec("op exportmodel").split("\n")[1].substring("download: ".length());
        host.exec("open placs_plantemplate status=addnew");
        host.exec("set projectkind 10");
        // The import form receives kind 10 as projectKindId.
        assertTrue(host.exec("op excelimport").startsWith("showForm placs_plantemplateimport status=ADDNEW callback=excelimport params={projectKindId=10}"));
        host.exec("upload attachmentpanel " + url);
        host.exec("op confirm");
        assertEquals("设计 方案设计 施工图设计 施工", rows("taskname"));
        assertEquals("5 3 2 7", rows("absoluteduration"));
        assertEquals("21 22 null null", rows("controllevel"));
        assertEquals("false true false false", rows("achievementnode"));
        assertEquals("0 0 1 0", rows("relativeduration"));
        // Row 1's parent and row 3's predecessor are both rebuilt as row 0's new key.
        assertEquals(id(0) + " " + id(0), rows("pid").split(" ")[1] + " " + rows("pretaskid").split(" ")[3]);
        // A sheet holding only a name header yields no tasks, so the import stops with a tip and
        // the four rows stay.
        Path wrong = Files.createTempFile("wrong", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(wrong)) {
            workbook.createSheet("tasks").createRow(0).createCell(0).setCellValue("任务名称");
            workbook.write(out);
        }
        host.exec("op excelimport");
        host.exec("upload attachmentpanel " + wrong);
        assertTrue(host.exec("op confirm").contains("tip: 导入内容为空。请检查模板是否匹配，或者导入文件是否为空。"));
        assertEquals(4, host.model().getEntryRowCount("taskentry"));
    }

    @Test
    void excelChildListedBeforeItsParentRollsUpIntoIt() throws Exception {
        String url = host.exec("op exportmodel").split("\n")[1].substring("download: ".length());
        Path childFirst = Files.createTempFile("childfirst", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(TempFileCache.path(url).toFile()); OutputStream out = Files.newOutputStream(childFirst)) {
            // Shifts sheet row 1, holding 设计, down by 4 to row 5, so its three following task rows
            // now come before it.
            workbook.getSheetAt(0).shiftRows(1, 1, 4);
            workbook.write(out);
        }
        host.exec("op excelimport");
        host.exec("upload attachmentpanel " + childFirst);
        assertTrue(host.exec("op confirm").endsWith("done: close"));
        // Rows keep the file's order, and 设计 still rolls up to 5.
        assertEquals("方案设计 施工图设计 施工 设计: 3 2 7 5", rows("taskname") + ": " + rows("absoluteduration"));
        host.exec("row taskentry 2");
        host.exec("op deletetaskentry");
        host.exec("answer yes");
        // Deleting 施工 at index 2 leaves 设计 a parent over its two children, with 3 + 2, which is 5.
        assertEquals("true true false: 3 2 5", rows("isleaf") + ": " + rows("absoluteduration"));
    }

    @Test
    void importFromProjectPlanOrOtherTemplateAppendsTasks() {
        // The project-plan picker receives importType proplan and the template's kind 10.
        assertTrue(host.exec("op importprotask").startsWith("showForm placs_plantplimporttask status=ADDNEW callback=proplan params={importType=proplan, projectKindId=10}"));
        host.exec("return {\"entryRowList\": [{\"id\": 801, \"pid\": 0}, {\"id\": 802, \"pid\": 801}]}");
        host.exec("op importothertemp");
        host.exec("return {\"entryRowList\": [{\"id\": 2001, \"pid\": 0}, {\"id\": 2002, \"pid\": 2001}], \"billId\": 200}");
        assertEquals("设计 方案设计 施工图设计 施工 基础施工 主体施工 开工 开工准备", rows("taskname"));
        // Imported rows append after the four: 801 and 802 at indexes 4 and 5, and template 200's
        // tasks at 6 and 7. Each child and predecessor is re-linked to the new keys.
        assertEquals("0 1001 1001 0 0 " + id(4) + " 0 " + id(6), rows("pid"));
        assertEquals("0 1002 1001 0 " + id(4) + " 0 " + id(6), rows("pretaskid").substring(2));
        assertEquals("[52] [] [51] [] [51] [] [] []", rows("transactiontype"));
        assertEquals("null 41 null null 41 null 41 null", rows("spectype"));
        // Attachment 901 of task 801's reference row becomes row 4's relevantdoc.
        assertEquals("[901]", Host.text(host.model().getValue("relevantdoc", 4)));
        host.exec("row taskentry 4");
        // Task 801's result entry is copied into row 4's result doc detail.
        assertEquals("验收报告", host.model().getEntryEntity("taskresultdocdetail").get(0).getString("resultname"));
    }

    @Test
    void importFromProjectPlanKeepsEveryFileOfAReferenceRow() {
        host.data("{\"bd_attachment\": [{\"id\": 902}], \"placs_task\": [{\"id\": 803, \"name\": \"桩基\", \"taskreferdocentry\": [{\"attachment\": [901, 902]}]}]}");
        host.exec("op importprotask");
        host.exec("return {\"entryRowList\": [{\"id\": 803, \"pid\": 0}]}");
        // Both attachments of one reference row are kept, in order.
        assertEquals("[901, 902]", Host.text(host.model().getValue("relevantdoc", 4)));
    }

    @Test
    void taskListImportReplacesTasksOfSavedTemplate() {
        host.exec("open placs_plantemplate status=addnew");
        // A new, unsaved template refuses the task-list import.
        assertTrue(host.exec("op importtask").endsWith("exception: KDBizException: 单据尚未保存，请先保存单据。"));
        host.exec("open placs_plantemplate pk=100");
        // On a saved template the op completes and then asks before replacing tasks.
        assertEquals("done: importtask\nconfirm importtask: 任务清单导入将会删除现有任务，是否继续？", host.exec("op importtask"));
        host.exec("answer yes");
        // A result doc on a task whose only type is 52 is refused.
        assertTrue(host.exec("return [{\"taskname\": \"勘察\", \"transactiontype\": [52], \"taskresultdocdetail\": [{\"resultname\": \"报告\"}]}]")
            .endsWith("exception: KDBizException: Excel文件中只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。"));
        host.exec("op importtask");
        host.exec("answer yes");
        host.exec("return [{\"taskname\": \"勘察\", \"transactiontype\": [51]}, {\"taskname\": \"测量\", \"pretask\": \"勘察\"}]");
        assertEquals("勘察 测量", rows("taskname"));
        // 测量 names 勘察, so its pretaskid is row 0's new key.
        assertEquals("0 " + id(0), rows("pretaskid"));
        host.exec("op importtask");
        host.exec("answer yes");
        // An unknown predecessor name is refused and quoted in the message.
        assertTrue(host.exec("return [{\"taskname\": \"放线\", \"pretask\": \"没有的任务\"}]").endsWith("exception: KDBizException: 前置任务“[没有的任务]”不存在，请重新上传文件。"));
    }

    @Test
    void taskListImportSavesPredecessorsAndARefusedFileSavesNothing() {
        host.exec("op importtask");
        host.exec("answer yes");
        host.exec("return [{\"taskname\": \"勘察\"}, {\"taskname\": \"测量\", \"pretask\": \"勘察\"}]");
        host.exec("open placs_plantemplate pk=100");
        // Reopening shows that the import was saved together with its predecessor link.
        assertEquals("0 " + id(0), rows("pretaskid"));
        host.exec("op importtask");
        host.exec("answer yes");
        host.exec("return [{\"taskname\": \"放线\", \"pretask\": \"没有的任务\"}]");
        host.exec("open placs_plantemplate pk=100");
        // The refused file leaves the saved 勘察 and 测量 in place.
        assertEquals("勘察 测量", rows("taskname"));
    }
}
