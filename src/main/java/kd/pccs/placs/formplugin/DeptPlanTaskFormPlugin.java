/*
 * Drives the edit form for a department plan task: it narrows the person and department lookup
 * lists, seeds a new entry from parameters passed by the opening page, keeps planned start,
 * planned end, absolute duration and target finish time consistent with one another, and on save
 * checks that the task span overlaps the plan span. Most handlers read the custom parameters of
 * the form's show parameter, chiefly deptId, which selects the organization whose calendar
 * TaskUtil counts days by and which bounds the date pickers. propertyChanged sends date edits to
 * calPlanTime, deptFenjie and calCompTimeDeviation. These write derived fields inside
 * beginInit/endInit blocks and then repaint the affected controls with updateView. On close, the
 * task id, parent id and sequence number are handed back to the calling page.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * <p>部门计划任务单表单插件</p>
 */
public class DeptPlanTaskFormPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener {

    /**
     * Logger used only to record a failure to parse the plan start or end parameter before save.
     */
    private static final Log LOG = LogFactory.getLog(DeptPlanTaskFormPlugin.class);

    /**
     * Registers this plugin as the before-lookup listener on the responsible person, responsible
     * department, cooperation person and cooperation department fields, so beforeF7Select runs
     * before each of those selection lists opens and can narrow its rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit00 = this.getControl("responsibleperson");
        basedataEdit00.addBeforeF7SelectListener(this);
        // 责任部门
        BasedataEdit basedataEdit01 = this.getControl("responsibledept");
        basedataEdit01.addBeforeF7SelectListener(this);
        //协办人
        BasedataEdit basedataEdit1 = this.getControl("cooperationperson");
        basedataEdit1.addBeforeF7SelectListener(this);
        //协办人部门
        BasedataEdit basedataEdit2 = this.getControl("cooperationdept");
        basedataEdit2.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Each filter depends on the edited property and on the custom parameters passed to this
        // form; without the deptId parameter the two responsible-field lookups are left
        // unfiltered.
        String propName = event.getProperty().getName();
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customMap = param.getCustomParams();
        switch (propName) {
            case "responsibleperson":
                // 注入部门过滤条件
                DynamicObject responsibleDept = this.getModel().getDataEntity().getDynamicObject("responsibledept");
                // The responsible person list is scoped to one department: the deptId parameter,
                // replaced by the already chosen responsible department when there is one.
                if (null != customMap.get("deptId")) {
                    Long orgId = Long.valueOf(customMap.get("deptId").toString());
                    // 已选责任部门时，按责任部门过滤责任人
                    if (null != responsibleDept) {
                        orgId = Long.valueOf((responsibleDept.getPkValue()).toString());
                    }
                    List<Long> orgIds = new ArrayList<>();
                    orgIds.add(orgId);

                    // Whether sub-departments count depends on the current user: the departments
                    // the user is in charge of are expanded to their subordinate organizations,
                    // and the chosen department is looked up in that tree.
                    String userId = RequestContext.get().getUserId();
                    //获取当前用户负责部门
                    List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                    //获取负责部门下属所有部门列表
                    List<Long> orgIdList1 = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
                    List<Long> userIds = null;

                    //如果当前选择部门是当前用户负责部门或下属部门，责任人可选择当前部门及下属部门的所有用户
                    if (null != orgIdList1 && orgIdList1.contains(orgId)) {
                        // Example: if the user is in charge of department A and the chosen
                        // department is A's child B, B is in the tree and users of B and its
                        // sub-departments are offered; if B lies outside, only users placed
                        // directly in B are listed. A null tree counts as outside.
                        userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
                    }
                    //如果不是，则责任人仅能选择当前部门的直属用户
                    else {
                        userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
                    }
                    // The resulting id-in filter is set as the filter of the lookup list shown for
                    // this field; the other three cases set their filters the same way.
                    QFilter userFilter = new QFilter("id", "in", userIds);
                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                    listShowParameter.getListFilterParameter().setFilter(userFilter);
                }
                break;
            case "responsibledept":
                // 注入部门过滤条件
                DynamicObject responsiblePreson = this.getModel().getDataEntity().getDynamicObject("responsibleperson");
                // Here the roles swap: the deptId subtree is the outer bound, and the person whose
                // charge decides the scope is the chosen responsible person, or the current user
                // when none is chosen yet.
                if (null != customMap.get("deptId")) {
                    Long orgId = Long.valueOf(customMap.get("deptId").toString());
                    List<Long> orgIds = new ArrayList<>();
                    orgIds.add(orgId);
                    List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), orgIds, true);

                    String userId = RequestContext.get().getUserId();
                    if (null != responsiblePreson) {
                        userId = (responsiblePreson.getPkValue()).toString();
                    }
                    List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                    List<Long> orgIdList1 = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
                    QFilter orgFilter = null;
                    //如果当前选择部门是用户负责部门或下属部门，责任部门可选择当前部门及其下属部门
                    if (null != orgIdList1 && orgIdList1.contains(orgId)) {
                        // Inside that person's charge, every department in the deptId subtree is
                        // offered.
                        orgFilter = new QFilter("id", "in", orgIdList);
                    }
                    //如果不是，则责任部门仅能选择用户所属部门
                    else {
                        // Outside it, the list shrinks to the departments the person belongs to
                        // that also lie in the deptId subtree; e.g. memberships X and Y with only
                        // Y under deptId give a filter of Y alone, and no overlap gives an empty
                        // id list.
                        List<Long> alldeptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
                        alldeptList.retainAll((orgIdList));
                        orgFilter = new QFilter("id", "in", alldeptList);
                    }

                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                    listShowParameter.getListFilterParameter().setFilter(orgFilter);
                }
                break;
            case "cooperationperson":
                // 按协办部门过滤协办人
                DynamicObject cooperationDept = this.getModel().getDataEntity().getDynamicObject("cooperationdept");
                // Without a chosen cooperation department no filter is set and the full user list
                // is offered; with one, only users of that department are listed.
                if (cooperationDept != null) {
                    List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(Long.parseLong((cooperationDept.getPkValue()).toString()));
                    QFilter userFilter = new QFilter("id", "in", userIds);
                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                    listShowParameter.getListFilterParameter().setFilter(userFilter);
                }
                break;
            case "cooperationdept":
                // 按协办人所属部门及负责部门过滤协办部门
                DynamicObject cooperationPreson = this.getModel().getDataEntity().getDynamicObject("cooperationperson");
                // Without a chosen cooperation person the department list stays unfiltered.
                if (cooperationPreson != null) {
                    String userId = (cooperationPreson.getPkValue()).toString();
                    List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                    List<Long> orgIdList1 = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);

                    List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
                    // removeAll before addAll merges the two lists without duplicates while
                    // keeping the person's own departments first; e.g. own departments [A, B] and
                    // charged tree [B, C] give [A] and then [A, B, C].
                    deptIds.removeAll(orgIdList1);
                    deptIds.addAll(orgIdList1);
                    QFilter orgFilter = new QFilter("id", "in", deptIds);
                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                    listShowParameter.getListFilterParameter().setFilter(orgFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customMap = param.getCustomParams();
        // Seeding runs only when the caller opened the form with actionId newentry; any other
        // opening keeps the data as created.
        if (null != customMap.get("actionId") && StringUtils.equals((String) customMap.get("actionId"), "newentry")) {
            // 注入顺序号
            Object taskSeq = customMap.get("seq");
            // taskseq takes the seq parameter as passed; beforeClosed later reads it back as an
            // int and returns it to the caller.
            this.getModel().setValue("taskseq", taskSeq);

            Object parentTaskId = customMap.get("parenttaskid");
            if (parentTaskId != null) {
                // 注入任务层级
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentTaskId, this.getAppId() + "_" + "task");
                // The parent task is loaded from the app's task entity so the new task sits one
                // level below it, e.g. a parent at level 2 gives level 3, and the new task is
                // marked as a leaf.
                this.getModel().setValue("level", parent.getInt("level") + 1);
                this.getModel().setValue("parent", parentTaskId);

                // 注入叶子节点
                this.getModel().setValue("isleaf", "1");
            }
            // 注入任务类型
            QFilter[] filters = new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())};
            // Only the id field is loaded; the first majortype record whose plan type is the
            // department plan becomes belongplantype, and when none matches the field stays empty.
            DynamicObject[] majors = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id", filters);
            if (null != majors && majors.length > 0) {
                this.getModel().setValue("belongplantype", majors[0]);
            }
            if (null != customMap.get("deptId")) {
                // 注入默认责任部门
                this.getModel().setValue("responsibledept", customMap.get("deptId"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customMap = param.getCustomParams();

        // The overlap check applies only to the save operation and is skipped for imported tasks,
        // that is when the isImport parameter is true.
        boolean isImport = null != customMap.get("isImport") && (boolean) customMap.get("isImport");
        if (StringUtils.equals(key, "save") && !isImport) {
            // Both the starttime and endtime parameters must be present; otherwise the save goes
            // ahead without the span check.
            if (null != customMap.get("starttime") && null != customMap.get("endtime")) {
                // 获取部门计划的时间跨度
                String starttime = customMap.get("starttime").toString();
                String endtime = customMap.get("endtime").toString();

                Date taskstarttimeFrom = null;
                Date taskendtimeTo = null;
                // The plan bounds arrive as yyyy-MM-dd strings and so parse to the start of each
                // day; a parse failure is only logged.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    taskstarttimeFrom = dateFormat.parse(starttime);
                    taskendtimeTo = dateFormat.parse(endtime);
                } catch (ParseException e) {
                    LOG.error(e.getMessage());
                }

                // 任务的时间跨度与部门计划的时间跨度进行比较
                boolean flag = responsAndCoopration(taskstarttimeFrom, taskendtimeTo);
                if (!flag) {
                    // When the task span misses the plan span the user sees an error notification
                    // and setCancel stops the save.
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。", "DeptPlanTaskFormPlugin_0", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

        }

    }

    /**
     * desc: 判断范围有没有交集
     *
     * @param taskstarttimeFrom 部门计划开始时间
     * @param taskendtimeTo     部门计划结束时间
     */
    protected boolean responsAndCoopration(Date taskstarttimeFrom, Date taskendtimeTo) {
        // 获取任务时间跨度
        Date planstarttime = (Date) this.getModel().getValue("planstarttime");
        // The task's own planned start and end, read from the model, are compared with the plan
        // bounds passed in; the parameter names describe the plan, not the task.
        Date planendtime = (Date) this.getModel().getValue("planendtime");
        // 计划时间未填全时无从比较，不做校验
        if (planstarttime == null || planendtime == null) {
            return true;
        }

        // Identical spans are accepted at once, before the general overlap test.
        if (planstarttime.equals(taskstarttimeFrom) && planendtime.equals(taskendtimeTo)) {
            return true;
        }
        // Two spans are disjoint only when one ends strictly before the other begins, so touching
        // ends count as overlap; e.g. a plan from day 10 to day 20 rejects a task from day 21 to
        // day 25 but accepts one from day 20 to day 25 when both day-20 values are the same
        // instant.
        if (planendtime.before(taskstarttimeFrom) || planstarttime.after(taskendtimeTo)) {
            return false;
        } else {
            // 两个时间范围存在交集
            return true;
        }


    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs each time data is bound: the deviation color first, then the date-picker bounds,
        // then the import lock.
        this.updateTimeDeviationColor();
        this.setDateEditRange();

        this.isImport();
    }

