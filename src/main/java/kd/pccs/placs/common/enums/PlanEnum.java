/*
 * Four plan version status codes stored in planstatus; each code is the constant's name and is
 * read through getValue.
 */
package kd.pccs.placs.common.enums;

/**
 * 计划版本状态，编码计划的 planstatus 字段
 */
public enum PlanEnum {

    /**
     * 编制中
     */
    CREATEING("CREATEING"),
    /**
     * 审核中
     */
    CHECKING("CHECKING"),
    /**
     * 已发布
     */
    PUBLISHED("PUBLISHED"),
    /**
     * 历史版本
     */
    HISTORY("HISTORY");

    private final String value;

    PlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
