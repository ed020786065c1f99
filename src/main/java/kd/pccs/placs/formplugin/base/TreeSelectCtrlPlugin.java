package kd.pccs.placs.formplugin.base;

/**
 * 左树右表的选择界面插件基类
 */
public abstract class TreeSelectCtrlPlugin extends AbstractPlacsFormPlugin {
}
