package kd.pccs.placs.business.utils.task;

/**
 * 任务附件工具
 */
public class FileAttachmentHelper {
}
