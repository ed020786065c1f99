/*
 * Drives a task summary list. It fills the filter panel's project and plan-type dropdowns from the
 * projects the user may view. In setFilter it rewrites each query so tasks are limited by the
 * user's departments, chosen role, risk color and a published plan. It also handles the list
 * operations: progress report, batch mark complete, set sharer, and responsible or assisting task
 * transfer. Those operations run in two steps: beforeDoOperation checks the selection and stores
 * state in the page cache, then confirmCallBack or closedCallBack reads that state back to open
 * transfer bills or save tasks. Batch completion climbs recursively to parent tasks once all their
 * children reach 100.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.project.StageStatusHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.MajorTypeEnum;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.project.ProjectStageEnum;
import kd.pccs.placs.common.enums.project.ProjectStatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsListPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * 任务汇总表-表单插件
 */
public class TaskReportListPlugin extends AbstractPlacsListPlugin {

	private static final Log logger = LogFactory.getLog(TaskReportListPlugin.class);

	/**
	 * Operation keys matched in beforeDoOperation. SZGX, DUTYTASKTF and ASSISTTASKTF are also used
	 * as close or confirm callback ids, and CHOOSEDEPT only as a callback id, so renaming one
	 * changes both routes.
	 */
	private static final String TASKREPORT = "taskreport";// 任务汇报
	private static final String PLBZWC = "plbzwc";// 批量标注完成
	private static final String SZGX = "szgx";// 设置共享
	private static final String DUTYTASKTF = "dutytasktf";// 责任任务转交
	private static final String ASSISTTASKTF = "assisttasktf";// 协办任务转交
	private static final String CHOOSEDEPT = "choosedept";// 选择部门
	/**
	 * Page-cache key that records which transfer ran last. bindUserForTask writes it;
	 * taskDeptTransfer and bindDeptForTask read it to decide how a picked department is applied.
	 */
	private static final String TFTYPE = "tftype";// 转交类型：责任人转交还是协办人转交

	/**
	 * For export, the only check is that at least one row is selected.
	 */
	private static final String EXPORT = "exportlistbyselectfields";
	/**
	 * Close-callback id of the progress report form; closedCallBack refreshes the list when that
	 * form closes.
	 */
	private static final String CALLBACKID_REFRESHBACK = "refreshcallback";
	/**
	 * Written as the percent of the completed task, of the tasks that reference it, and of the
	 * generated report.
	 */
	private static final String PERCENT_OK = "100";// 完成进度
	private static final String TASKREPORT_ORG_SELECT = "taskreport_org_select";// 任务汇报主业务单元

	/**
	 * Values of the "logical" role filter column, compared as strings: 1 responsible person, 2
	 * cooperating person, 3 sharer.
	 */
	public static final String MAINRESPONSE ="1";
	public static final String COOPERATION="2";
	public static final String SHARE ="3";
	public static final int RESPONORSHARE_PEERSONTYPE = 1;
	public static final int COOPERATE_PERSONTYPE = 2;
	/**
	 * Page-cache key holding the JSON list of project ids offered in the project dropdown.
	 * filterContainerBeforeF7Select reads it back.
	 */
	public static final String PROJECT_ITEM_CACHE ="projectitem";

	/**
	 * Runs when the filter panel is built. Common column 0 is taken as the project column and
	 * column 5 as the plan-type column, and both get fresh combo items. On the first build only,
	 * the project filter is preset from the "project" custom parameter.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {

		// 生成过滤条件
		List<FilterColumn> list = args.getCommonFilterColumns();

		// 等级分类列表
		List<Long> orgList = PermServiceHelper.getAllPermOrgsByOperate("15", RequestContext.get().getUserId(),
				this.getAppId(), ((ListView) getView()).getBillFormId(), "view");
		// The project column is taken by position, so reordering the common filter columns in the
		// form design breaks this cast or fills the wrong column.
		CommonFilterColumn projectColumn = (CommonFilterColumn) list.get(0);
		List<ComboItem> proComboItems = buildProComboItems(orgList, RequestContext.get().getUserId());
		projectColumn.setComboItems(proComboItems);
		// 页面缓存项目下拉项，供F7选择时过滤
		List<String> proItemIds = proComboItems.stream().map(item->item.getId()).collect(Collectors.toList());
		// Ids are cached as a JSON string array, for example projects 11 and 12 become
		// ["11","12"], so a later F7 lookup on the project field can be limited to the same
		// projects.
		this.getPageCache().put(PROJECT_ITEM_CACHE, JSON.toJSONString(proItemIds));

		// 专业类型列表
		CommonFilterColumn majorCFC = (CommonFilterColumn) list.get(5);
		// The assign-task source item comes first, then the main, department, private and
		// department-decomposition plan types, then the rest.
		List<ComboItem> majorItems = buildMajorTypeCombo();
		majorCFC.setComboItems(majorItems);

		// 默认带出项目
		String beFirst = this.getPageCache().get("beFirst");
		// beFirst is absent on the first init and set to "false" at the end of this block, so the
		// default project is applied once per page and later rebuilds keep the user's choice.
		if (beFirst == null || beFirst.equals("true")) {

			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			FilterContainer filterContainer = this.getControl("filtercontainerap");
			// Item 1 of the filter container is assumed to be the grid of common columns. The loop
			// stops at the first column bound to project.name or project.fullname and leaves
			// proIndex at -1 if there is none.
			FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);
			int proIndex = -1;
			List<Control> items = filterGridView.getItems();
			for (int i = 0; i < items.size(); i++) {

				CommonFilterColumn filterColumn = (CommonFilterColumn) items.get(i);
				if (filterColumn.getFieldName().equals("project.name")
						|| filterColumn.getFieldName().equals("project.fullname")) {
					proIndex = i;
					break;
				}
			}

			// The default is set only when the opener passed a "project" custom parameter and a
			// project column was found; its string form becomes the default value.
			if (null != customParams.get("project") && proIndex >= 0) {
				((CommonFilterColumn) filterGridView.getItems().get(proIndex))
						.setDefaultValue(customParams.get("project").toString());
			}
			this.getPageCache().put("beFirst", "false");
		}

		super.filterContainerInit(args);
		
	}

	/**
	 * 构建项目过滤条件 - combo
	 * 
	 * @param orgList
	 * @return
	 */
	public List<ComboItem> buildProComboItems(List<Long> orgList, String userId) {

		// Loads the viewable projects, then turns each one into a combo item keyed by its primary
		// key.
		DynamicObject[] projects = getProjByOrgList(orgList, userId);
		return loadProComboItems(projects);
	}

	/**
	 * Loads audited, enabled projects. When the org list is null or empty no org condition is
	 * added, so every audited enabled project is returned rather than none.
	 */
	protected DynamicObject[] getProjByOrgList(List<Long> orgIdList, String userId) {
		DynamicObject[] projects;
		List<QFilter> qFilters = new ArrayList<QFilter>();
		if (orgIdList != null && orgIdList.size() > 0) {

			// The org field path comes from setProjectBizOrgFileName so a subclass can filter on
			// another org field.
			QFilter orgFilter = new QFilter(setProjectBizOrgFileName(), QCP.in, orgIdList);
			qFilters.add(orgFilter);
		}

		QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
		qFilters.add(statusFilter);
		QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
		qFilters.add(enableFilter);
	
		// Reads from getProjectFormId, bd_project by default, and loads only the fields needed for
		// captions and ids.
		projects = BusinessDataServiceHelper.load(getProjectFormId(),
				"id,name,billname,billno,billstatus",
				qFilters.toArray(new QFilter[qFilters.size()]));
		return projects;
	}

	/**
	 * Hook naming the project field that holds the business org used by getProjByOrgList; "org" by
	 * default.
	 */
	protected String setProjectBizOrgFileName() {

		return "org";
	}

	/**
	 * 构建项目过滤条件 - combo添加值
	 * 
	 * @param projects
	 * @return
	 */
	protected List<ComboItem> loadProComboItems(DynamicObject[] projects) {

		// Id and value both carry the project primary key as a string.
		// filterContainerBeforeF7Select later parses that string back to Long; the caption is the
		// project name.
		List<ComboItem> combos = new ArrayList<ComboItem>(10);

		for (DynamicObject project : projects) {

			ComboItem item = new ComboItem();
			item.setId(project.getPkValue().toString());
			item.setCaption(new LocaleString(project.getString("name")));
			item.setValue(project.getPkValue().toString());
			combos.add(item);
		}
		return combos;
	}

	/**
	 * Looks up the enabled task source whose number is the assign-task type and appends it to the
	 * given list as a single combo item. The enable flag is compared with the first character of
	 * DefaultEnum.YES. If the list is null or no such source exists, the list is returned
	 * unchanged.
	 */
	protected List<ComboItem> builldTaskSourceComboUseTaskType(List<ComboItem> list) {

		QFilter enableFilter = new QFilter("enable", QCP.equals, DefaultEnum.YES.getValue().charAt(0));
		QFilter typeFilter = new QFilter("number", QCP.equals, TaskTypeEnum.ASSIGNTASK.getValue());
		DynamicObject assignTaskSource = BusinessDataServiceHelper.loadSingle(
				MetaDataUtil.getEntityId(getAppId(), "tasksource"), "id,name",
				new QFilter[] { enableFilter, typeFilter });

		if (null != list && null != assignTaskSource) {

			ComboItem item = new ComboItem();
			item.setId(assignTaskSource.getString("id"));
			OrmLocaleValue name = (OrmLocaleValue) assignTaskSource.get("name");
			item.setCaption(new LocaleString(name.getLocaleValue()));
			item.setValue(assignTaskSource.getString("id"));
			list.add(item);
		}

		return list;
	}

