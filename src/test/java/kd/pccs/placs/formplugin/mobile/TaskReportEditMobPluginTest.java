/*
 * Drives the mobile task report page placs_taskreportmob for task 11 or 12. Each test loads users,
 * a task type, tasks, two earlier reports of task 11 and three attachments bound to report 3002,
 * acting as user 1001 unless it switches. Opening shows the latest report with its pictures, video
 * and documents split into separate controls. The tests then move the progress slider, switch
 * between report and record views, close the page and submit doreport, where validations cancel
 * with tips. Saved reports are read back as the last entry of Store.all.
 */
package kd.pccs.placs.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/**
 * 移动端汇报页：打开任务的汇报页（最近一次汇报与其附件）、拖动进度、切换汇报记录、关闭、提交汇报的校验
 */
class TaskReportEditMobPluginTest {

    /**
     * JUnit creates a new instance per test, so the data loaded in data() starts fresh for each
     * test.
     */
    private final Host host = new Host();

    @BeforeEach
    void data() {
        // 任务 11：1001 主责、1002 协办，汇报过两次（3002 较新，带图片、视频、文档）；任务 12 交成果，要一份施工图
        host.data("{\"bos_user\": [{\"id\": 1001, \"name\": \"李四\"}, {\"id\": 1002, \"name\": \"王五\"}],"
                + "\"placs_tasktype\": [{\"id\": 201, \"number\": \"ROUTINEWORK_S\", \"name\": \"日常工作\"}],"
                + "\"placs_transactiontype\": [{\"id\": 301, \"number\": \"RESULT_S\"}],"
                + "\"bd_attachment\": [{\"id\": 801, \"name\": \"图.jpg\", \"url\": \"/f/801.jpg\"}],"
                + "\"placs_task\": [{\"id\": 11, \"name\": \"方案设计\", \"tasktype\": 201, \"responsibleperson\": 1001,"
                + "\"multicooperationperson\": [1002], \"completionstatus\": \"PROGRESSING\", \"percent\": 40,"
                + "\"planstarttime\": \"2026-12-01\", \"planendtime\": \"2026-12-20\"},"
                + "{\"id\": 12, \"name\": \"成果提交\", \"responsibleperson\": 1001, \"completionstatus\": \"PROGRESSING\", \"planendtime\": \"2026-12-20\", \"percent\": 50,"
                + "\"transactiontype\": [301], \"taskresultdocentry1\": [{\"resultname1\": \"施工图\"}]},"
                + "{\"id\": 13, \"pretask\": 11, \"status\": \"C\"}],"
                + "\"placs_taskreport\": [{\"id\": 3001, \"task\": 11, \"percent\": 20, \"reportdesc\": \"初稿\", \"modifytime\": \"2024-12-05\"},"
                + "{\"id\": 3002, \"task\": 11, \"percent\": 40, \"reportdesc\": \"评审\", \"createtime\": \"2024-12-09 16:20:00\","
                + "\"modifytime\": \"2024-12-09\"}],"
                + "\"bos_attachment\": [" + attachment(901, "会.png") + "," + attachment(902, "讲解.mp4") + ","
                + attachment(903, "纪要.docx") + "]}");
        host.exec("user 1001");
    }

    /**
     * finterid 3002, fbilltype placs_taskreport and fattachmentpanel attachmentpanel bind each row
     * to report 3002. The name also forms the file path, so tests can assert URLs such as
     * /f/讲解.mp4.
     */
    private static String attachment(int id, String name) {
        return "{\"id\": " + id + ", \"finterid\": \"3002\", \"fbilltype\": \"placs_taskreport\", \"fattachmentpanel\": "
                + "\"attachmentpanel\", \"fattachmentname\": \"" + name + "\", \"ffileid\": \"/f/" + name + "\"}";
    }

    @Test
    void opensTaskWithLatestReportAndItsAttachments() {
        // The taskId parameter carries an L suffix to pass a long. Report 3002 is newer by
        // modifytime than 3001, so its time (cut to minutes), its 40 percent and its attachments
        // are shown. The successor count is 1 because task 13's pretask is 11. Only the image
        // fills pictureview0, the mp4 goes to the video control and the docx goes to the
        // other-attachments panel.
        String out = host.exec("open placs_taskreportmob param.taskId=11L");
        assertTrue(out.startsWith("label title_label: 方案设计\nlabel task_name: 方案设计\nvisible contentrequirement_panel: false\n"
                + "label tasktype_label: 日常工作"));
        assertTrue(out.contains("image completionstatus_pic: /icons/mobile/placs/taskstatus_progressing.png\n"
                + "slider task_progress_sliderap: [0, 40]"));
        assertTrue(out.contains("label posttask_num_label: 1\n"));
        assertTrue(out.contains("label time_text_val_lab: 2024-12-09 16:20\nlabel progress_text_val: 40%\n"));
        assertTrue(out.contains("visible pictureview0: true\nvisible pictureview1: false\n"));
        assertTrue(out.contains("video videodoc: /f/讲解.mp4\ncontrols other_attach_all_panel: "));
        assertTrue(out.contains("linkUrl=/f/纪要.docx, name=纪要.docx"));
        // The reporter label is the user's name followed by the role suffix for the responsible
        // person.
        assertEquals("李四（主责人）", host.model().getValue("huibaoperson"));
        assertEquals("评审", host.model().getValue("report_desc_show"));
        assertEquals("/f/会.png", host.model().getValue("pictureview0"));
    }

