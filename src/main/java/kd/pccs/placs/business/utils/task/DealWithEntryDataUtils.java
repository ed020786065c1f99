package kd.pccs.placs.business.utils.task;

/**
 * 分录数据处理工具
 */
public class DealWithEntryDataUtils {
}
