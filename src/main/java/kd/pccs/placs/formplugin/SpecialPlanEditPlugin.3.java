package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener,HyperLinkClickListener {


    /**
     * 检查是否有同一个专业下的专项计划
     *
     * @return 未选择主项计划或存在同一个专业下的专项计划时返回 true
     */
    protected boolean checkExistSamePlan() {
        DynamicObject masterPlanObj = (DynamicObject) getModel().getValue("masterplan");
        if (masterPlanObj == null) {
            getView().showErrorNotification(ResManager.loadKDStringExt("请先选择主项计划。","SpecialPlanEditPlugin_4","pccs-placs-formplugin",new Object[0]));
            return true;
        }
        Long majorTypeId = getModel().getDataEntity().getLong("majortype_id");
        if (majorTypeId == 0L) {
            return false;
        }
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(masterPlanObj.getPkValue(), MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        DynamicObject masterPreChangePlan = masterPlan.getDynamicObject("prechangeplan");

        QFilter majorTypeFilter = new QFilter("majortype", "=", majorTypeId);
        QFilter masterPlanFilter = null;

        // 检查待审批的专项计划，是否存在同一个专业的
        if (masterPreChangePlan != null) {
            masterPlanFilter = new QFilter("masterplan", "=", masterPreChangePlan.getPkValue());
            String[] planStatusArr = {PlanEnum.CREATEING.getValue(), PlanEnum.CHECKING.getValue()};
            QFilter planStatusFilter = new QFilter("planstatus", "in", planStatusArr);

            QFilter preRelatedMasterTaskFilter = null;
            DynamicObject relatedMasterTask = getModel().getDataEntity().getDynamicObject("relatedmastertask");
            if (relatedMasterTask != null) {
                Long RelatedMasterTaskId = relatedMasterTask.getLong("id");
                DynamicObject preRelatedMasterTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),  "task"),
                        "prechangetask",
                        new QFilter[]{new QFilter("id", "=", RelatedMasterTaskId)});
                if (preRelatedMasterTask != null) {
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", preRelatedMasterTask.getPkValue());
                }
            }

            List<QFilter> unPublishedFilterList = new ArrayList<>(10);
            unPublishedFilterList.add(masterPlanFilter);
            unPublishedFilterList.add(majorTypeFilter);
            unPublishedFilterList.add(planStatusFilter);
            unPublishedFilterList.add(preRelatedMasterTaskFilter);
            modifyUnPublishedFilterList(unPublishedFilterList);

            // 存在同一个专业的未发布专项计划
            DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(
                    MetaDataUtil.getEntityId(getAppId(),"specialplan"),
                    "billname",
                    unPublishedFilterList.toArray(new QFilter[unPublishedFilterList.size()]));

            if (specialObj != null) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("请先审核旧版本下的专项计划“%s”，然后在新版本下创建该专业类型的专项计划。",
                                "SpecialPlanEditPlugin_66",
                                "pccs-placs-formplugin",
                                new Object[0]), specialObj.getString("billname")));
                return true;
            }
        }

        masterPlanFilter = new QFilter("masterplan", "=", masterPlan.getPkValue());
        Long relatedMasterTaskId = (Long) getModel().getValue("relatedmastertask_id");
        QFilter relatedMasterTaskFilter = new QFilter("relatedmastertask", "=", relatedMasterTaskId);
        // 检查已发布的专项计划，是否存在同一个专业的
        List<QFilter> oldPlanFilterList = new ArrayList<>(10);
        oldPlanFilterList.add(majorTypeFilter);
        oldPlanFilterList.add(masterPlanFilter);
        oldPlanFilterList.add(relatedMasterTaskFilter);
        modifyOldPlanFilterList(oldPlanFilterList);

        DynamicObject[] existedObj = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(),"specialplan"),
                "version",
                oldPlanFilterList.toArray(new QFilter[oldPlanFilterList.size()]));
        // 存在同一个专业的专项计划
        if (existedObj != null && existedObj.length == 1) {
            if (!StringUtils.equals(existedObj[0].getPkValue().toString(), getModel().getDataEntity().getPkValue().toString())) {
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在，不允许重复创建。",
                        "SpecialPlanEditPlugin_6",
                        "pccs-placs-formplugin",
                        new Object[0]));
                return true;
            }
        } else if (existedObj != null && existedObj.length > 1) {
            // 查到多条时，只要其中包含当前单据本身就不提示
            String curPk = getModel().getDataEntity().getPkValue().toString();
            boolean isHasSelf = false;
            for (DynamicObject obj : existedObj) {
                if (StringUtils.equals(obj.getPkValue().toString(), curPk)) {
                    isHasSelf = true;
                }
            }
            if (!isHasSelf) {
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在，不允许重复创建。",
                        "SpecialPlanEditPlugin_6",
                        "pccs-placs-formplugin",
                        new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * 检查已发布的专项计划存在同一个专业的时候，可以添加额外的过滤条件
     *
     * @param oldPlanFilterList 过滤条件
     */
    protected void modifyOldPlanFilterList(List oldPlanFilterList) {
    }

    /**
     * 检查待审批的专项计划，存在同一个专业的时候，可以添加额外的过滤条件
     *
     * @param unPublishedFilterList 过滤条件
     */
    protected void modifyUnPublishedFilterList(List unPublishedFilterList) {
    }

    /**
     * 自动设置目标完成时间
     *
     * @param curIndex 当前行号
     */
    protected void calculateAimFinishTime(int curIndex) {
        // 当目标完成时间为空时，设置为计划完成时间
        Date aimFinishTime = (Date) getModel().getValue("aimfinishtime", curIndex);
        Date planEndTime = (Date) getModel().getValue("planendtime", curIndex);
        if (aimFinishTime == null && planEndTime != null) {
            getModel().setValue("aimfinishtime", planEndTime, curIndex);
        }
    }

    /**
     * 将前置关系的中文文本转为枚举值
     *
     * @param row 行号
     */
    protected void ctrlV2Enum(int row) {

        String logical = (String) getModel().getValue("logical", row);
        if (logical == null) {
            return;
        }
        switch (logical.trim()) {
            case "开始-完成":
                getModel().setValue("logical", LogicalEnum.START_FINISH.getValue(), row);
                break;
            case "完成-完成":
                getModel().setValue("logical", LogicalEnum.FINISH_FINISH.getValue(), row);
                break;
            case "开始-开始":
                getModel().setValue("logical", LogicalEnum.START_START.getValue(), row);
                break;
            case "完成-开始":
                getModel().setValue("logical", LogicalEnum.FINISH_START.getValue(), row);
                break;
            default:
                break;
        }

    }

    /**
     * 计算其他任务的时间
     *
     * @param curIndex 当前行号
     */
    protected void calculateOtherTaskTime(int curIndex) {
        DynamicObject curTask = ((DynamicObject) getModel().getEntryRowEntity(
                "taskentity",
                curIndex));
        DynamicObjectCollection tasks = (DynamicObjectCollection) getModel().getEntryEntity("taskentity");
        IDataModel model = getModel();

        Object curPk = curTask.getPkValue();
        if (curPk == null) {
            return;
        }

        Date preTaskPlanStartTime = curTask.getDate("planstarttime");
        Date preTaskPlanEndTime = curTask.getDate("planendtime");

        for (int rowIndex = 0; rowIndex < tasks.size(); rowIndex++) {
            DynamicObject task = (DynamicObject) tasks.get(rowIndex);
            DynamicObject preTask = task.getDynamicObject("pretask");
            // 只修改与当前行有前置任务关系的行
            if (preTask != null && curPk.equals(preTask.getPkValue())) {
                String logical = (String) model.getValue("logical", rowIndex);
                if (logical != null) {
                    DynamicObject project = (DynamicObject) model.getValue("project");
                    BigDecimal relativeDuration= (BigDecimal) model.getValue("relativeduration",rowIndex);
                    if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
                        if (preTaskPlanStartTime != null) {
                            // 没有项目则按照日历日计算
                            if (project==null){
                                Date planStartTime=DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }else {
                                Date planStartTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }
                        }
                    } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
                        if (preTaskPlanEndTime != null) {
                            if (project==null){
                                Date planStartTime=DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }else {
                                Date planStartTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }
                        }
                    } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {

                        if (preTaskPlanStartTime != null) {
                            if (project==null){
                                Date planEndTime=DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }else {
                                Date planEndTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }
                        }
                    } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {
                        if (preTaskPlanEndTime != null) {
                            if (project==null){
                                Date planEndTime=DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }else {
                                Date planEndTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("showMasterPlanListCallBack".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                showMasterPlanList();
            } else {
                DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");
                getModel().setValue("masterplan", masterPlan);
                this.getView().updateView("masterplan");
            }
        } else if (callBackId.equals("deleteTaskConfirm")) {
            if (MessageBoxResult.Yes.equals(result)) {
                TreeEntryGrid grid = this.getControl("taskentity");
                int[] selRows = grid.getSelectRows();
                Set<Integer> selectRows=new HashSet<Integer>(10);
                for (int row : selRows) {
                    selectRows.add(row);
                    selectChildren(row, selectRows);
                }
                //勾选的行及其所有子级相关数据
                selRows = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                deleteTaskCheck(selRows);

                Set<String> deletepks=new HashSet<String>(10);
                for (int selectRow : selRows) {
                    DynamicObject entry = getModel().getEntryRowEntity("taskentity", selectRow);
                    String pkvalue = entry.getPkValue().toString();
                    deletepks.add(pkvalue);
                }
                deletePreTask(deletepks);
                getModel().deleteEntryRows("taskentity", selRows);
                getModel().updateCache();

                rebuildTreeStructure();
                this.getView().updateView("taskentity");
            }
        }else if("importtask".equalsIgnoreCase(callBackId)){
            if (MessageBoxResult.Yes.equals(result)){
                importTaskOperation();
            }
        }else if("newTaskConfirm".equalsIgnoreCase(callBackId)){
            TreeEntryGrid grid = this.getControl("taskentity");
            int[] selRows = grid.getSelectRows();
            if (MessageBoxResult.Yes.equals(result)) {
                Set<String> deletepks=new HashSet<String>(selRows.length);
                for (int selectRow : selRows) {
                    DynamicObject entry = getModel().getEntryRowEntity("taskentity", selectRow);
                    String pidPkValue = entry.getString("pid");
                    deletepks.add(pidPkValue);
                }
                deletePreTask(deletepks);
            } else {
                getModel().deleteEntryRows("taskentity", selRows);
            }
            getModel().updateCache();
            rebuildTreeStructure();
            this.getView().updateView("taskentity");
        }else if(StringUtils.equals("showSelectRelatedMasterTaskCallBack",callBackId)){
            if (MessageBoxResult.Yes.equals(result)) {
                getModel().setValue("relatedmastertask",null);
                this.getView().updateView("relatedmastertask");
                DynamicObject masterPlan = (DynamicObject)getModel().getDataEntity().getDynamicObject("masterplan");
                showSelectRelatedMasterTaskList(masterPlan);
            } else {
                DynamicObject relatedMasterTask = (DynamicObject) getModel().getValue("relatedmastertask");
                getModel().setValue("relatedmastertask", relatedMasterTask);
                this.getView().updateView("relatedmastertask");
            }
            this.getPageCache().remove("showRelatedTaskCache");
        }
    }

    protected void showSelectRelatedMasterTaskList(DynamicObject masterPlan) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("masterPlanId",masterPlan.getString("id"));
        showParameter.setCustomParam("specialPlanId",getModel().getDataEntity().getString("id"));
        showParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskentryf7"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCaption(ResManager.loadKDString("任务列表","SpecialPlanEditPlugin_37","pccs-placs-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(getCloseCallBackPluginName("thisplugin"), "relatedmastertask"));
        this.getView().showForm(showParameter);
    }

    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(), "taskimpdialog")));
        this.getView().showForm(importExcelFormParameter);
    }


    /**
     * 当前行选中，则查找并勾选下级的所有子级
     *
     * @param row 当前行
     */
    private void selectChildren(int row, Set<Integer> selectRows) {
        int count = getModel().getEntryRowCount("taskentity");
        String pid = getModel().getEntryRowEntity("taskentity", row).getPkValue().toString();
        for (int index = row + 1; index < count; index++) {
            DynamicObject task = getModel().getEntryRowEntity("taskentity", index);
            if (task.getString("pid").equals(pid)) {
                selectRows.add(index);
                selectChildren(index, selectRows);
            }
        }
    }

}
