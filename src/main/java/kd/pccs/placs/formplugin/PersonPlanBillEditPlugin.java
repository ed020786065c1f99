/*
 * Drives the edit form of a personal plan bill, whose task list is the tree entry "entryentity".
 * Platform events (afterBindData, propertyChanged, beforeDoOperation, afterDoOperation,
 * confirmCallBack, closedCallBack, tabSelected, entryRowClick) each dispatch to protected helpers.
 * Date and duration edits are checked against the plan's time range and against an imported root
 * task, and recomputed through TaskUtil. Import operations open modal forms, and the task ids they
 * return become new entry rows with rebuilt pid, level and isleaf values. Page-cache keys carry
 * values across requests: task levels as "<id>@taskId", plus the previous cycle or start date
 * while a confirm dialog is open.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;

/**
 * Acts as its own F7, tab-select and row-click listener; registerListener wires it to each
 * control, so a new control needs a registration there before its events reach this class.
 */
public class PersonPlanBillEditPlugin extends AbstractPlacsBillPlugin
		implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener {

	/**
	 * Key in the custom-parameter maps passed to createFormShowParameter; it carries the same
	 * operation key that is also given to the CloseCallBack.
	 */
	private static final String ACTION_ID = "actionId";

	/**
	 * Key in the custom-parameter maps that names the entity id of the form to open.
	 */
	private static final String FORM_ID = "formId";

	private static final String ID_PLANTYPE_PLANTYPENAME = "id,plantype,plantypename";

	/**
	 * Confirm callback id shared by the planning-cycle and start-date change dialogs;
	 * timeRangeChangeConfirm tells them apart by the page-cache key that is still present.
	 */
	private static final String CHANGEDELETE_TASK_CONFIRM = "changedeleteTaskConfirm";

	/**
	 * Confirm callback id for row deletion; confirmCallBack removes rows only for this id with a
	 * Yes answer.
	 */
	private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";

	/**
	 * Page-cache key holding the previous plan start date as a short-date string while the change
	 * confirm is open.
	 */
	private static final String OLD_TIME_RANGE = "oldTimeRange";

	/**
	 * Page-cache key holding the previous planning cycle while the change confirm is open; it is
	 * removed whenever a start-date change is pending instead.
	 */
	private static final String OLD_PLANNINGCYCLE = "oldPlanningcycle";

	/**
	 * Key of the "import department task" button, hidden for month and week cycles.
	 */
	private static final String IMPORTDEPTTASK = "importdepttask";

	/**
	 * Key of the tab control whose pages are the total, main-responsibility and assistant task
	 * lists.
	 */
	private static final String TABAP = "tabap";

	private static final String TOTALTABPAGEAP = "totaltabpageap";

	private static final String ZHUZETABPAGEAP = "zhuzetabpageap";

	private static final String XIEBANTABPAGEAP = "xiebantabpageap";

	/**
	 * Entity key of the picker form opened by importDeptTask.
	 */
	private static final String IMPORTPERSONTASK = "importpersontask";

	/**
	 * Operation key and close-callback action id for importing department tasks.
	 */
	private static final String IMPORTDEPTPLAN = "importdeptplan";

	/**
	 * Operation key and close-callback action id for importing project tasks.
	 */
	private static final String IMPORTPROJECTPLAN = "importprojectplan";

	/**
	 * Serves both as a button key toggled by changeTimeRange and as the entity key of the picker
	 * opened by importProjectTask.
	 */
	private static final String IMPORTPROJECTTASK = "importprojecttask";

	private static final String NEWENTRY = "newentry";

	private static final String NEWLOWERENTRY = "insertlowerentry";

	private static final String DELETEENTRY = "deleteentry";

	private static final String CALENDARVIEW = "calendarview";

	/**
	 * Field-key prefix for the main-responsibility entry; setTaskTabByEntry prepends it, so
	 * "taskname" becomes "mataskname".
	 */
	private static final String MAIN = "ma";

	/**
	 * Field-key prefix for the assistant entry, used in the same way as MAIN.
	 */
	private static final String ASS = "ass";

	private static final String VIEWTASKDETAIL = "viewtaskdetail";

	/**
	 * 树最大层级
	 */
	private static final int MAX_LEVEL = 6;

	/**
	 * 层级标签组数
	 */
	private static final int TAB_SIZE = 1;

	private static final String LEVEL = "level";

	/**
	 * Maps an entry row id (as a string) to its tree depth, with 1 for roots. hideLevelNum
	 * rebuilds it, and click refills it from the page cache, so expansion works even when the map
	 * is empty at click time.
	 */
	protected Map<String, Integer> taskLevelMap = new HashMap<>();

	@Override
	public void afterCreateNewData(EventObject e) {
		// The parent fills the new bill first, so creator and createtime are already set when
		// modifyPerson copies them.
		super.afterCreateNewData(e);
		modifyPerson();
	}

	/**
	 * 修改人及修改时间默认取创建人及创建时间
	 */
	protected void modifyPerson() {
		// Each copy runs only when the source is non-null, so an unset creator leaves the modifier
		// as it was.
		if (null != this.getModel().getValue("creator")) {
			this.getModel().setValue("modifier", this.getModel().getValue("creator"));
		}
		if (null != this.getModel().getValue("createtime")) {
			this.getModel().setValue("modifytime", this.getModel().getValue("createtime"));
		}
	}

	/**
	 * 注册层级标签点击事件
	 */
	protected void levelLableAddListener(int maxLevel, int tabSize) {
		// Registers labels level_1 to level_(maxLevel*tabSize); with 6 and 1 that is level_1 to
		// level_6. Every one of these keys must exist on the form as a Label.
		for (int i = 1; i <= maxLevel * tabSize; i++) {
			Label level = (Label) this.getControl(LEVEL + "_" + i);
			level.addClickListener(this);
		}
	}

	/**
	 * Folds a label number back into the range 1 to MAX_LEVEL by repeated subtraction, so 8
	 * becomes 2 and 12 becomes 6; values of MAX_LEVEL or less come back unchanged.
	 */
	protected int getOriginLevel(int level) {
		while (level > MAX_LEVEL) {
			level -= MAX_LEVEL;
		}
		return level;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource(); // 获取监听控件实例
		// 获取控件标识，并根据标识判断，执行相应的操作
		String key = control.getKey();
		String levelColKey = "";
		String treeEntityKey = "";
		// Any control key containing "level" takes this path, and the number after the first
		// underscore is parsed, so a key like "level_3" means "expand to depth 3".
		if (key.contains(LEVEL)) {
			int level = Integer.parseInt(key.split("_")[1]);
			if (level <= MAX_LEVEL && level > 0) {
				treeEntityKey = "entryentity";
			}
			TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(treeEntityKey);
			Map<String, String> all = this.getPageCache().getAll();
			// Rebuilds taskLevelMap from page-cache entries written by hideLevelNum, e.g. key
			// "1001@taskId" with value "2" becomes 1001 -> 2.
			all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId")).forEach(entry -> {
				Integer integer = taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")),
						Integer.valueOf(entry.getValue()));
			});
			level = getOriginLevel(level);
			// Expands tree nodes up to the clicked depth, using the "id" field and the depth map
			// to decide each row's level.
			TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, taskLevelMap);

		}
	}

	/**
	 * Recomputes every row's depth, caches it, and shows only as many level labels as the tree is
	 * deep. For a tree three levels deep, level_1 to level_3 are shown and level_4 to level_6 are
	 * hidden; an empty entry gives maxLevel 0 and hides them all.
	 */
	protected void hideLevelNum() {
		DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("entryentity");
		Map<String, Long> map = new HashMap<>();
		int maxLevel = 0;
		for (DynamicObject taskEnetity : taskEntries) {
			map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
		}
		Set<String> taskIds = new HashSet<>(map.keySet());
		// Clearing first matters because setTaskLevel only adds keys, so rows removed since the
		// last call would otherwise keep a stale level.
		taskLevelMap.clear();
		setTaskLevel(map, taskIds);
		Collection<Integer> values = taskLevelMap.values();
		Optional<Integer> max = values.stream().max(Comparator.comparingInt(o1 -> o1));
		maxLevel = max.isPresent() ? max.get() : 0;
		// Writing each level to the page cache lets a later click request restore the map.
		taskLevelMap.entrySet().stream()
				.forEach(entry -> this.getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));
		for (int i = 1; i <= MAX_LEVEL; i++) {
			for (int j = 0; j < TAB_SIZE; j++) {
				if (maxLevel < i) {
					// The label key index is i + MAX_LEVEL * j; with TAB_SIZE 1 only j = 0 runs,
					// so the keys are level_1 to level_6.
					this.getView().setVisible(false, new String[] { LEVEL + "_" + (i + MAX_LEVEL * j) });
				} else {
					this.getView().setVisible(true, new String[] { LEVEL + "_" + (i + MAX_LEVEL * j) });
				}
			}
		}
	}

	/**
	 * Assigns depths in repeated passes and consumes map as it goes. Roots (pid 0) and rows whose
	 * pid is not among the entry ids get 1. A row whose parent already has a depth gets that depth
	 * plus 1. Other rows wait for a later pass, and the method recurses until map is empty. The
	 * pid links must form a tree, since a row whose parent never gets a level would keep the
	 * recursion going.
	 */
	protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
		if (null == map || map.size() == 0) { // 如果map为空，说明全都转移到taskLevelMap里面，直接返回即可
			return;
		}

		Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
		// keys is a live view of taskLevelMap, so a parent settled earlier in the same pass is
		// already visible. In HashMap order a child may still come before its parent, and then it
		// waits for the next pass.
		Set<String> keys = taskLevelMap.keySet(); // 获取已经存在的层级父节点的key集合，方便从map的value获取以判断
		while (iterator.hasNext()) {
			Map.Entry<String, Long> next = iterator.next();
			if (next.getValue() == 0) { // 说明当前next为层级最顶层，只能置为1
				taskLevelMap.put(next.getKey(), 1);
				iterator.remove();
			} else {
				if (taskIds.contains(String.valueOf(next.getValue()))) { // 说明不是层级最顶层，查找next的父层级的状态，是否已经添加到map中去
					if (keys.contains(String.valueOf(next.getValue()))) {
						Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
						if (null != level) {
							taskLevelMap.put(next.getKey(), level + 1); // 说明已经存在，且属于该节点的子级
							iterator.remove();
						}
					}
				} else {
					taskLevelMap.put(next.getKey(), 1); // 父任务不在分录中，该节点级别只能为1
					iterator.remove();
				}
			}
		}
		// Each pass settles at least the rows whose parents settled before it, so a tree of depth
		// d empties map within about d passes.
		setTaskLevel(map, taskIds);
	}

	/**
	 * 注册事件
	 *
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three tab pages report through this listener, and tabSelected rebuilds the
		// per-person lists when they are opened.
		Tab tab = this.getControl(TABAP);
		tab.addTabSelectListener(this);

		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);

		BasedataEdit respersontx = this.getControl("respersontx"); // 责任人
		respersontx.addBeforeF7SelectListener(this);

		BasedataEdit resdepttx = this.getControl("resdepttx"); // 选部门
		resdepttx.addBeforeF7SelectListener(this);

		MulBasedataEdit coopersontx = this.getControl("multicooperationperson"); // 合作人
		coopersontx.addBeforeF7SelectListener(this);

		MulBasedataEdit coodepttx = this.getControl("multicooperationdept"); // 合作部门
		coodepttx.addBeforeF7SelectListener(this);

		BasedataEdit tasktypetx = this.getControl("tasktypetx"); // 选择工作类型
		tasktypetx.addBeforeF7SelectListener(this);

		// Row clicks drive the view-detail button and the deliverable panels through
		// entryRowClick.
		EntryGrid taskEntryGrid = this.getControl("entryentity"); // 任务清单分录 ，表格行点击事件
		taskEntryGrid.addRowClickListener(this);
		// Label clicks expand the tree to a chosen depth; the labels' visibility is managed by
		// hideLevelNum.
		levelLableAddListener(MAX_LEVEL, TAB_SIZE);
	}

	/*
	 * 数据绑定后初始化界面状态
	 */
	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);

		TreeEntryGrid entryGrid = this.getControl("entryentity");
		// Shows the task tree fully expanded when the bill opens.
		entryGrid.setCollapse(false);

		// 月/周计划不显示导入部门任务按钮
		String planningcycle = (String) this.getModel().getValue("planningcycle");
		// The comparison ignores case; a null cycle leaves the button visible.
		if (null != planningcycle && (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())
				|| StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue()))) {
			this.getView().setVisible(Boolean.FALSE, new String[] { IMPORTDEPTTASK });
		}

		// 新增或者编辑状态，打开收缩面板，查看关闭收缩面板
		setBaseInfoCollapse();

		// 隐藏层级标签
		this.hideLevelNum();

		// 颜色标注时间偏差
		updateTimeDeviationColor("1");

		// 更新分录任务来源
		updateEntrySourceType();

		// 锁定部门任务导入的分录行
		setLockDeptTask();

		// 更新引入任务是否有变动，提示
		updateImportTask();

		// 更新总计分录标签
		this.modifyTabName(TOTALTABPAGEAP, "entryentity");

		// 设置事务分录及结果交付件分录的显示隐藏状态
		setTransactionEntryEnable(0);
	}

	/**
	 * Expands the base-info panel only when the form is not in VIEW status and the
	 * endsWithIgnoreCase("A", billStatus) check passes, which it does for billstatus "A". A viewed
	 * bill, or any other status, collapses it.
	 */
	protected void setBaseInfoCollapse() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		String billStatus = (String) this.getModel().getValue("billstatus");
		if (!OperationStatus.VIEW.equals(status) && StringUtils.endsWithIgnoreCase("A", billStatus)) {
			Container baseinfo = this.getControl("fs_baseinfo");
			baseinfo.setCollapse(false);
		} else {
			Container baseinfo = this.getControl("fs_baseinfo");
			baseinfo.setCollapse(true);
		}
	}

	/**
	 * 引入任务有新版本时提示
	 */
	protected void updateImportTask() {
		// Only warns; the rows are not updated, so the user has to adjust the plan by hand as the
		// message says.
		Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks();
		if (relationNewTaskMap.isEmpty()) {
			return;
		}
		// The tip stays for 3000 ms.
		this.getView().showTipNotification(ResManager.loadKDString("引入任务的计划已做调整，如需同步，需手动调整个人计划。",
				"PersonPlanBillEditPlugin_48", "pccs-placs-formplugin", new Object[0]), 3000);
	}

	/**
	 * 检查范围内最新的引入任务
	 *
	 * @return key：引入任务的Id；value：最新版本的任务
	 */
	protected Map<String, DynamicObject> checkRelationNewTasks() {
		Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
		Map<String, String> sourceTaskIdMap = new HashMap<>(16);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entryEntity) {
			DynamicObject relationTask = entry.getDynamicObject("relationtask");
			if (relationTask == null) {
				continue;
			}
			DynamicObject relaRelaTask = relationTask.getDynamicObject("relationtask");
			if (relaRelaTask == null) {
				continue;
			}
			// The nested object is reloaded by pk from the task entity so that islatest and
			// sourcetask are read from stored data.
			DynamicObject realRelaRelaTask = BusinessDataServiceHelper.loadSingle(relaRelaTask.getPkValue(),
					MetaDataUtil.getEntityId(this.getAppId(), "task"));
			if (realRelaRelaTask == null || realRelaRelaTask.getBoolean("islatest")) {
				continue;
			}
			DynamicObject sourceTask = realRelaRelaTask.getDynamicObject("sourcetask");
			if (sourceTask == null) {
				continue;
			}
			// Keyed by source id so the lookup below can map each latest task back to the plan row
			// that imported an older version.
			sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTask.getPkValue().toString());
		}
		QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdMap.keySet());
		filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
		DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),
				"sourcetask", new QFilter[] { filter });
		for (DynamicObject latest : latestTasks) {
			String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
			relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latest);
		}
		return relationNewTaskMap;
	}

	/*
	 * @MethodName： updateEntrySourceType @Description: 更新分录任务来源
	 */
	protected void updateEntrySourceType() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int index = 0;
		DynamicObject taskSourceType = null;
		for (DynamicObject rowEntity : entryEntity) {
			DynamicObject relationTask = rowEntity.getDynamicObject("relationtask");
			taskSourceType = null;
			if (relationTask != null && relationTask.getDynamicObject("belongplantype") != null) {
				taskSourceType = relationTask.getDynamicObject("belongplantype");
			} else if (relationTask == null && rowEntity.getDynamicObject("belongplantype") != null) {
				taskSourceType = rowEntity.getDynamicObject("belongplantype");
			}
			if (taskSourceType != null) {
				this.getModel().setValue("tasksource", taskSourceType.getPkValue(), index);
			}
			index++;
		}
	}

	/**
	 * 设置分录行的锁定状态
	 *
	 * @param taskSourceType
	 * @param index
	 */
	protected void setEntryRowLock(DynamicObject taskSourceType, int index) {
		if (taskSourceType != null && !taskSourceType.getString("plantype").equals(PlanTypeEnum.PRIVATEPLAN.getValue())) {
			this.getView().setEnable(Boolean.FALSE, index,
					new String[] { "respersontx", "resdepttx", "multicooperationperson", "multicooperationdept", "taskname",
							"taskstarttimetx", "taskendtimetx", "taskmubiaotx", "taskabstractdate", "achievementnode",
							"transactiontype" });
		}
		if (taskSourceType != null && taskSourceType.getString("plantype").equals(PlanTypeEnum.PRIVATEPLAN.getValue())) {
			this.getView().setEnable(Boolean.FALSE, index, new String[] { "achievementnode" });
			this.getView().setEnable(Boolean.FALSE, index, new String[] { "transactiontype" });
		}
	}

	/**
	 * 锁定部门计划的任务字段
	 */
	protected void setLockDeptTask() {
		int entryRowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", i);
			DynamicObject belongType = rowEntity.getDynamicObject("belongplantype");
			setEntryRowLock(belongType, i);
		}
	}

	/**
	 * 时间偏差颜色标记
	 *
	 */
	protected void updateTimeDeviationColor(String flag) {

		String entryId = "entryentity";
		String cellKey = "tasktimepctx";
		if (StringUtils.equals("2", flag)) {
			cellKey = "matasktimepctx";
			entryId = "entryentity1";
		} else if (StringUtils.equals("3", flag)) {
			cellKey = "asstasktimepctx";
			entryId = "entryentity2";
		}

		int entryRowCount = this.getModel().getEntryRowCount(entryId);
		List<CellStyle> list = new ArrayList<>(entryRowCount);

		for (int i = 0; i < entryRowCount; i++) {
			BigDecimal compTimeDeviation = (BigDecimal) this.getModel().getValue(cellKey, i);

			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setFieldKey(cellKey);

			if (compTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
				cellStyle.setForeColor("#FF0000");
			} else if (compTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
				cellStyle.setForeColor("#00DD2C");
			}
			list.add(cellStyle);

			// The grid gets the growing list on each iteration, so after the loop it holds one
			// style per row.
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryId);
			entryGrid.setCellStyle(list);
		}
	}

	/**
	 * 页签选中事件
	 *
	 * @param event
	 */
	@Override
	public void tabSelected(TabSelectEvent event) {
		// The creator, not the logged-in user, decides which rows count as "mine" on the two
		// personal tabs.
		String tabKey = event.getTabKey();
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		switch (tabKey) {
		case ZHUZETABPAGEAP:
			mainResponseTabSelected(creator);
			break;
		case XIEBANTABPAGEAP:
			assistantTabSelected(creator);
			break;
		case TOTALTABPAGEAP:
			// The total tab has no derived entry to rebuild, only its count label.
			this.modifyTabName(TOTALTABPAGEAP, "entryentity");
			break;
		default:
			break;
		}
	}

	/**
	 * 选中协办页签
	 *
	 * @param creator 创建人
	 */
	protected void assistantTabSelected(DynamicObject creator) {
		// 清空协办分录，避免重复获取数据
		this.getModel().deleteEntryData("entryentity2");
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (null != entries) {
			for (DynamicObject taskEntry : entries) {
				DynamicObjectCollection cooPersons = taskEntry.getDynamicObjectCollection("multicooperationperson");
				if (cooPersons != null) {
					List<Long> cooPersonIds = new ArrayList<>();
					cooPersons.forEach(o -> cooPersonIds.add(o.getLong("fbasedataid_id")));
					if (cooPersonIds != null && cooPersonIds.size() > 0 && cooPersonIds.contains(creator.getPkValue())) { // 如果协办人包含当前登录人，新增一个行，把符合该条件的任务塞进协办分录中，就显示出当前任务了
						int rowIndex = this.getModel().createNewEntryRow("entryentity2");
						setTaskTabByEntry(taskEntry, rowIndex, ASS);
					}
				}
			}
		}
		// 更新协办页签名称
		this.modifyTabName(XIEBANTABPAGEAP, "entryentity2");
		// Coloring runs after the rows exist, because updateTimeDeviationColor iterates the
		// current row count of entryentity2.
		updateTimeDeviationColor("3");
	}

	/**
	 * 选中主责页签
	 *
	 * @param creator 创建人
	 */
	protected void mainResponseTabSelected(DynamicObject creator) {
		// 清空主责分录，避免重复获取数据
		this.getModel().deleteEntryData("entryentity1");
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (null != entries) {
			for (DynamicObject taskEntry : entries) {
				// 创建人=责任人
				if (taskEntry.getDynamicObject("respersontx") != null && creator.getPkValue().toString()
						.equalsIgnoreCase(taskEntry.getDynamicObject("respersontx").getPkValue().toString())) {
					// 获取行号，并新增一行,把符合该条件的任务塞进主责中，以显示任务
					int rowIndex = this.getModel().createNewEntryRow("entryentity1");
					// 调用方法,从任务清单赋值
					setTaskTabByEntry(taskEntry, rowIndex, MAIN);
				}
			}
		}
		// 更新主责页签名称
		this.modifyTabName(ZHUZETABPAGEAP, "entryentity1");
		// Flag "2" selects the main-responsibility entry and its matasktimepctx cells.
		updateTimeDeviationColor("2");
	}

	/**
	 * set主责/协办分录中的行数据
	 *
	 * @param taskEntry           当前任务
	 * @param rowIndex            分录行索引
	 * @param prefix              分录字段前缀，主责:ma 协办:ass
	 */
	protected void setTaskTabByEntry(DynamicObject taskEntry, int rowIndex, String prefix) {
		// 获取当前行任务，给面板各个字段赋值
		if (taskEntry.getDynamicObject("tasksource") != null) {
			this.getModel().setValue(prefix + "belongplantype", taskEntry.getDynamicObject("tasksource").getPkValue(),
					rowIndex);
		}
		if (taskEntry.getDynamicObject("taskprojecttx") != null) {
			// 获取项目id赋值给面板项目
			this.getModel().setValue(prefix + "taskprojecttx",
					taskEntry.getDynamicObject("taskprojecttx").getPkValue(), rowIndex);
		}
		// 任务类别
		if (taskEntry.getDynamicObject("tasktypetx") != null) {
			this.getModel().setValue(prefix + "tasktypetx", taskEntry.getDynamicObject("tasktypetx").getPkValue(),
					rowIndex);
		}
		// 管理层级
		if (taskEntry.getDynamicObject("taskcontrolleveltx") != null) {
			this.getModel().setValue(prefix + "taskcontrolleveltx",
					taskEntry.getDynamicObject("taskcontrolleveltx").getPkValue(), rowIndex);
		}
		// 责任人
		if (taskEntry.getDynamicObject("respersontx") != null) {
			this.getModel().setValue(prefix + "respersontx", taskEntry.getDynamicObject("respersontx").getPkValue(),
					rowIndex);
		}
		// 责任部门
		if (taskEntry.getDynamicObject("resdepttx") != null) {
			this.getModel().setValue(prefix + "resdepttx", taskEntry.getDynamicObject("resdepttx").getPkValue(),
					rowIndex);
		}
		// 合作人
		if (taskEntry.getDynamicObjectCollection("multicooperationperson") != null
				&& taskEntry.getDynamicObjectCollection("multicooperationperson").size() > 0) {
			this.getModel().setValue(prefix + "multicooperationperson",
					taskEntry.getDynamicObjectCollection("multicooperationperson"), rowIndex);
		}
		// 合作部门
		if (taskEntry.getDynamicObjectCollection("multicooperationdept") != null
				&& taskEntry.getDynamicObjectCollection("multicooperationdept").size() > 0) {
			this.getModel().setValue(prefix + "multicooperationdept",
					taskEntry.getDynamicObjectCollection("multicooperationdept"), rowIndex);
		}
		// 指定人
		if (taskEntry.getDynamicObject("assigner") != null) {
			this.getModel().setValue(prefix + "assigner", taskEntry.getDynamicObject("assigner").getPkValue(), rowIndex);
		}
		// 任务名称
		this.getModel().setValue(prefix + "taskname", taskEntry.get("taskname"), rowIndex);
		// 绝对工期
		this.getModel().setValue(prefix + "taskabstractdate", taskEntry.get("taskabstractdate"), rowIndex);
		// 计划开始时间
		this.getModel().setValue(prefix + "taskstarttimetx", taskEntry.get("taskstarttimetx"), rowIndex);
		// 计划结束时间
		this.getModel().setValue(prefix + "taskendtimetx", taskEntry.get("taskendtimetx"), rowIndex);
		// 任务目标
		this.getModel().setValue(prefix + "taskmubiaotx", taskEntry.get("taskmubiaotx"), rowIndex);
		// 计划时间偏差
		this.getModel().setValue(prefix + "tasktimepctx", taskEntry.get("tasktimepctx"), rowIndex);
		// 备注
		this.getModel().setValue(prefix + "taskcomment", taskEntry.get("taskcomment"), rowIndex);
	}

	/*
	 * @MethodName： modifyTabName @Description: 更新页签名称，显示数量
	 */
	protected void modifyTabName(String tabName, String entryName) {
		int rowCount = this.getModel().getEntryRowCount(entryName);
		TabPage tabPage = this.getView().getControl(tabName);
		if (StringUtils.equalsIgnoreCase(tabName, ZHUZETABPAGEAP)) {
			if (rowCount == 0) {
				LocaleString text = new LocaleString(
						ResManager.loadKDString("主责", "PersonPlanBillEditPlugin_1", "pccs-placs-formplugin", new Object[0]));
				tabPage.setText(text);
			} else {
				LocaleString text = new LocaleString(String.format(ResManager.loadKDString("主责【%s】",
						"PersonPlanBillEditPlugin_35", "pccs-placs-formplugin", new Object[0]), rowCount));
				tabPage.setText(text);
			}
		} else if (StringUtils.equalsIgnoreCase(tabName, XIEBANTABPAGEAP)) {
			if (rowCount == 0) {
				LocaleString text = new LocaleString(ResManager.loadKDString("协办", "PersonPlanBillEditPlugin_2",
						"pccs-placs-formplugin", new Object[0]));
				tabPage.setText(text);
			} else {
				LocaleString text = new LocaleString(String.format(ResManager.loadKDString("协办【%s】",
						"PersonPlanBillEditPlugin_36", "pccs-placs-formplugin", new Object[0]), rowCount));
				tabPage.setText(text);
			}
		} else if (StringUtils.equalsIgnoreCase(tabName, TOTALTABPAGEAP)) {
			if (rowCount == 0) {
				LocaleString text = new LocaleString(
						ResManager.loadKDString("全部", "PersonPlanBillEditPlugin_3", "pccs-placs-formplugin", new Object[0]));
				tabPage.setText(text);
			} else {
				LocaleString text = new LocaleString(String.format(ResManager.loadKDString("全部【%s】",
						"PersonPlanBillEditPlugin_37", "pccs-placs-formplugin", new Object[0]), rowCount));
				tabPage.setText(text);
			}
		}
	}

	/**
	 * 监听单据属性、控件值是否发生变化
	 *
	 * @param e 属性值改变参数对象
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		int rowIndex = valueSet[0].getRowIndex();// 根据字段名称获取当前行
		DynamicObjectCollection cooPersons = (DynamicObjectCollection) this.getModel()
				.getValue("multicooperationperson", rowIndex); // 获取协办人字段值
		DynamicObject resPerson = (DynamicObject) this.getModel().getValue("respersontx", rowIndex); //责任人
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex); // 计划开始时间
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex); // 计划完成时间
		Date taskstarttimeFrom = (Date) this.getModel().getValue("timerangestartdate");
		Date taskendtimeTo = (Date) this.getModel().getValue("timerangeenddate");
		switch (name) {
		// Both fields shape the time range, so they share one handler that either asks to clear
		// the tasks or recomputes the range.
		case "planningcycle":
		case "planstarttime":
			cycleOrStartTimeChanged(name, valueSet);
			break;
		case "respersontx":// 责任人变更
			if (resPerson == null) {
				return;
			}
			MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPerson, cooPersons);// 责任人和合作人不能重复
			// The department is reset to the new person's main organization, replacing any
			// department chosen before.
			long resDeptId = UserServiceHelper.getUserMainOrgId(Long.parseLong(resPerson.getPkValue().toString()));
			this.getModel().setValue("resdepttx", resDeptId, rowIndex);
			break;

		case "multicooperationperson":// 协办人变更,责任人和合作人不能重复,合作人变更后，合作部门联动变化
			// Clearing all cooperation persons changes nothing else; the cooperation departments
			// keep their values.
			if (cooPersons == null || cooPersons.size() <= 0) {
				return;
			}
			MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPerson, cooPersons);// 合作人和责任人不能重复
			MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooPersons, this.getModel(), rowIndex);// 合作人变更后，合作部门联动变化
			break;

		case "taskstarttimetx":// 字段变更： 计划开始时间
			taskStartTimeChanged(rowIndex, planStartTime, planEndTime, taskstarttimeFrom, taskendtimeTo);
			break;

		case "taskendtimetx":// 字段变更： 计划结束时间
			taskEndTimeChanged(rowIndex, planStartTime, planEndTime, taskstarttimeFrom, taskendtimeTo);
			break;

		case "taskmubiaotx":// 字段变更： 任务目标
			calCompTimeDeviation(rowIndex);
			break;

		case "taskabstractdate": // 字段变化: 绝对工期
			abstractDateChanged(valueSet, rowIndex);
			break;

		case "transactiontype": // 事务字段变更后，判断执行
			// This branch works on the grid's current row, not on rowIndex from the change set. It
			// clears taskresultdocentry unless one of the selected transaction types has the
			// RESULT number, then refreshes the deliverable panels for that row.
			IDataModel model = this.getModel();
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			Object trans = model.getValue("transactiontype", entryCurrentRowIndex);
			boolean deleteEntry = true;
			if (null != trans) {
				DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
				for (DynamicObject tx : transactionType) {
					Long baseDataId = tx.getLong("fbasedataid_id");
					// Each selected type is loaded on its own to read its number, one load per
					// selection.
					DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
							MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
					if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
						deleteEntry = false;
					}
				}
			}
			if (deleteEntry) {
				model.deleteEntryData("taskresultdocentry");
			}
			setTransactionEntryEnable(entryCurrentRowIndex);
			break;
		case "timerangeenddate":
			// Only the end date triggers the duplicate-plan check; setStartEndTime writes the
			// start before the end, so both are set by then.
			existsOnePlan(this.getModel().getDataEntity());
			break;
		default:
			break;
		}
	}

	/**
	 * 字段变化: 绝对工期
	 *
	 * @param valueSet 变更数据
	 * @param rowIndex 行号
	 */
	protected void abstractDateChanged(ChangeData[] valueSet, int rowIndex) {
		// 判断引入的任务行，不能修改任何数据内容
		if (isImport(rowIndex)) {
			return;
		}
		BigDecimal oldValue = (BigDecimal) valueSet[0].getOldValue();
		BigDecimal newValue = (BigDecimal) valueSet[0].getNewValue();
		if (newValue == null || newValue.compareTo(BigDecimal.ONE) < 0) {// 判断绝对工期须大于0
			this.getModel().setValue("taskabstractdate", oldValue, rowIndex);
			this.getView()
					.showTipNotification(ResManager.loadKDString("绝对工期需要大于0。", "PersonPlanBillEditPlugin_4",
							"pccs-placs-formplugin", new Object[0]));
		}
		calPlanTime("taskabstractdate", rowIndex);
		boolean timeFlag = responsAndCoopration(rowIndex); // 判断任务时间与个人计划时间范围是否有交集
		if (!timeFlag) {
			// The row number in the message is 1-based, so row index 0 is shown as row 1.
			String msg = String.format(getPlanTimeTips(), rowIndex + 1);
			this.getView().showErrorNotification(msg);
			this.getModel().beginInit();
			this.getModel().setValue("taskstarttimetx", null, rowIndex);
			this.getModel().setValue("taskendtimetx", null, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("taskstarttimetx", rowIndex);
			this.getView().updateView("taskendtimetx", rowIndex);
		}
	}

	/**
	 * Validates a new plan end date on an own row, in this order: end not before start (by day);
	 * overlap with the plan range; a non-root row whose block root is imported must not end after
	 * that root; otherwise siblings push their latest end up to the parent. Then the duration is
	 * recomputed, the overlap is checked again, and the target deviation is recalculated. Each
	 * failure clears the end date and stops.
	 */
	protected void taskEndTimeChanged(int rowIndex, Date planStartTime, Date planEndTime, Date taskstarttimeFrom,
			Date taskendtimeTo) {
		// 判断引入的任务行，不能修改任何数据内容
		if (isImport(rowIndex)) {
			return;
		}

		// compareByDay ignores the time of day: an end on the same calendar day as the start
		// passes, and an end the day before fails.
		if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务计划完成时间应晚于或等于任务计划开始时间。",
					"PersonPlanBillEditPlugin_49", "pccs-placs-formplugin", new Object[0]));
			this.getModel().beginInit();
			this.getModel().setValue("taskendtimetx", null, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("taskendtimetx", rowIndex);
			return;
		}

		if (null != taskstarttimeFrom && null != taskendtimeTo && planStartTime != null && planEndTime != null) {
			boolean timeFlag = responsAndCoopration(rowIndex);// 判断任务时间与个人计划时间范围是否有交集
			if (!timeFlag) {
				String msg = String.format(getPlanTimeTips(), rowIndex + 1);
				this.getView().showErrorNotification(msg);
				this.getModel().setValue("taskendtimetx", null, rowIndex);
				return;
			}
		}

		// 校验完成时间不晚于引入的上级任务完成时间
		if (planEndTime != null && !"0".equals(this.getModel().getValue("pid", rowIndex).toString())) {
			// findParentRow returns the nearest row above with pid 0, which is the root of this
			// row's block, not necessarily its direct parent.
			int parentRow = findParentRow(rowIndex);
			if (isImport(parentRow)) {
				Date parentEndTime = (Date) this.getModel().getValue("taskendtimetx", parentRow);
				if (DateUtil.compareByDay(planEndTime, parentEndTime) > 0) {
					String msg = String.format(
							ResManager.loadKDStringExt("“任务清单”第%s行：子任务计划完成时间应早于上级任务计划完成时间，请调整计划完成时间。",
									"PersonPlanBillEditPlugin_50", "pccs-placs-formplugin", new Object[0]),
							rowIndex + 1);
					this.getView().showErrorNotification(msg);
					this.getModel().setValue("taskendtimetx", null, rowIndex);
					return;
				}
			} else {
				// Only when the root is not imported do sibling end dates get pushed up into the
				// parent row.
				settingParentPlanTime("taskendtimetx", rowIndex);
			}
		}
		// 计算绝对工期
		if (planEndTime != null) {
			// Recomputing may move the start or change the duration, so the overlap check runs
			// again afterwards.
			calPlanTime("taskendtimetx", rowIndex);
			boolean timeFlag = responsAndCoopration(rowIndex); // 判断任务时间与个人计划时间范围是否有交集
			if (!timeFlag) {
				String msg = String.format(getPlanTimeTips(), rowIndex + 1);
				this.getView().showErrorNotification(msg);
				this.getModel().setValue("taskendtimetx", null, rowIndex);
				return;
			}
			// 计算任务目标偏差
			calCompTimeDeviation(rowIndex);
		}
	}

	/**
	 * The start-date version of taskEndTimeChanged, in the same order: start not after end,
	 * overlap with the plan range, not earlier than an imported block root, then parent
	 * propagation, recomputation and a second overlap check. Each failure clears the start date.
	 */
	protected void taskStartTimeChanged(int rowIndex, Date planStartTime, Date planEndTime, Date taskstarttimeFrom,
			Date taskendtimeTo) {
		// 判断引入的任务行，不能修改任何数据内容
		if (isImport(rowIndex)) {
			return;
		}
		// Fails only when the start is a later calendar day than the end; the same day is
		// accepted.
		if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planStartTime, planEndTime) > 0) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务计划开始时间应晚于任务计划完成时间。",
					"PersonPlanBillEditPlugin_51", "pccs-placs-formplugin", new Object[0]));
			this.getModel().beginInit();
			this.getModel().setValue("taskstarttimetx", null, rowIndex);
			this.getModel().endInit();
			this.getView().updateView("taskstarttimetx", rowIndex);
			return;
		}

		if (null != taskstarttimeFrom && null != taskendtimeTo && planStartTime != null && planEndTime != null) {
			boolean timeFlag = responsAndCoopration(rowIndex); // 判断任务时间与个人计划时间范围是否有交集
			if (!timeFlag) {
				String msg = String.format(
						ResManager.loadKDStringExt(
								"“任务清单”第%s行：任务的时间跨度与个人计划的时间范围无交集，请调整任务时间跨度。"
								, "PersonPlanBillEditPlugin_52",
								"pccs-placs-formplugin", new Object[0]),
						rowIndex + 1);
				this.getView().showErrorNotification(msg);
				this.getModel().setValue("taskstarttimetx", null, rowIndex);
				return;
			}
		}
		// 校验开始时间不早于引入的上级任务开始时间
		if (planStartTime != null && !"0".equals(this.getModel().getValue("pid", rowIndex).toString())) {
			int parentRow = findParentRow(rowIndex);
			if (isImport(parentRow)) {
				Date parentStartTime = (Date) this.getModel().getValue("taskstarttimetx", parentRow);
				// The root start is read without a null check, so an imported root is expected to
				// have a plan start date.
				if (DateUtil.compareByDay(planStartTime, parentStartTime) < 0) {
					String msg = String.format(ResManager.loadKDStringExt(
							"“任务清单”第%s行：子任务计划开始时间不得早于上级任务计划开始时间，请调整任务计划开始时间。",
							"PersonPlanBillEditPlugin_53", "pccs-placs-formplugin", new Object[0]), rowIndex + 1);
					this.getView().showErrorNotification(msg);
					this.getModel().setValue("taskstarttimetx", null, rowIndex);
					return;
				}
			} else {
				settingParentPlanTime("taskstarttimetx", rowIndex);
			}
		}
		// 计算绝对工期
		if (planStartTime != null) {
			calPlanTime("taskstarttimetx", rowIndex);
			boolean timeFlag = responsAndCoopration(rowIndex); // 判断任务时间与个人计划时间范围是否有交集
			if (!timeFlag) {
				String msg = String.format(ResManager.loadKDStringExt(
						"“任务清单”第%s行：任务的时间跨度与个人计划的时间范围无交集，请调整任务时间跨度。",
						"PersonPlanBillEditPlugin_52", "pccs-placs-formplugin", new Object[0]), rowIndex + 1);
				this.getView().showErrorNotification(msg);
				this.getModel().setValue("taskstarttimetx", null, rowIndex);
			}
		}
	}

	/**
	 * 判断当前行是否为引入任务行
	 *
	 * @param rowIndex 行号
	 * @return true-是， false-否
	 */
	protected boolean isImport(int rowIndex) {
		Object relationTask = this.getModel().getValue("relationtask", rowIndex);
		if (relationTask != null) {
			return true;
		}
		return false;
	}

	/**
	 * 计划周期/计划开始时间变化
	 *
	 * @param name     属性名称
	 * @param valueSet 变化行记录
	 */
	protected void cycleOrStartTimeChanged(String name, ChangeData[] valueSet) {
		TreeEntryGrid grid = this.getControl("entryentity");
		IDataModel model = grid.getModel();
		// 判断分录中是否存在任务
		int entryRowCount = model.getEntryRowCount("entryentity");
		if (entryRowCount > 0) {
			if (StringUtils.equalsIgnoreCase(name, "planningcycle")) {
				String oldPlanningcycle = (String) valueSet[0].getOldValue();
				this.getPageCache().put(OLD_PLANNINGCYCLE, oldPlanningcycle);
				this.getPageCache().remove(OLD_TIME_RANGE);
				this.getView().showConfirm(
						ResManager.loadKDString("改变计划周期会清空分录所有任务，是否继续？",
								"PersonPlanBillEditPlugin_11", "pccs-placs-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CHANGEDELETE_TASK_CONFIRM));
			} else { // 时间范围变更
				// The old start date is kept as a short-date string; a null old value is not
				// cached, so declining then restores nothing.
				Date oldTimeRange = (Date) valueSet[0].getOldValue();
				if (oldTimeRange != null) {
					this.getPageCache().put(OLD_TIME_RANGE, DateUtil.formatShortDate(oldTimeRange));
				}
				this.getPageCache().remove(OLD_PLANNINGCYCLE);
				this.getView().showConfirm(
						ResManager.loadKDString("改变开始时间会清空分录所有任务，是否继续？",
								"PersonPlanBillEditPlugin_12", "pccs-placs-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CHANGEDELETE_TASK_CONFIRM));
			}
		} else {
			changeTimeRange();
		}
	}

	/**
	 * 改变计划周期或者计划开始时间后重算时间范围并设置导入按钮
	 *
	 */
	protected void changeTimeRange() {
		this.setStartEndTime();
		Object planningcycle = this.getModel().getValue("planningcycle");
		if (null != planningcycle) {
			String plannCycle = planningcycle.toString();
			if (!plannCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
					&& !plannCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { IMPORTPROJECTTASK });
				this.getView().setVisible(Boolean.TRUE, new String[] { IMPORTDEPTTASK });
			} else {
				importWeekAndMonthTask();
			}
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { IMPORTPROJECTTASK });
			this.getView().setVisible(Boolean.TRUE, new String[] { IMPORTDEPTTASK });
		}
	}

	/**
	 * The text has one %s, which callers fill with the 1-based row number.
	 */
	protected String getPlanTimeTips() {
		return ResManager.loadKDString("“任务清单”第%s行：任务的时间跨度与个人计划的时间范围无交集，请调整任务时间跨度。",
				"PersonPlanBillEditPlugin_52", "pccs-placs-formplugin", new Object[0]);
	}

	/*
	 * @MethodName： calCompTimeDeviation @Description: 计算任务目标偏差(天)
	 */
	protected void calCompTimeDeviation(int rowIndex) {
		Date aimFinishTime = (Date) this.getModel().getValue("taskmubiaotx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject orgid = (DynamicObject) this.getModel().getValue("org");
		if (aimFinishTime != null && planEndTime != null) {
			BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(orgid.getPkValue(), planEndTime, aimFinishTime,
					this.getAppId());
			// The helper's count is reduced by one before it is stored.
			days = days.subtract(BigDecimal.ONE);
			this.getModel().setValue("tasktimepctx", days, rowIndex);
			this.getView().updateView("tasktimepctx", rowIndex);
			updateTimeDeviationColor1(rowIndex);
		}
	}

	/**
	 * 根据任务目标偏差更新颜色
	 *
	 * @param rowIndex 行号
	 */
	protected void updateTimeDeviationColor1(int rowIndex) {
		BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue("tasktimepctx", rowIndex);
		List<CellStyle> list = new ArrayList<>(10);
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(rowIndex);
		cellStyle.setFieldKey("tasktimepctx");
		if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
			cellStyle.setForeColor("#FF0000");// 当任务目标偏差大于0时，偏差为红色
		} else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
			cellStyle.setForeColor("#00DD2C");// 当完成时间偏差小于0时，偏差为绿色
		}
		list.add(cellStyle);

		TreeEntryGrid treeEntryGrid = this.getView().getControl("entryentity");
		treeEntryGrid.setCellStyle(list);
	}

	/**
	 * @param changeField 变更的字段名称
	 * @param rowIndex 当前行索引
	 * @Description: 给字段 : 计划开始时间和计划完成时间赋值
	 */
	protected void calPlanTime(String changeField, int rowIndex) {
		boolean isIncludParent = false; // 是否存在引入的上级任务
		Date parentStartTime = null;
		Date parentEndTime = null;
		// 非一级任务需取上级任务的起始时间，与个人计划时间比较；子任务不得超出主任务计划时间范围。
		if (!"0".equals(this.getModel().getValue("pid", rowIndex).toString())) {
			int parentRow = findParentRow(rowIndex);
			if (isImport(parentRow)) {
				isIncludParent = true;
				parentStartTime = (Date) this.getModel().getValue("taskstarttimetx", parentRow);
				parentEndTime = (Date) this.getModel().getValue("taskendtimetx", parentRow);
			}
		}

		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex); // 计划开始时间
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskabstractdate", rowIndex);// 绝对工期
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex); // 计划完成时间
		DynamicObject org = (DynamicObject) this.getModel().getValue("org"); // 组织
		if (null != org) {
			Object orgId = org.getPkValue();
			switch (changeField) {
			case "taskabstractdate": // 字段变化： 绝对工期
				if (planStartTime != null) {
					this.getModel().beginInit();
					// Counts forward duration - 1 days, so a duration of 1 ends on the start day
					// and a duration of 5 ends four calendar days of the organization later.
					// absoluteDuration must be non-null here.
					Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planStartTime,
							absoluteDuration.intValue() - 1, this.getAppId());
					// 计划完成时间超出上级任务计划完成时间范围
					if (isIncludParent && DateUtil.compareByDay(newPlanEndTime, parentEndTime) > 0) {
						String msg = String.format(ResManager.loadKDString(
								"“任务清单”第%s行：子任务计划完成时间不能晚于上级任务计划完成时间，请修改绝对工期。",
								"PersonPlanBillEditPlugin_54", "pccs-placs-formplugin", new Object[0]), rowIndex + 1);
						this.getView().showTipNotification(msg);
						// When the derived end is too late, the end is left as it was and the
						// duration is recalculated from the existing start and end.
						BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime,
								planEndTime, this.getAppId());
						this.getModel().setValue("taskabstractdate", newAbsoluteDuration, rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskabstractdate", rowIndex);
						break;
					}
					this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
					this.calCompTimeDeviation(rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskendtimetx", rowIndex);
				} else if (planEndTime != null) {
					// 绝对工期到结束时间倒退
					this.getModel().beginInit();
					// Without a start, the start is derived backwards from the end by the full
					// duration, not duration - 1 as in the forward direction.
					Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planEndTime,
							-absoluteDuration.intValue(), this.getAppId());
					// 计划开始时间超出上级任务计划开始时间范围
					if (isIncludParent && DateUtil.compareByDay(newPlanStartTime, parentStartTime) < 0) {
						String msg = String.format(ResManager.loadKDString(
								"“任务清单”第%s行：子任务计划开始时间不能早于上级任务计划开始时间，请重填绝对工期。",
								"PersonPlanBillEditPlugin_55", "pccs-placs-formplugin", new Object[0]), rowIndex + 1);
						this.getView().showTipNotification(msg);
						// A derived start that is too early resets the duration to zero and leaves
						// both dates as they were.
						this.getModel().setValue("taskabstractdate", BigDecimal.ZERO, rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskabstractdate", rowIndex);
						break;
					}
					this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskstarttimetx", rowIndex);
				}
				break;

			case "taskendtimetx": // 字段变化： 计划完成时间
				// 开始时间不为空时按开始和完成时间计算绝对工期
				if (planStartTime != null) {
					// getDaysBetweenTwoDateByOrg can throw KDBizException; when it does, the
					// message is shown and the end and duration are both cleared.
					try {
						this.getModel().beginInit();
						BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime,
								planEndTime, this.getAppId());
						this.getModel().setValue("taskabstractdate", newAbsoluteDuration, rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskabstractdate", rowIndex);
					} catch (KDBizException e) {
						this.getView().showTipNotification(e.getMessage());
						this.getModel().beginInit();
						this.getModel().setValue("taskendtimetx", null, rowIndex);
						this.getModel().setValue("taskabstractdate", null, rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskendtimetx", rowIndex);
						this.getView().updateView("taskabstractdate", rowIndex);
					}
				} else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
					// 绝对工期到结束时间倒退
					this.getModel().beginInit();
					Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planEndTime,
							-absoluteDuration.intValue(), this.getAppId());
					if (isIncludParent && DateUtil.compareByDay(newPlanStartTime, parentStartTime) < 0) {
						String msg = String.format(ResManager.loadKDString(
								"“任务清单”第%s行：子任务计划开始时间不能早于上级任务计划开始时间，请重填计划完成时间。",
								"PersonPlanBillEditPlugin_56", "pccs-placs-formplugin", new Object[0]), rowIndex + 1);
						this.getView().showTipNotification(msg);
						// Here the rejected end date is blanked with an empty string, not null.
						this.getModel().setValue("taskendtimetx", "", rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskendtimetx", rowIndex);
						break;
					}
					this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskstarttimetx", rowIndex);
				}
				break;

			case "taskstarttimetx":
				// 字段变化： 计划开始时间
				if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
					if (planEndTime != null) {
						try {
							this.getModel().beginInit();
							BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, planStartTime,
									planEndTime, this.getAppId());
							this.getModel().setValue("taskabstractdate", newAbsoluteDuration, rowIndex);
							this.getModel().endInit();
							this.getView().updateView("taskabstractdate", rowIndex);
						} catch (KDBizException e) {
							this.getView().showTipNotification(e.getMessage());
							this.getModel().beginInit();
							this.getModel().setValue("taskstarttimetx", "", rowIndex);
							this.getModel().setValue("taskabstractdate", "", rowIndex);
							this.getModel().endInit();
							this.getView().updateView("taskstarttimetx", rowIndex);
							this.getView().updateView("taskabstractdate", rowIndex);
						}
					}
				} else if (absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
					this.getModel().beginInit();
					Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(orgId, planStartTime,
							absoluteDuration.intValue() - 1, this.getAppId());
					if (isIncludParent && DateUtil.compareByDay(newPlanEndTime, parentEndTime) > 0) {
						String msg = String.format(ResManager.loadKDString(
								"“任务清单”第%s行：子任务计划完成时间不能晚于上级任务计划完成时间，请重填计划开始时间。",
								"PersonPlanBillEditPlugin_57", "pccs-placs-formplugin", new Object[0]), rowIndex + 1);
						this.getView().showTipNotification(msg);
						this.getModel().setValue("taskstarttimetx", "", rowIndex);
						this.getModel().endInit();
						this.getView().updateView("taskstarttimetx", rowIndex);
						break;
					}
					this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
					this.calCompTimeDeviation(rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskendtimetx", rowIndex);
				}
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Returns false only when all four dates are set and the task lies completely outside the plan
	 * range. Missing dates pass. A task matching the range exactly passes at once. Overlap is
	 * tested with Date.before and Date.after, so times of day count here. Example: with a range
	 * from day 1 to day 31, a task from day 25 of the month before to day 5 overlaps; a task from
	 * day 32 on does not.
	 */
	protected boolean responsAndCoopration(int rowIndex) {
		Date taskstarttimeFrom = (Date) this.getModel().getValue("timerangestartdate");
		Date taskendtimeTo = (Date) this.getModel().getValue("timerangeenddate");
		Date planstarttime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		Date planendtime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		if (null != taskstarttimeFrom && null != taskendtimeTo && null != planstarttime && null != planendtime) {
			// 当计划的有效时间范围是分录此行的有效时间范围时，则不做校验
			if (planstarttime.equals(taskstarttimeFrom) && planendtime.equals(taskendtimeTo)) {
				return true;
			}
			// 分录行计划的时间范围与个人计划的时间范围无交集时，则不能新增
			if (!planendtime.before(taskstarttimeFrom) && !planstarttime.after(taskendtimeTo)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/*
	 * @MethodName： importWeekAndMonthTask @Description: 导入周和月的任务
	 */
	protected void importWeekAndMonthTask() {
		TreeEntryGrid grid = this.getControl("entryentity");
		this.setStartEndTime();
		DynamicObject orgobject = (DynamicObject) this.getModel().getValue("org");
		Object planningcycle = this.getModel().getValue("planningcycle");
		Date startTime = (Date) this.getModel().getValue("timerangestartdate");
		Date endTime = (Date) this.getModel().getValue("timerangeenddate");
		if (null != planningcycle) {
			String planningCycle1 = planningcycle.toString();
			if (StringUtils.equalsIgnoreCase(planningCycle1, PlanningCycleEnum.MONTH.getValue())
					|| StringUtils.equalsIgnoreCase(planningCycle1, PlanningCycleEnum.WEEK.getValue())) {
				this.getView().setVisible(Boolean.FALSE, new String[] { IMPORTDEPTTASK });
				this.getView().setVisible(Boolean.FALSE, new String[] { IMPORTPROJECTTASK });

				String userId = RequestContext.get().getUserId();
				// The user id from the request context is a string and is parsed to a long to
				// match the person fields.
				QFilter respUserFilter = new QFilter("responsibleperson", "=", Long.parseLong(userId)); // 责任人=当前用户
				QFilter coopUserFilter = new QFilter("multicooperationperson.fbasedataid.id", "=",
						Long.parseLong(userId)); // 协办人=当前用户，只要合作人分录中存在一个即可
				// Matches tasks where the user is the responsible person or appears among the
				// cooperation persons.
				QFilter userFilter = respUserFilter.or(coopUserFilter); // 或条件
				QFilter percent = new QFilter("percent", "<", 100); // 任务当前完成程度
				QFilter completionStatus = new QFilter("completionstatus", "<>",
						CompletionStatusEnum.ONTIMECOMPLETE.getValue())
								.and("completionstatus", "<>",
										CompletionStatusEnum.OVERDUECOMPLETE.getValue());
				// The percent filter is combined by or() with the completion-status filter, which
				// excludes both "completed on time" and "completed overdue".
				percent.or(completionStatus);
				QFilter time1 = new QFilter("planstarttime", ">=", startTime)
						.and(new QFilter("planstarttime", "<=", endTime));
				QFilter time2 = new QFilter("planendtime", ">=", startTime)
						.and(new QFilter("planendtime", "<=", endTime));
				QFilter time3 = new QFilter("planstarttime", "<=", startTime)
						.and(new QFilter("planendtime", ">=", endTime));
				// Together these match a task that starts in the range, ends in the range, or
				// spans the whole range.
				QFilter jJtime = time1.or(time2).or(time3); // 包含关系
				// Also picks up tasks that ended on or before the range start, so unfinished
				// earlier work carries over into the new period.
				QFilter beginTime = new QFilter("planendtime", "<=", startTime);
				QFilter timeFilter = jJtime.or(beginTime);

				QFilter ateFilter = new QFilter("islatest", "=", "1")
						.and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0); // 已审核的最新版本且非引入的任务
				QFilter[] taskfilters = { userFilter, timeFilter, percent, ateFilter }; // 组合条件
				DynamicObject[] taskObjects = BusinessDataServiceHelper.load(
						MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,level", taskfilters);
				Set<Object> taskIdSet = Arrays.stream(taskObjects).map(o -> o.getPkValue()).collect(Collectors.toSet());
				// The current rows are dropped before filling, so the list holds only the query
				// result.
				this.getModel().deleteEntryData("entryentity");
				// The query loads only id and level; the full task objects are loaded again by id
				// so every copied field is present.
				DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIdSet.toArray(),
						MetaDataUtil.getDT(this.getAppId(), "task"));
				DynamicObject personPlanType = getPersonPlanType();
				fillEntryByRelationTask(importTasks, taskIdSet, personPlanType);
				setLockDeptTask();
				updateTimeDeviationColor("1");
				this.getView().updateView("entryentity");
			}
		}
		// The result-deliverable panel starts hidden and the reference panel disabled until a row
		// is clicked.
		this.getView().setVisible(Boolean.FALSE, new String[] { "advconap1" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "advconap2" });

	}

	/**
	 * Rebuilds a multi-select transaction-type collection as new rows with fresh pkids from the
	 * ORM, so the entry gets rows of its own that point at the same base data. The new collection
	 * has the same number of rows as the source; an empty source gives an empty collection.
	 */
	protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {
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

	/**
	 * 进行分录填充
	 *
	 * @param importTasks 需要导入的任务
	 * @param taskIdSet   导入任务的Id集合
	 */
	protected void fillEntryByRelationTask(DynamicObject[] importTasks, Set<Object> taskIdSet,
			DynamicObject planType) {
		IDataModel model = this.getModel();
		DynamicObjectCollection taskEntries = model.getEntryEntity("entryentity");
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		long[] ids = orm.genLongIds(MetaDataUtil.getEntityId(this.getAppId(), "task"),
				importTasks.length);
		int idIndex = 0;
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);
		for (DynamicObject task : importTasks) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
			refMap.put(task.getPkValue(), pk);
			newEntry.set("id", pk);
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskname", task.get("name"));
			// 任务类别
			newEntry.set("tasktypetx", task.getDynamicObject("tasktype"));
			// Only the two known DefaultEnum values are copied; any other achievementnode value,
			// including null, becomes NO.
			String achievementnode = task.getString("achievementnode");
			if (DefaultEnum.NO.getValue().equals(achievementnode)
					|| DefaultEnum.YES.getValue().equals(achievementnode)) {
				newEntry.set("achievementnode", task.get("achievementnode"));
			} else {
				newEntry.set("achievementnode", DefaultEnum.NO.getValue());
			}

			setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
			newEntry.set("taskcontrolleveltx", task.getDynamicObject("controllevel"));
			newEntry.set("taskabstractdate", task.get("absoluteduration"));
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation")); // 任务目标偏差
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));
			newEntry.set("assigner", task.getDynamicObject("assigner"));

			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task,
					"multicooperationperson"); // 合作人
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", task,
					"multicooperationdept"); // 合作部门
			newEntry.set("taskcomment", task.get("comment"));

			newEntry.set("tasksource", task.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
			// Keeping the source task as relationtask marks the row as imported, which locks its
			// fields and blocks date edits.
			newEntry.set("relationtask", task);
			newEntry.set("pretask", task.get("pretask")); // 前置任务
			newEntry.set("percent", task.get("percent")); // 完成程度
			// Copies start as a temporary-saved, non-latest version regardless of the source's
			// status.
			newEntry.set("islatest", "0");
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("completionstatus", task.get("completionstatus"));

			// 重建树的上下级关系
			DynamicObject parent = task.getDynamicObject("parent");
			// Walks up the source hierarchy until it reaches a task in the imported set or runs
			// out of ancestors, loading each skipped ancestor from cache. With imported tasks A
			// and C, where C's parent B is not imported but B's parent is A, C gets pid A.
			while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
						MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			// A pid of 0 makes the row a root.
			long pid = parent == null ? 0L : (long) parent.getPkValue();
			newEntry.set("pid", pid);
			taskEntries.add(newEntry);
			copyTaskFile(task, newEntry);
		}
		for (DynamicObject task : taskEntries) {
			Long pid = task.getLong("pid");
			// Roots and pids that are not imported here keep their value; the others are switched
			// from source id to new entry id.
			if (pid == 0L || !refMap.containsKey(pid)) {
				continue;
			}
			task.set("pid", refMap.get(pid));
		}
		// 重新计算树结构
		DynamicObjectCollection newEntries = reSetTreeEntryStruct(taskEntries);
		if (newEntries.size() > 0) {
			// The model cache is replaced only when the rebuild produced rows, so an empty result
			// leaves the model's cached entry as it is.
			model.updateEntryCache(newEntries);
		}
		model.updateCache();
		this.getView().updateView();
	}

	/**
	 * Orders the rows depth-first from each root and sets level and isleaf. Children are found by
	 * comparing each row's pid string with a row's pk string, which takes n² comparisons. Rows
	 * whose non-zero pid names no row in the collection are never reached and are missing from the
	 * result. Example: A(0), B(A), C(B) gives A level 1 non-leaf, B level 2 non-leaf, C level 3
	 * leaf.
	 */
	protected DynamicObjectCollection reSetTreeEntryStruct(DynamicObjectCollection taskEntries) {
		Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
		for (DynamicObject taskEntry : taskEntries) {
			Object parentId = taskEntry.getPkValue();
			List<DynamicObject> childList = parentToChildMap.get(parentId);
			// A row whose child list is already filled is skipped; a duplicate pk would otherwise
			// scan all rows again.
			if (childList != null && !childList.isEmpty()) {
				continue;
			}
			childList = new ArrayList<>();
			for (DynamicObject sonTask : taskEntries) {
				if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
					childList.add(sonTask);
				}
			}
			parentToChildMap.put(parentId, childList);
		}
		DynamicObjectCollection newEntries = new DynamicObjectCollection();
		for (DynamicObject taskEntry : taskEntries) {
			Long pid = taskEntry.getLong("pid");
			int level = 1;
			if (pid == 0L) { // 根节点
				addChildTask(newEntries, parentToChildMap, taskEntry, level);
			}
		}
		return newEntries;
	}

	/**
	 * Recursive step: a node with children is added, then its children one level deeper, in list
	 * order; a node without children is added as a leaf. The child list is never null for rows of
	 * the collection, because the first pass made a list for each of them.
	 */
	private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap,
			DynamicObject parentTask, int level) {
		List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());

		if (!childList.isEmpty()) {
			parentTask.set("level", level);
			parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
			newEntries.add(parentTask);
			level++;
			for (DynamicObject child : childList) {
				addChildTask(newEntries, parentToChildMap, child, level);
			}
		} else {
			parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
			parentTask.set("level", level);
			newEntries.add(parentTask);
		}

	}

	/**
	 * Derives the plan time range from planstarttime by cycle, e.g. a start in the middle of a
	 * month gives that month's first and last day for MONTH, or the Monday and Sunday of its week
	 * for WEEK. A null start or an unknown cycle writes null to both fields.
	 */
	protected void setStartEndTime() {
		String planningcycle = (String) this.getModel().getValue("planningcycle");
		Date timeRange = (Date) this.getModel().getValue("planstarttime");
		Date start = null;
		Date end = null;
		if (null != timeRange) {
			if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.YEAR.getValue())) {
				start = DateUtil.getYearFirst(timeRange);
				end = DateUtil.getYearLast(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.HALFYEAR.getValue())) {
				start = DateUtil.getHalfYearStartTime(timeRange);
				end = DateUtil.getHalfYearEndTime(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.QUART.getValue())) {
				start = DateUtil.getQuarterStartTime(timeRange);
				end = DateUtil.getQuarterEndTime(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())) {
				start = DateUtil.getFirstDayOfThisMonth(timeRange);
				end = DateUtil.getLastDayOfThisMonth(timeRange);
			} else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())) {
				start = DateUtil.getThisWeekMonday(timeRange);
				end = DateUtil.getThisWeekSunDay(timeRange);
			}
		}
		this.getModel().setValue("timerangestartdate", start);
		this.getModel().setValue("timerangeenddate", end);
	}

	/*
	 * 获取个人计划类型
	 */
	protected DynamicObject getPersonPlanType() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"),
				ID_PLANTYPE_PLANTYPENAME, new QFilter[] {
						new QFilter("plantype", "=", PlanTypeEnum.PRIVATEPLAN.getValue()) });
	}

	/**
	 * 操作执行前事件
	 *
	 * @param args 参数对象
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		HashMap<String, Object> customMap = new HashMap<>();
		Object starttime = this.getModel().getValue("timerangestartdate");
		Object endtime = this.getModel().getValue("timerangeenddate");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Object orgPkValue = org.getPkValue();
		TreeEntryGrid grid = this.getControl("entryentity");
		IDataModel model = grid.getModel();
		String userId = RequestContext.get().getUserId();
		int[] selRows = grid.getSelectRows();
		switch (key) {
		case IMPORTDEPTPLAN:
			importDeptTask(args, customMap, starttime, endtime);
			break;
		case IMPORTPROJECTPLAN:
			List<String> taskIds = getDisplayTasks();
			importProjectTask(args, customMap, starttime, endtime, taskIds);
			break;

		case NEWLOWERENTRY:
			newTaskEntry(args);
			break;

		case CALENDARVIEW:
			doCalendarView(customMap, orgPkValue, model, userId);
			break;

		case DELETEENTRY:
			deleteTaskEntry(args);
			break;

		case VIEWTASKDETAIL:
			doViewTaskDetail(selRows);
			break;
		case "submit":
			// Submitting is refused until the bill has been stored once. Before the submit runs,
			// every task row is written with SaveServiceHelper.update.
			boolean isFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			if (!isFromDb) {
				throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "PersonPlanBillEditPlugin_19", "pccs-placs-formplugin", new Object[0]));
			}
			DynamicObjectCollection taskCol = this.getModel().getEntryEntity("entryentity");
			SaveServiceHelper.update(taskCol.toArray(new DynamicObject[taskCol.size()]));
			break;

		default:
			break;
		}
	}

	/**
	 * Opens the calendar view with the rows where the current user is responsible or a cooperation
	 * person; rows without a responsible person are left out. A temporary-saved bill is saved
	 * first and opened editable ("canedit" = "1"); the calendar opens only if that save reported
	 * no errors or validation messages.
	 */
	protected void doCalendarView(Map<String, Object> customMap, Object orgPkValue, IDataModel model, String userId) {
		StringBuilder cooPersonIdsStr = new StringBuilder();
		DynamicObjectCollection entryEntityss = model.getEntryEntity("entryentity");
		List<Map<String, Object>> lists = new ArrayList();
		for (DynamicObject dynamicObject : entryEntityss) {
			// The buffer is reused, so it is emptied for each row to avoid matching ids from
			// earlier rows.
			cooPersonIdsStr.setLength(0);
			Map<String, Object> map = new HashMap<>();

			Object entryid = dynamicObject.getPkValue();
			map.put("id", entryid);

			String taskid = dynamicObject.getPkValue().toString();
			map.put("taskid", taskid);

			Object planstarttime = dynamicObject.get("taskstarttimetx");
			map.put("planstarttime", planstarttime);

			String taskname = dynamicObject.getString("taskname");
			map.put("taskname", taskname);
			String resperson = "";
			if (dynamicObject.get("respersontx") != null) {
				resperson = dynamicObject.getDynamicObject("respersontx").getPkValue().toString();
				if (dynamicObject.get("multicooperationperson") != null) {
					DynamicObjectCollection cooPersons = dynamicObject
							.getDynamicObjectCollection("multicooperationperson");
					cooPersons.forEach(o -> cooPersonIdsStr.append(o.getString("fbasedataid_id")).append(";")
							);
				}

				if (userId.equals(resperson)
						|| (!StringUtils.isBlank(cooPersonIdsStr) && Arrays.asList(cooPersonIdsStr.toString().split(";")).contains(userId))) {
					lists.add(map);
				}
			}
		}

		customMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "calendarview"));
		customMap.put("actionId", CALENDARVIEW);
		customMap.put("tasks", lists);
		customMap.put("orgid", orgPkValue);
		customMap.put("starttime", this.getModel().getValue("timerangestartdate"));
		customMap.put("endtime", this.getModel().getValue("timerangeenddate"));
		String billStatus = (String) this.getModel().getValue("billstatus");
		boolean isShow = true;
		if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
			OperationResult result = this.getView().invokeOperation("save");
			List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
			isShow = allErrorOrValidateInfo.isEmpty();
			customMap.put("canedit", "1");
		}
		FormShowParameter paramCalendar = FormShowParameter.createFormShowParameter(customMap);
		paramCalendar.setAppId(this.getAppId());
		paramCalendar.setStatus(OperationStatus.EDIT);
		paramCalendar.getOpenStyle().setShowType(ShowType.Modal);
		// Closing the calendar comes back through closedCallBack with action CALENDARVIEW, which
		// reloads the own rows from storage.
		paramCalendar.setCloseCallBack(new CloseCallBack(this, CALENDARVIEW));
		StyleCss css = new StyleCss();
		css.setHeight("800px");
		css.setWidth("1500px");
		paramCalendar.getOpenStyle().setInlineStyleCss(css);
		if (isShow) {
			this.getView().showForm(paramCalendar);
		}
	}

	/**
	 * 当前行的任务完成程度是否为100%
	 *
	 * @param rowIndex 行号
	 * @return true-是， 否-false
	 */
	protected boolean isTaskPercentCompleted(int rowIndex) {
		// compareTo ignores scale, so 100 and 100.00 both count as complete.
		BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", rowIndex);
		return percent.compareTo(BigDecimal.valueOf(100)) == 0;
	}

	/**
	 * 新增下级行前的校验
	 *
	 * @param args 事件参数
	 */
	protected void newTaskEntry(BeforeDoOperationEventArgs args) {
		TreeEntryGrid grid = this.getControl("entryentity");
		int[] selRows = grid.getSelectRows();
		if (selRows.length > 1) {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择一条记录进行子级新增。",
					"PersonPlanBillEditPlugin_58", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		if (selRows.length > 0) {
			int index = selRows[0];
			boolean isPercent = isTaskPercentCompleted(index);
			if (isPercent) {
				this.getView().showMessage(ResManager.loadKDStringExt("任务已完成，不允许新增子级。",
						"PersonPlanBillEditPlugin_29", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", index);
			DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("entryentity");
			if (taskEntries == null || taskEntries.isEmpty()) {
				args.setCancel(true);
				return;
			}
			String entryId = entry.getPkValue().toString();
			DynamicObject relateTask = entry.getDynamicObject("relationtask");
			if (relateTask != null && !relateTask.getBoolean("isleaf")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。",
								"PersonPlanBillEditPlugin_18", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			// Scans every row after the selection, not only its subtree, and matches direct
			// children by pid.
			for (int i = index + 1; i < taskEntries.size(); i++) {
				String parentId = taskEntries.get(i).get("pid").toString();
				if (parentId != null && entryId.equals(parentId)
						&& taskEntries.get(i).getDynamicObject("relationtask") != null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。",
									"PersonPlanBillEditPlugin_18", "pccs-placs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * 导入部门任务时的校验
	 *
	 * @param args         事务参数
	 * @param customMap    传递的参数对象
	 * @param starttime    时间范围开始时间
	 * @param endtime      时间范围结束时间
	 */
	protected void importDeptTask(BeforeDoOperationEventArgs args, HashMap<String, Object> customMap, Object starttime,
			Object endtime) {
		if (!validateOfNull()) {
			args.setCancel(true);
			return;
		}
		// An id of 0 means the bill has never been saved.
		if ((long) this.getModel().getDataEntity().get("id") == 0L) {
			this.getView().showMessage(ResManager.loadKDStringExt("单据尚未保存，请先保存单据。",
					"PersonPlanBillEditPlugin_19", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		List<Object> importedTaskIds = new ArrayList<>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			if (this.getModel().getValue("relationtask", i) != null) {
				DynamicObject task = (DynamicObject) this.getModel().getValue("relationtask", i);
				importedTaskIds.add(task.getPkValue());
			}
		}
		customMap.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), IMPORTPERSONTASK));
		customMap.put(ACTION_ID, IMPORTDEPTPLAN);
		DynamicObject dynObject = (DynamicObject) this.getModel().getValue("org");
		customMap.put("org", dynObject.get("id").toString());
		Object plancycle = this.getModel().getValue("planningcycle");
		customMap.put("starttime", starttime);
		customMap.put("endtime", endtime);
		customMap.put("plancycle", plancycle);
		customMap.put("importedTaskIds", importedTaskIds);
		FormShowParameter paramproj = FormShowParameter.createFormShowParameter(customMap);
		paramproj.setAppId(this.getAppId());
		paramproj.setStatus(OperationStatus.EDIT);
		paramproj.getOpenStyle().setShowType(ShowType.Modal);
		paramproj.setCloseCallBack(new CloseCallBack(this, IMPORTDEPTPLAN));
		this.getView().showForm(paramproj);
	}

	/**
	 * 按部门导入任务前校验字段非空
	 *
	 * @return true-非空 false-为空
	 */
	protected boolean validateOfNull() {
		Object planningcycle = this.getModel().getValue("planningcycle");
		if (null == planningcycle) {
			this.getView().showMessage(ResManager.loadKDStringExt("请先选择计划周期。",
					"PersonPlanBillEditPlugin_41", "pccs-placs-formplugin", new Object[0]));
			return false;
		}
		Object startTime = this.getModel().getValue("timerangestartdate");
		Object endTime = this.getModel().getValue("timerangeenddate");
		if (null == startTime || null == endTime) {
			this.getView().showMessage(ResManager.loadKDStringExt("请先选择时间范围。",
					"PersonPlanBillEditPlugin_42", "pccs-placs-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 二次确认框回调事件
	 *
	 * @param args 参数对象
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent args) {
		super.confirmCallBack(args);
		String callBackId = args.getCallBackId();
		// The change confirm is passed on for both answers, because declining has to restore the
		// old value.
		if (callBackId.equals(CHANGEDELETE_TASK_CONFIRM)) {
			timeRangeChangeConfirm(args);
		}

		if (callBackId.equals(DELETE_TASK_CONFIRM) && MessageBoxResult.Yes.equals(args.getResult())) {
			TreeEntryGrid grid = this.getControl("entryentity");
			IDataModel model = grid.getModel();
			int[] selRows = grid.getSelectRows();
			DynamicObjectCollection entries = model.getEntryEntity("entryentity");
			// Starts from the pks of the selected rows. One pass in row order then adds every row
			// whose pid is already in the set. In tree order parents come first, so one pass
			// reaches every descendant: deleting A adds its child B, and then B's child C.
			Set<Object> delIds = Arrays.stream(selRows).mapToObj(row -> entries.get(row).getPkValue()).collect(Collectors.toSet());
			for (DynamicObject entry : entries) {
				if (delIds.contains(entry.get("pid"))) {
					delIds.add(entry.getPkValue());
				}
			}
			// The indexes are taken from the collection before deletion, and the rows are removed
			// in one call.
			model.deleteEntryRows("entryentity", entries.stream().filter(o -> delIds.contains(o.getPkValue())).mapToInt(entries::indexOf).toArray());
			this.getModel().updateCache();
			// Only isleaf is recalculated; levels of the remaining rows keep their values.
			rebuildTreeStructure();
			this.getView().updateView("entryentity");
			setLockDeptTask();
		}
	}

	/**
	 * 改变计划周期或者计划开始时间清空分录确认回调事件
	 *
	 * @param args
	 */
	protected void timeRangeChangeConfirm(MessageBoxClosedEvent args) {
		if (args.getResult().equals(MessageBoxResult.Yes)) {// 如果回调事件弹出窗按下的是是
			this.getModel().deleteEntryData("entryentity");
			changeTimeRange();
		} else { // 弹出是否退出的时候，选择否，则按照原来值打开页面。
			String oldPlanningcycle = this.getPageCache().get(OLD_PLANNINGCYCLE);
			String oldTimeRange = this.getPageCache().get(OLD_TIME_RANGE);
			if (StringUtils.isNotEmpty(oldPlanningcycle)) {
				this.getModel().beginInit();
				this.getModel().setValue("planningcycle", oldPlanningcycle);
				this.getModel().endInit();
				this.getView().updateView("planningcycle");
				setStartEndTime();
			} else if (StringUtils.isNotEmpty(oldTimeRange)) {
				this.getModel().beginInit();
				this.getModel().setValue("planstarttime", oldTimeRange);
				this.getModel().endInit();
				this.getView().updateView("planstarttime");
				setStartEndTime();
			}
		}
	}

	/**
	 * 窗口关闭事件
	 *
	 * @param e 关闭参数
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Dispatches on the action id of the closed form. Cancelled imports return no data and are
		// skipped. Colors, row locks and deliverable panels are reset for every closed form.
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (IMPORTDEPTPLAN.equals(actionId) && null != e.getReturnData()) {
			deptTaskCloseBack(e);
		} else if (CALENDARVIEW.equals(actionId)) {
			updateTaskAfterCalendarCallBack();
		} else if (IMPORTPROJECTPLAN.equals(actionId) && null != e.getReturnData()) {
			projectTaskCloseBack(e);
		}
		this.updateTimeDeviationColor("1");
		this.setLockDeptTask(); // 锁定部门计划分录的行
		this.getView().setVisible(Boolean.FALSE, new String[] { "advconap1" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "advconap2" });
	}

	/**
	 * Reloads own rows from stored tasks after the calendar closes, because the calendar may have
	 * edited them. This happens only for temporary-saved bills, the case in which doCalendarView
	 * opened it editable. Rows are matched by entry id equal to task id; rows without a stored
	 * task are left as they are.
	 */
	protected void updateTaskAfterCalendarCallBack() {
		String billStatus = (String) this.getModel().getValue("billstatus");
		if (!StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
			return;
		}
		// 更新数据
		Set<Object> updateTaskIdSet = new HashSet<>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entryEntity) {
			if (entry.getDynamicObject("relationtask") == null) { // 只更新未引入的任务
				updateTaskIdSet.add(entry.getPkValue());
			}
		}
		DynamicObject[] tasks = BusinessDataServiceHelper.load(updateTaskIdSet.toArray(),
		MetaDataUtil.getDT(this.getAppId(), "task"));
		Map<Object, DynamicObject> taskMap = new HashMap<>(tasks.length);
		for (DynamicObject task : tasks) {
			taskMap.put(task.getPkValue(), task);
		}
		for (DynamicObject entry : entryEntity) {
			if (taskMap.get(entry.getPkValue()) == null) {
				continue;
			}
			updateEntryByTask(entry, taskMap.get(entry.getPkValue()));
		}
		this.getModel().updateEntryCache(entryEntity);
		this.getView().updateView("entryentity");
	}

	/**
	 * Copies a stored task's schedule, people and comment back onto an entry row, mapping task
	 * field names to entry field names.
	 */
	protected void updateEntryByTask(DynamicObject entry, DynamicObject dynamicObject) {
		entry.set("taskname", dynamicObject.get("name"));
		entry.set("tasktypetx", dynamicObject.get("tasktype")); // 任务类别
		entry.set("taskstarttimetx", dynamicObject.get("planstarttime")); // 计划开始时间
		entry.set("taskendtimetx", dynamicObject.get("planendtime")); // 计划完成时间
		entry.set("taskmubiaotx", dynamicObject.get("aimfinishtime")); // 任务目标
		entry.set("tasktimepctx", dynamicObject.get("comptimedeviation")); // 任务目标偏差
		entry.set("taskabstractdate", dynamicObject.get("absoluteduration"));
		entry.set("respersontx", dynamicObject.get("responsibleperson")); // 责任人
		entry.set("resdepttx", dynamicObject.get("responsibledept")); // 责任部门
		MultiCooperationPersonUtils.importMultiCooPersonOrDepts(entry, "multicooperationperson", dynamicObject,
				"multicooperationperson"); // 合作人
		MultiCooperationPersonUtils.importMultiCooPersonOrDepts(entry, "multicooperationdept", dynamicObject,
				"multicooperationdept"); // 合作部门
		entry.set("taskcomment", dynamicObject.get("comment")); // 备注
	}

	/**
	 * 部门任务引入窗口返回事件
	 *
	 * @param e 关闭窗口事件参数
	 */
	@SuppressWarnings("unchecked")
	protected void deptTaskCloseBack(ClosedCallBackEvent e) {
		List<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) e.getReturnData();
		Set<Long> importTaskSet;
		if (list != null && !list.isEmpty()) {
			importTaskSet = new HashSet<>(list.size());
			for (HashMap<String, String> hashMap : list) {
				String taskId = hashMap.get("taskid");
				importTaskSet.add(Long.valueOf(taskId));
			}
		} else {
			importTaskSet = new HashSet<>(10);
		}
		DynamicObject[] importTasks = BusinessDataServiceHelper.load(importTaskSet.toArray(),
				MetaDataUtil.getDT(this.getAppId(), "task"));
		fillTaskEntry(importTasks);
		this.getView().invokeOperation("save");
	}

	/**
	 * 基础资料动态下拉框选择前事件
	 *
	 * @param event 参数对象
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		int row = event.getRow(); // 获取当前行
		String propertyName = event.getProperty().getName();
		DynamicObject org = this.getModel().getDataEntity()
				.getDynamicObject("org");
		if (StringUtils.equals(propertyName, "respersontx")) {
			DynamicObject taskDept = (DynamicObject) this.getModel().getValue("resdepttx", row);
			DynamicObjectCollection cooperationPreson1 = (DynamicObjectCollection) this.getModel()
					.getValue("multicooperationperson", row);// 所有协办人
			List<Long> cooPersonIds = new ArrayList<>();
			// The row's cooperation persons are excluded, so the responsible person cannot also be
			// a cooperation person.
			cooperationPreson1.forEach(o -> cooPersonIds.add(o.getLong("fbasedataid_id")));
			QFilter notSameCooperationPresonFilter = new QFilter("id", "not in", cooPersonIds);
			if (null != org) {
				Long orgId = Long.valueOf(org.getPkValue().toString());
				if (null != taskDept) {
					orgId = Long.valueOf(taskDept.getPkValue().toString());
				}

				List<Long> orgIds = new ArrayList<>();
				orgIds.add(orgId);

				String userId = RequestContext.get().getUserId();
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
						deptChargeList, true);// 当前用户登录人所有主持部门下属
				List<Long> userIds;
				// Users in sub-organizations are included only when the chosen organization lies
				// under a department the current user heads; otherwise only its direct users are
				// offered.
				if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
				} else {
					userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
				}
				QFilter userFilter = new QFilter("id", "in", userIds);
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
			}
		} else if (StringUtils.equals(propertyName, "resdepttx")) {// 责任部门
			// The department list depends on the row's responsible person, or on the current user
			// when none is set. If that person heads a department whose subtree contains the org,
			// any organization under the org may be picked; otherwise only the person's own
			// departments inside that subtree.
			DynamicObject taskResperson = (DynamicObject) this.getModel().getValue("respersontx", row);
			if (null != org) {
				Long orgId = Long.valueOf(org.getPkValue().toString());
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(orgId);
				List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), orgIds, true);
				String userId = RequestContext.get().getUserId();
				if (taskResperson != null) {
					userId = taskResperson.getPkValue().toString();
				}
				List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true); // 主持部门
				List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
						deptChargeList, true);// 当前用户登录人所有主持部门下属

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
			}
		} else if (StringUtils.equals(propertyName, "multicooperationperson")) {// 控制合作人选人范围
			// 是否有合作部门
			DynamicObjectCollection coodepts = (DynamicObjectCollection) this.getModel()
					.getValue("multicooperationdept", row);
			// Cooperation persons exclude the responsible person and, when cooperation departments
			// are chosen, are limited to users of those departments.
			DynamicObject responsiblePreson1 = (DynamicObject) this.getModel().getValue("respersontx", row);
			QFilter notSamePeopleFilter = null;
			if (responsiblePreson1 != null) {
				notSamePeopleFilter = new QFilter("id", "!=", responsiblePreson1.getPkValue());// 排除当前行责任人
			}
			if (coodepts != null && coodepts.size() > 0) {
				List<Long> coodeptIds = new ArrayList<>();
				coodepts.forEach(o -> coodeptIds.add(o.getLong("fbasedataid_id")));
				List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(coodeptIds);
				QFilter userFilter = new QFilter("id", "in", userIds);

				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(userFilter.and(notSamePeopleFilter));
			} else {
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(notSamePeopleFilter);
			}
		} else if (StringUtils.equals(propertyName, "multicooperationdept")) {// 控制合作部门选部门范围
			DynamicObjectCollection cooPersons = (DynamicObjectCollection) this.getModel()
					.getValue("multicooperationperson", row);
			// For each cooperation person, the offered departments are their own departments plus
			// every organization under the departments they head; removeAll before addAll keeps
			// each person's list free of repeats. Without cooperation persons no filter is added.
			if (cooPersons != null && cooPersons.size() > 0) {
				List<Long> allDeptIds = new ArrayList<>();
				for (DynamicObject cooPer : cooPersons) {
					String userId = cooPer.getString("fbasedataid_id");

					List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true); // 主持部门
					List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(
							OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);// 当前用户登录人所有主持部门下属
					List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
					deptIds.removeAll(subordinateOrgs);
					deptIds.addAll(subordinateOrgs); // 合作部门包含所有兼职+主持
					allDeptIds.addAll(deptIds);
				}
				QFilter orgFilter = new QFilter("id", "in", allDeptIds);
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(orgFilter);
			}
		}
		else if (StringUtils.equals(propertyName, "tasktypetx")) { // 选择工作类型（排除自动导入任务的工作类型）
			// Task types flagged as project tasks are left out of the picker.
			QFilter taskFilter = new QFilter("checkboxisprojecttask", "=", true);
			DynamicObject[] tasktype = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"),
					"checkboxisprojecttask", new QFilter[] { taskFilter });
			Set<Object> taskId = new HashSet<>(10);
			for (DynamicObject dy : tasktype) {
				taskId.add(dy.getPkValue());
			}
			QFilter filter = new QFilter("id", "not in", taskId.toArray()); // 排除自动导入任务的工作类型

			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

	/*
	 * @MethodName： getDisplayTasks @Description: 获取分录行对应的引入任务Id
	 *
	 */
	private List<String> getDisplayTasks() {
		List<String> taskIds = new ArrayList<>();
		DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject dynObject : datas) {
			if (dynObject == null || dynObject.get("relationtask") == null) {
				continue;
			}
			taskIds.add(((DynamicObject) dynObject.get("relationtask")).getString("id"));
		}
		return taskIds;
	}

	/**
	 * 导入项目任务前校验
	 *
	 * @param args      事件参数
	 * @param customMap 传递参数对象
	 * @param starttime 时间范围开始时间
	 * @param endtime   时间范围结束时间
	 * @param taskIds   已引入的任务
	 */
	private void importProjectTask(BeforeDoOperationEventArgs args, HashMap<String, Object> customMap, Object starttime,
			Object endtime, List<String> taskIds) {

		if (!validateOfNull()) {
			args.setCancel(true);
			return;
		}
		if ((long) this.getModel().getDataEntity().get("id") == 0L) {
			this.getView().showMessage(ResManager.loadKDStringExt("单据尚未保存，请先保存单据。",
					"PersonPlanBillEditPlugin_19", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		customMap.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), IMPORTPROJECTTASK));
		customMap.put(ACTION_ID, IMPORTPROJECTPLAN);
		DynamicObject dynObject = (DynamicObject) this.getModel().getValue("org");
		customMap.put("org", dynObject.get("id").toString());
		customMap.put("starttime", starttime);
		customMap.put("endtime", endtime);
		customMap.put("taskIds", taskIds);
		FormShowParameter paramproj = FormShowParameter.createFormShowParameter(customMap);
		paramproj.setStatus(OperationStatus.VIEW);
		paramproj.getOpenStyle().setShowType(ShowType.Modal);
		paramproj.setCloseCallBack(new CloseCallBack(this, IMPORTPROJECTPLAN));
		this.getView().showForm(paramproj);
	}

	/**
	 * 导入项目任务返回事件
	 *
	 * @param e 关闭窗口事件参数对象
	 */
	@SuppressWarnings("unchecked")
	private void projectTaskCloseBack(ClosedCallBackEvent e) {
		List<String> taskIdSet = (List<String>) e.getReturnData();
		if (taskIdSet == null || taskIdSet.isEmpty()) {
			return;
		}
		int size = taskIdSet.size();
		Object[] ids = new Object[size];
		for (int i = 0; i < size; i++) {
			ids[i] = Long.parseLong(taskIdSet.get(i));
		}
		DynamicObject[] tasks = BusinessDataServiceHelper.load(ids,
				MetaDataUtil.getDT(this.getAppId(), "task"));

		DynamicObjectCollection existTaskEntries = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection addTaskEntries = new DynamicObjectCollection();
		DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(this.getAppId(), "personplan", "entryentity");
		ORM orm = ORM.create();
		long[] newEntryIds = orm.genLongIds(taskEntryDT, tasks.length);
		int rowIndex = 0;
		Map<String, String> pkMap = new HashMap<>(16);
		for (DynamicObject task : tasks) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			// Entry ids are stored as strings, and pkMap maps each source id string to its new
			// entry id.
			String pkId = String.valueOf(newEntryIds[rowIndex++]);
			pkMap.put(task.getPkValue().toString(), pkId);
			newEntry.set("id", pkId);
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskname", task.get("name"));
			// 任务类别
			newEntry.set("tasktypetx", task.getDynamicObject("tasktype"));
			newEntry.set("achievementnode", task.get("achievementnode"));
			setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
			newEntry.set("taskcontrolleveltx", task.getDynamicObject("controllevel"));
			newEntry.set("taskabstractdate", task.get("absoluteduration"));
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation")); // 任务目标偏差
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));

			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task,
					"multicooperationperson"); // 合作人
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", task,
					"multicooperationdept"); // 合作部门
			newEntry.set("taskcomment", task.get("comment"));

			newEntry.set("tasksource", task.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
			newEntry.set("relationtask", task);
			newEntry.set("pretask", task.get("pretask")); // 前置任务
			newEntry.set("percent", task.get("percent")); // 完成程度
			newEntry.set("islatest", "0");
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("completionstatus", task.get("completionstatus"));

			// 重写树的构成 根据选择的任务重新确定上下级关系，上下级找不到则作为一级节点
			DynamicObject parent = task.getDynamicObject("parent");
			// The ancestor walk compares string ids because the returned list holds strings.
			while (parent != null && !taskIdSet.contains(parent.getPkValue().toString())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
						MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			String pid = parent == null ? "0" : parent.getPkValue().toString();
			newEntry.set("pid", pid);
			addTaskEntries.add(newEntry);
			copyTaskFile(task, newEntry); // 复制引入任务的交付件
		}

		// 最后重新确定添加任务新增的树结构
		Map<String, String> parentIdMap = new HashMap<>(16);
		for (DynamicObject obj : addTaskEntries) {
			String pid = obj.getString("pid");
			if ("0".equals(pid)) {
				parentIdMap.put(obj.getPkValue().toString(), pid);
				continue;
			}
			obj.set("pid", pkMap.get(pid));
			parentIdMap.put(obj.getPkValue().toString(), pkMap.get(pid));
		}

		for (DynamicObject task : addTaskEntries) {
			String parentId = task.getString("pid");
			int level = 1;
			// Counts hops up to a root through parentIdMap; a row whose parent is a root ends at
			// level 2.
			while (!"0".equals(parentId)) {
				parentId = parentIdMap.get(parentId);
				level++;
			}
			task.set("level", level);
			if (parentIdMap.containsValue(task.getPkValue().toString())) {
				task.set("isleaf", Boolean.FALSE);
			} else {
				task.set("isleaf", Boolean.TRUE);
			}
		}
		// New rows are appended after the existing ones, then the tree is expanded and the cache
		// replaced.
		existTaskEntries.addAll(addTaskEntries);
		TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("entryentity");
		entryTree.setCollapse(false);
		this.getModel().updateEntryCache(existTaskEntries);
		this.getView().updateView("entryentity");
		setLockDeptTask(); // 锁定部门计划分录的行
	}

	/**
	 * 加载部门任务到任务清单分录中
	 *
	 */
	private void loadTaskEntry(DynamicObject[] datas) {
		if (datas == null) {
			return;
		}
		int length = datas.length;
		DynamicObject personPlanType = getPersonPlanType();
		if (length > 0) {
			int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", length);
			for (int i = 0; i < length; i++) {
				this.getModel().setValue("relationtask", datas[i].get("id"), rows[i]);
				this.getModel().setValue("taskname", datas[i].get("name"), rows[i]);
				DynamicObject belongtype = datas[i].getDynamicObject("belongplantype");
				if (belongtype != null) {
					this.getModel().setValue("tasksource", belongtype.getPkValue(), rows[i]);
				}
				this.getModel().setValue("belongplantype", personPlanType.getPkValue(), rows[i]);

				// 项目
				if (datas[i].getDynamicObject("project") != null) {
					this.getModel().setValue("taskprojecttx", datas[i].getDynamicObject("project").getPkValue(), rows[i]);
				}
				if (datas[i].getDynamicObject("tasktype") != null) {
					this.getModel().setValue("tasktypetx", datas[i].getDynamicObject("tasktype").getPkValue(), rows[i]);
				}
				if (datas[i].getDynamicObject("controllevel") != null) {
					this.getModel().setValue("taskcontrolleveltx", datas[i].getDynamicObject("controllevel").getPkValue(),
							rows[i]);
				}
				this.getModel().setValue("taskstarttimetx", datas[i].get("planstarttime"), rows[i]);
				this.getModel().setValue("taskendtimetx", datas[i].get("planendtime"), rows[i]);
				this.getModel().setValue("taskmubiaotx", datas[i].get("aimfinishtime"), rows[i]); // 任务目标
				this.getModel().setValue("tasktimepctx", datas[i].get("comptimedeviation"), rows[i]); // 任务目标偏差
				this.getModel().setValue("taskabstractdate", datas[i].get("absoluteduration"), rows[i]);
				this.getModel().setValue("respersontx", datas[i].get("responsibleperson"), rows[i]); // 责任人
				this.getModel().setValue("resdepttx", datas[i].get("responsibledept"), rows[i]); // 责任部门
				DynamicObject currentTask = this.getModel().getEntryRowEntity("entryentity", rows[i]);
				DynamicObjectCollection coopuser = (DynamicObjectCollection) datas[i].get("multicooperationperson");
				DynamicObjectCollection coopdept = (DynamicObjectCollection) datas[i].get("multicooperationdept");
				if (coopuser != null) {
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationperson",
							datas[i], "multicooperationperson");
				}
				if (coopdept != null) {
					MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationdept",
							datas[i], "multicooperationdept");
				}
				copyTaskFile(datas[i], currentTask);
			}
		}
	}

	/**
	 * 进行分录填充
	 *
	 * @param importTasks 需要导入的任务
	 */
	private void fillTaskEntry(DynamicObject[] importTasks) {
		IDataModel model = this.getModel();
		if (importTasks == null || importTasks.length == 0) {
			return;
		}
		Set<Object> taskIdSet = Arrays.stream(importTasks).map(o -> o.getPkValue()).collect(Collectors.toSet());
		DynamicObjectCollection taskEntries = model.getEntryEntity("entryentity");
		for (DynamicObject taskEntry : taskEntries) {
			Object relationTaskId = taskEntry.get("relationtask_id");
			taskIdSet.add(relationTaskId);
		}
		DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
		ORM orm = ORM.create();
		long[] ids = orm.genLongIds(MetaDataUtil.getEntityId(this.getAppId(), "task"),
				importTasks.length);
		int idIndex = 0;
		Map<Object, Object> refMap = new HashMap<>(importTasks.length);
		// refMap starts with identity entries for the existing rows, so their pids remain valid
		// during the remap below.
		taskEntries.forEach(taskEntry -> refMap.put(taskEntry.getPkValue(), taskEntry.getPkValue()));
		Map<Long, Long> relationTaskIdMap = new HashMap<>(16);
		for (DynamicObject task : importTasks) {
			DynamicObject newEntry = new DynamicObject(taskEntryDT);
			Object pk = ids[idIndex++];
			refMap.put(task.getPkValue(), pk);
			newEntry.set("id", pk);
			newEntry.set("taskprojecttx", task.getDynamicObject("project"));
			newEntry.set("taskname", task.get("name"));
			// 任务类别
			newEntry.set("tasktypetx", task.getDynamicObject("tasktype"));
			newEntry.set("achievementnode", task.get("achievementnode"));
			setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
			newEntry.set("taskcontrolleveltx", task.getDynamicObject("controllevel"));
			newEntry.set("taskabstractdate", task.get("absoluteduration"));
			newEntry.set("taskstarttimetx", task.get("planstarttime"));
			newEntry.set("taskendtimetx", task.get("planendtime"));
			newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
			newEntry.set("tasktimepctx", task.get("comptimedeviation")); // 任务目标偏差
			newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));
			newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));

			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task,
					"multicooperationperson"); // 合作人
			MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", task,
					"multicooperationdept"); // 合作部门
			newEntry.set("taskcomment", task.get("comment"));

			newEntry.set("tasksource", task.getDynamicObject("tasksource"));
			newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
			newEntry.set("relationtask", task);
			newEntry.set("pretask", task.get("pretask")); // 前置任务
			newEntry.set("percent", task.get("percent")); // 完成程度
			newEntry.set("islatest", "0");
			newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
			newEntry.set("completionstatus", task.get("completionstatus"));

			// 重建树的上下级关系
			DynamicObject parent = task.getDynamicObject("parent");
			while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
				parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
						MetaDataUtil.getDT(this.getAppId(), "task"));
				parent = parent.getDynamicObject("parent");
			}
			long pid = parent == null ? 0L : (long) parent.getPkValue();
			newEntry.set("pid", pid);
			taskEntries.add(newEntry);
			copyTaskFile(task, newEntry);
		}
		// Maps each row's source task id to its entry id, so a source ancestor can be resolved to
		// the row that holds it.
		for (DynamicObject taskEntry : taskEntries) {
			Long relationTaskId = taskEntry.getLong("relationtask_id");
			Long pkValue = (Long) taskEntry.getPkValue();
			relationTaskIdMap.put(relationTaskId, pkValue);
		}
		for (DynamicObject task : taskEntries) {
			DynamicObject relationTask = task.getDynamicObject("relationtask");
			if (relationTask != null) {
				DynamicObject parent = relationTask.getDynamicObject("parent");
				// Every imported row, old or new, is attached again to the row of its nearest
				// source ancestor present in the plan; this can move older rows under newly
				// imported parents.
				while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
					parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
							MetaDataUtil.getDT(this.getAppId(), "task"));
					parent = parent.getDynamicObject("parent");
				}
				long parentId = parent == null ? 0L : parent.getLong("id");
				if (parentId != 0L && relationTaskIdMap.containsKey(parentId)) {
					task.set("pid", relationTaskIdMap.get(parentId));
					continue;
				}
			}

			Long pid = task.getLong("pid");
			if (pid == 0L) {
				continue;
			}
			// Rows without a resolvable source ancestor keep a pid known from refMap; an unknown
			// pid makes them a root (0).
			if (refMap.containsKey(pid)) {
				task.set("pid", refMap.get(pid));
			} else {
				task.set("pid", 0);
			}
		}
		DynamicObjectCollection newEntries = reSetTreeEntryStruct(taskEntries);
		if (!newEntries.isEmpty()) {
			// The entry is emptied and refilled in depth-first order, so the grid shows parents
			// before children.
			this.getModel().deleteEntryData("entryentity");
			model.updateEntryCache(newEntries);
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * 删除分录行
	 *
	 * @param args
	 */
	private void deleteTaskEntry(BeforeDoOperationEventArgs args) {
		args.setCancel(true);
		TreeEntryGrid grid = this.getControl("entryentity");
		int[] selRows = grid.getSelectRows();
		if (null != selRows && selRows.length > 0) {
			Object planningcycle = this.getModel().getValue("planningcycle");
			if (null != planningcycle && (planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
					|| planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))) {
				for (int i = 0; i < selRows.length; i++) {
					int rowIndex = selRows[i];
					Object relationTask = this.getModel().getValue("relationtask", rowIndex);
					if (relationTask != null) {
						this.getView().showMessage(ResManager.loadKDStringExt(
								"编制月度或周计划时，不允许删除自动引入的项目任务。",
								"PersonPlanBillEditPlugin_30", "pccs-placs-formplugin", new Object[0]));
						return;
					}
				}
			}

			boolean hasReport = false; // 是否存在汇报任务
			boolean hasSub = false; // 是否存在子任务
			for (int i = 0; i < selRows.length; i++) {
				boolean isLeaf = (boolean) this.getModel().getValue("isleaf", selRows[i]);
				if (!isLeaf) {
					// Only non-leaf rows are searched for reports; a selected leaf goes straight
					// to the simple confirm.
					List<String> tasks = getAllSubTask(selRows[i]);
					if (tasks.size() > 0) {
						hasSub = true;
						// 获取该任务及其子级任务，判断是否有任务存在工作汇报
						QFilter idFilter = new QFilter("task", "in", tasks);
						DynamicObject[] datas = BusinessDataServiceHelper
								.load(MetaDataUtil.getEntityId(this.getAppId(), "taskreport"), "id",
										new QFilter[] { idFilter });
						if (datas != null && datas.length > 0) {
							hasReport = true;
							this.getView().showTipNotification(
									String.format(ResManager.loadKDString(
											"任务清单分录第%s行，存在已经汇报的任务，不能删除该任务。",
											"PersonPlanBillEditPlugin_38", "pccs-placs-formplugin", new Object[0]),
											(selRows[i] + 1)));
						}
					}
				}
			}
			if (!hasSub) {
				this.getView().showConfirm(
						ResManager.loadKDString("确认删除？",
								"PersonPlanBillEditPlugin_25", "pccs-placs-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
			}
			if (hasSub && !hasReport) {
				this.getView().showConfirm(
						ResManager.loadKDString("删除该任务的同时将删除子任务，是否继续？",
								"PersonPlanBillEditPlugin_60", "pccs-placs-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
			}
		} else {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。",
					"PersonPlanBillEditPlugin_59", "pccs-placs-formplugin", new Object[0]));
		}
	}

	/**
	 * 获取该行的全部子级任务
	 *
	 *
	 * @param row 行号
	 * @return 子级任务
	 */
	private List<String> getAllSubTask(int row) {
		List<String> result = new ArrayList<>();
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (entries == null) {
			return result;
		}
		Set<String> subIds = new HashSet<>();
		subIds.add(String.valueOf(entries.get(row).getPkValue()));
		for (int i = row + 1; i < entries.getRowCount(); i++) {
			long pid = entries.get(i).getLong("pid");
			if (!subIds.contains(String.valueOf(pid))) { // 情况一：遍历了全部子级任务
				break;
			}
			subIds.add(String.valueOf(entries.get(i).getPkValue()));
			// 情况二：当前行对应任务为引入的任务
			DynamicObject obj = entries.get(i).getDynamicObject("relationtask");
			if (obj != null) {
				result.add(obj.getPkValue().toString());
			} else if (entries.get(i).getPkValue() != null) {
				// 情况三：当前行对应任务为自建的任务
				result.add(entries.get(i).getPkValue().toString());
			}
		}
		return result;
	}

	/**
	 * 操作执行后事件
	 *
	 * @param evt 参数对象
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		FormOperate operate = (FormOperate) evt.getSource();
		String key = operate.getOperateKey();
		switch (key) {
		case NEWENTRY:
			settingTreeStructureAfterNew();
			setLockDeptTask();
			break;
		case NEWLOWERENTRY:
			settingTreeStructureAfterLowerNew();
			setLockDeptTask();
			break;
		default:
			break;
		}
	}

	/**
	 * 重建树结构信息，设置新增任务字段默认值
	 */
	protected void settingTreeStructureAfterNew() {
		IDataModel model = this.getModel();
		int rowIndex = model.createNewEntryRow("entryentity");
		DynamicObject majorType = this.getPersonPlanType();

		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"),
				"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys",
				new QFilter[] { new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});// 日常工作
		model.setValue("tasktypetx", taskType, rowIndex);
		model.setValue("belongplantype", majorType, rowIndex);
		model.setValue("tasksource", majorType, rowIndex);
		model.setValue("percent", Integer.valueOf(0), rowIndex);
		// 设置树结构信息
		model.setValue("level", Integer.valueOf(1), rowIndex);
		model.setValue("isleaf", DefaultEnum.YES.getValue(), rowIndex);

		// 责任人默认创建人
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		model.setValue("respersontx", creator, rowIndex);

	}

	/**
	 * 重建树结构并设置相关字段默认值
	 *
	 */
	protected void settingTreeStructureAfterLowerNew() {
		IDataModel model = this.getModel();
		TreeEntryGrid grid = this.getControl("entryentity");
		int[] selRows = grid.getSelectRows();
		int rowIndex = 0;
		if (selRows.length < 1) {
			return;
		}
		// insertEntryRow returns the index of the inserted child; later rows shift, which is why
		// locks are set again afterwards.
		rowIndex = model.insertEntryRow("entryentity", selRows[0]);
		grid.setCollapse(false);
		DynamicObject majorType = this.getPersonPlanType();
		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"),
				"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys",
				new QFilter[] { new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue()) });
		model.setValue("tasktypetx", taskType, rowIndex);
		model.setValue("belongplantype", majorType, rowIndex);
		model.setValue("tasksource", majorType, rowIndex);
		model.setValue("percent", Integer.valueOf(0), rowIndex);
		// 上级任务不再是叶子节点
		model.setValue("isleaf", DefaultEnum.NO.getValue(), selRows[0]);
		model.setValue("isleaf", DefaultEnum.NO.getValue(), rowIndex);
		int parentLevel = (int) model.getValue("level", selRows[0]);
		model.setValue("level", Integer.valueOf(parentLevel + 1), rowIndex);
		model.setValue("isleaf", DefaultEnum.YES.getValue(), rowIndex);

		// 责任人默认创建人
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		model.setValue("respersontx", creator, rowIndex);
	}

	/**
	 * 重新设置树结构信息
	 */
	protected void rebuildTreeStructure() {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if (entries.isEmpty()) {
			return;
		}
		Set<String> pidSet = new HashSet<>();
		for (DynamicObject entry : entries) {
			String pid = entry.getString("pid");
			if (pid != null) {
				pidSet.add(pid);
			}
		}
		for (int index = 0; index < entries.size(); index++) {
			DynamicObject entry = entries.get(index);
			String id = entry.getPkValue().toString();
			if (pidSet.contains(id)) { // 有子级的结点设为非叶子节点
				entry.set("isleaf", Boolean.FALSE);
			} else {
				entry.set("isleaf", Boolean.TRUE);
				entry.set("isGroupNode", Boolean.FALSE);
			}
		}
	}

	/**
	 * 查找当前任务的根结点
	 *
	 * @param rowIndex 行号
	 */
	private int findParentRow(int rowIndex) {
		for (int i = rowIndex; i >= 0; i--) {
			if ("0".equals(this.getModel().getValue("pid", i).toString())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 根据子级任务时间更新上级任务时间，处理的字段 taskstarttimetx taskendtimetx taskmubiaotx
	 *
	 * @param changeField 字段名称，如taskstarttimetx taskendtimetx taskmubiaotx
	 * @param rowIndex    操作字段的行号
	 */
	protected void settingParentPlanTime(String changeField, int rowIndex) {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		if ("taskstarttimetx".equalsIgnoreCase(changeField)) {
			Object planStartTime = this.getModel().getValue("taskstarttimetx");
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			long pid = row.getLong("pid");
			if (pid == 0 || planStartTime == null) {
				return;
			}
			// rowSeq counts rows during the scan, so it ends up holding the parent's row index for
			// setValue.
			int rowSeq = 0;
			for (DynamicObject entry : entries) {
				if (pid == Long.parseLong(entry.getPkValue().toString())) {
					Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
					this.getModel().setValue("taskstarttimetx", firstPlanStartTime, rowSeq);
					return;
				}
				rowSeq++;
			}
		} else if ("taskendtimetx".equalsIgnoreCase(changeField)) {
			Object planEndTime = this.getModel().getValue("taskendtimetx");
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			long pid = row.getLong("pid");
			if (pid == 0 || planEndTime == null) {
				return;
			}
			int rowSeq = 0;
			for (DynamicObject entry : entries) {
				if (pid == Long.parseLong(entry.getPkValue().toString())) {
					Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
					this.getModel().setValue("taskendtimetx", lastPlanEndTime, rowSeq);
					return;
				}
				rowSeq++;
			}
		} else if ("taskmubiaotx".equalsIgnoreCase(changeField)) {
			Object planAimTime = this.getModel().getValue("taskmubiaotx");
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			long pid = row.getLong("pid");
			if (pid == 0 || planAimTime == null) {
				return;
			}
			int rowSeq = 0;
			for (DynamicObject entry : entries) {
				if (pid == Long.parseLong(entry.getPkValue().toString())) {
					Date parentPlanAimTime = getAimFinishTimeBySameLevelTask(entries, row);
					this.getModel().setValue("taskmubiaotx", parentPlanAimTime, rowSeq);
					return;
				}
				rowSeq++;
			}
		}
	}

	/**
	 * 获取同级行的计划开始时间中最早的时间
	 *
	 * @param entries     任务分录
	 * @param currentTask 当前任务
	 */
	protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
		Date firstStartTime = currentTask.getDate("taskstarttimetx");
		long pid = currentTask.getLong("pid");
		for (int i = 0; i < entries.size(); i++) {
			long entryPid = entries.get(i).getLong("pid");
			if (entryPid == pid) { // 同一上级
				Date planStartTime = entries.get(i).getDate("taskstarttimetx");
				if (planStartTime != null && planStartTime.compareTo(firstStartTime) < 0) {
					firstStartTime = planStartTime;
				}
			}
		}
		return firstStartTime;
	}

	/**
	 * 获取同级行的目标完成时间中最晚的时间
	 *
	 * @param entries     任务分录
	 * @param currentTask 当前任务
	 */
	protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
		Date lastAimFinishTime = currentTask.getDate("taskmubiaotx");
		long pid = currentTask.getLong("pid");
		for (int i = 0; i < entries.size(); i++) {
			long entryPid = entries.get(i).getLong("pid");
			if (entryPid == pid) { // 同一上级
				Date aimFinishTime = entries.get(i).getDate("taskmubiaotx");
				if (aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0) {
					lastAimFinishTime = aimFinishTime;
				}
			}
		}
		return lastAimFinishTime;
	}

	/**
	 * 获取同级行的计划完成时间中最晚的时间
	 *
	 * @param entries     任务分录
	 * @param currentTask 当前任务
	 */
	protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
		Date lastEndTime = currentTask.getDate("taskendtimetx");
		long pid = currentTask.getLong("pid");
		for (int i = 0; i < entries.size(); i++) {
			long entryPid = entries.get(i).getLong("pid");
			if (entryPid == pid) { // 同一上级
				Date planEndTime = entries.get(i).getDate("taskendtimetx");
				if (planEndTime != null && planEndTime.compareTo(lastEndTime) > 0) {
					lastEndTime = planEndTime;
				}
			}
		}
		return lastEndTime;
	}

	/**
	 * 单条查看工作台任务详情
	 *
	 * @param selRows 选择行
	 */
	protected void doViewTaskDetail(int[] selRows) {
		if (selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。",
					"PersonPlanBillEditPlugin_61", "pccs-placs-formplugin", new Object[0]));
			return;
		} else if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。",
					"PersonPlanBillEditPlugin_62", "pccs-placs-formplugin", new Object[0]));
			return;
		}
		int rowIndex = selRows[0];
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		DynamicObject task = entryEntity.get(rowIndex);
		Map<String, Object> paramMap = new HashMap<>(16);
		if (task != null) {
			boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"),
					task.getPkValue());
			if (!exists) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("任务尚未保存。",
								"PersonPlanBillEditPlugin_63", "pccs-placs-formplugin", new Object[0]));
				return;
			}
			paramMap.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
			paramMap.put("pkId", task.getPkValue().toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setAppId(this.getAppId());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 单据未保存提示
	 *
	 * @return 提示文本
	 */
	protected String getUnsaveTips() {
		return ResManager.loadKDString("单据尚未保存，请先保存单据。",
				"PersonPlanBillEditPlugin_19", "pccs-placs-formplugin", new Object[0]);
	}

	/**
	 * Opens a stored task in the form matching its plan type. The type comes from the task two
	 * hops up, one hop up, or the task itself, whichever exists first. Department plans get
	 * "depttask" and the deptId; main, major and split department plans get "task"; private plans
	 * get "persontask". orgid, starttime, endtime and canedit are read from this form's own custom
	 * params. Editing, with close callback "update", is allowed only for own tasks when canedit is
	 * present.
	 */
	protected void openUpdateParameter(DynamicObject task) {
		task = BusinessDataServiceHelper.loadSingle(task.getPkValue(),
				MetaDataUtil.getDT(this.getAppId(), "task"));
		String id = task.getPkValue().toString();
		Map<String, Object> map = new HashMap<>(16);
		DynamicObject relationTask = task.getDynamicObject("relationtask");
		DynamicObject planType = null;
		if (relationTask != null && relationTask.getDynamicObject("relationtask") != null) {
			DynamicObject higherRelationTask = relationTask.getDynamicObject("relationtask");
			DynamicObject actualHigherRelationTask = BusinessDataServiceHelper.loadSingle(higherRelationTask.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "task"));
			planType = actualHigherRelationTask.getDynamicObject("belongplantype");
		} else if (relationTask != null) {
			DynamicObject actualRelationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "task"));
			planType = actualRelationTask.getDynamicObject("belongplantype");
		} else {
			planType = task.getDynamicObject("belongplantype");
		}

		if (planType == null) {
			return;
		}
		DynamicObject planTypeObject = BusinessDataServiceHelper.loadSingle(planType.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "majortype"));

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object orgid = params.get("orgid");
		if (StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
			map.put("deptId", orgid);
			map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "depttask"));
		} else if (StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.MAINPLAN.getValue())
				|| StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.MAJORPLAN.getValue())
				|| StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
			map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "task"));
		} else if (StringUtils.equalsIgnoreCase(planTypeObject.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())) {
			map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "persontask"));
		}
		map.put(ACTION_ID, "showtask");
		map.put("orgId", orgid);
		if (params.get("starttime") != null) {
			map.put("starttime", params.get("starttime"));
		}
		if (params.get("endtime") != null) {
			map.put("endtime", params.get("endtime"));
		}
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.setAppId(this.getAppId());
		if (relationTask == null && params.get("canedit") != null) {
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setCloseCallBack(new CloseCallBack(this, "update"));
		} else {
			parameter.setStatus(OperationStatus.VIEW);
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		((BillShowParameter) parameter).setPkId(id);
		this.getView().showForm(parameter);
	}

	/**
	 * 引入任务的交付件信息
	 *
	 * @param relationTask 上级引入任务
	 * @param currentTask  当前任务
	 */
	protected void copyTaskFile(DynamicObject relationTask, DynamicObject currentTask) {
		DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "personplan",
				"entryentity", "taskresultdocentry");
		DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(this.getAppId(), "personplan",
				"entryentity", "taskreferdocentry");
		ORM orm = ORM.create();
		// 处理任务的结果交付件
		DynamicObjectCollection taskResultDocEntries = relationTask
				.getDynamicObjectCollection("taskresultdocentry");
		if (!taskResultDocEntries.isEmpty()) {
			DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
			long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT, taskResultDocEntries.size());
			int resultDocEntryindex = 0;
			for (DynamicObject resultDocEntry : taskResultDocEntries) {
				Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
				DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
				newResultDoc.set("id", resultDocEntryPk);
				newResultDoc.setParent(currentTask);
				newResultDoc.set("resultname", resultDocEntry.get("resultname"));
				newResultDoc.set("force", resultDocEntry.get("force"));
				newResultDoc.set("frequency", resultDocEntry.get("frequency"));
				newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
				resultDocEntries.add(newResultDoc);
			}
			currentTask.set("taskresultdocentry", resultDocEntries);
		}

		// 处理任务的参考交付件
		DynamicObjectCollection taskReferDocEntries = relationTask
				.getDynamicObjectCollection("taskreferdocentry");
		if (!taskReferDocEntries.isEmpty()) {
			DynamicObjectCollection referDocEntries = new DynamicObjectCollection();
			long[] referDocEntryPks = orm.genLongIds(referDocEntryDT, taskReferDocEntries.size());
			int taskReferDocIndex = 0;
			for (DynamicObject referDocEntry : taskReferDocEntries) {
				Object referDocEntryPk = referDocEntryPks[taskReferDocIndex++];
				DynamicObject newReferDoc = new DynamicObject(referDocEntryDT);
				newReferDoc.setParent(currentTask);
				newReferDoc.set("id", referDocEntryPk);
				newReferDoc.set("referdocname", referDocEntry.get("referdocname"));
				// 处理参考交付件的附件
				DynamicObjectCollection doces = referDocEntry.getDynamicObjectCollection("attachment");
				if (doces != null && !doces.isEmpty()) {
					DynamicObjectCollection newDoces = new DynamicObjectCollection();
					DynamicObjectType docDT = doces.getDynamicObjectType();
					for (DynamicObject doc : doces) {
						DynamicObject newDoc = new DynamicObject(docDT);
						// Each attachment row gets a new primary key written straight into the
						// object, so source and copy do not share row ids.
						docDT.getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
						newDoc.set("fbasedataid", doc.getDynamicObject("fbasedataid"));
						newDoces.add(newDoc);
					}
					newReferDoc.set("attachment", newDoces);
				}
				newReferDoc.set("description", referDocEntry.get("description"));
				referDocEntries.add(newReferDoc);
			}
			currentTask.set("taskreferdocentry", referDocEntries);
		}
	}

	/**
	 * 个人任务清单分录行点击事件
	 *
	 * @param evt 事件参数
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		String entryKey = entryGrid.getEntryKey();
		if (StringUtils.equals("entryentity", entryKey)) {
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject currentTask = this.getModel().getEntryRowEntity("entryentity",
					entryCurrentRowIndex);
			if (currentTask == null) {
				return;
			}

			// The load requests no fields; it only checks whether a task with this id exists.
			QFilter[] qFilter = new QFilter[] { new QFilter("id", "=", currentTask.getPkValue()) }; // 查询对应的任务实体
			DynamicObject[] currentTasks = BusinessDataServiceHelper
					.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "", qFilter);
			if (currentTasks.length == 0 && currentTask.getDynamicObject("relationtask") == null) { // 任务未保存
				this.getView().setVisible(false, new String[] { VIEWTASKDETAIL });
			} else {
				this.getView().setVisible(true, new String[] { VIEWTASKDETAIL });
			}

			//设置事务分录及结果交付件分录的锁定状态
			setTransactionEntryEnable(entryCurrentRowIndex);
		}
	}

	//设置事务分录及结果交付件分录的锁定状态
	protected void setTransactionEntryEnable(int rowIndex) {
		int count = this.getModel().getEntryRowCount("entryentity");
		if (count == 0) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "advconap1" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "advconap2" });
			return;
		}
		boolean showResultDoc = false;
		Object trans = this.getModel().getValue("transactiontype", rowIndex);
		if (null != trans) {
			DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
			for (DynamicObject tx : transactionType) {
				Long baseDataId = tx.getLong("fbasedataid_id");
				DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
						MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
				if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
					showResultDoc = true;
				}
			}
		}
		// 根据引入任务判断所选行是否是导入的任务，true-查看，false-编辑
		DynamicObject relationTask = this.getModel()
				.getEntryEntity("entryentity").get(rowIndex)
				.getDynamicObject("relationtask");
		if (relationTask != null) {
			if (showResultDoc) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "advconap1" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "advconap1" });
				this.getView().setEnable(Boolean.FALSE, new String[] { "taskresultdocentry" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "advconap1" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "advconap1" });
			}

			this.getView().setEnable(Boolean.FALSE, new String[] { "advconap2" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "taskreferdocentry" });
		} else {
			if (showResultDoc) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "advconap1" });
				this.getView().setEnable(Boolean.TRUE, new String[] { "taskresultdocentry" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "advconap1" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "advconap1" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "advconap1" });
			}

			this.getView().setEnable(Boolean.TRUE, new String[] { "taskreferdocentry" });
			this.getView().setEnable(Boolean.TRUE, new String[] { "advconap2" });
		}
	}

	//根据成果节点设置结果交付件分录的锁定状态
	protected void setAchievementEntryEnable(int rowIndex) {
		int count = this.getModel().getEntryRowCount("entryentity");
		if (count == 0) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "advconap1" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "advconap2" });
			return;
		}
		String achievementNode = (String) this.getModel().getValue("achievementnode", rowIndex);
		// 根据引入任务判断所选行是否是导入的任务，true-查看，false-编辑
		DynamicObject relationTask = this.getModel()
				.getEntryEntity("entryentity").get(rowIndex)
				.getDynamicObject("relationtask");
		if (relationTask != null) {
			if (StringUtils.equals("1", achievementNode)) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "advconap1" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "advconap1" });
				this.getView().setEnable(Boolean.FALSE, new String[] { "taskresultdocentry" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "advconap1" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "advconap1" });
			}

			this.getView().setEnable(Boolean.FALSE, new String[] { "advconap2" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "taskreferdocentry" });
		} else {
			if (StringUtils.equals("1", achievementNode)) {
				this.getView().setEnable(Boolean.TRUE, new String[] { "advconap1" });
				this.getView().setEnable(Boolean.TRUE, new String[] { "taskresultdocentry" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "advconap1" });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { "advconap1" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "advconap1" });
			}

			this.getView().setEnable(Boolean.TRUE, new String[] { "taskreferdocentry" });
			this.getView().setEnable(Boolean.TRUE, new String[] { "advconap2" });
		}
	}

	/**
	 * 校验当前组织当前人的时间范围是否有重复时间范围
	 *
	 * @param object 单据数据实体
	 */
	protected boolean existsOnePlan(DynamicObject object) {
		DynamicObject org = object.getDynamicObject("org");
		DynamicObject modifier = object.getDynamicObject("modifier");
		Object planningCycle = object.get("planningcycle");
		Object startTime = object.get("timerangestartdate");
		Object endTime = object.get("timerangeenddate");
		QFilter time1 = new QFilter("timerangestartdate", "<=", startTime)
				.and(new QFilter("timerangeenddate", ">=", startTime));
		QFilter time2 = new QFilter("timerangestartdate", "<=", endTime)
				.and(new QFilter("timerangeenddate", ">=", endTime));
		QFilter time = time1.or(time2);
		QFilter time3 = new QFilter("timerangestartdate", ">=", startTime)
				.and(new QFilter("timerangeenddate", "<=", endTime));
		time.or(time3);
		QFilter[] filters = { new QFilter("org", "=", org.getPkValue()),
				new QFilter("planningcycle", "=", planningCycle),
				new QFilter("modifier", "=", modifier.get("id")), time,
				new QFilter("id", "!=", object.getPkValue()) };
		boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "personplan"),
				filters);
		if (exists) {
			String msg = ResManager.loadKDString("该组织在该时间段已存在个人计划，无法重复制定。",
					"PersonPlanBillEditPlugin_64", "pccs-placs-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
			this.getModel().setValue("planstarttime", null);
		}
		return exists;
	}

}
