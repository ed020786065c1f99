/*
 * Three risk color codes, each equal to its constant's name and read through getValue.
 */
package kd.pccs.placs.common.enums;

/**
 * 风险颜色，编码任务的 riskcolor 字段；NOCOLOR 为过滤选项"无颜色"（非红、黄）
 */
public enum RiskColorEnum {

    RED("RED"),
    YELLOW("YELLOW"),
    NOCOLOR("NOCOLOR");

    private final String value;

    RiskColorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
