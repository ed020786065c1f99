package kd.pccs.placs.business.utils.task;

/**
 * 移动端任务图标
 */
public class TaskIconMobUtil {
}
