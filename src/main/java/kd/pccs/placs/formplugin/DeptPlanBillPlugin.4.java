package kd.pccs.placs.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * 支队计划
 */
public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {
    
    
    
    /*
     * 将 新增的任务 处理成 支队任务计划分录 
     */
    protected void convertToDeptTaskEntry(DynamicObjectCollection deptTaskEntries, DynamicObject[] increaseTasks,
                                         Map<String, DynamicObject> relationNewTaskMap) {
        if ((deptTaskEntries == null || deptTaskEntries.isEmpty()) && (increaseTasks == null || increaseTasks.length == 0)) {
            return;
        }
        Object[] deptPks = new Object[0];
        if (deptTaskEntries != null && !deptTaskEntries.isEmpty()) {
            deptPks = deptTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
        }
        Object[] increTaskPks = new Object[0];
        Set<Object> taskIdSet = new HashSet<>(0);
        if (increaseTasks != null && increaseTasks.length > 0) {
            increTaskPks = Arrays.stream(increaseTasks).map(DataEntityBase::getPkValue).toArray();
            taskIdSet = Arrays.stream(increaseTasks).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        if (deptPks.length == 0 && increTaskPks.length == 0) {
            return;
        }
        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            taskIdSet.add(entry.getValue().getPkValue());
        }
        
        Map<Object, Object> latestRelateToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
        Map<Object, Object> preChangeToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
        if (deptTaskEntries != null) {
            for (DynamicObject deptTask : deptTaskEntries) {
                DynamicObject newRelateTask = deptTask.getDynamicObject("relationtask");
                if (newRelateTask != null) {
                    latestRelateToDeptTaskMap.put(newRelateTask.getPkValue(), deptTask.getPkValue());
                } else {
                    DynamicObject preChangeTask = deptTask.getDynamicObject("prechangetask");
                    if (preChangeTask != null) {
                        taskIdSet.add(preChangeTask.getPkValue());
                        preChangeToDeptTaskMap.put(preChangeTask.getPkValue(), deptTask.getPkValue());
                    }
                }
            }
        }
        
        /* 加载项目任务计划 */
        DynamicObject[] tasksFromOtherPlan = BusinessDataServiceHelper.load(increTaskPks, MetaDataUtil.getDT(getAppId(), "task"));
        /*
         * 项目任务id与支队任务计划分录id的映射，当子级任务在支队计划上的父级任务不存在时，需要从该变量中取出父级的id，在子级任务还在循环时，父级已经在该变量中
         * 主要给本次新增的任务加的，但是映射关系不是一对一，这个直接把原taskPk作为value
         */
        Map<Object, Object> refMap = new HashMap<>(16);
        
        //将原有的支队任务id放入引用中(一级一级向上遍历时，需要该数据支撑)
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        addRefMapFromTaskEntry(taskEntries, refMap);
        
        fillTaskEntryFromOtherPlan(taskEntries, tasksFromOtherPlan, refMap, taskIdSet);
        
        /*
         * 分录的pid之前会赋值为项目任务的id，这里需要重新处理为支队计划任务的id
         * 无论是新增的任务ID，还是最新任务在应用表上的pid，
         * 都应该可以从refMap中取得在分录的任务Id（这里是任务id对应其pk）
         */
        for (DynamicObject taskEntry : taskEntries) {
            /*
             * 判断是否是顶级，换言之就是判断parent_id 是否大于0，也就是该节点是否有父节点
             */
            Object pid =  taskEntry.get("pid");
            if(pid == null || (long)pid == 0){
                continue;
            }
            if (refMap.containsKey(pid)) {
                taskEntry.set("pid",refMap.get(pid));
            } else {
                DynamicObject relateTask = taskEntry.getDynamicObject("relationtask");
                if (relateTask != null) {
                    Object deptTaskId = latestRelateToDeptTaskMap.get(pid);
                    if (deptTaskId == null) {
                        deptTaskId = preChangeToDeptTaskMap.get(pid);
                    }
                    taskEntry.set("pid", refMap.get(deptTaskId));
                }
            }
        }
        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if(childList != null && !childList.isEmpty()){
                continue;
            }
            childList = new ArrayList<>();
            for (DynamicObject sonTask : taskEntries) {
                if(StringUtils.equals(sonTask.getString("pid"),parentId.toString())){
                    childList.add(sonTask);
                }
            }
            parentToChildMap.put(parentId,childList);
        }
        
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1;
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }
        /*
         * 按层级顺序重新写入分录缓存并刷新分录
         */
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        this.getModel().updateEntryCache(newEntries);
        this.getView().updateView("taskentity");
    }
    
    
    private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask,
                              int level) {
        List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());
        if (!childList.isEmpty()) {
            parentTask.set("level", level);
            parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
            newEntries.add(parentTask);
            level += 1;
            for (DynamicObject child : childList) {
                addChildTask(newEntries, parentToChildMap, child, level);
            }
        } else {
            parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
            parentTask.set("level", level);
            newEntries.add(parentTask);

        }
    }
    
    private void updateDeptRelateTask(Map<String, DynamicObject> relationNewTaskMap, DynamicObjectCollection taskEntries) {
        if (relationNewTaskMap == null || relationNewTaskMap.isEmpty()) {
            return;
        }
        for (DynamicObject task : taskEntries) {
            DynamicObject relateTask = task.getDynamicObject("relationtask");
            if (relateTask != null) {
                DynamicObject newTask = relationNewTaskMap.get(relateTask.getPkValue().toString());
                if (newTask != null) {
                    newTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    task.set("tasknametx", newTask.get("name"));
                    task.set("taskprojecttx", newTask.getDynamicObject("project"));
                    task.set("taskcontrolleveltx", newTask.get("controllevel"));
                    task.set("achievementnode", newTask.get("achievementnode"));
                    setTx(newTask.getDynamicObjectCollection("transactiontype"), task, ORM.create());
                    task.set("taskstarttimetx", newTask.get("planstarttime"));
                    task.set("taskendtimetx", newTask.get("planendtime"));
                    task.set("taskmubiaotx", newTask.get("aimfinishtime"));
                    task.set("tasktimepctx", newTask.get("comptimedeviation"));
                    task.set("taskjdgqtx", newTask.get("absoluteduration"));
                    task.set("respersontx", newTask.getDynamicObject("responsibleperson"));
                    task.set("resdepttx", newTask.getDynamicObject("responsibledept"));
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask, "multicooperationperson");
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask, "multicooperationdept");
                    task.set("majortype", newTask.getDynamicObject("majortype"));
                    task.set("tasksource", newTask.getDynamicObject("tasksource"));
                    task.set("belongplantype", newTask.getDynamicObject("belongplantype"));
                    task.set("relationtask", newTask);
                    task.set("status", StatusEnum.TEMPSAVE.getValue());
                    task.set("percent", newTask.get("percent"));
                    task.set("completionstatus", newTask.get("completionstatus"));
                    task.set("taskversion", this.getModel().getValue("version"));
                    task.set("tasktype", newTask.getDynamicObject("tasktype"));
                    task.set("level", newTask.get("level"));
                    task.set("isleaf", newTask.get("isleaf"));
                    task.set("islatest", DefaultEnum.NO.getValue());
                    /* 重新拷贝最新任务的附件 */
                    this.copyTaskFile(newTask, task);
                }
            }
        }
    }
    
    private void fillTaskEntry(DynamicObject task, DynamicObject newTask) {
        task.set("tasknametx", newTask.get("name"));
        task.set("taskprojecttx", newTask.getDynamicObject("project"));
        task.set("taskcontrolleveltx", newTask.get("controllevel"));
        task.set("achievementnode", newTask.get("achievementnode"));
        setTx(newTask.getDynamicObjectCollection("transactiontype"), task, ORM.create());
        task.set("taskstarttimetx", newTask.get("planstarttime"));
        task.set("taskendtimetx", newTask.get("planendtime"));
        task.set("taskmubiaotx", newTask.get("aimfinishtime"));
        task.set("tasktimepctx", newTask.get("comptimedeviation"));
        task.set("taskjdgqtx", newTask.get("absoluteduration"));
        task.set("respersontx", newTask.getDynamicObject("responsibleperson"));
        task.set("resdepttx", newTask.getDynamicObject("responsibledept"));
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask, "multicooperationperson");
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask, "multicooperationdept");
        task.set("majortype", newTask.getDynamicObject("majortype"));
        task.set("tasksource", newTask.getDynamicObject("tasksource"));
        task.set("belongplantype", newTask.getDynamicObject("belongplantype"));
        task.set("status", newTask.getString("status"));
        task.set("percent", newTask.get("percent"));
        task.set("completionstatus", newTask.get("completionstatus"));
        task.set("taskversion", newTask.getString("version"));
        task.set("tasktype", newTask.getDynamicObject("tasktype"));
        task.set("level", newTask.get("level"));
        task.set("isleaf", newTask.get("isleaf"));
        task.set("islatest", newTask.getString("islatest"));
    }
    
    
    /**
     * 填充任务分录 
     *
     * @param taskEntries
     * @param tasksFromOtherPlan 要被填充到任务分录的任务
     * @param refMap 项目任务与任务分录的引用map
     * @param taskIdSet
     */
    protected void fillTaskEntryFromOtherPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromOtherPlan,
                                           Map<Object, Object> refMap, Set<Object> taskIdSet) {
        IDataModel model = this.getModel();
        DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "deptplan","taskentity");
        ORM orm = ORM.create();
        long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromOtherPlan.length);
        int index = 0;
        QFilter statusFilter =  new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        for (DynamicObject otherTask : tasksFromOtherPlan) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            Object pk = newEntryIds[index++];
            refMap.put(otherTask.getPkValue(), pk);
            newEntry.set("id", pk);
            newEntry.set("tasknametx", otherTask.get("name"));
            newEntry.set("taskprojecttx", otherTask.getDynamicObject("project"));
            newEntry.set("taskcontrolleveltx", otherTask.get("controllevel"));
            newEntry.set("achievementnode", otherTask.get("achievementnode"));
            setTx(otherTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            newEntry.set("taskstarttimetx", otherTask.get("planstarttime"));
            newEntry.set("taskendtimetx", otherTask.get("planendtime"));
            newEntry.set("taskmubiaotx", otherTask.get("aimfinishtime"));
            newEntry.set("tasktimepctx", otherTask.get("comptimedeviation"));
            newEntry.set("taskjdgqtx", otherTask.get("absoluteduration"));
            newEntry.set("respersontx", otherTask.getDynamicObject("responsibleperson"));
            newEntry.set("resdepttx", otherTask.getDynamicObject("responsibledept"));
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", otherTask, "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", otherTask, "multicooperationdept");
            newEntry.set("majortype", otherTask.getDynamicObject("majortype"));
            newEntry.set("tasksource", otherTask.getDynamicObject("tasksource"));
            newEntry.set("belongplantype", otherTask.getDynamicObject("belongplantype"));
            newEntry.set("relationtask", otherTask);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("percent", otherTask.get("percent"));
            newEntry.set("completionstatus", otherTask.get("completionstatus"));
            newEntry.set("taskversion", model.getValue("version"));
            newEntry.set("majortype", otherTask.getDynamicObject("majortype"));
            newEntry.set("tasktype", otherTask.getDynamicObject("tasktype"));
            newEntry.set("level", otherTask.get("level"));
            newEntry.set("isleaf", otherTask.get("isleaf"));
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            
            /*
             * 向上寻找父级任务：父级在任务集合中则作为分录的父级，否则继续向上查找；
             * 父级有关联任务时，取其关联任务的最新（已审核）版本
             */
            DynamicObject parent = otherTask.getDynamicObject("parent");
            while (parent != null) {
                parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
                if (parentRelaTaskObj == null) {
                    if (!taskIdSet.contains(parent.getPkValue())) {
                        parent = parent.getDynamicObject("parent");
                        continue;
                    }

                } else {
                    parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(parentRelaTaskObj.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
                    if (isLatest) {
                        if (!taskIdSet.contains(parentRelaTaskObj.getPkValue())) {
                            parent = parentRelaTaskObj.getDynamicObject("parent");
                            continue;
                        }
                        parent = parentRelaTaskObj;
                    } else {
                        DynamicObject sourceTask = parentRelaTaskObj.getDynamicObject("sourcetask");
                        QFilter latestTaskFilter;
                        if (sourceTask == null) {
                            latestTaskFilter = new QFilter("sourcetask", "=", parentRelaTaskObj.getPkValue());
                        } else {
                            latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
                        }
                        QFilter islatestFilter = new QFilter("islatest", "=", "1");
                        DynamicObject latestTask =
                            BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "id",
                                                                 new QFilter[] {latestTaskFilter, islatestFilter, statusFilter});
                        if (latestTask == null) {
                            parent = null;
                            continue;
                        }
                        if (!taskIdSet.contains(latestTask.getPkValue())) {
                            parent = latestTask.getDynamicObject("parent");
                            continue;
                        }
                        parent = latestTask;
                    }
                    
                }
                break;
            }
            long pid = (parent == null) ? 0 : (long)parent.getPkValue();
            newEntry.set("pid", pid);
            taskEntries.add(newEntry);
            this.copyTaskFile(otherTask, newEntry);
        }
    }
    
    
    /**
     * 扩展字段赋值，子类需要扩展字段时重写
     *
     * @param newEntry 被赋值的分录数据
     * @param masterTask 用来赋值的主表任务数据
     */
    protected void dealTaskEntryExtField(DynamicObject newEntry, DynamicObject masterTask){
    
    }
    
    protected void addRefMapFromTaskEntry(DynamicObjectCollection taskEntries, Map<Object, Object> refMap) {
        for (DynamicObject deptTask : taskEntries) {
            Object pkValue = deptTask.getPkValue();
            refMap.put(pkValue, pkValue);
        }
    }
    
    protected void setEntryByRelationTask(Object taskId, int rowIndex, boolean isUpdate, DynamicObject deptPlanType) {
        DynamicObject relationTask =
            BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(getAppId(), "task"));
        IDataModel model = this.getModel();
        model.setValue("relationtask", relationTask.getPkValue(), rowIndex);
        model.setValue("tasknametx", relationTask.get("name"), rowIndex);
        model.setValue("taskcontrolleveltx", relationTask.get("controllevel"), rowIndex);
        model.setValue("taskstarttimetx", relationTask.get("planstarttime"), rowIndex);
        model.setValue("taskendtimetx", relationTask.get("planendtime"), rowIndex);
        model.setValue("taskmubiaotx", relationTask.get("aimfinishtime"), rowIndex);
        model.setValue("tasktimepctx", relationTask.get("comptimedeviation"), rowIndex);
        model.setValue("taskjdgqtx", relationTask.get("absoluteduration"), rowIndex);
        model.setValue("taskversion", model.getValue("version"), rowIndex);
        model.setValue("status", relationTask.get("status"), rowIndex);
        model.setValue("percent", relationTask.get("percent"), rowIndex);
        model.setValue("completionstatus", relationTask.get("completionstatus"), rowIndex);
        model.setValue("achievementnode", relationTask.get("achievementnode"), rowIndex);
        if (relationTask.getDynamicObject("project") != null) {
            model.setValue("taskprojecttx", relationTask.getDynamicObject("project").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("controllevel") != null) {
            model.setValue("taskcontrolleveltx", relationTask.getDynamicObject("controllevel").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("responsibleperson") != null) {
            model.setValue("respersontx", relationTask.getDynamicObject("responsibleperson").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("responsibledept") != null) {
            model.setValue("resdepttx", relationTask.getDynamicObject("responsibledept").getPkValue(), rowIndex);
        }
        DynamicObject currentTask = model.getEntryRowEntity("taskentity", rowIndex);
        if (relationTask.getDynamicObject("multicooperationperson") != null) {
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationperson", relationTask, "multicooperationperson");
        }
        if (relationTask.getDynamicObject("multicooperationdept") != null) {
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationdept", relationTask, "multicooperationdept");
        }
        if (relationTask.getDynamicObject("belongplantype") != null) {
            model.setValue("tasksource", relationTask.getDynamicObject("belongplantype").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("majortype") != null) {
            model.setValue("majortype", relationTask.getDynamicObject("majortype").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("tasktype") != null) {
            model.setValue("tasktype", relationTask.getDynamicObject("tasktype").getPkValue(), rowIndex);
        }
        if (!isUpdate) {
            if (deptPlanType != null) {
                model.setValue("belongplantype", deptPlanType.getPkValue(), rowIndex);
            }
        }
        this.copyTaskFile(relationTask, currentTask);
    }
}
