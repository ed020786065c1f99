/*
 * Lets a user view and edit the default, non-project work calendar one year at a time, using the
 * WorkCalendar control "workcalendarap". A year is loaded through ProjWorkCalendarLoadService, and
 * the model fields "year", "id", "startvaliddate" and "endvaliddate" carry state between the
 * navigation, marking and copy steps. Pressing next year on a year with no calendar asks for
 * confirmation, then extends the current record to December of that year with copied marks or
 * weekday rules. Clicking dates opens a modal; its return string is parsed, checked against today
 * and the validity range, and merged into the mark records.
 */
package kd.pccs.placs.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.TimeUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * 功能说明： <br/>
 * 工作日历设置插件类
 */
public class ProjDefaultCalendarEditPlugin extends AbstractPlacsFormPlugin implements IConfirmCallBack {

/**********************************************
* 类成员变量
**********************************************/
	private final static Log logger = LogFactory.getLog(ProjDefaultCalendarEditPlugin.class);
	
	/** 是否复制上一年日历 回调标志 */
	private static final String IS_COPY_LASTYEAR_CALLBACK = "isCopyLastyearCallBack";
	
	/**
	 * Parses and formats the "yyyy-MM-dd" strings used by the control's date lists, the mark-map
	 * keys and the entry comparisons, so all of them must keep this exact pattern.
	 */
	private final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
/**********************************************
* 插件初始化
**********************************************/
	@Override
	public void initialize() {
		// These buttons report to click, which tells them apart by the prefix of their lower-cased
		// key.
		addClickListeners("setworkcalendar","preyear","nextyear");
		WorkCalendar workCalendar = (WorkCalendar)this.getView().getControl("workcalendarap");
		workCalendar.addClickListener(this);
		// Past days stay clickable in the control, so click and markDateValidate reject dates
		// before today themselves.
		workCalendar.setPassDayLocked(false);
	};
/**********************************************
* 表头赋值
**********************************************/
	@Override
    public void afterBindData(EventObject e) {
		Object value = this.getModel().getValue("year");
		// A blank year would make the Integer.parseInt calls in click and confirmCallBack fail, so
		// it falls back to the system year.
		if(value == null || String.valueOf(this.getModel().getDataEntity().get("year")).trim().length() == 0){
			this.setCurYear(Calendar.getInstance().get(Calendar.YEAR));
		}
		
		// The calendar shown is always the system's current year, whatever the model's year holds.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		this.loadWorkCalendarForDefault(year);
    }

