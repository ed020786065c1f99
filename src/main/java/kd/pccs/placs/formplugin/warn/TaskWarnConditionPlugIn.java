/*
 * Backs a task early-warning condition form: it fills the form's model, checks it and turns it
 * into a parameter map for the warning framework. getCustomParams hands that map out through
 * getDataMap. checkCustomParams requires a warning scope, plus orgs for scope "1" or projects for
 * scope "2". beforeBindData restores a saved condition from the show parameters or, when there are
 * none, builds default rows. Later scope changes rebuild the task type rows. The "addentry"
 * operation opens a task type list whose close callback "tasktypeclose" adds rows. Day edits keep
 * each sub-entry's startday no smaller than its endday.
 */
package kd.pccs.placs.formplugin.warn;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnConditionForm;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * Each task type entry row holds a sub-entry collection with four warning rows, whose warntype
 * runs from "1" to "4", filled by every row-building path below.
 */
public class TaskWarnConditionPlugIn extends AbstractPlacsFormPlugin implements IEarlyWarnConditionForm {

	@Override
	public Map<String, Object> getCustomParams() {
		Map<String, Object> dataMap = new HashMap<>();
		// Filling goes through the overridable getDataMap so that subclasses can add keys to the
		// same map.
		getDataMap(dataMap);
		return dataMap;
	}

	/**
	 * 获取数据并保存到dataMap中
	 */
	protected void getDataMap(Map<String, Object> dataMap) {
		IDataModel model = this.getModel();

		// 预警范围
		String warnscope = (String) model.getValue("warnscope");
		// 任务类型分录
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		// 组织
		DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("org");
		// Only the referenced ids are kept, read from each multi-select row's fbasedataid_id; an
		// empty selection gives an empty list.
		List<Object> orgIds = new ArrayList<>();
		for (DynamicObject object : orgs) {
			orgIds.add(object.get("fbasedataid_id"));
		}
		// 项目
		DynamicObjectCollection projects = (DynamicObjectCollection) model.getValue("project");
		List<Object> projectIds = new ArrayList<>();
		for (DynamicObject object : projects) {
			projectIds.add(object.get("fbasedataid_id"));
		}
		// 是否包括下级组织
		Boolean includechild = (Boolean) model.getValue("includechild");

		// Maps task type id to a map of warntype to sub-entry row; for example, a type with id 100
		// and warntypes "1".."4" becomes {"100": {"1": row, ..., "4": row}}. A later row with the
		// same type id, or a later sub-entry with the same warntype, replaces the earlier one.
		Map<String, Map<String, DynamicObject>> warnSet = new HashMap<>();
		for (DynamicObject entry : entryentity) {
			Map<String, DynamicObject> subSet = new HashMap<>();
			DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
			DynamicObject tasktype = entry.getDynamicObject("tasktype");
			// Rows with no task type chosen are left out of warnset, though they still travel in
			// the raw entryentity value.
			if (tasktype == null) {
				continue;
			}
			for (DynamicObject subentry : subentryentity) {
				subSet.put(subentry.getString("warntype"), subentry);
			}
			warnSet.put(tasktype.getString("id"), subSet);
		}

		dataMap.put("warnscope", warnscope);
		// initWarnData later reads this key back as a list of JSON objects, each with tasktype.id
		// and a subentryentity list.
		dataMap.put("entryentity", entryentity);
		dataMap.put("org", orgIds);
		dataMap.put("includechild", includechild);
		dataMap.put("project", projectIds);
		dataMap.put("warnset", warnSet);
	}

