package kd.pccs.placs.business.utils.task;

/**
 * 计划任务 Excel 导入
 */
public class PlanTaskPOIHelper {
}
