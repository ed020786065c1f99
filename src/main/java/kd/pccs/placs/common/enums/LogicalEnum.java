/*
 * Stored codes for the four start/finish links between a task and its predecessor; each code
 * equals its constant's name and is read through getValue.
 */
package kd.pccs.placs.common.enums;

/**
 * 前置任务逻辑关系，编码任务的 logical 字段
 */
public enum LogicalEnum {

    /**
     * 开始-开始
     */
    START_START("START_START"),
    /**
     * 开始-完成
     */
    START_FINISH("START_FINISH"),
    /**
     * 完成-开始
     */
    FINISH_START("FINISH_START"),
    /**
     * 完成-完成
     */
    FINISH_FINISH("FINISH_FINISH");

    private final String value;

    LogicalEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
