package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * @description 专项计划编制表单插件
 */
public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener,RowClickEventListener, HyperLinkClickListener {

    /** 主项计划类型固定主键*/
    private static final Long MAJORPLANID = 1102888764654624768L;

    protected void deleteTaskCheck(int[] selectRowsIndex){
        for (int selectRowIndex : selectRowsIndex) {
            DynamicObject entry = (DynamicObject) getModel().getEntryRowEntity("taskentity", selectRowIndex);
            // 1、引入的关联主计划任务不能直接删除
            boolean isFromMaster = entry.getDynamicObject("relationtask") != null;
            if(isFromMaster){
                throw new KDBizException(ResManager.loadKDString("引入的主项任务不允许在专项计划中被删除。",
                        "SpecialPlanEditPlugin_61", "pccs-placs-formplugin", new Object[0]));
            }
            // 2、如果作为前置快照被更新情况，那么它的最新版本可能也被引入主计划中。另外判断该节点是不是被其他专项计划引入。
            DynamicObject prechangeTask = (DynamicObject)entry.getDynamicObject("prechangetask");
            if(prechangeTask != null){
                Set<Object> relationIds = getSameSourceTaskIds(prechangeTask.getPkValue());
                QFilter[] qFilters = {new QFilter("relationtask","in",relationIds)};
                DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),"task"), "id", qFilters);
                if(tasks != null && tasks.length != 0){
                    throw new KDBizException(ResManager.loadKDString("该任务已被其他计划引用，无法删除。",
                            "SpecialPlanEditPlugin_83", "pccs-placs-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 获取同源（主项计划）任务id
     */
    private Set<Object> getSameSourceTaskIds(Object pkValue){
        Set<Object> idSet = new HashSet<>();
        idSet.add(pkValue);
        // 同源专项中的最新
        DynamicObject preTask = BusinessDataServiceHelper.loadSingle(pkValue, MetaDataUtil.getEntityId(getAppId(), "task"));
        DynamicObject sourceTask = preTask.getDynamicObject("sourcetask");
        if(sourceTask != null){
            idSet.add(sourceTask.getPkValue());
            QFilter filter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            filter.and( new QFilter("id", "!=", pkValue));
            DynamicObject[] relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),"id",new QFilter[]{filter});
            for (DynamicObject task : relationTasks) {
                idSet.add(task.getPkValue());
            }
        }

        return idSet;
    }

    /**
     * 获取切换主项计划选单对象、设置过滤条件
     */
    protected void showMasterPlanList() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(
                MetaDataUtil.getEntityId(getAppId(), "masterplanf7"),
                false);

        setFilterToShowMasterPlanList(showListForm);

        getView().showForm(showListForm);
    }
    /**
     * 设置切换主项计划选单的过滤条件
     */
    protected void setFilterToShowMasterPlanList(ListShowParameter showListForm) {
        //设置相同组织
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if(org != null){
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            showListForm.getListFilterParameter().setFilter(orgFilter);
        }
        // 设置主项计划已发布的
        QFilter planStatusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        showListForm.getListFilterParameter().setFilter(planStatusFilter);
        // 设置为主项计划
        QFilter filter = new QFilter("plantype", "=" ,PlanTypeEnum.MAINPLAN.getValue());
        DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),
                "majortype"), "", new QFilter[] { filter });
        QFilter majorTypeFilter = new QFilter("majortype", "=",planType.getPkValue());
        showListForm.getListFilterParameter().setFilter(majorTypeFilter);
        addMasterPlanListFilter(showListForm);
        // 根据创建时间倒序
        showListForm.getListFilterParameter().setOrderBy("createtime desc");
        // 设置选单框弹出的关闭回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "switchMasterPlanCallBack");
        showListForm.setCloseCallBack(closeCallBack);
    }

    /**
     * 主项计划选单新增过滤
     */
    public void addMasterPlanListFilter(ListShowParameter showListForm) {
    }


    /**
     * 自动生成专项计划名称
     */
    protected String createSpecialPlanName() {
        // 主项计划
        DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");
        DynamicObject project = masterPlan.getDynamicObject("project");
        if (project == null) {
            return null;
        }
        // 主项类型
        DynamicObject majorType = (DynamicObject) this.getModel().getValue("majortype");
        if (majorType == null) {
            return null;
        }
        String majorTypeName = "";
        if (majorType != null) {
            majorTypeName = majorType.getString("plantypename");
        }
        //主项任务
        DynamicObject relatedmastertask = (DynamicObject)getModel().getDataEntity().getDynamicObject("relatedmastertask");
        String relatedMasterTaskName = "";
        if(relatedmastertask != null){
            relatedMasterTaskName = relatedmastertask.getString("name");
        }
        if(majorType == null && relatedmastertask == null){
            return null;
        }
        String projectName = project.getString("name");
        BigDecimal version = (BigDecimal)getModel().getValue("version");
        // 最终的布局文本用最大长度控制
        IDataEntityProperty billNameProperty = (IDataEntityProperty) this.getView().getModel().getDataEntityType()
                .findProperty("billname");
        int limitLength = ((TextProp) billNameProperty).getMaxLenth();
        String billName = String.format("%s%s%s%s", projectName, relatedMasterTaskName, majorTypeName , version.setScale(1, RoundingMode.HALF_UP));
        if (billName.length() > limitLength) {
            billName = billName.substring(0,limitLength);
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("计划名称超出了最大长度（50字符），已自动截取。",
                                    "SpecialPlanEditPlugin_84", "pccs-placs-formplugin", new Object[0]),limitLength));
        }
        return billName;
    }

    /**
     * 主项类型过滤--主项编制下-->是否有分录主项类型
     * 项目下专业类别属于默认专业类别才可以设置过滤
     */
    protected void setMajorTypeFilter() {
        //设置类型过滤：通用或与项目类别一致、已启用，主项类型排除默认专项计划类型
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if(project != null){
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), getProjectFormId(), getProjectKind());
            DynamicObject projectKind = (DynamicObject) project.getDynamicObject(getProjectKind());
            // 所属群组不是专业大类
            QFilter groupFilter = new QFilter("group", "=", 0l);
            if(projectKind != null){
                groupFilter.or(new QFilter("group", "=", projectKind.getPkValue()));
            }
            // 启用
            QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
            QFilter notDefaultSpecialPlanFilter = new QFilter("id", "!=", MAJORPLANID);
            BasedataEdit majorTypeCtrl = (BasedataEdit) this.getControl("majortype");
            majorTypeCtrl.setQFilter(groupFilter.and(enableFilter).and(notDefaultSpecialPlanFilter));
            BasedataEdit entrySpecType = (BasedataEdit) this.getControl("specialtype");
            entrySpecType.setQFilter(groupFilter.and(enableFilter));
        }
    }

    /**
     * 默认项目类别字段 group
     */
    protected String getProjectKind(){
        return "group";
    }

    /**
     * 专业类型校验
     **/
    protected void checkExistMajortype() {
        // 专项计划所属项目必须存在专业类型
        DynamicObject projectPlanObj = (DynamicObject)this.getModel().getValue("masterplan");
        DynamicObject project = projectPlanObj.getDynamicObject("project");
        project = BusinessDataServiceHelper.loadSingle(project.getString("id"), getProjectFormId(), getProjectKind());
        DynamicObject projectKind = project.getDynamicObject(getProjectKind());
        if (null != projectKind) {
            long kindId = projectKind.getLong("id");
            QFilter groupFilter = (new QFilter("group", "=", kindId)).or(new QFilter("group", "=", 0l));
            //设置查询主项类型标识的条件
            QFilter typeFilter=new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            DynamicObject[] majorType = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(
                    this.getAppId(), "majortype"), "id", new QFilter[]{groupFilter, enableFilter, typeFilter });
            if (majorType.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("此项目下无专业类型，无法建立专项计划。",
                        "SpecialPlanEditPlugin_62", "pccs-placs-formplugin", new Object[0]));
                return;
            }

        }
    }

    /**
     * 新增下级任务校验：选中的引入任务须为明细任务，且其下没有引入的子任务，才可以新增。
     */
    protected void checkCanInsertTaskEntry(int[] selectRows, BeforeDoOperationEventArgs args) {
        if(selectRows.length == 0){
            return;
        }

        int index = selectRows[0];
        DynamicObject entry = (DynamicObject) getModel().getEntryRowEntity("taskentity", index);
        DynamicObjectCollection taskEntries =getModel().getEntryEntity("taskentity");
        // 新增多节点，需要校验下第一个任务。
        if(taskEntries == null || taskEntries.isEmpty()){
            return;
        }
        String entryId = entry.getPkValue().toString();// 选中的引入任务。
        // 如果选中时候的引入任务是 非明细进度任务，那么需要提示用户(不管有没有子任务 或者等级有没有下降)
        DynamicObject relateTask = entry.getDynamicObject("relationtask");
        if(relateTask != null && !relateTask.getBoolean("isleaf")){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前节点在主项计划编制中为非明细节点，无法新增下级任务。",
                            "SpecialPlanEditPlugin_35", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 选中任务如果已有子任务，并且为引入任务，那么提示并取消新增。
        for (int i = index + 1; i < taskEntries.size(); i++) {
            String parentId = ((DynamicObject)taskEntries.get(i)).get("pid").toString();
            if (parentId != null && entryId.equals(parentId)) {
                if (((DynamicObject)taskEntries.get(i)).getDynamicObject("relationtask") != null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前节点在主项计划编制中为非明细节点，无法新增下级任务。",
                                    "SpecialPlanEditPlugin_35", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 拷贝任务相关文件
     */
    protected void copyTaskFile(DynamicObject relationTask,DynamicObject currentTask){
        // 获取成果文档entry
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "specialplan", "taskentity", "taskresultdocentry");
        // 获取任务参考文档
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "specialplan", "taskentity", "taskreferdocentry");
        ORM orm = ORM.create();
        // 成果文档
        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        if(!taskResultDocEntries.isEmpty()){
            DynamicObjectCollection  resultDocEntries = new DynamicObjectCollection();
            long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT,taskResultDocEntries.size());
            int resultDocEntryindex=0;
            for (DynamicObject resultDocEntry : taskResultDocEntries) {
                Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
                DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
                newResultDoc.set("id", resultDocEntryPk);
                newResultDoc.setParent(currentTask);
                newResultDoc.set("resultname", resultDocEntry.get("resultname"));
                newResultDoc.set("force", resultDocEntry.get("force"));
                newResultDoc.set("frequency", resultDocEntry.get("frequency"));
                newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
                resultDocEntries.add(newResultDoc);
            }
            currentTask.set("taskresultdocentry", resultDocEntries);
        }

        DynamicObjectCollection taskReferDocEntries = relationTask.getDynamicObjectCollection("taskreferdocentry");
        // 任务参考文档
        if(!taskReferDocEntries.isEmpty()){
            DynamicObjectCollection referDocEntries = new DynamicObjectCollection();
            long[] referDocEntryPks =  orm.genLongIds(referDocEntryDT,taskReferDocEntries.size());
            int taskReferDocIndex =0;
            for (DynamicObject referDocEntry : taskReferDocEntries) {
                Object referDocEntryPk = referDocEntryPks[taskReferDocIndex++];
                DynamicObject newReferDoc = new DynamicObject(referDocEntryDT);
                newReferDoc.setParent(currentTask);
                newReferDoc.set("id",referDocEntryPk);
                newReferDoc.set("referdocname", referDocEntry.get("referdocname"));
                DynamicObjectCollection doces = referDocEntry.getDynamicObjectCollection("attachment");
                if(doces != null && !doces.isEmpty()){
                    DynamicObjectCollection newDoces = new DynamicObjectCollection();
                    DynamicObjectType docDT = doces.getDynamicObjectType();
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        referDocEntry.getDataEntityType().getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
                        newDoc.set("fbasedataid",doc.getDynamicObject("fbasedataid"));
                        newDoces.add(newDoc);
                    }
                    newReferDoc.set("attachment",newDoces);
                }
                newReferDoc.set("description", referDocEntry.get("description"));
                referDocEntries.add(newReferDoc);
            }
            currentTask.set("taskreferdocentry", referDocEntries);
        }
    }

    /**
     * 判断主项计划版本是不是最新的
     */
    protected Boolean editionPlanLatest() {
        DynamicObject masterplanF7 = (DynamicObject) getModel().getValue("masterplan");
        if (masterplanF7 == null) {
            return false;
        }
        DynamicObject sourcePlan = masterplanF7.getDynamicObject("sourceplan");
        if (sourcePlan == null) {
            sourcePlan = masterplanF7;
        }
        QFilter qFilter = new QFilter("sourceplan", "=", sourcePlan.getPkValue());
        // 如果查询到两条，无论如何主项计划有版本，专项计划就得重新刷新
        DynamicObject[] allPlanBasedOn = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),"masterplan"),"planstatus", new QFilter[] { qFilter });
        DynamicObject newestMasterPlan = null;
        if (allPlanBasedOn.length > 0) {
            // 取已发布的主项计划
            for (DynamicObject editionPlan : allPlanBasedOn) {
                if (PlanEnum.PUBLISHED.getValue().equals(editionPlan.getString("planstatus"))) {
                    newestMasterPlan = editionPlan;
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 返回 当前专项计划的引入任务最新版本中 引入任务
     */
    protected Map<String, DynamicObject> checkRelationNewTasks(){
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("taskentity");
        for (DynamicObject entry : entryEntity) {
            // 引入任务映射
            if(entry.getDynamicObject("relationtask") == null){
                continue;
            }
            String relationTaskId = entry.getDynamicObject("relationtask").getPkValue().toString();
            DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId,MetaDataUtil.getDT(getAppId(),"task"));
            int percent = entry.getInt("percent");
            // 任务进度不为100%,才需要判断是否更新
            if(percent != 100 && relationTask != null && !relationTask.getBoolean("islatest")){
                DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
                if(sourceTask != null){
                    sourceTaskIdMap.put(sourceTask.getPkValue().toString(),relationTask.getPkValue().toString());
                }
            }
        }
        // 判断最新版本下的同源任务有哪些
        QFilter filter = new QFilter("sourcetask","in",sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList()));
        filter.and(new QFilter("islatest", "=",EnableEnum.ENABLE.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "task"),
                "sourcetask,taskseq,planstarttime,planendtime",
                new QFilter[]{filter});
        for (DynamicObject latest : latestTasks) {
            String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
            relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId),latest);
        }
        return relationNewTaskMap;
    }

    protected void checkExistChildren(Set<Object> taskSet){
        // 引入任务 映射
        HashSet<Object> introduceTask = new HashSet<>();

        DynamicObjectCollection allTask = (DynamicObjectCollection) this.getModel().getEntryEntity("taskentity");
        for (DynamicObject task : allTask) {
            if(null != task.get("relationtask")){
                introduceTask.add(task.getPkValue());
            }
        }
        for (DynamicObject task : allTask) {
            if(!"0".equals(task.get("pid").toString()) && null != task.get("pid")
                    && introduceTask.contains(task.get("pid"))){
                taskSet.add(task.get("pid"));
            }
        }
    }


    protected void verifyTaskIsPre(BeforeDoOperationEventArgs args){
        // 未选中行时取消新增；引入任务（relationtask）不做前置任务校验
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        if(null == selRows || selRows.length == 0){
            args.setCancel(true);
            return;
        }
        DynamicObject currentEntry = getModel().getEntryRowEntity("taskentity", selRows[0]);
        if(currentEntry.getDynamicObject("relationtask") != null){
            return;
        }
        DynamicObjectCollection taskEntrys = getModel().getEntryEntity("taskentity");
        //校验是否为前置任务
        Set<String> preTaskId = taskEntrys.stream().filter(task -> task.get("pretask") != null).
                map(task -> task.getDynamicObject("pretask").getPkValue().toString()).collect(Collectors.toSet());
        if(preTaskId.isEmpty()){
            return;
        }
        if(preTaskId.contains(currentEntry.getPkValue().toString())){
            getView().showConfirm(
                    ResManager.loadKDString("此任务作为其他任务的前置任务，若新增子级，会清除其他任务的前置任务关系，是否继续？",
                            "SpecialPlanEditPlugin_85", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("newTaskConfirm"));
        }
    }

}
