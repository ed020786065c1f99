package kd.pccs.placs.common.utils.permission;

/**
 * 权限工具
 */
public class PermServiceHelper {
}
