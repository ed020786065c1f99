/*
 * Drives the task progress report form through a Host seeded by TaskReportData, sending text
 * commands to exec and asserting on the printed lines or on model values. Most tests start with
 * report(), so the new report is prefilled from task 10 before any field changes. Commands build
 * on one another: answer and return reply to the question or dialog that the op just before them
 * raised.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 汇报界面：新增、编辑、查看进度与历史汇报，进度与完成联动，延期提示，保存与提交的校验，会议决议任务
 */
class ProgressReportFormPluginTest {

    private Host host = TaskReportData.host(1);

    /** 从任务查看界面汇报任务 10 */
    private void report() {
        // The report op is issued from the opened view of task 10, so the open must come first.
        // Both outputs are dropped, and callers read fields afterwards with show.
        host.exec("open placs_reporttaskview pk=10 status=view");
        host.exec("op taskreport");
    }

    private String show(String key) {
        return host.exec("show " + key);
    }

    @Test
    void newReportIsFilledFromTaskAndAuditedReports() {
        report();
        // The tip follows completetime: 2026-12-08 reads as a 5-day delay here, and the percent
        // test below shows the tip recomputed when the date moves.
        assertEquals("completetime = 2026-12-08", show("completetime"));
        assertEquals("tips = 延期5天", show("tips"));
        assertEquals("huibaoperson = 张三（主责人）", show("huibaoperson"));
        // Result 601 arrives with force=1 and no attachment, which is why submit later refuses to
        // pass until one is set.
        assertTrue(show("achieveentity").endsWith("resultid=601, resultname=方案书, force=1, desc=施工方案书, frequency=FINISH, attachmentfield=[]"));
        assertEquals(2, show("reportrecordentity").split("\n").length);
    }

    @Test
    void cooperatorEditsOwnDraftWithProgressLocked() {
        host.exec("open placs_reporttaskview pk=10 status=view");
        // Switching to user 2 between open and taskreport opens that user's draft, where
        // iscomplete, percent and completetime all come back disabled.
        host.exec("user 2");
        String out = host.exec("op taskreport");
        assertTrue(out.contains("enable iscomplete: false\nenable percent: false\nenable completetime: false"));
        assertEquals("huibaoperson = 李四（协办人）", show("huibaoperson"));
    }

    @Test
    void viewPercentAndHistoryShowEarlierReports() {
        host.exec("open placs_taskreport pk=201 status=view param.taskId=10 param.viewPercent=10");
        assertTrue(show("entryentity").endsWith("cgresultid=601, newattachment=[500], historyattachment=[501]"));
        host.exec("open placs_taskreport pk=201 status=view param.taskId=10 param.hyper=10");
        assertTrue(show("reportrecordentity").matches("reportrecordentity\\[0]: .*taskreport=200.*"));
        // Following the link on record row 0 opens report 200 read-only and carries the same
        // taskId and hyper params along.
        assertTrue(host.exec("link resultdate 0").startsWith("showForm placs_taskreport status=VIEW pk=200 params={taskId=10, hyper=10}"));
        host.exec("back");
        assertEquals("close: placs_taskreport (no change check)", host.exec("close"));
    }

    @Test
    void percentAndCompletedFollowEachOther() {
        report();
        // Percent 100 ticks iscomplete. Unticking it resets percent to 0 and completetime to
        // 2026-12-01 and clears the tip, so setting 2026-12-03 next gives a red 2-day delay.
        host.exec("set percent 100");
        assertEquals("iscomplete = true", show("iscomplete"));
        host.exec("set iscomplete false");
        assertEquals("percent = 0", show("percent"));
        assertEquals("completetime = 2026-12-01", show("completetime"));
        assertEquals("tips = ", show("tips"));
        assertEquals("value completetime: 2026-12-03\nmetadata tips: {fc=#FF0000}\nvisible tips: true", host.exec("set completetime 2026-12-03"));
        assertEquals("tips = 延期2天", show("tips"));
    }

