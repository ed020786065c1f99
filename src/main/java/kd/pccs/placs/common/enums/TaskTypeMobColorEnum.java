/*
 * Gives each preset task type a text color, a background color and a border color in hex for
 * mobile tags; findByValue goes from a tasktype number, through TaskTypeEnum's code, to the
 * matching constant.
 */
package kd.pccs.placs.common.enums;

/**
 * 移动端按任务类型（tasktype 的 number）显示的标签颜色
 */
public enum TaskTypeMobColorEnum {

    ASSIGNTASK(TaskTypeEnum.ASSIGNTASK, "#FF991C", "#FFF5E8", "#FFC88A"),
    KEYNODE(TaskTypeEnum.KEYNODE, "#FB2323", "#FFEDED", "#FD9191"),
    ROUTINEWORK(TaskTypeEnum.ROUTINEWORK, "#276FF5", "#EAF1FE", "#93B7FA");

    private final TaskTypeEnum taskType;

    private final String foreColor;

    private final String backColor;

    private final String borderColor;

    TaskTypeMobColorEnum(TaskTypeEnum taskType, String foreColor, String backColor, String borderColor) {
        this.taskType = taskType;
        this.foreColor = foreColor;
        this.backColor = backColor;
        this.borderColor = borderColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    /**
     * 按任务类型编码取颜色，没有预置颜色的类型返回 null
     */
    public static TaskTypeMobColorEnum findByValue(String taskTypeNumber) {
        for (TaskTypeMobColorEnum typeColor : values()) {
            // Matches against TaskTypeEnum's number codes such as KEYNODE_S, not against the
            // constant names here; a null number, or the number of any other task type, returns
            // null.
            if (typeColor.taskType.getValue().equals(taskTypeNumber)) {
                return typeColor;
            }
        }
        return null;
    }
}
