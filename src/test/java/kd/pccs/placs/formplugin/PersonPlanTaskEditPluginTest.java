/*
 * Drives the personal task form with the same calendar and plan data as the bill test, for user 1
 * in org 101. openNew creates a task for plan 602 and passes the org, the March 2026 range and one
 * existing task name as params; other tests open stored tasks 7101, 7102 or 506 with the same
 * params. value reads a model field as text, so several fields can be compared in one string.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 个人计划任务（数据见 PersonPlanBillEditPluginTest）：个人任务 7101 张三负责、其汇报 803 在审批流中；7102 赵六负责、张三协办，
 * 有张三暂存的协办汇报 802。
 */
class PersonPlanTaskEditPluginTest {

    /**
     * The leading space lets PARAMS be appended straight onto an open command; the form checks
     * dates against this org and range.
     */
    private static final String PARAMS = " param.orgId=101 param.starttime=2026-03-01 param.endtime=2026-03-31";

    private final Host host = new Host();

    @BeforeEach
    void setUp() {
        host.data(new WorkCalendarData().calendar(90, "org", 100, 2026).json());
        host.data(PersonPlanBillEditPluginTest.data());
        host.exec("user 1");
        host.exec("org 101");
    }

    private String openNew() {
        // The tasks param names the plan's existing task, which save later refuses as a duplicate
        // name.
        return host.exec("open placs_persontask status=addnew param.billId=602" + PARAMS + " param.tasks=[{\"taskname\":\"编写周报\"}]");
    }

    private String value(String field) {
        return Host.text(host.model().getValue(field));
    }

    @Test
    void newTaskDefaultsToMeMyOrgAndPersonalPlanType() {
        openNew();
        // A new task defaults to responsible user 1, dept 101, plan type 11 and level 1.
        assertEquals("1 101 11 1", value("responsibleperson") + " " + value("responsibledept") + " "
                + value("belongplantype") + " " + value("level"));
    }

    @Test
    void openLimitsDatesToCalendarAndLocksReportUnlessAudited() {
        String out = openNew();
        // The date pickers are bounded by the 2026 calendar year, and a new task disables
        // progressreport.
        assertTrue(out.startsWith("minDate planstarttime: 2026-01-01\nmaxDate planstarttime: 2026-12-31"));
        assertTrue(out.endsWith("enable progressreport: false"));
        out = host.exec("open placs_persontask pk=7101" + PARAMS);
        // Stored task 7101 prints no progressreport line at all.
        assertTrue(out.startsWith("minDate planstarttime: 2026-01-01") && !out.contains("progressreport"), out);
    }

    @Test
    void personPickersAreFiltered() {
        openNew();
        assertEquals("f7 responsibleperson: [id in (1,2,3)] -> [1, 2, 3]", host.exec("f7 responsibleperson"));
        // The dept picker offers org 101 and its child 103.
        assertEquals("f7 responsibledept: [id in (101,103)] -> [101, 103]", host.exec("f7 responsibledept"));
        host.exec("set cooperationdept 102");
        // Setting co-worker dept 102 limits the co-worker picker to people 3 and 4; co-worker 3
        // then limits the dept picker to 102 and 103.
        assertEquals("f7 cooperationperson: [id in (3,4)] -> [3, 4]", host.exec("f7 cooperationperson"));
        host.exec("set cooperationperson 3");
        assertEquals("f7 cooperationdept: [id in (102,103)] -> [102, 103]", host.exec("f7 cooperationdept"));
    }

    @Test
    void coWorkerMustDifferAndBringsDept() {
        openNew();
        // The same person as responsible is set and then reset to null with a message; person 2 is
        // accepted and brings dept 103.
        assertEquals("value cooperationperson: 1\nvalue cooperationperson: null\nmessage: 协办人不能和责任人是同一个人，请重新选择。",
                host.exec("set cooperationperson 1"));
        assertEquals("value cooperationperson: 2\nvalue cooperationdept: 103", host.exec("set cooperationperson 2"));
    }

