/*
 * Holds the preset number codes for the result and meeting transaction types, read through
 * getValue to match the number field.
 */
package kd.pccs.placs.common.enums;

/**
 * 预置事务类型，编码事务类型（transactiontype）的 number 字段
 */
public enum TransactionTypeEnum {

    /**
     * 成果
     */
    RESULT("RESULT_S"),
    /**
     * 会议
     */
    MEETING("MEETING_S");

    private final String value;

    TransactionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
