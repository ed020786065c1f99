package kd.pccs.placs.formplugin;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {


	protected int getYoungerBrotherIndex(int row) {
		DynamicObject parentRowEntity = this.getModel().getEntryRowEntity("taskentity", row);
		String parentEntryId = String.valueOf(parentRowEntity.get("pid"));
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		if (!StringUtils.equalsIgnoreCase(parentEntryId, "0")) {
			int nextIndex = 0;
			int nextCount = 0;
			for (int i = row + 1; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = String.valueOf(rowEntity.get("pid"));
				if (StringUtils.equalsIgnoreCase(pid, parentEntryId)) {
					if (nextIndex != 0) {
						nextCount = i - nextIndex;
						break;
					}
					nextIndex = i;
				}
			}
			if (nextCount == 0) {
				nextCount = rowCount - nextIndex;
			}
			return row + nextCount;
		}
		int nextIndex = 0;
		int nextCount = 0;
		for (int i = row + 1; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			String pid = String.valueOf(rowEntity.get("pid"));
			if (StringUtils.equalsIgnoreCase(pid, "0")) {
				if (nextIndex != 0) {
					nextCount = i - nextIndex;
					break;
				}
				nextIndex = i;
			}
		}
		if (nextCount == 0) {
			nextCount = rowCount - nextIndex;
		}
		return row + nextCount;
	}

	protected int getParentRowIndex(int row) {
		DynamicObject currentRow = getModel().getEntryRowEntity("taskentity", row);
		long currentPid = currentRow.getLong("pid");
		boolean isImport = getModel().getValue("relationtask", row) != null;
		if (currentPid == 0 || isImport) {
			return 0;
		}
		for (int i = row - 1; i >= 0; i--) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			if (Long.parseLong(rowEntity.getPkValue().toString()) == currentPid) {
				return i;
			}
		}
		return 0;
	}

	// 上移
	protected void doMoveEntryUp(int[] selRows) {
		if (selRows == null || selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需移动的数据。", "DeptPlanBillPlugin_25", "pccs-placs-formplugin"));
			return;
		}
		boolean canMoveUp = TreeEntryUtils.isAllowMoveUp(this.getModel(), selRows, "taskentity");
		if (!canMoveUp) return;
		int parentIndex = getParentRowIndex(selRows[0]);
		int brotherIndex = getOlderBrotherIndex(selRows[0]);
		getPageCache().put("parentIndex", String.valueOf(parentIndex));
		getPageCache().put("brotherIndex", String.valueOf(brotherIndex));
	}


	protected int getOlderBrotherIndex(int row) {
		DynamicObject currentRow = this.getModel().getEntryRowEntity("taskentity", row);
		String currentPid = currentRow.getString("pid");
		// 兄长任务pid相同
		if (!StringUtils.equalsIgnoreCase(currentPid, "0")) {
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = rowEntity.getString("pid");
				if (StringUtils.equalsIgnoreCase(pid, currentPid)) return i;
			}
		} else {
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = rowEntity.getString("pid");
				if (StringUtils.equalsIgnoreCase(pid, "0")) return i;
			}
		}
		return 0;
	}

	// 降级
	protected void doDowngrade(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (selRows == null || selRows.length == 0) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。", "DeptPlanBillPlugin_106", "pccs-placs-formplugin"));
			return;
		}

		if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("降级任务只能选择一行。", "DeptPlanBillPlugin_107", "pccs-placs-formplugin"));
			return;
		}

		boolean isImport = isImportTask(selRows);
		if (isImport) {
			this.getView().showMessage(ResManager.loadKDStringExt("引入的任务不允许降级。", "DeptPlanBillPlugin_27", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPorject = isProjectTask(selRows);
		if (isPorject) {
			this.getView().showMessage(ResManager.loadKDStringExt("项目不为空，不允许降级。", "DeptPlanBillPlugin_108", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPercent = isPercentTask(selRows);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务或任务包含的子级任务的状态为已完成，不允许降级。", "DeptPlanBillPlugin_109", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		TreeEntryUtils.downgradeRow(getView(), getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "deptplan"), this.getAppId());
		int curIndex = selRows[0];
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", curIndex);
		if (row.getDate("taskstarttimetx") != null) {
			settingParentPlanTime("taskstarttimetx", curIndex);
		}
		if (row.getDate("taskendtimetx") != null) {
			settingParentPlanTime("taskendtimetx", curIndex);
		}
		grid.setCollapse(false);
		lockEntry();
	}

	protected boolean isPercentTask(int[] selRows) {
		for (int row : selRows) {
			if (isTaskPercentCompleted(row)) return true;
			int lastChildIndex = getLastChildIndex(row);
			for (int i = row + 1; i <= lastChildIndex; i++) {
				if (isTaskPercentCompleted(i)) return true;
			}
		}
		return false;
	}

	protected boolean isTaskPercentCompleted(int rowIndex) {
		BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", rowIndex);
		return percent.compareTo(BigDecimal.valueOf(100)) == 0;
	}

	protected int getLastChildIndex(int seq) {
		DynamicObject parentTask = this.getModel().getEntryRowEntity("taskentity", seq);
		int lastChildIndex = seq;
		Set<String> parentIdSet = new HashSet<>();
		parentIdSet.add(parentTask.getPkValue().toString());
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		for (int i = seq + 1; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			String curParentId = rowEntity.getString("pid");
			if (parentIdSet.contains(curParentId)) {
				parentIdSet.add(rowEntity.getPkValue().toString());
				lastChildIndex++;
			} else {
				break;
			}
		}
		return lastChildIndex;
	}

	protected boolean isProjectTask(int[] selRows) {
		for (int row : selRows) {
			if (null != this.getModel().getValue("taskprojecttx", row)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isImportTask(int[] selRows) {
		for (int row : selRows) {
			boolean isimport = this.getModel().getValue("relationtask", row) != null;
			if (isimport) {
				return true;
			}
		}
		return false;
	}

	// 升级
	protected void doUpgrade(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (selRows == null || selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。", "DeptPlanBillPlugin_110", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("升级任务不允许多选行。", "DeptPlanBillPlugin_80", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isImport = isImportTask(selRows);
		if (isImport) {
			this.getView().showMessage(ResManager.loadKDStringExt("引入的任务不允许升级。", "DeptPlanBillPlugin_81", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPorject = isProjectTask(selRows);
		if (isPorject) {
			this.getView().showMessage(ResManager.loadKDStringExt("项目不为空，不允许升级。", "DeptPlanBillPlugin_111", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPercent = isPercentTask(selRows);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务或任务包含的子级任务的状态为已完成，不允许升级。", "DeptPlanBillPlugin_112", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		int curIndex = selRows[0];
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		DynamicObject task = entries.get(curIndex);
		String parentPk = task.getString("pid");
		int parentIndex = curIndex - 1;
		for (int index = parentIndex; index >= 0; index--) {
			DynamicObject entry = entries.get(index);
			if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
				parentIndex = index;
				break;
			}
		}

		TreeEntryUtils.upgradeRow(getView(), getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "deptplan"), this.getAppId());
		settingTimeByChildren(parentIndex);
		grid.setCollapse(false);
		lockEntry();
	}

	protected void doViewTaskDetail(int[] selRows) {
		if (selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。", "DeptPlanBillPlugin_113", "pccs-placs-formplugin"));
			return;
		}
		if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。", "DeptPlanBillPlugin_114", "pccs-placs-formplugin"));
			return;
		}

		int rowIndex = selRows[0];
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
		DynamicObject task = entryEntity.get(rowIndex);
		Map<String, Object> paramMap = new HashMap<>(16);
		if (task != null) {
			boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
			if (!exists) {
				this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "DeptPlanBillPlugin_95", "pccs-placs-formplugin"));
				return;
			}
			paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
			paramMap.put("pkId", task.getPkValue().toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setAppId(this.getAppId());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	protected void openUpdateParameter(String operRation, int rowIndex) {
		if (((long) getModel().getDataEntity().get("id")) == 0) {
			return;
		}

		String id = getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
		Map<String, Object> map = new HashMap<>(16);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (null != org) {
			map.put("deptId", org.getPkValue().toString());
		}
		Object starttime = getModel().getValue("STARTTIME");
		if (null != starttime) {
			map.put("starttime", starttime);
		}
		Object endtime = getModel().getValue("ENDTIME");
		if (null != endtime) {
			map.put("endtime", endtime);
		}
		boolean isImport = getModel().getValue("relationtask", rowIndex) != null;
		map.put("isImport", isImport);

		DynamicObject plantype = (DynamicObject) getModel().getValue("belongplantype", rowIndex);
		if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAINPLAN.getValue())
				|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAJORPLAN.getValue())) {
			map.put("formId", MetaDataUtil.getEntityId(getAppId(), "deptprojecttasktk"));
		} else if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
			map.put("formId", MetaDataUtil.getEntityId(getAppId(), "depttask"));
		} else if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
			if (null != getModel().getValue("taskprojecttx", rowIndex)) {
				map.put("formId", MetaDataUtil.getEntityId(getAppId(), "task"));
			} else {
				map.put("formId", MetaDataUtil.getEntityId(getAppId(), "depttasktk"));
			}
		}
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.setAppId(this.getAppId());
		if (StringUtils.equals(operRation, "view")) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else if (StringUtils.equals(operRation, "edit")) {
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			if (null != map.get("formId") && StringUtils.equalsIgnoreCase(map.get("formId").toString(), MetaDataUtil.getEntityId(getAppId(), "depttasktk"))) {
				StyleCss css = new StyleCss();
				css.setHeight("610px");
				css.setWidth("1050px");
				parameter.getOpenStyle().setInlineStyleCss(css);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
			}
			parameter.setCloseCallBack(new CloseCallBack(this, "updateentry"));
		}

		boolean isPercent = isTaskPercentCompleted(rowIndex);
		if (isPercent) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		}
		((BillShowParameter) parameter).setPkId(id);
		this.getView().showForm(parameter);
	}


	protected String getUnsaveTips() {
		return ResManager.loadKDString("单据尚未保存，请先保存单据。", "DeptPlanBillPlugin_35", "pccs-placs-formplugin");
	}

	protected void newEntryText(BeforeDoOperationEventArgs args, TreeEntryGrid grid) {
		if (!checkNull()) {
			args.setCancel(true);
			return;
		}
		int index = getModel().createNewEntryRow("taskentity");
		createTaskAndSave(index, PlanTypeEnum.DEPTPLAN.getValue(), false, 0);
		grid.setCollapse(false);
	}
}
