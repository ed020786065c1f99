package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin
        implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {
    /**
     * @description 更新专项计划里的关联最新任务
     * @param relationNewTaskMap
     * @param taskEntries
     * @return void
     */
    private void updateSpecRelateTask(Map<String, DynamicObject> relationNewTaskMap,
            DynamicObjectCollection taskEntries) {
        ORM orm = ORM.create();
        for (DynamicObject task : taskEntries) {
            // 关联任务
            DynamicObject relateTask = task.getDynamicObject("relationtask");
            if (relateTask != null) {
                DynamicObject newTask = relationNewTaskMap.get(relateTask.getPkValue().toString());
                if (newTask != null) {
                    // 重新加载任务。
                    newTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(),
                            MetaDataUtil.getDT(getAppId(), "task"));
                    // 关联任务，相关字段更新
                    task.set("relationtask", newTask);
                    task.set("name", newTask.get("name"));
                    task.set("number", newTask.get("number"));
                    task.set("pretask", newTask.get("pretask"));
                    task.set("specialtype", newTask.getDynamicObject("majortype"));
                    task.set("controllevel", newTask.getDynamicObject("controllevel"));
                    task.set("tasktype", newTask.getDynamicObject("tasktype"));
                    task.set("achievementnode", newTask.get("achievementnode"));

                    task.set("logical", newTask.get("logical"));
                    task.set("relativeduration", newTask.get("realtimedeviation"));
                    task.set("absoluteduration", newTask.get("absoluteduration"));
                    task.set("planstarttime", newTask.get("planstarttime"));
                    task.set("planendtime", newTask.get("planendtime"));
                    task.set("aimfinishtime", newTask.get("aimfinishtime"));
                    task.set("comptimedeviation", newTask.get("comptimedeviation"));
                    task.set("realendtime", newTask.get("realendtime"));
                    task.set("percent", newTask.get("percent"));
                    task.set("responsibleperson", newTask.getDynamicObject("responsibleperson"));
                    task.set("responsibledept", newTask.getDynamicObject("responsibledept"));
                    task.set("completedescription", newTask.getString("completedescription"));
                    setTx(newTask.getDynamicObjectCollection("transactiontype"), task, orm);
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask,
                            "multicooperationperson");
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask,
                            "multicooperationdept");
                    task.set("comment", newTask.get("comment"));
                    task.set("level", newTask.get("level"));
                    task.set("isleaf", newTask.get("isleaf"));

                    // 需要重置为暂存态。
                    task.set("taskproject", newTask.getDynamicObject("project"));
                    task.set("taskversion", BigDecimal.ONE);
                    task.set("status", StatusEnum.TEMPSAVE.getValue());
                    task.set("enable", EnableEnum.ENABLE.getValue());
                    task.set("islatest", DefaultEnum.NO.getValue());
                    task.set("completionstatus", newTask.get("completionstatus"));
                    task.set("comment", newTask.get("comment"));

                    // 复制附件。
                    copyTaskFile(newTask, task);
                }
            }
        }
    }

    /**
     * @description 设置交易体数据。
     * @param transactiontype
     * @param newTask
     * @return void
     */
    protected static void setTx(DynamicObjectCollection transactiontype, final DynamicObject newTask, ORM orm) {
        // 交易体更新
        DynamicObjectType type = transactiontype.getDynamicObjectType();
        long[] longIds = orm.genLongIds(type, transactiontype.size());
        DynamicObjectCollection newCollect = new DynamicObjectCollection();
        for (int i = 0; i < transactiontype.size(); i++) {
            DynamicObject tx = transactiontype.get(i);
            DynamicObject newtx = new DynamicObject(type);
            newtx.set("pkid", longIds[i]);
            newtx.set("fbasedataid", tx.get("fbasedataid"));
            newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));
            newCollect.add(newtx);
        }
        newTask.set("transactiontype", newCollect);
    }

    protected void fillTaskEntryFromMasterPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromMasterPlan,
            Map<Object, Object> refMap, Set<Object> masterTaskIdSet) {
        // 来源主计划
        long majorTypeId = getModel().getDataEntity().getLong("majortype_id");
        DynamicObject planType = null;
        if (majorTypeId != 0) {
            QFilter filter = new QFilter("id", "=", majorTypeId);
            planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "",
                    new QFilter[] {filter});
        }
        if (planType == null) {
            // 未取到时按计划类型查询。
            QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
            planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "",
                    new QFilter[] {filter});
        }
        // 构建一个计划分录类
        DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "specialplan", "taskentity");
        ORM orm = ORM.create();
        // 先生成分录ID。
        long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromMasterPlan.length);
        // 主计划里面的任务排个序
        Arrays.sort(tasksFromMasterPlan, (task1, task2) -> {
            return Integer.parseInt(task1.get("taskseq").toString()) > Integer.parseInt(task2.get("taskseq").toString())
                    ? 1
                    : -1;
        });
        int index = 0;
        for (DynamicObject masterTask : tasksFromMasterPlan) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            Object pk = newEntryIds[index++];
            // 主计划任务pk,对应到专项计划上，用来处理父子关系。在处理附件等，也能做个映射。
            refMap.put(masterTask.getPkValue(), pk);
            newEntry.set("relationtask", masterTask);
            newEntry.set("id", pk);

            newEntry.set("name", masterTask.get("name"));
            newEntry.set("number", masterTask.get("number"));
            newEntry.set("pretask", masterTask.get("pretask"));
            newEntry.set("specialtype", masterTask.getDynamicObject("majortype"));
            newEntry.set("controllevel", masterTask.getDynamicObject("controllevel"));
            newEntry.set("tasktype", masterTask.getDynamicObject("tasktype"));
            newEntry.set("achievementnode", masterTask.get("achievementnode"));
            // 交易体
            setTx(masterTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            // 追溯信息不保留。
            newEntry.set("sourcetask", null);
            newEntry.set("prechangetask", null);
            newEntry.set("logical", masterTask.get("logical"));
            newEntry.set("relativeduration", masterTask.get("relativeduration"));
            newEntry.set("absoluteduration", masterTask.get("absoluteduration"));
            newEntry.set("planstarttime", masterTask.get("planstarttime"));
            newEntry.set("planendtime", masterTask.get("planendtime"));
            // 目标完成时间。
            newEntry.set("aimfinishtime", masterTask.get("aimfinishtime"));
            newEntry.set("comptimedeviation", masterTask.get("comptimedeviation"));
            newEntry.set("realendtime", masterTask.get("realendtime"));
            newEntry.set("percent", masterTask.get("percent"));
            newEntry.set("responsibleperson", masterTask.getDynamicObject("responsibleperson"));
            newEntry.set("responsibledept", masterTask.getDynamicObject("responsibledept"));
            newEntry.set("completedescription", masterTask.getString("completedescription"));
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", masterTask,
                    "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", masterTask,
                    "multicooperationdept");

            newEntry.set("comment", masterTask.get("comment"));
            // 层级先不计算
            newEntry.set("level", masterTask.get("level"));
            newEntry.set("isleaf", masterTask.get("isleaf"));
            // 需要重置为暂存态。
            newEntry.set("taskproject", masterTask.getDynamicObject("project"));
            newEntry.set("taskversion", BigDecimal.ONE);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("enable", EnableEnum.ENABLE.getValue());
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            newEntry.set("belongplantype", planType);
            newEntry.set("tasksource", planType);
            // 完成情况、备注。
            newEntry.set("completionstatus", masterTask.get("completionstatus"));
            newEntry.set("comment", masterTask.get("comment"));
            // 设置父Id。
            DynamicObject parent = (DynamicObject)masterTask.get("parent");
            while (parent != null && !masterTaskIdSet.contains(parent.getPkValue())) {
                // 向上查找在所选任务中的父任务。
                parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
                        MetaDataUtil.getDT(getAppId(), "task"));
                parent = (DynamicObject)parent.get("parent");
            }
            long pid = parent == null ? 0 : ((Long)parent.getPkValue()).longValue();
            newEntry.set("pid", pid);
            // 处理扩展字段。
            dealTaskEntryExtField(newEntry, masterTask, orm);
            taskEntries.add(newEntry);
            // 复制附件。
            copyTaskFile(masterTask, newEntry);
        }
    }

    protected void dealTaskEntryExtField(DynamicObject newEntry, DynamicObject masterTask, ORM orm) {}

    /**
     * @description 来源于旧的专项计划
     * @param taskEntries
     * @param tasksFromSpecPlan
     * @param refMap
     * @param specTaskIdSet
     * @return void
     */
    protected void fillTaskEntryFromSpecPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromSpecPlan,
            Map<Object, Object> refMap, Set<Object> specTaskIdSet) {
        // 按计划类型查询
        QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
        DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),
                "", new QFilter[] {filter});
        // 构建一个计划分录类
        DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "specialplan", "taskentity");
        // 旧专项计划里面的任务排个序
        Arrays.sort(tasksFromSpecPlan, (task1, task2) -> {
            return Integer.parseInt(task1.get("taskseq").toString()) > Integer.parseInt(task2.get("taskseq").toString())
                    ? 1
                    : -1;
        });
        ORM orm = ORM.create();
        // 生成分录ID。
        long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromSpecPlan.length);
        int index = 0;
        for (DynamicObject oldSpecTask : tasksFromSpecPlan) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            Object pk = newEntryIds[index++];
            // 旧专项任务pk,对应到专项计划上，用来处理父子关系。在处理附件等，也能做个映射。
            refMap.put(oldSpecTask.getPkValue(), pk);
            newEntry.set("relationtask", oldSpecTask.getDynamicObject("relationtask"));
            newEntry.set("id", pk);

            newEntry.set("name", oldSpecTask.get("name"));
            newEntry.set("number", oldSpecTask.get("number"));
            newEntry.set("pretask", oldSpecTask.get("pretask"));
            newEntry.set("specialtype", oldSpecTask.getDynamicObject("majortype"));
            newEntry.set("controllevel", oldSpecTask.getDynamicObject("controllevel"));
            newEntry.set("tasktype", oldSpecTask.getDynamicObject("tasktype"));
            newEntry.set("achievementnode", oldSpecTask.get("achievementnode"));
            // 保留追溯信息。
            newEntry.set("sourcetask", oldSpecTask.get("sourcetask"));
            newEntry.set("prechangetask", oldSpecTask);

            newEntry.set("logical", oldSpecTask.get("logical"));
            newEntry.set("relativeduration", oldSpecTask.get("realtimedeviation"));
            newEntry.set("absoluteduration", oldSpecTask.get("absoluteduration"));
            newEntry.set("planstarttime", oldSpecTask.get("planstarttime"));
            newEntry.set("planendtime", oldSpecTask.get("planendtime"));
            newEntry.set("aimfinishtime", oldSpecTask.get("aimfinishtime"));
            newEntry.set("comptimedeviation", oldSpecTask.get("comptimedeviation"));
            newEntry.set("realendtime", oldSpecTask.get("realendtime"));
            newEntry.set("percent", oldSpecTask.get("percent"));
            newEntry.set("responsibleperson", oldSpecTask.getDynamicObject("responsibleperson"));
            newEntry.set("responsibledept", oldSpecTask.getDynamicObject("responsibledept"));
            newEntry.set("completedescription", oldSpecTask.getString("completedescription"));

            // 交易体
            setTx(oldSpecTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", oldSpecTask,
                    "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", oldSpecTask,
                    "multicooperationdept");

            newEntry.set("comment", oldSpecTask.get("comment"));
            // 层级先不计算
            newEntry.set("level", oldSpecTask.get("level"));
            newEntry.set("isleaf", oldSpecTask.get("isleaf"));
            // 需要重置为暂存态。
            newEntry.set("taskproject", oldSpecTask.getDynamicObject("project"));
            newEntry.set("taskversion", BigDecimal.ONE);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("enable", EnableEnum.ENABLE.getValue());
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            newEntry.set("belongplantype", planType);
            newEntry.set("tasksource", planType);
            // 完成情况、备注。
            newEntry.set("completionstatus", oldSpecTask.get("completionstatus"));
            newEntry.set("comment", oldSpecTask.get("comment"));
            // 设置父Id。
            DynamicObject parent = oldSpecTask.getDynamicObject("parent");
            while (parent != null && !specTaskIdSet.contains(parent.getPkValue())) {
                // 向上查找在所选任务中的父任务。
                parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
                        MetaDataUtil.getDT(getAppId(), "task"));
                parent = (DynamicObject)parent.get("parent");
            }
            long pid = parent == null ? 0 : ((Long)parent.getPkValue()).longValue();
            newEntry.set("pid", pid);
            // 处理扩展字段。
            dealTaskEntryExtField(newEntry, oldSpecTask, orm);

            taskEntries.add(newEntry);
            // 复制附件。
            copyTaskFile(oldSpecTask, newEntry);
        }
    }

    /**
     * @description 检查关联任务是否有已审批的最新任务。
     * @param entryEntity
     * @return 关联任务id与最新任务的映射
     */
    protected Map<String, DynamicObject> checkRelationNewTasks(DynamicObjectCollection entryEntity) {
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        // 查询出旧任务id，和关联的任务id。联查。
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        for (DynamicObject entry : entryEntity) {
            DynamicObject relationTask = (DynamicObject)entry.get("relationtask");
            if (relationTask == null) {
                continue;
            }
            String relationTaskId = relationTask.getPkValue().toString();
            relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId, MetaDataUtil.getDT(getAppId(), "task"));
            int percent = entry.getInt("percent");
            // 未完成且关联任务不是最新的
            if (percent != 100 && !relationTask.getBoolean("islatest")) {
                // 添加进去
                DynamicObject sourceTask = (DynamicObject)relationTask.get("sourcetask");
                if (sourceTask != null) {
                    sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTaskId);
                }
            }
        }
        List<Long> sourceTaskIdList =
            sourceTaskIdMap.keySet().stream().map(o -> (Long.parseLong(o))).collect(Collectors.toList());
        // 查询出所有已审批、最新任务。
        QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdList);
        filter.and(new QFilter("islatest", "=", DefaultEnum.YES.getValue()));
        filter.and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
            TaskConstant.AllProperty, new QFilter[] {filter});
        for (DynamicObject latestTask : latestTasks) {
            String latestSourceId = ((DynamicObject)latestTask.get("sourcetask")).getPkValue().toString();
            relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latestTask);
        }
        return relationNewTaskMap;
    }

    /**
     * @description 重新计算绝对工期
     * @param rowIndex
     * @return void
     */
    protected void calculateAbusoluteDuration(int rowIndex) {
        Date planStartTime = (Date)getModel().getValue("planstarttime", rowIndex);
        Date planEndTime = (Date)getModel().getValue("planendtime", rowIndex);
        // 开始或完成时间未填时不计算
        if (planStartTime == null || planEndTime == null) {
            return;
        }
        DynamicObject project = (DynamicObject)getModel().getValue("project");
        if (project == null) {
            throw new KDBizException(
                ResManager.loadKDString("请先选择项目。", "SpecialPlanEditPlugin_82", "pccs-placs-formplugin", new Object[0]));
        }
        BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime,
            getAppId());
        getModel().setValue("absoluteduration", newAbsoluteDuration, rowIndex);
    }

    /**
     * 更新父节点的计划完成时间与计划开始时间。最大/最小时间
     * 父节点有关联任务时，开始时间不可早于主项开始，结束时间不可晚于主项结束。
     *
     * @param changeField 变更字段
     * @param rowIndex 行下标
     */
    protected void settingParentPlanTime(String changeField, int rowIndex) {
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        // 变更字段是否是计划开始时间
        if ("planstarttime".equalsIgnoreCase(changeField)) {
            // 获取行实体
            DynamicObject row = (DynamicObject)getModel().getEntryRowEntity("taskentity", rowIndex);
            // 获取变更的计划开始时间
            Date planStartTime = row.getDate("planstarttime");
            // 获取父节点Id
            long pid = row.getLong("pid");
            // 父id为0或计划开始时间为空时,不处理
            if (pid == 0L || planStartTime == null) {
                return;
            }
            // 查找父节点所在行
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        if (planStartTime.before(entry.getDate("planstarttime"))) {
                            throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能早于主项任务的开始时间。",
                                "SpecialPlanEditPlugin_73", "pccs-placs-formplugin", new Object[0]));
                        }
                        if (planStartTime.after(entry.getDate("planendtime"))) {
                            throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能早于主项任务的开始时间。",
                                "SpecialPlanEditPlugin_73", "pccs-placs-formplugin", new Object[0]));
                        }
                        break;
                    }
                    Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
                    // 设置父节点的计划开始时间
                    this.getModel().setValue("planstarttime", firstPlanStartTime, rowSeq);
                    break;
                }
                rowSeq++;
            }
        } else if ("planendtime".equalsIgnoreCase(changeField)) {
            // 变更字段是否是计划完成时间
            // 获取行实体
            DynamicObject row = (DynamicObject)getModel().getEntryRowEntity("taskentity", rowIndex);
            // 获取变更的计划完成时间
            Date planEndTime = row.getDate("planendtime");
            // 获取父节点Id
            long pid = row.getLong("pid");
            // 父id为0或计划完成时间为空时,不处理
            if (pid == 0L || planEndTime == null) {
                return;
            }
            // 查找父节点所在行
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        if (planEndTime.after(entry.getDate("planendtime"))) {
                            throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。",
                                "SpecialPlanEditPlugin_74", "pccs-placs-formplugin", new Object[0]));
                        }
                        break;
                    }
                    Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
                    // 设置父节点的计划结束时间
                    this.getModel().setValue("planendtime", lastPlanEndTime, rowSeq);
                    break;
                }
                rowSeq++;
            }
        } else if ("aimfinishtime".equalsIgnoreCase(changeField)) {
            // 获取行实体
            DynamicObject row = (DynamicObject)getModel().getEntryRowEntity("taskentity", rowIndex);
            // 获取变更的目标完成时间
            Date planAimTime = row.getDate("aimfinishtime");
            // 获取父节点Id
            long pid = row.getLong("pid");
            // 父id为0或目标完成时间为空时,不处理
            if (pid == 0L || planAimTime == null) {
                return;
            }
            // 查找父节点所在行
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    Date parentPlanAimTime = getAimFinishTimeBySameLevelTask(entries, row);
                    // 设置父节点目标完成时间
                    this.getModel().setValue("aimfinishtime", parentPlanAimTime, rowSeq);
                    break;
                }
                rowSeq++;
            }
        }
    }

}
