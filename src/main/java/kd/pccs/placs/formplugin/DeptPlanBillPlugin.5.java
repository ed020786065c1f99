package kd.pccs.placs.formplugin;

import java.util.ArrayList;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

    protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {

        DynamicObjectType type = transactiontype.getDynamicObjectType();
        long[] longIds = orm.genLongIds(type, transactiontype.size());
        DynamicObjectCollection newCollect = new DynamicObjectCollection();

        for (int i = 0; i < transactiontype.size(); i++) {
            DynamicObject tx = (DynamicObject) transactiontype.get(i);
            DynamicObject newtx = new DynamicObject(type);
            newtx.set("pkid", longIds[i]);
            newtx.set("fbasedataid", tx.get("fbasedataid"));
            newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));

            newCollect.add(newtx);
        }
        newTask.set("transactiontype", newCollect);
    }

    /**
     * 根据关联任务填充分录信息
     */
    protected void fillEntryByRelationTask(DynamicObject[] importTasks) {
        IDataModel model = this.getModel();

        Set<Object> taskIdSet = Arrays.stream(importTasks).map(o1 -> o1.getPkValue()).collect(Collectors.toSet());


        DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");

        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();

        ORM orm = ORM.create();

        long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(getAppId(), "task"), importTasks.length);
        int idIndex = 0;

        Map<Object, Object> refMap = new HashMap<>(importTasks.length);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());

        for (DynamicObject tempTask : importTasks) {

            DynamicObject task = BusinessDataServiceHelper.loadSingle(tempTask.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
            DynamicObject newEntry = new DynamicObject(taskEntryDT);

            Object pk = ids[idIndex++];
            refMap.put(task.getPkValue(), pk);

            DynamicObject taskSource = task.getDynamicObject("tasksource");
            DynamicObject belongPlanType = task.getDynamicObject("belongplantype");


            newEntry.set("id", pk);
            newEntry.set("tasknametx", task.get("name"));

            newEntry.set("taskprojecttx", task.getDynamicObject("project"));
            //任务控制级别
            newEntry.set("taskcontrolleveltx", task.get("controllevel"));
            //成果节点取值非法时默认为否
            String achievementnode = task.getString("achievementnode");
            if (DefaultEnum.NO.getValue().equals(achievementnode) || DefaultEnum.YES.getValue().equals(achievementnode)) {
                newEntry.set("achievementnode", task.get("achievementnode"));
            } else
                newEntry.set("achievementnode", DefaultEnum.NO.getValue());
            setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);


            newEntry.set("taskstarttimetx", task.get("planstarttime"));
            newEntry.set("taskendtimetx", task.get("planendtime"));
            newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
            newEntry.set("tasktimepctx", task.get("comptimedeviation"));
            newEntry.set("taskjdgqtx", task.get("absoluteduration"));
            newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));//负责人
            newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));//负责部门


            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task, "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", task, "multicooperationdept");


            newEntry.set("tasksource", taskSource);
            newEntry.set("majortype", task.getDynamicObject("majortype"));
            newEntry.set("belongplantype", belongPlanType);
            newEntry.set("relationtask", task);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("percent", task.get("percent"));
            newEntry.set("completionstatus", task.get("completionstatus"));
            newEntry.set("taskversion", model.getValue("version"));
            newEntry.set("tasktype", task.getDynamicObject("tasktype"));

            newEntry.set("level", task.get("level"));
            newEntry.set("isleaf", task.get("isleaf"));
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            String planType = null;
            DynamicObject parent = task.getDynamicObject("parent");

            if (null != belongPlanType) {
                belongPlanType = BusinessDataServiceHelper.loadSingleFromCache(belongPlanType.getPkValue(), MetaDataUtil.getDT(getAppId(), "plantype"));
                belongPlanType.getString("plantype");
            }

            if (StringUtils.equals(planType, PlanTypeEnum.MAJORPLAN.getValue()) ||
                    StringUtils.equals(planType, PlanTypeEnum.DEPTPLAN.getValue()) ||
                    StringUtils.equals(planType, PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                while (parent != null) {
                    parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
                    if (parentRelaTaskObj == null) {
                        if (taskIdSet.contains(parent.getPkValue()))
                            break;
                        else {
                            parent = parent.getDynamicObject("parent");
                        }
                    } else {
                        parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(parentRelaTaskObj.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                        boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
                        if (isLatest) {//上级任务的最新版

                            if (taskIdSet.contains(parentRelaTaskObj.getPkValue())) {//上级的最新版已经导入了
                                parent = parentRelaTaskObj;//视其parent为parent
                                break;
                            }
                            parent = parentRelaTaskObj.getDynamicObject("parent");
                            continue;
                        }

                        DynamicObject sourceTask = parentRelaTaskObj.getDynamicObject("sourcetask");//获取最初版本的任务
                        QFilter latestTaskFilter = null;
                        if (sourceTask == null) {
                            latestTaskFilter = new QFilter("sourcetask", "=", parentRelaTaskObj.getPkValue());
                        } else {
                            latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
                        }
                        QFilter islatestFilter = new QFilter("islatest", "=", "1");
                        DynamicObject latestTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "id,parent", new QFilter[]{latestTaskFilter, islatestFilter, statusFilter});
                        if (latestTask != null) {//获取到上级任务的最新版
                            if (taskIdSet.contains(latestTask.getPkValue())) {//上级的最新版已经导入了
                                parent = latestTask;//视其parent为parent
                                break;
                            }
                            parent = latestTask.getDynamicObject("parent");
                            continue;
                        }

                        //无最新任务
                        parent = null;
                    }
                }
            } else {
                while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
                    parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    parent = parent.getDynamicObject("parent");
                }
            }

            long pid = parent == null ? 0 : (long) parent.getPkValue();
            newEntry.set("pid", pid);
            taskEntries.add(newEntry);
            copyTaskFile(task, newEntry);
        }

        for (DynamicObject task : taskEntries) {
            Long pid = task.getLong("pid");
            if (pid == 0 || !refMap.containsKey(pid))
                continue;
            task.set("pid", refMap.get(pid));
        }

        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {//建立父任务与子任务的对应关系
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if (childList == null || childList.isEmpty()) {
                childList = new ArrayList<>();
                for (DynamicObject sonTask : taskEntries) {
                    if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                        childList.add(sonTask);
                    }
                }
                parentToChildMap.put(parentId, childList);
            }
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1;
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }
        TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        if (!newEntries.isEmpty()) {
            model.updateEntryCache(newEntries);
        }
        this.getModel().updateCache();
        this.getView().updateView("taskentity");

    }

    /**
     * 根据项目任务填充分录信息
     */
    protected void fillEntryByProjectTask(DynamicObject[] importTasks) {
        IDataModel model = this.getModel();

        Set<Object> taskIdSet = Arrays.stream(importTasks).map(o1 -> o1.getPkValue()).collect(Collectors.toSet());


        DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");

        for (DynamicObject taskEntry : taskEntries) {
            Object relationTaskId = taskEntry.get("relationtask_id");
            taskIdSet.add(relationTaskId);
        }

        Map<Long, Long> relationTaskIdMap = new HashMap<>(16);
        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();

        ORM orm = ORM.create();

        long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(getAppId(), "task"), importTasks.length);
        int idIndex = 0;

        Map<Object, Object> refMap = new HashMap<>(importTasks.length);

        for (DynamicObject tempTask : importTasks) {

            DynamicObject task = BusinessDataServiceHelper.loadSingle(tempTask.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
            DynamicObject newEntry = new DynamicObject(taskEntryDT);

            Object pk = ids[idIndex++];
            refMap.put(task.getPkValue(), pk);

            newEntry.set("id", pk);
            newEntry.set("tasknametx", task.get("name"));
            newEntry.set("taskprojecttx", task.getDynamicObject("project"));
            //任务控制级别
            newEntry.set("taskcontrolleveltx", task.get("controllevel"));
            //成果节点取值非法时默认为否
            String achievementnode = task.getString("achievementnode");
            if (DefaultEnum.NO.getValue().equals(achievementnode) || DefaultEnum.YES.getValue().equals(achievementnode)) {
                newEntry.set("achievementnode", task.get("achievementnode"));
            } else
                newEntry.set("achievementnode", DefaultEnum.NO.getValue());
            setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            newEntry.set("taskstarttimetx", task.get("planstarttime"));
            newEntry.set("taskendtimetx", task.get("planendtime"));
            newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
            newEntry.set("tasktimepctx", task.get("comptimedeviation"));
            newEntry.set("taskjdgqtx", task.get("absoluteduration"));
            newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));//负责人
            newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));//负责部门


            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task, "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", task, "multicooperationdept");


            newEntry.set("tasksource", task.getDynamicObject("tasksource"));
            newEntry.set("majortype", task.getDynamicObject("majortype"));
            newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
            newEntry.set("relationtask", task);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("percent", task.get("percent"));
            newEntry.set("completionstatus", task.get("completionstatus"));
            newEntry.set("taskversion", model.getValue("version"));
            newEntry.set("tasktype", task.getDynamicObject("tasktype"));

            newEntry.set("level", task.get("level"));
            newEntry.set("isleaf", task.get("isleaf"));
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            DynamicObject parent = task.getDynamicObject("parent");
            long pid = parent == null ? 0 : (long) parent.getPkValue();
            newEntry.set("pid", pid);
            taskEntries.add(newEntry);

            copyTaskFile(task, newEntry);
        }


        for (DynamicObject taskEntry : taskEntries) {
            Long relationTaskId = taskEntry.getLong("relationtask_id");
            Long pkValue = (Long) taskEntry.getPkValue();
            relationTaskIdMap.put(relationTaskId, pkValue);
        }

        for (DynamicObject task : taskEntries) {
            DynamicObject relationTask = task.getDynamicObject("relationtask");
            if (relationTask != null) {
                DynamicObject parent = relationTask.getDynamicObject("parent");

                //向上查找已在分录中的最近上级任务
                while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
                    parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    parent = parent.getDynamicObject("parent");
                }

                long parentId = parent == null ? 0 : parent.getLong("id");
                if (parentId != 0 && relationTaskIdMap.containsKey(parentId)) {
                    task.set("pid", relationTaskIdMap.get(parentId));
                    continue;
                }
            }

            //将原父任务id映射为新分录id，找不到则置为根节点
            Long pid = task.getLong("pid");

            if (pid == 0)
                continue;

            if (refMap.containsKey(pid)) {
                task.set("pid", refMap.get(pid));
                continue;
            }
            task.set("pid", 0);
        }


        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {//建立父任务与子任务的对应关系
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if (childList == null || childList.isEmpty()) {
                childList = new ArrayList<>();
                for (DynamicObject sonTask : taskEntries) {
                    if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                        childList.add(sonTask);
                    }
                }
                parentToChildMap.put(parentId, childList);
            }
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1;
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }
        TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        if (!newEntries.isEmpty()) {
            this.getModel().deleteEntryData("taskentity");
            model.updateEntryCache(newEntries);
        }
        model.updateCache();

        this.getView().updateView();
    }

    /**
     * 查找分录中已过期且未完成的关联任务对应的最新版本任务
     *
     * @return 关联任务id -> 最新版本任务
     */
    protected Map<String, DynamicObject> checkRelationNewTasks() {
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject entry : entryEntity) {
            DynamicObject relationTask = entry.getDynamicObject("relationtask");
            if (relationTask == null)
                continue;
            relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
            int percent = entry.getInt("percent");
            if (percent == 100)//完成度为100直接忽略
                continue;
            boolean islatest = relationTask.getBoolean("islatest");//关联任务是否最新
            if (!islatest) {//已过期
                DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");//获取最原始版本任务
                if (sourceTask == null)
                    continue;
                sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTask.getPkValue().toString());
            }
        }
        List<Long> collect = sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("sourcetask", "in", collect);
        filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id,sourcetask,planstarttime,planendtime", new QFilter[]{filter});
        for (DynamicObject latest : latestTasks) {
            String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
            relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latest);
        }
        return relationNewTaskMap;
    }


    /***判定预计划审核时间是否早于项目日历的最新修改时间
     * @param orgId 组织的主键
     * @param prePlanId 预计划的主键
     * @return boolean：返回true，代表项目日历在预计划审核后被修改过；
     * 为false，代表项目日历未在预计划审核后修改，或缺少日期  */
    protected boolean isBeforePlanAudit(Object orgId, Object prePlanId) {
        boolean flag = false;
        DynamicObject prePlanObj = BusinessDataServiceHelper.loadSingle(prePlanId, MetaDataUtil.getEntityId(getAppId(), "deptplan"));
        /*id: 参照对象id，即实体的id，可取: getPrimaryKeyString()
        org: 负责组织
        modifytime：最后修改日期，准确到时分秒*/
        Date auditTime = prePlanObj.getDate("auditdate");
        DynamicObject[] proCalArr = getProCalendar(orgId);
        if (proCalArr != null && proCalArr.length > 0) {
            DynamicObject lastProCal = proCalArr[0];
            Date modifyTime = lastProCal.getDate("modifytime");
            if (modifyTime != null && auditTime != null && modifyTime.after(auditTime)) {
                flag = true;
            }
        }
        return flag;
    }

    //获取项目日历
    protected DynamicObject[] getProCalendar(Object orgId) {
        QFilter projectFilter = new QFilter("org", "=", orgId);
        DynamicObject[] projectCalendarArr = BusinessDataServiceHelper.load(getAppId() + "_projworkcalendarset", "id,org,modifytime,version",
                new QFilter[]{projectFilter}, "modifytime desc");
        if (projectCalendarArr.length == 0) {//若无当前组织的项目日历，取组织上级的项目日历，直到项目日历不为空或org为默认组织时，结束
            //通过组织获取其上级组织
            List<Long> supOrg = OrgUnitServiceHelper.getSuperiorOrgs("15", Long.parseLong(String.valueOf(orgId)));
            if (supOrg == null || supOrg.isEmpty() || supOrg.get(0) == 0) {
                //上级组织为0，即为最顶级目录，当前org为默认组织，取默认项目日历
                QFilter defaultVersionFilter = new QFilter("version", "=", "default");
                projectCalendarArr = BusinessDataServiceHelper.load(getAppId() + "_projworkcalendarset", "id,org,modifytime,version",
                        new QFilter[]{defaultVersionFilter}, "modifytime desc");
                return projectCalendarArr;
            }
            projectCalendarArr = getProCalendar(supOrg.get(0));//递归
        }
        return projectCalendarArr;
    }

}
