package kd.pccs.placs.common.enums;

/**
 * 启用标识，编码 enable 字段（也用于 isleaf、islatest）："1" 启用，"0" 禁用
 */
public enum EnableEnum {

    ENABLE("1"),
    DISABLE("0");

    /**
     * The codes are the strings "1" and "0", not booleans or integers.
     */
    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
