package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.SerializeHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {

	/**
	 * 新增下级
	 */
	protected void newLowerEntryText(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (!checkNull()) {
			args.setCancel(true);
			return;
		}
		//判断列表记录是否存在
		if (selRows.length != 0) {
			int index = selRows[0];
			//获取Entity行
			DynamicObject entry = (DynamicObject)this.getModel().getEntryRowEntity("taskentity", index);
			//获取分录
			DynamicObjectCollection taskEntries = (DynamicObjectCollection)this.getModel().getEntryEntity("taskentity");
			if (taskEntries == null || taskEntries.isEmpty()) {
				return;
			}
			String entryId = entry.getPkValue().toString();
			DynamicObject relateTask = (DynamicObject)entry.getDynamicObject("relationtask");
			if (relateTask != null && !relateTask.getBoolean("isleaf")) {
				this.getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "DeptPlanBillPlugin_36", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			for(int i = index + 1; i < taskEntries.size(); ++i) {
				String parentId = ((DynamicObject)((DynamicObject)taskEntries.get(i))).get("pid").toString();
				if (parentId != null && entryId.equals(parentId) && ((DynamicObject)((DynamicObject)taskEntries.get(i))).getDynamicObject("relationtask") != null) {
					this.getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "DeptPlanBillPlugin_36", "pccs-placs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			//有分录新建子类
			this.newChildTaskWithTaskEntry(args, grid, selRows);
		}
	}

	/**
	 * 新增子类
	 */
	protected void newChildTaskWithTaskEntry(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (selRows.length > 1) {
			this.getView().showMessage(ResManager.loadKDStringExt("请选取一条记录进行新增子级。", "DeptPlanBillPlugin_85", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		boolean isPercent = this.isTaskPercentCompleted(selRows[0]);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务为已完成的任务，不允许新增子级。", "DeptPlanBillPlugin_38", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		int parentLevel = ((Integer)this.getModel().getValue("level", selRows[0])).intValue();
		int curRowLevel = parentLevel + 1;
		int index = this.getModel().insertEntryRow("taskentity", selRows[0]);
		this.getModel().setValue("level", curRowLevel, index);
		this.getModel().setValue("isleaf", false, selRows[0]);
		DynamicObject taskSource = (DynamicObject)this.getModel().getValue("tasksource", selRows[0]);
		QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue());
		DynamicObject majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[] {filter});
		DynamicObject parentRelationTask = (DynamicObject)this.getModel().getValue("relationtask", selRows[0]);
		if (parentRelationTask != null) {
			if (this.getModel().getValue("taskprojecttx", selRows[0]) != null) {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selRows[0]);
			}else {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selRows[0]);
			}
		}else if (null != taskSource && taskSource.getPkValue().toString().equals(majorType.getPkValue().toString())) {
			if (this.getModel().getValue("taskprojecttx", selRows[0]) != null) {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selRows[0]);
			}else {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selRows[0]);
			}
		}else {
			this.createTaskAndSave(index, PlanTypeEnum.DEPTPLAN.getValue(), false, selRows[0]);
		}
		grid.setCollapse(false);
	}

	protected void createTaskAndSave(int index, String type, boolean isproject, int parentIndex) {
		BigDecimal version = (BigDecimal)this.getModel().getValue("version");
		this.getModel().setValue("taskversion", version, index);
		if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTPLAN.getValue(), type)) {
			this.initDeptTask(index);
		}else if (isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
			this.initProjectSplitTask(index, parentIndex);
		}else if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
			this.initDeptSplitTask(index);
		}
		//Tab页签设置
		this.modifyTabName("totaltabpageap", "taskentity");
		this.lockEntry();
	}

	/**
	 * 新增子级时，非分解计划顺序下加入的分解计划任务处理
	 */
	protected void initDeptSplitTask(int index) {
		DynamicObject taskSource = getDeptSplitTaskSource();
		this.getModel().setValue("belongplantype", getDeptPlanType(), index);
		this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[] {new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
		this.getModel().setValue("tasktype", taskType.getPkValue(), index);
	}

	/**
	 * 新增子级时，非分解计划顺序下加入的任务处理
	 */
	protected void initDeptTask(int index) {
		DynamicObject taskSource = this.getDeptTaskSource();
		this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
		this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[] {new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
		this.getModel().setValue("tasktype", taskType.getPkValue(), index);
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (null != org) {
			this.getModel().setValue("resdepttx", org.getPkValue(), index);
		}
	}

	/**
	 * 新增子级时，从分解计划导入的项目任务处理
	 */
	protected void initProjectSplitTask(int index, int parentIndex) {
		DynamicObject taskSource = getDeptSplitTaskSource();
		this.getModel().setValue("belongplantype", getDeptPlanType(), index);
		this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
		DynamicObject parent = (DynamicObject)this.getModel().getEntryRowEntity("taskentity", parentIndex);
		if (parent.get("taskcontrolleveltx") != null) {
			this.getModel().setValue("taskcontrolleveltx", parent.getDynamicObject("taskcontrolleveltx").getPkValue(), index);
		}
		if (parent.get("majortype") != null) {
			this.getModel().setValue("majortype", parent.getDynamicObject("majortype").getPkValue(), index);
		}
		if (parent.get("tasktype") != null) {
			this.getModel().setValue("tasktype", parent.getDynamicObject("tasktype").getPkValue(), index);
		}
		if (parent.get("taskprojecttx") != null) {
			this.getModel().setValue("taskprojecttx", parent.getDynamicObject("taskprojecttx").getPkValue(), index);
		}
		this.getModel().setValue("tasktimepctx", parent.get("tasktimepctx"), index);
	}

	/**
	 * 非分解计划顺序 分解计划类型任务来源
	 */
	protected DynamicObject getDeptSplitTaskSource() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[] {new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue())});
	}

	/**
	 * 任务来源 部门计划类型
	 */
	protected DynamicObject getDeptTaskSource() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[] {new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
	}

	/**
	 * 所属计划类型 部门计划
	 */
	protected DynamicObject getDeptPlanType() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "plantype"), "", new QFilter[] {new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
	}

	protected boolean checkNull() {
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (null == org) {
			this.getView().showMessage(ResManager.loadKDStringExt("请先选择所属组织。", "DeptPlanBillPlugin_86", "pccs-placs-formplugin", new Object[0]));
			return false;
		}else {
			Object planningcycle = this.getModel().getValue("planningcycle");
			if (null == planningcycle) {
				this.getView().showMessage(ResManager.loadKDStringExt("请先选择计划周期。", "DeptPlanBillPlugin_87", "pccs-placs-formplugin", new Object[0]));
				return false;
			}else {
				Object timerange = this.getModel().getValue("timerange");
				if (null == timerange) {
					this.getView().showMessage(ResManager.loadKDStringExt("请先选择开始时间。", "DeptPlanBillPlugin_88", "pccs-placs-formplugin", new Object[0]));
					return false;
				}else {
					Object startTime = this.getModel().getValue("STARTTIME");
					Object endTime = this.getModel().getValue("ENDTIME");
					if (null != startTime && null != endTime) {
						Object name = this.getModel().getValue("name");
						if (null != name && !StringUtils.equalsIgnoreCase("", name.toString())) {
							return true;
						}else {
							this.getView().showMessage(ResManager.loadKDStringExt("请填写计划名称。", "DeptPlanBillPlugin_90", "pccs-placs-formplugin", new Object[0]));
							return false;
						}
					}else {
						this.getView().showMessage(ResManager.loadKDStringExt("请先选择时间范围。", "DeptPlanBillPlugin_89", "pccs-placs-formplugin", new Object[0]));
						return false;
					}
				}
			}
		}
	}

	/**
	 * 单据保存
	 */
	protected void beforeDoSaveAndSubmit(BeforeDoOperationEventArgs args) {
		if (!checkNull()) {
			args.setCancel(true);
		}else {
			boolean isPlanConflict = justOnePlan("timerange", null);
			if (isPlanConflict) {
				this.getView().showMessage(this.getDeptPlanExistTips());
				args.setCancel(true);
			}
		}
	}

	/**
	 * 修改任务
	 */
	protected void updateEntry(BeforeDoOperationEventArgs args, int[] selRows) {
		if (selRows != null && selRows.length == 1) {
			boolean isPercent = this.isTaskPercentCompleted(selRows[0]);
			if (isPercent) {
				this.getView().showMessage(ResManager.loadKDStringExt("任务为已完成的任务，不允许修改。", "DeptPlanBillPlugin_45", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			this.openUpdateParameter("edit", selRows[0]);
		}else {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择要修改的记录。", "DeptPlanBillPlugin_115", "pccs-placs-formplugin", new Object[0]));
		}
	}

	/**
	 * 引入项目任务
	 */
	protected void importProjectTask(BeforeDoOperationEventArgs args) {
		if (!checkNull()) {
			args.setCancel(true);
		}else {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			Object startTime = this.getModel().getValue("STARTTIME");
			Object endTime = this.getModel().getValue("ENDTIME");
			//完成情况不为已按时完成,已逾期完成
			QFilter completionstatus1 = new QFilter("completionstatus", "<>", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
			QFilter completionstatus2 = new QFilter("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
			//所属计划类型不为私人计划，或任务来源为指派，或为会议任务
			QFilter projectTaskFilter = this.getProjectTaskFilter();
			//项目任务
			QFilter filterProject = new QFilter("project", "<>", 0L);
			//是最新版本
			QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
			//时间
			QFilter time1 = new QFilter("planstarttime", ">=", startTime).and(new QFilter("planstarttime", "<=", endTime));
			QFilter time2 = new QFilter("planendtime", ">=", startTime).and(new QFilter("planendtime", "<=", endTime));
			QFilter time3 = new QFilter("planstarttime", "<=", startTime).and(new QFilter("planendtime", ">=", endTime));
			QFilter jJtime = time1.or(time2).or(time3);
			QFilter beginTime = new QFilter("planendtime", "<=", startTime);
			QFilter timeFilter = jJtime.or(beginTime);
			//处理组织
			Object orgId = org.getPkValue();
			OrgServiceHelper.getAllSubordinateOrgs(((Long) orgId).longValue(), true);
			QFilter deptFilter = new QFilter("responsibledept", "=", orgId).or("multicooperationdept.fbasedataid.id", "=", orgId);
			List<Object> importTaskIds = new ArrayList<Object>(10);
			//获取已引入的任务
			int rowCount = this.getModel().getEntryRowCount("taskentity");
			for (int i = 0; i < rowCount; i++) {
				if (this.getModel().getValue("relationtask", i) != null) {
					DynamicObject task = (DynamicObject)this.getModel().getValue("relationtask", i);
					importTaskIds.add(task.getPkValue());
				}
			}
			//屏蔽掉已引入的任务
			QFilter taskFilter = new QFilter("id", "not in", importTaskIds);
			QFilter filter = completionstatus1.and(completionstatus2).and(projectTaskFilter).and(latestTaskFilter).and(filterProject).and(timeFilter).and(deptFilter).and(taskFilter);
			Map<String, Object> map = new HashMap<>();
			map.put("formId", this.getAppId() + "_taskimportf7");
			map.put("deptid", orgId);
			//filter序列化
			map.put("filter", SerializeHelper.serialize(filter));
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
			showParameter.setCaption(ResManager.loadKDString("引入项目计划", "DeptPlanBillPlugin_46", "pccs-placs-formplugin", new Object[0]));
			StyleCss css = new StyleCss();
			css.setHeight("800px");
			css.setWidth("1500px");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.setCloseCallBack(new CloseCallBack(this, "importprojecttask"));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 获取项目计划的过滤条件
	 */
	protected QFilter getProjectTaskFilter() {
		QFilter filter = new QFilter("belongplantype.plantype", "<>", PlanTypeEnum.PRIVATEPLAN.getValue());
		filter.or(new QFilter("tasksource.number", "=", TaskTypeEnum.ASSIGNTASK.getValue()));
		filter.or(new QFilter("meettask", "is not null", null));
		return filter;
	}

}