    @Test
    void meetingResolutionRows() {
        report();
        host.exec("set percent 100");
        assertEquals("done: inputresolution\nvisible assigntaskpanel: true", host.exec("op inputresolution"));
        host.exec("op newentry");
        host.exec("op newentry");
        assertTrue(show("resolutionentity").contains("resolutionentity[1]: id=0, seq=0, name=, taskproject=700, meettask=10, tasksource=null, level=1,"));
        assertEquals("message: 请选择要删除的行。\ncancelled: deleteresolutionentry", host.exec("op deleteresolutionentry"));
        host.exec("set planstarttime1 2026-12-10 0");
        assertEquals("value planendtime1[0]: 2026-12-05\nvalue planendtime1[0]: null\ntip: 完成时间不能早于开始时间。",
                host.exec("set planendtime1 2026-12-05 0"));
        // Durations count weekdays inclusively: 12-10 (Thu) to 12-21 (Mon) covers Thu, Fri, five
        // days of the next week and Mon, 8 in all. Setting 3 below walks forward Thu, Fri, Mon and
        // lands on 12-14.
        assertEquals("value planendtime1[0]: 2026-12-21\nvalue absoluteduration1[0]: 8", host.exec("set planendtime1 2026-12-21 0"));
        assertEquals("value absoluteduration1[0]: 3\nvalue planendtime1[0]: 2026-12-14", host.exec("set absoluteduration1 3 0"));
        assertEquals("value inchargeperson[0]: 1\nvalue inchargedept[0]: 101", host.exec("set inchargeperson 1 0"));
        // Person 1 is already in charge of row 0, so naming them as cooperator throws. Persons 2
        // and 3 instead fill departments [100, 101].
        assertTrue(host.exec("set multicooperator 1 0").endsWith("exception: KDBizException: 协办人不能和责任人是同一个人，请重新选择。"));
        assertTrue(host.exec("set multicooperator 2,3 0").endsWith("value multicooperatedept[0]: [100, 101]"));
        host.exec("set transactiontype 31 1");
        assertEquals("enable advconap11: true\nvisible advconap11: true", host.exec("row resolutionentity 1"));
        host.exec("op deleteresolutionentry");
        host.exec("answer yes");
        assertEquals(1, host.model().getEntryRowCount("resolutionentity"));
        // Lowering percent from 100 asks first, and answering no restores 100.
        host.exec("set percent 80");
        host.exec("answer no");
        assertEquals("percent = 100", show("percent"));
    }

    @Test
    void submitChecksProgressAndForcedResultDocuments() {
        report();
        // Submit checks in order: percent must be above 0, then forced result 601 needs an
        // attachment. With file 500 on row 0 the submit passes and billstatus becomes B.
        host.exec("set percent 0");
        assertEquals("message: 汇报进度必须大于0。\ncancelled: submit", host.exec("op submit"));
        host.exec("set percent 100");
        assertEquals("message: 方案书任务汇报完成时，任务为强制提交的“阶段性成果”，请提交成果。\ncancelled: submit", host.exec("op submit"));
        host.exec("set attachmentfield 500 0");
        assertEquals("done: submit", host.exec("op submit"));
        assertEquals("billstatus = B", show("billstatus"));
    }

    @Test
    void saveRefusedWhileSameRoleReportIsOpen() {
        host.exec("user 2");
        host.exec("open placs_taskreport status=addnew param.taskId=10 param.addreport=true");
        assertEquals("message: 当前任务正在被其他人汇报。\ncancelled: save", host.exec("op save"));
        assertTrue(host.exec("op import").endsWith("exception: KDBizException: 单据尚未保存，请先保存单据。"));
    }

    @Test
    void importResolutionTasksOfSavedReport() {
        report();
        host.exec("op save");
        assertEquals("done: import\nconfirm import: 任务清单导入将会删除现有会议决议任务，是否继续？", host.exec("op import"));
        assertEquals("showForm placs_taskimpdialog status=ADDNEW callback=placs_taskimpdialog params={}", host.exec("answer yes"));
        // The JSON is handed back as the dialog's rows. A task of transaction type 32 that carries
        // result documents is rejected, because only result-type tasks may have them.
        assertTrue(host.exec("return [{\"name\": \"A\", \"transactiontype\": [32], \"taskresultdocentry\": [{\"resultname\": \"纪要\"}]}]")
                .endsWith("exception: KDBizException: 只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。"));
        host.exec("op import");
        host.exec("answer yes");
        assertTrue(host.exec("return [{\"name\": \"A\", \"transactiontype\": [31]}, {\"name\": \"B\"}]").endsWith("done: save"));
        assertTrue(show("resolutionentity").matches("(?s).*name=A, taskproject=700, meettask=10, .*level=1, isleaf=1.*name=B,.*"));
    }

    @Test
    void submitWithoutWorkflowAuditsAndExportDownloads() {
        host.exec("open placs_taskreport status=addnew param.taskId=15 param.addreport=true");
        assertEquals("value billstatus: B\ndone: audit\ndone: submitnopro", host.exec("op submitnopro"));
        assertEquals("billstatus = C", show("billstatus"));
        assertTrue(host.exec("op export").matches("done: export\ndownload: .*会议决议任务清单\\.xlsx"));
    }
}
