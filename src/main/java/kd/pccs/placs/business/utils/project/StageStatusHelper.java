/*
 * Writes a new stage and status onto a project record and saves it.
 */
package kd.pccs.placs.business.utils.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.common.enums.project.ProjectStageEnum;
import kd.pccs.placs.common.enums.project.ProjectStatusEnum;

/**
 * 项目阶段与状态
 */
public class StageStatusHelper {

    /**
     * 变更项目的阶段与状态（如可行性研究完成后，项目进入 可行性研究阶段-议案审批中(立项)）
     *
     * @param project 项目
     * @param stage   项目阶段
     * @param status  项目状态
     */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status) {
        // Only the pk of the given object is used: the project is reloaded from bd_project so the
        // save works on a full record. If no record is found, nothing is written.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
        if (projectObj == null) {
            return;
        }
        // Stage and status are stored as the enum constant names.
        projectObj.set("projectstage", stage.name());
        projectObj.set("projectstatus", status.name());
        SaveServiceHelper.save(new DynamicObject[]{projectObj});
    }
}
