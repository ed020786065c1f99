package kd.pccs.placs.formplugin.helper;

/**
 * 树形分录表格工具
 */
public class TreeEntryGridHelper {
}
