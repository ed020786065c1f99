package kd.pccs.placs.business.utils.task;

/**
 * 计划模板工具
 */
public class PlanTplUtil {
}
