/*
 * Drives a list form that monitors the tasks of published department plans. The user picks an
 * organisation, a planning cycle and a date; the search loads the matching plans, their task
 * entries and the task records, applies the page's multi-select filters, and fills a tree grid.
 * Row levels come from parent links. They are kept in taskLevelMap and copied to the page cache,
 * so the level labels can show only the depths present and expand the tree to a chosen depth.
 * Other handlers limit the business-type picker to types used in those plans, export the grid to
 * Excel, open task views from hyperlinks, and recompute the start/end range when the cycle or date
 * changes.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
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
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;

/**
 * Listens for hyperlink clicks on the task grid and for the business-type F7 picker, on top of the
 * base plugin's form events.
 */
public class FuncPlanMonitorListPlugin extends AbstractPlacsFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

	/**
	 * Key of the tree entry that holds the task rows, used both as the grid control key and as the
	 * model entry key.
	 */
	private static final String KEY_TREEENTRYENTITY = "taskentity";
	private static final String CODE_EXPORT = "export";
	private static final String CODE_SEARCH = "search";
	private static final String CODE_QUERYCLICK = "queryclick";
	/**
	 * Depth of the level label bar; labels level_1 to level_(MAX_LEVEL*TAB_SIZE) exist, here
	 * level_1 to level_6.
	 */
	private static final int MAX_LEVEL = 6;
	private static final int TAB_SIZE = 1;
	private static final String LEVEL = "level";

	/**
	 * Task id to tree depth, with 1 for top rows; rebuilt by hideLevelNum and restored from the
	 * page cache in click.
	 */
	protected Map<String, Integer> taskLevelMap = new HashMap<>();

	/**
	 * Export keys; position k here matches position k in header, so both arrays must keep the same
	 * order and length (14 each).
	 */
	private static String[] COLUMNKEY = new String[] { "taskname", "completionstatus", "project", "controllevelname",
			"majortypename", "tasktype", "absoluteduration", "percent", "pretaskname", "planstarttime", "planendtime",
			"responsiblepersonname", "responsibledeptname", "cooperationpersonsname" };
	/**
	 * Column captions for the export, aligned by index with COLUMNKEY.
	 */
	private String[] header = new String[] { ResManager.loadKDString("任务名称", "FuncPlanMonitorListPlugin_0", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("状态", "FuncPlanMonitorListPlugin_1", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("项目", "FuncPlanMonitorListPlugin_2", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("管控级别", "FuncPlanMonitorListPlugin_3", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("专业类型", "FuncPlanMonitorListPlugin_4", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("任务类型", "FuncPlanMonitorListPlugin_5", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("绝对工期", "FuncPlanMonitorListPlugin_6", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("进度（%）", "FuncPlanMonitorListPlugin_7", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("前置任务", "FuncPlanMonitorListPlugin_8", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("计划开始时间", "FuncPlanMonitorListPlugin_9", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("计划完成时间", "FuncPlanMonitorListPlugin_10", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("责任人", "FuncPlanMonitorListPlugin_13", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("责任部门", "FuncPlanMonitorListPlugin_14", "pccs-placs-formplugin", new Object[0]),
			ResManager.loadKDString("协办人", "FuncPlanMonitorListPlugin_15", "pccs-placs-formplugin", new Object[0]) };

	// 所有任务
	private Map<String, DynamicObject> mapAllTasks = null;

	private String getFileName() {
		return ResManager.loadKDString("职能计划监控", "FuncPlanMonitorListPlugin_17", "pccs-placs-formplugin", new Object[0]);
	}

	private String getSheetName() {
		return ResManager.loadKDString("任务列表", "FuncPlanMonitorListPlugin_18", "pccs-placs-formplugin", new Object[0]);
	}

	private String[] getHeader() {
		return header;
	}

	/**
	 * Registers this plugin on the business-type picker, the task grid hyperlinks and every level
	 * label, so beforeF7Select, hyperLinkClick and click receive those events.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit belongplantype = getControl("belongplantype");
        belongplantype.addBeforeF7SelectListener(this);
		TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl(KEY_TREEENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		levelLableAddListener(MAX_LEVEL, TAB_SIZE);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propName = event.getProperty().getName();
		if (StringUtils.equals("belongplantype", propName)) {
			beforeDoBelongPlanType(event);
		}
	}

	/**
	 * Limits the business-type list to types used by tasks in the published department plans of
	 * the chosen organisation, cycle and date. It cancels the picker with a tip when any of the
	 * three is empty.
	 */
	protected void beforeDoBelongPlanType(BeforeF7SelectEvent event) {
		IFormView view = this.getView();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		showParameter
				.setCaption(ResManager.loadKDString("任务来源", "FuncPlanMonitorListPlugin_19", "pccs-placs-formplugin", new Object[0]));
		DynamicObject org = (DynamicObject) this.getModel().getValue("businessorg");
		if (org == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择组织。", "FuncPlanMonitorListPlugin_20", "pccs-placs-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		Object planningcycle = this.getModel().getValue("planningcycle");
		if (planningcycle == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择计划周期。", "FuncPlanMonitorListPlugin_21", "pccs-placs-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		Object plantime = this.getModel().getValue("plantime");
		if (plantime == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择计划时间。", "FuncPlanMonitorListPlugin_22", "pccs-placs-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		// Same plan criteria as getDeptPlans: organisation, cycle, a plan period containing the
		// chosen date, and published status.
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
		qFilters.add(orgFilter);
		QFilter cycleFilter = new QFilter("planningcycle", "=", PlanningCycleEnum.getEnumByValue(planningcycle));
		qFilters.add(cycleFilter);
		QFilter timeFilter = new QFilter("STARTTIME", "<=", plantime).and("ENDTIME", ">=",
				plantime);
		qFilters.add(timeFilter);
		QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
		qFilters.add(planVersion);
		Set<Object> planTypeIdSet = new HashSet<>();
		DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "deptplan"),
				"id,taskentity,taskentity.taskid", qFilters.toArray(new QFilter[qFilters.size()]));
		Set<Object> allTaskids = new HashSet<>();
		// 已发布的主计划为0条则设置业务类型过滤值也为0条，并退出
		if (plans == null || plans.length == 0) {
			// An "id in" filter over the still empty set, so the picker lists no rows.
			QFilter planTypeIdFilter = new QFilter("id", "in", planTypeIdSet);
			showParameter.getListFilterParameter().getQFilters().add(planTypeIdFilter);
			return;
		}

		// Entry primary keys are collected here and then used as task ids in the task query below.
		for (DynamicObject plan : plans) {
			DynamicObjectCollection taskentries = plan.getDynamicObjectCollection("taskentity");
			//为空校验
			if(taskentries!=null&&!taskentries.isEmpty()){
			
			
			for (DynamicObject entry : taskentries) {
				Object id = entry.getPkValue();
				allTaskids.add(id);
			}
		  }
		}
		// 主计划中任务集合为空则设置业务类型过滤值为0条，并退出
		if (allTaskids.isEmpty()) {
			QFilter planTypeIdFilter = new QFilter("id", "in", planTypeIdSet);
			showParameter.getListFilterParameter().getQFilters().add(planTypeIdFilter);
			return;
		}
		// Loads only the source and business type of each task; the taskseq order does not affect
		// the resulting set.
		QFilter ids = new QFilter("id", "in", allTaskids.toArray());
		List<QFilter> idFilter = new ArrayList<QFilter>(10);
		idFilter.add(ids);
		DynamicObject[] allTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
				"id,belongplantype,tasksource", idFilter.toArray(new QFilter[idFilter.size()]), "taskseq");
		// 获取指派任务类型信息
		QFilter assignTaskFilter = new QFilter("number", "=", TaskTypeEnum.ASSIGNTASK.getValue());
		// Looks up the assignment task source record once, so each task's source can be compared
		// to it by id.
		DynamicObject assginTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "tasksource"),
				"id,number", new QFilter[] { assignTaskFilter });
		for (DynamicObject task : allTasks) {
			// 构建业务类型的过滤数据
			DynamicObject taskSource = task.getDynamicObject("tasksource");
			// For assigned tasks the source id is offered instead of the business type; other
			// tasks add their business type if set. Duplicates collapse in the set.
			if (taskSource != null && StringUtils.equalsIgnoreCase(taskSource.getString("id"), assginTask.getString("id"))) {
				planTypeIdSet.add(taskSource.getPkValue());
			} else {
				DynamicObject belongplantype = task.getDynamicObject("belongplantype");
				if (belongplantype != null) {

					planTypeIdSet.add(belongplantype.getPkValue());

				}
			}
		}

		// Adds the collected ids as a list filter on the picker; the filters from the earlier
		// branches work the same way.
		QFilter planTypeIdFilter = new QFilter("id", "in", planTypeIdSet);
		showParameter.getListFilterParameter().getQFilters().add(planTypeIdFilter);
	}

	/**
	 * Routes toolbar operations by key: export, search, or toggling the query panel caption.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (CODE_EXPORT.equals(operateKey)) {
			doExportExcel();
		} else if (CODE_SEARCH.equals(operateKey)) {
			doSearch();
		} else if (CODE_QUERYCLICK.equals(operateKey)) {
			// textfield holds the panel state as the text "true" or "false"; each click flips it.
			// The label shows the action the next click performs.
			String textField = (String) this.getModel().getValue("textfield");
			Label label = this.getControl("labelap");
			if (StringUtils.equals(textField, "false")) {
				label.setText(ResManager.loadKDString("展开查询条件", "FuncPlanMonitorListPlugin_24", "pccs-placs-formplugin", new Object[0]));
				this.getModel().setValue("textfield", "true");
			} else {
				label.setText(ResManager.loadKDString("收起查询条件", "FuncPlanMonitorListPlugin_23", "pccs-placs-formplugin", new Object[0]));
				this.getModel().setValue("textfield", "false");
			}
		}
	}

	/**
	 * Adds this plugin as click listener to labels level_1 up to level_(MAX_LEVEL*TAB_SIZE); the
	 * parameters shadow the class constants of the same names.
	 */
	protected void levelLableAddListener(int MAX_LEVEL, int TAB_SIZE) {
		for (int i = 1; i <= MAX_LEVEL * TAB_SIZE; i++) {
			Label level = this.getControl(LEVEL + "_" + i);
			level.addClickListener(this);
		}
	}

	/**
	 * Recomputes row levels and label visibility after every data bind.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		hideLevelNum();
	}

	/**
	 * Assigns depths to the ids in map (task id to parent id), removing each id once it has a
	 * depth, and recurses until map is empty. A parent id of 0, or one not among taskIds, gives
	 * depth 1. An id whose parent already has a depth gets that depth plus 1. Any other id waits
	 * for a later pass.
	 */
	protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
		if (map.size() == 0 || null == map) {
			return;
		}
		Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
		// Live view of taskLevelMap's keys, so depths set earlier in the same pass are visible at
		// once.
		Set<String> keys = taskLevelMap.keySet();
		while (iterator.hasNext()) {
			Map.Entry<String, Long> next = iterator.next();
			// Example: A has parent 0 and gets 1. B has parent A; it gets 2 in this pass if A came
			// first in iteration, otherwise in the next pass. C has parent B and ends with 3.
			if (next.getValue() == 0L) {
				taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
			} else if (taskIds.contains(String.valueOf(next.getValue()))) {
				// Parent is shown but has no depth yet, so the entry stays in map for the next
				// recursive call.
				if (keys.contains(String.valueOf(next.getValue()))) {
					Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
					if (null != level) {
						taskLevelMap.put(next.getKey(), level + 1);
						iterator.remove();
					}
				}
				continue;
			} else {
				// Parent is not among the shown rows, so the row is treated as a top row.
				taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
			}
		}
		// Each pass removes at least the rows whose parent already has a depth; the call with an
		// empty map returns at once.
		setTaskLevel(map, taskIds);
	}

	/**
	 * Shows the advanced-condition area only when the grid has rows. It rebuilds taskLevelMap from
	 * the rows' id and pid, stores each depth in the page cache, and shows only the level labels
	 * up to the deepest level.
	 */
	protected void hideLevelNum() {
		DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
		if (taskEntries.size() == 0) {
			this.getView().setVisible(false, "advconap");
		} else {
			this.getView().setVisible(true, "advconap");
		}
		int maxLevel = 0;
		Map<String, Long> map = new HashMap<>();
		// pid is read with getLong, so the "0" written for top rows in batchCreateTaskEntryRows
		// reads as 0 here.
		for (DynamicObject en : taskEntries) {
			map.put(en.getString("id"), en.getLong("pid"));
		}
		Set<String> taskIds = new HashSet<>(map.keySet());
		// Cleared first so depths from a previous search do not survive; setTaskLevel only adds
		// entries.
		taskLevelMap.clear();
		setTaskLevel(map, taskIds);
		Collection<Integer> values = taskLevelMap.values();
		
		Optional<Integer> max=values.stream()
		        .max(Comparator.comparingInt(o1 -> o1));
		maxLevel = max.isPresent() ? max.get() : 0;
		// Cache key "<taskId>@taskId" holds the depth as text; click reads these keys back.
		taskLevelMap.entrySet().stream()
				.forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));
		// Label index is i + MAX_LEVEL*j. With TAB_SIZE 1 this is level_1..level_6. With a deepest
		// level of 3, level_1..level_3 are shown and level_4..level_6 hidden.
		for (int i = 1; i <= MAX_LEVEL; i++) {
			for (int j = 0; j < TAB_SIZE; j++) {
				if (maxLevel < i) {
					// An empty grid gives maxLevel 0, so every level label is hidden.
					this.getView().setVisible(false, new String[] { "level_" + (i + MAX_LEVEL * j) });
				} else {
					this.getView().setVisible(true, new String[] { "level_" + (i + MAX_LEVEL * j) });
				}
			}
		}

	}

	/**
	 * Handles clicks on the level labels by expanding the task tree down to the clicked depth.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		String levelColKey = "";
		String treeEntityKey = "";
		// Matches any control key containing "level"; the digits after the first underscore are
		// the depth, e.g. "level_4" gives 4.
		if (key.contains(LEVEL)) {
			int level = Integer.parseInt(key.split("_")[1]);
			// The grid and the level column key are set only for depths 1..MAX_LEVEL.
			if (level <= MAX_LEVEL && level > 0) {
				treeEntityKey = KEY_TREEENTRYENTITY;
				levelColKey = "task";
			}
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(treeEntityKey);
			// Copies every cached "@taskId" depth back into taskLevelMap, stripping the suffix, so
			// expandNodes gets the depths written by hideLevelNum even if this instance did not
			// run it.
			Map<String, String> all = getPageCache().getAll();
			all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId")).forEach(entry -> {
				Integer integer = taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")),
						Integer.valueOf(entry.getValue()));
			});
			TreeEntryGridHelper.expandNodes(treeEntryGrid, levelColKey, level, taskLevelMap);
		}
	}

	/**
	 * Search flow: validate the required conditions, clear the grid, load plans, gather entries,
	 * load tasks, apply page filters, then build rows and refresh levels.
	 */
	private void doSearch() {
		DynamicObject org = (DynamicObject) getModel().getValue("businessorg");
		Object planningCycle = getModel().getValue("planningCycle");
		Object plantime = getModel().getValue("plantime");
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择业务组织。", "FuncPlanMonitorListPlugin_30", "pccs-placs-formplugin", new Object[0]), 2000);
			return;
		}
		if (planningCycle == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择计划周期。", "FuncPlanMonitorListPlugin_21", "pccs-placs-formplugin", new Object[0]), 2000);
			return;
		}
		if (plantime == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择计划时间。", "FuncPlanMonitorListPlugin_22", "pccs-placs-formplugin", new Object[0]), 2000);
			return;
		}
		TreeEntryGrid grid = (TreeEntryGrid) this.getControl(KEY_TREEENTRYENTITY);
		FormDataModel dataModel = (FormDataModel) grid.getModel();
		//清除表格中所有分录数据
		dataModel.deleteEntryData(KEY_TREEENTRYENTITY);
		// Reading the plans comes after the grid is cleared, so an empty result leaves an empty
		// grid.
		DynamicObject[] deptPlans = getDeptPlans(org, planningCycle, plantime);
		// Run on the now empty grid, this hides the condition area and all level labels before any
		// early return.
		hideLevelNum();
		if (deptPlans == null || deptPlans.length == 0) {
			this.getView().showMessage(ResManager.loadKDStringExt("暂无相关数据。", "FuncPlanMonitorListPlugin_31", "pccs-placs-formplugin", new Object[0]));
			return;
		}
		
		//根据部门主计划ids，找到计划任务分录中的所有任务id（含子任务）
		List<Object> allTaskids = new ArrayList<>(10);
		//储存符合条件的任务分录的数据
		Map<String, DynamicObject> taskEntryMap = new HashMap<>(16);
		
		DynamicObjectCollection entries = new DynamicObjectCollection();
		
		// Fills allTaskids and taskEntryMap, keyed by entry id, from every plan's task entries.
		getTaskEntryFromDept(deptPlans, allTaskids, taskEntryMap, entries);
		if (allTaskids.isEmpty()) {
			return;
		}
		// Entry primary keys are used as task ids here, and again when rows look tasks up in
		// mapAllTasks.
		QFilter ids = new QFilter("id", "in", allTaskids.toArray());
		
		List<QFilter> idFilter = new ArrayList<QFilter>(10);
		idFilter.add(ids);
		// Loads the task fields the filters and row setup read, ordered by taskseq.
		DynamicObject[] allTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
				"id,parent,tasktype,controllevel,planstarttime,planendtime,sourcetask,status,completionstatus,realtimedeviation,comptimedeviation,belongplantype,percent,relationtask,completedescription,level",
				idFilter.toArray(new QFilter[idFilter.size()]), "taskseq");
		mapAllTasks = new HashMap<>(16);

		
		//构建map过滤条件集合
		Map<String, QFilter> mapFilters = new HashMap<>(16);
		// Only conditions that have a selection get a key in mapFilters, so an absent key means no
		// restriction.
		constructTaskFilter(mapFilters);

		//根据构建的所有过滤条件，筛选任务实体集合
		filterTask(taskEntryMap, allTasks, mapFilters);
		// Every entry was removed by the page filters, or none existed.
		if (taskEntryMap.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDStringExt("暂无相关数据", "FuncPlanMonitorListPlugin_28", "pccs-placs-formplugin", new Object[0]));
			return;
		}
		//批量创建任务实体数据行
		batchCreateTaskEntryRows(grid, taskEntryMap);
		// Pushes the new rows to the client before hideLevelNum recomputes depths from them.
		this.getView().updateView(KEY_TREEENTRYENTITY);
		hideLevelNum();
	}

	/**
	 * Gathers the task entries of all plans into entries, then records each entry id in allTaskids
	 * and maps id text to entry in taskEntryMap. A repeated id keeps the last entry in the map but
	 * appears twice in the list.
	 */
	private void getTaskEntryFromDept(DynamicObject[] deptPlans, List<Object> allTaskids,
			Map<String, DynamicObject> taskEntryMap, DynamicObjectCollection entries) {
		for (DynamicObject plan : deptPlans) {
			DynamicObjectCollection taskEntry = plan.getDynamicObjectCollection("taskentity");
			//为空校验
			if (taskEntry != null && !taskEntry.isEmpty()) {
				// 批量拿到所有计划记录下的所有任务分录
				entries.addAll(taskEntry);
			}
		}

		//批量处理所有分录记录
		for (DynamicObject entry : entries) {
			//记录任务分录的id
			Object id = entry.getPkValue();
			// Duplicates are harmless for the "in" filter built from this list.
			allTaskids.add(id);
			//放入    K,V==>  分录id -> 任务分录
			taskEntryMap.put(id.toString(), entry);
		}
	}

	/**
	 * 批量创建table控件中的分录行
	 * 
	 * @param grid
	 * @param mapEntries
	 */
	@SuppressWarnings("deprecation")
	private void batchCreateTaskEntryRows(TreeEntryGrid grid, Map<String, DynamicObject> mapEntries) {
		// Copies the filtered entries into a collection so they can be sorted by their entry seq.
		// Rows are appended in that order, so row index i matches list index i.
		DynamicObjectCollection afterFilterEntries = new DynamicObjectCollection();
		//取出所有
		Iterator<Map.Entry<String, DynamicObject>> iter = mapEntries.entrySet().iterator();
		while (iter.hasNext()) {
			afterFilterEntries.add(iter.next().getValue());
		}
		//根据任务分录的中seq字段排序（升序），最小的放数组的前边
		afterFilterEntries.sort(Comparator.comparing(obj -> obj.getInt("seq")));
		// Rows go into the model's existing entry collection, which doSearch emptied, so positions
		// start at 0.
		DynamicObjectCollection taskEntityCols = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
		//任务树分录的分录信息
		DynamicObjectType dt = taskEntityCols.getDynamicObjectType();
		DynamicObject newTaskObj = null;
		DynamicObject taskObj = null;
		// Collects the row positions to lock and grey out.
		List<Integer> taskIndexFromMainPlans = new ArrayList<Integer>(afterFilterEntries.size());
		for (int i = 0; i < afterFilterEntries.size(); i++) {
			 //依次处理排序后的所有任务分录记录
			taskObj = afterFilterEntries.get(i);
			//创建任务计划对象表头记录
			newTaskObj = new DynamicObject(dt);
            //根据任务分录记录中，任务id，去所有的任务记录中拿到对应的任务信息
			DynamicObject task = mapAllTasks.get(taskObj.getString("id"));
			//给对象赋值
			if (task != null) {
				//表头中维护上面取得的任务id
				newTaskObj.set("id", task.getPkValue());
				//表头中维护上面取得的任务对象
				newTaskObj.set("task", task);

				// Negative real-time deviation means overdue. Example: -3 gives overduedays 3;
				// zero or positive leaves the field unset.
				BigDecimal realtimedeviation = task.getBigDecimal("realtimedeviation");
				//逾期天数（时间偏差小于0）
				if (realtimedeviation.compareTo(BigDecimal.ZERO) < 0) {
					newTaskObj.set("overduedays", realtimedeviation.multiply(new BigDecimal(-1)));
				}
				// Top-level tasks get pid "0", which setTaskLevel treats as a root.
				newTaskObj.set("pid", task.getDynamicObject("parent") == null ? "0" : task.getDynamicObject("parent").getPkValue().toString());
				newTaskObj.set("completionstatusvalue", task.get("completionstatus"));
				DynamicObject relateTask = task.getDynamicObject("relationtask");
				// Rows whose task has a relationtask are recorded for locking.
				if (relateTask != null) {
					taskIndexFromMainPlans.add(i);
				}
			}
			//往任务树表单构造好的分录中添加数据
			taskEntityCols.add(newTaskObj);
		}
		//锁定行
		int[] taskIndexFromMainPlan = taskIndexFromMainPlans.stream().mapToInt(Integer::intValue).toArray();
		// Locks the recorded rows and paints them light grey; the indexes are positions in the row
		// order built above.
		grid.setRowLock(true, taskIndexFromMainPlan);
		grid.setRowBackcolor("lightgrey", taskIndexFromMainPlan);
		// Model entry cache is refreshed before the styles read rows through getModel in
		// setTextColor.
		this.getModel().updateEntryCache(taskEntityCols);
		//按逾期情况和风险颜色设置单元格样式
        setTextColor(grid);
		// Shows the tree expanded, then refreshes the grid model caches again after styling.
		grid.setCollapse(false);
		grid.getModel().updateCache();
		grid.getModel().updateEntryCache(taskEntityCols);
		this.getModel().updateEntryCache(taskEntityCols);
	}

	/**
	 * 根据构建的所有过滤条件，筛选任务实体集合
	 * 
	 * @param mapEntries
	 * @param allTasks
	 * @param mapFilters
	 */
	private void filterTask(Map<String, DynamicObject> mapEntries, DynamicObject[] allTasks, Map<String, QFilter> mapFilters) {
		// Each task is cached in mapAllTasks by id before filtering, so filtered-out tasks are
		// cached too. A failed check removes the task's key from mapEntries; each check treats an
		// empty selection list as no restriction.
		for (DynamicObject task : allTasks) {
			//缓存所有任务
			mapAllTasks.put(task.getPkValue().toString(), task);
			// Read as a raw object; contains in the list check below uses equals, so it matches
			// only when this value and the selected ids are both Long.
			Object controllevel = task.get("controllevel.id");
			//管控级别过滤条件不为空，则构造对应的筛选条件
			if (mapFilters.get("controllevel.id") != null) {
				//任务管控级别id
				Object levelIds = mapFilters.get("controllevel.id").getValue();
				// The filter value is the list built in constructTaskFilter; any other value type
				// leaves this list empty, and the task passes.
				List<Long> levelList = new ArrayList<Long>(10);
				//管控级别集合为数组集合
				if (levelIds instanceof java.util.List) {
					for (Object obj : (List) levelIds) {
						levelList.add((Long) obj);
					}
				}
				//当前任务对应管控级别id不在页面参数范围中，则跳过后续操作，不再创建对应的分录信息
				if (!levelList.isEmpty() && !levelList.contains(controllevel)) {
					// Removed by task id; the map is keyed by entry id, which matches as noted in
					// doSearch.
					mapEntries.remove(task.getPkValue().toString());
					continue;
				}
			}
			// A task with no task type passes this check even when types are selected.
			DynamicObject taskType = task.getDynamicObject("tasktype");
			//任务类型参数过滤
			if (mapFilters.get("tasktype.id") != null && taskType != null) {
				//任务类型
				Object typeIds = mapFilters.get("tasktype.id").getValue();
				List<Long> taskTypeList = new ArrayList<Long>(10);
				//任务类型集合为数组类型
				if (typeIds instanceof java.util.List) {
					for (Object obj : (List) typeIds) {
						taskTypeList.add((Long) obj);
					}
				}
				//当前任务任务类型id,不在页面参数任务类型中
				if (!taskTypeList.isEmpty() && !taskTypeList.contains(taskType.getPkValue())) {
					mapEntries.remove(task.getPkValue().toString());
					continue;
				}
			}
			//完成状态
			Object completionStatus = task.get("completionstatus");
			// Status codes are compared as strings against the codes split from the page value.
			if (mapFilters.get("completionstatus") != null) {
				//页面选择的完成状态
				Object statusIds = mapFilters.get("completionstatus").getValue();
				List<String> statusList = new ArrayList<String>(10);
				//完成状态集合为数组类型
				if (statusIds instanceof java.util.List) {
					for (Object obj : (List) statusIds) {
						statusList.add((String) obj);
					}
				}
				//当前任务不在页面完成状态中,则不创建对应数据行
				if (!statusList.isEmpty() && !statusList.contains(completionStatus)) {
					mapEntries.remove(task.getPkValue().toString());
					continue;
				}
			}
			//所属业务类型
			Object belongPlanType = task.get("belongplantype.id");
			// The business-type check is the last one, so a failure only removes the row.
			if (mapFilters.get("belongplantype.id") != null) {
				//页面传递所有业务类型
				Object planTypeIds = mapFilters.get("belongplantype.id").getValue();
				List<Long> belongPlantypeList = new ArrayList<Long>(10);
				//业务类型集合为数组类型
				if (planTypeIds instanceof java.util.List) {
					for (Object obj : (List) planTypeIds) {
						belongPlantypeList.add((Long) obj);
					}
				}
				//当前任务业务类型id不在页面中，则不创建对应数据行
				if (!belongPlantypeList.isEmpty() && !belongPlantypeList.contains(belongPlanType)) {
					mapEntries.remove(task.getPkValue().toString());
				}
			}
		}
	}

	/**
	 * 构建任务参数过滤条件
	 * 
	 * @param mapFilters
	 */
	@SuppressWarnings("unchecked") // DynamicObjectCollection
	private void constructTaskFilter(Map<String, QFilter> mapFilters) {
		// 管控级别
		DynamicObjectCollection controllevels = (DynamicObjectCollection) this.getModel().getValue("controllevel");
		// Each multi-select base-data value is a collection of link rows; fbasedataid holds the
		// selected record, whose primary key becomes a filter value.
		if (!controllevels.isEmpty()) {
			QFilter filter1 = new QFilter("controllevel.id", "in",
					controllevels.stream().map(controllevel -> controllevel.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
			mapFilters.put("controllevel.id", filter1);
		}
		// 任务类型
		DynamicObjectCollection tasktypes = (DynamicObjectCollection) this.getModel().getValue("tasktype");
		if (!tasktypes.isEmpty()) {
			QFilter filter2 = new QFilter("tasktype.id", "in",
					tasktypes.stream().map(tasktype -> tasktype.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
			mapFilters.put("tasktype.id", filter2);
		}
		// 完成状态
		Object completionStatusObj = this.getModel().getValue("completionstatus");
		// completionstatus is a comma-separated multi-select value.
		if (completionStatusObj != null) {
			String completionStatusText = this.getModel().getValue("completionstatus").toString();
			// Example: ",A,B," splits to "", "A", "B"; the empty piece is dropped, giving [A, B].
			String[] completionStatusArray = completionStatusText.split(",");
			List<String> compleStatusList = new ArrayList<String>(10);
			for (String status : completionStatusArray) {
				if (StringUtils.isNotEmpty(status)) {
					compleStatusList.add(status);
				}
			}
			// A value with no codes still adds a filter, but its list is empty, so filterTask
			// treats it as no restriction.
			QFilter filter3 = new QFilter("completionstatus", "in", compleStatusList);
			mapFilters.put("completionstatus", filter3);
		}
		// 业务类型
		DynamicObjectCollection belongPlanTypes = (DynamicObjectCollection) this.getModel().getValue("belongplantype");
		// Same pattern as control level and task type; the key name must match what filterTask
		// reads.
		if (!belongPlanTypes.isEmpty()) {
			QFilter filter4 = new QFilter("belongplantype.id", "in",
					belongPlanTypes.stream().map(belongplantype -> belongplantype.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
			mapFilters.put("belongplantype.id", filter4);
		}
	}

	/**
	 * Loads published department plans of the organisation and cycle whose period covers plantime,
	 * with the entry fields that seq sorting and row building need.
	 */
	private DynamicObject[] getDeptPlans(DynamicObject org, Object planningCycle, Object plantime) {
		List<QFilter> qFilters = new ArrayList<QFilter>(10);
		QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
		qFilters.add(orgFilter);
		QFilter cycleFilter = new QFilter("planningcycle", "=", PlanningCycleEnum.getEnumByValue(planningCycle));
		qFilters.add(cycleFilter);
		QFilter timeFilter = new QFilter("STARTTIME", "<=", plantime).and("ENDTIME", ">=", plantime);
		qFilters.add(timeFilter);
		QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
		qFilters.add(planVersion);
		// Returns whatever the load returns; callers check for null and length zero.
		DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "deptplan"),
				"id,taskentity,taskentity.taskid,taskentity.pid,taskentity.seq,taskentity.level,taskentity.isleaf",
				qFilters.toArray(new QFilter[qFilters.size()]));
		return plans;
	}

	/**
	 * Turns each grid row's task into a JSON object keyed by export field and hands it to
	 * POIHelper with file, sheet and header names, then sends the returned URL to the browser.
	 * With no rows it shows a message instead.
	 */
	@SuppressWarnings("unchecked")
	private void doExportExcel() {
		// Reads the rows already in the grid, so the export reflects the last search and its
		// filters.
		DynamicObjectCollection rowDatas = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
		if (!rowDatas.isEmpty()) {
			JSONArray data = new JSONArray();
			// Dates are written as year-month-day text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			for (DynamicObject row : rowDatas) {
				JSONObject obj = new JSONObject();
				DynamicObject task = row.getDynamicObject("task");
				obj.put("taskname", task.getLocaleString("name").getLocaleValue_zh_CN());
				// Status code is mapped to its enum name for display.
				obj.put("completionstatus", CompletionStatusEnum.getEnumByValue(task.get("completionstatus")).getName());
				projectNameToJson(obj, task, "project", "project");
				obj.put("controllevelname",
						task.getDynamicObject("controllevel") == null ? null : task.getDynamicObject("controllevel").getLocaleString("name").getLocaleValue_zh_CN());
				obj.put("majortypename",
						task.getDynamicObject("majortype") == null ? null : task.getDynamicObject("majortype").getLocaleString("name").getLocaleValue_zh_CN());
				obj.put("tasktype", task.getDynamicObject("tasktype") == null ? null : task.getDynamicObject("tasktype").getLocaleString("name").getLocaleValue_zh_CN());
				// absoluteduration and percent are read from the task; percent is written with
				// scale 2.
				obj.put("absoluteduration", task.getInt("absoluteduration"));
				obj.put("percent", task.getBigDecimal("percent").setScale(2));
				obj.put("pretaskname", task.getDynamicObject("pretask") == null ? null : task.getDynamicObject("pretask").getLocaleString("name").getLocaleValue_zh_CN());
				obj.put("planstarttime", sdf.format(task.getDate("planstarttime")));
				obj.put("planendtime", sdf.format((task.get("planendtime"))));
				// An empty aim finish time is stored as null rather than formatted.
				Date aimFinishTime = task.getDate("aimfinishtime");
				if (aimFinishTime == null) {
					obj.put("aimfinishtime", aimFinishTime);
				} else {
					obj.put("aimfinishtime", sdf.format(aimFinishTime));
				}
				obj.put("responsiblepersonname",
						task.getDynamicObject("responsibleperson") == null ? null : task.getDynamicObject("responsibleperson").getLocaleString("name").getLocaleValue_zh_CN());
				obj.put("responsibledeptname",
						task.getDynamicObject("responsibledept") == null ? null : task.getDynamicObject("responsibledept").getLocaleString("name").getLocaleValue_zh_CN());
				DynamicObjectCollection cooPersons = task.getDynamicObjectCollection("multicooperationperson");
				StringBuilder cooPersonsStr = new StringBuilder();
				// Cooperation person names are joined with ";". Example: two persons give "X;Y;",
				// and the last separator is cut to "X;Y".
				cooPersons.stream().forEach(person -> cooPersonsStr.append(person.getDynamicObject("fbasedataid").getString("name")).append(";"));
				if (cooPersonsStr.length() > 0) {
					cooPersonsStr.deleteCharAt(cooPersonsStr.length() - 1);
				}
				obj.put("cooperationpersonsname", cooPersonsStr);
				obj.put("resultdoc", task.get("resultdoc"));
				data.add(obj);
			}
			// Header and COLUMNKEY are passed side by side; the JSON keys must use the COLUMNKEY
			// names.
			String url = POIHelper.exportExcel(getFileName(), getSheetName(), getHeader(), COLUMNKEY, null, data);
			this.getView().download(url);
		} else {
			this.getView().showMessage(ResManager.loadKDStringExt("暂无相关数据", "FuncPlanMonitorListPlugin_28", "pccs-placs-formplugin", new Object[0]));
		}
	}

	/**
	 * Puts the zh_CN name of the base-data field project2 under key project, or null when the
	 * field is empty.
	 */
	protected void projectNameToJson(JSONObject obj, DynamicObject task, String project, String project2) {
		obj.put(project,
				task.getDynamicObject(project2) == null ? null : task.getDynamicObject(project2).getLocaleString("name").getLocaleValue_zh_CN());
	}

	/**
	 * Opens the task report view for the clicked row. The task name opens it in a new main tab;
	 * the meeting count opens it read-only on the meeting-resolution tab, unless the count is 0.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		int rowIndex = event.getRowIndex();
		Map<String, Object> paramMap = new HashMap<>(16);
		// Row tasks are set in batchCreateTaskEntryRows; a row whose task was not found has no
		// task value.
		DynamicObject task = ((DynamicObject) this.getModel().getValue("task", rowIndex));
		String pkId = String.valueOf(task.getPkValue());
		if (StringUtils.equals("taskname", fieldName) && task != null) {
			paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
			paramMap.put("pkId", pkId);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.setAppId(getAppId());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
		if (StringUtils.equals("meetassigncount", fieldName)) {
			// A zero count shows a message and opens nothing.
			if (task.getLong("meetassigncount") == 0) {
				this.getView().showMessage(ResManager.loadKDStringExt("该任务无会议决议。", "FuncPlanMonitorListPlugin_32", "pccs-placs-formplugin", new Object[0]));
				return;
			}
			paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
			paramMap.put("pkId", String.valueOf(task.getPkValue()));
			FormShowParameter parameter = FormShowParameter.createFormShowParameter(paramMap);
			parameter.setAppId(getAppId());
			// VIEW status opens the form read-only.
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// activedTab tells the opened view which tab to select first.
			parameter.setCustomParam("activedTab", "meetresolution");
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Either input changing can move the period, so both trigger a recompute.
		if ("planningcycle".equalsIgnoreCase(key) || "plantime".equalsIgnoreCase(key)) {
			setTimeRange();
		}
	}

	/**
	 * 计划周期改变，重新计算时间范围
	 */
	private void setTimeRange() {
		// Derives the period containing plantime from the cycle. Example: a quarter cycle with a
		// date in May gives the quarter's first and last day from DateUtil.
		String planningcycle = (String) getModel().getValue("planningcycle");
		Date plantime = (Date) getModel().getValue("plantime");
		Date start = null;
		Date end = null;
		// With no date, or a cycle matching none of the five values, start and end stay null.
		if (null != plantime) {
			if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.YEAR.getValue())) {
				start = DateUtil.getYearFirst(plantime);
				end = DateUtil.getYearLast(plantime);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.HALFYEAR.getValue())) {
				start = DateUtil.getHalfYearStartTime(plantime);
				end = DateUtil.getHalfYearEndTime(plantime);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.QUART.getValue())) {
				start = DateUtil.getQuarterStartTime(plantime);
				end = DateUtil.getQuarterEndTime(plantime);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())) {
				start = DateUtil.getFirstDayOfThisMonth(plantime);
				end = DateUtil.getLastDayOfThisMonth(plantime);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())) {
				start = DateUtil.getThisWeekMonday(plantime);
				end = DateUtil.getThisWeekSunDay(plantime);
			}
		}
		// Both fields are always written, so stale bounds are cleared when no period applies.
		getModel().setValue("starttime", start);
		getModel().setValue("endtime", end);

	}
	//----逾期天数标红，任务名称按风险颜色设置背景色----
    private void setTextColor(TreeEntryGrid grid){
    	// Builds two cell styles per row: overduedays in red when the task's deviation is
    	// negative, and a taskname background by risk colour.
    	int rows=getModel().getEntryRowCount(KEY_TREEENTRYENTITY);
  		List<CellStyle> styles = new ArrayList<CellStyle>(10);
  		// Rows without a task get no style at all.
  		for (int i = 0; i < rows; i++) {
  			CellStyle style = new CellStyle();
  			style.setRow(i);
  			style.setFieldKey("overduedays");
  			DynamicObject task = (DynamicObject) getModel().getValue("task", i);
  			if (task == null) {
  				continue;
  			}
  			// Same test as the overdue days value in batchCreateTaskEntryRows, so red text appears
  			// only where a positive overdue count was set.
  			BigDecimal rtd = task.getBigDecimal("realtimedeviation");
  			if(rtd.compareTo(BigDecimal.ZERO)<0){
  				style.setForeColor("red");
  			}
  			styles.add(style);

  			// A fresh style object is needed; the first was already added to the list.
  			style = new CellStyle();
  			style.setRow(i);
  			style.setFieldKey("taskname");
  			// Yellow and red risk map to a background colour; other values add a style with no
  			// colour.
  			String riskColor = task.getString("riskcolor");
  			if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
  				style.setBackColor("yellow");
  			}else if(RiskColorEnum.RED.getValue().equals(riskColor)){
  				style.setBackColor("#FD6C6A");
  			}
  			
  			styles.add(style);
  			 
  		}
  		// All styles are sent to the grid in one call.
  		grid.setCellStyle(styles);
    }


}
