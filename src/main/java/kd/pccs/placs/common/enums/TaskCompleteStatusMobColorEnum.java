/*
 * Pairs each completion status with a hex color for the mobile view, one constant for each
 * CompletionStatusEnum value, and looks up the color by the stored status code.
 */
package kd.pccs.placs.common.enums;

/**
 * 移动端按任务完成状态（completionstatus）显示的颜色
 */
public enum TaskCompleteStatusMobColorEnum {

    UNSTART(CompletionStatusEnum.UNSTART, "#D2DBDE"),
    PROGRESSING(CompletionStatusEnum.PROGRESSING, "#00BBFF"),
    ONTIMECOMPLETE(CompletionStatusEnum.ONTIMECOMPLETE, "#83F348"),
    OVERDUECOMPLETE(CompletionStatusEnum.OVERDUECOMPLETE, "#2DECE9"),
    OVERDUE(CompletionStatusEnum.OVERDUE, "#FF585A"),
    ESTIMATEDELAY(CompletionStatusEnum.ESTIMATEDELAY, "#FFC000");

    private final CompletionStatusEnum completionStatus;

    private final String color;

    TaskCompleteStatusMobColorEnum(CompletionStatusEnum completionStatus, String color) {
        this.completionStatus = completionStatus;
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    /**
     * 按完成状态取颜色，状态为空或未知时按未开始显示
     */
    public static TaskCompleteStatusMobColorEnum findByCompleteStatus(String completionStatus) {
        for (TaskCompleteStatusMobColorEnum statusColor : values()) {
            // The stored code is compared with equals, so a null argument matches nothing and
            // falls through to UNSTART's color, as does an unknown code.
            if (statusColor.completionStatus.getValue().equals(completionStatus)) {
                return statusColor;
            }
        }
        return UNSTART;
    }
}
