package kd.pccs.placs.common.utils.poi;

/**
 * Excel 读写（Apache POI）
 */
public class POIHelper {
}
