/*
 * Maps three preset task types to their stored number codes, which end in _S, and looks up the
 * constant by number.
 */
package kd.pccs.placs.common.enums;

/**
 * 预置任务类型，编码任务类型（tasktype）的 number 字段，指派任务也是任务来源（tasksource）的 number
 */
public enum TaskTypeEnum {

    /**
     * 指派任务
     */
    ASSIGNTASK("ASSIGNTASK_S"),
    /**
     * 关键节点
     */
    KEYNODE("KEYNODE_S"),
    /**
     * 日常工作
     */
    ROUTINEWORK("ROUTINEWORK_S");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按任务类型编码取枚举，未知或为空时返回 null
     */
    public static TaskTypeEnum getEnumByValue(String value) {
        for (TaskTypeEnum taskType : values()) {
            // Each code is compared with equals, so a null number matches nothing and the method
            // returns null.
            if (taskType.value.equals(value)) {
                return taskType;
            }
        }
        return null;
    }
}
