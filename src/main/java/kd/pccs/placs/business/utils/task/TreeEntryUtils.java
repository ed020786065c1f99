package kd.pccs.placs.business.utils.task;

/**
 * 树形分录工具
 */
public class TreeEntryUtils {
}
