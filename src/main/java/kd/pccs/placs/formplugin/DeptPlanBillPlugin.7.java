package kd.pccs.placs.formplugin;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

    protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
        BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue(fieldName, curIndex);
        EntryGrid grid = this.getView().getControl(entryEntity);
        List<CellStyle> statusStyles = new ArrayList<>();
        CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(curIndex);
        statusStyle.setFieldKey(fieldName);
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            statusStyle.setForeColor("#FF0000");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            statusStyle.setForeColor("#00DD2C");
        } else {
            statusStyle.setForeColor("#666");
        }
        statusStyles.add(statusStyle);
        grid.setCellStyle(statusStyles);
    }

    protected void taskEndTimetxChange(int rowIndex, Object orgId) {

        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        Date taskStartTime = (Date) this.getModel().getValue("STARTTIME");
        Date taskEndTime = (Date) this.getModel().getValue("ENDTIME");
        if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
            this.getView().showMessage(ResManager.loadKDStringExt(
                    "任务计划完成时间应晚于或等于任务计划开始时间。", "DeptPlanBillPlugin_103",
                    "pccs-placs-formplugin", new Object[0]));

            this.getModel().beginInit();
            this.getModel().setValue("taskendtimetx", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("taskendtimetx", rowIndex);

            return;
        }

        if (null != taskStartTime && null != taskEndTime && planStartTime != null && planEndTime != null) {
            boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
            if (!isPlanTimeIncludeTaskTime) {
                String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
                this.getView().showErrorNotification(msg);
                this.getModel().setValue("taskendtimetx", null, rowIndex);
                return;
            }
        }
        if (planEndTime != null) {
            calPlanTime("taskendtimetx", rowIndex);
            //按部门分解
            deptFenjie("taskendtimetx", rowIndex);
            //任务完成偏差时间处理
            calCompTimeDeviation(rowIndex, orgId);
        }
    }

    protected void taskStartTimetxChange(int rowIndex) {
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        Date taskStartTime = (Date) this.getModel().getValue("STARTTIME");
        Date taskEndTime = (Date) this.getModel().getValue("ENDTIME");
        if (null != taskStartTime && null != taskEndTime && planStartTime != null && planEndTime != null) {
            boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
            if (!isPlanTimeIncludeTaskTime) {
                String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
                this.getView().showErrorNotification(msg);
                this.getModel().setValue("taskstarttimetx", null, rowIndex);
                return;
            }
        }
        if (planStartTime != null) {
            calPlanTime("taskstarttimetx", rowIndex);
            //按部门分解
            deptFenjie("taskstarttimetx", rowIndex);
        }
    }

    protected void timeRangeChange(ChangeData changeData) {
        setStartEndTime();
        Date oldTimeRange = (Date) changeData.getOldValue();
        boolean isPlanConflict = justOnePlan("timerange", oldTimeRange);
        if (isPlanConflict) {
            this.getView().showMessage(getDeptPlanExistTips());
            return;
        }

        if (null != oldTimeRange) {
            this.getPageCache().put("oldTimeRange", DateUtil.formatShortDate(oldTimeRange));
            this.getView().showConfirm(ResManager.loadKDString("改变开始时间范围会清空分录所有任务，是否继续？",
                    "DeptPlanBillPlugin_20", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchTimerange"));
        } else {
            this.monthOrWeekInsertTask();
            autoName();
        }
    }

    protected String getDeptPlanExistTips() {
        return ResManager.loadKDString("该组织在该时间段已存在部门计划，无法重复制定。",
                "DeptPlanBillPlugin_104", "pccs-placs-formplugin", new Object[0]);
    }

    protected void monthOrWeekInsertTask() {
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        final Object planningcycle = this.getModel().getValue("planningcycle");
        final Object startTime = this.getModel().getValue("STARTTIME");
        final Object endTime = this.getModel().getValue("ENDTIME");
        if (null != planningcycle) {
            final String planCycle = planningcycle.toString();
            if (!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
                    && !planCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
                this.getView().setVisible(true, new String[]{"importprojecttask"});
            } else if (null != startTime && null != endTime && null != org) {
                this.getView().setVisible(false, new String[]{"importprojecttask"});
                Object orgId = org.getPkValue();
                QFilter filterDept = new QFilter("responsibledept", "=", orgId).or(
                        "multicooperationdept.fbasedataid.id", "=", orgId);
                QFilter time1 = new QFilter("planstarttime", ">=", startTime).and(new QFilter("planstarttime", "<=", endTime));
                QFilter time2 = new QFilter("planendtime", ">=", startTime).and(new QFilter("planendtime", "<=", endTime));
                QFilter time3 = new QFilter("planstarttime", "<=", startTime).and(new QFilter("planendtime", ">=", endTime));
                QFilter jJtime = time1.or(time2).or(time3);

                //任务插入时 时间范围，没时间限制，当前状态不是已完成（按时／延期），这种类型任务提取进来
                QFilter beginTime = new QFilter("planendtime", "<=", startTime);
                QFilter time = jJtime.or(beginTime);
                QFilter completionStatus = new QFilter("completionstatus", "<>",
                        CompletionStatusEnum.ONTIMECOMPLETE.getValue())
                        .and("completionstatus", "<>",
                                CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                QFilter latestTaskFilter = new QFilter("islatest", "=", "1").
                        and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
                QFilter projectTaskFilter = getProjectTaskFilter();
                final QFilter[] filters = new QFilter[]{projectTaskFilter, completionStatus, time,
                        filterDept, latestTaskFilter};

                getDeptTaskSource();
                DynamicObject[] importTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), TaskConstant.AllProperty, filters);
                fillEntryByRelationTask(importTasks);
                final TreeEntryGrid treeEntryGrid = getView().getControl("taskentity");
                modifyTabName("totaltabpageap", "taskentity");
                treeEntryGrid.setCollapse(false);
            }
        } else {
            this.getView().setVisible(true, new String[]{"importprojecttask"});
            this.getModel().updateCache();
            modifyTabName("totaltabpageap", "taskentity");
        }

        lockEntry();

    }

    //增加规则：一个组织一个时间范围只能有一个计划
    protected boolean justOnePlan(String fieldName, Object oldValue) {
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        int intVsrsion = version.intValue();
        if (1 == intVsrsion) {
            final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            final Object planningcycle = this.getModel().getValue("planningcycle");
            final Object startTime = this.getModel().getValue("STARTTIME");
            final Object endTime = this.getModel().getValue("ENDTIME");
            if (null != planningcycle && null != org && null != startTime && null != endTime) {
                QFilter time1 = new QFilter("STARTTIME", "<=", startTime).and(new QFilter("ENDTIME", ">=", startTime));
                QFilter time2 = new QFilter("STARTTIME", "<=", endTime).and(new QFilter("ENDTIME", ">=", endTime));
                QFilter time3 = new QFilter("STARTTIME", ">=", startTime).and(new QFilter("ENDTIME", "<=", endTime));
                QFilter timeFilter = time1.or(time2).or(time3);
                QFilter[] filters = new QFilter[]{new QFilter("org",
                        "=", org.getPkValue()), new QFilter("planningcycle", "=", planningcycle),
                        new QFilter("version", "=", version), timeFilter};

                DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "deptplan"), "id", filters);
                if (null != plans && plans.length == 1 && !StringUtils.equalsIgnoreCase(plans[0].getPkValue().toString(), this.getModel().getDataEntity().get("id").toString())) {
                    this.getModel().beginInit();
                    this.getPageCache().put("isPropertyChanged", "true");
                    this.getModel().setValue(fieldName, oldValue);
                    setDateEditRange();
                    this.getModel().endInit();
                    this.getView().updateView(fieldName);
                    setStartEndTime();
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    protected void setStartEndTime() {
        String planningcycle = (String) this.getModel().getValue("planningcycle");
        Date timeRange = (Date) this.getModel().getValue("timerange");
        Date start = null;
        Date end = null;
        if (null != timeRange) {
            if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.YEAR.getValue())) {
                start = DateUtil.getYearFirst(timeRange);
                end = DateUtil.getYearLast(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.HALFYEAR.getValue())) {
                start = DateUtil.getHalfYearStartTime(timeRange);
                end = DateUtil.getHalfYearEndTime(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.QUART.getValue())) {
                start = DateUtil.getQuarterStartTime(timeRange);
                end = DateUtil.getQuarterEndTime(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())) {
                start = DateUtil.getFirstDayOfThisMonth(timeRange);
                end = DateUtil.getLastDayOfThisMonth(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())) {
                start = DateUtil.getThisWeekMonday(timeRange);
                end = DateUtil.getThisWeekSunDay(timeRange);
            }
        }
        this.getModel().setValue("STARTTIME", start);
        this.getModel().setValue("ENDTIME", end);

    }

    protected void planningCycleChange(ChangeData changeData) {
        String oldPlanningcycle = (String) changeData.getOldValue();
        setStartEndTime();
        boolean isPlanConflict = justOnePlan("planningcycle", oldPlanningcycle);
        if (isPlanConflict) {
            this.getView().showMessage(getDeptPlanExistTips());
            return;
        }

        if (null != oldPlanningcycle) {
            this.getPageCache().put("oldPlanningcycle", oldPlanningcycle);
            this.getView().showConfirm(ResManager.loadKDString("改变计划周期会清空分录所有任务，是否继续？",
                    "DeptPlanBillPlugin_22", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchPlanningcycle"));
        } else {
            this.monthOrWeekInsertTask();
            this.autoName();
        }
    }

    protected void orgValueChange(ChangeData changeData) {
        String oldOrgId = null;
        DynamicObject oldOrg = (DynamicObject) changeData.getOldValue();
        if (oldOrg != null) {
            oldOrgId = oldOrg.getPkValue().toString();
        }

        boolean isPlanConflict = justOnePlan("org", oldOrgId);
        if (isPlanConflict) {
            this.getView().showMessage(getDeptPlanExistTips());
            return;
        }

        if (oldOrg != null) {
            oldOrgId = oldOrg.getPkValue().toString();
            this.getPageCache().put("oldOrgId", oldOrgId);
            this.getView().showConfirm(ResManager.loadKDString("改变所属组织会清空分录所有任务，是否继续？",
                    "DeptPlanBillPlugin_23", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchOrg"));
        } else {
            this.monthOrWeekInsertTask();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        //项目任务
        if (StringUtils.equals("projecttask", key)) {
            importProjectTask(args);
            // 修改明细数据
        } else if (StringUtils.equals("updateentry", key)) {
            updateEntry(args, selRows);
            //保存，提交
        } else if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
            this.beforeDoSaveAndSubmit(args);
            // 新建明细文本
        } else if (StringUtils.equals("newentrytext", key)) {
            this.newEntryText(args, grid);
            // 新增下级任务
        } else if (StringUtils.equals("inserttaskentry", key)) {
            this.newLowerEntryText(args, grid, selRows);
        } else if (StringUtils.equalsIgnoreCase("viewtaskdetail", key)) {
            doViewTaskDetail(selRows);
        } else if (StringUtils.equals("upgrade", key)) {
            doUpgrade(args, grid, selRows);
        } else if (StringUtils.equals("downgrade", key)) {
            doDowngrade(args, grid, selRows);
        } else if (StringUtils.equals("moveentryup", key)) {
            doMoveEntryUp(selRows);
        } else if (StringUtils.equals("moveentrydown", key)) {
            doMoveEntryDown(selRows);
        } else if (StringUtils.equals("deleteentry", key)) {
            beforeDeleteEntry(args);
        }

    }

    protected void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selectRowsIndex = grid.getSelectRows();

        for (int selectRowIndex : selectRowsIndex) {
            DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRowIndex);
            DynamicObject prechangetask = entry.getDynamicObject("prechangetask");
            if (prechangetask == null) {
                continue;
            }

            Set<Object> relationIds = getSameSourceTaskIds(prechangetask.getPkValue());

            QFilter[] qFilters = {new QFilter("relationtask", "in", relationIds)};
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", qFilters);

            if (tasks == null || tasks.length == 0) {
                continue;
            }

            this.getView().showTipNotification(ResManager.loadKDString("该任务已被个人计划引用，无法删除。",
                    "DeptPlanBillPlugin_105", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    private Set<Object> getSameSourceTaskIds(Object pkValue) {
        Set<Object> idSet = new HashSet<>(10);
        idSet.add(pkValue);
        DynamicObject preTask = BusinessDataServiceHelper.loadSingle(pkValue, MetaDataUtil.getEntityId(this.getAppId(), "task"));
        DynamicObject sourceTask = preTask.getDynamicObject("sourcetask");
        if (sourceTask != null) {
            idSet.add(sourceTask.getPkValue());

            QFilter qFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            qFilter.and(new QFilter("id", "!=", pkValue));
            DynamicObject[] relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", new QFilter[]{qFilter});
            for (DynamicObject task : relationTasks) {
                idSet.add(task.getPkValue());
            }
        }
        return idSet;
    }

    protected void doMoveEntryDown(int[] selRows) {
        if (null != selRows && selRows.length != 0) {
            if (!TreeEntryUtils.isAllowMoveDown(this.getModel(), selRows, "taskentity")) {
                return;
            }

            final int pIndex = getParentRowIndex(selRows[0]);
            final int bIndex = getYoungerBrotherIndex(selRows[0]);
            this.getPageCache().put("parentIndex", String.valueOf(pIndex));
            this.getPageCache().put("brotherIndex", String.valueOf(bIndex));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需移动的数据。",
                    "DeptPlanBillPlugin_25", "pccs-placs-formplugin", new Object[0]));
        }
    }

}
