/*
 * Maps each stored completionstatus code to a display name, and looks up the constant from a raw
 * field value.
 */
package kd.pccs.placs.common.enums;

/**
 * 任务完成状态，编码任务的 completionstatus 字段
 */
public enum CompletionStatusEnum {

    UNSTART("UNSTART", "未开始"),
    PROGRESSING("PROGRESSING", "进行中"),
    ONTIMECOMPLETE("ONTIMECOMPLETE", "按时完成"),
    OVERDUECOMPLETE("OVERDUECOMPLETE", "逾期完成"),
    OVERDUE("OVERDUE", "逾期未完成"),
    ESTIMATEDELAY("ESTIMATEDELAY", "预计逾期");

    /**
     * The stored code, identical to the constant's name.
     */
    private final String value;

    /**
     * 显示名称，与达成率图表的系列名一致
     */
    private final String name;

    CompletionStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 按字段值取枚举，未知或为空时返回 null
     */
    public static CompletionStatusEnum getEnumByValue(Object value) {
        if (value == null) {
            return null;
        }
        for (CompletionStatusEnum status : values()) {
            // Matches on value.toString(), so any object whose text equals a code works; a code
            // that matches no constant also returns null.
            if (status.value.equals(value.toString())) {
                return status;
            }
        }
        return null;
    }
}
