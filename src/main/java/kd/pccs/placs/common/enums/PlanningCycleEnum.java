/*
 * Five planning cycle codes, each equal to its constant's name, with a reverse lookup and a
 * toString that yields the stored code.
 */
package kd.pccs.placs.common.enums;

/**
 * 计划周期，编码部门/个人计划的 planningcycle 字段（值即常量名）
 */
public enum PlanningCycleEnum {

    YEAR("YEAR"),
    HALFYEAR("HALFYEAR"),
    QUART("QUART"),
    MONTH("MONTH"),
    WEEK("WEEK");

    private final String value;

    PlanningCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按字段值取枚举，未知或为空时返回 null
     */
    public static PlanningCycleEnum getEnumByValue(Object value) {
        if (value == null) {
            return null;
        }
        for (PlanningCycleEnum cycle : values()) {
            // Matching uses value.toString(), so passing a constant itself also works, because its
            // toString returns its code.
            if (cycle.value.equals(value.toString())) {
                return cycle;
            }
        }
        return null;
    }

    /**
     * 调用方把枚举直接作为过滤值，故文本即字段值
     */
    @Override
    public String toString() {
        return value;
    }
}
