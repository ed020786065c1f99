package kd.pccs.placs.business.utils.task;

/**
 * 移动端汇报日期
 */
public class TaskReportDateMobUtil {
}
