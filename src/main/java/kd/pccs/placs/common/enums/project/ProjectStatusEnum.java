package kd.pccs.placs.common.enums.project;

/**
 * 项目状态，编码项目的状态字段（值即常量名）
 */
public enum ProjectStatusEnum {

    /**
     * 议案审批中（立项）
     */
    APPROVAL_IN
}
