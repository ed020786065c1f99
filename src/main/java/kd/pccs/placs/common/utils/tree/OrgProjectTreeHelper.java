package kd.pccs.placs.common.utils.tree;

/**
 * 组织与项目树
 */
public class OrgProjectTreeHelper {
}
