/*
 * Exports the meeting-resolution task entry of a report form to Excel. Each task becomes a JSON
 * row in which references are reduced to names, dates to short date strings and multi-select
 * fields to comma-joined names. POIHelper builds the file from the titles, keys and rows and marks
 * the must-fill titles. The view kept by the constructor then downloads the returned URL.
 */
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;

/**
 * 进度汇报任务导入导出
 */
public class ProgressTaskImpAndExpUtil {

    /**
     * 导出的列标识：会议决议任务分录的字段
     */
    private static final String[] COLUMN_KEYS = {"name", "taskproject", "planstarttime1", "planendtime1",
            "absoluteduration1", "inchargeperson", "inchargedept", "multicooperator", "multicooperatedept"};
    /**
     * Titles line up with COLUMN_KEYS by position.
     */
    private static final String[] COLUMN_TITLES = {"任务名称", "项目", "计划开始时间", "计划完成时间", "绝对工期",
            "责任人", "责任部门", "协办人", "协办部门"};
    /**
     * Each entry is one of the COLUMN_TITLES strings, because POIHelper receives titles, not keys,
     * as the must-fill list.
     */
    private static final String[] MUST_FILL_COLUMNS = {"任务名称", "计划开始时间", "计划完成时间", "责任人"};

    private final IFormView view;

    public ProgressTaskImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    /**
     * 导出会议决议任务清单（Excel）并下载
     *
     * @param view     汇报表单
     * @param withData 是否带出分录的任务，否则只导出表头
     * @param entryKey 任务分录标识
     */
    public void exportProgressModel(IFormView view, boolean withData, String entryKey) {
        JSONArray data = new JSONArray();
        // When withData is false the entry is never read and no data rows are written.
        for (DynamicObject task : withData ? view.getModel().getEntryEntity(entryKey) : new DynamicObjectCollection()) {
            JSONObject row = new JSONObject();
            row.put("name", task.getString("name"));
            row.put("taskproject", name(task.getDynamicObject("taskproject")));
            row.put("planstarttime1", DateUtil.formatShortDate(task.getDate("planstarttime1")));
            row.put("planendtime1", DateUtil.formatShortDate(task.getDate("planendtime1")));
            // The duration is written as the stored decimal, unformatted.
            row.put("absoluteduration1", task.getBigDecimal("absoluteduration1"));
            row.put("inchargeperson", name(task.getDynamicObject("inchargeperson")));
            row.put("inchargedept", name(task.getDynamicObject("inchargedept")));
            // Multi-select fields are stored as rows whose fbasedataid holds the referenced
            // record; see names.
            row.put("multicooperator", names(task.getDynamicObjectCollection("multicooperator")));
            row.put("multicooperatedept", names(task.getDynamicObjectCollection("multicooperatedept")));
            data.add(row);
        }
        String fileName = ResManager.loadKDString("会议决议任务清单", "ProgressTaskImpAndExpUtil_0", "pccs-placs-business", new Object[0]);
        String url = POIHelper.exportExcel(fileName, fileName, COLUMN_TITLES, COLUMN_KEYS, Arrays.asList(MUST_FILL_COLUMNS), data);
        // The rows come from the view parameter; the download is sent through the constructor's
        // view.
        this.view.download(url);
    }

    private static String name(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }

    /**
     * 多选基础资料的名称，以逗号分隔
     */
    private static String names(DynamicObjectCollection rows) {
        // Names follow row order, and an empty collection returns an empty string.
        List<String> names = new ArrayList<>();
        for (DynamicObject row : rows) {
            names.add(name(row.getDynamicObject("fbasedataid")));
        }
        return String.join(",", names);
    }
}
