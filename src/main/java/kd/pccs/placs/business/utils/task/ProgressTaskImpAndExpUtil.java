package kd.pccs.placs.business.utils.task;

/**
 * 进度汇报任务导入导出
 */
public class ProgressTaskImpAndExpUtil {
}
