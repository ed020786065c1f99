/*
 * Checks the special plan adjust-compare view for plan 501. Opening a copy colours imported rows
 * whose master task moved later. The adjust tab lists new, adjusted and deleted tasks, and can
 * show only the changed ones. Each test starts from SpecialPlanData as user 1 in org 101.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;

/**
 * 专项计划调整对比：引入任务与主项任务的时间比较着色、调整对比页签（新增/调整/删除）、只显示有调整的
 */
class SpecialPlanAdjustComparePluginTest {

    private final Host host = new Host();

    @BeforeEach
    void adjustPlan501() {
        host.data(SpecialPlanData.json());
        host.exec("user 1");
        host.exec("org 101");
    }

    /**
     * Joins each compare row as name, statusvalue and haschanged with no separators. For example,
     * 验收1-1 is name 验收 with status 1 and changed -1, and 管道安装20 is status 2 with changed 0.
     */
    private String compared() {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : (DynamicObjectCollection) host.model().getEntryEntity("treeentryentity")) {
            rows.append(row.getString("newtaskname")).append(row.getInt("statusvalue")).append(row.getInt("haschanged")).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    void importedTaskLaterThanMasterTaskIsRed() {
        String out = host.exec("open placs_specialplan status=addnew pk=501 param.iscopy=true param.parentBillId=501");
        // 打开时引入行已更新为主项任务的新版本 412，与其调整前的任务 402 比：开始与完成都晚了
        assertTrue(out.endsWith("grid taskentity: style [planstarttime[0] fore=red, planendtime[0] fore=red]"), out);
        // 没有变更前计划时不比较
        assertFalse(host.exec("open placs_specialplan pk=501").contains("style [planstarttime[0] fore=red"));
    }

    @Test
    void adjustTabListsNewAdjustedAndDeletedTasks() {
        host.exec("open placs_specialplan status=addnew pk=501 param.iscopy=true param.parentBillId=501");
        // Moving row 1's end date, deleting row 2 after confirming, and inserting a row named 验收
        // give changed, deleted and new rows for the tab.
        host.exec("set planendtime 2026-01-21 1");
        host.exec("row taskentity 2");
        host.exec("op deletetaskentry");
        host.exec("answer yes");
        host.exec("row taskentity 0");
        host.exec("op inserttaskentry");
        host.exec("set name 验收 2");
        String out = host.exec("tab adjusttab");
        assertTrue(out.contains("grid treeentryentity: style [planendtime2[2] fore=red]\n"
                + "grid treeentryentity: style [aimfinishtime2[2] fore=black]\ngrid treeentryentity: style [absoluteduration3[2] fore=red]"), out);
        assertEquals("验收1-1 给排水主干21 管道预埋21 管道安装3-1", compared());
        assertEquals("2", Host.text(host.model().getValue("absoluteduration3", 2)));
    }

    @Test
    void displayFilterKeepsOnlyChangedTasks() {
        host.exec("open placs_specialplan status=addnew pk=501 param.iscopy=true param.parentBillId=501");
        host.exec("set planendtime 2026-01-21 1");
        host.exec("tab adjusttab");
        host.exec("set displayfilter true");
        assertEquals("给排水主干21 管道预埋21", compared());
        host.exec("set displayfilter false");
        assertEquals("给排水主干21 管道预埋21 管道安装20", compared());
    }

    @Test
    void taskWithoutAimFinishTimeBeforeAndAfterIsUnchanged() {
        // Task 603 is given no aim finish time. With that value missing on both sides the row
        // counts as unchanged, so only the imported row, moved by master task 412, survives the
        // filter.
        host.data("{\"placs_task\": [{\"id\": 603, \"aimfinishtime\": null}]}");
        host.exec("open placs_specialplan status=addnew pk=501 param.iscopy=true param.parentBillId=501");
        host.exec("tab adjusttab");
        host.exec("set displayfilter true");
        assertEquals("给排水主干21", compared());
    }
}
