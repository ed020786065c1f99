/*
 * Maps the six plan types to the text codes "1" to "6" stored in plantype, and looks up the
 * constant from a raw field value.
 */
package kd.pccs.placs.common.enums;

/**
 * 计划类型，编码专业类型（majortype）和计划类型（plantype）的 plantype 字段
 */
public enum PlanTypeEnum {

    /**
     * 主项计划
     */
    MAINPLAN("1"),
    /**
     * 专项计划
     */
    MAJORPLAN("2"),
    /**
     * 部门计划
     */
    DEPTPLAN("3"),
    /**
     * 私有库（个人计划）
     */
    PRIVATEPLAN("4"),
    /**
     * 部门分解计划
     */
    DEPTFENJIEPLAN("5"),
    /**
     * 指派任务
     */
    ASSIGNTASK("6");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按字段值取枚举，未知或为空时返回 null
     */
    public static PlanTypeEnum getEnumByValue(Object value) {
        if (value == null) {
            return null;
        }
        for (PlanTypeEnum planType : values()) {
            // Compares value.toString() with each code, so both a numeric 2 and the text "2" give
            // MAJORPLAN, while codes outside 1 to 6 give null.
            if (planType.value.equals(value.toString())) {
                return planType;
            }
        }
        return null;
    }
}
