package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    private void deleteTaskEntry(BeforeDoOperationEventArgs args){
        //判断选中行是否有子行，有子行时提示将一并删除子任务
        args.setCancel(true);
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        if (null != selRows && selRows.length > 0) {
            boolean hasSub = false;
            for (int i = 0; i < selRows.length; i++) {
                boolean isLeaf = (Boolean) getModel().getValue("isleaf", selRows[i]);
                if(!isLeaf) {
                    hasSub = true;
                    break;
                }
            }
            if(!hasSub) {
                this.getView().showConfirm(ResManager.loadKDString("确认删除？", "SpecialPlanEditPlugin_11", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTaskConfirm"));
            }else {
                this.getView().showConfirm(ResManager.loadKDString("删除该任务的同时将删除子任务，是否继续？", "SpecialPlanEditPlugin_70", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTaskConfirm"));
            }
        }else {
            this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "SpecialPlanEditPlugin_69", "pccs-placs-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        TreeEntryGrid grid= (TreeEntryGrid)this.getControl("taskentity");
        switch (key) {
            case "newtaskentry":
                settingTreeStructureAfterNew();
                rebuildTreeStructure();
                break;
            case "inserttaskentry":
                settingTreeStructureAfterNew();
                //插行后，需要重建树结构
                rebuildTreeStructure();
                break;
            case "viewtaskdetail":
                viewTaskDetailOperation(grid);
                break;
            case "batchmodify":
                batchModifyOperation(grid);
                //操作后重建树结构
                rebuildTreeStructure();
                break;
            case "upgrade":
                //升级后重建树结构
                rebuildTreeStructure();
                //重新刷新下单据体的结构顺序
                this.getView().updateView("taskentity");
                break;
            case "exportmodel":
                PlanTaskImpAndExpUtil util = getUtil();
                util.exportCommonModel(this.getView(),true);
                break;
            case "importtask":
                if(((Long)this.getModel().getDataEntity().get("id")).longValue() == 0){
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "SpecialPlanEditPlugin_9", "pccs-placs-formplugin", new Object[0]));
                }
                Object masterPlan = this.getModel().getValue("masterplan");
                if(masterPlan == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择主项计划。", "SpecialPlanEditPlugin_4", "pccs-placs-formplugin", new Object[0]));
                }
                this.getView().showConfirm(ResManager.loadKDString("导入任务清单后，将更新现有专项任务。是否继续？", "SpecialPlanEditPlugin_71", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importtask"));
                break;
            case "audit":
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().updateView("assigner");
                break;
            case "proimptask":
                break;
        }
    }

    protected PlanTaskImpAndExpUtil getUtil(){
        return new PlanTaskImpAndExpUtil(this.getView());
    }

    protected void checkResponsiblePerson(String operateKey,int rowIndex){
        DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("taskentity", rowIndex);
        DynamicObject responsiblePerson = row.getDynamicObject("responsibleperson");
        DynamicObjectCollection cooperationPerson = row.getDynamicObjectCollection("multicooperationperson");
        MultiCooperationPersonUtils.hostAndCoMustBeDiffer(responsiblePerson, cooperationPerson);
        if(null != responsiblePerson && "responsibleperson".equalsIgnoreCase(operateKey)){
            long orgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(responsiblePerson.getPkValue().toString()));
            getModel().setValue("responsibledept", orgId, rowIndex);
        }else if(null != cooperationPerson && "multicooperationperson".equalsIgnoreCase(operateKey)){
            MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooperationPerson,getModel(),rowIndex);
        }
    }

    protected void batchModifyOperation(TreeEntryGrid grid) {
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中行。", "SpecialPlanEditPlugin_14", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        //判断是否是引用的内容，是引用的内容不修改
        List<Integer> relationIndexList = new ArrayList<>(10);
        for (int i = 0; i < selRows.length; i++) {
            Object value = getModel().getValue("relationtask", selRows[i]);
            if(null != value) relationIndexList.add((selRows[i]+1));
        }
        if(!relationIndexList.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行属于引入的内容，不能修改。", "SpecialPlanEditPlugin_45", "pccs-placs-formplugin", new Object[0]),relationIndexList.toString()));
            return;
        }
        Map<String, Object> map = new HashMap(16);
        map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "batchmodify"));
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setAppId(this.getAppId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "batchmodify"));
        this.getView().showForm(parameter);
    }

    //逻辑关系+提前时间计算
    protected void calculatePlanStartTimeByPreTaskAndLogical(int rowIndex){
        IDataModel model = getModel();
        DynamicObject preTask = (DynamicObject) getModel().getValue("pretask", rowIndex);
        if(preTask == null)
            return;
        String logical = (String)model.getValue("logical", rowIndex);
        if(logical == null)
            return;
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        for(int row = 0;row < tasks.size();row ++){
            DynamicObject task = (DynamicObject) tasks.get(row);
            if (task.getPkValue().equals(preTask.getPkValue())) {
                preTask = task;
                break;
            }
        }
        DynamicObject project = (DynamicObject) model.getValue("project" );
        BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration" );
        if(StringUtils.equals(LogicalEnum.START_START.getValue(),logical)) {
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if(preTaskPlanStartTime == null)
                return;
            if(project == null) {
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime,
                        relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex,planStartTime)) {
                    model.setValue("planstarttime", planStartTime, rowIndex);
                }
            }
        } else if(StringUtils.equals(LogicalEnum.FINISH_START.getValue(),logical)) {
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if(preTaskPlanEndTime == null)
                return;
            if(project == null) {
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime,
                        relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex,planStartTime)) {
                    model.setValue("planstarttime", planStartTime, rowIndex);
                }
            }
        } else if(StringUtils.equals(LogicalEnum.START_FINISH.getValue(),logical)) {
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if(preTaskPlanStartTime == null)
                return;
            if(project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime,
                        relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex,planEndTime)) {
                    model.setValue("planendtime", planEndTime, rowIndex);
                }
            }
        } else if(StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(),logical)) {
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if(preTaskPlanEndTime == null)
                return;
            if(project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime,
                        relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex,planEndTime)) {
                    model.setValue("planendtime", planEndTime, rowIndex);
                }

            }
        }
    }

    /**
     * 校验专项任务的时间不超出所属主项任务的开始时间和完成时间
     */
    protected boolean checkMainPlanTaskTime(int curIndex,Date planStartTime) {
        if(planStartTime == null){
            return false;
        }
        String appId=getAppId();
        DynamicObject task = (DynamicObject) getModel().getEntryRowEntity("taskentity", curIndex);
        Object taskId = task.getPkValue();
        if(! QueryServiceHelper.exists(MetaDataUtil.getEntityId(appId, "task"), taskId)){
             SaveServiceHelper.save(new DynamicObject[]{task});
        }
        task = BusinessDataServiceHelper.loadSingle(taskId,MetaDataUtil.getEntityId(appId, "task"), "majortype");

        if(task.get("majortype") == null){
            throw new KDBizException(ResManager.loadKDString("请填写“专业类型”。", "SpecialPlanEditPlugin_72", "pccs-placs-formplugin", new Object[0]));
        }

       DynamicObject belongPlanType = BusinessDataServiceHelper.loadSingle(task.getDynamicObject("majortype").getPkValue(),MetaDataUtil.getEntityId(appId, "majortype"), "plantype");
        if(belongPlanType != null){
            String planType = belongPlanType.getString("plantype");
            if(StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(),planType)){
                DynamicObject sourceParentTask = TaskUtil.getNearestMainPlanParentTask(task, appId);
                DynamicObject relationTask = sourceParentTask.getDynamicObject("relationtask");
                if(relationTask != null){
                    Date sourceTaskPlanStartTime = sourceParentTask.getDate("planstarttime");
                    Date sourceTaskPlanEndTime = sourceParentTask.getDate("planendtime");
                    if(sourceTaskPlanStartTime != null && planStartTime.before(sourceTaskPlanStartTime)){
                        throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能早于主项任务的开始时间。", "SpecialPlanEditPlugin_73", "pccs-placs-formplugin", new Object[0]));
                    }
                    if(sourceTaskPlanEndTime != null && planStartTime.after(sourceTaskPlanEndTime)){
                        throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。", "SpecialPlanEditPlugin_74", "pccs-placs-formplugin", new Object[0]));
                    }
                }
            }
        }
        return true;
    }

    protected void settingPreTaskFilter(BeforeF7SelectEvent arg ){
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
        int selectIndex = getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject selectEntry = getModel().getEntryRowEntity("taskentity", selectIndex);
        //过滤掉当前行、以当前行为前置任务的行、空行和非叶子任务行
        Set<Object> taskIds = taskEntries.stream()
               .filter(entry -> !StringUtils.isEmpty(entry.getString("name")) && !entry.getPkValue().equals(selectEntry.getPkValue())
                       && entry.getBoolean("isleaf")
                       && (entry.getDynamicObject("pretask") == null || entry.getDynamicObject("pretask") != null &&
                       !entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())))
            .map(DataEntityBase::getPkValue)
            .collect(Collectors.toSet());
        //获取该任务下级依赖行
        Set<Object> excludeTaskIds = new HashSet<>();
        getPreTaskLinkSet(taskEntries,selectEntry,excludeTaskIds);
        //校验下级任务是否存在
        checkExistChildren(excludeTaskIds);
        //剔除不可选的任务
        taskIds.removeAll(excludeTaskIds);
        QFilter filter = new QFilter("id", "in", taskIds);
        arg.getCustomQFilters().add(filter);
    }


    protected void settingPreTaskFilter(ListShowParameter param ){
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
        int selectIndex = getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject selectEntry = getModel().getEntryRowEntity("taskentity", selectIndex);
        //过滤掉当前行、以当前行为前置任务的行、空行和非叶子任务行
        Set<Object> taskIds = taskEntries.stream()
               .filter(entry -> !StringUtils.isEmpty(entry.getString("name")) && !entry.getPkValue().equals(selectEntry.getPkValue())
                       && entry.getBoolean("isleaf")
                       && (entry.getDynamicObject("pretask") == null || entry.getDynamicObject("pretask") != null && !entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())))
            .map(DataEntityBase::getPkValue)
            .collect(Collectors.toSet());
        //获取该任务下级依赖行
        Set<Object> excludeTaskIds = new HashSet<>();
        getPreTaskLinkSet(taskEntries,selectEntry,excludeTaskIds);
        //校验下级任务是否存在
        checkExistChildren(excludeTaskIds);
        //剔除不可选的任务
        taskIds.removeAll(excludeTaskIds);
        QFilter filter = new QFilter("id", "in", taskIds);
        ListFilterParameter parameter = param.getListFilterParameter();
        parameter.setFilter(filter);
        parameter.setOrderBy("taskseq");
    }

    //获取依赖自身的任务行
    protected void getPreTaskLinkSet(DynamicObjectCollection taskEntries,DynamicObject selectEntry,Set<Object> taskSet){
        long count = taskEntries.stream().filter(entry -> entry.getDynamicObject("pretask") != null
                && entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())).count();
        if(count == 0) return;
        for(DynamicObject task : taskEntries) {
            if(selectEntry.getPkValue().equals(task.getPkValue()))
                continue;
            DynamicObject preTask = task.getDynamicObject("pretask");
            if(preTask != null && selectEntry.getPkValue().equals(preTask.getPkValue())) {
                taskSet.add(task.getPkValue());
                getPreTaskLinkSet(taskEntries,task,taskSet);
            }
        }
    }

    protected void downgradeOperation(int[] selRows){
        if(selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。", "SpecialPlanEditPlugin_75", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        int  curIndex = selRows[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject task = entries.get(curIndex);
        DynamicObject preTask = task.getDynamicObject("pretask");
        //如果当前选中行有前置任务，则提示并终止操作
        if(preTask != null) {
            throw new KDBizException(ResManager.loadKDString("选中任务存在前置任务，不能降级。", "SpecialPlanEditPlugin_76", "pccs-placs-formplugin", new Object[0]));
        }
        TreeEntryUtils.downgradeRow(this.getView(),getModel(),selRows, MetaDataUtil.getEntityId(this.getAppId(), "specialplan"),getAppId());
        DynamicObject  row = (DynamicObject) getModel().getEntryRowEntity("taskentity", curIndex);
        //如果开始时间不为空，则需要向上逐级更新
        if(null !=  row.getDate("planstarttime")){
            settingParentPlanTime("planstarttime",curIndex);
        }
        //如果结束时间不为空，则需要向上逐级更新
        if(null !=  row.getDate("planendtime")){
            settingParentPlanTime("planendtime",curIndex);
        }
        //如果时点要求不为空，则需要向上逐级更新
        if(null !=  row.getDate("aimfinishtime")){
            settingParentPlanTime("aimfinishtime",curIndex);
        }

    }


}
