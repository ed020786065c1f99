/*
 * Tests the assign-task form through a Host that loads seeded records, switches user and runs text
 * commands (open, set, f7, op, detail). Each command returns the form's reactions as
 * newline-separated lines, which the assertions match by equality, prefix, suffix or substring.
 * Most tests start from open(), where user 1 opens a new task from meeting task 601. Others save
 * the task and reopen it by primary key, sometimes as an adjusted copy. Persisted results are
 * checked directly in Store.
 */
package kd.pccs.placs.formplugin;

import static kd.pccs.placs.formplugin.DeptPlanData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/**
 * 下达任务：日期与工期、责任人与协办人、业务活动与成果面板、项目、查看会议任务、调整为新版本、从会议打开、审核。
 */
class AssignTaskEditPluginTest {

    /** 用户 1（华南公司）从会议任务 601 下达任务 */
    private static Host open() {
        // Builds a fresh Host each time, so each test starts from a newly loaded form with the
        // DeptPlanData records; the taskId parameter is what later fills meettask.
        Host host = new Host();
        host.data(DeptPlanData.data().json());
        host.exec("user 1");
        host.exec("open placs_assigntask param.taskId=601L");
        return host;
    }

    /**
     * Renders a model value with Host.text, so ids and collections compare as strings such as
     * "601" or "[101]".
     */
    private static String value(Host host, String field) {
        return Host.text(host.model().getValue(field));
    }

    @Test
    void openFromMeetingLinksMeetingTask() {
        Host host = new Host();
        host.data(DeptPlanData.data().json());
        host.exec("user 1");
        // A new task opened from a meeting reports exactly two lines: the control-level field and
        // the result panel both start hidden.
        assertEquals("visible controllevel: false\nvisible advconap1: false", host.exec("open placs_assigntask param.taskId=601L"));
        assertEquals("601", value(host, "meettask"));
    }

    @Test
    void datesGiveWorkdayDurationAndWarn() {
        Host host = open();
        host.exec("set planstarttime " + d("03-02"));
        // From 03-02 to 03-13 is 12 calendar days inclusive, but the duration is 10, so the two
        // rest days in between are not counted.
        assertTrue(host.exec("set planendtime " + d("03-13")).endsWith("value absoluteduration: 10"));
        assertTrue(host.exec("set planstarttime " + d("03-20")).contains("tip: 开始时间不能晚于完成时间。"));
    }

    @Test
    void responsibleAndCooperatorsFillDepartments() {
        Host host = open();
        // Person 3 belongs to dept 103 and person 2 to dept 101 in the seeded users, so each
        // choice fills in that person's department.
        assertTrue(host.exec("set responsibleperson 3").endsWith("value responsibledept: 103"));
        assertTrue(host.exec("set multicooperationperson 2").endsWith("value multicooperationdept: [101]"));
        // Choosing the responsible person as a cooperator raises a business exception, which Host
        // reports as an output line instead of failing the test.
        assertTrue(host.exec("set multicooperationperson 3").endsWith("exception: KDBizException: 协办人不能和责任人是同一个人，请重新选择。"));
    }

    @Test
    void resultTypeShowsResultPanel() {
        Host host = open();
        assertEquals("value transactiontype: [51]\nenable advconap1: true\nvisible advconap1: true", host.exec("set transactiontype 51"));
        // A result row is added directly on the model so the next step can show that switching
        // away from type 51 clears it.
        host.model().createNewEntryRow("taskresultdocentry");
        assertTrue(host.exec("set transactiontype 52").endsWith("visible advconap1: false"));
        assertEquals(0, host.model().getEntryRowCount("taskresultdocentry"));
    }

    @Test
    void projectMakesControlLevelRequired() {
        Host host = open();
        // f7 output shows the lookup filters in the first brackets and the matching ids in the
        // second; here there is no filter.
        assertEquals("f7 project: [] -> [500, 501]", host.exec("f7 project"));
        assertEquals("value project: 500\nvisible controllevel: true\nmustInput controllevel: true", host.exec("set project 500"));
        // Setting project with no value clears it, and the required flag on the control level is
        // dropped again.
        assertTrue(host.exec("set project").endsWith("mustInput controllevel: false"));
    }

    @Test
    void savedTaskWithProjectShowsControlLevel() {
        Host host = open();
        host.exec("set project 500");
        host.exec("op save");
        // Reopening by primary key checks that the control-level state is rebuilt from the saved
        // project, not carried over from the editing session.
        String out = host.exec("open placs_assigntask pk=" + host.model().getDataEntity().getPkValue());
        assertTrue(out.startsWith("visible controllevel: true\nmustInput controllevel: true"), out);
    }

    @Test
    void meetingTaskDetailOpensTaskView() {
        assertTrue(open().exec("detail meettask").startsWith("showForm placs_reporttaskview status=VIEW pk=601 params={}"));
    }

    @Test
    void adjustSavesNextVersionOfTheTask() {
        Host host = open();
        host.exec("set name 落实决议");
        host.exec("set billno RW-001");
        host.exec("op save");
        Object pk = host.model().getDataEntity().getPkValue();
        // Opening as addnew with iscopy and parentBillId set to the saved key is the adjust path:
        // the output shows the name locked and an immediate save.
        String out = host.exec("open placs_assigntask status=addnew pk=" + pk + " param.iscopy=true param.parentBillId=" + pk);
        assertTrue(out.startsWith("enable name: false\ndone: save"), out);
        assertTrue(out.contains("enable assigner: false"));
        // The copy is version 2, points back to the first task through both prechangetask and
        // sourcetask, and keeps billno RW-001.
        assertEquals("2", value(host, "version"));
        assertEquals(String.valueOf(pk), value(host, "prechangetask"));
        assertEquals(String.valueOf(pk), value(host, "sourcetask"));
        assertEquals("RW-001", value(host, "billno"));
        assertEquals("A", Store.find("placs_task", host.model().getDataEntity().getPkValue()).getString("status"));
    }

    @Test
    void adjustCopiesAttachmentsToTheSavedNewVersion() {
        Host host = open();
        host.exec("op save");
        Object pk = host.model().getDataEntity().getPkValue();
        // An attachment is seeded on the saved task; after the adjust there must be a second row
        // attached to the new version's key.
        host.data("{bos_attachment:[{fbilltype:'placs_assigntask',fattachmentpanel:'attachmentpanel',finterid:'" + pk + "',fattachmentname:'纪要.docx',ffileid:'/f/jy.docx'}]}");
        host.exec("open placs_assigntask status=addnew pk=" + pk + " param.iscopy=true param.parentBillId=" + pk);
        assertEquals(2, Store.all("bos_attachment").size());
        assertEquals(String.valueOf(host.model().getDataEntity().getPkValue()), Store.all("bos_attachment").get(1).getString("finterid"));
    }

    @Test
    void auditDropsCopyMark() {
        Host host = open();
        // The copy mark is set by hand, as an adjusted copy would carry it, so the audit can be
        // seen removing it.
        host.view().getFormShowParameter().setCustomParam("iscopy", true);
        host.exec("op audit");
        assertFalse(host.view().getFormShowParameter().getCustomParams().containsKey("iscopy"));
    }
}
