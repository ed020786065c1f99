/*
 * Exports a department plan's task entry to an Excel file and starts its download. Each row
 * becomes a JSON object keyed by COLUMN_KEYS, with reference fields turned into names and dates
 * into yyyy-MM-dd text. POIHelper.exportExcel writes these objects under COLUMN_TITLES and returns
 * a file URL. The view passed to the constructor downloads that file, and the view passed to the
 * method supplies the data.
 */
package kd.pccs.placs.business.utils.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.pccs.placs.common.utils.poi.POIHelper;

/**
 * 部门计划任务导入导出
 */
public class DeptPlanTaskImpAndExpUtil {

    /**
     * 导出的列标识与表头
     */
    private static final String[] COLUMN_KEYS = {"tasknametx", "parent", "taskstarttimetx", "taskendtimetx", "taskjdgqtx",
            "taskmubiaotx", "tasktimepctx", "respersontx", "resdepttx", "tasktype", "percent"};
    /**
     * Parallel to COLUMN_KEYS: the title at each index heads the column of the key at that index,
     * so the two arrays must change together.
     */
    private static final String[] COLUMN_TITLES = {"任务名称", "上级任务", "开始时间", "结束时间", "绝对工期", "目标完成时间",
            "时间偏差", "责任人", "责任部门", "任务类型", "完成百分比"};

    private final IFormView view;

    public DeptPlanTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    /**
     * 把部门计划的任务分录导出为Excel并下载
     *
     * @param view     部门计划表单
     * @param withData 是否导出任务数据，否则只导出表头
     * @param entryKey 任务分录标识
     */
    public void exportDeptModel(IFormView view, boolean withData, String entryKey) {
        DynamicObjectCollection tasks = view.getModel().getEntryEntity(entryKey);
        // Maps each row's pk, as text, to its task name so the parent column can show the parent's
        // name looked up by pid. A pid with no matching row, such as 0 for a root, gives an empty
        // cell.
        Map<String, String> nameMap = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            nameMap.put(String.valueOf(task.getPkValue()), task.getString("tasknametx"));
        }
        JSONArray data = new JSONArray();
        // Without data the loop runs over an empty collection, which produces a template with only
        // headers.
        for (DynamicObject task : withData ? tasks : new DynamicObjectCollection()) {
            JSONObject row = new JSONObject();
            row.put("tasknametx", task.getString("tasknametx"));
            row.put("parent", nameMap.get(String.valueOf(task.get("pid"))));
            row.put("taskstarttimetx", date(task.getDate("taskstarttimetx")));
            row.put("taskendtimetx", date(task.getDate("taskendtimetx")));
            // Numeric columns go out as BigDecimal; a null stays an empty cell.
            row.put("taskjdgqtx", task.getBigDecimal("taskjdgqtx"));
            row.put("taskmubiaotx", date(task.getDate("taskmubiaotx")));
            row.put("tasktimepctx", task.getBigDecimal("tasktimepctx"));
            // Person, department and task type are exported by their name field.
            row.put("respersontx", name(task.getDynamicObject("respersontx")));
            row.put("resdepttx", name(task.getDynamicObject("resdepttx")));
            row.put("tasktype", name(task.getDynamicObject("tasktype")));
            row.put("percent", task.getBigDecimal("percent"));
            data.add(row);
        }
        // The localized text serves as both arguments of exportExcel.
        String fileName = ResManager.loadKDString("部门计划任务", "DeptPlanTaskImpAndExpUtil_0", "pccs-placs-business", new Object[0]);
        String url = POIHelper.exportExcel(fileName, fileName, COLUMN_TITLES, COLUMN_KEYS, null, data);
        this.view.download(url);
    }

    private static String name(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }

    /**
     * A null date gives an empty cell; otherwise, for example, a task starting on the fifth of
     * March is written as the year followed by -03-05.
     */
    private static String date(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
