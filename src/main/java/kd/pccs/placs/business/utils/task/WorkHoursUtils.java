package kd.pccs.placs.business.utils.task;

/**
 * 工时工具
 */
public class WorkHoursUtils {
}