    /**
     * desc: 判断是不是导入，导入是不能编辑的
     */
    protected void isImport() {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customMap = param.getCustomParams();
        // Imported tasks keep name, task type, planned dates, target finish time and absolute
        // duration read-only; the isImport parameter is cast to boolean, so it has to be passed as
        // a Boolean.
        if (null != customMap.get("isImport") && (boolean) customMap.get("isImport")) {
            this.getView().setEnable(Boolean.FALSE, "name", "tasktype", "planstarttime", "planendtime", "aimfinishtime", "absoluteduration");
        }

    }

    /**
     * <p>设置时间控件取值范围</p>
     */
    protected void setDateEditRange() {
        DateEdit planStartTime = this.getControl("planstarttime");
        DateEdit planEndTime = this.getControl("planendtime");
        DateEdit aimFinishTime = this.getControl("aimfinishtime");

        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customMap = param.getCustomParams();
        // Without deptId the three date pickers keep no bounds.
        if (null != customMap.get("deptId")) {
            Object taskResDeptId = customMap.get("deptId");
            // The organization's first and last day come from TaskUtil for this app, and the same
            // window is applied as minimum and maximum to planned start, planned end and target
            // finish.
            Date firstDay = TaskUtil.getFirstDayByOrg(taskResDeptId,  this.getAppId()).getTime();
            Date endDay = TaskUtil.getEndDayByOrg(taskResDeptId,  this.getAppId()).getTime();

            planStartTime.setMinDate(firstDay);
            planStartTime.setMaxDate(endDay);
            planEndTime.setMinDate(firstDay);
            planEndTime.setMaxDate(endDay);
            aimFinishTime.setMinDate(firstDay);
            aimFinishTime.setMaxDate(endDay);
        }
    }



