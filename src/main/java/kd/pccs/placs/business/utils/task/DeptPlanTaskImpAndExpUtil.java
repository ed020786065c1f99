package kd.pccs.placs.business.utils.task;

/**
 * 部门计划任务导入导出
 */
public class DeptPlanTaskImpAndExpUtil {
}
