package kd.pccs.placs.business.utils.task;

/**
 * 计划任务导入导出
 */
public class PlanTaskImpAndExpUtil {
}
