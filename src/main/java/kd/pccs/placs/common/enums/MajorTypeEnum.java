/*
 * Holds the number of the one preset major type, read through getValue to match against the number
 * field.
 */
package kd.pccs.placs.common.enums;

/**
 * 预置专业类型，编码专业类型（majortype）的 number 字段
 */
public enum MajorTypeEnum {

    /**
     * 可行性研究
     */
    FEASIBILITYSTUDY_S("FEASIBILITYSTUDY_S");

    private final String value;

    MajorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
