package kd.pccs.placs.business.utils.task;

/**
 * 计划模板任务导入导出
 */
public class PlanTemplateImpAndExpUtil {
}
