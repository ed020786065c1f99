package kd.pccs.placs.business.operation;

/**
 * 计划单据交给它的操作
 */
public class OperationStrategy {
}
