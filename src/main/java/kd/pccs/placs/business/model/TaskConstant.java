/*
 * Holds the comma-separated field list used to load a placs task: hierarchy, schedule, progress,
 * responsibility and version fields.
 */
package kd.pccs.placs.business.model;

/**
 * 任务（placs_task）常量
 */
public class TaskConstant {

    /**
     * 加载任务时取的全部字段
     */
    public static final String AllProperty = "id,number,name,project,belongplantype,tasksource,sourcetask,relationtask,"
            + "prechangetask,meettask,parent,level,isleaf,taskseq,tasktype,majortype,controllevel,achievementnode,"
            + "pretask,logical,planstarttime,planendtime,aimfinishtime,comptimedeviation,absoluteduration,realendtime,"
            + "realtimedeviation,percent,completionstatus,completedescription,riskcolor,responsibleperson,"
            + "responsibledept,multicooperationperson,multicooperationdept,transactiontype,version,status,islatest";

    /**
     * The private constructor keeps the class from being instantiated, so only the constant is
     * used.
     */
    private TaskConstant() {
    }
}
