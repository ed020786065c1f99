package kd.pccs.placs.common.enums.project;

/**
 * 项目阶段，编码项目的阶段字段（值即常量名）
 */
public enum ProjectStageEnum {

    /**
     * 可行性研究阶段
     */
    FEASIBILITYSTUDYSTAGE_S
}
