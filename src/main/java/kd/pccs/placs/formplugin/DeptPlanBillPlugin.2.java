package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.FileAttachmentHelper;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * <p>主要功能</p>
 * 部门计划维护
 */
public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

    protected Map<String, Integer> taskLevelMap = new HashMap<>();

    protected void beforeCooperontxSelected(BeforeF7SelectEvent event, int row) {
        DynamicObjectCollection taskCoodept = (DynamicObjectCollection) this.getModel().getValue("multicooperationdept", row);
        DynamicObject responsiblePreson = (DynamicObject) this.getModel().getValue("respersontx", row);
        QFilter notSamePeopleFilter = null;
        if (responsiblePreson != null) {
            notSamePeopleFilter = new QFilter("id", "!=", responsiblePreson.getPkValue());
        }
        if (taskCoodept != null && taskCoodept.size() > 0) {
            List<Long> taskCoodeptIds = new ArrayList<>();
            taskCoodept.stream().map(o -> {
                Long ids = o.getLong("fbasedataid_id");
                return taskCoodeptIds.add(ids);
            }).count();
            // 提出协办部门的人员
            List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(taskCoodeptIds);
            QFilter userFilter = new QFilter("id", "in", userIds);

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(userFilter.and(notSamePeopleFilter));
        } else {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(notSamePeopleFilter);
        }
    }

    protected void beforeResdepttxSelected(BeforeF7SelectEvent event, int row, DynamicObject org) {
        DynamicObject taskResperson = (DynamicObject) this.getModel().getValue("respersontx", row);

        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
        if (null != plantype) {
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "majortype"));
        }
        if (null != plantype && (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue()))) {
            if (null != org) {
                Long orgId = Long.valueOf(org.getPkValue().toString());
                List<Long> orgIds = new ArrayList<>(10);
                orgIds.add(orgId);
                List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), orgIds, true);

                String userId = RequestContext.get().getUserId();
                if (taskResperson != null) userId = taskResperson.getPkValue().toString();
                List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);


                List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);

                QFilter orgFilter = null;
                if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
                    orgFilter = new QFilter("id", "in", orgIdList);
                } else {
                    List<Long> allDeptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
                    allDeptList.retainAll(orgIdList);
                    orgFilter = new QFilter("id", "in", allDeptList);
                }
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(orgFilter);
                showParameter.setMultiSelect(false);
            }
        } else {
            if (taskResperson != null) {
                // 提出人员的所有部门
                List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(taskResperson.getPkValue().toString()), false);
                QFilter orgFilter = new QFilter("id", "in", deptIds);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(orgFilter);
                showParameter.setMultiSelect(false);
            }
        }

    }

    protected void beforeRespersontxSelected(BeforeF7SelectEvent event, int row, DynamicObject org) {
        DynamicObject taskDept = (DynamicObject) this.getModel().getValue("resdepttx", row);
        // 协作人员
        DynamicObjectCollection cooperationPresons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", row);
        QFilter notSameCooperationPresonFilter = null;
        if (cooperationPresons != null && cooperationPresons.size() > 0) {
            List<Long> coperIds = new ArrayList<>();
            cooperationPresons.stream().map(o -> {
                Long ids = o.getLong("fbasedataid_id");
                return coperIds.add(ids);
            }).count();
            notSameCooperationPresonFilter = new QFilter("id", "not in", coperIds);
        }
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
        if (null != plantype && !plantype.get("number").equals(TaskTypeEnum.ASSIGNTASK.getValue())) {
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "majortype"));
        }
        if (null != plantype && (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue()))) {
            if (null != org) {
                Long orgId = Long.valueOf(org.getPkValue().toString());
                if (null != taskDept) {
                    orgId = Long.valueOf(taskDept.getPkValue().toString());
                }
                List<Long> orgIds = new ArrayList<>(10);
                orgIds.add(orgId);
                String userId = RequestContext.get().getUserId();
                List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
                List<Long> userIds = null;
                if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
                    userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
                } else {
                    userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
                }
                QFilter userFilter = new QFilter("id", "in", userIds);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
                showParameter.setMultiSelect(false);
            }
        } else {
            if (taskDept != null) {
                List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(Long.parseLong(taskDept.getPkValue().toString()));

                QFilter userFilter = new QFilter("id", "in", userIds);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
                showParameter.setMultiSelect(false);
            } else {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(notSameCooperationPresonFilter);
                showParameter.setMultiSelect(false);
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String isInit = this.getPageCache().get("isInit");
        if (StringUtils.equals(isInit, "true")) return;
        String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper");
        Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId");
        if (null != key && key.equalsIgnoreCase("copy") && null != parentbill) {
            // 设置版本
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            BigDecimal newVersion = version.add(new BigDecimal(1));
            this.getModel().setValue("version", newVersion);
            // 隐藏导入部门任务按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"importdepttask"});
            String billId = String.valueOf(parentbill);
            this.getModel().setValue("prechangeplan", StringUtils.isNotBlank(billId) ? Long.parseLong(billId) : 0L);
            int intnewVersion = newVersion.intValue();
            if (intnewVersion == 2) {
                this.getModel().setValue("sourceplan", String.valueOf(parentbill));
            } else {
                DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentbill, MetaDataUtil.getEntityId(getAppId(), "deptplan"), "id, sourceplan");
                if (null != parentBill) {
                    this.getModel().setValue("sourceplan", parentBill.getString("sourceplan"));
                }
            }
            // 设置人员
            modifyPerson();
            // 设置字段不可编辑
            this.getView().setEnable(Boolean.FALSE, new String[]{"org", "planningcycle", "timerange", "plantimetange"});
            // 更新属性
            this.getView().updateView("modifier");
            this.getView().updateView("modifytime");
            this.getView().updateView("version");
            this.getView().updateView("prechangeplan");

            // 复制附件
            String sourceBillFormId = this.getView().getFormShowParameter().getFormId();
            Object sourceBillId = parentbill;
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, "attachmentpanel", destinationFormId, destinationBillId, "attachmentpanel");

        }
        TreeEntryGrid treeEntryGrid = this.getView().getControl("taskentity");
        treeEntryGrid.setCollapse(false);
    }

    protected void autoName() {
        String planningcycle = (String) this.getModel().getValue("planningcycle");
        Date startTime = (Date) this.getModel().getValue("STARTTIME");
        if (planningcycle == null || startTime == null) return;

        int year = startTime.getYear() % 100;
        int month = startTime.getMonth();
        int date = startTime.getDate();

        String periodName = null;

        switch (planningcycle) {
            case "YEAR":
                periodName = String.format(ResManager.loadKDString("%s年度计划", "DeptPlanBillPlugin_56", "pccs-placs-formplugin", new Object[0]), year); // 年度
                break;
            case "HALFYEAR":
                if (month < 6) {
                    periodName = String.format(ResManager.loadKDString("%s年上半年度计划", "DeptPlanBillPlugin_57", "pccs-placs-formplugin", new Object[0]), year); // 上半年
                } else {
                    periodName = String.format(ResManager.loadKDString("%s年下半年度计划", "DeptPlanBillPlugin_58", "pccs-placs-formplugin", new Object[0]), year); // 下半年
                }
                break;
            case "QUART":
                switch (month / 3 + 1) {
                    case 1:
                        periodName = String.format(ResManager.loadKDString("%s年第一季度计划", "DeptPlanBillPlugin_59", "pccs-placs-formplugin", new Object[0]), year); // 第一季度
                        break;
                    case 2:
                        periodName = String.format(ResManager.loadKDString("%s年第二季度计划", "DeptPlanBillPlugin_60", "pccs-placs-formplugin", new Object[0]), year); // 第二季度
                        break;
                    case 3:
                        periodName = String.format(ResManager.loadKDString("%s年第三季度计划", "DeptPlanBillPlugin_61", "pccs-placs-formplugin", new Object[0]), year); // 第三季度
                        break;
                    case 4:
                        periodName = String.format(ResManager.loadKDString("%s年第四季度计划", "DeptPlanBillPlugin_62", "pccs-placs-formplugin", new Object[0]), year); // 第四季度
                        break;
                }
                break;
            case "MONTH":
                periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度计划", "DeptPlanBillPlugin_71", "pccs-placs-formplugin", new Object[0]), year, month + 1); // 月度
                break;
            case "WEEK":
                int week;
                if (date % 7 <= 1) week = date / 7 + 1;
                else week = date / 7 + 2;
                periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度第%3$s周计划", "DeptPlanBillPlugin_72", "pccs-placs-formplugin", new Object[0]), year, month + 1, week); // 周度
                break;
        }
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        int intVsrsion = version.intValue();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String name = org.getString("name") + periodName + intVsrsion + ".0";
        this.getModel().setValue("name", name);

    }

    /**
     * 根据层级获取显示层级（按6级循环）
     */
    protected int getOriginLevel(int level) {
        while (level > 6) {
            level -= 6;
        }

        return level;
    }

    /**
     * 递归获取每个节点的层级
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
        if (null == map || map.size() == 0) return;
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        Set<String> keys = taskLevelMap.keySet();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            if (next.getValue() == 0) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            }
            if (!taskIds.contains(String.valueOf(next.getValue()))) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            } else {
                if (keys.contains(String.valueOf(next.getValue()))) {
                    Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
                    if (null != level) {
                        taskLevelMap.put(next.getKey(), level + 1);
                        iterator.remove();
                    }
                }
            }

        }
        setTaskLevel(map, taskIds);
    }

    /**
     * 隐藏层级
     */
    protected void hideLevelNum() {
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        Map<String, Long> map = new HashMap<>();
        int maxLevel = 0;
        for (DynamicObject taskEnetity : taskEntries) {
            map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
        }
        // 重新计算每行的层级
        Set<String> taskIds = new HashSet<>(map.keySet());
        taskLevelMap.clear();
        setTaskLevel(map, taskIds);
        // 取最大层级并缓存每行的层级
        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> (int) o));
        maxLevel = max.isPresent() ? max.get() : 0;
        taskLevelMap.entrySet().stream().forEach(entry -> {
            getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue()));
        });

        for (int i = 1; i <= 6; i++) {
            for (int j = 0; j < 1; j++) {
                if (maxLevel < i)
                    this.getView().setVisible(false, new String[]{"level_" + (i + 6 * j)});
                else this.getView().setVisible(true, new String[]{"level_" + (i + 6 * j)});
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.autoName();
        String isInit = this.getPageCache().get("isInit");
        if (StringUtils.equals(isInit, "true")) return;

        // 设置基本信息
        this.setBaseInfoCollapse();
        this.hideLevelNum();

        String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper");
        Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId");
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        int intVsrsion = version.intValue();
        if (intVsrsion > 1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"org", "planningcycle", "timerange", "plantimetange", "assigner"});
            if (null != key && key.equalsIgnoreCase("copy") && null != parentbill) {
                // 调整计划
                adjustPlan(parentbill);
            }
        }
        String planningcycle = (String) this.getModel().getValue("planningcycle");
        if (null != planningcycle && (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())
                || StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())))
            this.getView().setVisible(Boolean.FALSE, new String[]{"importprojecttask"});
        // 刷新任务导入修改内容
        updateImportTask();
        this.modifyTabName("totaltabpageap", "taskentity");
        this.lockEntry();
        this.setDateEditRange();

        this.setTransactionEntryEnable(0);
        this.getPageCache().put("isInit", "true");
    }

    /**
     * 设置基本信息伸缩面板展开状态
     */
    protected void setBaseInfoCollapse() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = (formShowParameter.getCustomParam("iscopy") != null);
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (OperationStatus.VIEW.equals(status) || isCopy
                || !StringUtils.endsWithIgnoreCase("A", billStatus)) {
            Container baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(true);
        } else {
            Container baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(false);
        }
    }

}
