package kd.pccs.placs.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.DeptPlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.DeptTaskUtil;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("updateentry".equals(actionId)) {
            Integer entityRowIndex = Integer.parseInt(((Map) e.getReturnData()).get("seq").toString()) - 1;
            DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity("taskentity");
            DynamicObject oldNewDataEntry = (DynamicObject) entryEntityCollection.get(entityRowIndex);
            String taskId = oldNewDataEntry.getString("id");
            DynamicObject newDataEntry = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getDT(getAppId(), "task"));
            fillTaskEntry(oldNewDataEntry, newDataEntry);
            entryEntityCollection.set(entityRowIndex, oldNewDataEntry);
            getModel().setValue("taskentity", entryEntityCollection);
            getView().updateView("taskentity");
        } else if ("importprojecttask".equals(actionId) && null != e.getReturnData()) {
            afterImportProjectTaskCallBack(e);
        } else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(actionId)) {
            Object returnData = e.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                DealWithEntryDataUtils.updateEntryLevelData(tasks);
                getModel().deleteEntryData("taskentity");
                getModel().updateCache();
                getModel().updateEntryCache(tasks);
                getView().updateView("taskentity");
                getView().invokeOperation("save");
                modifyTabName("totaltabpageap", "taskentity");
                // 设置叶子节点
                setTaskLeaf();
                getView().invokeOperation("refresh");
                DynamicObject deptPlan = getPersonPlanType();
                for (int i = 0; i < tasks.size(); i++) {
                    getView().getModel().setValue("tasksource", deptPlan, i);
                    getView().setEnable(Boolean.FALSE, i, new String[]{"transactiontype"});
                }
                TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
                entryTree.setCollapse(false);
            }
        }
        lockEntry();
    }

    protected DynamicObject getPersonPlanType() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),"id,plantype,plantypename",
                new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    protected void afterImportProjectTaskCallBack(ClosedCallBackEvent e) {
        List<Long> taskIds = (List<Long>) e.getReturnData();
        DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIds.toArray(), MetaDataUtil.getDT(getAppId(), "task"));
        fillEntryByProjectTask(importTasks);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("taskentity");
        modifyTabName("totaltabpageap", "taskentity");
        treeEntryGrid.setCollapse(false);
        getModel().updateCache();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "deleteentry":
                doDeleteEntry();
                break;
            case "moveentryup":
            case "moveentrydown":
                afterMoveEntry();
                break;
            case "upgrade":
                rebuildTreeStructure();
                this.getView().updateView("taskentity");
                break;
            case "importdepttask":
                if (getModel().getDataEntity().getPkValue().equals(0L)) {
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。",
                            "DeptPlanBillPlugin_35", "pccs-placs-formplugin", new Object[0]));
                }
                this.getView().showConfirm(ResManager.loadKDString("导入任务将覆盖现有非引入任务，是否继续？",  "DeptPlanBillPlugin_116", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdepttask"));
                break;
            case "exportexcel":
                DeptPlanTaskImpAndExpUtil deptUtil = new DeptPlanTaskImpAndExpUtil(this.getView());
                deptUtil.exportDeptModel(this.getView(), true, "taskentity");
                break;
            case "audit":
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().updateView("assigner");
                break;
            default:
        }
    }

    protected PlanTaskImpAndExpUtil getUtil() {
        return new PlanTaskImpAndExpUtil(this.getView());
    }

    /**
     * 重建任务树形结构和叶子节点标识
     * 根据任务ID与子任务的pid关系，准确判断哪些是父节点，哪些是叶子节点
     * 用于升级操作后重新计算整个树结构
     */
    protected void rebuildTreeStructure() {
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        // 第一步：收集所有存在子任务的父节点ID
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid != null) {
                pidSet.add(pid);
            }
        }
        // 第二步：遍历所有任务，准确判断每个任务是否为父节点或叶子节点
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            // 判断当前任务ID是否在父节点集合中
            if (pidSet.contains(id)) {
                getModel().setValue("isleaf", Boolean.FALSE, index);
            } else {
                getModel().setValue("isleaf", Boolean.TRUE, index);
                // 叶子节点同时取消分组节点标识
                getModel().getEntryRowEntity("taskentity", index).set("isGroupNode", false);
            }
        }
    }

    protected void afterMoveEntry() {
        getModel().updateCache();
        String parentIndex = getPageCache().get("parentIndex");
        String brotherIndex = getPageCache().get("brotherIndex");
        if (parentIndex != null && brotherIndex != null) {
            TreeEntryGrid grid = (TreeEntryGrid) getControl("taskentity");
            grid.selectRows(Integer.parseInt(brotherIndex));
            grid.focus(Integer.parseInt(parentIndex), Integer.parseInt(brotherIndex));
            grid.setCollapse(false);
            getPageCache().remove("parentIndex");
            getPageCache().remove("brotherIndex");
        }
        lockEntry();
    }

    protected void doDeleteEntry() {
        TreeEntryGrid grid = (TreeEntryGrid) getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        if (null != selRows && selRows.length > 0) {
            int rowCount = getModel().getEntryRowCount("taskentity");
            for (int i = 0; i < selRows.length; i++) {
                int rowIndex = selRows[i];
                boolean isPercnet = isTaskPercentCompleted(rowIndex);
                if (isPercnet) {
                    getView().showMessage(ResManager.loadKDStringExt("已完成的任务不允许删除。",
                            "DeptPlanBillPlugin_93","pccs-placs-formplugin", new Object[0]));
                    return;
                } else if (rowCount >= (rowIndex + 1)) {
                    String currentTaskId = getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
                    String nextRowParentId = getModel().getEntryRowEntity("taskentity", rowIndex).getString("pid");
                    if (StringUtils.equalsIgnoreCase(currentTaskId, nextRowParentId)) {
                        String msg = String.format(ResManager.loadKDStringExt("请先删除第%s行节点的子级任务。",
                                "DeptPlanBillPlugin_94","pccs-placs-formplugin",new Object[0]), rowIndex + 1);
                        getView().showMessage(msg);
                        return;
                    }
                }
            }
            Object planningcycle = getModel().getValue("planningcycle");
            if (null != planningcycle
                    && (planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
                    || planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))) {

                for (int i = 0; i < selRows.length; i++) {
                    int rowIndex = selRows[i];
                    if (getModel().getValue("relationtask", rowIndex) != null) {
                        getView().showMessage(ResManager.loadKDStringExt("编制月度或周计划时，不允许删除自动引入的任务。",
                                "DeptPlanBillPlugin_50","pccs-placs-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            getView().showConfirm(ResManager.loadKDString("确认删除任务？", "DeptPlanBillPlugin_118", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTaskConfirm"));
            return;
        } else {
            getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "DeptPlanBillPlugin_117", "pccs-placs-formplugin", new Object[0]));
            return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mesce) {
        super.confirmCallBack(mesce);
        MessageBoxResult result = mesce.getResult();

        if (StringUtils.equals("deleteTaskConfirm", mesce.getCallBackId())
                && mesce.getResult().equals(MessageBoxResult.Yes)) {
            afterDeleteTaskConfirm();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            afterSwitchOrgConfirm();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchOrgCancel();
        } else if (("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))
                || ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))) {
            afterSwitchTimeConfirm();
            autoName();
        } else if ("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchPlanCycleCancel();
        } else if ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchTimeRangeCancel();
        } else if ("calmodify".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            afterRecalTimeConfirm();
        } else if ("importdepttask".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(result)) {
            importTaskOperation();
        }
        lockEntry();
    }

    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(), "taskimpdialog")));
        this.getView().showForm(importExcelFormParameter);
    }

    protected void afterRecalTimeConfirm() {
        int rowCount = getModel().getEntryRowCount("taskentity");
        Map<Integer, DynamicObject> taskIndexMap = new HashMap<>(16);
        // 遍历所有任务行
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("taskentity", i);
            boolean isImport = rowEntity.get("relationtask") != null;
            Integer percent = rowEntity.getInt("percent");
            //引用项目任务 则不更改进度时间
            boolean hasProject = rowEntity.get("taskprojecttx") != null ;
            if (!isImport && percent != 100 && !hasProject) {
                taskIndexMap.put(i, rowEntity);
            }
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (!taskIndexMap.isEmpty() && null != org) {
            java.lang.Long orgId = java.lang.Long.valueOf(org.getPkValue().toString());
            DeptTaskUtil.updateDeptTaskTime(taskIndexMap, 1, orgId, getAppId());
        }
        for (Map.Entry<Integer, DynamicObject> entry : taskIndexMap.entrySet()) {
            Integer key = entry.getKey();
            DynamicObject task = entry.getValue();
            getModel().setValue("taskjdgqtx", task.get("taskjdgqtx"), key);
            getModel().setValue("taskendtimetx", task.get("taskendtimetx"), key);
            getModel().setValue("tasktimepctx", task.get("tasktimepctx"), key);
        }
    }

    protected void afterSwitchTimeRangeCancel() {
        String oldTimeRange = getPageCache().get("oldTimeRange");
        getModel().beginInit();
        getModel().setValue("timerange", oldTimeRange);
        getModel().endInit();
        this.getView().updateView("timerange");
        setStartEndTime();
    }

    protected void afterSwitchPlanCycleCancel() {
        String oldPlanningcycle = getPageCache().get("oldPlanningcycle");
        getModel().beginInit();
        getModel().setValue("planningcycle", oldPlanningcycle);
        getModel().endInit();
        this.getView().updateView("planningcycle");
        setStartEndTime();
    }

    protected void afterSwitchTimeConfirm() {
        getModel().deleteEntryData("taskentity");
        getModel().deleteEntryData("taskresultdocentry");
        getModel().deleteEntryData("taskreferdocentry");
        monthOrWeekInsertTask();
    }

    protected void afterSwitchOrgCancel() {
        String oldOrgId = getPageCache().get("oldOrgId");
        getModel().beginInit();
        getModel().setValue("org", oldOrgId);
        getModel().endInit();
        this.getView().updateView("org");
        setDateEditRange();
    }

    protected void afterSwitchOrgConfirm() {
        afterSwitchTimeConfirm();
        setDateEditRange();
    }

    protected void afterDeleteTaskConfirm() {
        TreeEntryGrid entryGrid = (TreeEntryGrid) getControl("taskentity");
        int[] selRows = entryGrid.getEntryState().getSelectedRows();
        getModel().deleteEntryRows("taskentity", selRows);
        getModel().updateCache();
        setTaskLeaf();
        // 更新页签名称
        modifyTabName("totaltabpageap", "taskentity");
        this.getView().updateView("taskentity");
    }

    /**
     * 更新任务的叶子标识
     * 根据任务ID与子任务的pid关系，准确判断哪些是父节点，哪些是叶子节点
     */
    protected void setTaskLeaf() {
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        // 第一步：收集所有存在子任务的父节点ID
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid != null) {
                pidSet.add(pid);
            }
        }
        // 第二步：遍历所有任务，准确判断每个任务是否为父节点或叶子节点
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            // 判断当前任务ID是否在父节点集合中
            if (pidSet.contains(id)) {
                entry.set("isleaf", Boolean.FALSE);
            } else {
                entry.set("isleaf", Boolean.TRUE);
                // 叶子节点同时取消分组节点标识
                entry.set("isGroupNode", Boolean.FALSE);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String billStatus = (String) getModel().getValue("billstatus");
        if (OperationStatus.VIEW.equals(status) || StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())
                || StringUtils.equals(billStatus, StatusEnum.UNCHECKED.getValue())) {
            e.setCheckDataChange(false);
        }
    }

}
