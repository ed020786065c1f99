/*
 * Plain holder for one task shown in the work hours list: its id, planned dates, completion
 * status, plan type and project.
 */
package kd.pccs.placs.formplugin.model;

import java.util.Date;

/**
 * 工时列表中的一个任务
 */
public class PlanTaskModel {

    /**
     * Boxed, so getId returns null until setId is called with a primitive value.
     */
    private Long id;

    private Date planStartDate;

    private Date planEndDate;

    private String completeStatus;

    /**
     * 任务所属计划类型（专业类型的 plantype）
     */
    private String planType;

    /**
     * 项目 id，无项目时为 "0"
     */
    private String project;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getPlanStartDate() {
        return planStartDate;
    }

    public void setPlanStartDate(Date planStartDate) {
        this.planStartDate = planStartDate;
    }

    public void setPlanEndDate(Date planEndDate) {
        this.planEndDate = planEndDate;
    }

    public String getCompleteStatus() {
        return completeStatus;
    }

    public void setCompleteStatus(String completeStatus) {
        this.completeStatus = completeStatus;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    /**
     * 工时分录 majortype 列显示的值，即计划类型
     */
    public String getPlanTypeView() {
        // Returns planType unchanged; setPlanType is the only way to set it.
        return planType;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }
}
