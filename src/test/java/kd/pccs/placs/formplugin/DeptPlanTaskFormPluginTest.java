/*
 * Checks the department plan task form. newTask() loads the DeptPlanData fixture, signs in user 1
 * and opens a new task in row 3 under task 601 of department 101, with the March plan period
 * passed as parameters. Tests then set fields through commands and read them back either through
 * value() or from the transcript. Dates are written with DeptPlanData.d.
 */
package kd.pccs.placs.formplugin;

import static kd.pccs.placs.formplugin.DeptPlanData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 部门计划任务单：新任务的默认值、打开、人员与部门的选择、日期与工期、在计划期间内保存、关闭时返回计划。
 */
class DeptPlanTaskFormPluginTest {

    /** 3 月的部门计划中，在任务 601 下新增任务（第 3 行） */
    private static Host newTask() {
        Host host = new Host();
        host.data(DeptPlanData.data().json());
        host.exec("user 1");
        // parenttaskid, seq and deptId place the new task in the plan tree. starttime and endtime
        // are the plan bounds that the save check at the overlap test compares against.
        host.exec("open placs_depttask status=addnew param.actionId=newentry param.seq=3 param.parenttaskid=601 param.deptId=101"
                + " param.starttime=" + d("03-01") + " param.endtime=" + d("03-31"));
        return host;
    }

    private static String value(Host host, String field) {
        return Host.text(host.model().getValue(field));
    }

    @Test
    void newTaskTakesParentLevelDeptAndPlanType() {
        Host host = newTask();
        // The new task sits one level below parent 601 and has no children yet, hence level 2 and
        // a leaf.
        assertEquals("2", value(host, "level"));
        assertEquals("601", value(host, "parent"));
        assertEquals("true", value(host, "isleaf"));
        assertEquals("31", value(host, "belongplantype"));
        assertEquals("101", value(host, "responsibledept"));
    }

    @Test
    void openLimitsDatesAndLocksImportedTask() {
        Host host = new Host();
        host.data(DeptPlanData.data().json());
        // An imported task opened without parent parameters still gets a minimum start date, and
        // its aim finish and duration fields are locked.
        String out = host.exec("open placs_depttask status=addnew param.isImport=true param.deptId=101");
        assertTrue(out.contains("minDate planstarttime: " + d("01-01")));
        assertTrue(out.endsWith("enable aimfinishtime: false\nenable absoluteduration: false"));
    }

    @Test
    void peopleAndDepartments() {
        Host host = newTask();
        // The person picker is limited to users 1–3. After person 3 is chosen, the department
        // picker narrows to that person's department 103.
        assertEquals("f7 responsibleperson: [id in (1,2,3)] -> [1, 2, 3]", host.exec("f7 responsibleperson"));
        host.exec("set responsibleperson 3");
        assertEquals("f7 responsibledept: [id in (103)] -> [103]", host.exec("f7 responsibledept"));
        assertTrue(host.exec("set cooperationperson 2").contains("value cooperationdept: 101"));
        // The cooperation picker leaves out the responsible person 3, so it offers only 1 and 2.
        assertEquals("f7 cooperationperson: [id in (1,2)] -> [1, 2]", host.exec("f7 cooperationperson"));
        // Making the cooperation person 2 responsible as well is refused with a message, and the
        // cooperation person is cleared.
        assertTrue(host.exec("set responsibleperson 2").endsWith("message: 请重新选择协办人，不能与责任人相同。"));
        assertEquals("null", value(host, "cooperationperson"));
    }

    @Test
    void datesGiveDurationAndDeviation() {
        Host host = newTask();
        host.exec("set planstarttime " + d("03-02"));
        // Start 03-02 with a duration of 5 gives the end date 03-06.
        host.exec("set absoluteduration 5");
        assertEquals(d("03-06"), value(host, "planendtime"));
        // An aim finish of 03-09 against the planned end 03-06 makes the form report a deviation
        // of 1.
        assertTrue(host.exec("set aimfinishtime " + d("03-09")).contains("value comptimedeviation: 1"));
        // A zero duration is rejected and the previous 5 stays; an end date before the start is
        // likewise rejected and 03-06 stays.
        assertTrue(host.exec("set absoluteduration 0").contains("tip: 绝对工期需要大于0。"));
        assertEquals("5", value(host, "absoluteduration"));
        assertTrue(host.exec("set planendtime " + d("02-27")).contains("message: 计划完成时间应晚于等于计划开始时间。"));
        assertEquals(d("03-06"), value(host, "planendtime"));
    }

    @Test
    void durationAndDeviationCountAsThePlanGrid() {
        Host host = newTask();
        host.exec("set planstarttime " + d("03-02"));
        host.exec("set planendtime " + d("03-09"));
        // 03-02 to 03-09 yields a duration of 6 and a deviation of 0.
        assertEquals("6 0", value(host, "absoluteduration") + " " + value(host, "comptimedeviation"));
        // A fresh form that sets the end date before the start date still arrives at 6, so the
        // result does not depend on the order in which the dates are entered.
        host = newTask();
        host.exec("set planendtime " + d("03-09"));
        host.exec("set planstarttime " + d("03-02"));
        assertEquals("6", value(host, "absoluteduration"));
    }

    @Test
    void saveKeepsTaskWithinPlanPeriodAndCloseReturnsIt() {
        Host host = newTask();
        // The end date is set first, so the start date 04-06 is never later than an existing end.
        // The task 04-06..04-10 then lies wholly outside the March plan.
        host.exec("set planendtime " + d("04-10"));
        host.exec("set planstarttime " + d("04-06"));
        assertEquals("error: 任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。\ncancelled: save",
                host.exec("op save").replaceAll("metadata [^\n]*\n", ""));
        // Moving the start to 03-30 makes the task overlap March, so save succeeds.
        host.exec("set planstarttime " + d("03-30"));
        assertTrue(host.exec("op save").endsWith("done: save"));
        // Closing hands back the parent task, the saved task's primary key and its row position.
        assertEquals("returnData: {parentTaskId=601, taskId=" + host.model().getDataEntity().getPkValue() + ", seq=3}\nclose: placs_depttask",
                host.exec("close"));
    }

    @Test
    void taskWithoutDatesSaves() {
        // A task with no dates skips the period check and saves.
        assertTrue(newTask().exec("op save").endsWith("done: save"));
    }
}