    /**
     * <p>更新完成时间偏差颜色</p>
     */
    protected void updateTimeDeviationColor(){
        // The fc property of the deviation control gets one color code for a positive deviation
        // and another for a negative one; a zero deviation sends an empty map.
        BigDecimal comTimeDeviation = this.getModel().getDataEntity().getBigDecimal("comptimedeviation");
        Map<String, Object> propMap = new HashMap<>();
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0){
            propMap.put("fc", "#00DD2C");
        }
        else if(comTimeDeviation.compareTo(BigDecimal.ZERO) < 0){
            propMap.put("fc", "#FF0000");
        }
        this.getView().updateControlMetadata("comptimedeviation", propMap);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, for the old and new values of the edited
        // field; the dates below come from the data entity, which already holds the new value.
        ChangeData changeSet = e.getChangeSet()[0];
        String propertyName = e.getProperty().getName();

        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customMap = param.getCustomParams();
        // When deptId is passed, the duration and deviation helpers count days by that
        // organization's calendar; when it is null they count plain days.
        Object deptId = null;
        if (null != customMap.get("deptId")) {
            deptId = customMap.get("deptId");
        }
        DynamicObject model = this.getModel().getDataEntity();
        Date planStartTime = model.getDate("planstarttime");
        Date planEndTime = model.getDate("planendtime");
        Date aimEndTime = model.getDate("aimfinishtime");

