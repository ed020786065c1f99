/*
 * Recalculates schedule fields of department-plan task rows against the organisation's working
 * calendar from TaskUtil; all date arithmetic goes through TaskUtil.addDays and daysBetween with
 * that calendar map.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 部门计划任务时间计算：部门日历修改后，按部门（组织）的工作日历重算部门计划任务分录的时间。
 */
public class DeptTaskUtil {

    /**
     * 按组织日历重算任务分录行的绝对工期（taskjdgqtx）、计划完成时间（taskendtimetx）和完成时间偏差（tasktimepctx），直接改写传入的行。
     * 没有可用日历时抛出 KDBizException；没有开始时间、或日期超出日历有效期间的行不变。
     *
     * @param taskIndexMap 行号 → 任务分录行
     * @param type 1：工期优先（保留工期，重算完成时间）；2：完成时间优先（保留完成时间，重算工期）
     * @param orgId 部门计划的组织
     */
    public static void updateDeptTaskTime(Map<Integer, DynamicObject> taskIndexMap, int type, Long orgId, String appId) {
        // Loaded once, outside the per-row try, so a failure here propagates to the caller and no
        // row is changed.
        NavigableMap<String, String> dateTypes = TaskUtil.getDateTypeMapByOrg(orgId, appId);
        for (DynamicObject task : taskIndexMap.values()) {
            Date start = task.getDate("taskstarttimetx");
            if (start == null) {
                continue;
            }
            try {
                Date end = task.getDate("taskendtimetx");
                BigDecimal duration = task.getBigDecimal("taskjdgqtx");
                // Duration first: the start day counts as day one, so a duration of 5 passes 4 to
                // addDays. Type 1 with a missing or non-positive duration, type 2 with no end, and
                // any other type keep end and duration as read.
                if (type == 1 && duration != null && duration.compareTo(BigDecimal.ZERO) > 0) {
                    end = TaskUtil.addDays(dateTypes, start, duration.intValue() - 1);
                } else if (type == 2 && end != null) {
                    duration = TaskUtil.daysBetween(dateTypes, start, end);
                }
                // 偏差=目标完成时间-计划完成时间
                Date aimFinishTime = task.getDate("taskmubiaotx");
                // The deviation is the calendar distance from the planned end to the target date,
                // minus one; rows without either date keep their old deviation.
                if (aimFinishTime != null && end != null) {
                    task.set("tasktimepctx", TaskUtil.daysBetween(dateTypes, end, aimFinishTime).subtract(BigDecimal.ONE));
                }
                // These writes come after every TaskUtil call, so a row whose calculation throws
                // is left entirely unchanged.
                task.set("taskendtimetx", end);
                task.set("taskjdgqtx", duration);
            } catch (KDBizException e) {
                // 日期超出日历有效期间的行不重算
            }
        }
    }
}
