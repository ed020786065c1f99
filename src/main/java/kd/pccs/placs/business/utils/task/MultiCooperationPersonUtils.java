package kd.pccs.placs.business.utils.task;

/**
 * 多人协作人员工具
 */
public class MultiCooperationPersonUtils {
}
