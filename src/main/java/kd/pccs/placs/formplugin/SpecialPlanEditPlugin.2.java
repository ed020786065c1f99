package kd.pccs.placs.formplugin;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.PlanEntryUtil;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

import org.jetbrains.annotations.NotNull;

/*
 * 特殊计划单据
 */
public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {


    private static final Long MAJORPLANID = 1102888764654624768L;


    /**
     * 绑定数据
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        setBaseInfoCollapse();
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), this.getModel());
        hideLevelNum("taskentity");

        Object transactionType = this.getModel().getValue("transactiontype", 0);
        hideResultdocapByTransactionType(transactionType);

        DynamicObject preChangePlan = (DynamicObject)this.getModel().getValue("prechangeplan");
        if(preChangePlan != null){
            this.getView().setEnable(false,"assigner");
        }
        updateImportTask();

        checkExceedMaster();

        setTransactionEntryEnable(0);
        setMajorTypeFilter();

    }

    protected void setBaseInfoCollapse() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = (formShowParameter.getCustomParam("iscopy") != null);
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!OperationStatus.VIEW.equals(status) && !isCopy
                && StringUtils.endsWithIgnoreCase("A", billStatus)) {
            Container baseinfo = (Container) getControl("fs_baseinfo");
            baseinfo.setCollapse(false);
        } else {
            Container baseinfo = (Container) getControl("fs_baseinfo");
            baseinfo.setCollapse(true);
        }
    }

    /**
     * 判断专项任务是否超出对应主项任务时间，提示超出行号
     */
    private void checkExceedMaster() {
        DynamicObjectCollection tasks = (DynamicObjectCollection) getModel().getEntryEntity("taskentity");
        Map<String, DynamicObject> masterTaskRef = new HashMap<>(16);
        List<Integer> outOfRangeRowList = new ArrayList<>(10);

        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = (DynamicObject) tasks.get(i);

            // 主任务则缓存
            if (task.getDynamicObject("relationtask") != null) {
                masterTaskRef.put(task.getPkValue().toString(), task);
            } else {
                long pid = task.getLong("pid");
                if (pid == 0L) {
                    continue;
                }

                if (masterTaskRef.containsKey(Long.toString(pid))) {
                    // 专项任务时间是否超出对应主项计划区间
                    DynamicObject masterParent = masterTaskRef.get(Long.toString(pid));
                    Date planstarttime = task.getDate("planstarttime");
                    Date planendtime = task.getDate("planendtime");
                    if (planstarttime != null && planstarttime.before(masterParent.getDate("planstarttime"))) {
                        // 前移 - 行号

                        outOfRangeRowList.add(i + 1);

                    } else if (planendtime != null && planendtime.after(masterParent.getDate("planendtime"))) {
                        // 后移 - 行号

                        outOfRangeRowList.add(i + 1);
                    }
                }
            }
        }
        if (outOfRangeRowList.size() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行专项任务时间超出对应主项任务时间，请调整。", "SpecialPlanEditPlugin_52", "pccs-placs-formplugin", new Object[0]), outOfRangeRowList.toString()));
        }
    }



    public void beforePropertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        DynamicObject masterPlan = (DynamicObject) this.getModel().getValue("masterplan");
        if(masterPlan == null && !key.equals("masterplan")){
            this.getView().showErrorNotification(ResManager.loadKDStringExt("请先选择主项计划。", "SpecialPlanEditPlugin_4", "pccs-placs-formplugin", new Object[0]));
            return;
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        ChangeData changeSet = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        int curIndex = changeSet.getRowIndex();

        switch (key) {
            case "masterplan":
                DynamicObject masterPlan = (DynamicObject) changeSet.getNewValue();
                DynamicObject project = masterPlan.getDynamicObject("project");

                model.setValue("project", project);
                checkExistMajortype();
                model.setValue("majortype", null);
                model.setValue("billname", null);
                model.setValue("relatedmastertask", null);
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
                break;
            case "majortype": {
                if (checkExistSamePlan()) {
                    return;
                }
                model.setValue("billname", createSpecialPlanName());
                model.deleteEntryData("taskentity");
                DynamicObject majorType = (DynamicObject) changeSet.getNewValue();
                boolean isAdjust = isAdjust(null);
                if (!isAdjust) {
                    // 查找已发布的同类专项计划作为变更前计划
                    List<QFilter> qFilters = getPreChangePlanFilters(model);
                    DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "", qFilters.toArray(new QFilter[qFilters.size()]));
                    if (specialObj != null) {
                        model.setValue("prechangeplan", specialObj);
                        this.getView().setVisible(Boolean.FALSE, new String[]{"generatefromtpl"});
                    } else {
                        model.setValue("prechangeplan", null);
                        this.getView().setVisible(Boolean.TRUE, new String[]{"generatefromtpl"});
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"generatefromtpl"});
                }
                if (majorType != null) {
                    settingTaskEntryData(majorType);
                }
                break;
            }
            case "pretask":
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                Object newValue = changeSet.getNewValue();
                if (newValue == null){
                    this.getModel().setValue("logical",null,curIndex);
                }
                break;
            case "logical":
                ctrlV2Enum(curIndex);
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "aimfinishtime":
                try {
                    checkInputTime("aimfinishtime", curIndex);
                } catch (Exception ex) {
                    Date oldValue = (Date) changeSet.getOldValue();
                    model.setValue("aimfinishtime", oldValue, curIndex);
                    this.getView().showTipNotification(ex.getMessage());
                }
                calculateCompleteTimeDeviation(curIndex);
                settingParentPlanTime("aimfinishtime", curIndex);
                break;
            case "planstarttime":
                try {
                    String startLogical = (String) model.getValue("logical", curIndex);
                    if (startLogical != null && !startLogical.isEmpty()) {
                        if(StringUtils.equals(LogicalEnum.START_START.getValue(),startLogical) || StringUtils.equals(LogicalEnum.FINISH_START.getValue(),startLogical)){
                            settingParentPlanTime("planstarttime", curIndex);
                            calculatePlanEndTimeByAbusoluteDuration(curIndex);
                        }else {
                            checkInputTime("planstarttime",curIndex);
                            settingParentPlanTime("planstarttime", curIndex);
                            calculateAbusoluteDuration(curIndex);
                        }
                    }else {
                        settingParentPlanTime("planstarttime", curIndex);
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                } catch (Exception ex) {
                    Date oldValue = (Date) changeSet.getOldValue();
                    if (oldValue != null) {
                        if(checkMainPlanTaskTime(curIndex,oldValue)) {
                            model.setValue("planstarttime", oldValue, curIndex);
                        }
                    } else {
                        model.beginInit();
                        model.setValue("planstarttime", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("planstarttime", curIndex);
                    }
                    this.getView().showTipNotification(ex.getMessage());
                }
                calculateOtherTaskTime(curIndex);
                break;
            case "planendtime":
                String endLogical = (String) model.getValue("logical", curIndex);
                if (endLogical != null && !endLogical.isEmpty()) {
                    if(!StringUtils.equals(LogicalEnum.START_START.getValue(),endLogical) && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(),endLogical)){
                        calculatePlanStartTimeByAbusoluteDuration(curIndex);
                    }else {
                        try {
                            checkInputTime("planendtime",curIndex);
                            settingParentPlanTime("planendtime", curIndex);
                        } catch (Exception ex) {
                            Date oldValue = (Date) changeSet.getOldValue();
                            if (oldValue != null) {
                                if(checkMainPlanTaskTime(curIndex,oldValue)) {
                                    model.setValue("planendtime", oldValue, curIndex);
                                }
                            } else {
                                model.beginInit();
                                model.setValue("planendtime", oldValue, curIndex);
                                model.endInit();
                                this.getView().updateView("planendtime", curIndex);
                            }
                            this.getView().showTipNotification(ex.getMessage());
                        }
                        calculateAbusoluteDuration(curIndex);
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }else {

                    try {
                        checkInputTime("planendtime",curIndex);
                        settingParentPlanTime("planendtime", curIndex);
                    } catch (Exception ex) {
                        Date oldValue = (Date) changeSet.getOldValue();
                        if (oldValue != null) {
                            if(checkMainPlanTaskTime(curIndex,oldValue)) {
                                model.setValue("planendtime", oldValue, curIndex);
                            }
                        } else {
                            model.beginInit();
                            model.setValue("planendtime", oldValue, curIndex);
                            model.endInit();
                            this.getView().updateView("planendtime", curIndex);
                        }
                        this.getView().showTipNotification(ex.getMessage());
                    }
                    calculateAbusoluteDuration(curIndex);
                    calculatePlanEndTimeByAbusoluteDuration(curIndex);
                }
                calculateCompleteTimeDeviation(curIndex);
                calculateOtherTaskTime(curIndex);
                calculateAimFinishTime(curIndex);
                break;
            case "absoluteduration":
                String absLogical = (String) model.getValue("logical", curIndex);
                try {
                    if (absLogical != null && !absLogical.isEmpty()) {
                        if(StringUtils.equals(LogicalEnum.START_START.getValue(),absLogical) || StringUtils.equals(LogicalEnum.FINISH_START.getValue(),absLogical)){
                            calculatePlanEndTimeByAbusoluteDuration(curIndex);
                        }else {
                            calculatePlanStartTimeByAbusoluteDuration(curIndex);
                        }
                        break;

                    }else {
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }catch (Exception ex) {
                    Object oldValue = changeSet.getOldValue();
                    if (oldValue != null) {
                        model.setValue("absoluteduration", oldValue, curIndex);
                    } else {
                        model.beginInit();
                        model.setValue("absoluteduration", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("absoluteduration", curIndex);
                    }
                    this.getView().showTipNotification(ex.getMessage());
                }
                break;
            case "relativeduration":
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "multicooperationperson":
                checkResponsiblePerson("multicooperationperson", curIndex);
                break;
            case "responsibleperson":
                checkResponsiblePerson("responsibleperson", curIndex);
                break;
            case "transactiontype":

                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
                Object trans = model.getValue("transactiontype", entryCurrentRowIndex);

                boolean deleteEntry = true;
                if (null != trans) {
                    DynamicObjectCollection transactionType = (DynamicObjectCollection)trans;
                    for (DynamicObject tx : transactionType) {
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(),"transactiontype"));
                        if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                            deleteEntry = false;
                        }
                    }
                }

                if (deleteEntry) {
                    model.deleteEntryData("taskresultdocentry");
                }

                setTransactionEntryEnable(entryCurrentRowIndex);

                break;
            case "relatedmastertask":
                Object relatedmastertaskId = this.getModel().getValue("relatedmastertask_id");

                if(checkExistSamePlan()){
                    this.getModel().setValue("relatedmastertask",changeSet.getOldValue());
                    return;
                }

                DynamicObject relatedmastertask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"task"),"majortype",new QFilter[]{new QFilter("id", "=", relatedmastertaskId)});
                getModel().setValue("majortype",null);

                if(relatedmastertask != null){
                    Object majortype = relatedmastertask.get("majortype");
                    if(majortype == null){
                        majortype = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),"id",new QFilter[]{new QFilter("id", "=", MAJORPLANID)});
                    }
                    getModel().setValue("majortype",majortype);
                }
                model.setValue("billname",createSpecialPlanName());

                break;

            default:
                break;
        }
    }

    @NotNull
    protected List<QFilter> getPreChangePlanFilters(IDataModel model) {
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObject majorType = this.getModel().getDataEntity().getDynamicObject("majortype");
        DynamicObject project = (DynamicObject) model.getValue("project");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter majorTypeFilter = new QFilter("majortype", "=", majorType != null ? majorType.getPkValue() : null);
        QFilter statusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());

        DynamicObject relatedMasterTask = this.getModel().getDataEntity().getDynamicObject("relatedmastertask");
        QFilter preRelatedMasterTaskFilter = null;

        if (relatedMasterTask != null) {
            relatedMasterTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"task"), "prechangetask,sourcetask", new QFilter[]{new QFilter("id", "=", relatedMasterTask.getLong("id"))});
            if (relatedMasterTask != null) {
                DynamicObject sourceTask = relatedMasterTask.getDynamicObject("sourcetask");
                // 原任务要取源任务下所有的专项
                if (sourceTask != null) {
                    Set<Long> taskIdSet = new HashSet<>(16);
                    DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(getAppId(),"task"), "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue())});
                    for (DynamicObject sameSourceTask : sameSourceTaskCol) {
                        taskIdSet.add(sameSourceTask.getLong("id"));
                    }
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "in", taskIdSet);
                } else {
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", relatedMasterTask.getPkValue());
                }
            }
        } else {
            preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", 0L);
        }

        qFilters.add(projectFilter);
        qFilters.add(majorTypeFilter);
        qFilters.add(statusFilter);
        qFilters.add(preRelatedMasterTaskFilter);
        return qFilters;
    }




}