    @Test
    void cooperatorReportsWithoutProgress() {
        // Cooperator 1002 gets a slider at 0 that cannot be moved, yet a report with only a
        // description succeeds. The responsible person, by contrast, is refused at zero progress.
        host.exec("user 1002");
        assertTrue(host.exec("open placs_taskreportmob param.taskId=11L")
                .contains("slider task_progress_sliderap: [0, 0]\nenable task_progress_sliderap: false\n"));
        assertEquals("COOPERATIONPERSON", host.model().getValue("persontype"));
        host.exec("set reportdesc 协助");
        assertTrue(host.exec("op doreport").startsWith("done: doreport"));
    }

    @Test
    void onlyResponsibleCooperatorOrSharerReports() {
        // This adds users 1003 and 1004 and gives task 11 the sharer 1003. User 1004 holds no role
        // and is refused, while sharer 1003 may report.
        host.data("{\"bos_user\": [{\"id\": 1003, \"name\": \"赵六\"}, {\"id\": 1004, \"name\": \"钱七\"}],"
                + "\"placs_task\": [{\"id\": 11, \"sharer\": 1003}]}");
        host.exec("user 1004");
        host.exec("open placs_taskreportmob param.taskId=11L");
        host.exec("set reportdesc 代报");
        assertEquals("tip: 只有任务的责任人、协办人和共享人，才能汇报该任务。\ncancelled: doreport", host.exec("op doreport"));
        host.exec("user 1003");
        host.exec("open placs_taskreportmob param.taskId=11L");
        host.exec("set reportdesc 共享");
        assertTrue(host.exec("op doreport").startsWith("done: doreport"));
    }

    @Test
    void sliderSetsPercent() {
        host.exec("open placs_taskreportmob param.taskId=11L");
        assertEquals("value percent: 60", host.exec("slide task_progress_sliderap 0 60"));
    }

    @Test
    void recordButtonShowsRecordsAndLocksDates() {
        host.exec("open placs_taskreportmob param.taskId=11L");
        // The record view hides the progress, attachment and toolbar panels and disables both
        // dates. Switching back with reporttaskbtn re-enables the dates.
        assertEquals("visible reporttaskbtn: true\nvisible task_report_records_panel: true\nvisible report_record_panel: true\n"
                + "visible reportrecordbtn: false\nvisible task_progress_all_panel: false\nvisible task_attachments_panel: false\n"
                + "visible mtoolbarap: false\nenable plantime: false\nenable completetime: false", host.exec("click reportrecordbtn"));
        assertTrue(host.exec("click reporttaskbtn").endsWith("enable plantime: true\nenable completetime: true"));
    }

    @Test
    void backAndCloseCloseThePage() {
        host.exec("open placs_taskreportmob param.taskId=11L");
        assertEquals("close: placs_taskreportmob", host.exec("click back_btn"));
        host.exec("open placs_taskreportmob param.taskId=11L");
        assertEquals("close: placs_taskreportmob", host.exec("click close_btn"));
    }

    @Test
    void reportNeedsProgressAndDescription() {
        host.exec("open placs_taskreportmob param.taskId=11L");
        host.exec("slide task_progress_sliderap 0 0");
        // Both failed checks are reported together before the operation is cancelled.
        assertEquals("tip: 汇报进度必须大于0。\ntip: 请填写完成情况说明。\ncancelled: doreport", host.exec("op doreport"));
    }

    @Test
    void reportIsSavedAndParentRefreshed() {
        host.exec("open placs_taskreportmob param.taskId=11L");
        host.exec("slide task_progress_sliderap 0 70");
        host.exec("set reportdesc 完成评审");
        // Saving returns reportRefresh=true to the parent page, then closes. The new report is the
        // last entry in Store.all.
        assertEquals("done: doreport\nsuccess: 汇报成功。\nsuccess: 汇报成功。\nreturnData: {reportRefresh=true}\n"
                + "close: placs_taskreportmob", host.exec("op doreport"));
        List<DynamicObject> reports = Store.all("placs_taskreport");
        DynamicObject saved = reports.get(reports.size() - 1);
        assertEquals(70, saved.getInt("percent"));
        assertEquals("完成评审", saved.getString("reportdesc"));
        assertEquals(11L, saved.get("task_id"));
    }

    @Test
    void resultNodeNeedsItsDocuments() {
        // Task 12 has transaction type RESULT_S and one required result row, so docentrynum is 1.
        // The report is refused until attachment 801 is set on row 0. That attachment is then
        // saved in achieveentity's attachmentfield as fbasedataid_id.
        host.exec("open placs_taskreportmob param.taskId=12L");
        assertEquals(1, host.model().getValue("docentrynum"));
        host.exec("set reportdesc 交图");
        assertEquals("tip: 请上传“施工图”的成果文档。\ncancelled: doreport", host.exec("op doreport"));
        host.exec("set attachmentfield 801 0");
        assertTrue(host.exec("op doreport").startsWith("done: doreport"));
        List<DynamicObject> reports = Store.all("placs_taskreport");
        assertEquals(801L, reports.get(reports.size() - 1).getDynamicObjectCollection("achieveentity").get(0)
                .getDynamicObjectCollection("attachmentfield").get(0).get("fbasedataid_id"));
    }
}
