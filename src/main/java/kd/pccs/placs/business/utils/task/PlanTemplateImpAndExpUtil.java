/*
 * Builds an Excel download from a plan template's task entry rows, one JSON row per task, keyed by
 * the same column keys that the template import reads. Reference fields are written as their names
 * and the achievement flag as a yes or no word. The logical code becomes its display label and the
 * parent becomes the parent task's name, so the sheet carries no internal ids. POIHelper turns the
 * titles, keys and rows into a file and returns a URL, which the view held by the constructor then
 * downloads.
 */
package kd.pccs.placs.business.utils.task;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.utils.poi.POIHelper;

/**
 * 计划模板任务导入导出
 */
public class PlanTemplateImpAndExpUtil {

    /**
     * 导出的列标识，与计划模板Excel导入的列一致
     */
    private static final String[] COLUMN_KEYS = {"taskname", "controllevel", "spectype", "tasktype", "absoluteduration",
            "achievementnode", "pretask", "logical", "parent", "relativeduration"};
    /**
     * Titles pair with COLUMN_KEYS by position, so both arrays must keep the same length and
     * order.
     */
    private static final String[] COLUMN_TITLES = {"任务名称", "管控级别", "专业类型", "任务类型", "绝对工期", "成果节点",
            "前置任务", "逻辑关系", "上级", "相对工期"};
    /**
     * exportDeptModel indexes this array by LogicalEnum ordinal, so its order must follow the
     * enum's declaration order.
     */
    private static final String[] LOGICAL_NAMES = {"开始-开始", "开始-完成", "完成-开始", "完成-完成"};

    private final IFormView view;

    public PlanTemplateImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    /**
     * 把计划模板的任务分录导出为Excel（可再由计划模板Excel导入读回）并下载
     *
     * @param view     计划模板表单
     * @param withData 是否导出任务数据，否则只导出表头
     * @param entryKey 任务分录标识
     */
    public void exportDeptModel(IFormView view, boolean withData, String entryKey) {
        DynamicObjectCollection tasks = view.getModel().getEntryEntity(entryKey);
        // Every row's name is collected, even when withData is false, keyed by primary key so that
        // a row's pid can be turned into its parent's name; a pid with no matching row gives a
        // null parent cell.
        Map<Object, String> nameMap = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            nameMap.put(task.getPkValue(), task.getString("taskname"));
        }
        JSONArray data = new JSONArray();
        // With withData false the loop runs over an empty collection, so no data rows are
        // exported.
        for (DynamicObject task : withData ? tasks : new DynamicObjectCollection()) {
            JSONObject row = new JSONObject();
            row.put("taskname", task.getString("taskname"));
            row.put("controllevel", name(task.getDynamicObject("controllevel")));
            row.put("spectype", name(task.getDynamicObject("spectype")));
            row.put("tasktype", name(task.getDynamicObject("tasktype")));
            row.put("absoluteduration", task.getBigDecimal("absoluteduration"));
            row.put("achievementnode", task.getBoolean("achievementnode") ? "是" : "否");
            row.put("pretask", task.getString("pretask"));
            // A stored logical code that matches no enum value leaves the logical cell unset.
            for (LogicalEnum logical : LogicalEnum.values()) {
                if (logical.getValue().equals(task.getString("logical"))) {
                    row.put("logical", LOGICAL_NAMES[logical.ordinal()]);
                }
            }
            row.put("parent", nameMap.get(task.get("pid")));
            row.put("relativeduration", task.getBigDecimal("relativeduration"));
            data.add(row);
        }
        String fileName = ResManager.loadKDString("计划模板导入", "PlanTemplateImpAndExpUtil_0", "pccs-placs-business", new Object[0]);
        String url = POIHelper.exportExcel(fileName, fileName, COLUMN_TITLES, COLUMN_KEYS, null, data);
        // The rows come from the view parameter, while the download goes through the view kept by
        // the constructor.
        this.view.download(url);
    }

    private static String name(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }
}
