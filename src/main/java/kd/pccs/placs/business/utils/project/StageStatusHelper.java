package kd.pccs.placs.business.utils.project;

/**
 * 项目阶段与状态
 */
public class StageStatusHelper {
}
