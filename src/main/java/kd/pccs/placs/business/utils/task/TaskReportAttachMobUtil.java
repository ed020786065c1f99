package kd.pccs.placs.business.utils.task;

/**
 * 移动端汇报附件
 */
public class TaskReportAttachMobUtil {
}
