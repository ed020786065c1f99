package kd.pccs.placs.business.utils.task;

/**
 * 计划任务分录工具
 */
public class PlanEntryUtil {
}
