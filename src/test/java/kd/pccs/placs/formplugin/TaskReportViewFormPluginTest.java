/*
 * Opens one task in the placs_reporttaskview form in view mode and checks what it shows and
 * allows. This covers label colours, the enabled report button, tab entries, report actions by
 * user role, hyperlinks and the cooperation departments derived from chosen users. "user N"
 * switches the acting user for later operations without reopening the form. Assertions compare the
 * Host's exact text output or read the form model.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 任务查看：页签（汇报记录、关联任务、转交记录、会议决议）、汇报、超链接、协办部门
 */
class TaskReportViewFormPluginTest {

    /**
     * Each test instance gets a freshly loaded fixture, logged in as user 1.
     */
    private Host host = TaskReportData.host(1);

    private String open(long task) {
        return host.exec("open placs_reporttaskview pk=" + task + " status=view");
    }

    private String rows(String entry) {
        return host.exec("show " + entry);
    }

    @Test
    void openShowsTaskWithActiveTabAndColours() {
        // Task 10 has comptimedeviation -2 and gets red #FF0000, while task 11 has +3 and gets
        // #00DD2C. The activedTab parameter selects the meetresolution tab on open.
        String out = host.exec("open placs_reporttaskview pk=10 status=view param.activedTab=meetresolution");
        assertEquals("visible relevantdocap: true\nmetadata comptimedeviation: {fc=#FF0000}\ntab tabap: meetresolution", out);
        // The only meeting row is task 13, because its meettask is 10.
        assertEquals("meetingentity[0]: id=0, seq=0, meettask=13", rows("meetingentity"));
        assertEquals("close: placs_reporttaskview (no change check)", host.exec("close"));
        // Task 14 has status A, and its progress report button comes out disabled.
        assertTrue(open(14).endsWith("enable progressreport: false"));
        assertTrue(open(11).contains("metadata comptimedeviation: {fc=#00DD2C}"));
    }

    @Test
    void reportOpensNewOrOwnDraftByRole() {
        open(10);
        // User 1 is responsible and gets a new report. User 2 is a cooperator with draft 202 and
        // gets that draft in edit mode. User 3 has no role on task 10 and is refused.
        assertTrue(host.exec("op taskreport").startsWith("showForm placs_taskreport status=ADDNEW params={taskId=10, "
                + "formId=placs_taskreport, person=1, addreport=true}"));
        host.exec("back");
        host.exec("user 2");
        assertTrue(host.exec("op taskreport").startsWith("showForm placs_taskreport status=EDIT pk=202 params={taskId=10, "
                + "formId=placs_taskreport, editreport=true, person=2}"));
        host.exec("back");
        host.exec("user 3");
        assertEquals("message: 只有任务的责任人、协办人和共享人，才能汇报该任务。\ncancelled: taskreport", host.exec("op taskreport"));
    }

    @Test
    void reportRefusedWhileAReportIsInWorkflow() {
        open(15);
        // Report 203 on task 15 has billstatus B and a running workflow instance, so reporting is
        // cancelled.
        assertEquals("tip: 当前任务已有进度汇报进入审批流，请审批通过后再进行汇报。\ncancelled: taskreport", host.exec("op taskreport"));
    }

    @Test
    void reportTabListsReportsAndResultDocuments() {
        // Task 16 refers to task 10 through relationtask. Its report tab therefore lists task 10's
        // three reports, tagged historytask=10. Result 601 collects the attachments from earlier
        // reports as historyattachment [500, 501].
        open(16);
        host.exec("tab reporttab");
        String reports = rows("reportentryentity");
        assertEquals(3, reports.split("\n").length);
        assertTrue(reports.startsWith("reportentryentity[0]: id=") && reports.contains("taskreport=202, historytask=10"));
        assertTrue(rows("taskresultdocentry").endsWith("resultname=方案书, force=1, desc=施工方案书, frequency=FINISH, "
                + "resultid=601, newattachment=[], historyattachment=[500, 501]"));
    }

    @Test
    void relatedAndTransferTabs() {
        open(10);
        host.exec("tab abouttask");
        // glrefer 1 is predecessor 11. glrefer 2 is successor 12, which shows its own FS. glrefer
        // 3 is task 17, decomposed from 16, which refers to 10. Row 0 has an empty gldjgx because
        // task 10 itself has no logical value, as the next test confirms.
        assertEquals("associalentryentity[0]: id=0, seq=0, gltaskname=11, glrefer=1, gldjgx=\n"
                + "associalentryentity[1]: id=0, seq=0, gltaskname=12, glrefer=2, gldjgx=FS\n"
                + "associalentryentity[2]: id=0, seq=0, gltaskname=17, glrefer=3, gldjgx=", rows("associalentryentity"));
        host.exec("tab transfertab");
        // The completed transfer dated 2026-10-01 comes first, showing responsible person 3
        // replaced by 1.
        assertTrue(rows("dutyentity").matches("dutyentity\\[0]: .*transferdate=2026-10-01, presponsibleperson=3, aresponsibleperson=1.*"));
        assertTrue(rows("assistentity").contains("pmulticooperationperson=[3], amulticooperationperson=[2]"));
    }

    @Test
    void predecessorRowShowsThisTasksRelationToIt() {
        // This JSON is already double-quoted, so unlike the other fixtures it needs no quote
        // replacement.
        host.data("{\"placs_task\": [{\"id\": 18, \"status\": \"C\", \"islatest\": true, \"pretask\": 11, \"logical\": \"SS\"}]}");
        open(18);
        host.exec("tab abouttask");
        assertEquals("associalentryentity[0]: id=0, seq=0, gltaskname=11, glrefer=1, gldjgx=SS", rows("associalentryentity"));
    }

    @Test
    void linksOpenTaskAndReportAndDownloadDocuments() {
        open(10);
        host.exec("tab abouttask");
        // The related-task link opens task 11 in EDIT status with no parameters.
        assertTrue(host.exec("link gltaskname 0").startsWith("showForm placs_reporttaskview status=EDIT pk=11 params={}"));
        host.exec("back");
        host.exec("tab reporttab");
        // The message on row 0 shows it is not user 1's report. Row 1 opens report 201 read-only.
        assertEquals("message: 不是当前任务的汇报人，不能汇报。", host.exec("link resultdate 0"));
        assertTrue(host.exec("link resultdate 1").startsWith("showForm placs_taskreport status=VIEW pk=201 params={taskId=10, hyper=10}"));
        host.exec("back");
        // Both attachments of task 10's reference document row are downloaded, in stored order.
        assertEquals("download: /f/500.docx\ndownload: /f/502.pdf", host.exec("link referdocname 0"));
    }

    @Test
    void coPersonsGiveTheirMainDepartments() {
        open(10);
        // User 2's only department is 100, and user 3's is 101, giving [100, 101].
        host.exec("set multicooperationperson 2,3");
        assertEquals("multicooperationdept = [100, 101]", host.exec("show multicooperationdept"));
    }
}
