/*
 * Three reporter-role codes for the persontype field; each stored code equals its constant's name
 * and is read through getValue.
 */
package kd.pccs.placs.common.enums;

/**
 * 汇报人类型，编码进度汇报的 persontype 字段
 */
public enum PersonTypeEnum {

    /**
     * 主责人
     */
    RESPONSIBLEPERSON("RESPONSIBLEPERSON"),
    /**
     * 协办人
     */
    COOPERATIONPERSON("COOPERATIONPERSON"),
    /**
     * 共享人
     */
    SHARER("SHARER");

    private final String value;

    PersonTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
