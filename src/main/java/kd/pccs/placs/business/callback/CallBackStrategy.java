package kd.pccs.placs.business.callback;

/**
 * 计划单据交给它的确认与关闭回调
 */
public class CallBackStrategy {
}
