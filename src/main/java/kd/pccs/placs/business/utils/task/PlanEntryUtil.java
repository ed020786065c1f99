/*
 * Helpers for the plan bill's task entry: one colours the completion-time deviation column by
 * sign, and one fills an entry row from a task object by matching property names.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 计划任务分录工具
 */
public class PlanEntryUtil {

    /**
     * 任务分录
     */
    private static final String TASKENTITY = "taskentity";

    /**
     * 按完成时间偏差给任务分录的偏差列着色：大于0红色，小于0绿色，等于0灰色
     *
     * @param view  单据视图
     * @param model 单据模型
     */
    public static void updateTaskEntryComTimeDeviationColor(IFormView view, IDataModel model) {
        int rowCount = model.getEntryRowCount(TASKENTITY);
        List<CellStyle> styles = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            // Rows with no deviation get no style and keep their current colour.
            BigDecimal deviation = (BigDecimal) model.getValue("comptimedeviation", i);
            if (deviation == null) {
                continue;
            }
            CellStyle style = new CellStyle();
            style.setRow(i);
            style.setFieldKey("comptimedeviation");
            // Positive deviation is red, negative green, and zero grey.
            if (deviation.compareTo(BigDecimal.ZERO) > 0) {
                style.setForeColor("#FF0000");
            } else if (deviation.compareTo(BigDecimal.ZERO) < 0) {
                style.setForeColor("#00DD2C");
            } else {
                style.setForeColor("#666");
            }
            styles.add(style);
        }
        // The grid is touched only when at least one row was styled.
        if (!styles.isEmpty()) {
            EntryGrid grid = view.getControl(TASKENTITY);
            grid.setCellStyle(styles);
        }
    }

    /**
     * 以任务的数据填充任务分录的一行（同名字段）
     *
     * @param view  单据视图
     * @param model 单据模型
     * @param task  任务
     * @param row   行索引
     */
    public static void setRowTaskObj(IFormView view, IDataModel model, DynamicObject task, int row) {
        DynamicObject entry = model.getEntryRowEntity(TASKENTITY, row);
        for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Copies every property the row and task share by name, except nested entry
            // collections and id, so the row keeps its own identity.
            if (!(property instanceof EntryProp) && !"id".equals(name) && task.getDynamicObjectType().getProperty(name) != null) {
                entry.set(name, task.get(name));
            }
        }
        // Only this row of the grid is refreshed.
        view.updateView(TASKENTITY, row);
    }
}
