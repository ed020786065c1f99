/*
 * Turns the task ids chosen in the project-task picker into rows of the plan bill's task entry. A
 * plan bill hands its close events to closedCallBack, which reacts only to the picker opened by
 * OperationStrategy under PROIMPTASK. addProjectTasks loads each chosen task, copies the
 * TASK_FIELDS into a new row and rebuilds parent links among the new rows. It then recomputes
 * levels and leaf flags with DealWithEntryDataUtils and refreshes the tree grid expanded.
 */
package kd.pccs.placs.business.callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.base.AbstractPlacsBillAdapter;
import kd.pccs.placs.business.operation.OperationStrategy;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 计划单据交给它的确认与关闭回调
 */
public class CallBackStrategy {

    /**
     * 任务分录
     */
    private static final String TASKENTITY = "taskentity";

    /**
     * 引入时从项目任务带出的字段
     */
    private static final String[] TASK_FIELDS = {"name", "number", "controllevel", "tasktype", "absoluteduration",
            "planstarttime", "planendtime", "aimfinishtime", "responsibleperson", "responsibledept", "achievementnode"};

    /**
     * 子表单关闭的回调
     *
     * @param plugin 计划单据插件
     * @param event  关闭事件
     */
    @SuppressWarnings("unchecked")
    public void closedCallBack(AbstractPlacsBillAdapter plugin, ClosedCallBackEvent event) {
        // The action id matches because OperationStrategy registers its CloseCallBack with its own
        // key. A null return adds nothing, and any other return data is cast to a list of task
        // ids.
        if (OperationStrategy.PROIMPTASK.equals(event.getActionId()) && event.getReturnData() != null) {
            addProjectTasks(plugin, (List<Object>) event.getReturnData());
        }
    }

    /**
     * 选中的项目任务加为任务分录的行，任务与其上级都选中时保持上下级
     *
     * @param plugin  计划单据插件
     * @param taskIds 选中的任务ID
     */
    protected void addProjectTasks(AbstractPlacsBillAdapter plugin, List<Object> taskIds) {
        IDataModel model = plugin.getModel();
        // newIds maps a source task's pk to the pk of the entry row built from it. rowParents
        // holds each new row's source parent pk until every row exists, because a parent may come
        // after its child in the list.
        Map<Object, Object> newIds = new HashMap<>(16);
        Map<Integer, Object> rowParents = new HashMap<>(16);
        for (Object taskId : taskIds) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(plugin.getAppId(), "task"));
            // An id that loads no task is skipped without adding a row.
            if (task == null) {
                continue;
            }
            int row = model.createNewEntryRow(TASKENTITY);
            DynamicObject entry = model.getEntryRowEntity(TASKENTITY, row);
            for (String field : TASK_FIELDS) {
                entry.set(field, task.get(field));
            }
            DynamicObject parent = task.getDynamicObject("parent");
            rowParents.put(row, parent == null ? null : parent.getPkValue());
            newIds.put(task.getPkValue(), entry.getPkValue());
        }
        // Second pass: a parent that was also selected becomes the pid of the child's new row;
        // otherwise pid is 0 and the row is a root. Example: picking A (no parent) and B (parent
        // A) creates rows 0 and 1, row 1 gets the pk of row 0 and row 0 gets 0; picking only B
        // gives B pid 0.
        for (Map.Entry<Integer, Object> item : rowParents.entrySet()) {
            Object newParentId = item.getValue() == null ? null : newIds.get(item.getValue());
            model.getEntryRowEntity(TASKENTITY, item.getKey()).set("pid", newParentId == null ? 0L : newParentId);
        }
        // Levels and leaf flags are recomputed over the whole entry, including rows that were
        // already there, and the cache is updated before the view refresh so the grid shows the
        // new values.
        DynamicObjectCollection entries = model.getEntryEntity(TASKENTITY);
        DealWithEntryDataUtils.updateEntryLevelData(entries);
        model.updateEntryCache(entries);
        TreeEntryGrid grid = plugin.getView().getControl(TASKENTITY);
        // Expands the tree so the imported child rows are visible.
        grid.setCollapse(false);
        plugin.getView().updateView(TASKENTITY);
    }
}