	/**
	 * 构建专业类型过滤条件 - combo
	 * 
	 * @return
	 */
	protected List<ComboItem> buildMajorTypeCombo() {

		// 加载启用的专业类型
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("enable", QCP.equals, DefaultEnum.YES.getValue().charAt(0));
		// Enabled major types are read ordered by plantype and then number, so items keep that
		// order inside each of the two groups built below.
		DynamicObject[] majorTypes = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "majortype"),
				"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, group, description, plantypename, plantype, issysfield",
				filters, "plantype asc,number asc");
		
		// 先列出交办任务来源，再列出主计划、部门计划、私有库、部门分解计划，最后列出其他计划类型
		List<ComboItem> majorItems = new ArrayList<ComboItem>();

		// 任务来源
		majorItems = builldTaskSourceComboUseTaskType(majorItems);

		// First pass: only the main, department, private and department-decomposition plan types.
		// They land right after the task-source item.
		for (DynamicObject major : majorTypes) {

			String plantype = major.getString("plantype");
			if (StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.MAINPLAN.getValue())
					|| StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.DEPTPLAN.getValue())
					|| StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.PRIVATEPLAN.getValue())
					|| StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {

				ComboItem item = new ComboItem();
				item.setId(major.getString("id"));
				OrmLocaleValue type = (OrmLocaleValue) major.get("plantypename");
				item.setCaption(new LocaleString(type.getLocaleValue()));
				item.setValue(major.getString("id"));
				majorItems.add(item);
			}
		}

		// Second pass appends every other plan type. Its condition is the exact negation of the
		// first pass, so each major type appears once. The caption is plantypename, so two major
		// types with the same plan type show the same text.
		for (DynamicObject major : majorTypes) {

			String plantype = major.getString("plantype");
			if (!StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.MAINPLAN.getValue())
					&& !StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.DEPTPLAN.getValue())
					&& !StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.PRIVATEPLAN.getValue())
					&& !StringUtils.equalsIgnoreCase(plantype, PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {

				ComboItem item = new ComboItem();
				item.setId(major.getString("id"));
				OrmLocaleValue type = (OrmLocaleValue) major.get("plantypename");
				item.setCaption(new LocaleString(type.getLocaleValue()));
				item.setValue(major.getString("id"));
				majorItems.add(item);
			}
		}

		return majorItems;
	}

	/**
	 * Limits the F7 picker on the project field to the projects that filterContainerInit put in
	 * the dropdown.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);

		String fieldName = args.getFieldName();
		if ("project.id".equals(fieldName) || "project.name".equals(fieldName)) {
			
			String projItemStr = this.getPageCache().get(PROJECT_ITEM_CACHE);
			// Relies on filterContainerInit having cached the list; the stream below needs a
			// parsed list.
			List<String> projItems = JSON.parseObject(projItemStr,
					new TypeReference<ArrayList<String>>() {
					});
			// Cached ids are strings; they are parsed back to Long for the id IN filter.
			List<Long> projItemList = projItems.stream().map(Long::parseLong).collect(Collectors.toList());
			args.addCustomQFilter(new QFilter("id", QCP.in, projItemList));
		}
	}

	/**
	 * On search, rebuilds the plan-type dropdown (grid item 5) from the groups of the chosen
	 * project or projects. With no project chosen it returns before calling super, so the base
	 * search handling is skipped.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);
		// 项目
		Object projectId = args.getFilterValue("project.id");
		// projectId is a single value, or an ArrayList when several projects are picked;
		// buildPlanTypeComboItems handles both forms.
		if (projectId == null) {
			return;
		}
		CommonFilterColumn planTypeCommonFilterColumn = (CommonFilterColumn) filterGridView.getItems().get(5);
		List<ComboItem> planTypeComboItems = this.buildPlanTypeComboItems(projectId);
		planTypeCommonFilterColumn.setComboItems(planTypeComboItems);
		super.filterContainerSearchClick(args);
	}

	/**
	 * @return 可用组织集合
	 */
	protected List<Long> getPerOrgIds() {
		// Uses the same permission query as filterContainerInit: the orgs where the current user
		// may view this list's bill form.
		List<Long> orgIds = PermServiceHelper.getAllPermOrgsByOperate("15",
				RequestContext.get().getUserId(), this.getAppId(), ((ListView) getView()).getBillFormId(), "view");
		return orgIds;
	}

	/**
	 * Rewrites the list query each time the list loads. The role filter is removed and turned into
	 * a user and department condition, and a risk-color filter that includes NOCOLOR is widened.
	 * Tasks matching everything plus latest, audited and non-referencing are then prefetched and
	 * checked for a published plan. Only their ids are added back, as an id IN filter.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {

		List<QFilter> realFilterList = e.getQFilters();
		logger.info(String.format("<<<<<log>>>>> e.getQFilters(): %s", realFilterList));
		ListCache listCache = new ListCache(this.getPageCache());
		List<QFilter> cacheFilterList = listCache.getListViewFilterParameter().getQFilters();
		logger.info(String.format("<<<<<log>>>>> filterList: %s", cacheFilterList));

		QFilter logicalQFilter = null;

		QFilter colorQFilter = null;
		// If several logical or riskcolor filters are present, only the last of each is kept.
		for (QFilter qFilter : realFilterList) {
			if (StringUtils.equalsIgnoreCase(qFilter.getProperty(), "logical")) {

				logicalQFilter = qFilter;
			} else if (StringUtils.equalsIgnoreCase(qFilter.getProperty(), "riskcolor")) {

				colorQFilter = qFilter;
			}
		}
		// The logical column only selects which role condition getUserFilterByLogicalFilter
		// builds, so it is taken out of the query before it runs.
		if (null != logicalQFilter) {

			realFilterList.remove(logicalQFilter);
		}

		if (null != colorQFilter) {

			Object riskColor = colorQFilter.getValue();
			List<String> colorList = new ArrayList<String>(10);
			// The color value is a List when several colors are picked and a single String
			// otherwise; both are normalised into colorList.
			if (riskColor instanceof List) {

				List l = (List) riskColor;
				for (Object obj : l) {

					colorList.add((String) obj);
				}
			} else {

				colorList.add((String) riskColor);
			}
			// When NOCOLOR is among the chosen colors, the filter becomes: color is one of the
			// other chosen colors, or is neither red nor yellow. For example RED plus NOCOLOR
			// gives riskcolor in (RED) or riskcolor not in (RED, YELLOW).
			if (colorList.contains(RiskColorEnum.NOCOLOR.getValue())) {

				realFilterList.remove(colorQFilter);

				// 重组 riskColor
				colorList.remove(RiskColorEnum.NOCOLOR.getValue());
				List<String> colors = new ArrayList<String>();
				colors.add(RiskColorEnum.RED.getValue());
				colors.add(RiskColorEnum.YELLOW.getValue());
				QFilter newColorQFilter = new QFilter("riskcolor", QCP.in, colorList)
						.or(new QFilter("riskcolor", QCP.not_in, colors));
				realFilterList.add(newColorQFilter);
			}
		}
		
		// 区分当前用户负责的部门与其他有权限的部门
		String userId = RequestContext.get().getUserId();
		List<Long> chargeOrgList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), Boolean.TRUE);// 当前用户负责的部门
		List<Long> chargeOrgIdList = new ArrayList<Long>(10);
		List<Long> orgIds = getPerOrgIds();
		List<Long> commonOrgIdList = new ArrayList<Long>(10);
		// Splits the permitted orgs into charge orgs (ones the user heads) and common orgs. With
		// no role chosen, each charge org is replaced by the list from getAllSubordinateOrgs; with
		// a role chosen only the org itself is kept. Example: permitted {A, B}, heads {A}, no
		// role: charge gets A's subordinate list and common gets [B].
		for (Long orgId : orgIds) {

			if (chargeOrgList.contains(orgId)) {
				
				if (logicalQFilter == null) {

					// 未选择逻辑时包含全部下级组织
					List<Long> allSubordinateOrgs =OrgServiceHelper.getAllSubordinateOrgs(orgId.longValue(), true);
					chargeOrgIdList.addAll(allSubordinateOrgs);
				} else {

					chargeOrgIdList.add(orgId);
				}
			} else {

				commonOrgIdList.add(orgId);
			}
		}

		
		// 根据逻辑判断获取专注负责人和协办人过滤条件
		QFilter userOrDeptFilter = getUserFilterByLogicalFilter(logicalQFilter, chargeOrgIdList,
				commonOrgIdList);

		// Tasks must be the latest version, audited, and not reference another task (relationtask
		// 0). This is added both to the final query and to the prefetch below.
		QFilter latestTaskFilter = new QFilter("islatest", QCP.equals, "1")
				.and("status", QCP.equals, StatusEnum.CHECKED.getValue()).and("relationtask", QCP.equals, 0);
		realFilterList.add(latestTaskFilter);
		
		List<QFilter> newQFilters = new ArrayList<QFilter>();
		newQFilters.addAll(realFilterList);
		if (null != userOrDeptFilter) {

			newQFilters.add(userOrDeptFilter);
		}

		newQFilters.add(latestTaskFilter);
		
		
		// 查询任务
		DynamicObject[] tasks = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "task"), "belongplantype,plans,planid,tasksource,meettask",
				newQFilters.toArray(new QFilter[newQFilters.size()]));

		// 过滤最新版本为是的任务
		List<Object> taskList = new ArrayList<>();
		// Keeps only ids whose plan is published, plus personal-plan, assigned and meeting tasks,
		// as decided in filterLatestTask and addLatestTask.
		filterLatestTask(tasks, taskList);

		// The role and department condition is only in the prefetch, never in realFilterList, so
		// it reaches the list solely through this id restriction.
		QFilter taskFilter = new QFilter("id", QCP.in, taskList);
		realFilterList.add(taskFilter);
	}

	/**
	 * Hook giving the path of the project's create org on a task.
	 */
	protected String getProjectOrg() {

		return "project.createorg.id";
	}

	/**
	 * 根据逻辑判断获取专注负责人和协办人过滤条件
	 * 
	 * @param logicalQFilter
	 * @param chargeOrgIdList
	 * @param commonOrgIdList
	 * @return
	 */
	protected QFilter getUserFilterByLogicalFilter(QFilter logicalQFilter, List<Long> chargeOrgIdList,
			List<Long> commonOrgIdList) {

		// Builds the role condition. A List value from the logical filter is OR-combined role by
		// role; a single value goes to getUserOrDeptFilterByOneLogical. With no role chosen,
		// charge orgs show every task whose responsible or cooperating department is in them.
		// Common orgs show only tasks where the user is the responsible or cooperating person
		// there, plus tasks shared with the user. Returns null when nothing applies, and then no
		// role condition is used.
		String userId = RequestContext.get().getUserId();

		QFilter userOrDeptFilter = null;
		if (null != logicalQFilter) {

			Object value = logicalQFilter.getValue();
			// Only an ArrayList counts as multi-select; any other value takes the single-role
			// branch, which reads it through toString.
			if (value instanceof ArrayList) {

				List<Object> list = new ArrayList<Object>(10);
				Object listFilter = logicalQFilter.getValue();
				List l = (List) listFilter;
				for (Object obj : l) {

					list.add(obj);
				}

				// Each role is OR-ed onto the filter built so far. Roles 1 and 3 give (user
				// responsible in charge or common orgs) OR sharer is the user.
				for (int i = 0; i < list.size(); i++) {

					String logical = list.get(i).toString();
					userOrDeptFilter = getUserOrDeptFilterByMuiltyLogical(userOrDeptFilter, logical, chargeOrgIdList,
							commonOrgIdList);
				}
			} else {

				userOrDeptFilter = getUserOrDeptFilterByOneLogical(logicalQFilter, chargeOrgIdList, commonOrgIdList);
			}
		} else {

			// 未选择逻辑时，按负责部门全部显示，其他部门只显示我负责、我协办或共享给我的任务
			if (null != chargeOrgIdList && !chargeOrgIdList.isEmpty()) {

				// Charge orgs give full visibility here: any task whose responsible department or
				// any cooperating department is in them, whoever the persons are.
				userOrDeptFilter = (new QFilter("responsibledept", QCP.in, chargeOrgIdList)
						.or("multicooperationdept.fbasedataid.id", QCP.in, chargeOrgIdList));
			}
			if (null != commonOrgIdList && !commonOrgIdList.isEmpty()) {

				// The sharer condition is added only when common orgs exist, so a user with only
				// charge orgs gets no sharer clause. With both lists empty the result stays null.
				if (null != userOrDeptFilter) {
					QFilter respFilter = new QFilter("responsibledept", QCP.in, commonOrgIdList)
							.and("responsibleperson", QCP.equals, Long.parseLong(userId));
					QFilter coopFilter = new QFilter("multicooperationdept.fbasedataid.id", QCP.in,
							commonOrgIdList)
									.and("multicooperationperson.fbasedataid.id", QCP.equals,
											Long.parseLong(userId));
					QFilter shareFilter = new QFilter("sharer", QCP.equals, Long.parseLong(userId));
					userOrDeptFilter = userOrDeptFilter.or(respFilter).or(coopFilter).or(shareFilter);
				} else {
					QFilter respFilter = new QFilter("responsibledept", QCP.in, commonOrgIdList)
							.and("responsibleperson", QCP.equals, Long.parseLong(userId));
					QFilter coopFilter = new QFilter("multicooperationdept.fbasedataid.id", QCP.in,
							commonOrgIdList)
									.and("multicooperationperson.fbasedataid.id", QCP.equals,
											Long.parseLong(userId));
					QFilter shareFilter = new QFilter("sharer", QCP.equals, Long.parseLong(userId));
					userOrDeptFilter = respFilter.or(coopFilter).or(shareFilter);
				}
			}
		}

		return userOrDeptFilter;
	}

	/**
	 * 多个逻辑判断获取专注负责人和协办人过滤条件
	 * 
	 * @param userOrDeptFilter
	 * @param logical
	 * @param chargeOrgIdList
	 * @param commonOrgIdList
	 * @return
	 */
	protected QFilter getUserOrDeptFilterByMuiltyLogical(QFilter userOrDeptFilter, String logical,
			List<Long> chargeOrgIdList, List<Long> commonOrgIdList) {

		// Adds one role to an accumulated filter: a null input starts a new filter, otherwise the
		// role's conditions are OR-ed on. Role 1 needs the user as responsible person with the
		// responsible department in charge or common orgs. Role 2 needs the user among the
		// cooperating persons with a cooperating department in those orgs. Role 3 checks the
		// sharer field. An unknown role leaves the filter as it came in.
		String userId = RequestContext.get().getUserId();
		long userlongId = Long.parseLong(userId);

		if (userOrDeptFilter == null) {

			// Unlike the no-role case, a chosen role requires the current user as the person even
			// in charge orgs, so heading a department adds no extra rows here.
			if (StringUtils.equalsIgnoreCase(logical, MAINRESPONSE)) {// 专注负责人

				if (null != chargeOrgIdList && !chargeOrgIdList.isEmpty()) {

					userOrDeptFilter = new QFilter("responsibledept", QCP.in, chargeOrgIdList).and("responsibleperson",
							QCP.equals, userlongId);
				}

				if (null != commonOrgIdList && !commonOrgIdList.isEmpty()) {

					// 常规部门
					QFilter respFilter = new QFilter("responsibledept", QCP.in, commonOrgIdList)
							.and("responsibleperson", QCP.equals, userlongId);
					if (null != userOrDeptFilter) {
						userOrDeptFilter = userOrDeptFilter.or(respFilter);
					} else {
						userOrDeptFilter = respFilter;
					}
				}
			} else if (StringUtils.equalsIgnoreCase(logical, COOPERATION)) {// 协办人

				if (null != chargeOrgIdList && !chargeOrgIdList.isEmpty()) {

					userOrDeptFilter = new QFilter("multicooperationdept.fbasedataid.id", QCP.in, chargeOrgIdList)
							.and("multicooperationperson.fbasedataid.id", QCP.equals, userlongId);
				}

				if (null != commonOrgIdList && !commonOrgIdList.isEmpty()) {

					QFilter coopFilter = new QFilter("multicooperationdept.fbasedataid.id", QCP.in, commonOrgIdList)
							.and("multicooperationperson.fbasedataid.id", QCP.equals, userlongId);
					if (null != userOrDeptFilter) {
						userOrDeptFilter = userOrDeptFilter.or(coopFilter);
					} else {
						userOrDeptFilter = coopFilter;
					}
				}
			} else if (StringUtils.equalsIgnoreCase(logical, SHARE)) {// 共享人

				userOrDeptFilter = new QFilter("sharer", QCP.in, userlongId);
			}
		} else {

			if (StringUtils.equalsIgnoreCase(logical, MAINRESPONSE)) {// 专注负责人

				if (null != chargeOrgIdList && !chargeOrgIdList.isEmpty()) {

					// 主要负责人
					QFilter chargeRespFilter = new QFilter("responsibledept", QCP.in, chargeOrgIdList)
							.and("responsibleperson", QCP.equals, userlongId);
					userOrDeptFilter = userOrDeptFilter.or(chargeRespFilter);
				}

				if (null != commonOrgIdList && !commonOrgIdList.isEmpty()) {

					// 常规部门
					QFilter respFilter = new QFilter("responsibledept", QCP.in, commonOrgIdList)
							.and("responsibleperson", QCP.equals, userlongId);
					userOrDeptFilter = userOrDeptFilter.or(respFilter);
				}
			} else if (StringUtils.equalsIgnoreCase(logical, COOPERATION)) {// 协办人

				if (null != chargeOrgIdList && !chargeOrgIdList.isEmpty()) {

					QFilter chargeCoopFilter = new QFilter("multicooperationdept.fbasedataid.id", QCP.in,
							chargeOrgIdList).and("multicooperationperson.fbasedataid.id", QCP.equals, userlongId);
					userOrDeptFilter = userOrDeptFilter.or(chargeCoopFilter);
				}

				if (null != commonOrgIdList && !commonOrgIdList.isEmpty()) {

					QFilter coopFilter = new QFilter("multicooperationdept.fbasedataid.id", QCP.in, commonOrgIdList)
							.and("multicooperationperson.fbasedataid.id", QCP.equals, userlongId);
					userOrDeptFilter = userOrDeptFilter.or(coopFilter);
				}
			} else if (StringUtils.equalsIgnoreCase(logical, SHARE)) {// 共享人

				userOrDeptFilter = userOrDeptFilter.or("sharer", QCP.equals, userlongId);
			}
		}
		return userOrDeptFilter;
	}

	/**
	 * 1个逻辑判断获取专注负责人和协办人过滤条件
	 * 
	 * @param logicalQFilter
	 * @param chargeOrgIdList
	 * @param commonOrgIdList
	 * @return
	 */
	protected QFilter getUserOrDeptFilterByOneLogical(QFilter logicalQFilter, List<Long> chargeOrgIdList,
			List<Long> commonOrgIdList) {

		// Applies the same role conditions as the multi-value method for one role, read from the
		// filter value's string form. Returns null for an unknown value, or for roles 1 and 2 when
		// both org lists are empty; role 3 ignores the org lists.
		String userId = RequestContext.get().getUserId();
		long userLongId = Long.parseLong(userId);

		QFilter userOrDeptFilter = null;
		String logical = logicalQFilter.getValue().toString();
		if (StringUtils.equalsIgnoreCase(logical, MAINRESPONSE)) {// 专注负责人

			if (null != chargeOrgIdList && !chargeOrgIdList.isEmpty()) {

				userOrDeptFilter = new QFilter("responsibledept", QCP.in, chargeOrgIdList).and("responsibleperson",
						QCP.equals, userLongId);
			}
			if (null != commonOrgIdList && !commonOrgIdList.isEmpty()) {

				QFilter respFilter = new QFilter("responsibledept", QCP.in, commonOrgIdList).and("responsibleperson",
						QCP.equals, userLongId);
				if (null != userOrDeptFilter) {
					userOrDeptFilter = userOrDeptFilter.or(respFilter);
				} else {
					userOrDeptFilter = respFilter;
				}
			}
		} else if (StringUtils.equalsIgnoreCase(logical, COOPERATION)) {// 协办人

			if (null != chargeOrgIdList && !chargeOrgIdList.isEmpty()) {

				userOrDeptFilter = (new QFilter("multicooperationdept.fbasedataid.id", QCP.in, chargeOrgIdList))
						.and("multicooperationperson.fbasedataid.id", QCP.equals, userLongId);
			}
			if (null != commonOrgIdList && !commonOrgIdList.isEmpty()) {

				QFilter coopFilter = new QFilter("multicooperationdept.fbasedataid.id", QCP.in, commonOrgIdList)
						.and("multicooperationperson.fbasedataid.id", QCP.equals, userLongId);
				if (null != userOrDeptFilter) {
					userOrDeptFilter = userOrDeptFilter.or(coopFilter);
				} else {
					userOrDeptFilter = coopFilter;
				}
			}
		} else if (StringUtils.equalsIgnoreCase(logical, SHARE)) {// 共享人

			userOrDeptFilter = new QFilter("sharer", QCP.equals, userLongId);
		}

		return userOrDeptFilter;
	}

	/**
	 * 过滤最新版本为是的任务
	 * 
	 * @param tasks
	 * @param taskList
	 */
	protected void filterLatestTask(DynamicObject[] tasks, List<Object> taskList) {

		// Sorts each task by the number of its plan type. MASTERPLAN_S tasks are checked against
		// masterplan, TRANSACTIONPLAN_S and DECOMPOSITIONTASK_S against deptplan, and
		// PERSONALPLAN_S tasks are kept outright. Any other type, including a missing one, is
		// checked against specialplan. The shared filter requires the plan to be published.
		QFilter statusFilter = new QFilter("planstatus", QCP.equals, PlanEnum.PUBLISHED.getValue());// 计划状态为已发布
		for (DynamicObject task : tasks) {

			DynamicObject belongType = task.getDynamicObject("belongplantype");
			if (null != belongType && StringUtils.equalsIgnoreCase(belongType.getString("number"),
					"MASTERPLAN_S")) {

				addLatestTask(taskList, statusFilter, task, "masterplan");
			} else if (null != belongType && (StringUtils.equalsIgnoreCase(belongType.getString("number"),
					"TRANSACTIONPLAN_S")
					|| StringUtils.equalsIgnoreCase(belongType.getString("number"),
							"DECOMPOSITIONTASK_S"))) {

				addLatestTask(taskList, statusFilter, task, "deptplan");
			} else if (null != belongType && StringUtils.equalsIgnoreCase(belongType.getString("number"),
					"PERSONALPLAN_S")) {

				taskList.add(task.getPkValue());
			} else {

				// A task with no plan type also ends up here and is checked against specialplan.
				addLatestTask(taskList, statusFilter, task, "specialplan");
			}
		}
	}

	/**
	 * 查询最新版本为是的任务
	 * 
	 * @param taskList
	 * @param statusFilter
	 * @param task
	 * @param entityId
	 */
	protected void addLatestTask(List<Object> taskList, QFilter statusFilter, DynamicObject task, String entityId) {

		// Loads the task's plan by planid from the given plan entity with the published filter,
		// and keeps the task if the plan is found. Without a published plan the task is still kept
		// if its enabled task source is the assign-task type or it has a meeting task. planid must
		// parse as a long. Up to two queries run per task, so cost grows with the size of the
		// prefetch.
		String planId = task.getString("planid");

		DynamicObject taskSource = task.getDynamicObject("tasksource");
		// The source is reloaded with the enable filter, so a disabled source becomes null and no
		// longer keeps the task.
		if (null != taskSource) {

			QFilter enableFilter = new QFilter("enable", QCP.equals, DefaultEnum.YES.getValue().charAt(0));
			QFilter taskSourceFilter = new QFilter("id", QCP.equals, taskSource.getPkValue());
			taskSource = BusinessDataServiceHelper.loadSingle(
					MetaDataUtil.getEntityId(getAppId(), "tasksource"), "id,number",
					new QFilter[] { taskSourceFilter, enableFilter });
		}

		QFilter idFilter = new QFilter("id", QCP.equals, Long.valueOf(planId));
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(
				MetaDataUtil.getEntityId(getAppId(), entityId), "name",
				new QFilter[] { idFilter, statusFilter });
		if (null == plan) {

			if (null != taskSource && StringUtils.equalsIgnoreCase(taskSource.getString("number"),
					TaskTypeEnum.ASSIGNTASK.getValue())) {

				taskList.add(task.getPkValue());
			} else if (null != task.getDynamicObject("meettask")) {

				taskList.add(task.getPkValue());
			}
		} else {

			taskList.add(task.getPkValue());
		}
	}

	/**
	 * Handles clicks on two columns. "percent" opens the newest audited progress report for the
	 * focused task in view mode; "meetassigncount" opens reporttaskview on its meetresolution tab.
	 * Both cancel the default link action.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		ListView view = (ListView) getView();
		Object focusRowPkId = view.getFocusRowPkId();

		Map<String, Object> map = new HashMap<>();

		if (StringUtils.equalsIgnoreCase(fieldName, "percent")) {// 进度列点击

			// First looks for audited reports of this task itself, newest modifytime first;
			// element 0 is the one opened.
			QFilter taskid = new QFilter("task", QCP.equals, focusRowPkId);
			QFilter taskreportStatus = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
			QFilter[] filters = new QFilter[] { taskid, taskreportStatus };
			DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(
					MetaDataUtil.getEntityId(getAppId(), TASKREPORT), ProgressReportConstant.AllProperty,
					filters, "modifytime desc");

			if (null == taskReportObjs || taskReportObjs.length == 0) {

				// With no report of its own, a task at 0 percent has nothing to show. Otherwise
				// the search covers every audited task sharing its source task and takes the
				// single report with the latest audit date. Each dead end shows the same no-record
				// message and cancels the click.
				DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(focusRowPkId,
						MetaDataUtil.getEntityId(getAppId(), "task"));
				int percent = taskObj.getInt("percent");
				if (percent == 0) {

					this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
							"TaskReportListPlugin_42", "pccs-placs-formplugin"));
					args.setCancel(true);
					return;
				}
				// 进度不为0时，按源任务下的所有任务查找最新的已审核汇报记录；没有汇报记录时提示
				DynamicObject sourceTask = taskObj.getDynamicObject("sourcetask");
				if (sourceTask == null) {

					this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
							"TaskReportListPlugin_42", "pccs-placs-formplugin"));
					args.setCancel(true);
					return;
				}
				QFilter sameSourceTaskFilter = new QFilter("sourcetask", QCP.equals, sourceTask.getPkValue().toString());
				QFilter taskStatus = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
				// Only the primary keys of these sibling tasks are used, to build the task IN
				// filter below.
				DynamicObject[] sameSourceTasks = BusinessDataServiceHelper.load(
						MetaDataUtil.getEntityId(getAppId(), "task"),
						"", new QFilter[] { sameSourceTaskFilter, taskStatus });
				if (sameSourceTasks == null || sameSourceTasks.length == 0) {

					this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
							"TaskReportListPlugin_42", "pccs-placs-formplugin"));
					args.setCancel(true);
					return;
				}

				List<String> taskIds = new ArrayList<String>(sameSourceTasks.length);
				for (DynamicObject task : sameSourceTasks) {

					taskIds.add(task.getPkValue().toString());
				}
				taskid = new QFilter("task", QCP.in, taskIds);
				taskReportObjs = BusinessDataServiceHelper.load(
						MetaDataUtil.getEntityId(getAppId(), TASKREPORT),
						ProgressReportConstant.AllProperty,
						new QFilter[] { taskid, taskreportStatus }, "auditdate desc", 1);

				if (null == taskReportObjs || taskReportObjs.length == 0) {

					this.getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
							"TaskReportListPlugin_42", "pccs-placs-formplugin"));
					args.setCancel(true);
					return;
				}

			}

			// formId and pkId pick the report to open; taskId and viewPercent both pass the
			// focused row's id to the report form.
			map.put("formId", MetaDataUtil.getEntityId(getAppId(), TASKREPORT));
			map.put("pkId", taskReportObjs[0].getPkValue().toString());
			map.put("taskId", focusRowPkId);
			map.put("viewPercent", focusRowPkId);
			FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
			parameter.setAppId(getAppId());
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
			args.setCancel(true);// 取消默认打开
		}

		if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {

			map.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
			map.put("pkId", focusRowPkId.toString());
			FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
			parameter.setAppId(getAppId());
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setCustomParam("activedTab", "meetresolution");
			this.getView().showForm(parameter);
			args.setCancel(true);// 取消默认打开
		}
	}

	/**
	 * Routes list operations by key. Each handler either cancels the operation or opens its own
	 * follow-up form or confirm. Keys not listed pass through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		switch (key) {

		case TASKREPORT:

			doTaskReport(args);
			break;

		// 批量标注完成
		case PLBZWC:

			batchMarkCompleted(args);
			break;

		// 设置共享
		case SZGX:

			doSetShare(args);
			break;
		case DUTYTASKTF:

			dutyTaskTransfer(args);
			break;
		case ASSISTTASKTF:

			assistTaskTransfer(args);
			break;

		case EXPORT:
			
			if (((ListView)getView()).getSelectedRows().size()<=0) {
				// 请选择要导出的任务。
				getView().showMessage(ResManager.loadKDStringExt("请选择要导出的任务。", "TaskReportListPlugin_35",
						"pccs-placs-formplugin"));
				args.setCancel(true);
			}
			break;
		}
	}
	
	/**
	 * 协办任务转交
	 * @param args
	 */
	protected void assistTaskTransfer(BeforeDoOperationEventArgs args) {
		
		// Only the first selected row is loaded for the assign-task and completed checks; either
		// one cancels the whole operation.
		Object id = ((ListView)getView()).getSelectedRows().get(0).getPrimaryKeyValue();
		DynamicObject task = BusinessDataServiceHelper.loadSingle(id,MetaDataUtil.getEntityId(getAppId(),"task"));
		if (null != task) {
			
			DynamicObject taskSource = task.getDynamicObject("tasksource");
			String completionStatus = task.getString("completionstatus");
			if (null != taskSource && StringUtils.equalsIgnoreCase(taskSource.getString("number"), TaskTypeEnum.ASSIGNTASK.getValue())) {
				// 交办任务无法转交协办人。
				getView().showMessage(ResManager.loadKDStringExt("交办任务无法转交协办人。", "TaskReportListPlugin_43",
						"pccs-placs-formplugin"));
				args.setCancel(true);
				return;
			} else if (CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)
					|| CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)) {
				
				// 任务已完成，不能转交。
				getView().showMessage(ResManager.loadKDStringExt("任务已完成，不能转交。", "TaskReportListPlugin_37",
						"pccs-placs-formplugin"));
				args.setCancel(true);
				return;
			}
		}
		
		HashMap<String, Object> customMap = new HashMap<>();
		ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
		// taskToRow maps each task id to its 1-based row number, for example row key 0 becomes 1,
		// for the "row %s" messages.
		Map<Object, Integer> taskToRow = new HashMap<Object, Integer>();
		List<Object> taskIds = new ArrayList<Object>();
		for (ListSelectedRow row : listSelectedRows) {
			Object taskId = row.getPrimaryKeyValue();
			taskIds.add(taskId);
			taskToRow.put(taskId, row.getRowKey() + 1);
		}

		if (taskIds.size() > 0) {
			customMap.put("taskIds", taskIds);
		}

		Map<Object, Object> taskIdToDuty = new HashMap<Object, Object>();
		
		// Finds the latest assisttasktransfer bills whose entry rows reference the selected tasks
		// and maps each task to its bill id. If several bills reference a task, the last one
		// iterated wins.
		QFilter taskidFilter = new QFilter("assistentity.atask", QCP.in, taskIds);
		QFilter islatestFilter = new QFilter("islatest", QCP.equals, DefaultEnum.YES.getValue()); 
		QFilter[] ofilters = new QFilter[] {taskidFilter, islatestFilter};

		DynamicObject[] assisttasktransfer = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "assisttasktransfer"),
				"id,name,assistentity.atask", ofilters);

		for (Object taskid : taskIds) {
			for (DynamicObject assisttask : assisttasktransfer) {
				DynamicObjectCollection assistentity = assisttask.getDynamicObjectCollection("assistentity");
				for (DynamicObject dt : assistentity) {
					if (taskid.equals(dt.getDynamicObject("atask").getPkValue())) {
						taskIdToDuty.put(taskid, assisttask.getPkValue());
					}
				}
			}
		}

		// Loads the latest assist-transfer records (islatesta) of the selected tasks to read each
		// one's approval status.
		QFilter taskId = new QFilter("atask", QCP.in, taskIds);
		QFilter islatest = new QFilter("islatesta", QCP.equals, DefaultEnum.YES.getValue()); 
		QFilter[] filters = new QFilter[] {taskId, islatest};

		DynamicObject[] assists = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "assisttransfer"), "id, astatus, atask_id",
				filters);

		List<Object> tempSaveFids = new ArrayList<Object>();;
		List<Object> unCheckedFids = new ArrayList<Object>();;
		List<Object> checkedFids = new ArrayList<Object>();;

		List<Object> tempSaveTaskIds = new ArrayList<Object>();;
		List<Object> unCheckedTaskIds = new ArrayList<Object>();;
		List<Object> checkedTaskIds = new ArrayList<Object>();; // 任务IDs

		boolean isTempSave = false;
		boolean isUnChecked = false;
		boolean isChecked = false;
 
		// Each record whose task has a transfer bill is sorted by astatus into temp-saved,
		// submitted or audited/empty groups, collecting distinct bill ids and task ids per group.
		// Records whose task has no bill are skipped.
		if(assists.length > 0) {

			for(DynamicObject dt : assists) {

				if(taskIdToDuty.get(dt.get("atask_id")) != null) {

					if(StatusEnum.TEMPSAVE.getValue().equals(dt.get("astatus"))) {

						isTempSave = true;

						if(!tempSaveFids.contains(taskIdToDuty.get(dt.get("atask_id")))) {

							tempSaveFids.add(taskIdToDuty.get(dt.get("atask_id")));
						}
						if(!tempSaveTaskIds.contains(dt.get("atask_id"))) {

							tempSaveTaskIds.add(dt.get("atask_id"));
						}

					} else if(StatusEnum.UNCHECKED.getValue().equals(dt.get("astatus"))) {

						isUnChecked = true;

						if(!unCheckedFids.contains(taskIdToDuty.get(dt.get("atask_id")))) {

							unCheckedFids.add(taskIdToDuty.get(dt.get("atask_id")));
						}
						if(!unCheckedTaskIds.contains(dt.get("atask_id"))) {

							unCheckedTaskIds.add(dt.get("atask_id"));
						}

					} else if(StatusEnum.CHECKED.getValue().equals(dt.get("astatus")) || dt.get("astatus") == null) {

						isChecked = true;

						if(!checkedFids.contains(taskIdToDuty.get(dt.get("atask_id")))) {

							checkedFids.add(taskIdToDuty.get(dt.get("atask_id")));
						}
						if(!checkedTaskIds.contains(dt.get("atask_id"))) {

							checkedTaskIds.add(dt.get("atask_id"));
						}
					}
				}
			}

			// Fewer records than selected tasks, or no records at all, is treated as some task
			// being free, so isChecked is set.
			if(taskIds.size() > assists.length) {

				isChecked = true;
			}

		} else {

			isChecked = true;
		}

		List<Object> taskIdSort = new ArrayList<Object>();

		// With nothing submitted: open the temp-saved bill when it is the only bill and nothing is
		// free, otherwise a new transfer form for all selected ids. Example: T1 and T2 both
		// temp-saved in bill B gives tempSaveFids [B] and isChecked false, so B opens.
		if((!isUnChecked) && (isTempSave || isChecked)) {//全部没在审批流程中

			if(tempSaveFids.size() == 1 && !isChecked) {//转交范围一样且唯一

				openTransferRecord(customMap,tempSaveFids.get(0),"_assisttasktransfer");

			} else {

				showForm(customMap,ShowType.MainNewTabPage,getAppId() + "_assisttasktransfer");
			}

		} else if(isUnChecked && !isTempSave && !isChecked) {//全部在审批流程中

			// When everything is submitted: several bills give a row-by-row message instead of
			// opening anything, and exactly one bill is opened directly.
			if(unCheckedFids.size() > 1) {//转交范围一样但不唯一

				StringBuilder detailMessage = getDetailMessage(taskToRow, taskIds, unCheckedTaskIds, taskIdSort);
				this.getView().showMessage(detailMessage.toString());

			} else {

				// isUnChecked guarantees unCheckedFids has an entry, so index 0 exists.
				openTransferRecord(customMap,unCheckedFids.get(0),"_assisttasktransfer");
			}

		} else if(isUnChecked && (isTempSave || isChecked)) {//部分在审批流程中

			// Mixed case: the user confirms first. The single temp-saved bill id (or null) and the
			// submitted task ids go into the page cache for confirmCallBack, which reads and then
			// removes them.
			StringBuilder detailMessage = getDetailMessage(taskToRow, taskIds, unCheckedTaskIds, taskIdSort);

			String shortMessage = ResManager.loadKDString("选中的任务已在转交审批流程中，是否继续？","TaskReportListPlugin_44","pccs-placs-formplugin");
			String pkId = null;
			//一个组织，一条提交或暂存数据
			if (tempSaveFids.size() == 1 && !isChecked) {
				
				pkId = tempSaveFids.get(0).toString();
			} 
				
			this.getPageCache().put("pkId", pkId);
			this.getPageCache().put("unCheckedTaskIds", JSON.toJSONString(unCheckedTaskIds));
			this.getView().showConfirm(shortMessage, detailMessage.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener(ASSISTTASKTF, this));
		}
	}

	/**
	 * 责任任务转交
	 * @param args
	 */
	protected void dutyTaskTransfer(BeforeDoOperationEventArgs args) {
		
		// Mirrors assistTaskTransfer for responsible-person transfers, using dutytasktransfer
		// bills, dutytransfer records (islatestd, dstatus) and the DUTYTASKTF confirm id.
		Object id = ((ListView)getView()).getSelectedRows().get(0).getPrimaryKeyValue();
		DynamicObject task = BusinessDataServiceHelper.loadSingle(id,MetaDataUtil.getEntityId(getAppId(),"task"));
		if (null != task) {
			
			DynamicObject taskSource = task.getDynamicObject("tasksource");
			String completionStatus = task.getString("completionstatus");
			if (null != taskSource && StringUtils.equalsIgnoreCase(taskSource.getString("number"), TaskTypeEnum.ASSIGNTASK.getValue())) {
				// 交办任务无法转交责任人。
				getView().showMessage(ResManager.loadKDStringExt("交办任务无法转交责任人。", "TaskReportListPlugin_45",
						"pccs-placs-formplugin"));
				args.setCancel(true);
				return;
			} else if (CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(completionStatus)
					|| CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(completionStatus)) {
				
				// 任务已完成，不能转交。
				getView().showMessage(ResManager.loadKDStringExt("任务已完成，不能转交。", "TaskReportListPlugin_37",
						"pccs-placs-formplugin"));
				args.setCancel(true);
				return;
			}
		}
		
		HashMap<String, Object> customMap = new HashMap<>();
		ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
		Map<Object, Integer> taskToRow = new HashMap<Object, Integer>();
		List<Object> taskIds = new ArrayList<Object>();

		for (ListSelectedRow row : listSelectedRows) {
			Object taskId = row.getPrimaryKeyValue();
			taskIds.add(taskId);
			taskToRow.put(taskId, row.getRowKey() + 1);
		}

		if (taskIds.size() > 0) {
			customMap.put("taskIds", taskIds);
		}

		Map<Object, Object> taskIdToDuty = new HashMap<Object, Object>();
		QFilter taskidFilter = new QFilter("dutyentity.task", QCP.in, taskIds);
		QFilter islatestFilter = new QFilter("islatest", QCP.equals, DefaultEnum.YES.getValue()); 
		QFilter[] ofilters = new QFilter[] {taskidFilter, islatestFilter};

		DynamicObject[] dutytasktransfers = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "dutytasktransfer"),
				"id,name,dutyentity.task", ofilters);

		for (Object taskid : taskIds) {
			for (DynamicObject dutytask : dutytasktransfers) {
				DynamicObjectCollection dutyentity = dutytask.getDynamicObjectCollection("dutyentity");
				for (DynamicObject dt : dutyentity) {
					if (taskid.equals(dt.getDynamicObject("task").getPkValue())) {
						taskIdToDuty.put(taskid, dutytask.getPkValue());
					}
				}
			}
		}

		QFilter taskId = new QFilter("task", QCP.in, taskIds);
		QFilter islatest = new QFilter("islatestd", QCP.equals, DefaultEnum.YES.getValue()); 
		QFilter[] filters = new QFilter[] {taskId, islatest};

		DynamicObject[] dutys = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "dutytransfer"), "id, dstatus, task_id",
				filters);

		List<Object> tempSaveFids = new ArrayList<Object>();;
		List<Object> unCheckedFids = new ArrayList<Object>();;
		List<Object> checkedFids = new ArrayList<Object>();;

		List<Object> tempSaveTaskIds = new ArrayList<Object>();;
		List<Object> unCheckedTaskIds = new ArrayList<Object>();;
		List<Object> checkedTaskIds = new ArrayList<Object>();; // 任务IDs

		boolean isTempSave = false;
		boolean isUnChecked = false;
		boolean isChecked = false;

		if(dutys.length > 0) {

			// Unlike the assist version, every record sets its status flag even when its task has
			// no transfer bill. Only the temp-saved branch skips a missing bill id; the submitted
			// and audited branches add whatever taskIdToDuty returns.
			for(DynamicObject dt : dutys) {

				if(StatusEnum.TEMPSAVE.getValue().equals(dt.get("dstatus"))) {

					isTempSave = true;

					if(taskIdToDuty.get(dt.get("task_id")) != null
							&& !tempSaveFids.contains(taskIdToDuty.get(dt.get("task_id")))) {

						tempSaveFids.add(taskIdToDuty.get(dt.get("task_id")));
					}
					if(!tempSaveTaskIds.contains(dt.get("task_id"))) {

						tempSaveTaskIds.add(dt.get("task_id"));
					}

				} else if(StatusEnum.UNCHECKED.getValue().equals(dt.get("dstatus"))) {

					isUnChecked = true;

					if(!unCheckedFids.contains(taskIdToDuty.get(dt.get("task_id")))) {

						unCheckedFids.add(taskIdToDuty.get(dt.get("task_id")));
					}
					if(!unCheckedTaskIds.contains(dt.get("task_id"))) {

						unCheckedTaskIds.add(dt.get("task_id"));
					}

				} else if(StatusEnum.CHECKED.getValue().equals(dt.get("dstatus")) || dt.get("dstatus") == null) {

					isChecked = true;

					if(!checkedFids.contains(taskIdToDuty.get(dt.get("task_id")))) {

						checkedFids.add(taskIdToDuty.get(dt.get("task_id")));
					}
					if(!checkedTaskIds.contains(dt.get("task_id"))) {

						checkedTaskIds.add(dt.get("task_id"));
					}
				}
			}

			if(taskIds.size() > dutys.length) {

				isChecked = true;
			}

		} else {

			isChecked = true;
		}

		List<Object> taskIdSort = new ArrayList<Object>();

		if((!isUnChecked) && (isTempSave || isChecked)) {//全部没在审批流程中

			if(tempSaveFids.size() == 1 && !isChecked) {//转交范围一样且唯一

				openTransferRecord(customMap,tempSaveFids.get(0),"_dutytasktransfer");

			} else {

				showForm(customMap,ShowType.MainNewTabPage,getAppId() + "_dutytasktransfer");
			}

		} else if(isUnChecked && !isTempSave && !isChecked) {//全部在审批流程中

			if(unCheckedFids.size() > 1) {//转交范围一样但不唯一

				StringBuilder detailMessage = getDetailMessage(taskToRow, taskIds, unCheckedTaskIds, taskIdSort);
				this.getView().showMessage(detailMessage.toString());

			} else {

				openTransferRecord(customMap,unCheckedFids.get(0),"_dutytasktransfer");
			}

		} else if(isUnChecked && (isTempSave || isChecked)) {//部分在审批流程中

			StringBuilder detailMessage = getDetailMessage(taskToRow, taskIds, unCheckedTaskIds, taskIdSort);

			String shortMessage = ResManager.loadKDString("选中的任务已在转交审批流程中，是否继续？","TaskReportListPlugin_44","pccs-placs-formplugin");
			String pkId = null;
			//一个组织，一条提交或暂存数据
			if (tempSaveFids.size() == 1 && !isChecked) {
				
				pkId = tempSaveFids.get(0).toString();
			} 
				
			this.getPageCache().put("pkId", pkId);
			this.getPageCache().put("unCheckedTaskIds", JSON.toJSONString(unCheckedTaskIds));
			this.getView().showConfirm(shortMessage, detailMessage.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener(DUTYTASKTF, this));
		}
	}

	/**
	 * Collects the submitted task ids in selection order into taskIdSort, which callers pass in
	 * empty. It then writes one "row %s is in the approval flow" line per task, using taskToRow,
	 * separated by CRLF. Example: rows 1 to 3 selected with only row 3 submitted gives one line
	 * for row 3.
	 */
	@NotNull
	private StringBuilder getDetailMessage(Map<Object, Integer> taskToRow, List<Object> taskIds,
			List<Object> unCheckedTaskIds, List<Object> taskIdSort) {
		for (Object tId : taskIds) {
			for (Object unCheckedTaskId : unCheckedTaskIds) {
				if (tId.equals(unCheckedTaskId)) {
					taskIdSort.add(tId);
					break;
				}
			}
		}
		StringBuilder detailMessage = new StringBuilder();
		for (Object sortId : taskIdSort) {
			detailMessage.append(
					String.format(
							ResManager.loadKDString("第%s行任务已在审批流程中。", "TaskReportListPlugin_46",
								"pccs-placs-formplugin"),
						taskToRow.get(sortId))).append("\r\n");
		}
		return detailMessage;
	}

	/**
	 * Opens an existing transfer bill: formId is the app id plus the suffix and pkId the bill id.
	 * customMap is changed in place and still carries the taskIds the caller put in.
	 */
	private void openTransferRecord(HashMap<String, Object> customMap, Object billId, String formId) {
		customMap.put("formId", getAppId() + formId);
		customMap.put("pkId", billId.toString());
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(customMap);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}

	/**
	 * Opens a form by its full id in the given show type, with customMap as custom parameters; a
	 * null map becomes an empty one first.
	 */
	private void showForm(Map<String, Object> customMap, ShowType newWindow, String formId) {

		if (customMap == null) {
			
			customMap = new HashMap<>();
		}
		
		customMap.put("formId", formId);
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(customMap);
		parameter.getOpenStyle().setShowType(newWindow);
		this.getView().showForm(parameter);
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		// Only the progress report operation triggers a refresh here; the other operations refresh
		// from their callbacks.
		if(StringUtils.equals(key,TASKREPORT)) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Opens the bos_user list picker. The chosen user returns through closedCallBack under SZGX,
	 * where bindUserForTask writes it as sharer of every selected task.
	 */
	protected void doSetShare(BeforeDoOperationEventArgs args) {
		
		// 选中姓名
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", false, 1, true);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, SZGX));
		this.getView().showForm(listShowParameter);
	}
	
	/**
	 * Same picker as the event version, for callers that have no operation arguments.
	 */
	protected void doSetShare() {
		
		// 选中姓名
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", false, 1, true);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, SZGX));
		this.getView().showForm(listShowParameter);
	}

	/*
	 * 批量标注完成
	 */
	protected void batchMarkCompleted(BeforeDoOperationEventArgs args) {

		// Finds the permission item whose display name equals the localized "batch mark complete"
		// text; permid stays empty if no item matches.
		List<Map<String, String>> permObjectsByNumber = PermissionServiceHelper
				.getPermObjectsByNumber(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
		String permid = "";
		for (Map<String, String> map : permObjectsByNumber) {
			if (map.get("permItemName").equals(ResManager.loadKDString("批量标注完成", "TaskReportListPlugin_16",
					"pccs-placs-formplugin"))) {
				permid = map.get("permItemId");
				break;
			}
		}
		String userId = RequestContext.get().getUserId();
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(userId)),
				this.getAppId(), MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), permid);

		// Without all-org permission, the user's current org must be one of the permitted orgs, or
		// the operation is cancelled.
		if (!allPermOrgs.hasAllOrgPerm()) { // 无所有组织权限

			long orgId = RequestContext.get().getOrgId();
			List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
			if (!hasPermOrgs.contains(orgId)) {
				this.getView().showMessage(ResManager.loadKDStringExt("您没有“批量标注完成”的权限。",
						"TaskReportListPlugin_47", "pccs-placs-formplugin"));
				args.setCancel(true);
				return;
			}
		}
		ListView listView = (ListView) getView();

		ListSelectedRowCollection listSelectedRows = listView.getSelectedRows();

		List<Object> taskIdList = new ArrayList<>();

		for (ListSelectedRow row : listSelectedRows) {
			Object taskId = row.getPrimaryKeyValue();
			taskIdList.add(taskId);
		}

		// Tasks that are skipped: those with a latest, audited, manually completed report at 100
		// percent, and those whose latest non-audited report has a workflow process.
		QFilter manualComFilter = new QFilter("autocomplete", QCP.equals, false);
		QFilter latestFilter = new QFilter("latest", QCP.equals, true);
		QFilter percentFilter = new QFilter("percent", QCP.equals, 100);
		QFilter taskIdFilter = new QFilter("task", QCP.in, taskIdList);
		QFilter statusFilter1 = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
		DynamicObject[] manualComReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), TASKREPORT),
				"id,task,percent,autocomplete", new QFilter[] { manualComFilter, latestFilter, percentFilter, taskIdFilter, statusFilter1 });
		QFilter statusFilter2 = new QFilter("billstatus", QCP.not_equals, StatusEnum.CHECKED.getValue());
		DynamicObject[] noCheckedReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), TASKREPORT),
				"id,task,percent,autocomplete",
				new QFilter[] { latestFilter, taskIdFilter, statusFilter2 });
		List<String> noCReportIdList = Arrays.stream(noCheckedReports).map(o -> o.getPkValue().toString()).collect(Collectors.toList());
		String[] noCReportIds = new String[noCReportIdList.size()];
 		noCReportIdList.toArray(noCReportIds);
		Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(noCReportIds);
		// When these counts reach the selection size, nothing is left to mark. For example 3
		// selected, 2 completed and 1 in process gives 3 >= 3, and the operation is cancelled.
		if (manualComReports.length + bizProcessStatus.size() >= taskIdList.size()) {

			this.getView().showTipNotification(ResManager.loadKDString("选中的任务均已完成或其进度汇报处于流程中，不允许再次批量标注完成。",
					"TaskReportListPlugin_39", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		List<Object> manualComTaskIds = Arrays.stream(manualComReports).map(o -> o.getDynamicObject("task").getPkValue()).collect(Collectors.toList());

		List<Object> inProcessTaskIds = new ArrayList<>();
		for (DynamicObject noCReport : noCheckedReports) {
			if (bizProcessStatus.containsKey(noCReport.getPkValue().toString())) {
				inProcessTaskIds.add(noCReport.getDynamicObject("task").getPkValue());
			}
		}
		// The remaining ids are the tasks to mark; their row names, in selection order, form the
		// confirm detail text.
		taskIdList.removeAll(manualComTaskIds);
		taskIdList.removeAll(inProcessTaskIds);

		StringBuilder detailMessage = new StringBuilder();

		for (ListSelectedRow row : listSelectedRows) {
			Object taskId = row.getPrimaryKeyValue();
			if (taskIdList.contains(taskId)) {
				detailMessage.append(row.getName()).append("\r\n");
			}
		}

		// The ids are cached under batchMarkTaskIds and read by batchMarkConfirm once the user
		// accepts the PLBZWC confirm.
		String batchMarkTaskIds = SerializationUtils.toJsonString(taskIdList);
		this.getPageCache().put("batchMarkTaskIds", batchMarkTaskIds);
		String shortMessage = String.format(
				ResManager.loadKDString("除掉已完成和其进度汇报处于流程中的任务，剩余共%s张单据，确定要将选中单据批量标注完成吗？",
						"TaskReportListPlugin_28", "pccs-placs-formplugin"),
				taskIdList.size());
		this.getView().showConfirm(shortMessage, detailMessage.toString(), MessageBoxOptions.OKCancel,
				ConfirmTypes.Default, new ConfirmCallBackListener(PLBZWC, this));
	}
	

	/**
	 * 进度汇报
	 * @param args
	 */
	protected void doTaskReport(BeforeDoOperationEventArgs args) {
		if (((ListView) getView()).getSelectedRows().size() > 1) {
			this.getView().showMessage(ResManager.loadKDStringExt("一次只允许汇报一条任务，请重新选择。", "TaskReportListPlugin_5",
					"pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		Object taskId = ((ListView) getView()).getSelectedRows().get(0).getPrimaryKeyValue();

		// Reporting is blocked while any latest report of this task that is neither audited nor
		// temp-saved has a workflow process.
		QFilter latestFilter = new QFilter("latest", QCP.equals, Boolean.TRUE);
		QFilter taskIdFilter = new QFilter("task", QCP.equals, taskId);
		QFilter statusFilter = new QFilter("billstatus", QCP.not_in, new String[] { StatusEnum.CHECKED.getValue(), StatusEnum.TEMPSAVE.getValue() });
		DynamicObject[] noCheckedReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), TASKREPORT),
				"id,task,percent,autocomplete", new QFilter[] { latestFilter, taskIdFilter, statusFilter });

		List<String> noCReportIdList = Arrays.stream(noCheckedReports).map(o -> o.getPkValue().toString()).collect(Collectors.toList());
		String[] noCReportIds = new String[noCReportIdList.size()];
 		noCReportIdList.toArray(noCReportIds);
		Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(noCReportIds);
		if (null != bizProcessStatus && !bizProcessStatus.isEmpty()) {

			this.getView().showTipNotification(
					ResManager.loadKDString("当前任务已有“进度汇报”进入审批流，请先审批再汇报。", "TaskReportListPlugin_48", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		// The full task is loaded to read its responsible person, cooperating persons and sharer
		// for the role check.
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId,MetaDataUtil.getEntityId(getAppId(),"task"));

		Map<String, Object> map = new HashMap<>();
		map.put("formId", MetaDataUtil.getEntityId(getAppId(), "taskreport"));
		map.put("taskId", taskId);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		showParameter.setAppId(getAppId());
		
		// Looks for the user's own temp-saved or submitted report. As responsible person or sharer
		// (person 1) it matches reports of either of those person types; as a cooperator (person
		// 2) it matches cooperation-person reports. Responsible or sharer wins over cooperator.
		// Users with none of these roles are refused.
		QFilter taskid = new QFilter("task", QCP.equals, task.getPkValue());
		QFilter taskreportStatus = new QFilter("billstatus", QCP.equals, StatusEnum.TEMPSAVE.getValue())
				.or("billstatus", QCP.equals, StatusEnum.UNCHECKED.getValue());
		QFilter[] filters = null;
		String userId = RequestContext.get().getUserId();
		DynamicObject responPerson = task.getDynamicObject("responsibleperson");
		DynamicObjectCollection cooperatePersons = task.getDynamicObjectCollection("multicooperationperson");
		List<Long> coopersonIds = cooperatePersons.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
		DynamicObject sharer = task.getDynamicObject("sharer");
		
		// 责任人或共享人
		if (null != responPerson && StringUtils.equals(responPerson.getString("id"), userId)
				|| (null != sharer && StringUtils.equals(sharer.getString("id"), userId))) {
			map.put("person", 1);
			QFilter taskReportPersonType = new QFilter("persontype", QCP.equals, PersonTypeEnum.RESPONSIBLEPERSON.getValue())
					.or("persontype", QCP.equals, PersonTypeEnum.SHARER.getValue());
			filters = new QFilter[] { taskid, taskreportStatus, taskReportPersonType };
		} else if (null != cooperatePersons && cooperatePersons.size() > 0
				&& coopersonIds.contains(Long.parseLong(userId))) { // 协办人
			map.put("person", 2);
			QFilter taskReportPersonType = new QFilter("persontype", QCP.equals, PersonTypeEnum.COOPERATIONPERSON.getValue());
			filters = new QFilter[] { taskid, taskreportStatus, taskReportPersonType };
		} else {

			// 只有任务的责任人、协办人和共享人，才能汇报该任务。
			this.getView()
					.showMessage(ResManager.loadKDStringExt("只有任务的责任人、协办人和共享人，才能汇报该任务。",
							"TaskReportListPlugin_49", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}
		DynamicObject[] taskReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), TASKREPORT), 
																	ProgressReportConstant.AllProperty,
																	filters);
		// An existing draft (the first one found) is reopened in edit mode instead of creating a
		// second one; otherwise a new report opens. The cast requires createFormShowParameter to
		// have built a BillShowParameter for the report form.
		if (null != taskReports && taskReports.length > 0) {
			showParameter.setStatus(OperationStatus.EDIT);
			map.put("editreport", Boolean.TRUE);
			((BillShowParameter) showParameter).setPkId(taskReports[0].getPkValue());
		} else {
			showParameter.setStatus(OperationStatus.ADDNEW);
			map.put("addreport", Boolean.TRUE);
		}
		// Reapplies the map, which gained person and the edit or add flag after the parameter was
		// created.
		showParameter.setCustomParams(map);
		// Closing the report form comes back as CALLBACKID_REFRESHBACK, and the list is refreshed.
		showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_REFRESHBACK));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * Second step of the confirm dialogs. plbzwc runs batch completion. CHOOSEDEPT with Yes opens
	 * the department picker; with Cancel it only refreshes, since bindUserForTask already saved
	 * the tasks. The two transfer ids rebuild the selection without the submitted tasks, then open
	 * the cached bill or a new transfer form.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mesce) {
		super.confirmCallBack(mesce);
		if (StringUtils.equals("plbzwc", mesce.getCallBackId())
				&& mesce.getResult().equals(MessageBoxResult.Yes)) {

			batchMarkConfirm(mesce);
		} else if (StringUtils.equals(CHOOSEDEPT, mesce.getCallBackId())
				&& mesce.getResult().equals(MessageBoxResult.Yes)) {
			
			taskDeptTransfer();
		} else if (StringUtils.equals(CHOOSEDEPT, mesce.getCallBackId())
				&& mesce.getResult().equals(MessageBoxResult.Cancel)) {

			// 任务已转交完成。
			this.getView().invokeOperation("refresh");
			this.getView().showTipNotification(ResManager.loadKDString("任务已转交完成。",
					"TaskReportListPlugin_50", "pccs-placs-formplugin"));
		} else if (StringUtils.equals(DUTYTASKTF, mesce.getCallBackId())
				&& mesce.getResult().equals(MessageBoxResult.Yes)) {
			
		   HashMap<String, Object> customMap = new HashMap<>();
		   List<Object> taskIds = new ArrayList<Object>();
		   ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
		   for (ListSelectedRow row : listSelectedRows) {
			   Object taskId = row.getPrimaryKeyValue();
			   taskIds.add(taskId);
		   }
		   
		   String unCheckedTaskId = this.getPageCache().get("unCheckedTaskIds");
		   if (unCheckedTaskId != null) {
		   
			   // Cached ids come back from JSON as numbers and are compared through Long.valueOf,
			   // which assumes the row primary keys are Long.
			   List<Object> unCheckedTaskIds = JSON.parseArray(unCheckedTaskId);
			   for (Object id : unCheckedTaskIds) {
			   
				   if (taskIds.contains(Long.valueOf(id.toString()))) {
				   
					   taskIds.remove(Long.valueOf(id.toString()));
				   }
			   }
		   }
		   customMap.put("taskIds", taskIds);
		   String pkId = this.getPageCache().get("pkId");
		   if (pkId != null) {
			   
		      openTransferRecord(customMap,pkId,"_dutytasktransfer");
		    
		   } else {
		    
		      showForm(customMap,ShowType.MainNewTabPage,getAppId() + "_dutytasktransfer");
		   }
		   
		   // Both cache entries are removed so a later transfer cannot reuse this bill id or task
		   // list.
		   this.getPageCache().remove("pkId");
		   this.getPageCache().remove("unCheckedTaskIds");
		   
		} else if (StringUtils.equals(ASSISTTASKTF, mesce.getCallBackId())
				&& mesce.getResult().equals(MessageBoxResult.Yes)) {
			
		   HashMap<String, Object> customMap = new HashMap<>();
		   List<Object> taskIds = new ArrayList<Object>();
		   ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
		   for (ListSelectedRow row : listSelectedRows) {
			   Object taskId = row.getPrimaryKeyValue();
			   taskIds.add(taskId);
		   }
		   
		   String unCheckedTaskId = this.getPageCache().get("unCheckedTaskIds");
		   if (unCheckedTaskId != null) {
		   
			   List<Object> unCheckedTaskIds = JSON.parseArray(unCheckedTaskId);
			   for (Object id : unCheckedTaskIds) {
			   
				   if (taskIds.contains(Long.valueOf(id.toString()))) {
				   
					   taskIds.remove(Long.valueOf(id.toString()));
				   }
			   }
		   }
		   customMap.put("taskIds", taskIds);
		   String pkId = this.getPageCache().get("pkId");
		   if (pkId != null) {
			   
		      openTransferRecord(customMap,pkId,"_assisttasktransfer");
		    
		   } else {
		    
		      showForm(customMap,ShowType.MainNewTabPage,getAppId() + "_assisttasktransfer");
		   }
		   
		   this.getPageCache().remove("pkId");
		   this.getPageCache().remove("unCheckedTaskIds");
		}
	}

	/**
	 * 批量标注完成确认
	 * 
	 * @param mesce
	 */
	protected void batchMarkConfirm(MessageBoxClosedEvent mesce) {

		// Reads the ids cached by batchMarkCompleted and completes each task in turn. A single ORM
		// instance generates the ids of all new reports.
		String batchMarkTaskIds = this.getPageCache().get("batchMarkTaskIds");
		List<Long> taskIds = (List) SerializationUtils.fromJsonString(batchMarkTaskIds, List.class);
		ORM orm = ORM.create();
		for (Long taskId : taskIds) {
			reportingTask(taskId, false, orm);
		}

		ListView listView = (ListView) getView();
		listView.refresh();
	}

	protected void reportingTask(Object taskId, boolean beAutoComplete, ORM orm) {
		
		// Marks one task complete, then climbs to its parent. A task already at 100 is not
		// rewritten, but its parent is still checked.
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getDT(getAppId(), "task"));
		// Completion sets the real end to the planned end, percent to 100, on-time status and zero
		// deviation, and clears the risk color.
		if (task.getBigDecimal("percent").intValue() != 100) {
			// 清除风险色
			task.set("riskcolor", null);
			// 下级子任务已完成，父级任务状态自动更新为完成。
			if (beAutoComplete) {

				task.set("completedescription", ResManager.loadKDString("下级子任务已完成，父级任务状态自动更新为完成。", "TaskReportListPlugin_51", "pccs-placs-formplugin"));
			}
			task.set("realendtime", task.getDate("planendtime"));
			task.set("percent", PERCENT_OK);
			task.set("completionstatus", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
			task.set("realtimedeviation", BigDecimal.ZERO);

			// 可行性研究完成，关联项目阶段自动变更为 议案审批中(立项)
			DynamicObject majortype = task.getDynamicObject("majortype");
			DynamicObject project = task.getDynamicObject("project");
			// Completing a feasibility-study task moves its project into approval-in-progress
			// within the feasibility stage.
			if (project != null && majortype != null && StringUtils.equals(majortype.getString("number"),MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
				
				StageStatusHelper.changeStatus(project,ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S,ProjectStatusEnum.APPROVAL_IN);
			}

			// 创建任务汇报单
			DynamicObject taskReport = createNewTaskReport(task, beAutoComplete, orm);

			// Task and report are saved separately. Then tasks referencing this one are synced,
			// and the task's other reports lose their latest flag, which needs the new report's
			// id.
			SaveServiceHelper.save(new DynamicObject[] { task });
			SaveServiceHelper.save(new DynamicObject[] { taskReport });
			// 同步关联任务数据
			updateRelateTaskData(task);

			// 更新latest为false
			updateTaskReportRecordStatus(taskId, taskReport.getPkValue());
		}

		// 父任务的子任务均已完成时，父任务也自动标注完成
		DynamicObject parent = task.getDynamicObject("parent");
		if (parent == null) {
			return;
		}
		DynamicObject parentTask = BusinessDataServiceHelper.loadSingle(parent.getPkValue(),
				MetaDataUtil.getDT(getAppId(), "task"));

		// The parent completes only when every child is at 100, including this one that was just
		// saved. Children at 100, 100 and 80 stop the climb here.
		QFilter sonFilter = new QFilter("parent", QCP.equals, parentTask.getPkValue());
		DynamicObject[] sonTasks = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "task"), "id,percent", new QFilter[] { sonFilter });
		boolean beFullComplete = true;
		for (DynamicObject son : sonTasks) {

			if (son.getInt("percent") < 100) {

				beFullComplete = false;
			}
		}
		if (!beFullComplete) {

			return;
		}

		// A parent that references another task is not completed itself. Instead the referenced
		// task's source group is searched for its latest audited member that references nothing,
		// and that task is completed, again with autocomplete set. The recursion ends at a task
		// without a parent.
		DynamicObject relation = parentTask.getDynamicObject("relationtask");
		if (relation == null) {

			reportingTask(parentTask.getPkValue(), true, orm);
		} else {

			DynamicObject quotedTask = BusinessDataServiceHelper.loadSingle(relation.getPkValue(),
					MetaDataUtil.getDT(getAppId(), "task"));
			// The referenced task's own source task, or the referenced task itself when it has
			// none, identifies the group.
			Object sourceTaskId = null;
			DynamicObject source = quotedTask.getDynamicObject("sourcetask");
			if (source == null) {

				sourceTaskId = quotedTask.getPkValue();
			} else {

				sourceTaskId = source.getPkValue();
			}

			QFilter filter1 = new QFilter("sourcetask", QCP.equals, sourceTaskId)
					.or(new QFilter("id", QCP.equals, sourceTaskId));
			QFilter filter2 = new QFilter("islatest", QCP.equals, "1");
			QFilter filter3 = new QFilter("relationtask", QCP.equals, 0);
			QFilter filter4 = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
			QFilter[] filters = new QFilter[] { filter1, filter2, filter3, filter4 };
			DynamicObject suitParentTask = BusinessDataServiceHelper
					.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "id", filters);

			reportingTask(suitParentTask.getPkValue(), true, orm);
		}
	}

	/**
	 * 更新记录状态
	 * 
	 * @param taskId
	 * @param taskReportId
	 */
	protected void updateTaskReportRecordStatus(Object taskId, Object taskReportId) {
		// Clears latest on every other report of the task, whatever its status, so the new report
		// is the only latest one.
		List<QFilter> filters = new ArrayList<>();
		QFilter taskFilter = new QFilter("task", QCP.equals, taskId);
		filters.add(taskFilter);
		QFilter idFilter = new QFilter("id", QCP.not_equals, taskReportId);
		filters.add(idFilter);

		DynamicObject[] reports = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "taskreport"), "latest",
				filters.toArray(new QFilter[filters.size()]));
		if (reports.length == 0) {
			return;
		}
		for (DynamicObject report : reports) {
			report.set("latest", DefaultEnum.NO.getValue());
		}
		SaveServiceHelper.save(reports);
	}


	/**
	 * 同步关联任务数据
	 * @param task 当前操作任务
	 */
	protected void updateRelateTaskData(DynamicObject task) {
		// Copies completion (real end, 100 percent, status, description) to tasks that reference
		// this one. A task without a source task updates the tasks whose relationtask is itself.
		// Otherwise the source and every task naming it as source form a group, and tasks
		// referencing any member are updated. With no referencing tasks nothing is saved.
		DynamicObject sourceTask = task.getDynamicObject("sourcetask");
		DynamicObject[] relationTasks = null;
		if (sourceTask == null) {	// 专项任务已汇报，则为引用该任务的任务

			QFilter qFilter = new QFilter("relationtask", QCP.equals, task.getPkValue());
			relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
					TaskConstant.AllProperty, new QFilter[]{qFilter});
			if (relationTasks.length == 0) {
				return;
			}

		} else {	// 其他任务汇报，同步引用任务

			QFilter taskFilter = ( new QFilter("sourcetask", QCP.equals, sourceTask.getPkValue())
					.or( new QFilter("id", QCP.equals, sourceTask.getPkValue()) ));
			DynamicObject[] allTaskOfPlan = BusinessDataServiceHelper.load( MetaDataUtil.getEntityId(getAppId(), "task"), "id", new QFilter[]{ taskFilter });
			Set<Object> taskIdSet = Arrays.stream(allTaskOfPlan).map(o -> o.getPkValue()).collect(Collectors.toSet());

			QFilter qFilter = new QFilter("relationtask", QCP.in, taskIdSet);
			relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
					"realendtime,percent,completionstatus,completedescription", new QFilter[]{qFilter});
			if (relationTasks.length == 0) {
				return;
			}

		}

		Date realEndTime = task.getDate("realendtime");
		for (DynamicObject relationTask : relationTasks) {

			relationTask.set("realendtime",realEndTime);
			relationTask.set("percent", PERCENT_OK);
			relationTask.set("completionstatus", task.get("completionstatus"));
			relationTask.set("completedescription", task.get("completedescription"));
		}

		SaveServiceHelper.save(relationTasks);
	}


	/**
	 * 为标注完成的任务创建已审核的进度汇报单
	 * 
	 * @param task
	 * @return
	 */
	protected DynamicObject createNewTaskReport(DynamicObject task, boolean beAutoComplete, ORM orm) {
		// Builds, but does not save, an audited report at 100 percent for the task. It gets a new
		// id from the ORM, the current user as creator, modifier and auditor, and the current date
		// for all three times.
		DynamicObject taskReport = new DynamicObject(MetaDataUtil.getDT(getAppId(), "taskreport"));
		Long id = orm.genLongId(MetaDataUtil.getEntityId(getAppId(), "taskreport"));
		taskReport.set("id", id);

		// 任务中有任务汇报单，且进度为100时，其进度汇报单必有一条状态为已审核的进度汇报。
		taskReport.set("billstatus", StatusEnum.CHECKED.getValue());

		String userId = RequestContext.get().getUserId();
		taskReport.set("creator", userId);
		taskReport.set("modifier", userId);
		taskReport.set("auditor", userId);

		Date date = DateUtil.getCurrentDate();
		taskReport.set("createtime", date);
		taskReport.set("modifytime", date);
		taskReport.set("auditdate", date);

		taskReport.set("iscomplete", Boolean.TRUE);
		taskReport.set("completetime", task.getDate("realendtime"));
		taskReport.set("task", task.getPkValue());
		taskReport.set("percent", PERCENT_OK);
		// autocomplete is set only for parent completions. Manual batch marks therefore keep
		// autocomplete off, which is what batchMarkCompleted later counts as already completed.
		if (beAutoComplete) {

			taskReport.set("autocomplete", DefaultEnum.YES.getValue());
		}

		taskReport.set("reportdesc", ResManager.loadKDString("批量标注完成", "TaskReportListPlugin_16",
				"pccs-placs-formplugin"));

		String name = RequestContext.get().getUserName();
		DynamicObject responsibleperson = task.getDynamicObject("responsibleperson");
		DynamicObjectCollection cooperatePersons = task.getDynamicObjectCollection("multicooperationperson");
		List<Long> coopersonIds = cooperatePersons.stream().map(o -> o.getLong("fbasedataid_id"))
				.collect(Collectors.toList());
		DynamicObject sharer = task.getDynamicObject("sharer");

		// The reporter label follows the user's role on the task, checked as responsible, then
		// cooperator, then sharer, and otherwise batch marker.
		if (null != responsibleperson && StringUtils.equals(responsibleperson.getString("id"), userId)) {
			taskReport.set("huibaoperson", String.format(
					ResManager.loadKDString("%s（主责人）", "TaskReportListPlugin_30", "pccs-placs-formplugin"), name));
		} else if (null != cooperatePersons && cooperatePersons.size() > 0
				&& coopersonIds.contains(Long.parseLong(userId))) { // 协办人
			taskReport.set("huibaoperson", String.format(
					ResManager.loadKDString("%s（协办人）", "TaskReportListPlugin_31", "pccs-placs-formplugin"), name));
		} else if (null != sharer && StringUtils.equals(sharer.getString("id"), userId)) {
			taskReport.set("huibaoperson", String.format(
					ResManager.loadKDString("%s（共享人）", "TaskReportListPlugin_32", "pccs-placs-formplugin"), name));
		} else {
			taskReport.set("huibaoperson", String.format(ResManager.loadKDString("%s（批量标注人）", "TaskReportListPlugin_33",
					"pccs-placs-formplugin"), name));
		}

		// 复制任务中的成果物说明额至进度汇报的成果物说明
		DynamicObjectCollection taskcg = task.getDynamicObjectCollection("taskresultdocentry");
		DynamicObjectCollection taskReportEntry = taskReport.getDynamicObjectCollection("achieveentity");
		if (null != taskcg) {

			// Entry ids for all result rows are reserved in one call. Each task result row is
			// copied with seq starting at 1, and its id is kept in resultid.
			long[] ids = DB.genLongIds("t_" + getAppId() + "_taskreportdoc", taskcg.size());
			for (int i = 0; i < taskcg.size(); i++) {

				DynamicObject cgEntry = new DynamicObject(taskReportEntry.getDynamicObjectType());
				long cgEntryId = ids[i];
				taskReport.getDataEntityType().getPrimaryKey().setValueFast(cgEntry, cgEntryId);
				cgEntry.set("seq", i + 1);
				cgEntry.set("resultname", taskcg.get(i).get("resultname"));
				cgEntry.set("force", taskcg.get(i).get("force"));
				cgEntry.set("desc", taskcg.get(i).get("resultdescription"));
				cgEntry.set("frequency", taskcg.get(i).get("frequency"));
				cgEntry.set("resultid", taskcg.get(i).getPkValue());

				taskReportEntry.add(i, cgEntry);
			}
		}
		return taskReport;
	}
	
	/**
	 * Handles closed pickers by action id. SZGX, DUTYTASKTF and ASSISTTASKTF act only when the
	 * picker returned a selection. CHOOSEDEPT always calls bindDeptForTask, which copes with a
	 * null return.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		
		String actiongId = e.getActionId();
		ListView listView = (ListView) getView();
		switch (actiongId) {	
			case CALLBACKID_REFRESHBACK: {
				
				listView.refresh();
				break;
			}
			case SZGX: {
				
				if (null!= e.getReturnData()) {
					
					this.bindUserForTask(e, listView,SZGX);
				}
				break;
			}
			case DUTYTASKTF: {
				
				if (null!= e.getReturnData()) {
					
					this.bindUserForTask(e, listView,DUTYTASKTF);
				}
				break;
			}
			case ASSISTTASKTF: {
				
				if (null!= e.getReturnData()) {
					
					this.bindUserForTask(e, listView,ASSISTTASKTF);
				}
				break;
			}
			case CHOOSEDEPT: {
				
				this.bindDeptForTask(e, listView);
				break;
			}
		}
	}
	
 	// 在暂存的部门中选择转交后的归属部门
 	protected void taskDeptTransfer() {
 		
		// Opens bos_adminorg limited to the departments that bindUserForTask cached as deptList.
		// Multi-select is used only for assisting transfers, since a duty transfer sets one
		// department and an assisting one a set. TFTYPE must already be cached.
		List<Long> orgIds = SerializationUtils.fromJsonString(this.getPageCache().get("deptList"), List.class);
		QFilter qFilter = new QFilter("id", QCP.in, orgIds);
		boolean beAssitTF = this.getPageCache().get(TFTYPE).equalsIgnoreCase(ASSISTTASKTF) ? true : false;
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_adminorg", beAssitTF, 1,true);

		listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, CHOOSEDEPT));
		this.getView().showForm(listShowParameter);
	
 	}
 	
	/**
	 * Applies the picked user or users to the selected tasks and saves them. Sharing sets the
	 * sharer. Duty transfer also covers tasks that reference the selected ones and sets
	 * responsible person and department. Assisting transfer replaces the cooperating persons and
	 * their main departments. A user in several departments triggers a second prompt to choose the
	 * owning department.
	 */
	private void bindUserForTask(ClosedCallBackEvent e, ListView listView, String operationFlag) {
	   
	   ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
	    
	   ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
	   List<Object> taskIds = new ArrayList<Object>();

	   for (ListSelectedRow row : listSelectedRows) {
	      Object taskId = row.getPrimaryKeyValue();
	      taskIds.add(taskId);
	   }

	   QFilter taskid = new QFilter("id", QCP.in, taskIds);
		QFilter[] filters = new QFilter[] {taskid};
	    DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
			"id,sharer,responsibleperson,multicooperationperson,responsibledept,multicooperationdept,relationtask", filters);
	
		List<Long> deptList = new ArrayList<Long>(); // 部门暂存，二次选择归属部门
		boolean beManyDept = false;
		
		if (operationFlag.equalsIgnoreCase(SZGX) || operationFlag.equalsIgnoreCase(DUTYTASKTF)) {
			
			// Only the first returned row is used for sharing and for duty transfer.
			Object userId = rows.get(0).getPrimaryKeyValue();
		    if (null != userId) {
		    	
		    	deptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId.toString()), false);
		    	Long mainOrgId = null;
				// With more than one department, the user's main org becomes the responsible
				// department for now; the follow-up prompt can change it.
				if (deptList.size() > 1) {
					
					beManyDept = true;
					mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId.toString()));
				}
				
		   if (StringUtils.equals(operationFlag, SZGX)) { // 共享
				// Sharing never asks for a department, even for a user in several.
				beManyDept = false;
		        for (DynamicObject task : tasks) {
		        	
		        	task.set("sharer", userId);
		        }
				
		   } else if (StringUtils.equals(operationFlag, DUTYTASKTF)) { // 转交
				
			   QFilter relationId = new QFilter("relationtask", QCP.in, taskIds).or("id", QCP.in, taskIds);
			   tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
					"id,sharer,responsibleperson,multicooperationperson,responsibledept,multicooperationdept,relationtask", new QFilter[] {relationId});
				
				for (DynamicObject task : tasks) {
					
					DynamicObjectCollection coopersons = task.getDynamicObjectCollection("multicooperationperson");
					List<Long> coopersonIds = coopersons.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
					// This returns before the save below, so no task of the batch changes when one
					// of them conflicts.
					if (coopersons != null && coopersons.size() > 0 && coopersonIds.contains(Long.parseLong(userId.toString()))) {
						
						// 责任人与协办人重复，请重新转交。  
						this.getView().showTipNotification(
								ResManager.loadKDString("责任人与协办人重复，请重新转交。", "TaskReportListPlugin_13", "pccs-placs-formplugin"));
						return;
					}
					task.set("responsibleperson", userId);
					// With a single department, deptList.get(0) is used, so the picked user must
					// belong to at least one.
					task.set("responsibledept", mainOrgId != null ? mainOrgId : deptList.get(0));
				}
			    // TFTYPE tells taskDeptTransfer and bindDeptForTask that the department choice
			    // belongs to a duty transfer.
			    this.getPageCache().put(TFTYPE, DUTYTASKTF);
			}
		}
		
	} else if (StringUtils.equals(operationFlag, ASSISTTASKTF)) {

           // Assisting transfer accepts several users; their ids are parsed to Long for the
           // responsible-person comparison.
           List<Long> transferCooPersonIds = rows.stream().map(o -> Long.parseLong(o.getPrimaryKeyValue().toString())).collect(Collectors.toList());
           ORM orm = ORM.create();
           for (DynamicObject task : tasks) {

        	   if (task.getDynamicObject("responsibleperson") != null 
        			   && transferCooPersonIds.contains(Long.parseLong(task.getDynamicObject("responsibleperson").getPkValue().toString()))) {

                	// 协办人与责任人重复，请重新转交。  
                	this.getView().showTipNotification(
			    			ResManager.loadKDString("协办人与责任人重复，请重新转交。", "TaskReportListPlugin_15", "pccs-placs-formplugin"));
			    	// A picked user who is already responsible on any selected task stops the
			    	// whole batch before anything is saved.
			    	return;
                }
			   // 协办人
			   DynamicObject[] coopers = BusinessDataServiceHelper.load(transferCooPersonIds.toArray(), MetaDataUtil.getDT("bos", "user"));
			   DynamicObjectCollection transferCooPersons = new DynamicObjectCollection();
			   DynamicObjectType coopersonDT = task.getDynamicObjectCollection("multicooperationperson").getDynamicObjectType();
			   for (int i = 0; i < coopers.length; i++) {
				    
				    DynamicObject cooper = new DynamicObject(coopersonDT);
				    cooper.set("pkid", orm.genLongId(coopersonDT));
				    cooper.set("fbasedataid", coopers[i]);
				    cooper.set("fbasedataid_id", coopers[i].getPkValue());
				    transferCooPersons.add(cooper);
			   }
			   task.set("multicooperationperson", transferCooPersons);
			    
			   // 协办人部门
			   List<Long> transferCooOrgIds = UserServiceHelper.getUserMainOrgIds(transferCooPersonIds);
			   DynamicObject[] coodepts = BusinessDataServiceHelper.load(transferCooOrgIds.toArray(), MetaDataUtil.getDT("bos", "org"));
			   DynamicObjectCollection transferCooDepts = new DynamicObjectCollection();
			   DynamicObjectType coodeptDT = task.getDynamicObjectCollection("multicooperationdept").getDynamicObjectType();	
			   for (int i = 0; i < coodepts.length; i++) {
				   
				   DynamicObject coodept = new DynamicObject(coodeptDT);
				   coodept.set("pkid", orm.genLongId(coodeptDT));
				   coodept.set("fbasedataid", coodepts[i]);
				   coodept.set("fbasedataid_id", coodepts[i].getPkValue());
				   transferCooDepts.add(coodept);
			   }
			   task.set("multicooperationdept", transferCooDepts);
		   }
           this.getPageCache().put(TFTYPE, ASSISTTASKTF);
		   // Gathers every department of every picked user; anyone in more than one triggers the
		   // department prompt.
		   for (Long tranCooPerId : transferCooPersonIds) {
			   
		       List<Long> userDepts = UserServiceHelper.getUserDepartment(tranCooPerId, false);
			   if (userDepts.size() > 1) {
				
					beManyDept = true;
			   }
			   deptList.addAll(userDepts);
		   }
		}
		
		SaveServiceHelper.save(tasks);
		
		// Tasks are already saved before the prompt, so cancelling it keeps the defaults set above
		// and confirmCallBack only refreshes.
		if (beManyDept) { // 所选人员属于多个部门时，二次选择归属部门
			
			this.getPageCache().put("deptList", SerializationUtils.toJsonString(deptList));
			this.getView().showConfirm(
					ResManager.loadKDString("所选人员属于多个部门，请选择归属部门，是否继续？", "TaskReportListPlugin_17", "pccs-placs-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(CHOOSEDEPT));
			return;
		}
		
		this.getView().invokeOperation("refresh"); 
		switch (operationFlag) {
		    	case SZGX: {
			   
		    		this.getView().showSuccessNotification(ResManager.loadKDString("设置完成。", "TaskReportListPlugin_41","pccs-placs-formplugin"));
		    		break;
		            }
		    	case DUTYTASKTF: {
			   
		    		this.getView().showTipNotification(
				   ResManager.loadKDString("任务已转交完成。", "TaskReportListPlugin_50", "pccs-placs-formplugin"));
		    		break;
		            }
		    	case ASSISTTASKTF: {
		    		
		    		this.getView().showTipNotification(
		    				ResManager.loadKDString("任务已转交完成。", "TaskReportListPlugin_50", "pccs-placs-formplugin"));
		    		break;
		            }
	       }
	}
	
	/**
	 * Applies the departments chosen in the CHOOSEDEPT picker to the selected tasks and the tasks
	 * referencing them. Duty transfers set the first picked org as responsible department.
	 * Assisting transfers replace the cooperating departments with all picked orgs. Tasks are
	 * saved and the list refreshed even when nothing was picked.
	 */
	private void bindDeptForTask(ClosedCallBackEvent e, ListView listView) {
	    
		ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
		String tfType = this.getPageCache().get(TFTYPE);
		
		ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
		List<Object> taskIds = new ArrayList<Object>();

		for (ListSelectedRow row : listSelectedRows) {
			Object taskId = row.getPrimaryKeyValue();
			taskIds.add(taskId);
		}
		// Covers the selected tasks and every task whose relationtask is one of them.
		QFilter relationId = new QFilter("relationtask", QCP.in, taskIds).or("id", QCP.in, taskIds);
		DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
				"id,sharer,responsibleperson,multicooperationperson,responsibledept,multicooperationdept,relationtask",
				new QFilter[] { relationId });
		ORM orm = ORM.create();
		for (DynamicObject task : tasks) {

			if (StringUtils.equals(tfType, DUTYTASKTF)) {

				Object orgId = rows != null ? rows.get(0).getPrimaryKeyValue() : null;
				if (null != orgId) {

					task.set("responsibledept", orgId);
				}

			} else if (StringUtils.equals(tfType, ASSISTTASKTF)) {

				if (rows == null || !(rows.size() > 0)) {

					continue;
				}

				Object[] orgIds = rows.getPrimaryKeyValues();
				DynamicObject[] orgs = BusinessDataServiceHelper.load(orgIds,
						EntityMetadataCache.getDataEntityType("bos_org"));
				DynamicObjectType orgDT = task.getDynamicObjectCollection("multicooperationdept").getDynamicObjectType();
				DynamicObjectCollection depts = new DynamicObjectCollection();

				for (int i = 0; i < orgs.length; i++) {

					DynamicObject dept = new DynamicObject(orgDT);
					dept.set("pkid", orm.genLongId(orgDT));
					dept.set("fbasedataid", orgs[i]);
					dept.set("fbasedataid_id", orgs[i].getPkValue());
					depts.add(dept);
				}

				task.set("multicooperationdept", depts);
			}
		}

		SaveServiceHelper.save(tasks);
		this.getView().invokeOperation("refresh");
		this.getView().showTipNotification(
				ResManager.loadKDString("任务已转交完成。", "TaskReportListPlugin_50", "pccs-placs-formplugin"));
	}
	
	/**
	 * Collects the distinct group ids of the given projects, skipping projects without one;
	 * getProjectKind names the field.
	 */
	protected Set<Object> getProjectKinds(DynamicObject[] projects) {

		Set<Object> kinds = new HashSet<Object>(projects.length);
		for (DynamicObject project : projects) {

			DynamicObject kind = project.getDynamicObject(getProjectKind());
			if (kind != null) {

				kinds.add(kind.getPkValue());
			}
		}
		return kinds;
	}

	/**
	 * 构建计划类型过滤条件 - combo
	 * 
	 * @return
	 */
	protected List<ComboItem> buildPlanTypeComboItems(Object projectId) {

		// Builds the plan-type items for the chosen projects. It offers major types in the
		// projects' groups or group 0, or whose plan type is not the major-plan type. They are
		// read ordered by plantype and number, and main, department, private and decomposition
		// types are moved to the front.
		List<ComboItem> combos = new ArrayList<ComboItem>();

		DynamicObject[] projects;
		if (projectId instanceof ArrayList) {

			projects = BusinessDataServiceHelper.load(((ArrayList)projectId).toArray(), EntityMetadataCache.getDataEntityType(getProjectFormId()));
		} else {

			projects = BusinessDataServiceHelper.load(new Object[] {projectId}, EntityMetadataCache.getDataEntityType(getProjectFormId()));
		}
		Set<Object> kinds = getProjectKinds(projects);
		// 0L is added to the group ids so that major types whose group is 0 match as well.
		kinds.add(0L);
		// 项目分类下的专业类型，或非专项计划类型
		QFilter filter = new QFilter("group", QCP.in, kinds);

		QFilter planTypeFilter = new QFilter("plantype", QCP.not_equals, PlanTypeEnum.MAJORPLAN.getValue());
		filter.or(planTypeFilter);

		DynamicObject[] majors = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "majortype"), "plantype,plantypename",
				new QFilter[] { filter }, "plantype asc,number asc");
		if (majors.length > 0) {

			for (DynamicObject planType : majors) {

				// 主计划、部门计划、私有库、部门分解计划排在前面
				PlanTypeEnum typeEnum = PlanTypeEnum.getEnumByValue(planType.get("plantype"));
				// Major types whose plantype maps to no enum value are left out of the dropdown.
				if (typeEnum != null) {

					ComboItem item = new ComboItem();
					item.setId(planType.getPkValue().toString());
					item.setCaption(new LocaleString(planType.getString("plantypename")));
					item.setValue(planType.getPkValue().toString());
					if (typeEnum == PlanTypeEnum.MAINPLAN ||
							typeEnum == PlanTypeEnum.DEPTPLAN ||
									typeEnum == PlanTypeEnum.PRIVATEPLAN ||
											typeEnum == PlanTypeEnum.DEPTFENJIEPLAN) {

					   // Inserting at index 0 reverses query order among the front types: M1 read
					   // before M2 ends up as M2, M1.
					   combos.add(0, item);
					} else {
					
					   combos.add(item);
					}
				}
			}
		}

		return combos;
	}

	/**
	 * Hook naming the project field that holds its group, used by getProjectKinds.
	 */
	protected String getProjectKind() {

		return "group";
	}

	/**
	 * Hook giving the project entity id, used for project loading and for the plan-type dropdown.
	 */
	protected String getProjectFormId() {

		return "bd_project";
	}

}
