/*
 * Drives the edit form of a personal plan task: it narrows the person and department pickers,
 * fills defaults on a new task, keeps plan start, plan end and absolute duration consistent, and
 * checks the task before save or before a progress report is opened. Most steps read custom
 * parameters that the opening form passes in: orgId, billId, starttime, endtime and tasks. When
 * orgId is missing, the picker filters for the responsible fields, the date limits and all date
 * recalculation are skipped. Edits to the date and duration fields go to calPlanTime, which writes
 * the dependent field inside beginInit/endInit and then calls calCompTimeDeviation and
 * updateTimeDeviationColor to refresh the deviation value and its colour.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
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
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * 个人计划任务
 */
public class PersonPlanTaskEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener {
	/**
	 * Key of the custom parameter that holds the organisation id; setDateEditRange reads the same
	 * key as a literal string.
	 */
	private static final String ORG_ID = "orgId";
	private final static Log logger = LogFactory.getLog(PersonPlanTaskEditPlugin.class);
	/**
	 * Value stored under "person" in the parameters of the progress report form when the current
	 * user is the responsible person or the sharer; COOPERATE_PERSONTYPE below is the value for a
	 * cooperating person.
	 */
	public static final int RESPONORSHARE_PEERSONTYPE=1;
	public static final int COOPERATE_PERSONTYPE=2;
	/**
	 * Registers this plugin as the before-select listener of the four person and department
	 * basedata fields, so beforeF7Select runs for each of them and tells them apart by property
	 * name.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		/*责任人、协办人及其部门的基础资料选择前过滤*/
		// 获取负责人基础资料
		BasedataEdit responsiblePerson = (BasedataEdit) this.getControl("responsibleperson");
		responsiblePerson.addBeforeF7SelectListener(this);
		// 获取负责人部门基础资料
		BasedataEdit responsibleDept = (BasedataEdit) this.getControl("responsibledept");
		responsibleDept.addBeforeF7SelectListener(this);
		// 获取协办人基础资料
		BasedataEdit cooperationPerson = (BasedataEdit) this.getControl("cooperationperson");
		cooperationPerson.addBeforeF7SelectListener(this);
		// 获取协办人部门基础资料
		BasedataEdit cooperationDept = (BasedataEdit) this.getControl("cooperationdept");
		cooperationDept.addBeforeF7SelectListener(this);
	}

	/**
	 * Sets a list filter on the picker that is about to open, based on what the paired person or
	 * department field already holds; a case whose precondition fails sets no filter, so the
	 * picker lists everything.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propName = event.getProperty().getName();
		FormShowParameter param = getView().getFormShowParameter();
		Map<String, Object> customMap = param.getCustomParams();
		switch (propName) {
		/*责任人选择通过组织过滤人员*/
		case "responsibleperson":
			// Users are listed from the chosen responsible department when there is one, otherwise
			// from the orgId custom parameter; without orgId no filter is applied even if a
			// department is set.
			DynamicObject responsibleDept = this.getModel().getDataEntity().getDynamicObject("responsibledept");
			if (null != customMap.get(ORG_ID)) {
				Long orgId = Long.valueOf(customMap.get(ORG_ID).toString());
				if (responsibleDept != null) {
					orgId = Long.valueOf(responsibleDept.getPkValue().toString());
				}
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(orgId);
				String userId = RequestContext.get().getUserId();
				// The current user's departments, looked up with the flag true and then widened to
				// all their subordinate units, decide which flag is passed to getAllUsersOfOrg
				// below: true when the chosen org lies inside that set, false otherwise.
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
				List<Long> userIds = null;
				if(null!=subordinateOrgs&&subordinateOrgs.contains(orgId)){
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
				}else {
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
				}
				QFilter userFilter = new QFilter("id", "in", userIds);
				//设置过滤条件
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(userFilter);
			}
			break;
		case "responsibledept":
			// Candidate departments are orgId and all its subordinate units; the person checked is
			// the selected responsible person, or the current user when none is selected.
			DynamicObject responsiblePreson = this.getModel().getDataEntity().getDynamicObject("responsibleperson");
			if (null != customMap.get(ORG_ID)) {
				Long orgId = Long.valueOf(customMap.get(ORG_ID).toString());
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(orgId);
				List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), orgIds, true);
				String userId = RequestContext.get().getUserId();
				if (responsiblePreson != null) {
					userId = responsiblePreson.getPkValue().toString();
				}
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
				QFilter orgFilter = null;
				// When orgId lies within the units under that person's departments, the whole
				// subtree is offered; otherwise only the person's own departments that are also in
				// the subtree. Example: subtree {10, 11, 12} and own departments {11, 20} leave
				// {11}.
				if(null!=subordinateOrgs&&subordinateOrgs.contains(orgId)){
					orgFilter = new QFilter("id", "in", orgIdList);
				}else {
					List<Long> allDeptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					allDeptList.retainAll(orgIdList);
					orgFilter = new QFilter("id", "in", allDeptList);
				}
				//设置过滤条件
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
			break;
		case "cooperationperson":
			// Cooperating persons are limited to the users of the selected cooperation department;
			// with no department selected the picker is unfiltered.
			DynamicObject cooperationDept = this.getModel().getDataEntity().getDynamicObject("cooperationdept");
			if (cooperationDept != null) {
				List<Long> userIds = UserServiceHelper
						.getAllUsersOfOrg(Long.parseLong(cooperationDept.getPkValue().toString()));
				QFilter userFilter = new QFilter("id", "in", userIds);
				//设置过滤条件
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(userFilter);
			}
			break;
		case "cooperationdept":
			// Without a selected cooperating person the department picker is unfiltered.
			DynamicObject cooperationPreson = this.getModel().getDataEntity().getDynamicObject("cooperationperson");
			if (cooperationPreson != null) {
				String userId = cooperationPreson.getPkValue().toString();
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
						OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
				List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
				// removeAll followed by addAll merges the two lists without duplicates, own
				// departments first. Example: own {5, 7}, subordinate {7, 8} gives {5} and then
				// {5, 7, 8}.
				deptIds.removeAll(subordinateOrgs);
				deptIds.addAll(subordinateOrgs);
				QFilter orgFilter = new QFilter("id", "in", deptIds);
				//设置过滤条件
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Defaults are filled only when the opening form passed billId; otherwise the new task is left
	 * blank.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (null != customParams.get("billId")) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("personplanid",customParams.get("billId"));
			// A new task starts as a level-1 node with isleaf "0" and no parent.
			this.getModel().setValue("level", "1");
			this.getModel().setValue("isleaf", "0");
			this.getModel().setValue("parent", "");
			/*默认责任人和部门为当前登录人员*/
			this.getModel().setValue("responsibledept", Long.valueOf(RequestContext.get().getOrgId()));
			this.getModel().setValue("responsibleperson", RequestContext.get().getUserId());
			QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("plantype", "=", PlanTypeEnum.PRIVATEPLAN.getValue());
			// The plan type is the id of a majortype record whose plantype is the private plan
			// value; if none exists the field stays empty.
			DynamicObject majors = BusinessDataServiceHelper.loadSingle(
					MetaDataUtil.getEntityId(getAppId(), "majortype"), "id",filters);
			if (null != majors) {
				this.getModel().setValue("belongplantype", majors.get("id"));
			}
			
		}
	}

	/**
	 * Order matters little here: date limits are set, the deviation colour is drawn from the
	 * stored value, and the progress report control is disabled unless the task status equals the
	 * checked value.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setDateEditRange();
		updateTimeDeviationColor();
		Object status = this.getModel().getValue("status");
		if(!StatusEnum.CHECKED.getValue().equals(status)) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"progressreport" });
		}
	}

	/**
	 * Limits the plan start, plan end and aim finish pickers to the first and last day that
	 * TaskUtil returns for orgId; when orgId is absent the pickers keep no limits.
	 */
	protected void setDateEditRange() {
		// 时间范围取组织对应的起始、结束日期
		DateEdit planStartTime = this.getControl("planstarttime");
		DateEdit planEndTime = this.getControl("planendtime");
		DateEdit aimFinishTime = this.getControl("aimfinishtime");
		FormShowParameter param = getView().getFormShowParameter();
		Map<String, Object> customMap = param.getCustomParams();
		Object orgId = customMap.get("orgId");
		if(null != orgId) {
			Date firstDay = TaskUtil.getFirstDayByOrg(orgId,getAppId()).getTime();
			Date endDay = TaskUtil.getEndDayByOrg(orgId,getAppId()).getTime();
			planStartTime.setMinDate(firstDay);
			planStartTime.setMaxDate(endDay);
			planEndTime.setMinDate(firstDay);
			planEndTime.setMaxDate(endDay);
			aimFinishTime.setMinDate(firstDay);
			aimFinishTime.setMaxDate(endDay);
		}
	}

	/**
	 * 更新时间偏差字段颜色
	 */
	protected void updateTimeDeviationColor() {
		// Colours the deviation field by its sign: above zero green, below zero red, and at zero
		// the map stays empty so no font colour is set.
		BigDecimal comTimeDeviation = this.getModel().getDataEntity().getBigDecimal("comptimedeviation");
		Map<String, Object> propMap = new HashMap<>();
		if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
			propMap.put("fc", "#00DD2C");
		} else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
			propMap.put("fc", "#FF0000");
		}
		this.getView().updateControlMetadata("comptimedeviation", propMap);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Sends the task's primary key to the parent view as the "id" entry; nothing is returned
		// when there is no data entity or its primary key is null.
		if (null == this.getModel().getDataEntity() || null == this.getModel().getDataEntity().getPkValue()) {
			return;
		}
		Map<String, String> map = new HashMap<>();
		map.put("id", this.getModel().getDataEntity().getPkValue().toString());
		this.getView().returnDataToParent(map);
	}


	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is used, and its old value is what a rejected edit is
        // rolled back to.
        ChangeData changeSet = e.getChangeSet()[0];
        String propertyName = e.getProperty().getName();
        DynamicObject model = this.getModel().getDataEntity();
        // These values are read after the change is applied, so the edited field already holds its
        // new value.
        Date planStartTime = model.getDate("planstarttime");
        Date planEndTime = model.getDate("planendtime");
        BigDecimal absoluteduration = model.getBigDecimal("absoluteduration");
        switch(propertyName) {
        	// Both person fields run the same checks: first the same-person rule, then filling an
        	// empty department from the chosen person.
        	case "responsibleperson":
        	case "cooperationperson":
				DynamicObject respon = (DynamicObject) getModel().getValue("responsibleperson");
				DynamicObject cooper = (DynamicObject) getModel().getValue("cooperationperson");
				DynamicObject respondept = (DynamicObject) getModel().getValue("responsibledept");
				DynamicObject cooperdept = (DynamicObject) getModel().getValue("cooperationdept");
				// 增加判断，如果协办人和责任人是同一个人，则清空协办人，并给出提示
				if ((respon != null) && (cooper != null) &&
					     (StringUtils.equalsIgnoreCase(
						     respon.getPkValue().toString(), 
						     cooper.getPkValue().toString()))) {
					    // The early return means no department is filled from a person pair that
					    // was just rejected.
					    this.getModel().setValue("cooperationperson", null);
					    this.getView().showMessage(
						     ResManager.loadKDStringExt("协办人不能和责任人是同一个人，请重新选择。", 
						     "PersonPlanTaskEditPlugin_0", "pccs-placs-formplugin", new Object[0]));
					    return;
				}
				
				/*
				 * 协办人选择后，带出部门
				 */
				if(null!=cooper) {
					// The department list is built the same way as in the cooperationdept picker,
					// and its first entry is used only when no cooperation department is set yet,
					// so a department the user already chose is kept.
					String userId = cooper.getPkValue().toString();
					List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
					List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
							OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
					List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					deptIds.removeAll(subordinateOrgs);
					deptIds.addAll(subordinateOrgs);
					if(!deptIds.isEmpty() && cooperdept == null) {
						getModel().setValue("cooperationdept", deptIds.get(0));
					}
				}
				
				/*
				 * 责任人选择后，带出部门
				 */
				if(null!=respon) {
					// Same fill rule for the responsible person; it runs after the cooperation
					// step, so one edit can fill both departments.
					String userId = respon.getPkValue().toString();
					List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
					List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
							OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
					List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					deptIds.removeAll(subordinateOrgs);
					deptIds.addAll(subordinateOrgs);
					if(!deptIds.isEmpty() && respondept == null) {
						getModel().setValue("responsibledept", deptIds.get(0));
					}
				}				
        		break;
            case "planstarttime":
                Date oldValue = (Date)changeSet.getOldValue();
                // The new start is accepted when either date is empty or start is on or before end
                // by day; recalculation only happens when the start itself is set.
                if (planStartTime == null || planEndTime == null || DateUtil.compareByDay(planStartTime, planEndTime) <= 0) {
                    if (planStartTime != null) {
	                	calPlanTime("planstarttime");
	                }
                } else {
                    this.getView().showMessage(ResManager.loadKDStringExt("任务计划开始时间应晚于任务计划完成时间。", "PersonPlanTaskEditPlugin_19", "pccs-placs-formplugin", new Object[0]));
                    // beginInit/endInit keep the rollback from firing propertyChanged again, and
                    // updateView pushes the restored value to the screen.
                    this.getModel().beginInit();
                    this.getModel().setValue("planstarttime", oldValue);
                    this.getModel().endInit();
                    this.getView().updateView("planstarttime");
                }
                break;
            case "planendtime":
        		Date oldValueend = (Date)changeSet.getOldValue();
                // The new end is rejected only when both dates exist and end is before start by
                // day; an accepted non-empty end recomputes the duration and then the deviation.
                if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
                    this.getView().showMessage(ResManager.loadKDStringExt("计划完成时间需要大于等于计划开始时间。", "PersonPlanTaskEditPlugin_12", "pccs-placs-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("planendtime", oldValueend);
                    this.getModel().endInit();
                    this.getView().updateView("planendtime");
                } else {
                	if (planEndTime != null) {
                		calPlanTime("planendtime");
	                    calCompTimeDeviation();
                	}
                }
                break;
            case "absoluteduration":
                BigDecimal oldValue1 = (BigDecimal)changeSet.getOldValue();
                // A negative duration is rolled back; zero and positive values go on to
                // calPlanTime.
                if (absoluteduration.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showMessage(ResManager.loadKDStringExt("绝对工期不能小于0。", "PersonPlanTaskEditPlugin_13", "pccs-placs-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("absoluteduration", oldValue1);
                    this.getModel().endInit();
                    this.getView().updateView("absoluteduration");
                } else {
                	calPlanTime("absoluteduration");
                }
                break;
            case "aimfinishtime":
            	// Only the deviation depends on the aim finish date, so no plan date is
            	// recalculated.
            	calCompTimeDeviation();
                break;
            default :
        		break;
        }
    }

	/**
	 * 
	 * 更新绝对工期、计划时间
	 * 
	 */
	protected void calPlanTime(String changeField) {
		// Recomputes the field that depends on changeField using the org calendar in TaskUtil.
		// Every write is wrapped in beginInit/endInit so it does not start another propertyChanged
		// round, which is why calCompTimeDeviation is called directly wherever the plan end moves.
		DynamicObject model = this.getModel().getDataEntity();
		Date planStartTime = model.getDate("planstarttime");
		BigDecimal absoluteDuration = model.getBigDecimal("absoluteduration");
		Date planEndTime = model.getDate("planendtime");
		FormShowParameter param = getView().getFormShowParameter();
		Map<String, Object> customMap = param.getCustomParams();
		if(null == customMap.get(ORG_ID)) {
			return;
		}
		String orgId =  customMap.get(ORG_ID).toString();
		switch(changeField) {
		case "planstarttime":
			// A zero duration means the duration is derived from the two dates; a positive
			// duration means the end is derived from the start; a null duration changes nothing.
			if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
				if(planEndTime!=null) {
					try {
						this.getModel().beginInit();
						BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime, planEndTime,getAppId());
						this.getModel().setValue("absoluteduration", newAbsoluteDuration);
						this.getModel().endInit();
						this.getView().updateView("absoluteduration");
					}catch(KDBizException ex) {
						this.getView().showTipNotification(ex.getMessage());
						this.getModel().beginInit();
						this.getModel().setValue("planstarttime", "");
						this.getModel().endInit();
						this.getView().updateView("planstarttime");
						this.getModel().beginInit();
						this.getModel().setValue("absoluteduration", "");
						this.getModel().endInit();
						this.getView().updateView("absoluteduration");
					}
				}
			} else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
				this.getModel().beginInit();
				// The start day counts as the first day, so a duration of 5 adds 4 days to the
				// start to get the end.
				Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(orgId,planStartTime,
						absoluteDuration.intValue() - 1,getAppId());
				this.getModel().setValue("planendtime", newPlanEndTime);
				calCompTimeDeviation();
				this.getModel().endInit();
				this.getView().updateView("planendtime");
			}
			break;
		case "planendtime":
			// With a start present the duration is always recomputed from the dates, whatever its
			// current value.
			if (planStartTime != null) {
				try {
					this.getModel().beginInit();
					BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime, planEndTime,getAppId());
					this.getModel().setValue("absoluteduration", newAbsoluteDuration);
					this.getModel().endInit();
					this.getView().updateView("absoluteduration");
				}catch(KDBizException ex) {
					this.getView().showTipNotification(ex.getMessage());
					this.getModel().beginInit();
					this.getModel().setValue("planendtime", "");
					this.getModel().endInit();
					this.getView().updateView("planendtime");
					this.getModel().beginInit();
					this.getModel().setValue("absoluteduration", "");
					this.getModel().endInit();
					this.getView().updateView("absoluteduration");
				}
			} else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
				this.getModel().beginInit();
				// With no start, the start is placed a full duration before the end: a duration of
				// 5 moves back 5 days.
				Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(orgId,planEndTime,
						-absoluteDuration.intValue(),getAppId());
				this.getModel().setValue("planstarttime", newPlanStartTime);
				this.getModel().endInit();
				this.getView().updateView("planstarttime");
			}
			break;
		case "absoluteduration":
			// The start takes priority: when present the end moves (start plus duration minus 1);
			// only when it is empty does the start move back from the end.
			if (planStartTime != null) {
				this.getModel().beginInit();
				Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planStartTime,
						absoluteDuration.intValue() - 1,getAppId());
				this.getModel().setValue("planendtime", newPlanEndTime);
				calCompTimeDeviation();
				this.getModel().endInit();
				this.getView().updateView("planendtime");
			} else if (planEndTime != null) {
				this.getModel().beginInit();
				Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(orgId,planEndTime,
						-absoluteDuration.intValue(),getAppId());
				this.getModel().setValue("planstarttime", newPlanStartTime);
				this.getModel().endInit();
				this.getView().updateView("planstarttime");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 更新时间偏差
	 */
	protected void calCompTimeDeviation() {
		// Writes the deviation between plan end and aim finish date and recolours it; it does
		// nothing without orgId or without either date.
		Date aimFinishTime = this.getModel().getDataEntity().getDate("aimfinishtime");
		Date planEndTime = this.getModel().getDataEntity().getDate("planendtime");
		FormShowParameter param = getView().getFormShowParameter();
		Map<String, Object> customMap = param.getCustomParams();
		if (null == customMap.get(ORG_ID)) {
			return;
		}
		String orgId = customMap.get(ORG_ID).toString();
		if (aimFinishTime == null || planEndTime == null) {
			return;
		}
		// The org-calendar day count from plan end to aim finish, minus one. Example: a count of 4
		// stores 3, which updateTimeDeviationColor shows in green.
		BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planEndTime, aimFinishTime,getAppId()).subtract(BigDecimal.ONE);
		this.getModel().setValue("comptimedeviation", days);
		this.getView().updateView("comptimedeviation");
		this.updateTimeDeviationColor();
	}

	/**
	 * On save it checks, in order, the person rules, overlap with the plan's date range, a unique
	 * task name, and start not after end; the first failure shows an error and cancels the save.
	 * The taskreport operation is handed to doTaskReport.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The parent plan's start and end arrive as "yyyy-MM-dd" strings; when parsing fails the
		// error is logged and both dates stay null.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		//获取任务的计划开始时间
		Date planstarttime = (Date) getModel().getValue("planstarttime");
		//获取任务的计划结束时间
		Date planendtime = (Date) getModel().getValue("planendtime");
		//从父页面获取个人计划的开始时间
		String starttime = getView().getFormShowParameter().getCustomParam("starttime").toString();
		String endtime = getView().getFormShowParameter().getCustomParam("endtime").toString();
		Date taskstarttimeFrom = null;
		Date taskendtimeTo = null;
		try {
			//将个人计划的开始时间和结束时间都转为data
			taskstarttimeFrom = dateFormat.parse(starttime);
			taskendtimeTo = dateFormat.parse(endtime);
		} catch (ParseException e) {
			logger.error("parse exceprtion",e);
		}
		if (StringUtils.equals(key, "save")) {
			//获取责任人
			DynamicObject responsible = (DynamicObject)this.getModel().getValue("responsibleperson");
			//获取协办人
			DynamicObject cooperation = (DynamicObject)this.getModel().getValue("cooperationperson");
			//判断责任人，协办人不一样性
			if(responsible!=null&&cooperation!=null) {
				String res = responsible.getPkValue().toString();
				String coop = cooperation.getPkValue().toString();
				String userid = RequestContext.get().getUserId()+"";
				if(res.equals(coop)) {
					this.getView().showErrorNotification(ResManager.loadKDStringExt("协办人和责任人不可重复。", "PersonPlanTaskEditPlugin_20", "pccs-placs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}else if(!res.equals(userid)&&!coop.equals(userid)) {
					this.getView().showErrorNotification(ResManager.loadKDStringExt("当前登录人员必须是任务的责任人或协办人。", "PersonPlanTaskEditPlugin_15", "pccs-placs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			} else if(responsible!=null) {
				String res = responsible.getPkValue().toString();
				String userid = RequestContext.get().getUserId()+"";
				if(!res.equals(userid)) {
					this.getView().showErrorNotification(ResManager.loadKDStringExt("当前登录人员必须是任务的责任人或协办人。", "PersonPlanTaskEditPlugin_15", "pccs-placs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			//与父页面获取的时间进行校验
			boolean flag = checkTime(taskstarttimeFrom,taskendtimeTo);
			//flag为true，校验通过，否则不通过
			if(!flag) {
				this.getView().showErrorNotification(ResManager.loadKDStringExt("任务的时间跨度与个人计划的时间范围不存在交集，请修改任务的时间跨度。", "PersonPlanTaskEditPlugin_6", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			// tasks holds the sibling tasks sent by the parent form; the entered name must not
			// exactly match any of their taskname values.
			Object customParam = getView().getFormShowParameter().getCustomParam("tasks");
			if(customParam!=null) {
				JSONArray jsons= (JSONArray)customParam;
				int size = jsons.size();
				
				String name = getModel().getValue("name").toString();
				HashSet<String> set = new HashSet<String>();
				for(int i=0;i<size;i++) {
					JSONObject object = (JSONObject)jsons.get(i);
					String taskname = object.get("taskname").toString();
					set.add(taskname);
				}
				
				if(set.contains(name)) {
					this.getView().showErrorNotification(ResManager.loadKDStringExt("任务名称不能重复。", "PersonPlanTaskEditPlugin_16", "pccs-placs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// Compared by full timestamp, so equal dates pass and only a start strictly after the
			// end is refused.
			if(planstarttime.after(planendtime)) {
				this.getView().showErrorNotification(ResManager.loadKDStringExt("开始时间应晚于结束时间。", "PersonPlanTaskEditPlugin_21", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
		} else if (StringUtils.equals(key, "taskreport")) {
			doTaskReport(args);
		}
	}
	
	/**
	 * Opens the progress report form for this task. It refuses when a pending report is already in
	 * a workflow; otherwise it works out the user's role and opens that role's open report for
	 * editing, or a new report when none exists.
	 */
	protected void doTaskReport(BeforeDoOperationEventArgs args) {
		Object taskId = this.getModel().getDataEntity().getPkValue();
		
		// 1.校验任务的“进度汇报”单据状态
		QFilter latestFilter = new QFilter("latest", "=", Boolean.TRUE);
		QFilter taskIdFilter = new QFilter("task", "=", taskId);
		QFilter statusFilter = new QFilter("billstatus", "not in",
				new String[] { StatusEnum.CHECKED.getValue(), StatusEnum.TEMPSAVE.getValue() });
		DynamicObject[] noCheckedReports = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "taskreport"), "id,task,percent,autocomplete",
				new QFilter[] { latestFilter, taskIdFilter, statusFilter });
		
		List<String> noCReportIdList = Arrays.stream(noCheckedReports)
				.map(report -> report.getPkValue().toString()).collect(Collectors.toList());
		String[] noCReportIds = new String[noCReportIdList.size()];
		noCReportIdList.toArray(noCReportIds);
		// Any workflow status returned for those report ids blocks a new report until the approval
		// ends; with no pending report an empty id array is passed.
		Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(noCReportIds);
		if(bizProcessStatus != null && !bizProcessStatus.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前任务已有“进度汇报”进入审批流，请先审批再汇报。", "PersonPlanTaskEditPlugin_22", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// 2.检验是否可以编辑任务的进度汇报，如果可以，则跳到编辑页面，否则新增一个进度汇报
		Map<String, Object> map = new HashMap<>();
		map.put("formId", MetaDataUtil.getEntityId(getAppId(), "taskreport"));
		map.put("taskId", taskId);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		showParameter.setAppId(getAppId());
		QFilter taskid = new QFilter("task", "=", taskId);
		QFilter taskreportStatus = (new QFilter("billstatus", "=", StatusEnum.TEMPSAVE.getValue()))
				.or("billstatus", "=", StatusEnum.UNCHECKED.getValue());
		QFilter[] filters = null;

		//2.1 校验当前登录人是属于哪种角色
		String userId = RequestContext.get().getUserId();

		// The role is read from the responsible person, the sharer, and the multi-valued
		// cooperation field, whose entries hold the user id in fbasedataid_id; the single
		// cooperationperson field plays no part here.
		DynamicObject responPerson = (DynamicObject) getModel().getValue("responsibleperson");
		DynamicObjectCollection cooperatePersons = (DynamicObjectCollection) getModel()
				.getValue("multicooperationperson");
		List<Long> coopersonIds = new ArrayList<>();

		if (cooperatePersons != null && !cooperatePersons.isEmpty()) {
			coopersonIds = cooperatePersons.stream()
					.map(cooperatePerson -> cooperatePerson.getLong("fbasedataid_id"))
					.collect(Collectors.toList());
		}

		DynamicObject sharer = (DynamicObject) getModel().getValue("sharer");
		// The responsible person and the sharer share type 1 and see each other's reports;
		// responsible wins when the user holds both roles.
		if ((null != responPerson
				&& StringUtils.equals(responPerson.getString("id"), userId))) {
			map.put("person", RESPONORSHARE_PEERSONTYPE);
			QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.RESPONSIBLEPERSON.getValue())
					.or("persontype", "=", PersonTypeEnum.SHARER.getValue());
			filters = new QFilter[] { taskid, taskreportStatus, taskReportPersonType};
		}
		else if (null != sharer
				&& StringUtils.equals(sharer.getString("id"), userId)) {
			map.put("person", RESPONORSHARE_PEERSONTYPE);
			QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.RESPONSIBLEPERSON.getValue())
					.or("persontype", "=", PersonTypeEnum.SHARER.getValue());
			filters = new QFilter[] { taskid, taskreportStatus, taskReportPersonType};
		}
		else if (!coopersonIds.contains(Long.parseLong(userId))) {
			this.getView().showMessage(ResManager.loadKDStringExt("只有任务的责任人、协办人和共享人，才能汇报该任务。", "PersonPlanTaskEditPlugin_23", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		else {
			map.put("person", COOPERATE_PERSONTYPE);
			QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.COOPERATIONPERSON.getValue());
			filters = new QFilter[] { taskid, taskreportStatus, taskReportPersonType};
		}
		
		
		// Reports in temporary save or unchecked status for this task and role are reusable; the
		// first one loaded is opened in edit mode, otherwise a new report is added.
		DynamicObject[] taskReports = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "taskreport"), ProgressReportConstant.AllProperty, filters);
		if (null != taskReports && taskReports.length > 0) {
			showParameter.setStatus(OperationStatus.EDIT);
			map.put("editreport", Boolean.TRUE);
			((BillShowParameter) showParameter).setPkId(taskReports[0].getPkValue());
		} else {
			showParameter.setStatus(OperationStatus.ADDNEW);
			map.put("addreport", Boolean.TRUE);
		}
		// The custom parameters are set after every entry of map is filled, so the report form
		// receives the role, the mode flag and the task id together.
		showParameter.setCustomParams(map);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * Overlap test between the task dates in the model and the plan range passed in. Example: plan
	 * days 1 to 30 and task days 25 to 35 overlap and pass; task days 31 to 40 start after the
	 * plan ends and fail.
	 */
	protected boolean checkTime(Date planStartTime, Date planEndTime) {
		Date taskStartTime = (Date)this.getModel().getValue("planstarttime");
		Date taskEndTime = (Date)this.getModel().getValue("planendtime");
		if (taskEndTime.before(planStartTime) || taskStartTime.after(planEndTime)) {
			// Inside the no-overlap branch, true is returned only when the task's start and end
			// equal the plan's start and end exactly.
			if (taskStartTime.equals(planStartTime) && taskEndTime.equals(planEndTime)) {
				return true;
			}
			return false;
		}
		return true;
	}

}
