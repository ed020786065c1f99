/*
 * Two stored frequency codes, each equal to its constant's name and read through getValue to
 * compare with the field.
 */
package kd.pccs.placs.common.enums;

/**
 * 成果提交频率，编码成果分录的 frequency 字段
 */
public enum FrequencyEnum {

    /**
     * 任务汇报完成时强制提交
     */
    FINISH("FINISH"),
    /**
     * 每次汇报时强制提交
     */
    EVERYTIME("EVERYTIME");

    private final String value;

    FrequencyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
