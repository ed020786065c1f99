package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.PlanEntryUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * 升级操作
     */
    protected void upgradeOperation(int[] selRows) {
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。", "SpecialPlanEditPlugin_77", "pccs-placs-formplugin"));
            return;
        }
        // 第几行被选中了
        int curIndex = selRows[0];
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        // 选择当前层级
        DynamicObject task = entries.get(curIndex);
        // 当前层级的前置任务
        DynamicObject preTask = task.getDynamicObject("pretask");
        if (preTask != null) {
            throw new KDBizException(ResManager.loadKDString("当前选中任务存在前置任务，无法升级。", "SpecialPlanEditPlugin_78", "pccs-placs-formplugin"));
        }
        // 选中层级的上级层级id
        String parentPk = task.getString("pid");
        // 选中层级上面的具体层级
        int parentIndex = curIndex - 1;
        // 遍历上面所有的层级id是否等于parentpk
        for (int index = parentIndex; index >= 0; index--) {
            DynamicObject entry = entries.get(index);
            // 如果等于 直接退出循环 选中层级上面的就是具体的这个层级
            if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
                parentIndex = index;
                break;
            }
        }
        // 获取关联的主项任务
        DynamicObject relateMasterTask = this.getModel().getDataEntity()
                .getDynamicObject("relatedmastertask");
        if (relateMasterTask != null && parentIndex >= 0) {
            Object value = this.getModel().getValue("relationtask", parentIndex);
            // 如果选中任务升级后的上级任务是与主项任务关联则提示
            if (value != null) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("上级节点已关联主项任务，不允许升级。", "SpecialPlanEditPlugin_79", "pccs-placs-formplugin"));
                return;
            }
        }
        TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(this.getAppId(), "specialplan"), getAppId());

        // 根据子节点更新上级节点时间
        settingTimeByChildren(parentIndex);
    }

    /**
     * 查看任务详情
     */
    protected void viewTaskDetailOperation(TreeEntryGrid grid) {
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。", "SpecialPlanEditPlugin_80", "pccs-placs-formplugin"));
            return;
        }
        if (selRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。", "SpecialPlanEditPlugin_81", "pccs-placs-formplugin"));
            return;
        }
        int rowIndex = selRows[0];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        DynamicObject task = entryEntity.get(rowIndex);
        Map<String, Object> paramMap = new HashMap<>(16);
        if (task != null) {
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"), task.getPkValue());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "SpecialPlanEditPlugin_63", "pccs-placs-formplugin"));
                return;
            }
            paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            DynamicObject relationTask = task.getDynamicObject("relationtask");
            if (relationTask == null) {
                paramMap.put("pkId", task.getPkValue().toString());
            } else {
                paramMap.put("pkId", relationTask.getPkValue().toString());
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 将主计划前端选择部分任务的详细行
     * 填充到专项计划中
     */
    protected void convertMasterEntryToSpecialEntry(DynamicObjectCollection masterTaskEntries) {
        if (masterTaskEntries == null || masterTaskEntries.isEmpty()) {
            return;
        }
        Object[] pks = masterTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
        if (pks.length == 0) {
            return;
        }
        Set<Object> masterTaskIdSet = masterTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // 加载主项任务
        DynamicObject[] tasksFromMasterPlan = BusinessDataServiceHelper.load(pks, MetaDataUtil.getDT(this.getAppId(), "task"));
        // 当前专项计划分录
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        // 新老主项引用
        Map<Object, Object> refMap = new HashMap<>(16);
        // 根据主项计划 加载任务数据
        this.fillTaskEntryFromMasterPlan(taskEntries, tasksFromMasterPlan, refMap, masterTaskIdSet);
        for (DynamicObject taskEntry : taskEntries) {
            Object pid = taskEntry.get("pid");
            if (pid == null || !refMap.containsKey(pid)) {
                continue;
            }
            // 将上级节点id替换为对应的新id
            taskEntry.set("pid", refMap.get(pid));
        }
        DealWithEntryDataUtils.updateEntryLevelData(taskEntries);
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        this.getModel().updateEntryCache(taskEntries);
        this.getView().updateView("taskentity");
    }


    /**
     * 设置任务明细数据
     *
     * @param majorTypeF7  专业
     */
    protected void settingTaskEntryData(DynamicObject majorTypeF7) {
        DynamicObject relatedMasterTask = this.getModel().getDataEntity().getDynamicObject("relatedmastertask");// 获取关联当前主项任务
        DynamicObject planF7 = (DynamicObject) this.getModel().getValue("masterplan");// 获取计划的主计划
        if (planF7 == null) {
            return;
        }
        boolean isAdjust = isAdjust(null);
        DynamicObject preChangePlan = (DynamicObject) this.getModel().getValue("prechangeplan");// 获取变更前计划
        // 非调整且存在变更前计划时，依据变更前的专项计划生成明细
        if (!isAdjust && preChangePlan != null) {

            DynamicObject specPlan = BusinessDataServiceHelper.loadSingle(preChangePlan.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "specialplan"));
            // 专项计划
            DynamicObjectCollection taskEntries = specPlan.getDynamicObjectCollection("taskentity");
            DynamicObjectCollection specTaskEntries = new DynamicObjectCollection();
            if (taskEntries != null && !taskEntries.isEmpty()) {
                for (DynamicObject task : taskEntries) {
                    specTaskEntries.add(task);
                }
            }
            DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
            if (relatedMasterTask == null){
                masterTaskEntries = getMasterPanEntry(majorTypeF7,  planF7, specPlan, specTaskEntries);

            }
            convertToSpecialEntry(specTaskEntries, masterTaskEntries);
        } else {
            // 获取主计划所有的任务数据
            DynamicObject materPlan = BusinessDataServiceHelper.loadSingle(planF7.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
            DynamicObjectCollection taskEntries = materPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries == null || taskEntries.isEmpty()) {
                return;
            }
            DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
            if (relatedMasterTask != null) {
                // 查找关联的主项任务
                for (DynamicObject task : taskEntries) {
                    if (StringUtils.equals(task.getPkValue().toString(), relatedMasterTask.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                        break;
                    }
                }
            } else if (majorTypeF7 != null) {
                // 获取主计划中当前选择专业所有的任务
                for (DynamicObject task : taskEntries) {
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null) {
                        continue;
                    }
                    task = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "task"), "sourcetask", new QFilter[]{new QFilter("id", "=", task.getPkValue())});
                    DynamicObject sourceTask = task.getDynamicObject("sourcetask");
                    Set<Long> taskIdSet = new HashSet<Long>(16);
                    if (sourceTask != null) {
                        DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue())});
                        for (DynamicObject sameSourceTask : sameSourceTaskCol) {
                            taskIdSet.add(sameSourceTask.getLong("id"));
                        }
                    }
                    // 加上自身任务
                    taskIdSet.add(task.getLong("id"));
                    // 判断是否存在专项计划的主项任务引用当前的主项任务
                    DynamicObjectCollection specialPlanCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(this.getAppId(), "specialplan"), "relatedmastertask", new QFilter[]{new QFilter("relatedmastertask", "in", taskIdSet)});
                    if (specialPlanCol.isEmpty() && major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                    }
                }
            }
            convertMasterEntryToSpecialEntry(masterTaskEntries);
        }
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), this.getModel());
    }


    protected DynamicObjectCollection getMasterPanEntry(DynamicObject majorTypeF7, DynamicObject planF7, DynamicObject specPlan, DynamicObjectCollection specTaskEntries){
        DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
        //如果当前主计划相对上一版本的主计划的版本变化大于1，调整时采用主计划的数据。
        // 此时需要剔除掉已经在上个版本专项计划加入到专项计划并且上个版本加入专项计划的任务已更新生效的数据，只加载还未更新的同版本主计划的任务。
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(planF7.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
        BigDecimal speVersion = (BigDecimal)specPlan.getBigDecimal("version");
        BigDecimal masterVersion = (BigDecimal)masterPlan.getBigDecimal("version");
        if(masterVersion.intValue()-speVersion.intValue()<=1){
            DynamicObjectCollection taskEntries = masterPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries == null || taskEntries.isEmpty()) {
            }else {
                for (DynamicObject task : taskEntries) {
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null || task.get("prechangetask") != null) {
                        continue;
                    }
                    if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                    }
                }
            }
        }else{
            //获取需要从主计划剔除不加载的任务id。
            Set<Object> excludeTaskSet = getExcludeTask(majorTypeF7, specPlan, specTaskEntries);
            DynamicObjectCollection taskEntries = masterPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries == null || taskEntries.isEmpty()) {
            }else {
                for (DynamicObject task : taskEntries) {
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null) {
                        continue;
                    }
                    if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString()) && (!excludeTaskSet.contains(task.getPkValue()))) {
                        masterTaskEntries.add(task);
                    }
                }
            }
        }
        return masterTaskEntries;
    }


    /**
     * 获取之前添加到专项计划中对应的主项任务中的已经生效的任务，并且加入到专项计划为新版主计划当前可以更新的任务，即调整时需要剔除的任务。
     */
    protected Set<Object> getExcludeTask(DynamicObject majorTypeF7,DynamicObject oldSpecPlan,DynamicObjectCollection specTaskEntries){
        //先找到老专项计划中所依据的主计划科目的任务明细对应的关联主项任务的id。
        Set<Object> oldRelateTaskIdSet = new HashSet<>(specTaskEntries.size());
        for(DynamicObject specTask:specTaskEntries){
            DynamicObject relateTask = (DynamicObject)specTask.getDynamicObject("relationtask");
            if(relateTask!=null) {
                oldRelateTaskIdSet.add(relateTask.getPkValue());
            }
        }
        DynamicObject oldMasterPlan = (DynamicObject)oldSpecPlan.getDynamicObject("masterplan");
        oldMasterPlan = BusinessDataServiceHelper.loadSingle(oldMasterPlan.getPkValue(),MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
        DynamicObjectCollection taskEntries = oldMasterPlan.getDynamicObjectCollection("taskentity");
        Set<Object> deleteTaskFromSpec = new HashSet<>();
        if (taskEntries == null || taskEntries.isEmpty()) {
        }else {
            for (DynamicObject task : taskEntries) {
                DynamicObject major = task.getDynamicObject("specialtype");
                if (major == null) {
                    continue;
                }
                if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString()) && (!oldRelateTaskIdSet.contains(task.getPkValue()))) {
                    //计算出在老专项计划中新主项计划剔除的那些任务
                    deleteTaskFromSpec.add(task.getPkValue());
                }
            }
        }
        oldRelateTaskIdSet.addAll(deleteTaskFromSpec);
        //计算出所有添加到专项计划对应的主项任务的数据源任务，包括需要删除的任务
        Set<Object> sourceTaskSet = new HashSet<>(10);
        Set<Object> excludeTaskSet = new HashSet<>(10);
        if(!oldRelateTaskIdSet.isEmpty()) {
            DynamicObject[] oldTasks = BusinessDataServiceHelper.load(oldRelateTaskIdSet.toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
            for (DynamicObject oldTask : oldTasks) {
                DynamicObject sourceTask = oldTask.getDynamicObject("sourcetask");
                sourceTaskSet.add(sourceTask.getPkValue());
            }
        }
        //计算出已经更新且已经生效，当前最新的任务，这部分任务需要剔除。
        QFilter filter = new QFilter("sourcetask", "in", sourceTaskSet);
        filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
        filter.and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),TaskConstant.AllProperty,new QFilter[]{filter});
        for(DynamicObject latestTask :latestTasks ){
            excludeTaskSet.add(latestTask.getPkValue());
        }
        return excludeTaskSet;
    }

    /**
     * 主计划转换至专项计划
     *
     * @param specTaskEntries   专项计划中部分任务
     * @param masterTaskEntries 主计划中被选择的任务
     */
    protected void convertToSpecialEntry(DynamicObjectCollection specTaskEntries, DynamicObjectCollection masterTaskEntries) {
        if (specTaskEntries == null || specTaskEntries.isEmpty()) {
            if (masterTaskEntries == null || masterTaskEntries.isEmpty()) {
                return;
            }
        }
        Object[] specPks = new Object[0];
        Set<Object> specTaskIdSet = new HashSet<>(0);
        if (specTaskEntries != null && !specTaskEntries.isEmpty()) {
            specPks = specTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
            specTaskIdSet = specTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }

        Object[] masterPks = new Object[0];
        Set<Object> masterTaskIdSet = new HashSet<>(0);
        if (specTaskEntries != null && masterTaskEntries != null && !masterTaskEntries.isEmpty()) {
            masterPks = masterTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
            masterTaskIdSet = masterTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        if (specPks.length == 0 && masterPks.length == 0) {
            return;
        }
        // 查看是否主项任务存在更新内容
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks(specTaskEntries);
        Map<Object, String> newToOldRelateTaskMap = new HashMap<>(relationNewTaskMap.size());

        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            masterTaskIdSet.add(entry.getValue().getPkValue());
            newToOldRelateTaskMap.put(entry.getValue().getPkValue(), entry.getKey());
        }

        Map<Object, Object> oldRelateToSpecTaskMap = new HashMap<>(relationNewTaskMap.size());
        for (DynamicObject oldSpecTask : specTaskEntries) {
            DynamicObject relateTask = oldSpecTask.getDynamicObject("relationtask");
            if (relateTask != null) {
                oldRelateToSpecTaskMap.put(relateTask.getPkValue().toString(), oldSpecTask.getPkValue());
            }
        }


        // 加载专项计划的任务
        DynamicObject[] tasksFromSpecPlan = BusinessDataServiceHelper.load(specPks, MetaDataUtil.getDT(this.getAppId(), "task"));
        // 加载主项任务
        DynamicObject[] tasksFromMasterPlan = BusinessDataServiceHelper.load(masterPks, MetaDataUtil.getDT(this.getAppId(), "task"));
        // 新老主项引用
        Map<Object, Object> refMap = new HashMap<Object, Object>(16);
        // 当前专项计划上下层级
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        // 根据专项计划 加载任务数据
        this.fillTaskEntryFromSpecPlan(taskEntries, tasksFromSpecPlan, refMap, specTaskIdSet);
        // 根据主项计划 加载数据
        this.fillTaskEntryFromMasterPlan(taskEntries, tasksFromMasterPlan, refMap, masterTaskIdSet);

        for (DynamicObject taskEntry : taskEntries) {
            Object pid = taskEntry.get("pid");
            if (pid == null || (Long) pid == 0L) {
                continue;
            }
            // 优先使用新生成的上级id
            if (refMap.containsKey(pid)) {
                taskEntry.set("pid", refMap.get(pid));
                continue;
            }
            // 否则通过新老版本主项任务的对应关系查找上级
            DynamicObject relateTask = taskEntry.getDynamicObject("relationtask");
            if (relateTask != null) {
                String oldRelationTaskId = newToOldRelateTaskMap.get(pid);
                Object oldSpecTask = oldRelateToSpecTaskMap.get(oldRelationTaskId);
                taskEntry.set("pid", refMap.get(oldSpecTask));
            }
        }
        updateSpecRelateTask(relationNewTaskMap, taskEntries);

        this.updateEntryLevelData(taskEntries);

    }

    private void updateEntryLevelData(DynamicObjectCollection taskEntries) {
        // 更新level 以及层级关系
        // 每个节点以及其对应的子节点
        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<Object, List<kd.bos.dataentity.entity.DynamicObject>>();
        for (DynamicObject taskEntry : taskEntries) {
            Object parentId = taskEntry.getPkValue();
            // 获取当前父节点的child
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if (childList != null && !childList.isEmpty()) {
                continue;
            }
            childList = new ArrayList<>();
            for (DynamicObject sonTask : taskEntries) {
                // 如果当前节点的就是父节点
                if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                    childList.add(sonTask);
                }
            }
            // 根据父节点放入当前节点的child
            parentToChildMap.put(parentId, childList);
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            // 从根节点开始重新计算层级
            Long pid = taskEntry.getLong("pid");


            int level = 1;
            if (pid != 0L) {
                continue;
            }
            addChildTask(newEntries, parentToChildMap, taskEntry, level);
        }
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        if (!newEntries.isEmpty()) {
            this.getModel().updateEntryCache(newEntries);
        }
        this.getView().updateView("taskentity");
    }

    private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask, int level) {
        List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());

        if (!childList.isEmpty()) {
            parentTask.set("level", level);
            parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
            newEntries.add(parentTask);
            // 子节点的层级为当前层级加一
            level++;
            for (DynamicObject child : childList) {
                addChildTask(newEntries, parentToChildMap, child, level);
            }
        } else {
            // 没有子节点的为叶子节点
            parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
            parentTask.set("level", level);
            newEntries.add(parentTask);
        }
    }

}