	/**
	 * 自定义校验，扩展使用方可以重写该方法自定义预警方案的校验规则。
	 */
	@Override
	public EarlyWarnConditionCheckResult checkCustomParams() {
		IDataModel model = this.getModel();
		// 预警范围
		String warnscope = (String) model.getValue("warnscope");

		// 预警范围为空校验
		if (StringUtils.isBlank(warnscope)) {
			// A blank scope fails before any org or project check runs.
			return EarlyWarnConditionCheckResult.failure(ResManager.loadKDString("请填写预警范围。", "TaskWarnConditionPlugIn_8",
					"pccs-placs-formplugin", new Object[0]));
		}

		// 指定组织校验
		if (StringUtils.equals("1", warnscope)) {
			DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("org");
			// 为空
			if (orgs == null || orgs.size() < 1) {
				return EarlyWarnConditionCheckResult.failure(ResManager.loadKDString("请填写组织。",
						"TaskWarnConditionPlugIn_9", "pccs-placs-formplugin", new Object[0]));
			}
		} else if (StringUtils.equals("2", warnscope)) {
			DynamicObjectCollection projects = (DynamicObjectCollection) model.getValue("project");
			// 为空
			if (projects == null || projects.size() < 1) {
				return EarlyWarnConditionCheckResult.failure(ResManager.loadKDString("请填写项目。",
						"TaskWarnConditionPlugIn_10", "pccs-placs-formplugin", new Object[0]));
			}
		}

		// Success carries an empty message.
		return EarlyWarnConditionCheckResult.success("");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs before binding so that restored or default rows are in the model when the form is
		// first shown.
		initWarnData();
	}

	/**
	 * 初始化预警方案数据
	 */
	protected void initWarnData() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

