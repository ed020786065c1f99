package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener{

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// 当前操作行索引
		int curRowIndex = valueSet[0].getRowIndex();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = null;
		if (null != org) {
			taskResDeptId = org.getPkValue();
		}
		String flag = this.getPageCache().get("isPropertyChanged");
		if (flag != null && Boolean.parseBoolean(flag)) {
			this.getPageCache().put("isPropertyChanged", "false");
			return;
		}
		// 是否导入任务标识
		boolean isImport = getModel().getValue("relationtask", curRowIndex) != null;
		if(StringUtils.equals(propertyName, "org")){
			//组织切换
			orgValueChange(valueSet[0]);
		}else if(StringUtils.equals(propertyName, "planningcycle")){
			//规划周期切换
			planningCycleChange(valueSet[0]);
		}else if(StringUtils.equals(propertyName, "timerange")){
			//- 切换时间范围
			timeRangeChange(valueSet[0]);
		}else if(StringUtils.equals(propertyName, "taskstarttimetx") && !isImport) {
			//开始时间
			taskStartTimetxChange(curRowIndex);
		}else if(StringUtils.equals(propertyName, "taskendtimetx") && !isImport){
			// 结束时间
			taskEndTimetxChange(curRowIndex, taskResDeptId);
		}else if(StringUtils.equals(propertyName, "taskmubiaotx")  && !isImport){
			//部门期望完成日期
			calCompTimeDeviation(curRowIndex,taskResDeptId);
		}else if(StringUtils.equals(propertyName, "taskjdgqtx") && !isImport){
			// 任务工期
			taskAbsolutetxChange(valueSet[0],curRowIndex);
		}else if(StringUtils.equals(propertyName, "respersontx")){
			//修改责任人，同步修改责任部门
			DynamicObject resPersontx = (DynamicObject) getModel().getValue("respersontx", curRowIndex);
			if (resPersontx == null){
				return;
			}
			DynamicObjectCollection cooPersontx = (DynamicObjectCollection) getModel().getValue("multicooperationperson", curRowIndex);
			//复合检验
			MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx, cooPersontx);
			long resDeptId = UserServiceHelper.getUserMainOrgId((Long)resPersontx.getPkValue());
			this.getModel().setValue("resdepttx", resDeptId, curRowIndex);
		}else if(StringUtils.equals(propertyName, "multicooperationperson")) {
			DynamicObject resPersontx = (DynamicObject) getModel().getValue("respersontx", curRowIndex);
			DynamicObjectCollection cooPersontx = (DynamicObjectCollection) getModel().getValue("multicooperationperson", curRowIndex);
			if (cooPersontx == null || cooPersontx.size() <= 0){
				return;
			}
			//复合检验
			MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx, cooPersontx);
			MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooPersontx, getModel(), curRowIndex);
		}else if(StringUtils.equals(propertyName, "transactiontype")) {
			//修改业务活动类型时判断成果是否应该删除
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
			Object trans =  getModel().getValue("transactiontype", entryCurrentRowIndex);
			boolean deleteEntry = true;
			if(null != trans) {
				DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
				for (DynamicObject tx : transactionType) {
					Long baseDataId = tx.getLong("fbasedataid_id");
					DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
					if(Objects.equals(TransactionTypeEnum.RESULT.getValue() ,txType.get("number"))) {
						deleteEntry = false;
					}
				}
			}
			if(deleteEntry) {
				getModel().deleteEntryData("taskresultdocentry");
			}
			setTransactionEntryEnable(entryCurrentRowIndex);
		}
	}
	/**绝对工期修改*/
	protected void  taskAbsolutetxChange(ChangeData changeData,int rowIndex) {
		BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
		BigDecimal newValue = (BigDecimal) changeData.getNewValue();
		//绝对工期不能为0和负数，后台程序根据开始时间和绝对工期计算出结束时间，结束时间=开始时间+绝对工期-1
		if(newValue.compareTo(BigDecimal.ONE)<0){
			this.getModel().setValue("taskjdgqtx", oldValue,rowIndex);
			this.getView().showTipNotification(ResManager.loadKDString("绝对工期需要大于0。", "DeptPlanBillPlugin_12", "pccs-placs-formplugin"));
		}
		//绝对工期
		calPlanTime("taskjdgqtx",rowIndex);
		//任务时间需与部门计划时间范围有交集
		boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
		if(!timeFlag) {
			String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
			this.getView().showErrorNotification(msg);
			this.getModel().setValue("taskendtimetx", null, rowIndex);
		}
	}
	
	 protected String getTimeNotMatchTips() {
		 return ResManager.loadKDString("“任务清单”第%s行：任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。",
				 		"DeptPlanBillPlugin_98", "pccs-placs-formplugin");
	 }
	 
	/** 判断任务时间是否在部门计划范围内--true代表在*/
	protected boolean isPlanTimeIncludeTaskTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("STARTTIME");
		Date planEndTime = (Date) this.getModel().getValue("ENDTIME");
		Date taskStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		Date taskEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		if(null != planStartTime && null != planEndTime && null!= taskStartTime && null != taskEndTime) {
			//开始时间和结束时间一样,两者在任务期间都是同一天
			if(taskStartTime.equals(planStartTime) && taskEndTime.equals(planEndTime)) {
				return true;
			}
			if(taskEndTime.before(planStartTime) || taskStartTime.after(planEndTime)) {
				//不在同一个时间内，开始时间晚于结束时间，或者结束时间早于计划开始时间，均返回false
				return false;
			}
		}else if(null == planStartTime || null == planEndTime || null== taskStartTime || null == taskEndTime) {
			return true;
		}
		return true;
	}
	
	/** 计算计划时间 */
	protected void calPlanTime(String changeField,int rowIndex) {
		switch (changeField) {
			case "taskjdgqtx":
				taskAbsoluteTime(rowIndex);
				break;
			case "taskendtimetx":
				settingParentPlanTime("taskendtimetx", rowIndex);
				taskEndTime(rowIndex);
				break;
			case "taskstarttimetx":
				settingParentPlanTime("taskstarttimetx", rowIndex);
				taskStartTime(rowIndex);
				break;
			default:
				break;
		}
	}

	/** 任务开始时间 */
	protected void taskStartTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = org.getPkValue();
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if (null != absoluteDuration && BigDecimal.ZERO.compareTo(absoluteDuration) == 0) {
			//绝对工期--为0
			if (null != planEndTime) {
				//计算绝对工期 根据组织责任部门 解析工作日历 
				try {
					BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime,this.getAppId());
					if(null != project){
						newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),planStartTime, planEndTime,this.getAppId());
					}
					this.getModel().setValue("taskjdgqtx", newAbsoluteDuration, rowIndex);
				} catch (KDBizException e) {
					this.getView().showTipNotification(e.getMessage());
				}
				this.getView().updateView("taskjdgqtx", rowIndex);
			}
		} else if(null != absoluteDuration && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
			//计算结束时间
			try {
				Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				if(null != project){
					newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				}
				this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			calCompTimeDeviation(rowIndex, taskResDeptId);
			this.getView().updateView("taskendtimetx", rowIndex);
			deptFenjie("taskendtimetx",rowIndex);
		}
	}

	/** 任务结束时间 */
	protected void taskEndTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = org.getPkValue();
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if (null != planStartTime) {
			//计算工期
			try {
				BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime,this.getAppId());
				if(null != project){
					newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),planStartTime, planEndTime,this.getAppId());
				}
				this.getModel().setValue("taskjdgqtx", newAbsoluteDuration, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			this.getView().updateView("taskjdgqtx", rowIndex);
		} else if(null != absoluteDuration && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
			//计算开始时间
			try {
				Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(),this.getAppId());
				if(null != project){
					newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime, -absoluteDuration.intValue(),this.getAppId());
				}
				this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			this.getView().updateView("taskstarttimetx",rowIndex);
			deptFenjie("taskstarttimetx",rowIndex);
		}
	}
	
	/** 任务绝对工期 */
	protected void taskAbsoluteTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = org.getPkValue();
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if(null != planStartTime) {
			try {
				//计算结束时间
				Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				if(null != project){
					newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				}
				this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
				//工期重置为1
				this.getModel().setValue("taskjdgqtx", 1, rowIndex);
			}
			//计算偏差
			calCompTimeDeviation(rowIndex,taskResDeptId);
			/*
			 * 结束初始化状态
			 */
			this.getModel().endInit();
			this.getView().updateView("taskendtimetx", rowIndex);
			deptFenjie("taskendtimetx", rowIndex);
		} else if(null != planEndTime) {
			//只有结束时间
			/*
			 * 开始初始化状态---修改值不触发值改变事件
			 */
			this.getModel().beginInit();
			try {
				Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(),this.getAppId());
				if(null != project){
					newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime, -absoluteDuration.intValue(),this.getAppId());
				}
				this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			this.getView().updateView("taskstarttimetx",rowIndex);
			deptFenjie("taskstarttimetx",rowIndex);
		}
	}
	
	/** 部门分解计划：任务不能超出所属任务的时间范围 */
	protected void deptFenjie(String changeField,int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject plantype = (DynamicObject)getModel().getValue("belongplantype",rowIndex);
		long pid = getModel().getEntryRowEntity("taskentity",rowIndex).getLong("pid");
		switch (changeField) {
		case "taskstarttimetx":
			//修改开始时间——要与上级任务开始时间对比
			if(null != planStartTime && pid != 0 && null!=plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"),PlanTypeEnum.DEPTFENJIEPLAN.getValue())){
				Date parentStart = (Date)getModel().getValue("taskstarttimetx",rowIndex-1);
				if(null == parentStart){
					this.getModel().beginInit();
					this.getModel().setValue("taskstarttimetx", null, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskstarttimetx",rowIndex);
					String msg = String.format(ResManager.loadKDStringExt("请填写“任务清单”第%s行：“开始时间”。", "DeptPlanBillPlugin_99", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
					break;
				}
				//比较天数
				if(DateUtil.compareByDay(planStartTime, parentStart) < 0 ){
					String msg = String.format(ResManager.loadKDStringExt("“任务清单”第%s行：任务开始时间早于上级任务的开始时间。", "DeptPlanBillPlugin_100", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
				}
			}
			break;
		case "taskendtimetx":
			//修改结束时间——要与上级任务结束时间对比
			if(null != planEndTime && pid != 0 && null !=plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"),PlanTypeEnum.DEPTFENJIEPLAN.getValue())){
				Date parentEnd = (Date)getModel().getValue("taskendtimetx",rowIndex-1);
				if(null == parentEnd){
					this.getModel().beginInit();
					this.getModel().setValue("taskendtimetx", null, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskendtimetx",rowIndex);
					String msg = String.format(ResManager.loadKDStringExt("请填写“任务清单”第%s行：“结束时间”。", "DeptPlanBillPlugin_101", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
					break;
				}
				if(DateUtil.compareByDay(planEndTime, parentEnd) > 0 ){
					String msg = String.format(ResManager.loadKDStringExt("“任务清单”第%s行：任务结束时间晚于任务结束时间。", "DeptPlanBillPlugin_102", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 计算部门期望完成时间的偏差
	 * <br/> 注：传入 任务责任部门用来解析日历
	 */
	protected void calCompTimeDeviation(int rowIndex,Object taskResDeptId) {
		Date aimFinishTime = (Date)this.getModel().getValue("taskmubiaotx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if(aimFinishTime != null && planEndTime !=null){
			try {
				BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planEndTime, aimFinishTime,this.getAppId());
				if(null != project){
					days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime,this.getAppId());
				}
				days= days.subtract(BigDecimal.ONE);
				// 偏差=期望完成时间-计划结束时间
				this.getModel().setValue("tasktimepctx", days, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			//超过部门计划结束时间的标红
			settingParentPlanTime("taskmubiaotx",rowIndex);
			this.getView().updateView("tasktimepctx",rowIndex);
			settingEntryFieldTextColor("taskentity","tasktimepctx",rowIndex);
		}
	}
	
}