    @Test
    void datesAndDurationFollowCalendar() {
        openNew();
        host.exec("set planstarttime 2026-03-02");
        host.exec("set absoluteduration 5");
        // 2026-03-02 is a Monday, so 5 working days end on Friday 2026-03-06.
        assertEquals("2026-03-06", value("planendtime"));
        host.exec("set planendtime 2026-03-13");
        // From 03-02 to 03-13 there are two full working weeks, so the duration is 10.
        assertEquals("10", value("absoluteduration"));
        assertTrue(host.exec("set absoluteduration -1").endsWith("message: 绝对工期不能小于0。"));
        assertTrue(host.exec("set planendtime 2026-02-27").endsWith("message: 计划完成时间需要大于等于计划开始时间。"));
        // The rejected end date leaves the previous end of 03-13 in place.
        assertEquals("2026-03-13", value("planendtime"));
        // The target 03-18 lies 3 working days after the end 03-13 (16, 17 and 18 March), giving a
        // deviation of 3 in green.
        assertEquals("value aimfinishtime: 2026-03-18\nvalue comptimedeviation: 3\nmetadata comptimedeviation: {fc=#00DD2C}",
                host.exec("set aimfinishtime 2026-03-18"));
    }

    @Test
    void aimFinishTimeWithoutOrgGivesNoDeviation() {
        host.exec("open placs_persontask pk=7101 param.starttime=2026-03-01 param.endtime=2026-03-31");
        // Without the org param, no deviation is computed.
        assertEquals("value aimfinishtime: 2026-03-18", host.exec("set aimfinishtime 2026-03-18"));
    }

    @Test
    void durationFromDatesCountsEachWorkingDayOnce() {
        openNew();
        host.exec("set planendtime 2026-03-13");
        host.exec("set planstarttime 2026-03-02");
        // Setting the end first and the start second still gives 10, so no working day is counted
        // twice.
        assertEquals("10", value("absoluteduration"));
        host.exec("set planstarttime 2026-03-09");
        // Moving the start to 03-09 keeps duration 10 and shifts the end to Friday 03-20.
        assertEquals("2026-03-20", value("planendtime"));
    }

    @Test
    void saveChecksPeopleRangeAndName() {
        openNew();
        host.exec("set name 编写周报");
        host.exec("set planstarttime 2026-04-06");
        host.exec("set planendtime 2026-04-10");
        host.exec("set responsibleperson 3");
        // The save checks run in order: the current user must take part in the task, the dates
        // must overlap the March plan range, and the name must be unique.
        assertEquals("error: 当前登录人员必须是任务的责任人或协办人。\ncancelled: save", host.exec("op save"));
        host.exec("set responsibleperson 1");
        assertEquals("error: 任务的时间跨度与个人计划的时间范围不存在交集，请修改任务的时间跨度。\ncancelled: save", host.exec("op save"));
        host.exec("set planstarttime 2026-03-30");
        assertEquals("error: 任务名称不能重复。\ncancelled: save", host.exec("op save"));
        host.exec("set name 周例会");
        assertEquals("done: save", host.exec("op save"));
    }

    @Test
    void reportProgressByRole() {
        host.exec("open placs_persontask pk=7101" + PARAMS);
        // Task 7101's report is in approval, so it cannot be reported again.
        assertTrue(host.exec("op taskreport").startsWith("tip: 当前任务已有“进度汇报”进入审批流，请先审批再汇报。"));
        host.exec("open placs_persontask pk=7102" + PARAMS);
        // Task 7102 has a draft report 802, so it opens that report for editing instead of a new
        // one.
        assertTrue(host.exec("op taskreport").startsWith("showForm placs_taskreport status=EDIT pk=802 params={taskId=7102, formId=placs_taskreport, editreport=true, person=2}"));
        host.exec("open placs_persontask pk=506" + PARAMS);
        // Task 506 has no report, so a new report form opens.
        assertTrue(host.exec("op taskreport").startsWith("showForm placs_taskreport status=ADDNEW params={taskId=506, formId=placs_taskreport, person=1, addreport=true}"));
        host.exec("user 3");
        host.exec("open placs_persontask pk=7102" + PARAMS);
        // User 3 has no role on 7102, so the report is refused and cancelled.
        assertEquals("message: 只有任务的责任人、协办人和共享人，才能汇报该任务。\ncancelled: taskreport", host.exec("op taskreport"));
    }

    @Test
    void closeHandsIdToParent() {
        host.exec("open placs_persontask pk=7101" + PARAMS);
        // Closing returns the task id to the parent before the form closes.
        assertEquals("returnData: {id=7101}\nclose: placs_persontask", host.exec("close"));
    }
}
