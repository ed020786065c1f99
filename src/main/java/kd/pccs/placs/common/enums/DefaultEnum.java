/*
 * Holds the two text codes for flag fields: "1" for yes and "0" for no.
 */
package kd.pccs.placs.common.enums;

/**
 * 是/否标识，编码 islatest、isleaf、enable 等标识字段（"1" 是，"0" 否）
 */
public enum DefaultEnum {

    YES("1"),
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
