/*
 * Holds the field list used when loading progress reports; callers append entry fields straight
 * after its trailing comma.
 */
package kd.pccs.placs.business.model;

/**
 * 进度汇报（placs_taskreport）常量
 */
public class ProgressReportConstant {

    /**
     * 加载进度汇报时取的全部字段。以逗号结尾：调用方直接在后面接上分录字段（"achieveentity.id,..."）
     */
    public static final String AllProperty = "id,task,percent,billstatus,huibaoperson,reportdesc,completetime,"
            + "autocomplete,latest,creator,createtime,modifier,modifytime,";

    private ProgressReportConstant() {
    }
}
