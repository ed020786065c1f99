package kd.pccs.placs.business.utils.task;

/**
 * 附件工具
 */
public class AttachmentUtil {
}
