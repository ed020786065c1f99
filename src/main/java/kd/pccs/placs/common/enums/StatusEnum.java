/*
 * Maps the three document states to the one-letter codes A, B and C stored in the status fields.
 */
package kd.pccs.placs.common.enums;

/**
 * 单据/数据状态，编码 status、billstatus 字段
 */
public enum StatusEnum {

    /**
     * 暂存
     */
    TEMPSAVE("A"),
    /**
     * 已提交（待审核）
     */
    UNCHECKED("B"),
    /**
     * 已审核
     */
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