	@Override
    public void click(EventObject evt) {
		Control c = (Control)evt.getSource();
		int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
		if(c.getKey().toLowerCase().startsWith("preyear")){
			// A true result means a tip was shown and the year did not change, so handling stops
			// here.
			if(this.clickPreYear(year)) return;
		}
		else if(c.getKey().toLowerCase().startsWith("nextyear")){
			this.clickNextYear(year);
		}
		
		final WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
		// Only a click on the calendar itself opens the edit dialog; after the button branches c
		// is the button, so this test fails.
		if (workCalendar.equals(c)) {
			// Midnight today is the cutoff, so selecting today is allowed and anything earlier is
			// not.
			Calendar curDatefor = Calendar.getInstance();
			curDatefor.set(curDatefor.get(Calendar.YEAR), curDatefor.get(Calendar.MONTH), curDatefor.get(Calendar.DATE), 0, 0, 0);
			curDatefor.set(Calendar.MILLISECOND, 0);
			Date time = curDatefor.getTime();
			List<String> dateList = workCalendar.getDateList();
			for (String date : dateList) {
				try {
					Date parse = SDF.parse(date);
					if (parse.before(time)) {
						this.getView().showMessage(ResManager.loadKDStringExt("无法设置早于当前日期的日期。", "ProjDefaultCalendarEditPlugin_11", "pccs-placs-formplugin", new Object[0]),"", MessageTypes.Default);
						return;
					}
				} catch (ParseException e) {
					// A date that cannot be parsed is logged and skipped rather than blocking the
					// dialog.
					logger.error(e);
				}
			}
			Map<String, Object> params = new HashMap<String, Object>();
			// The action id "closesetcalendartip" ties the modal's result back to closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this,"closesetcalendartip");
			FormShowParameter param = new FormShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "changecalendartips"));
			param.setCloseCallBack(closeCallBack);
			params.put("dateList", workCalendar.getDateList());
			params.put("dateType", workCalendar.getDateType());
			param.setCustomParams(params);
			getView().showForm(param);
		}
	}
	
	
	
	/** 点击下一年按钮 */
	protected void clickNextYear(int year){
		// The model year stays unchanged until the copy is confirmed, so confirmCallBack can
		// recompute nextyear as year + 1.
		int nextyear = year + 1;
		Object curId = this.getModel().getValue("id");
		boolean success = this.loadWorkCalendarForDefault(nextyear);
		if (!success && !StringUtils.isBlank(curId)) {
			// 如果不存在下一年的日历，询问是否复制当前年日历
			this.getModel().setValue("id",curId);
			this.getView().showConfirm(String.format(ResManager.loadKDString("%s年工作日历不存在，是否复制上一年工作日历？", "ProjDefaultCalendarEditPlugin_12", "pccs-placs-formplugin", new Object[0]), nextyear),MessageBoxOptions.YesNo,new ConfirmCallBackListener(IS_COPY_LASTYEAR_CALLBACK,this));
		}else{
			// This branch also runs when the load failed and no current id exists; then only the
			// model year and label advance.
			this.setCurYear(nextyear);
		}
	}
	
	/** 点击上一年按钮 */
	protected boolean clickPreYear(int year){
		int lastyear = year - 1;
		Object curId = this.getModel().getValue("id");
		// A failed load clears "id", which is why the tip branch below restores it.
		boolean success = this.loadWorkCalendarForDefault(lastyear);
		if (success) {
			this.setCurYear(lastyear);
		}else{
			// 所选年份不晚于今年时，必须存在上一年的日历，否则提示无上一年日历信息
			if(year <= Calendar.getInstance().get(Calendar.YEAR)){
				this.getModel().setValue("id",curId);
				String msg = String.format(ResManager.loadKDString("未设置%s年的工作日历。", "ProjDefaultCalendarEditPlugin_13", "pccs-placs-formplugin", new Object[0]),year - 1);
				this.getView().showTipNotification(msg);
				return true;
			}
			// The empty-calendar branch falls through to return false, so click continues
			// normally.
			this.loadEmptyWorkCalendar(lastyear);
		}
		return false;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if("closesetcalendartip".equals(actionId)){
			if(closedCallBackEvent.getReturnData() != null){
				WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
				// The return string has the shape P["d1","d2"]T: text before [" is the priority,
				// the quoted list holds the dates, and text after "] is the date type.
				String priority = closedCallBackEvent.getReturnData().toString().split("\\[\"")[0];
				String aftersplit = closedCallBackEvent.getReturnData().toString().split("\\[\"")[1];
				String date = aftersplit.split("\"\\]")[0];
				String dateType = aftersplit.split("\"\\]")[1];
				ArrayList<String> arrayList = new ArrayList<>();
				// Splitting on "," between the quotes yields the bare date strings, for example d1
				// and d2 from the shape above.
				arrayList.addAll(Arrays.asList(date.split("\",\"")));
				workCalendar.setDateList(arrayList);
				workCalendar.setDateType(dateType);
				this.markWorkCalendar(workCalendar);
				// The priority must be an integer string, or parseInt throws before the task times
				// are updated.
				TaskUtil.updateTimeWhenDefaultCalChange(Integer.parseInt(priority), this.getAppId());
			}
		}
	}
	
	/** 使用弹出框返回的对话结果，根据不同的回调函数执行不同的操作 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
		// 是否复制上一年日历 回调函数
		if(IS_COPY_LASTYEAR_CALLBACK.equalsIgnoreCase(callBackId)){
			// No and any other answer leave the year and the restored id untouched.
			int nextyear = year + 1;
			// 如果选择是，复制上一年日历
			if(mbce.getResult().equals(MessageBoxResult.Yes)){
				// 生成下一年工作日历表
				this.generateNextYearEntry(nextyear);
				this.setCurYear(nextyear);
			}
		}
	}
	
	/** 
	 * 从上一年复制日历数据
	 * 
	 * @param nextyear
	 */
	protected void generateNextYearEntry(int nextyear){
		// 上一年日历
		Object id = this.getModel().getValue("id");
		MainEntityType type = EntityMetadataCache.getDataEntityType(MetaDataUtil.getEntityId(this.getAppId(),"projworkcalendarset"));
		// Loads the record whose id clickNextYear restored; the code assumes it exists, since
		// element 0 is read without a check.
		DynamicObject[] curWorkCalendarArr = BusinessDataServiceHelper.load(new Object[]{id}, type);
		DynamicObject curWorkCalendar = curWorkCalendarArr[0];
		// 更新上一年日历终止年份
		curWorkCalendar.set("expiringyearto",nextyear);
		// The record's expiry becomes December of the new year, and it is saved even when there
		// are no entries to extend.
		int month = 12;
		curWorkCalendar.set("expiringmonthto",month);
		DynamicObjectCollection dateentry = curWorkCalendar.getDynamicObjectCollection("dateentry");
		// 开始日期
		if(dateentry != null && dateentry.size() > 0){
			// The last entry is taken as the calendar's final day, so entries must be in date
			// order.
			int seq = dateentry.size();
			// 上一年最后一天
			DynamicObject lastObj = dateentry.get(seq-1);
			Date lastWorkDate = lastObj.getDate("workdate");
			Calendar smallDate = Calendar.getInstance();
			smallDate.setTime(lastWorkDate);
			// 加一天，即为下年开始第一天
			smallDate.add(Calendar.DATE, 1);
			// 下年最后一天
			Calendar bigDate = Calendar.getInstance();
			// The day is set to 1 first so getActualMaximum reads December's length; the time then
			// becomes 00:00:00 on the last day.
			bigDate.set(nextyear, month - 1, 1, 0, 0, 0);
			bigDate.set(nextyear,month - 1,bigDate.getActualMaximum(Calendar.DATE),0,0,0);
			// 下一年日历所含天数
			int days = TimeUtils.daysBetween(smallDate, bigDate);
			// 生成下年日历数据
			this.genCurWorkCalendarEntity(curWorkCalendar, dateentry, days, seq+1, smallDate);
		}
		SaveServiceHelper.save(new DynamicObject[]{curWorkCalendar});
	}
	
	/** 
	 * 生成工作日历分录
	 * 
	 * @param curWorkCalendar
	 * @param dateentry
	 * @param days
	 * @param seq
	 * @param smallDate
	 */
	protected void genCurWorkCalendarEntity(DynamicObject curWorkCalendar, DynamicObjectCollection dateentry, int days, int seq, Calendar smallDate){
		Object[] isRestDay = this.getRestDays(curWorkCalendar);
		Object[] isHalfWorkDay = this.getHalfWorkDays(curWorkCalendar);
		// The source year is one before the first generated day's year, for example the year just
		// ending when generation starts on 1 January.
		int year = smallDate.get(Calendar.YEAR) - 1;
		// 处理当年多出的天数，即下年1月1日所在周，只展示下年1月1日之后的日期和休息信息
		int nextYear = year + 1;
		Calendar nextYearCal = Calendar.getInstance();
		nextYearCal.set(Calendar.YEAR, nextYear);
		// 365 or 366, depending on whether nextYear is a leap year.
		int nextYearDays = nextYearCal.getActualMaximum(Calendar.DAY_OF_YEAR);
		// Rows before this index belong to days ahead of nextYear; for example, with 368 days and
		// a 366-day year, rows 0 and 1 go only into the entry and rows 2 to 367 also go to the
		// control.
		int newxYearStart = days - nextYearDays;
		// 获取指定时间范围内的所有标注日历
		String dateFrom = year + "-01-01";
		String dateTo = year + "-12-31";
		// Marks are read only for the source year; they are keyed by "yyyy-MM-dd".
		Map<String, Object> markDateMap = ProjWorkCalendarLoadService.getMarkDateMapForDefaultNoProjId(dateFrom,dateTo,this.getAppId());
		Calendar curCal = Calendar.getInstance();
		List<String> dateList = new ArrayList<String>(markDateMap.size());
		List<Map<String, String>> workDataList = new ArrayList<Map<String, String>>();
		for(int i = 0; i < days; i++){
			DynamicObject row = new DynamicObject(dateentry.getDynamicObjectType());
			row.set("seq", i + seq);
			Date workDate = smallDate.getTime();
			String workDateStr = SDF.format(workDate);
			row.set("workdate",workDate);
			// 判断是否标注日历
			curCal.setTime(workDate);
			// Moving the day into the source year copies marks by month and day, so a mark on the
			// source year's March 5 applies to the new March 5.
			curCal.set(Calendar.YEAR, year);
			String workDateKey = SDF.format(curCal.getTime());
			Object dateTypeObj = markDateMap.get(workDateKey);
			if(dateTypeObj != null){
				String dateType = String.valueOf(dateTypeObj);
				row.set("datetype",dateType);
				dateList.add(workDateStr);
				// Each copied mark is written through a one-date list, which means one mark-record
				// query and update per marked day; the list is cleared for the next hit.
				this.recordMarkWorkCalendar(dateList, dateType);
				dateList.clear();
			}else{
				// 具体某一天的周几，1：表示星期日，2：表示星期一，…，7：表示星期六，将其转换为smalldate变量中的wekeday值，，其中0：星期日，1：星期一，…，6：星期六
				int curDate = smallDate.get(Calendar.DAY_OF_WEEK) - 1;
				// 是否休息日
				if((Boolean)isRestDay[curDate]){
					// 4：休息日
					dateTypeObj = "4";
				}else{
					// 是否半工作日
					if((Boolean)isHalfWorkDay[curDate]){
						// 2：半工作日
						dateTypeObj = "2";
					}else{
						// 1：工作日
						dateTypeObj = "1";
					}
				}
				// A rest flag wins over a half-day flag; the flags must be non-null Booleans,
				// since the casts unbox them.
				row.set("datetype",dateTypeObj);
			}
			dateentry.add(row);
			// smallDate，下一天
			smallDate.add(Calendar.DATE, 1);
			
			if(i >= newxYearStart){
				Map<String,String> data = new HashMap<String,String>();
				data.put("workDate",workDateStr);
				data.put("dateType",(dateTypeObj == null ? "1" : dateTypeObj.toString()));
				workDataList.add(data);
			}
		}
		// 将下一年部分初始化数据赋值给日历控件，展示
		WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
		workCalendar.setYear(nextYear);
		workCalendar.setWorkDataList(workDataList);
		// Only the rows from newxYearStart on are displayed, under nextYear.
		workCalendar.setData();
	}

	/** 
	 * 获取该工作日历周日~周六是否为休息日
	 * 
	 * @param obj
	 * @return
	 */
	protected Object[] getRestDays(DynamicObject obj){
		// Sunday comes first so the index DAY_OF_WEEK - 1 used in genCurWorkCalendarEntity picks
		// the right flag.
		Object[] isRestDay = 
				{obj.get("issunrest"),
				 obj.get("ismonrest"),
				 obj.get("istuerest"),
				 obj.get("iswedrest"),
				 obj.get("isthurest"),
				 obj.get("isfrirest"),
				 obj.get("issatrest")};
		return isRestDay;
	}
	
	/** 
	 * 获取该工作日历周日~周六是否为半工作日
	 * 
	 * @param obj
	 * @return
	 */
	protected Object[] getHalfWorkDays(DynamicObject obj){
		// Same Sunday-first order as getRestDays, so both arrays share one weekday index.
		Object[] isHalfWorkDay = 
				{obj.get("ishalfsunrest"),
				 obj.get("ishalfmonrest"),
				 obj.get("ishalftuerest"),
				 obj.get("ishalfwedrest"),
				 obj.get("ishalfthurest"),
				 obj.get("ishalffrirest"),
				 obj.get("ishalfsatrest")};
		return isHalfWorkDay;
	}
	
	/** 
	 * 设置当前年
	 * 
	 * @param year
	 */
	protected void setCurYear(int year){
		// The model year and the "yearshow" label are updated together; click and confirmCallBack
		// read the year back from the model.
		this.getModel().setValue("year", year);
		Label label = (Label)this.getControl("yearshow");
		label.setText(String.valueOf(year));
	}
	
	/**********************************************
	* 加载默认组织的工作日历
	**********************************************/
	protected boolean loadWorkCalendarForDefault(int year){
		boolean isLoaded = false;

		// Passed empty to the load service; the record id is read from it after the call.
		Map<String,String> orgMap = new HashMap<String,String>();
		String dateFrom = year + "-01-01";
		String dateTo = year + "-12-31";
		List<Map<String,String>> workDataList = ProjWorkCalendarLoadService.loadWorkCalendarForDefualt(orgMap,dateFrom,dateTo,this.getAppId());
		if(workDataList != null && workDataList.size() > 0){
			isLoaded = true;
			// The validity range comes from the first and last returned workDate values, so it
			// assumes the list is in date order.
			this.getModel().setValue("id",orgMap.get("id"));
			this.getModel().setValue("startvaliddate",workDataList.get(0).get("workDate"));
			this.getModel().setValue("endvaliddate",workDataList.get(workDataList.size() - 1).get("workDate"));
			
			WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
			workCalendar.setYear(year);
			workCalendar.setWorkDataList(workDataList);
			workCalendar.setData();
		}else{
			// An empty id marks a missing calendar; callers that need the previous record put its
			// id back.
			this.getModel().setValue("id","");
		}
		return isLoaded;
	}
	
	/**********************************************
	* 加载空工作日历
	**********************************************/
	protected void loadEmptyWorkCalendar(int year){
		this.setCurYear(year);
		WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
		// The control gets the year and is refreshed without new work data.
		workCalendar.setYear(year);
		workCalendar.setData();
	}
	
	/** 标灰工作日历 */
	protected void markWorkCalendar(WorkCalendar workCalendar){
		List<String> dateList = workCalendar.getDateList();
		// Invalid selections stop here, before any record is written or the control is updated.
		boolean isSucess = this.markDateValidate(dateList);
		if(!isSucess) return;
		String dateType = workCalendar.getDateType();
		this.recordMarkWorkCalendar(dateList, dateType);
		
		// The control display is updated only after the records are written.
		workCalendar.setDateTypeCallBack(dateList, dateType);
	}
	
	/**********************************************
	* 校验日历有效期
	**********************************************/
	protected boolean markDateValidate(List<String> dateList){
		// Only the first and last dates are checked, so the list is assumed to be ascending and
		// contiguous enough for the ends to bound it.
		if(dateList == null || dateList.size() == 0) return false;
		boolean isSucess = true;
		String startDateStr = dateList.get(0);
		Calendar today = Calendar.getInstance();
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
		today.set(Calendar.MILLISECOND, 0);
		try {
			Date startDate = SDF.parse(startDateStr);
			// 不能标注当前日期之前的日期
			if(today.getTime().getTime() > startDate.getTime()){
				this.getView().showTipNotification(ResManager.loadKDString("无法标注当前日期之前的日历。","ProjDefaultCalendarEditPlugin_14", "pccs-placs-formplugin", new Object[0]));
				isSucess = false;
				return isSucess;
			}
			String endDateStr = dateList.get(dateList.size() - 1);
			Date endDate = SDF.parse(endDateStr);
			
			Date startvaliddate = (Date) this.getModel().getValue("startvaliddate");
			Date endvaliddate = (Date) this.getModel().getValue("endvaliddate");
			if(startvaliddate == null || endvaliddate == null){
				this.getView().showTipNotification(ResManager.loadKDString("获取当前组织工作日历的有效期间失败，请重新保存工作日历。","ProjDefaultCalendarEditPlugin_4", "pccs-placs-formplugin", new Object[0]));
				isSucess = false;
				return isSucess;
			}
			
			// The whole span must lie inside the validity range; for example, a last date one day
			// past endvaliddate is rejected.
			if(startvaliddate.getTime() > startDate.getTime() || endvaliddate.getTime() < endDate.getTime()){
				this.getView().showTipNotification(ResManager.loadKDString("当前组织设置的有效期间之外的日历无法标注。","ProjDefaultCalendarEditPlugin_15", "pccs-placs-formplugin", new Object[0]));
				isSucess = false;
				return isSucess;
			}
		} catch (Exception e) {
			isSucess = false;
			return isSucess;
		}
		return isSucess;
	}
	
	/**********************************************
	* 记录标灰日历（默认日历）
	**********************************************/
	protected void recordMarkWorkCalendar(List<String> dateList, String dateType){
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter("version","=","default");
		// Matches the "version" and "isindividuation" values that genEntityCommon and the insert
		// branch write, so a newly created record is found next time.
		filters[1] = new QFilter("isindividuation","=",'1');
		
		ORM orm = ORM.create();
		List<DynamicObject> workCalendarObjs = new ArrayList<DynamicObject>(10);
		DynamicObjectCollection workCalendarDb = orm.query(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"), "id, dateentry.*", filters);
		if(workCalendarDb == null || workCalendarDb.isEmpty()){	// 还未维护工作日历，创建一条新的工作日历
			DynamicObject obj = orm.newDynamicObject(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"));
			String smallDateStr = dateList.get(0);
			Date smallDate = new Date();
			try {
				// If the first date cannot be parsed, the current time is used as the start.
				smallDate = SDF.parse(smallDateStr);
			} catch (ParseException e) {
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(smallDate);
			// 是否启用个性化设置
			obj.set("isindividuation", '1');
			this.genEntityCommon(obj,"");
			// The record is saved before its rows are added, and the rows are then written with a
			// second save of the returned objects.
			DynamicObject[] insertedObjs = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[]{obj});
			
			for(DynamicObject newObj : insertedObjs){
				DynamicObjectCollection dateentry = newObj.getDynamicObjectCollection("dateentry");
				// Rows are generated as consecutive days from the first date, one per list entry,
				// not from the listed dates themselves.
				this.genMarkWorkCalendarEntity(newObj, dateentry, dateList.size(), dateType, cal);
				SaveServiceHelper.save(new DynamicObject[]{newObj});
			}
		}else{
			MainEntityType met = EntityMetadataCache.getDataEntityType(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"));
			EntryProp entryProp = (EntryProp) met.getProperty("dateentry");
			EntryType entryType = (EntryType) entryProp.getItemType();
			for(DynamicObject obj : workCalendarDb){
				DynamicObjectCollection dateentry = obj.getDynamicObjectCollection("dateentry");
				if(dateentry == null) continue;
				// Rows are renumbered from 1 because removeDuplicateMarkRecord empties the entry
				// and returns every row to re-add.
				int index = 1;
				List<Map<String, Object>> recordDateList = this.removeDuplicateMarkRecord(dateentry, dateList, dateType);
				for(Map<String, Object> dateMap : recordDateList){
					DynamicObject newObj = new DynamicObject(entryType,null);
					newObj.set("seq", (index++));
					newObj.set("workdate",dateMap.get("workdate"));
					newObj.set("datetype",dateMap.get("datetype"));
					dateentry.add(newObj);
				}
				workCalendarObjs.add(obj);
			}
			// All matching records are written in one update call.
			orm.update(workCalendarObjs);
		}
	}
	
	/** 
	 * 生成工作日历实体通用数据，不包含工作日历分录
	 * 
	 * @param obj
	 */
	protected void genEntityCommon(DynamicObject obj, String orgId){
		// Request-context org and user fill the audit fields; creator and modifier share one
		// timestamp.
		obj.set("createorg",RequestContext.get().getOrgId());
		obj.set("enable", "1");
		obj.set("status", "A");
		obj.set("creator",RequestContext.get().getUserId());
		Date date = new Date();
		obj.set("createtime",date);
		obj.set("modifier",RequestContext.get().getUserId());
		obj.set("modifytime",date);
		obj.set("minofendtimepm", 0);
		obj.set("hourofendtimepm", 0);
		obj.set("minofbegintimepm", 0);
		obj.set("hourofbegintimepm", 0);
		obj.set("minofendtimeam", 0);
		obj.set("hourofendtimeam", 0);
		obj.set("minofbegintimeam", 0);
		obj.set("hourofbegintimeam", 0);
		// "default" is the version that recordMarkWorkCalendar filters on.
		obj.set("version", "default");
	}
	
	/**
	 * Adds days rows of one type for consecutive days from smallDate, each with seq 0, and
	 * advances the caller's Calendar past the last day.
	 */
	protected void genMarkWorkCalendarEntity(DynamicObject curWorkCalendar, DynamicObjectCollection dateentry, int days, String dateType, Calendar smallDate){
		for(int i = 0; i < days; i++){
			DynamicObject row = new DynamicObject(dateentry.getDynamicObjectType());
			row.set("seq", 0);
			row.set("workdate",smallDate.getTime());
			row.set("datetype",dateType);
			dateentry.add(row);
			
			// smallDate，下一天
			smallDate.add(Calendar.DATE, 1);
		}
	}
	
	/** 
	 * 去除重复的标灰数据（当标灰日历与工作日历配置相同时，需要去掉对应日期的标灰记录）
	 * 也有可能当存在同一个日期多条日历标灰信息时，需要去重（取最新的标灰日历信息）
	 * 
	 * @param dateentry
	 * @param dateList
	 * @param dateType
	 */
	protected List<Map<String, Object>> removeDuplicateMarkRecord(DynamicObjectCollection dateentry, List<String> dateList, String dateType){
		int oldCount = 0;
		if(dateentry != null) oldCount = dateentry.size();
		int newDateCount = dateList.size();
		List<Map<String, Object>> recordDateList = new ArrayList<Map<String, Object>>(oldCount + newDateCount);
		Map<String,String> newDateMap = new HashMap<String,String>(newDateCount);
		try{
			for(String date : dateList){
				Map<String, Object> oldDateMap = new HashMap<String, Object>(2);
				// New dates come first in the result, each with the new type; a parse failure
				// stops adding further dates silently.
				oldDateMap.put("datetype", dateType);
				oldDateMap.put("workdate", SDF.parse(date));
				recordDateList.add(oldDateMap);
				newDateMap.put(date, dateType);
			}
		}catch(ParseException e){
			
		}
		// 处理原有日历信息（倒序移除，避免数组越界）
		if(dateentry != null){
			for(int i = (oldCount - 1); i >= 0; i--){
				DynamicObject newObj = dateentry.get(i);
				// An existing row is kept only if its date is not among the new ones, so a new
				// mark replaces an older mark on the same day; this depends on dateList using the
				// SDF pattern.
				if(newDateMap.get(SDF.format(newObj.getDate("workdate"))) == null){
					Map<String, Object> oldDateMap = new HashMap<String, Object>(2);
					oldDateMap.put("workdate", newObj.getDate("workdate"));
					oldDateMap.put("datetype", newObj.get("datetype"));
					recordDateList.add(oldDateMap);
				}
				// Every existing row is removed, kept or not, so the returned list is the full new
				// content; for example, existing A and B plus new [B, C] gives B and C with the
				// new type, then A with its old type.
				dateentry.remove(i);
			}
		}
		
		return recordDateList;
	}
}
