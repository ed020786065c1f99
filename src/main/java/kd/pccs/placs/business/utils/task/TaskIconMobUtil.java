/*
 * Maps a task completion status value to a mobile icon path.
 */
package kd.pccs.placs.business.utils.task;

import kd.pccs.placs.common.enums.CompletionStatusEnum;

/**
 * 移动端任务图标
 */
public class TaskIconMobUtil {

    /**
     * 任务完成状态图标所在的目录
     */
    private static final String STATUS_ICON_PATH = "/icons/mobile/placs/taskstatus_";

    /**
     * 完成状态的图标地址，如进行中为 /icons/mobile/placs/taskstatus_progressing.png；未知的状态没有图标，返回空串
     */
    public static String setStatusImg(String completionStatus) {
        // Only values known to CompletionStatusEnum get a path, and the value is lowercased into
        // the file name, so icon files must use lowercase names.
        if (CompletionStatusEnum.getEnumByValue(completionStatus) == null) {
            return "";
        }
        return STATUS_ICON_PATH + completionStatus.toLowerCase() + ".png";
    }
}