        if (StringUtils.equals(propertyName, "planstarttime")) {
            Date oldValue = (Date) changeSet.getOldValue();
            //对比计划开始时间是否晚于计划结束时间，如果晚于，计划开始时间回撤
            if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planStartTime, planEndTime) > 0) {
                // The comparison is by day, so a start later on the same day as the end passes;
                // only a start on a later day is rejected.
                this.getView().showMessage(ResManager.loadKDStringExt("任务计划开始时间应晚于任务计划完成时间。", "DeptPlanTaskFormPlugin_13", "pccs-placs-formplugin", new Object[0]));
                //设置为上一个值
                this.getModel().beginInit();
                // The old value is put back inside beginInit/endInit and the control is then
                // repainted with updateView, the same pattern the helpers use for every derived
                // field.
                this.getModel().setValue("planstarttime", oldValue);
                this.getModel().endInit();
                this.getView().updateView("planstarttime");
                return;
            }
            //根据计划开始时间重新计算绝对工期或计划结束时间
            if (planStartTime != null) {
                // A valid start recalculates duration or end from it, then checks it against the
                // parent task.
                calPlanTime("planstarttime", deptId);
                deptFenjie("planstarttime");
            }
        } else if (StringUtils.equals(propertyName, "planendtime")) {
            //对比计划结束时间是否早于计划开始时间，如果早于，计划结束时间回撤
            Date oldValue = (Date) changeSet.getOldValue();
            // Mirror of the start check: an end on an earlier day than the start is rolled back to
            // the old value.
            if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
                this.getView().showMessage(ResManager.loadKDStringExt("计划完成时间应晚于等于计划开始时间。", "DeptPlanTaskFormPlugin_14", "pccs-placs-formplugin", new Object[0]));

                //设置为上一个值
                this.getModel().beginInit();
                this.getModel().setValue("planendtime", oldValue);
                this.getModel().endInit();
                this.getView().updateView("planendtime");
                return;
            }

            // Order matters here: the target finish default comes first, then duration, then the
            // parent bound, and the deviation last so it sees the final planned end and target
            // finish.
            if (planEndTime != null) {
                //目标完成时间默认为计划结束时间
                if (aimEndTime == null) {
                    // An empty target finish time takes the new planned end.
                    this.getModel().beginInit();
                    this.getModel().setValue("aimfinishtime", planEndTime);
                    this.getModel().endInit();
                    this.getView().updateView("aimfinishtime");
                }
                //更新计划任务持续时间
                calPlanTime("planendtime", deptId);
                deptFenjie("planendtime");
                //更新完成时间偏差
                calCompTimeDeviation(deptId);
            }

        } else if (StringUtils.equals(propertyName, "aimfinishtime")) {
            //更新完成时间偏差
            calCompTimeDeviation(deptId);
        } else if (StringUtils.equals(propertyName, "absoluteduration")) {
            //绝对工期修改后随之改变计划结束时间
            BigDecimal oldValue = (BigDecimal) changeSet.getOldValue();
            BigDecimal newValue = (BigDecimal) changeSet.getNewValue();
            //绝对工期小于1时恢复为原值
            if (newValue.compareTo(BigDecimal.ONE) < 0) {
                // Values below one are rolled back to the old value with a tip; calPlanTime below
                // then reads the duration from the data entity.
                this.getModel().setValue("absoluteduration", oldValue);
                this.getView().showTipNotification(ResManager.loadKDString("绝对工期需要大于0。", "DeptPlanTaskFormPlugin_9", "pccs-placs-formplugin", new Object[0]));
            }
            //计划结束时间 = 计划开始时间+绝对工期
            calPlanTime("absoluteduration", deptId);

        } else if (StringUtils.equals(propertyName, "cooperationperson") || StringUtils.equals(propertyName, "responsibleperson")) {
            //责任人与协办人不能是同一个人员
            DynamicObject zeren = (DynamicObject) this.getModel().getValue("responsibleperson");
            // The two persons are compared by their primary keys as strings, ignoring case; a
            // match clears the cooperation person and stops before any department is filled in.
            DynamicObject xieban = (DynamicObject) this.getModel().getValue("cooperationperson");
            if (zeren != null && xieban != null && StringUtils.equalsIgnoreCase(zeren.getPkValue().toString(), xieban.getPkValue().toString())) {
                this.getModel().setValue("cooperationperson", null);
                this.getView().showMessage(ResManager.loadKDStringExt("请重新选择协办人，不能与责任人相同。", "DeptPlanTaskFormPlugin_15", "pccs-placs-formplugin", new Object[0]));
                return;
            }
            //自动携带协办人、责任人部门
            DynamicObject xiebanDept = (DynamicObject) this.getModel().getValue("cooperationdept");
            // An empty cooperation department is filled with the first department of the
            // cooperation person, using the same merge as the lookup filter, own departments first
            // and then the charged tree; e.g. own [A, B] and tree [B, C] select A, and a person
            // with neither leaves the field empty.
            if (null != xieban && null == xiebanDept) {
                String userId = (xieban.getPkValue()).toString();
                List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                List<Long> orgIdList1 = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
                List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
                deptIds.removeAll(orgIdList1);
                deptIds.addAll(orgIdList1);
                if (deptIds.size() > 0) {
                    this.getModel().setValue("cooperationdept", deptIds.get(0));
                }
            }

            DynamicObject zerenDept = (DynamicObject) this.getModel().getValue("responsibledept");
            // The responsible department is filled the same way from the responsible person, but
            // only while it is still empty, so a department already chosen is not overwritten
            // here.
            if (null != zeren && null == zerenDept) {
                String userId = (zeren.getPkValue()).toString();
                List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                List<Long> orgIdList1 = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
                List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
                deptIds.removeAll(orgIdList1);
                deptIds.addAll(orgIdList1);
                if (deptIds.size() > 0) {
                    this.getModel().setValue("responsibledept", deptIds.get(0));
                }
            }
        }
    }

    /**
     * <p>计算完成时间偏差</p>
     * <p>需同时有计划完成时间与目标完成时间</p>
     */
    protected void calCompTimeDeviation(Object taskResDeptId){
        // Both dates are required; with only one of them the deviation field and its color are
        // left as they were.
        Date aimFinishTime = this.getModel().getDataEntity().getDate("aimfinishtime");
        Date planEndTime = this.getModel().getDataEntity().getDate("planendtime");
        //计划完成时间与目标完成时间均已填写
        if(aimFinishTime != null && planEndTime != null) {
            if(taskResDeptId != null){
                try {
                    // By the organization calendar the deviation is the helper's day count from
                    // planned end to target finish minus one, so a count of 3 stores 2; on a
                    // calendar error the user gets a tip and the plain day difference is stored
                    // instead.
                    BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planEndTime, aimFinishTime, this.getAppId()).subtract(BigDecimal.ONE);
                    this.getModel().setValue("comptimedeviation", days);
                } catch (KDBizException e4) {
                    this.getView().showTipNotification(e4.getMessage());
                    //若企业日历信息有问题，按正常日历计算
                    int days = DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime);
                    this.getModel().setValue("comptimedeviation", days);
                }
            }
            else {
                // Without a department the plain day difference between planned end and target
                // finish is stored unchanged.
                int days = DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime);
                this.getModel().setValue("comptimedeviation", days);
            }
            // The view and the font color are refreshed after each recalculation, since calls from
            // calPlanTime arrive inside an init block.
            this.getView().updateView("comptimedeviation");
            updateTimeDeviationColor();
        }
    }

    /**
     * 部门计划分解限制
     * @param changeField 变化的时间字段
     */
    protected void deptFenjie(final String changeField){
        // Only warns: the dates are never rolled back, and the check applies only when the task
        // has a parent and its plan type's primary key equals the constant id in the string below.
        DynamicObject model = this.getModel().getDataEntity();

        Date planStartTime = model.getDate("planstarttime");
        Date planEndTime = model.getDate("planendtime");

        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype");
        switch (changeField){
            case "planstarttime" :
                // 任务的开始时间早于上级任务的开始时间时提示
                if (null != planStartTime && null != parent && null != plantype) {
                    if (StringUtils.equalsIgnoreCase(plantype.getPkValue().toString(), "697516877831783424")) {
                        Date parentStart = parent.getDate("planstarttime");
                        // A start earlier by day than the parent's planned start triggers the
                        // message; the same day passes.
                        if (null != parentStart && DateUtil.compareByDay(planStartTime, parentStart) < 0) {
                            this.getView().showMessage(ResManager.loadKDStringExt("分解任务的开始时间小于上级任务的开始时间。", "DeptPlanTaskFormPlugin_16", "pccs-placs-formplugin", new Object[0]));
                            return;
                        }
                    }

                }
                break;
            case "planendtime":
                // 任务的结束时间晚于上级任务的结束时间时提示
                if (null != planEndTime && null != parent && null != plantype) {
                    if (StringUtils.equalsIgnoreCase(plantype.getPkValue().toString(), "697516877831783424")) {
                        Date parentEnd = parent.getDate("planendtime");
                        // An end later by day than the parent's planned end triggers the message;
                        // the same day passes.
                        if (null != parentEnd && DateUtil.compareByDay(planEndTime, parentEnd) > 0) {
                            this.getView().showMessage(ResManager.loadKDStringExt("分解任务的结束时间应早于上级任务的结束时间。", "DeptPlanTaskFormPlugin_17", "pccs-placs-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
                break;
        }
    }
    /**
     * <p>计算计划任务持续时间</p>
     * <p>计划（持续时间）与计划开始和计划结束时间交叉影响</p>
     * <p>计划开始与计划结束同时填时，持续时间为累加天数</p>
     */
    protected void calPlanTime(final String changeField, Object taskResDeptId){
        // changeField names the field the user edited, and the switch fills in whichever of the
        // other two can be derived; writes happen between beginInit and endInit and are pushed
        // with updateView afterwards.
        DynamicObject model = this.getModel().getDataEntity();

        Date planStartTime = model.getDate("planstarttime");
        BigDecimal absoluteDuration = model.getBigDecimal("absoluteduration");
        Date newPlanEndTime;
        BigDecimal newAbsoluteDuration;
        int newAbsoluteDays;
        Date newPlanStartTime;
        Date aimEndTime;
        Date planEndTime = model.getDate("planendtime");
        switch (changeField){
            // 绝对工期改变
            case "absoluteduration":
                //计划开始时间存在时，计划结束等于计划开始累加天数
                if(planStartTime != null){
                    this.getModel().beginInit();
                    //按责任部门的企业日历计算
                    if(taskResDeptId != null){
                        //返回累加absoluteDuration后的日期
                        try {
                            // The end is counted inclusively from the start: a duration of 5 from
                            // day 10 adds 4 days and gives day 14, counted in the organization's
                            // working days when deptId is set.
                            newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue()-1, this.getAppId());
                            this.getModel().setValue("planendtime", newPlanEndTime);
                        }
                        catch (KDBizException e1) {
                            //企业日历异常时绝对工期重置为1
                            this.getView().showTipNotification(e1.getMessage());
                            // On a calendar error the end date is not touched and the duration is
                            // set back to 1.
                            this.getModel().setValue("absoluteduration", 1);
                        }
                    }
                    else {
                        //返回累加absoluteDuration后的日期
                        newPlanEndTime = DateUtil.getDateAfterAddDays(planStartTime, absoluteDuration.intValue()-1);
                        this.getModel().setValue("planendtime", newPlanEndTime);
                    }

                    //目标完成时间默认为计划结束时间
                    aimEndTime = (Date) this.getModel().getValue("aimfinishtime");
                    if(aimEndTime == null){
                        newPlanEndTime = (Date) this.getModel().getValue("planendtime");
                        this.getModel().setValue("aimfinishtime", newPlanEndTime);
                    }

                    //更新计划完成偏差
                    calCompTimeDeviation(taskResDeptId);

                    this.getModel().endInit();
                    this.getView().updateView("planendtime");
                    this.getView().updateView("aimfinishtime");

                    deptFenjie("planendtime");
                }
                // 计划开始时间不存在，计划结束时间存在时，计划开始等于计划结束减去持续时长
                else if(planEndTime != null){
                    // With no start but an end, the start is worked backwards from the end
                    // instead.
                    this.getModel().beginInit();
                    //按责任部门的企业日历计算
                    if(taskResDeptId != null){
                        //返回减去absoluteDuration后的日期
                        try {
                            newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(),this.getAppId());
                            this.getModel().setValue("planstarttime", newPlanStartTime);
                        }
                        catch (KDBizException e2) {
                            this.getView().showTipNotification(e2.getMessage());
                            //用实际时间替代
                            newPlanStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absoluteDuration.intValue()+1);
                            this.getModel().setValue("planstarttime", newPlanStartTime);
                        }
                    }
                    else {
                        //返回减去absoluteDuration后的日期
                        newPlanStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absoluteDuration.intValue()+1);
                        this.getModel().setValue("planstarttime", newPlanStartTime);

                    }

                    this.getModel().endInit();
                    this.getView().updateView("planstarttime");

                    deptFenjie("planstarttime");
                }
                break;
            // 计划结束时间修改
            case "planendtime":
                //计划开始时间存在时，持续时间等于计划结束减去计划开始天数
                if(planStartTime != null){
                    // With a start in place the duration is recomputed from start and end; the
                    // plain-day count adds one so both ends are included, e.g. a helper result of
                    // 4 from day 10 to day 14 gives a duration of 5.
                    this.getModel().beginInit();
                    //按责任部门的企业日历计算
                    if(taskResDeptId != null){
                        //返回plantime
                        try {
                            newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime,this.getAppId());
                            this.getModel().setValue("absoluteduration", newAbsoluteDuration);
                        } catch (KDBizException e1) {
                            this.getView().showTipNotification(e1.getMessage());
                            //用实际时间替代
                            newAbsoluteDays =  DateUtil.getDaysBetweenTwoDate(planStartTime, planEndTime) + 1;
                            this.getModel().setValue("absoluteduration", newAbsoluteDays);
                        }
                    }
                    else{
                        //返回plantime
                        newAbsoluteDays =  DateUtil.getDaysBetweenTwoDate(planStartTime, planEndTime) + 1;
                        this.getModel().setValue("absoluteduration", newAbsoluteDays);
                    }

                    this.getModel().endInit();
                    this.getView().updateView("absoluteduration");


                }
                // 计划开始时间不存在，结束时间存在时，用户需要直接录入时间长度字段，计划开始时间，是结束时间减去持续时间字段的天数
                else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
                    // With no start, a positive duration derives the start back from the new end;
                    // a missing or zero duration leaves the start empty.
                    this.getModel().beginInit();
                    if(taskResDeptId != null){
                        //返回减去absoluteDuration后的日期
                        try {
                            newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(), this.getAppId());
                            this.getModel().setValue("planstarttime", newPlanStartTime);
                        }
                        catch (KDBizException e2) {
                            //用实际时间替代
                            this.getView().showTipNotification(e2.getMessage());
                            newPlanStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absoluteDuration.intValue()+1);
                            this.getModel().setValue("planstarttime", newPlanStartTime);
                        }
                    }
                    else {
                        //返回减去absoluteDuration后的日期
                        newPlanStartTime = DateUtil.getDateAfterAddDays(planEndTime, -absoluteDuration.intValue()+1);
                        this.getModel().setValue("planstarttime", newPlanStartTime);
                    }
                    this.getModel().endInit();
                    this.getView().updateView("planstarttime");

                    deptFenjie("planstarttime");

                }
                break;
            // 计划开始时间修改
            case "planstarttime":
                //绝对工期为空或为0且计划结束时间存在时，持续时间等于计划结束减去计划开始天数
                if(absoluteDuration == null || absoluteDuration.compareTo(BigDecimal.ZERO) == 0){
                    // A start edit derives the duration only while it is empty or zero and an end
                    // exists; once a positive duration is set, the end moves instead so the
                    // duration is kept.
                    if(planEndTime != null){
                        this.getModel().beginInit();
                        //按责任部门的企业日历计算
                        if(taskResDeptId != null){
                            //返回天数
                            try {
                                newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime,this.getAppId());
                                this.getModel().setValue("absoluteduration", newAbsoluteDuration);
                            } catch (KDBizException e1) {
                                this.getView().showTipNotification(e1.getMessage());
                                //用实际时间替代
                                newAbsoluteDays =  DateUtil.getDaysBetweenTwoDate(planStartTime, planEndTime) + 1;
                                this.getModel().setValue("absoluteduration", newAbsoluteDays);
                            }
                        }
                        else{
                            //返回天数
                            newAbsoluteDays =  DateUtil.getDaysBetweenTwoDate(planStartTime, planEndTime) + 1;
                            this.getModel().setValue("absoluteduration", newAbsoluteDays);
                        }

                        this.getModel().endInit();
                        this.getView().updateView("absoluteduration");

                    }
                }
                else if(absoluteDuration.compareTo(BigDecimal.ZERO) > 0){
                    // A negative duration matches neither branch and leaves end and duration
                    // unchanged.
                    this.getModel().beginInit();
                    //按责任部门的企业日历计算
                    if(taskResDeptId != null){
                        try {
                            //返回累加absoluteDuration后的日期
                            newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue()-1, this.getAppId());
                            this.getModel().setValue("planendtime", newPlanEndTime);
                        } catch (KDBizException e1) {
                            this.getView().showTipNotification(e1.getMessage());
                            //用实际时间替代
                            newPlanEndTime = DateUtil.getDateAfterAddDays(planStartTime, absoluteDuration.intValue()-1);
                            this.getModel().setValue("planendtime", newPlanEndTime);
                        }
                    }
                    else{
                        //返回累加absoluteDuration后的日期
                        newPlanEndTime = DateUtil.getDateAfterAddDays(planStartTime, absoluteDuration.intValue()-1);
                        this.getModel().setValue("planendtime", newPlanEndTime);
                    }

                    //更新计划完成偏差
                    calCompTimeDeviation(taskResDeptId);

                    // The deviation above is recomputed before endInit because moving the end
                    // changes its distance to the target finish.
                    this.getModel().endInit();
                    this.getView().updateView("planendtime");

                    deptFenjie("planendtime");

                }
                break;
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> returnData = new HashMap<>();
        //获取返回值
        if (null != this.getModel().getDataEntity() && null != this.getModel().getDataEntity().getPkValue()) {
            // The task id is returned only for a task that has a primary key value, and the parent
            // id only when a parent is set.
            returnData.put("taskId", this.getModel().getDataEntity().getPkValue().toString());
        }
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (null != parent) {
            returnData.put("parentTaskId", parent.getPkValue().toString());
        }
        // taskseq is read as an int and always included, together with the ids, in the map
        // returned to the page that opened this form.
        int seq = (int) this.getModel().getValue("taskseq");
        returnData.put("seq", seq);
        this.getView().returnDataToParent(returnData);
    }
}