		// 已有预警条件时按传入参数初始化
		if (!customParams.isEmpty()) {
			// 清空分录
			this.getModel().deleteEntryData("entryentity");
			// 设置预警范围
			if (customParams.get("warnscope") != null) {
				String warnscope = (String) customParams.get("warnscope");
				// Set inside beginInit/endInit so that the scope change does not reach
				// warnScopeChange, which would clear the org, project and entry data being
				// restored here.
				this.getModel().beginInit();
				this.getModel().setValue("warnscope", warnscope);
				this.getModel().endInit();
				// 设置特定组织相关数据
				if (StringUtils.equals("1", warnscope)) {
					List<Object> orgs = (List<Object>) customParams.get("org");
					// The saved id list is passed to the multi-select field as an Object array.
					Object[] objects = orgs.toArray(new Object[orgs.size()]);
					this.getModel().setValue("org", objects);
					// includechild is restored only for the org scope, matching getDataMap, which
					// saves it beside the org ids.
					Boolean includechild = (Boolean) customParams.get("includechild");
					this.getModel().setValue("includechild", includechild);
				}
				// 设置特定项目相关数据
				else if (StringUtils.equals("2", warnscope)) {
					List<Object> projects = (List<Object>) customParams.get("project");
					Object[] objects = projects.toArray(new Object[projects.size()]);
					this.getModel().setValue("project", objects);
				}
			}
			// 设置任务类型分录数据
			if (customParams.get("entryentity") != null) {
				// Each saved element needs a tasktype object with an id and a subentryentity list
				// of at least four items, because indexes 0 to 3 are read below.
				List<JSONObject> entryentity = (List<JSONObject>) customParams.get("entryentity");
				// 遍历分录数据
				for (JSONObject entryDate : entryentity) {
					// 设置任务类型
					int row = this.getModel().createNewEntryRow("entryentity");
					this.getModel().setValue("tasktype", entryDate.getJSONObject("tasktype").get("id"), row);

					DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);
					DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
					List<JSONObject> subentryentityDate = (List<JSONObject>) entryDate.get("subentryentity");
					// 设置预警内容分录
					for (int i = 0; i < 4; i++) {
						// Relies on the newly created entry row already holding at least four
						// sub-entry rows; none are created here.
						DynamicObject subentry = subentryentity.get(i);
						// warntype, startinfo and endinfo come from the row position ("1" to "4"),
						// not from the saved data; only the message, days, person flags and
						// notified users are restored.
						subentry.set("warntype", String.valueOf(i + 1));
						subentry.set("startinfo", String.valueOf(i + 1));
						subentry.set("endinfo", String.valueOf(i + 1));
						subentry.set("warnmsg", subentryentityDate.get(i).getString("warnmsg"));
						subentry.set("startday", subentryentityDate.get(i).getInteger("startday"));
						subentry.set("endday", subentryentityDate.get(i).getInteger("endday"));
						subentry.set("responsibleperson", subentryentityDate.get(i).getBoolean("responsibleperson"));
						subentry.set("cooperationperson", subentryentityDate.get(i).getBoolean("cooperationperson"));

						// 设置预警知会人
						List<JSONObject> appointorInfo = (List<JSONObject>) subentryentityDate.get(i).get("appointor");
						// Collects the user ids stored under each saved appointor's fbasedataid,
						// then loads the full bos_user objects in one call.
						List<Object> appointorIds = new ArrayList<Object>(10);
						for (JSONObject appo : appointorInfo) {
							Map<String, Object> fbasedataid = (Map<String, Object>) appo.get("fbasedataid");
							appointorIds.add(fbasedataid.get("id"));
						}
						DynamicObject[] users = BusinessDataServiceHelper.load(appointorIds.toArray(), EntityMetadataCache.getDataEntityType(("bos_user")));
						DynamicObjectCollection appointor = subentry.getDynamicObjectCollection("appointor");
						DynamicObjectType appDT = appointor.getDynamicObjectType();
						for (DynamicObject user : users) {
							// Each loaded user is wrapped in a new multi-select row with pkid 0
							// and appended to the sub-entry's appointor collection.
							DynamicObject person = new DynamicObject(appDT);
							person.set("pkid", 0L);
							person.set("fbasedataid", user);
							appointor.add(person);
						}
						subentry.set("appointor", appointor);

					}
				}
			}
		}
		// 无传入参数时初始化默认数据
		else {
			// With no saved condition, every enabled task type flagged by checkboxissys gets a
			// row; unlike warnScopeChange, no project-task filter is applied here.
			QFilter enable = new QFilter("enable", "=", true);
			QFilter checkboxissys = new QFilter("checkboxissys", "=", true);
			DynamicObject[] taskTypes = BusinessDataServiceHelper.load(
					MetaDataUtil.getEntityId(getAppId(), "tasktype"),
					"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, group, "
							+ "description, plantypename, plantype, issysfield",
					new QFilter[]{enable, checkboxissys});


			// 初始化任务类型分录及预警内容分录
			Map<String, String> defaultData = getDefaultData();

			// 创建行数据
			for (DynamicObject type : taskTypes) {
				// 设置任务类型
				int row = this.getModel().createNewEntryRow("entryentity");
				// Default sub-entries get a warntype, a message, start and end info and both
				// person flags set to true; the day fields are left unset.
				this.getModel().setValue("tasktype", type.getPkValue(), row);
				// 获取子分录
				DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", row);
				DynamicObjectCollection subentryentity = entryentity.getDynamicObjectCollection("subentryentity");
				// 设置预警内容
				for (int i = 0; i < 4; i++) {
					DynamicObject subentry = subentryentity.get(i);
					subentry.set("warntype", String.valueOf(i + 1));
					// Index i pairs warntype i+1 with message i, so warntype "1" gets message0 and
					// warntype "4" gets message3.
					subentry.set("warnmsg", defaultData.get("message" + i));
					subentry.set("startinfo", String.valueOf(i + 1));
					subentry.set("endinfo", String.valueOf(i + 1));
					subentry.set("responsibleperson", true);
					subentry.set("cooperationperson", true);
				}

			}
		}
	}

	/**
	 * 默认预警内容
	 */
	protected Map<String, String> getDefaultData() {
		// Keys message0 to message3 line up with loop indexes 0 to 3 in every row-building method.
		HashMap<String, String> defaultData = new HashMap<String, String>();
		defaultData.put("message0",
				ResManager.loadKDString("任务即将开始，请注意。", "TaskWarnConditionPlugIn_11", "pccs-placs-formplugin", new Object[0]));
		defaultData.put("message1",
				ResManager.loadKDString("任务已进行到中期，请及时汇报。", "TaskWarnConditionPlugIn_12", "pccs-placs-formplugin", new Object[0]));
		defaultData.put("message2",
				ResManager.loadKDString("任务即将完成，请及时汇报。", "TaskWarnConditionPlugIn_13", "pccs-placs-formplugin", new Object[0]));
		defaultData.put("message3",
				ResManager.loadKDString("任务已逾期，请注意。", "TaskWarnConditionPlugIn_14", "pccs-placs-formplugin", new Object[0]));
		return defaultData;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the scope and the two day fields have handlers; other property changes do nothing
		// here.
		String propName = e.getProperty().getName();
		// 更新预警范围相关数据
		if (StringUtils.equals("warnscope", propName)) {
			warnScopeChange();
		} else if (StringUtils.equals("endday", propName)) {
			endDayChange(e);
		} else if (StringUtils.equals("startday", propName)) {
			startDayChange(e);
		}
	}

	/**
	 * 更新预警范围
	 */
	protected void warnScopeChange() {
		// 清空数据
		this.getModel().setValue("org", null);
		this.getModel().setValue("project", null);
		// Changing the scope drops all task type rows along with any org or project selection;
		// none of the user's per-type settings are kept.
		this.getModel().deleteEntryData("entryentity");

		// 重新设置
		String warnscope = (String) this.getModel().getValue("warnscope");

		// Both filters are passed to the load. For scope "2", only task types flagged
		// checkboxisprojecttask are added on top of the enabled and system conditions.
		QFilter filter = new QFilter("enable", "=", true);
		QFilter checkboxissys = new QFilter("checkboxissys", "=", true);
		if (StringUtils.equals("2", warnscope)) {
			filter.and(new QFilter("checkboxisprojecttask", "=", true));
		}
		DynamicObject[] taskTypes = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "tasktype"),
				"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, "
						+ "group, description, plantypename, plantype, issysfield",
				new QFilter[]{filter, checkboxissys});

		// 创建行数据
		for (DynamicObject type : taskTypes) {
			// 设置任务类型
			int row = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("tasktype", type.getPkValue(), row);
			// 获取子分录
			DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", row);
			DynamicObjectCollection subentryentity = entryentity.getDynamicObjectCollection("subentryentity");
			// 设置预警内容
			Map<String, String> defaultData = getDefaultData();
			for (int i = 0; i < 4; i++) {
				DynamicObject subentry = subentryentity.get(i);
				subentry.set("warntype", String.valueOf(i + 1));
				subentry.set("warnmsg", defaultData.get("message" + i));
				subentry.set("startinfo", String.valueOf(i + 1));
				subentry.set("endinfo", String.valueOf(i + 1));
				subentry.set("responsibleperson", true);
				subentry.set("cooperationperson", true);
			}
		}
		// 更新分录
		this.getView().updateView("subentryentity");
	}

	/**
	 * 预警开始时间字段变化
	 */
	protected void startDayChange(PropertyChangedArgs e) {
		// The first change-set entry gives the sub-entry row that was edited.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Integer startday = (Integer) this.getModel().getValue("startday", rowIndex);
		Integer endday = (Integer) this.getModel().getValue("endday", rowIndex);
		// Keeps startday no smaller than endday: with startday 3 and endday 5, startday is raised
		// to 5 and a tip is shown.
		if (startday < endday) {
			this.getModel().setValue("startday", endday, rowIndex);
			getView().showTipNotification(ResManager.loadKDString("预警开始前时间天数不能小于预警结束时间天数。",
					"TaskWarnConditionPlugIn_3", "pccs-placs-formplugin", new Object[0]));
		}

		this.getView().updateView("subentryentity");
	}

	/**
	 * 预警结束时间字段变化
	 */
	protected void endDayChange(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Integer startday = (Integer) this.getModel().getValue("startday", rowIndex);
		Integer endday = (Integer) this.getModel().getValue("endday", rowIndex);
		// Raises startday without a tip: with startday 2 and endday 7, startday becomes 7. If that
		// setValue reaches startDayChange, the two days are equal and no tip shows.
		if (endday > startday) {
			this.getModel().setValue("startday", endday, rowIndex);
		}

		this.getView().updateView("subentryentity");
	}

	/**
	 * 操作执行前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		// The "addentry" operation opens a task type picker; the chosen types are added later by
		// the close callback.
		if (StringUtils.equals("addentry", key)) {
			showTaskTypeList();
		}
	}

	/**
	 * 显示任务类型列表
	 */
	protected void showTaskTypeList() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm(
				MetaDataUtil.getEntityId(getAppId(), "tasktype"),
				true);
		// Task types already present in the entry are excluded from the picker through the "not
		// in" filter below.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		List<Object> objects = new ArrayList<>();
		for (DynamicObject entry : entryentity) {
			DynamicObject tasktype = entry.getDynamicObject("tasktype");
			if (tasktype != null) {
				objects.add(tasktype.getPkValue());
			}
		}
		QFilter filter = new QFilter("id", "not in", objects);

		// 如果是项目预警，过滤不是项目相关的任务
		String warnscope = (String) this.getModel().getValue("warnscope");
		// In project scope the picker lists project tasks plus the one type whose number is
		// ASSIGNTASK_S.
		if (StringUtils.equals("2", warnscope)) {
			QFilter isPro = new QFilter("checkboxisprojecttask", "=", true);
			isPro.or(new QFilter("number", "=", "ASSIGNTASK_S"));
			filter.and(isPro);
			parameter.getListFilterParameter().getQFilters().add(filter);
		}
		// The enable condition is joined onto the same filter in every scope.
		filter.and(new QFilter("enable", "=", true));

		parameter.getListFilterParameter().getQFilters().add(filter);
		// The "tasktypeclose" key is what closedCallBack matches before adding rows.
		parameter.setCloseCallBack(new CloseCallBack(this, "tasktypeclose"));

		getView().showForm(parameter);
	}

	/**
	 * 弹窗回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// A null return value, as when the picker closes with nothing returned, adds nothing.
		if (StringUtils.equals(actionId, "tasktypeclose") && closedCallBackEvent.getReturnData() != null) {
			addTaskType(closedCallBackEvent);
		}
	}

	/**
	 * 添加任务类型
	 */
	protected void addTaskType(ClosedCallBackEvent closedCallBackEvent) {
		// Each selected primary key becomes a new entry row with the same four default sub-entries
		// that warnScopeChange builds.
		ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		for (ListSelectedRow listSelectedRow : rows) {
			Object pk = listSelectedRow.getPrimaryKeyValue();

			int row = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("tasktype", pk, row);
			// 获取子分录
			DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", row);
			DynamicObjectCollection subentryentity = entryentity.getDynamicObjectCollection("subentryentity");
			// 设置预警内容
			Map<String, String> defaultData = getDefaultData();
			for (int i = 0; i < 4; i++) {
				DynamicObject subentry = subentryentity.get(i);
				subentry.set("warntype", String.valueOf(i + 1));
				subentry.set("warnmsg", defaultData.get("message" + i));
				subentry.set("startinfo", String.valueOf(i + 1));
				subentry.set("endinfo", String.valueOf(i + 1));
				subentry.set("responsibleperson", true);
				subentry.set("cooperationperson", true);
			}
		}
		// 更新分录
		this.getView().updateView("subentryentity");
	}
}
