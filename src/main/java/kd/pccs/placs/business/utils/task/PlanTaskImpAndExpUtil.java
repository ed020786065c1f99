/*
 * Exports the plan's task entry as the task-list import template and starts its download. Each row
 * becomes a JSON object keyed by COLUMN_KEYS, with references turned into names, the achievement
 * flag into yes or no text, the logical code into its label and dates through DateUtil.
 * POIHelper.exportExcel writes these objects under COLUMN_TITLES. The view passed to the
 * constructor performs the download, and the view passed to the method supplies the data.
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
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;

/**
 * 计划任务导入导出
 */
public class PlanTaskImpAndExpUtil {

    /**
     * 导出的列标识，与任务清单导入的列一致
     */
    private static final String[] COLUMN_KEYS = {"name", "number", "controllevel", "specialtype", "tasktype",
            "absoluteduration", "achievementnode", "pretask", "logical", "parent", "relativeduration",
            "planstarttime", "planendtime", "responsibleperson"};
    /**
     * Parallel to COLUMN_KEYS: each title heads the column of the key at the same index, and both
     * follow the import column order.
     */
    private static final String[] COLUMN_TITLES = {"任务名称", "任务编码", "管控级别", "专业类型", "任务类型", "绝对工期",
            "成果节点", "前置任务", "逻辑关系", "上级", "相对工期", "计划开始时间", "计划完成时间", "责任人"};
    /**
     * Indexed by LogicalEnum ordinal, so the order of the enum constants must match these labels.
     */
    private static final String[] LOGICAL_NAMES = {"开始-开始", "开始-完成", "完成-开始", "完成-完成"};

    private final IFormView view;

    public PlanTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    /**
     * 导出任务清单导入模板（Excel）并下载
     *
     * @param view     计划表单
     * @param withData 是否带出计划的任务，否则只导出表头
     */
    public void exportCommonModel(IFormView view, boolean withData) {
        DynamicObjectCollection tasks = view.getModel().getEntryEntity("taskentity");
        // Maps each row id to its name so the parent column can show the name looked up by pid; a
        // root's pid finds no row and leaves the cell empty.
        Map<String, String> nameMap = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            nameMap.put(task.getString("id"), task.getString("name"));
        }
        JSONArray data = new JSONArray();
        // Without data the loop runs over an empty collection, giving a header-only template.
        for (DynamicObject task : withData ? tasks : new DynamicObjectCollection()) {
            JSONObject row = new JSONObject();
            row.put("name", task.getString("name"));
            row.put("number", task.getString("number"));
            row.put("controllevel", name(task.getDynamicObject("controllevel")));
            row.put("specialtype", name(task.getDynamicObject("specialtype")));
            row.put("tasktype", name(task.getDynamicObject("tasktype")));
            row.put("absoluteduration", task.getBigDecimal("absoluteduration"));
            // Only the stored value "1" is exported as yes; anything else, including null, is
            // exported as no.
            row.put("achievementnode", "1".equals(task.getString("achievementnode")) ? "是" : "否");
            row.put("pretask", name(task.getDynamicObject("pretask")));
            // A logical code that matches no enum value leaves the column absent from the row.
            for (LogicalEnum logical : LogicalEnum.values()) {
                if (logical.getValue().equals(task.getString("logical"))) {
                    row.put("logical", LOGICAL_NAMES[logical.ordinal()]);
                }
            }
            row.put("parent", nameMap.get(task.getString("pid")));
            row.put("relativeduration", task.getBigDecimal("relativeduration"));
            row.put("planstarttime", DateUtil.formatShortDate(task.getDate("planstarttime")));
            row.put("planendtime", DateUtil.formatShortDate(task.getDate("planendtime")));
            row.put("responsibleperson", name(task.getDynamicObject("responsibleperson")));
            data.add(row);
        }
        // The localized text serves as both arguments of exportExcel.
        String fileName = ResManager.loadKDString("任务清单导入", "PlanTaskImpAndExpUtil_0", "pccs-placs-business", new Object[0]);
        String url = POIHelper.exportExcel(fileName, fileName, COLUMN_TITLES, COLUMN_KEYS, null, data);
        this.view.download(url);
    }

    private static String name(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }
}
