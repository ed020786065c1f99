/*
 * Drives a project operational report form that is either monthly ("01") or weekly ("02"). When
 * the project, report type, report cycle or control levels change, it queries task records under
 * getCommonFilter and stores pie and bar chart figures as JSON strings in model fields. It then
 * refills the crux-node, this-cycle, next-cycle, data-detail and progress entries. When a bill
 * loaded from the database is bound, the form is redrawn from those stored strings and entries
 * instead of new queries. Chart clicks and grid hyperlinks read comma-terminated task id lists
 * back out of the stored JSON to open task forms, and the page cache key beginIndex tracks the
 * first crux node shown in a ten-slot strip.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * 项目运营月周报 插件(ProOperationalReportPlugin)
 */
public class ProOperationalReportPlugin extends AbstractPlacsBillPlugin implements HyperLinkClickListener,BeforeF7SelectListener {

    /**
     * Task type id matched against the tasktype field in updateCruxNodeEntry; only tasks of this
     * type are loaded into the crux node entry and the ten-slot strip.
     */
    private final static Long TASKTYPE_CRUXNODE_ID = 681750946157443072L;

    /**
     * The string constants below are JSON keys and control keys shared between writers and
     * readers. setPieDataObj and setBarDataObj write chart JSON under these keys.
     * updatePieChartByJsonData reads some of them through literal strings equal to the values, so
     * changing a constant's value without the matching literal makes that chart read nulls.
     */
    private static final String chartTitleName = "chartTitleName";
    private static final String planEnd = "planEnd";
    private static final String unStart = "unStart";
    private static final String progressing = "progressing";
    private static final String onTimeEnd = "onTimeEnd";
    private static final String overTimeEnd = "overTimeEnd";
    private static final String overTimeNotEnd = "overTimeNotEnd";
    private static final String estimateDelay = "estimateDelay";
    private static final String xAxisList = "xAxisList";
    private static final String realDataList = "realDataList";
    /**
     * The JSON key is the value "planEndList", not the constant's name. setBarDataObj writes and
     * updateBarChartByJsonData reads through this same constant, so the two stay in step.
     */
    private static final String planEndQtyList = "planEndList";
    private static final String leftpiedata = "leftpiedata";
    private static final String rightpiedata = "rightpiedata";
    private static final String leftbardata = "leftbardata";
    private static final String rightbardata = "rightbardata";
    /**
     * Control key prefixes: updateCruxFlex appends a slot index from 0 to 9 to colorap,
     * tasknamelabel, planendtimeap and cruxtasknodeap to address one of ten fixed node panels.
     */
    private static final String colorap = "colorap";
    private static final String tasknamelabel = "tasknamelabel";
    private static final String planendtimeap = "planendtimeap";
    private static final String cruxtasknodeap = "cruxtasknodeap";
    /**
     * Full control keys of the paging arrows; their visibility tells the user whether the
     * precruxnode or nextcruxnode operation can move the strip further.
     */
    private static final String rightarrowap = "rightarrowap";
    private static final String leftarrowap = "leftarrowap";
    /**
     * Pie JSON keys whose values are comma-terminated id strings, one per completion status, read
     * back by pieChartapClick to open the matching task list.
     */
    private static final String unStartTaskIds = "unStartTaskIds";
    private static final String progressingTaskIds = "progressingTaskIds";
    private static final String onTimeEndTaskIds = "onTimeEndTaskIds";
    private static final String overTimeEndTaskIds = "overTimeEndTaskIds";
    private static final String overTimeNotEndTaskIds = "overTimeNotEndTaskIds";
    private static final String estimateDelayTaskIds = "estimateDelayTaskIds";
    /**
     * Bar JSON keys whose values are maps from control level name to a comma-terminated id string;
     * barChartapClick picks the map by the clicked series and the entry by the clicked axis label.
     */
    private static final String cLevelPlanEndTaskIds = "cLevelPlanEndTaskIds";
    private static final String cLevelRealEndTaskIds = "cLevelRealEndTaskIds";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A caller may pass projectId as a custom parameter; it is written into the project field
        // of the new bill, and afterBindData then finds that project and builds the report data
        // for it.
        Object project = this.getView().getFormShowParameter().getCustomParam("projectId");
        if(project != null){
            this.getModel().setValue("project",project);
        }
    }

    /**
     * 生成编号
     */
    protected void generateBillno(){
        // A bill that already has a number keeps it, so rebinding a saved or reopened bill never
        // renumbers it; only a blank billno leads to the query below.
        if(StringUtils.isNotBlank(this.getModel().getDataEntity().getString("billno"))){
            return;
        }
        // createtime is expected to be set before binding. A calendar copy of it is truncated to
        // midnight of the same day to form the lower bound of the day's window.
        Date creatime = (Date) this.getModel().getValue("createtime");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(creatime);
        calendar.set(Calendar.HOUR_OF_DAY,0);  //时
        calendar.set(Calendar.MINUTE,0);     //分
        calendar.set(Calendar.SECOND,0);     //秒
        calendar.set(Calendar.MILLISECOND, 0);	//毫秒
        // The window runs from that midnight up to, but not including, this bill's own createtime,
        // so only reports created earlier the same day are counted.
        QFilter timeFilter = new QFilter("createtime",">=",calendar.getTime());
        timeFilter.and("createtime","<",creatime);
        DynamicObjectCollection query = QueryServiceHelper.query(MetaDataUtil.getEntityId(this.getAppId(), "prooperationreport"),"id,billname,billno", new QFilter[]{timeFilter});
        // "POR-" plus the creation day as yyyyMMdd plus "-" forms the prefix shared by every
        // number issued for that day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String format = simpleDateFormat.format(creatime.getTime());
        String prefix = "POR-" + format + "-";
        int maxSeq = 0;
        // The highest numeric suffix among the day's numbers with this prefix is tracked; a suffix
        // that does not parse as an int is skipped rather than stopping the numbering.
        for(DynamicObject row : query){
            String no = row.getString("billno");
            if(no != null && no.startsWith(prefix)){
                try{
                    maxSeq = Math.max(maxSeq, Integer.parseInt(no.substring(prefix.length())));
                }catch(NumberFormatException ex){
                    // 非数字序号不参与计算
                }
            }
        }
        // The new suffix is one more than the larger of the row count and the highest suffix, so
        // both gaps and extra rows push it forward. Example: three earlier reports with suffixes
        // 1, 2 and 5 give max(3, 5) + 1 = 6; three earlier reports with non-numeric suffixes give
        // 3 + 1 = 4.
        String billno = prefix + (Math.max(query.size(), maxSeq)+1);
        this.getModel().setValue("billno",billno);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //生成编号
        this.generateBillno();
        // 设置开始时间值、结束时间值
        this.setTimeRange();
        // Numbering and the STARTTIME/ENDTIME range are refreshed first. All ten crux slots start
        // hidden, as do the analysis, crux, progress and both cycle panels; later steps show only
        // the panels that have content.
        for(int i = 0;i<10;i++){
            this.getView().setVisible(false,cruxtasknodeap + i);
        }
        this.getView().setVisible(false, "totalanalysisap");
        this.getView().setVisible(false, "cruxap");
        this.getView().setVisible(false, "processap");
        this.getView().setVisible(false, "thiscycleap");
        this.getView().setVisible(false, "nextcycleap");
        // The tip panel is shown only while the form is opened in ADDNEW status; every other
        // status hides it.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //新增时
        if(OperationStatus.ADDNEW.equals(status)){
            this.getView().setVisible(true, "tipap");
        }else{
            this.getView().setVisible(false, "tipap");
        }
        DynamicObject thisModel = this.getModel().getDataEntity();
        // A bill loaded from the database is redrawn from what it already stores: updateChart
        // parses the saved chart JSON and statisticsTaskCount recounts the saved this-cycle rows,
        // with no new task queries. A bill not from the database instead builds everything through
        // updateTotalData when a project is present.
        boolean isFormDb = thisModel.getDataEntityState().getFromDatabase();
        if(isFormDb){
            //更新图表
            this.updateChart();

            //统计任务情况
            this.statisticsTaskCount();

            this.getView().setVisible(true, "cruxap");
            this.getView().setVisible(true, "thiscycleap");
            this.getView().setVisible(true, "nextcycleap");
            // The data detail panel is hidden when the saved detail entry is empty, and the
            // progress panel is shown only when its entry has rows.
            DynamicObjectCollection dataDetailCol = this.getModel().getEntryEntity("datadetailentry");
            if(dataDetailCol == null || dataDetailCol.size()== 0){
                this.getView().setVisible(false, "datadetalap");
            }
            DynamicObjectCollection progessEntry = this.getModel().getEntryEntity("progressentry");
            if(progessEntry != null && progessEntry.size()>0){
                this.getView().setVisible(true, "processap");
            }
            //更新关键节点
            DynamicObjectCollection cruxNodeCol = this.getModel().getEntryEntity("cruxnodeentry");
            // Only rows whose cruxtask is set are passed to the strip, so a row with an empty
            // reference does not occupy a slot.
            List<DynamicObject> taskList = new ArrayList<>(10);
            for(int i = 0;i < cruxNodeCol.size();i++){
                DynamicObject task = cruxNodeCol.get(i).getDynamicObject("cruxtask");
                if(task != null){
                    taskList.add(task);
                }
            }
            this.getView().setVisible(false, "rightarrowap");
            this.getView().setVisible(false, "leftarrowap");
            //不存在任务时，直接返回
            if(taskList.size() == 0){
                // Returning here for a bill with no crux tasks also skips setDataChanged(false),
                // updateDataDetailEntryName and updateEntryColor below.
                return;
            }
            //任务数量大于10
            if(taskList.size() > 10){
                // More than ten tasks enable paging: beginIndex 0 is stored in the page cache for
                // nextCruxNode and preCruxNode, and the right arrow is shown. With ten or fewer no
                // index is stored and both arrows stay hidden.
                this.getPageCache().put("beginIndex","0");
                this.getView().setVisible(true, "rightarrowap");
            }
            // updateCruxFlex renders at most the first ten of these tasks.
            this.updateCruxFlex(taskList.toArray(new DynamicObject[taskList.size()]));
            // statisticsTaskCount writes count fields through setValue during this redraw;
            // clearing the changed flag keeps simply opening a saved bill from marking it as
            // modified.
            this.getModel().setDataChanged(false);
        }else{
            // New bill: with a project, for example one passed as projectId, the tip is hidden and
            // updateTotalData runs the same full build as a project change; without one the strip
            // slots and both arrows stay hidden.
            DynamicObject project = thisModel.getDynamicObject("project");
            if(project != null){
                this.getView().setVisible(false, "tipap");
                this.updateTotalData("project");
            }else{
                for(int i = 0;i<10;i++){
                    this.getView().setVisible(false, cruxtasknodeap + i);
                }
                this.getView().setVisible(false, rightarrowap);
                this.getView().setVisible(false, leftarrowap);
            }
        }

        //更新数据明细名称
        this.updateDataDetailEntryName();
        //更新颜色
        this.updateEntryColor();
    }

    @Override
    public void registerListener(EventObject e) {
        // Listeners are attached once per form. Hyperlinks on the crux, this-cycle and data-detail
        // grids all route to hyperLinkClick, the project F7 routes to beforeF7Select, and clicks
        // on the four charts arrive in click. Each getControl result is used without a null check,
        // so each of these control keys is expected on the form.
        super.registerListener(e);
        //超链接，打开关键节点详情
        EntryGrid entryGrid = this.getControl("cruxnodeentry");
        entryGrid.addHyperClickListener(this);
        //超链接，打开本周任务详情
        EntryGrid entryGrid2 = this.getControl("thiscyctaskentry");
        entryGrid2.addHyperClickListener(this);
        //控件绑定过滤事件
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        //图表绑定点击事件
        Chart pieChart1 = this.getControl("thismonthpiechart");
        pieChart1.addClickListener(this);
        Chart pieChart2 = this.getControl("totalpiechart");
        pieChart2.addClickListener(this);

        Chart barChart1 = this.getControl("thismonthbarchart");
        barChart1.addClickListener(this);
        Chart barChart2 = this.getControl("totalbarchart");
        barChart2.addClickListener(this);
        //数据明细超链接
        EntryGrid dataDetailEntryGrid = this.getControl("datadetailentry");
        dataDetailEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Dispatch is by field name: the two task-name columns open a single task, and any other
        // hyperlinked field is taken to be a data-detail count column whose field name doubles as
        // the key into the saved datadetail JSON.
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        if(StringUtils.equals("cruxtaskname",fieldName)){
            this.cruxTaskLinkClick(rowIndex);
        }else if(StringUtils.equals("thiscycletaskname",fieldName)){
            this.thisCycleTaskLinkClick(rowIndex);
        }else{
            this.detailEntryCellLinkClick(rowIndex,fieldName);
        }
    }

    /**
     * 明细单元格超链接点击
     */
    protected void detailEntryCellLinkClick(int rowIndex, String completeStatus) {
        // The row's majortype id selects the per-major-type map that updateDataDetailEntry
        // serialized into datadetail, and the clicked field name, such as entrytotalplanend,
        // selects the comma-terminated id string inside it. Example: a click in entryontimeend on
        // the row for major type 42 passes map["42"]["entryontimeend"], such as "7,9,", as
        // taskIds.
        DynamicObject majortype = (DynamicObject)this.getModel().getValue("majortype",rowIndex);
        String majorTypeId = majortype.getPkValue().toString();
        String datadetail = (String)this.getModel().getValue("datadetail");
        Map<String,Map<String,String>> datadetailMap = (Map<String,Map<String,String>>) SerializationUtils.fromJsonString(datadetail, Map.class);
        Map<String,String> taskIdsMap = datadetailMap.get(majorTypeId);
        String taskIds = taskIdsMap.get(completeStatus);

        // The task list form opens in a new main tab with the ids and the report entity id as
        // billsource; the two chart click handlers build the same parameter set.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskIds", taskIds);
        paramMap.put("formId", this.getAppId() + "_tasklist");
        paramMap.put("billsource", MetaDataUtil.getEntityId(this.getAppId(), "prooperationreport"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.setAppId(this.getAppId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 本周任务超链接
     */
    protected void thisCycleTaskLinkClick(int rowIndex) {
        Map<String,Object> paramMap = new HashMap<>(16);
        // An empty task cell opens nothing. Otherwise the row's own task id is the default pkId
        // for the reporttaskview form.
        DynamicObject task = (DynamicObject) this.getModel().getValue("thiscycletask",rowIndex);
        if(task != null) {
            DynamicObject sourceTask = task.getDynamicObject("sourcetask");
            BigDecimal version = (BigDecimal) this.getModel().getValue("thisversion", rowIndex);

            paramMap.put("formId",MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            paramMap.put("pkId",String.valueOf(task.getPkValue()));
            // When the task has a source task, the task record sharing that source and carrying
            // the version stored in thisversion for this row replaces the default, so the link
            // shows the task at the version recorded in the report. If no such record exists the
            // default id stays.
            if(sourceTask != null){
                QFilter sourceTaskFilter = new QFilter("sourcetask","=",sourceTask.getPkValue());
                QFilter versionFilter = new QFilter("version","=",version);
                DynamicObject versionTask =  BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id",new QFilter[]{sourceTaskFilter,versionFilter});
                if(versionTask != null){
                    paramMap.put("pkId",versionTask.getPkValue().toString());
                }
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 关键节点超链接
     */
    protected void cruxTaskLinkClick(int rowIndex) {
        Map<String,Object> paramMap = new HashMap<>(16);
        // Same resolution as thisCycleTaskLinkClick, but the version comes from cruxversion and
        // the lookup uses queryOne, reading the id back as a string column.
        DynamicObject task = (DynamicObject) this.getModel().getValue("cruxtask",rowIndex);
        if(task != null) {
            DynamicObject sourceTask = task.getDynamicObject("sourcetask");
            BigDecimal version = (BigDecimal) this.getModel().getValue("cruxversion", rowIndex);
            paramMap.put("formId",MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            paramMap.put("pkId",String.valueOf(task.getPkValue()));
            if(sourceTask != null){
                QFilter sourceTaskFilter = new QFilter("sourcetask","=",sourceTask.getPkValue());
                QFilter versionFilter = new QFilter("version","=",version);
                DynamicObject versionTask =  QueryServiceHelper.queryOne(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id",new QFilter[]{sourceTaskFilter,versionFilter});
                if(versionTask != null){
                    paramMap.put("pkId",versionTask.getString("id"));
                }
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 判断是否存在单据
     * @return 存在单据返回true，否则返回false
     */
    protected boolean isExistOne(){
        // A bill without a project is never treated as a duplicate. reportcycle is expected to be
        // set once a project is chosen, since the period bounds below are derived from it.
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        if(project == null){
            return false;
        }
        Date reportDate = this.getModel().getDataEntity().getDate("reportcycle");
        String reportType = this.getModel().getDataEntity().getString("reporttype");
        QFilter largeFirstDayFilter = null;
        QFilter lessLastDayFilter = null;
        //月度
        if(StringUtils.equals("01",reportType)) {
            Date firstDayInReportDate = DateUtil.getFirstDayOfThisMonth(reportDate);
            Date lastDayInReportDate = DateUtil.getLastDayOfThisMonth(reportDate);
            largeFirstDayFilter = new QFilter("reportcycle", ">=", firstDayInReportDate);
            lessLastDayFilter = new QFilter("reportcycle", "<", lastDayInReportDate);
        }else{
            //周度
            Date firstDayInReportDate = DateUtil.getThisWeekMonday(reportDate);
            Date lastDayInReportDate = DateUtil.getThisWeekSunDay(reportDate);
            largeFirstDayFilter = new QFilter("reportcycle", ">=", firstDayInReportDate);
            lessLastDayFilter = new QFilter("reportcycle", "<", lastDayInReportDate);
        }
        QFilter projectFilter = new QFilter("project","=",project.getPkValue());
        QFilter reportTypeFilter = new QFilter("reporttype","=",reportType);
        // A bill already in the database excludes its own id, so re-saving it is not counted as a
        // duplicate of itself; a new bill has no stored row to exclude.
        boolean fromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        boolean isExist = false;
        if(fromDb){
            QFilter notSelfFilter = new QFilter("id","!=",this.getModel().getDataEntity().getPkValue());
            isExist = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "prooperationreport"),new QFilter[]{projectFilter,reportTypeFilter,largeFirstDayFilter,lessLastDayFilter,notSelfFilter});
        }else{
            isExist = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "prooperationreport"),new QFilter[]{projectFilter,reportTypeFilter,largeFirstDayFilter,lessLastDayFilter});
        }
        return isExist;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save, submit and submitandnew are cancelled with a tip when isExistOne finds another
        // report for the same project, type and period. precruxnode and nextcruxnode are handled
        // here to page the crux strip.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case "save":
            case "submit":
            case "submitandnew":
                boolean isExist = this.isExistOne();
                if(isExist){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("该项目在该周期下，已经存在了一份项目运营报告，不能重复保存。","ProOperationalReportPlugin_0","pccs-placs-formplugin"));
                    // Returning skips the org defaulting below, which therefore only runs for a
                    // submit that passes the duplicate check.
                    return;
                }
                break;
            case "precruxnode":
                this.preCruxNode();
                break;
            case "nextcruxnode":
                this.nextCruxNode();
                break;
            default:
                break;
        }
        // Only the plain submit operation fills an empty org with the current request's org id;
        // save and submitandnew leave the org as it is.
        if(StringUtils.equals(operateKey,"submit")){
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(org == null){
                long orgId = RequestContext.get().getOrgId();
                this.getModel().setValue("org",orgId);
            }
        }
    }

    protected void nextCruxNode(){
        // Moves the ten-slot window one task to the right. beginIndex is expected in the page
        // cache, which is written only when more than ten crux tasks were found, and the right
        // arrow that triggers this is shown only in that case.
        this.getView().setVisible(true, "leftarrowap");
        String beginIndex = this.getPageCache().get("beginIndex");
        Integer beginRow = Integer.valueOf(beginIndex);
        DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");
        beginRow +=1;
        // The right arrow stays while more than ten rows remain from the new start. Example with
        // 13 rows: moving from 0 to 1 leaves 12, arrow shown; 1 to 2 leaves 11, shown; 2 to 3
        // leaves 10, hidden, and rows 3 to 12 form the last window.
        if((cruxEntry.size() - beginRow) > 10){
            this.getView().setVisible(true, "rightarrowap");
        }else{
            this.getView().setVisible(false, "rightarrowap");
        }
        // Exactly ten rows starting at beginRow are read, and the arrow rule above keeps that
        // range inside the entry.
        DynamicObject[] taskArr = new DynamicObject[10];
        for(int i = 0;i< 10;i++){
            taskArr[i] = cruxEntry.get(i+beginRow).getDynamicObject("cruxtask");
        }
        this.updateCruxFlex(taskArr);
        // The new start is stored after rendering so the next arrow click continues from it.
        this.getPageCache().put("beginIndex",beginRow.toString());
    }

    protected void preCruxNode(){
        // Mirror of nextCruxNode: moves the window one task left and always re-shows the right
        // arrow, because a later window now exists.
        this.getView().setVisible(true, "rightarrowap");
        String beginIndex = this.getPageCache().get("beginIndex");
        Integer beginRow = Integer.valueOf(beginIndex);
        DynamicObjectCollection cruxEntry = this.getModel().getEntryEntity("cruxnodeentry");
        beginRow -=1;
        // The left arrow remains only while the new start is above 0. Example: moving from 3 to 2
        // keeps it, moving from 1 to 0 hides it.
        if((beginRow) > 0){
            this.getView().setVisible(true, "leftarrowap");
        }else{
            this.getView().setVisible(false, "leftarrowap");
        }
        DynamicObject[] taskArr = new DynamicObject[10];
        for(int i = 0;i< 10;i++){
            taskArr[i] = cruxEntry.get(i+beginRow).getDynamicObject("cruxtask");
        }
        this.updateCruxFlex(taskArr);
        this.getPageCache().put("beginIndex",beginRow.toString());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 自动生成名称。关联项目名称+类型+起始时间+第几周
     */
    protected void autoName() {
        // 关联项目名称+类型+起始时间+第几周
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Reads STARTTIME, which setTimeRange fills, so setTimeRange must run first;
        // propertyChanged calls it before autoName for type and cycle changes. A missing project,
        // type or start time leaves billname unchanged.
        String reportType = (String) this.getModel().getValue("reporttype");
        Date startTime = (Date) this.getModel().getValue("STARTTIME");
        if(project == null || reportType == null || startTime == null){
            return;
        }
        int date = startTime.getDate();
        String typeName = null;
        String weekName = "";
        switch (reportType) {
            case "01":
                typeName = ResManager.loadKDString("月报","ProOperationalReportPlugin_27","pccs-placs-formplugin");
                break;
            case "02":
                // Week number inside the month from the day-of-month d of the week's Monday: d/7
                // plus 1 when d%7 is 0 or 1, otherwise plus 2. Example: d=1 gives 0+1=1, d=3 gives
                // 0+2=2, d=7 gives 1+1=2, d=8 gives 1+1=2, d=15 gives 2+1=3.
                int week = (date / 7) + ((date % 7 <= 1) ? 1 : 2);
                weekName = String.format(ResManager.loadKDString("第%s周","ProOperationalReportPlugin_30","pccs-placs-formplugin"),week);
                typeName = ResManager.loadKDString("周报","ProOperationalReportPlugin_29","pccs-placs-formplugin");
                break;
            default:
                break;
        }
        //项目名称+类型+日期
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        // The name joins the project name, the localized type label, the start month as yyyy-MM
        // and, for weekly reports only, the week label; monthly reports leave weekName empty.
        String name = project.getString("name") + typeName + simpleDateFormat.format(startTime) + weekName;
        this.getModel().setValue("billname",name);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each branch updates dependent data in a fixed order: setTimeRange runs before autoName
        // because autoName reads STARTTIME. A project change also hides the new-bill tip. A
        // control level change affects only the bar charts, so nothing else is rebuilt and the
        // name is kept.
        String propName = e.getProperty().getName();
        //类型变化，更新开始时间、结束时间、明细名称、自动生成项目运营报告名称
        if(StringUtils.equals("reporttype",propName)){
            this.setTimeRange();
            this.updateDataDetailEntryName();
            this.updateTotalData(propName);
            this.autoName();
        }else if(StringUtils.equals("project",propName)){
            this.getView().setVisible(false, "tipap");
            this.updateTotalData(propName);
            this.autoName();
        }else if(StringUtils.equals("reportcycle",propName)){
            this.setTimeRange();
            this.updateTotalData(propName);
            this.autoName();
        }else if(StringUtils.equals("controllevels",propName)){
            this.updateTotalData(propName);
        }
    }

    /**
     * 设置时间范围
     */
    protected void setTimeRange(){
        // Derives STARTTIME and ENDTIME from reportcycle: "01" gives the first and last day of its
        // month, "02" its Monday and Sunday, compared ignoring case. With no reportcycle or any
        // other type both fields are set to null.
        String reportType =(String) this.getModel().getValue("reporttype");
        Date startTime =(Date) this.getModel().getValue("reportcycle");
        //起始时间
        Date rangeStart = null;
        //结束时间
        Date rangeEnd = null;
        if(null != startTime){
            if(StringUtils.equalsIgnoreCase(reportType, "01")) {
                //月报
                rangeStart = DateUtil.getFirstDayOfThisMonth(startTime);
                rangeEnd = DateUtil.getLastDayOfThisMonth(startTime);
            }else if(StringUtils.equalsIgnoreCase(reportType, "02")) {
                //周报
                rangeStart = DateUtil.getThisWeekMonday(startTime);
                rangeEnd = DateUtil.getThisWeekSunDay(startTime);
            }
        }
        this.getModel().setValue("STARTTIME",rangeStart);
        this.getModel().setValue("ENDTIME",rangeEnd);
    }

    /**
     * 更新汇总数据
     * @param propName 变化属性名称
     */
    protected void updateTotalData(String propName){
        // The duplicate check runs first: if another report exists for this project, type and
        // period, a tip is shown and nothing is recalculated, so entries and charts keep their
        // previous content. Project, type and cycle must all be set before any query runs.
        boolean isExist = this.isExistOne();
        if(isExist){
            this.getView().showTipNotification(ResManager.loadKDString("该周期已存在项目运营报告，无法重复保存。","ProOperationalReportPlugin_1","pccs-placs-formplugin"));
            return;
        }
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        String reportType = this.getModel().getDataEntity().getString("reporttype");
        Date reportDate = this.getModel().getDataEntity().getDate("reportcycle");
        if(project == null || reportType == null || reportDate == null){
            return;
        }

        //类型发生变化
        if(StringUtils.equals("reporttype", propName)) {
            // Which parts are rebuilt depends on the changed field. Pie and bar data must be
            // queried before updateChart, which only parses the JSON fields those queries write.
            // Type and cycle changes rebuild charts plus the cycle and detail entries; a project
            // change also rebuilds the crux node and progress entries; a control level change
            // rebuilds only the bar data and redraws.
            this.queryPieData();

            this.queryBarData();

            this.updateChart();

            // updateThisCycleTaskEntry ends by recounting the summary count fields from the rows
            // it creates.
            this.updateThisCycleTaskEntry();

            this.updateNextCycleTaskEntry();

            this.updateDataDetailEntry();
        }else if(StringUtils.equals("reportcycle", propName)) {
            this.queryPieData();

            this.queryBarData();
            this.updateChart();

            this.updateThisCycleTaskEntry();

            this.updateNextCycleTaskEntry();

            this.updateDataDetailEntry();
        }else if(StringUtils.equals("project", propName)) {
            this.queryPieData();
            this.queryBarData();
            this.updateChart();
            this.updateCruxNodeEntry();
            this.updateThisCycleTaskEntry();
            this.updateNextCycleTaskEntry();
            this.updateDataDetailEntry();
            this.updateProcessEntry();
        }else if(StringUtils.equals("controllevels", propName)) {
            this.queryBarData();
            this.updateChart();
        }
    }

    /**
     * 更新关键节点分录
     */
    protected void updateCruxNodeEntry() {
        // The entry is cleared before the project check, so a bill whose project was removed ends
        // up with an empty crux entry.
        this.getModel().deleteEntryData("cruxnodeentry");
        this.getView().setVisible(true, "cruxap");
        //项目变化，更新意味着项目关键任务更新
        DynamicObject thisModel = this.getModel().getDataEntity();
        DynamicObject project = thisModel.getDynamicObject("project");
        if(project == null){
            return;
        }
        //获取通用过滤器
        QFilter commonFilter = this.getCommonFilter();
        // Crux tasks are those of the configured task type under the common filter, ordered by
        // planned end time and then by taskseq descending; that order decides which ten appear in
        // the strip first.
        QFilter taskTypeNumberFilter = new QFilter("tasktype","=",TASKTYPE_CRUXNODE_ID);
        DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id,taskseq,name,planendtime,realendtime,majortype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor",new QFilter[]{commonFilter,taskTypeNumberFilter},"planendtime,taskseq desc");
        // Cell styles are collected row by row by setCruxTaskDetail and applied to the grid in a
        // single call before the view is refreshed.
        List<CellStyle> styles = new ArrayList<>(10);
        for(DynamicObject dynamicObject : taskArr){
            int rowIndex = this.getModel().createNewEntryRow("cruxnodeentry");
            this.getModel().setValue("cruxtask",dynamicObject,rowIndex);
            this.setCruxTaskDetail(dynamicObject,rowIndex,styles);
        }
        EntryGrid cruxnodeentry = (EntryGrid)this.getView().getControl("cruxnodeentry");
        cruxnodeentry.setCellStyle(styles);
        this.getView().updateView("cruxnodeentry");
        // Both arrows are hidden on every rebuild, so paging restarts from the first task.
        this.getView().setVisible(false, rightarrowap);
        this.getView().setVisible(false, leftarrowap);
        //不存在任务时，直接返回
        if(taskArr.length == 0){
            return;
        }
        //任务大于10个；显示向右的箭头，并设置起始索引值
        if(taskArr.length > 10){
            // Only more than ten tasks store beginIndex 0 and show the right arrow; ten or fewer
            // fit in the strip without paging.
            this.getPageCache().put("beginIndex","0");
            this.getView().setVisible(true, "rightarrowap");
        }
        this.updateCruxFlex(taskArr);
    }

    /**
     * 更新关键节点标签
     * @param taskArr 关键节点任务，最多显示前10个
     */
    protected void updateCruxFlex(DynamicObject[] taskArr) {
        // Every slot is hidden first so slots beyond the new list do not keep old content; then
        // slots from 0 up to the lesser of the list length and ten are filled and shown.
        for(int i = 0;i< 10;i++){
            this.getView().setVisible(false, cruxtasknodeap + i);
        }
        for(int i = 0;i < taskArr.length && i <= 9;i++){
            // The slot's colour block gets a background colour through its bc property according
            // to completion status, using the same colour per status as the pie chart slices. A
            // status outside these six leaves the block's colour unchanged.
            String completionStatus = taskArr[i].getString("completionstatus");
            //逾期未完成
            if(StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FF585A");
                this.getView().updateControlMetadata(colorap + i,propMap);
                //已逾期完成
            }else if(StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#2DECE9");
                this.getView().updateControlMetadata(colorap + i,propMap);
                //进行中
            }else if(StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#00BBFF");
                this.getView().updateControlMetadata(colorap + i,propMap);
                //未开始
            }else if(StringUtils.equals(CompletionStatusEnum.UNSTART.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#D2DBDE");
                this.getView().updateControlMetadata(colorap + i,propMap);
                //按时完成
            }else if(StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#83F348");
                this.getView().updateControlMetadata(colorap + i,propMap);
                //预计逾期
            }else if(StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(),completionStatus)){
                Map<String,Object> propMap = new HashMap<>(16);
                propMap.put("bc","#FFC000");
                this.getView().updateControlMetadata(colorap + i,propMap);
            }

            //任务名称
            Label taskNameLabel = this.getControl(tasknamelabel + i);
            // The slot's name label shows the task name and its date label shows the planned end
            // time as yyyy-MM-dd; planendtime is formatted without a null check, so a shown task
            // is expected to have one.
            taskNameLabel.setText(taskArr[i].getString("name"));
            //计划结束时间
            Label planEndTimeLabel = this.getControl(planendtimeap + i);
            SimpleDateFormat f = new SimpleDateFormat ("yyyy-MM-dd");
            String planEndTimeString =  f.format(taskArr[i].getDate("planendtime"));
            planEndTimeLabel.setText(planEndTimeString);
            this.getView().setVisible(true,cruxtasknodeap + i);
        }
    }

    /**
     * 更新下周/下月任务分录
     */
    protected void updateNextCycleTaskEntry() {
        // The entry is cleared before the project check, so without a project it stays empty.
        this.getModel().deleteEntryData("nextcyctaskentry");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject project = dataEntity.getDynamicObject("project");
        if(project == null){
            return;
        }
        this.getView().setVisible(true, "nextcycleap");
        //报告类型
        String reportType = dataEntity.getString("reporttype");
        //报告周期
        Date reportDate = dataEntity.getDate("reportcycle");
        //通用过滤
        QFilter commonFilter = this.getCommonFilter();
        //月报
        if(StringUtils.equals(reportType,"01")){
            //下月第一天、最后一天
            Date firstDayOfNextMonth = DateUtil.getFirstDayOfNextMonth(reportDate);
            Date lastDayOfNextMonth = DateUtil.getLastDayOfNextMonth(reportDate);
            // Monthly: a task qualifies when its planned start or planned end falls inside next
            // month, or it starts before next month and ends after it, combined with the
            // unfinished-status filter. Example: a task planned to start in the current month and
            // end two months later qualifies by spanning next month.
            QFilter endTimeLargeLastDayOfNextMonthFilter =  new QFilter("planendtime",">",lastDayOfNextMonth);
            QFilter startTimeLessFirstDayOfNextMonthFilter =  new QFilter("planstarttime","<",firstDayOfNextMonth);
            //计划开始时间或计划结束时间在下月
            QFilter startTimeInNextMonthFilter = new QFilter("planstarttime","<=",lastDayOfNextMonth).and(new QFilter("planstarttime",">=",firstDayOfNextMonth));
            QFilter endTimeInNextMonthFilter = new QFilter("planendtime","<=",lastDayOfNextMonth).and(new QFilter("planendtime",">=",firstDayOfNextMonth));
            // Monthly next-cycle tasks cover four unfinished statuses: not started, in progress,
            // estimated delay and overdue.
            List<String> unCompleteStatusList = new ArrayList<>(10);
            unCompleteStatusList.add(CompletionStatusEnum.UNSTART.getValue());
            unCompleteStatusList.add(CompletionStatusEnum.PROGRESSING.getValue());
            unCompleteStatusList.add(CompletionStatusEnum.ESTIMATEDELAY.getValue());
            unCompleteStatusList.add(CompletionStatusEnum.OVERDUE.getValue());
            QFilter unCompleteFilter = new QFilter("completionstatus","in",unCompleteStatusList);
            QFilter filter = startTimeInNextMonthFilter.or(endTimeInNextMonthFilter).or(startTimeLessFirstDayOfNextMonthFilter.and(endTimeLargeLastDayOfNextMonthFilter)).and(unCompleteFilter);
            // Rows are ordered by taskseq, and each gets its display values and risk-colour style
            // from setNextCycleTaskDetail.
            DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id,taskseq,name,planstarttime,planendtime,realendtime,majortype,tasktype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor",new QFilter[]{commonFilter,filter},"taskseq");
            List<CellStyle> styles = new ArrayList<>(10);
            for(DynamicObject dynamicObject : taskArr) {
                int rowIndex = this.getModel().createNewEntryRow("nextcyctaskentry");
                this.getModel().setValue("nextcycletask",dynamicObject,rowIndex);
                this.setNextCycleTaskDetail(dynamicObject,rowIndex,styles);
            }
            EntryGrid cruxnodeentry = (EntryGrid)this.getView().getControl("nextcyctaskentry");
            cruxnodeentry.setCellStyle(styles);
            this.getView().updateView("nextcyctaskentry");
        }else{
            //周报
            //下周周一、周日
            Date firstDayOfNextWeek = DateUtil.getNextWeekMonday(reportDate);
            Date lastDayOfNextWeek= DateUtil.getNextWeekSunday(reportDate);
            // Weekly: the same start, end or spanning test against next week's Monday to Sunday;
            // the variables keep Month in their names but hold week bounds.
            QFilter endTimeLargeLastDayOfNextMonthFilter =  new QFilter("planendtime",">",lastDayOfNextWeek);
            QFilter startTimeLessFirstDayOfNextMonthFilter =  new QFilter("planstarttime","<",firstDayOfNextWeek);
            //计划开始时间或计划结束时间在下周
            QFilter startTimeInNextMonthFilter = new QFilter("planstarttime","<=",lastDayOfNextWeek).and(new QFilter("planstarttime",">=",firstDayOfNextWeek));
            QFilter endTimeInNextMonthFilter = new QFilter("planendtime","<=",lastDayOfNextWeek).and(new QFilter("planendtime",">=",firstDayOfNextWeek));
            // Unlike the monthly branch, weekly next-cycle tasks are limited to not started and in
            // progress, so estimated-delay and overdue tasks are not listed here.
            List<String> unCompleteStatusList = new ArrayList<>(10);
            unCompleteStatusList.add(CompletionStatusEnum.UNSTART.getValue());
            unCompleteStatusList.add(CompletionStatusEnum.PROGRESSING.getValue());
            QFilter unCompleteFilter = new QFilter("completionstatus","in",unCompleteStatusList);
            QFilter filter = startTimeInNextMonthFilter.or(endTimeInNextMonthFilter).or(startTimeLessFirstDayOfNextMonthFilter.and(endTimeLargeLastDayOfNextMonthFilter)).and(unCompleteFilter);
            DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id,taskseq,name,planstarttime,planendtime,realendtime,majortype,tasktype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor",new QFilter[]{commonFilter,filter},"taskseq");
            List<CellStyle> styles = new ArrayList<>(10);
            for(DynamicObject task : taskArr){
                int rowIndex = this.getModel().createNewEntryRow("nextcyctaskentry");
                this.getModel().setValue("nextcycletask",task,rowIndex);
                this.setNextCycleTaskDetail(task,rowIndex,styles);
            }
            EntryGrid cruxnodeentry = (EntryGrid)this.getView().getControl("nextcyctaskentry");
            cruxnodeentry.setCellStyle(styles);
            this.getView().updateView("nextcyctaskentry");
        }

    }

    /**
     * 更新本周/本月任务分录
     */
    protected void updateThisCycleTaskEntry() {
        // The entry is cleared first, so without a project it stays empty.
        this.getModel().deleteEntryData("thiscyctaskentry");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject project = dataEntity.getDynamicObject("project");
        if(project == null){
            return;
        }
        this.getView().setVisible(true, "thiscycleap");
        //报告类型
        String reportType = dataEntity.getString("reporttype");
        //报告周期
        Date reportDate = dataEntity.getDate("reportcycle");
        //通用过滤
        QFilter commonFilter = this.getCommonFilter();
        //未开始、进行中、逾期未完成、预计逾期
        List<String> unCompleteStatusList = new ArrayList<>(10);
        // These four unfinished statuses apply only to tasks whose planned end is already before
        // the period, which keeps unfinished leftovers from earlier periods in the list.
        unCompleteStatusList.add(CompletionStatusEnum.UNSTART.getValue());
        unCompleteStatusList.add(CompletionStatusEnum.PROGRESSING.getValue());
        unCompleteStatusList.add(CompletionStatusEnum.OVERDUE.getValue());
        unCompleteStatusList.add(CompletionStatusEnum.ESTIMATEDELAY.getValue());
        //未完成状态过滤
        QFilter unCompleteFilter = new QFilter("completionstatus","in",unCompleteStatusList);

        if(StringUtils.equals(reportType,"01")){
            //本月第一天、最后一天
            Date firstDayOfMonth = DateUtil.getFirstDayOfThisMonth(reportDate);
            Date lastDayOfMonth = DateUtil.getLastDayOfThisMonth(reportDate);
            //计划开始时间或计划结束时间在本月
            QFilter startTimeInThisMonthFilter = new QFilter("planstarttime","<=",lastDayOfMonth).and(new QFilter("planstarttime",">=",firstDayOfMonth));
            QFilter endTimeInThisMonthFilter = new QFilter("planendtime",">=",firstDayOfMonth).and(new QFilter("planendtime","<=",lastDayOfMonth));
            QFilter endTimeBeforeThisMonthAndUnCompleteFilter = new QFilter("planendtime","<",firstDayOfMonth).and(unCompleteFilter);
            QFilter startOrEndInThisFilter = startTimeInThisMonthFilter.or(endTimeInThisMonthFilter);
            QFilter startBeforeThisAndEndAfterThisFilter = new QFilter("planstarttime","<=",lastDayOfMonth).and(new QFilter("planendtime",">",lastDayOfMonth));
            QFilter realEndTimeInThisFilter = new QFilter("realendtime","<=",lastDayOfMonth).and(new QFilter("realendtime",">=",firstDayOfMonth));
            //任务加载
            DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id,taskseq,name,planendtime,realendtime,majortype,tasktype,percent,realtimedeviation,responsibleperson,responsibledept,multicooperationperson,multicooperationdept,version,completionstatus,riskcolor",new QFilter[]{commonFilter,endTimeBeforeThisMonthAndUnCompleteFilter.or(startOrEndInThisFilter).or(startBeforeThisAndEndAfterThisFilter).or(realEndTimeInThisFilter)},"taskseq");
            List<CellStyle> styles = new ArrayList<>(10);
            for(DynamicObject dynamicObject : taskArr) {
                int rowIndex = this.getModel().createNewEntryRow("thiscyctaskentry");
                this.getModel().setValue("thiscycletask",dynamicObject,rowIndex);
                this.setThisCycleTaskDetail(dynamicObject,rowIndex,styles);
            }
            EntryGrid cruxnodeentry = (EntryGrid)this.getView().getControl("thiscyctaskentry");
            cruxnodeentry.setCellStyle(styles);
            this.getView().updateView("thiscyctaskentry");
        }else{
            //本周周一、周日
            Date firstDayOfWeek = DateUtil.getThisWeekMonday(reportDate);
            Date lastDayOfWeek= DateUtil.getThisWeekSunDay(reportDate);
            //计划开始时间或计划结束时间在本周
            QFilter startTimeInThisWeekFilter = new QFilter("planstarttime","<=",lastDayOfWeek).and(new QFilter("planstarttime",">=",firstDayOfWeek));
            QFilter endTimeInThisWeekFilter = new QFilter("planendtime",">=",firstDayOfWeek).and(new QFilter("planendtime","<=",lastDayOfWeek));
            QFilter endTimeBeforeThisWeekAndUnCompleteFilter = new QFilter("planendtime","<",firstDayOfWeek).and(unCompleteFilter);
            QFilter startOrEndInThisFilter = startTimeInThisWeekFilter.or(endTimeInThisWeekFilter);
            QFilter startBeforeThisAndEndAfterThisFilter = new QFilter("planstarttime","<=",lastDayOfWeek).and(new QFilter("planendtime",">",lastDayOfWeek));
            QFilter realEndTimeInThisFilter = new QFilter("realendtime","<=",lastDayOfWeek).and(new QFilter("realendtime",">=",firstDayOfWeek));
            DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id,taskseq,name,planendtime,realendtime,majortype,tasktype,percent,realtimedeviation,responsibleperson,responsibledept,version,completionstatus, riskcolor",new QFilter[]{commonFilter,endTimeBeforeThisWeekAndUnCompleteFilter.or(startOrEndInThisFilter).or(startBeforeThisAndEndAfterThisFilter).or(realEndTimeInThisFilter)},"taskseq");
            List<CellStyle> styles = new ArrayList<>(10);
            for(DynamicObject task : taskArr){
                int rowIndex = this.getModel().createNewEntryRow("thiscyctaskentry");
                this.getModel().setValue("thiscycletask",task,rowIndex);
                this.setThisCycleTaskDetail(task,rowIndex,styles);
            }
            EntryGrid cruxnodeentry = (EntryGrid)this.getView().getControl("thiscyctaskentry");
            cruxnodeentry.setCellStyle(styles);
            this.getView().updateView("thiscyctaskentry");
        }
        // Recounts the summary fields from the entry just rebuilt, so the counts always follow
        // these rows.
        this.statisticsTaskCount();
    }

    /**
     * 更新项目管理图表
     */
    protected void updateChart() {
        // Shows the analysis panel and redraws all four charts purely from the stored JSON fields,
        // which must already hold JSON written by queryPieData and queryBarData, either in this
        // session or when the bill was saved.
        this.getView().setVisible(true, "totalanalysisap");
        String leftPieDataObj = this.getModel().getDataEntity().getString(leftpiedata);
        String rightPieDataObj = this.getModel().getDataEntity().getString(rightpiedata);
        //更新饼状图
        this.updatePieChartByJsonData("thismonthpiechart",JSONObject.parseObject(leftPieDataObj));
        this.updatePieChartByJsonData("totalpiechart",JSONObject.parseObject(rightPieDataObj));

        String leftBarDataObj = this.getModel().getDataEntity().getString(leftbardata);
        String rightBarDataObj = this.getModel().getDataEntity().getString(rightbardata);
        //更新柱状图
        this.updateBarChartByJsonData("thismonthbarchart",JSONObject.parseObject(leftBarDataObj));
        this.updateBarChartByJsonData("totalbarchart",JSONObject.parseObject(rightBarDataObj));
    }

    /**
     * 控件事件点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Chart clicks arrive here through the listeners added in registerListener. The source's
        // class name decides pie versus bar, the event is then treated as a ChartClickEvent, and
        // the chart key decides whether the period (left) or cumulative (right) JSON is used.
        super.click(evt);
        //点击事件
        String sourceName = evt.getSource().getClass().getName();
        if(StringUtils.equals(sourceName, PieChart.class.getName())){
            ChartClickEvent chartClickEvent = (ChartClickEvent) (Object)evt;
            Chart chart = chartClickEvent.getSource();
            if(StringUtils.equals("thismonthpiechart", chart.getKey())) {
                this.pieChartapClick(chartClickEvent,true);
            }
            if(StringUtils.equals("totalpiechart", chart.getKey())) {
                this.pieChartapClick(chartClickEvent,false);
            }
        }else if(StringUtils.equals(sourceName, HistogramChart.class.getName())){
            ChartClickEvent chartClickEvent = (ChartClickEvent) (Object)evt;
            Chart chart = chartClickEvent.getSource();
            if(StringUtils.equals("thismonthbarchart", chart.getKey())) {
                this.barChartapClick(chartClickEvent,true);
            }
            if(StringUtils.equals("totalbarchart", chart.getKey())) {
                this.barChartapClick(chartClickEvent,false);
            }
        }
    }

    /**
     * 饼图，点击事件
     * @param chartClickEvent 点击事件
     * @param beLeft 是左边的图表，否则是右边的图表
     */
    protected void pieChartapClick(ChartClickEvent chartClickEvent,boolean beLeft) {
        // Clicks lacking an item name or a series name are ignored, as are clicks whose series
        // name contains "%".
        String itemName = chartClickEvent.getName();
        String seriesName = chartClickEvent.getSeriesName();
        if(itemName == null){
            return;
        }
        if(seriesName == null){
            return;
        }
        if(seriesName.contains("%")){
            return;
        }
        String pieData = null;
        if(beLeft){
            pieData = (String)this.getModel().getValue(leftpiedata);
        }else{
            pieData = (String)this.getModel().getValue(rightpiedata);
        }
        // The clicked slice's localized name is compared with the same resource strings
        // updatePieChartByJsonData uses as slice names, which maps it back to a status id key.
        // Example: clicking the in-progress slice reads progressingTaskIds, such as "11,12,". The
        // no-data slice matches no key, so the blank check returns.
        JSONObject parse = (JSONObject)JSONObject.parse(pieData);
        String taskIds = "";
        if(itemName.equals(ResManager.loadKDString("未开始","ProOperationalReportPlugin_9","pccs-placs-formplugin"))){
            taskIds =(String) parse.get(unStartTaskIds);
        }else if(itemName.equals(ResManager.loadKDString("进行中","ProOperationalReportPlugin_10","pccs-placs-formplugin"))){
            taskIds =(String) parse.get(progressingTaskIds);
        }else if(itemName.equals(ResManager.loadKDString("按时完成","ProOperationalReportPlugin_11","pccs-placs-formplugin"))){
            taskIds =(String) parse.get(onTimeEndTaskIds);
        }else if(itemName.equals(ResManager.loadKDString("逾期完成","ProOperationalReportPlugin_12","pccs-placs-formplugin"))){
            taskIds =(String) parse.get(overTimeEndTaskIds);
        }else if(itemName.equals(ResManager.loadKDString("逾期未完成","ProOperationalReportPlugin_13","pccs-placs-formplugin"))){
            taskIds =(String) parse.get(overTimeNotEndTaskIds);
        }else if(itemName.equals(ResManager.loadKDString("预计逾期","ProOperationalReportPlugin_14","pccs-placs-formplugin"))){
            taskIds =(String) parse.get(estimateDelayTaskIds);
        }
        if(StringUtils.isBlank(taskIds)){
            return;
        }
        // Opens the task list in a new main tab with the ids and the report entity as billsource,
        // the same parameters detailEntryCellLinkClick uses.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskIds", taskIds);
        paramMap.put("formId", this.getAppId() + "_tasklist");
        paramMap.put("billsource", MetaDataUtil.getEntityId(this.getAppId(), "prooperationreport"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.setAppId(this.getAppId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 柱状图，点击事件
     * @param chartClickEvent 点击事件
     * @param  beLeft 是左边的图表，否则是右边的图表
     */
    protected void barChartapClick(ChartClickEvent chartClickEvent,boolean beLeft) {
        String itemName = chartClickEvent.getName();
        String seriesName = chartClickEvent.getSeriesName();
        if(itemName == null){
            return;
        }
        if(seriesName == null){
            return;
        }
        if(seriesName.contains("%")){
            return;
        }
        Map<String, Object> paramMap = new HashMap<>();
        String barData = null;
        if(beLeft){
            barData = (String)this.getModel().getValue(leftbardata);
        }else{
            barData = (String)this.getModel().getValue(rightbardata);
        }
        // The bar JSON holds one id map per series; the clicked series name picks the completed or
        // planned map by comparison with the series names created in updateBarChartByJsonData.
        JSONObject parse = (JSONObject)JSONObject.parse(barData);
        JSONObject seriesJSONObject = new JSONObject();
        if(seriesName.equals(ResManager.loadKDString("实际完成数","ProOperationalReportPlugin_19","pccs-placs-formplugin"))){
           seriesJSONObject = (JSONObject) parse.get(cLevelRealEndTaskIds);
        }else if(seriesName.equals(ResManager.loadKDString("计划完成数","ProOperationalReportPlugin_18","pccs-placs-formplugin"))){
            seriesJSONObject = (JSONObject) parse.get(cLevelPlanEndTaskIds);
        }
        // The clicked bar's item name is its x-axis label, which is the control level name used as
        // key in setBarDataObj. Example: clicking the planned bar above level name L reads
        // cLevelPlanEndTaskIds["L"]; a blank result opens nothing.
        String taskIds =(String) seriesJSONObject.get(itemName);
        if(StringUtils.isBlank(taskIds)){
            return;
        }
        paramMap.put("taskIds", taskIds);
        paramMap.put("formId", this.getAppId() + "_tasklist");
        paramMap.put("billsource", MetaDataUtil.getEntityId(this.getAppId(), "prooperationreport"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.setAppId(this.getAppId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 查询柱状图的数据
     */
    protected void queryBarData() {
        //获取项目运营报告
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Nothing is queried without a project. Selected control levels are read from the
        // multi-select controllevels field as base data primary keys.
        DynamicObject project = dataEntity.getDynamicObject("project");
        if(project == null){
            return;
        }
        String reportType = dataEntity.getString("reporttype");
        Date reportDate = dataEntity.getDate("reportcycle");
        //要显示的控制等级
        DynamicObjectCollection controllevels = dataEntity.getDynamicObjectCollection("controllevels");
        Set<Object> controlLevelIdSet = new HashSet<>();
        for(DynamicObject ctrllevel : controllevels){
            DynamicObject controlLevel = ctrllevel.getDynamicObject("fbasedataid");
            controlLevelIdSet.add(controlLevel.getPkValue());
        }
        DynamicObject[] taskArr = null;
        DynamicObject[] totalTaskArr = null;
        JSONObject leftBarDataObj = new JSONObject();
        JSONObject rightBarDataObj = new JSONObject();
        //通用过滤
        QFilter commonFilter = this.getCommonFilter();
        // Left chart: tasks whose planned end falls within the period. Right chart: all tasks
        // planned to end by the period's last day, a cumulative count. The control level filter is
        // added only when at least one level is chosen; with none, every level is counted.
        QFilter controlLevelFilter = new QFilter("controllevel","in",controlLevelIdSet);
        if(StringUtils.equals(reportType,"01")){
            leftBarDataObj.put(chartTitleName, ResManager.loadKDString("本月完成数","ProOperationalReportPlugin_2","pccs-placs-formplugin"));
            rightBarDataObj.put(chartTitleName, ResManager.loadKDString("累计完成数","ProOperationalReportPlugin_3","pccs-placs-formplugin"));
            //本月第一天
            Date firstDayOfMonth = DateUtil.getFirstDayOfThisMonth(reportDate);
            //本月最后一天
            Date lastDayOfMonth = DateUtil.getLastDayOfThisMonth(reportDate);
            QFilter lessLastDayOfMonthFilter =  new QFilter("planendtime","<=",lastDayOfMonth);
            QFilter largeFirstDayOfMonthFilter =  new QFilter("planendtime",">=",firstDayOfMonth);
            if(!controlLevelIdSet.isEmpty()){
                taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfMonthFilter,largeFirstDayOfMonthFilter,controlLevelFilter});
                totalTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfMonthFilter,controlLevelFilter});
            }else{
                taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfMonthFilter,largeFirstDayOfMonthFilter});
                totalTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfMonthFilter});
            }
        }else{
            // Weekly uses the same left and right split over the Monday to Sunday of the
            // reportcycle week; the left title changes to the weekly one while the cumulative
            // title is shared.
            leftBarDataObj.put(chartTitleName,ResManager.loadKDString("本周完成数","ProOperationalReportPlugin_4","pccs-placs-formplugin"));
            rightBarDataObj.put(chartTitleName, ResManager.loadKDString("累计完成数","ProOperationalReportPlugin_3","pccs-placs-formplugin"));
            //本周第一天
            Date firstDayOfWeek = DateUtil.getThisWeekMonday(reportDate);
            //本周最后一天
            Date lastDayOfWeek = DateUtil.getThisWeekSunDay(reportDate);
            //小于本周最后一天
            QFilter lessLastDayOfWeekFilter =  new QFilter("planendtime","<=",lastDayOfWeek);
            QFilter largeFirstDayOfWeekFilter =  new QFilter("planendtime",">=",firstDayOfWeek);
            if(!controlLevelIdSet.isEmpty()){
                taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfWeekFilter,largeFirstDayOfWeekFilter,controlLevelFilter});
                totalTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfWeekFilter,controlLevelFilter});
            }else{
                taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfWeekFilter,largeFirstDayOfWeekFilter});
                totalTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfWeekFilter});
            }
        }
        // Both results are stored as JSON strings in model fields, which updateChart and
        // barChartapClick parse later, including when a saved bill is reopened.
        this.setBarDataObj(taskArr,leftBarDataObj);
        this.setBarDataObj(totalTaskArr,rightBarDataObj);
        this.getModel().setValue(leftbardata,leftBarDataObj.toString());
        this.getModel().setValue(rightbardata,rightBarDataObj.toString());

    }

    /**
     * Groups tasks by control level name: every task with a control level adds to that level's
     * planned count and id string, and tasks whose status is on-time complete or overdue complete
     * also add to its completed count and id string. Tasks without a control level are left out,
     * and levels sharing a name are merged because the name is the key.
     */
    private void setBarDataObj(DynamicObject[] taskArr, JSONObject barDataObj) {
        //控制等级-计划完成数
        Map<String, Integer> controlLevelPlanEndMap = new HashMap<>(16);
        //控制等级-实际完成数
        Map<String, Integer> controlLevelRealEndMap = new HashMap<>(16);
        //控制等级-计划完成任务Ids
        Map<String, String> cLevelPlanEndTaskIdsMap = new HashMap<>(16);
        //控制等级-实际完成任务Ids
        Map<String, String> cLevelRealEndTaskIdsMap = new HashMap<>(16);
        for(DynamicObject task : taskArr){
            DynamicObject controlLevel = task.getDynamicObject("controllevel");
            if(controlLevel != null){
                String controlLevelName = controlLevel.getString("name");

                // A count starts at 1 the first time a level is seen; each id is followed by a
                // comma, so a level's string grows like "5," then "5,8,".
                Integer planEndQty = controlLevelPlanEndMap.get(controlLevelName);
                if(planEndQty != null){
                    planEndQty += 1;
                }else{
                    planEndQty = 1;
                }
                controlLevelPlanEndMap.put(controlLevelName,planEndQty);

                String planEndTaskIds = cLevelPlanEndTaskIdsMap.get(controlLevelName);
                if(StringUtils.isNotBlank(planEndTaskIds)){
                    planEndTaskIds += task.getPkValue().toString() + ",";
                }else{
                    planEndTaskIds = task.getPkValue().toString() + ",";
                }
                cLevelPlanEndTaskIdsMap.put(controlLevelName,planEndTaskIds);

                String comPletionStatus = task.getString("completionstatus");
                if(StringUtils.equals(comPletionStatus,CompletionStatusEnum.ONTIMECOMPLETE.getValue()) || StringUtils.equals(comPletionStatus,CompletionStatusEnum.OVERDUECOMPLETE.getValue())){

                    Integer endQty = controlLevelRealEndMap.get(controlLevelName);
                    if(endQty != null){
                        endQty += 1;
                    }else{
                        endQty = 1;
                    }
                    controlLevelRealEndMap.put(controlLevelName,endQty);

                    String realEndTaskIds = cLevelRealEndTaskIdsMap.get(controlLevelName);
                    if(StringUtils.isNotBlank(realEndTaskIds)){
                        realEndTaskIds += task.getPkValue().toString() + ",";
                    }else{
                        realEndTaskIds = task.getPkValue().toString() + ",";
                    }
                    cLevelRealEndTaskIdsMap.put(controlLevelName,realEndTaskIds);
                }

            }
        }
        // The series lists are built from one pass over the planned map, so x-axis labels,
        // completed counts and planned counts line up by position. Every completed level is also a
        // planned level, and a level with no completions gets 0. Example: level A with 3 tasks, 2
        // done, and level B with 1 task, none done, give labels [A, B], completed [2, 0], planned
        // [3, 1] in map order.
        List<BigDecimal> realDataDetailList = new ArrayList<>(10);
        List<Integer> planEndList = new ArrayList<>(10);
        for(Map.Entry<String,Integer> controlLevel : controlLevelPlanEndMap.entrySet()){
            Integer endQty = controlLevelRealEndMap.get(controlLevel.getKey());
            if(endQty == null){
                endQty = 0;
            }
            realDataDetailList.add(BigDecimal.valueOf(endQty.intValue()));

            Integer planEndQty = controlLevel.getValue();
            planEndList.add(planEndQty);
        }
        // The key set is stored directly and becomes a JSON array when serialized, which
        // updateBarChartByJsonData reads back with getJSONArray.
        barDataObj.put(xAxisList,controlLevelPlanEndMap.keySet());
        barDataObj.put(realDataList,realDataDetailList);
        barDataObj.put(planEndQtyList,planEndList);
        barDataObj.put(cLevelPlanEndTaskIds,cLevelPlanEndTaskIdsMap);
        barDataObj.put(cLevelRealEndTaskIds,cLevelRealEndTaskIdsMap);
    }

    /**
     * 查询饼状图数据
     */
    protected void queryPieData(){
        //获取项目运营报告
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Same period logic as queryBarData but without any control level filter, so the pie
        // charts always cover every level. Left: tasks planned to end inside the period; right:
        // all tasks planned to end by its last day.
        DynamicObject project = dataEntity.getDynamicObject("project");
        String reportType = dataEntity.getString("reporttype");
        Date reportDate = dataEntity.getDate("reportcycle");
        if(project == null){
            return;
        }
        JSONObject leftPieDataObj = new JSONObject();
        JSONObject rightPieDataObj = new JSONObject();
        //通用过滤
        QFilter commonFilter = this.getCommonFilter();
        DynamicObject[] taskArr = null;
        DynamicObject[] totalTaskArr = null;

        if(StringUtils.equals(reportType,"01")){
            leftPieDataObj.put(chartTitleName, ResManager.loadKDString("本月执行占比","ProOperationalReportPlugin_5","pccs-placs-formplugin"));
            rightPieDataObj.put(chartTitleName, ResManager.loadKDString("累计执行占比","ProOperationalReportPlugin_6","pccs-placs-formplugin"));
            //本月第一天
            Date firstDayOfMonth = DateUtil.getFirstDayOfThisMonth(reportDate);
            //本月最后一天
            Date lastDayOfMonth = DateUtil.getLastDayOfThisMonth(reportDate);
            QFilter lessLastDayOfMonthFilter =  new QFilter("planendtime","<=",lastDayOfMonth);
            QFilter largeFirstDayOfMonthFilter =  new QFilter("planendtime",">=",firstDayOfMonth);
            taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfMonthFilter,largeFirstDayOfMonthFilter});
            totalTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfMonthFilter});
        }else{
            leftPieDataObj.put(chartTitleName, ResManager.loadKDString("本周执行占比","ProOperationalReportPlugin_7","pccs-placs-formplugin"));
            rightPieDataObj.put(chartTitleName, ResManager.loadKDString("累计执行占比","ProOperationalReportPlugin_6","pccs-placs-formplugin"));
            //本周第一天
            Date firstDayOfWeek = DateUtil.getThisWeekMonday(reportDate);
            //本周最后一天
            Date lastDayOfWeek = DateUtil.getThisWeekSunDay(reportDate);
            //小于本周最后一天
            QFilter lessLastDayOfWeekFilter =  new QFilter("planendtime","<=",lastDayOfWeek);
            QFilter largeFirstDayOfWeekFilter =  new QFilter("planendtime",">=",firstDayOfWeek);
            taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfWeekFilter,largeFirstDayOfWeekFilter});
            totalTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,controllevel,planendtime,completionstatus,project",new QFilter[]{commonFilter, lessLastDayOfWeekFilter});
        }
        // Stored as JSON strings for updateChart and pieChartapClick to parse later.
        this.setPieDataObj(leftPieDataObj,taskArr);
        this.setPieDataObj(rightPieDataObj,totalTaskArr);
        this.getModel().setValue(leftpiedata,leftPieDataObj.toJSONString());
        this.getModel().setValue(rightpiedata,rightPieDataObj.toJSONString());
    }

    /**
     * Counts the tasks in each of six completion statuses and builds one comma-terminated id
     * string per status; planEnd is the array length, so it also counts tasks with any other
     * status. Example: five tasks, two not started, one in progress and two on time, give planEnd
     * 5, unStart 2, progressing 1, onTimeEnd 2 and zero for the rest.
     */
    private void setPieDataObj(JSONObject pieDataObj, DynamicObject[] taskArr) {
        int unStartQty = 0;
        int progressingQty = 0;
        int onTimeEndQty = 0;
        int overTimeEndQty = 0;
        int overTimeNotEndQty = 0;
        int estimateDelayQty = 0;
        //拼接任务Ids的字符串
        StringBuilder unStartTaskIdsSb = new StringBuilder();
        StringBuilder progressingTaskIdsSb = new StringBuilder();
        StringBuilder onTimeEndTaskIdsSb = new StringBuilder();
        StringBuilder overTimeEndTaskIdsSb = new StringBuilder();
        StringBuilder overTimeNotEndTaskIdsSb = new StringBuilder();
        StringBuilder estimateDelayTaskIdsSb = new StringBuilder();
        for (DynamicObject task : taskArr) {
            String comPletionStatus = task.getString("completionstatus");
            String taskId = task.getPkValue().toString();
            //未开始
            if (StringUtils.equals(comPletionStatus, CompletionStatusEnum.UNSTART.getValue())) {
                unStartQty++;
                unStartTaskIdsSb.append(taskId).append(",");
                //进行中
            } else if (StringUtils.equals(comPletionStatus, CompletionStatusEnum.PROGRESSING.getValue())) {
                progressingQty++;
                progressingTaskIdsSb.append(taskId).append(",");
                //按时完成
            } else if (StringUtils.equals(comPletionStatus, CompletionStatusEnum.ONTIMECOMPLETE.getValue())) {
                onTimeEndQty++;
                onTimeEndTaskIdsSb.append(taskId).append(",");
                //逾期完成
            } else if (StringUtils.equals(comPletionStatus, CompletionStatusEnum.OVERDUECOMPLETE.getValue())) {
                overTimeEndQty++;
                overTimeEndTaskIdsSb.append(taskId).append(",");
                //逾期未完成
            } else if (StringUtils.equals(comPletionStatus, CompletionStatusEnum.OVERDUE.getValue())) {
                overTimeNotEndQty++;
                overTimeNotEndTaskIdsSb.append(taskId).append(",");
                //预计逾期
            } else if (StringUtils.equals(comPletionStatus, CompletionStatusEnum.ESTIMATEDELAY.getValue())) {
                estimateDelayQty++;
                estimateDelayTaskIdsSb.append(taskId).append(",");
            }
        }
        //将图表数据加入
        //计划完成
        pieDataObj.put(planEnd, taskArr.length);
        //未开始
        pieDataObj.put(unStart, unStartQty);
        //进行中
        pieDataObj.put(progressing, progressingQty);
        //按时完成
        pieDataObj.put(onTimeEnd, onTimeEndQty);
        //逾期完成
        pieDataObj.put(overTimeEnd, overTimeEndQty);
        //逾期未完成
        pieDataObj.put(overTimeNotEnd, overTimeNotEndQty);
        //预计逾期
        pieDataObj.put(estimateDelay, estimateDelayQty);

        //拼接任务Ids
        pieDataObj.put(unStartTaskIds, unStartTaskIdsSb.toString());
        pieDataObj.put(progressingTaskIds, progressingTaskIdsSb.toString());
        pieDataObj.put(onTimeEndTaskIds, onTimeEndTaskIdsSb.toString());
        pieDataObj.put(overTimeEndTaskIds, overTimeEndTaskIdsSb.toString());
        pieDataObj.put(overTimeNotEndTaskIds, overTimeNotEndTaskIdsSb.toString());
        pieDataObj.put(estimateDelayTaskIds, estimateDelayTaskIdsSb.toString());
    }

    /**
     * 更新饼状图
     * @param chartKey 图表标识
     * @param pieDataObject 饼状图json数据
     */
    protected void updatePieChartByJsonData( String chartKey,JSONObject pieDataObject){
        // Counts are read back as BigDecimal; a missing key yields null, which skips that slice.
        // The chart is cleared and rebuilt on every call.
        String pieTiltleName = pieDataObject.getString("chartTitleName");
        BigDecimal planEndQty = pieDataObject.getBigDecimal("planEnd");
        BigDecimal unStartQty = pieDataObject.getBigDecimal("unStart");
        BigDecimal progessingQty = pieDataObject.getBigDecimal("progressing");
        BigDecimal onTimeEndQty = pieDataObject.getBigDecimal("onTimeEnd");
        BigDecimal overTimeEndQty = pieDataObject.getBigDecimal("overTimeEnd");
        BigDecimal overTimeNotEndQty = pieDataObject.getBigDecimal("overTimeNotEnd");
        BigDecimal estimateDelayQty = pieDataObject.getBigDecimal("estimateDelay");
        PieChart pieChart1 = this.getControl(chartKey);
        pieChart1.clearData();
        pieChart1.setTitleAlign(XAlign.left, YAlign.top);
        //显示提示信息
        pieChart1.setShowTooltip(true);
        //图表标题
        pieChart1.setName(new LocaleString(pieTiltleName));
        //饼状图系列
        PieSeries pieSeries1 = pieChart1.createPieSeries(String.format(ResManager.loadKDString("计划完成 (%s) 条","ProOperationalReportPlugin_8","pccs-placs-formplugin"),planEndQty));
        //设置中心位置
        pieSeries1.setCenter("50%", "55%");
        //设置半径
        pieSeries1.setRadius("62%");
        //是否有数据
        boolean flag = false;
        //未开始
        if(unStartQty != null && unStartQty.compareTo(BigDecimal.ZERO) != 0){
            // Only non-zero statuses become slices, each with a fixed colour per status matching
            // the crux strip colours; any added slice sets flag.
            pieSeries1.addData(ResManager.loadKDString("未开始","ProOperationalReportPlugin_9","pccs-placs-formplugin"), unStartQty,"#D2DBDE");
            flag = true;
        }
        //进行中
        if(progessingQty != null && progessingQty.compareTo(BigDecimal.ZERO) != 0){
            pieSeries1.addData(ResManager.loadKDString("进行中","ProOperationalReportPlugin_10","pccs-placs-formplugin"), progessingQty,"#00BBFF");
            flag = true;
        }
        //按时完成
        if(onTimeEndQty != null && onTimeEndQty.compareTo(BigDecimal.ZERO) != 0){
            pieSeries1.addData(ResManager.loadKDString("按时完成","ProOperationalReportPlugin_11","pccs-placs-formplugin"), onTimeEndQty,"#83F348");
            flag = true;
        }
        //逾期完成
        if(overTimeEndQty != null && overTimeEndQty.compareTo(BigDecimal.ZERO) != 0){
            pieSeries1.addData(ResManager.loadKDString("逾期完成","ProOperationalReportPlugin_12","pccs-placs-formplugin"), overTimeEndQty,"#2DECE9");
            flag = true;
        }
        //逾期未完成
        if(overTimeNotEndQty != null && overTimeNotEndQty.compareTo(BigDecimal.ZERO) != 0){
            pieSeries1.addData(ResManager.loadKDString("逾期未完成","ProOperationalReportPlugin_13","pccs-placs-formplugin"), overTimeNotEndQty,"#FF585A");
            flag = true;
        }
        //预计逾期
        if(estimateDelayQty != null && estimateDelayQty.compareTo(BigDecimal.ZERO) != 0){
            pieSeries1.addData(ResManager.loadKDString("预计逾期","ProOperationalReportPlugin_14","pccs-placs-formplugin"), estimateDelayQty,"#FFC000");
            flag = true;
        }
        //副标题及标签格式
        Map<String,Object> labelMap = new HashMap<>(16);
        Map<String,Object> subTextMap = new HashMap<>(16);
        // The subtitle repeats the planned total in red text, and the slice label formatter comes
        // from a localized resource set as the series label property.
        subTextMap.put("color","#FF3300");
        subTextMap.put("fontSize","13");
        pieChart1.setTitlePropValue("subtext", "（" + String.format(ResManager.loadKDString("计划完成 (%s) 条","ProOperationalReportPlugin_8","pccs-placs-formplugin"),planEndQty) + "）");
        pieChart1.setTitlePropValue("subtextStyle", subTextMap);
        Map<String,Object> normalMap = new HashMap<>(16);
        normalMap.put("formatter",ResManager.loadKDString("{b}：{c} 条\n占比：{d}%","ProOperationalReportPlugin_15","pccs-placs-formplugin"));
        labelMap.put("normal",normalMap);
        pieSeries1.setPropValue("label", labelMap);
        // With no non-zero status a single grey zero-valued no-data slice is added so the chart
        // still shows a series; both paths end with refresh.
        if(!flag){
            pieSeries1.addData(ResManager.loadKDString("无数据","ProOperationalReportPlugin_16","pccs-placs-formplugin"), BigDecimal.ZERO,"#BEBEBE");
            //显示图表
            pieChart1.refresh();
            return;
        }
        //显示图表
        pieChart1.refresh();
    }

    /**
     * 更新柱状图
     * @param chartKey 图表标识
     * @param barDataObject 柱状图Json数据
     */
    protected void updateBarChartByJsonData( String chartKey, JSONObject barDataObject){
        // Copies the three JSON arrays into Java arrays. The x-axis and completed arrays are read
        // first without a check, while a missing planned list returns before the chart is cleared,
        // leaving the previous drawing in place.
        String chartTitleName = barDataObject.getString("chartTitleName");
        JSONArray xAxisListArr = barDataObject.getJSONArray(xAxisList);
        String[] xAxisList = new String[xAxisListArr.size()];
        for(int i = 0; i< xAxisListArr.size(); i++){
            xAxisList[i] = (String)xAxisListArr.get(i);
        }
        JSONArray realDataListArr = barDataObject.getJSONArray(realDataList);
        BigDecimal[] realDataList = new BigDecimal[realDataListArr.size()];
        for(int i = 0; i< realDataListArr.size(); i++){
            realDataList[i] =  realDataListArr.getBigDecimal(i);
        }
        JSONArray planEndQtyListArr = barDataObject.getJSONArray(planEndQtyList);
        if(planEndQtyListArr == null){
            return;
        }
        Integer[] planEndList = new Integer[planEndQtyListArr.size()];
        for(int i = 0; i< planEndQtyListArr.size(); i++){
            planEndList[i] =  planEndQtyListArr.getInteger(i);
        }

        HistogramChart histogramChart = this.getControl(chartKey);
        histogramChart.clearData();
        //设置图表标题居左
        histogramChart.setTitleAlign(XAlign.left, YAlign.top);
        //设置图例居右
        histogramChart.setLegendAlign(XAlign.right, YAlign.top);
        //显示提示信息
        histogramChart.setShowTooltip(true);
        //设置图表边距
        histogramChart.setMargin(Position.top, "60px");
        //图表标题
        histogramChart.setName(new LocaleString(chartTitleName));
        Axis yAxis = histogramChart.createYAxis(ResManager.loadKDString("任务数","ProOperationalReportPlugin_17","pccs-placs-formplugin"), AxisType.value);
        //最大值随计划任务数的变化而变化
        Integer max = 0;
        // The y-axis maximum is 1.2 times the largest planned count, rounded half up to a whole
        // number. Example: largest 7 gives 8.4, so 8; largest 3 gives 3.6, so 4; no levels give 0.
        for(Integer integer : planEndList){
            if(integer >  max){
                max = integer;
            }
        }
        // One label style, shown inside the bars at font size 14, is shared by both series.
        kd.bos.form.chart.Label plLabel = new kd.bos.form.chart.Label();
        plLabel.setShow(true);
        plLabel.setFontSize("14");
        plLabel.setPosition(Position.inside);

        // Both series use stack "aa", so each control level shows one stacked column made of the
        // planned part and the completed part; the first series holds planned counts, the second
        // completed counts.
        BarSeries series1 = histogramChart.createBarSeries(ResManager.loadKDString("计划完成数","ProOperationalReportPlugin_18","pccs-placs-formplugin"));
        series1.setBarWidth("50px");
        series1.setStack("aa");
        series1.setData(planEndList);

        series1.setColor("#00BBFF");
        series1.setLabel(plLabel);
        BigDecimal xBigDecimal = BigDecimal.valueOf(max.intValue()).multiply(new BigDecimal("1.2")).setScale(0, RoundingMode.HALF_UP);
        yAxis.setMax(xBigDecimal);
        // X-axis categories are the control level names, in the same order as both data arrays.
        histogramChart.createXAxis("", xAxisList);


        BarSeries series = histogramChart.createBarSeries(ResManager.loadKDString("实际完成数","ProOperationalReportPlugin_19","pccs-placs-formplugin"));
        series.setBarWidth("50px");
        series.setStack("aa");
        series.setData(realDataList);

        series.setColor("#83F348");
        series.setLabel(plLabel);

        //显示图例
        histogramChart.setShowLegend(true);
        //显示图表
        histogramChart.refresh();
    }

    /**
     * 更新数据明细名称
     */
    protected void updateDataDetailEntryName(){
        // Labels follow the report type: only "02" switches to weekly wording, and any other value
        // keeps the monthly labels. The thismonth column header of the detail grid and the text of
        // the two cycle panels are updated.
        String reportType = this.getModel().getDataEntity().getString("reporttype");

        String thisMonthColName = ResManager.loadKDString("本月","ProOperationalReportPlugin_20","pccs-placs-formplugin");
        String thisCycleTaskEntryName = ResManager.loadKDString("本月任务","ProOperationalReportPlugin_21","pccs-placs-formplugin");
        String nextCycleTaskEntryName = ResManager.loadKDString("下月任务","ProOperationalReportPlugin_22","pccs-placs-formplugin");
        //如果为周报
        if(StringUtils.equals("02",reportType)){
            thisMonthColName = ResManager.loadKDString("本周","ProOperationalReportPlugin_23","pccs-placs-formplugin");
            thisCycleTaskEntryName = ResManager.loadKDString("本周任务","ProOperationalReportPlugin_24","pccs-placs-formplugin");
            nextCycleTaskEntryName = ResManager.loadKDString("下周任务","ProOperationalReportPlugin_25","pccs-placs-formplugin");
        }


        EntryGrid grid = (EntryGrid)this.getView().getControl("datadetailentry");
        grid.setColumnProperty("thismonth","header",new LocaleString(thisMonthColName));

        Map<String,Object> thisCycleMap = new HashMap<>(16);
        thisCycleMap.put("text",new LocaleString(thisCycleTaskEntryName));
        this.getView().updateControlMetadata("thiscycleap", thisCycleMap);

        Map<String,Object> nextCycleMap = new HashMap<>(16);
        nextCycleMap.put("text",new LocaleString(nextCycleTaskEntryName));
        this.getView().updateControlMetadata("nextcycleap", nextCycleMap);
    }

    /**
     * 更新分录颜色
     */
    protected void updateEntryColor(){
        // Reapplies the risk colour of each task-name cell in all three task entries after
        // binding. Each row's task is reloaded by id, one load per row, so the colour reflects the
        // task's current riskcolor rather than a stored value; every row is expected to reference
        // a task.
        int cruxnodRow = this.getModel().getEntryRowCount("cruxnodeentry");
        int thiscyctaskRow = this.getModel().getEntryRowCount("thiscyctaskentry");
        int nextcyctaskRow = this.getModel().getEntryRowCount("nextcyctaskentry");
        List<CellStyle> styles1 = new ArrayList<>(10);
        for(int i = 0;i < cruxnodRow;i++){
            DynamicObject cruxtask = (DynamicObject)this.getModel().getValue("cruxtask",i);
            cruxtask = BusinessDataServiceHelper.loadSingle(cruxtask.getPkValue(),MetaDataUtil.getEntityId(this.getAppId(), "task"));
            CellStyle style = new CellStyle();
            style.setRow(i);
            style.setFieldKey("cruxtaskname");
            String riskColor = cruxtask.getString("riskcolor");
            // Yellow risk shades the name cell yellow and red risk shades it with a red tone; any
            // other value gets a style without a background colour.
            if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
                style.setBackColor("yellow");
            } else if(RiskColorEnum.RED.getValue().equals(riskColor)){
                style.setBackColor("#FD6C6A");
            }
            styles1.add(style);
        }
        EntryGrid cruxnodeentry = (EntryGrid)this.getView().getControl("cruxnodeentry");
        cruxnodeentry.setCellStyle(styles1);
        this.getView().updateView("cruxnodeentry");

        List<CellStyle> styles2 = new ArrayList<>(10);
        for(int i = 0;i < thiscyctaskRow;i++){
            DynamicObject cruxtask = (DynamicObject)this.getModel().getValue("thiscycletask",i);
            cruxtask = BusinessDataServiceHelper.loadSingle(cruxtask.getPkValue(),MetaDataUtil.getEntityId(this.getAppId(), "task"));
            CellStyle style = new CellStyle();
            style.setRow(i);
            style.setFieldKey("thiscycletaskname");
            String riskColor = cruxtask.getString("riskcolor");
            if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
                style.setBackColor("yellow");
            } else if(RiskColorEnum.RED.getValue().equals(riskColor)){
                style.setBackColor("#FD6C6A");
            }
            styles2.add(style);
        }
        EntryGrid thiscyctaskentry = (EntryGrid)this.getView().getControl("thiscyctaskentry");
        thiscyctaskentry.setCellStyle(styles2);
        this.getView().updateView("thiscyctaskentry");

        List<CellStyle> styles3 = new ArrayList<>(10);
        for(int i = 0;i < nextcyctaskRow;i++){
            DynamicObject cruxtask = (DynamicObject)this.getModel().getValue("nextcycletask",i);
            cruxtask = BusinessDataServiceHelper.loadSingle(cruxtask.getPkValue(),MetaDataUtil.getEntityId(this.getAppId(), "task"));
            CellStyle style = new CellStyle();
            style.setRow(i);
            style.setFieldKey("nextcycletaskname");
            String riskColor = cruxtask.getString("riskcolor");
            if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
                style.setBackColor("yellow");
            } else if(RiskColorEnum.RED.getValue().equals(riskColor)){
                style.setBackColor("#FD6C6A");
            }
            styles3.add(style);
        }
        EntryGrid nextcyctaskentry = (EntryGrid)this.getView().getControl("nextcyctaskentry");
        nextcyctaskentry.setCellStyle(styles3);
        this.getView().updateView("nextcyctaskentry");
    }

    /**
     * 统计任务数量
     */
    protected void statisticsTaskCount(){
        // Recounts the this-cycle entry into the summary fields by its stored status column. Only
        // four statuses have their own field; not-started and estimated-delay rows count only
        // toward the total. Example: six rows with two on time, one in progress, one overdue and
        // two not started give total 6, on time 2, in progress 1, overdue unfinished 1, overdue
        // finished 0.
        DynamicObjectCollection taskCol = this.getModel().getEntryEntity("thiscyctaskentry");
        int totalQty = taskCol.size();
        int onTimeEndQty = 0;
        int overTimeEndQty = 0;
        int processQty = 0;
        int overTimeNotEndQty = 0;
        for(DynamicObject dynamicObject : taskCol){
            String status = dynamicObject.getString("thistaskstatus");
            if(StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(),status)){
                onTimeEndQty ++;
            } else if(StringUtils.equals(CompletionStatusEnum.PROGRESSING.getValue(),status)){
                processQty ++;
            } else if(StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(),status)){
                overTimeEndQty ++;
            } else if(StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(),status)){
                overTimeNotEndQty ++;
            }
        }
        this.getModel().setValue("totalqty",totalQty);
        this.getModel().setValue("ontimeqty",onTimeEndQty);
        this.getModel().setValue("overtimeendqty",overTimeEndQty);
        this.getModel().setValue("processqty",processQty);
        this.getModel().setValue("overtimenotendqty",overTimeNotEndQty);
    }

    /**
     * 更新数据明细
     */
    protected void updateDataDetailEntry() {
        // Nothing changes without a project; the detail entry is cleared only after that check.
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        if(project == null){
            return;
        }
        this.getModel().deleteEntryData("datadetailentry");
        //通用过滤
        QFilter commonFilter = this.getCommonFilter();
        // Only tasks belonging to major plans are counted, and only those planned to end by the
        // period's last day, which is the month end for "01" and the week's Sunday otherwise.
        QFilter belongPlanTypeFilter = new QFilter("belongplantype.plantype","=",PlanTypeEnum.MAJORPLAN.getValue());
        String reportType = this.getModel().getDataEntity().getString("reporttype");
        Date reportDate = this.getModel().getDataEntity().getDate("reportcycle");
        //小于本期最后一天
        Date lastDayOfMonth = reportDate;
        if(StringUtils.equals(reportType,"01")){
            lastDayOfMonth = DateUtil.getLastDayOfThisMonth(reportDate);
        }else{
            lastDayOfMonth = DateUtil.getThisWeekSunDay(reportDate);
        }
        QFilter lessLastDayOfMonthFilter =  new QFilter("planendtime","<=",lastDayOfMonth);
        DynamicObject[] majorTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,name,majortype,planendtime,completionstatus", new QFilter[]{commonFilter,lessLastDayOfMonthFilter,belongPlanTypeFilter});

        // Two maps keyed by major type id: one of counters, and one of comma-terminated id strings
        // under keys equal to the detail entry's field names, which detailEntryCellLinkClick
        // relies on.
        Map<String,Map<String,Integer>> majorTypeMap = new HashMap<>(16);
        Map<String,Map<String,String>> entryMap = new HashMap<>(16);
        for(DynamicObject task : majorTaskArr){
            DynamicObject majorType = task.getDynamicObject("majortype");
            String status = task.getString("completionstatus");
            Date planEndTime = task.getDate("planendtime");
            // The period start is the first day of the month for "01" and the Monday otherwise; it
            // has the same value for every task.
            Date firstDayOfThisMonth = StringUtils.equals(reportType,"01") ? DateUtil.getFirstDayOfThisMonth(reportDate) : DateUtil.getThisWeekMonday(reportDate);
            if(majorType != null){
                String majorTypeId = majorType.getString("id");
                //任务统计Map
                Map<String,Integer> taskQtyMap = majorTypeMap.get(majorTypeId);
                //任务Ids的Map
                Map<String,String> taskIdsMap = entryMap.get(majorTypeId);
                if(taskQtyMap == null){
                    taskQtyMap = new HashMap<>(16);
                }
                if(taskIdsMap == null){
                    taskIdsMap = new HashMap<>(16);
                }
                // Current values are read with defaults of 0 or empty; counters and id strings are
                // then recomputed only in the branch that matches the task, and all eight are
                // written back.
                Integer planEndQty = taskQtyMap.getOrDefault("planEndQty", 0);
                Integer onTimeEndQty = taskQtyMap.getOrDefault("onTimeEndQty", 0);
                Integer overTimeEndQty = taskQtyMap.getOrDefault("overTimeEndQty", 0);
                Integer overTimeNotEndQty = taskQtyMap.getOrDefault("overTimeNotEndQty", 0);
                Integer totalPlanEndQty = taskQtyMap.getOrDefault("totalPlanEndQty", 0);
                Integer totalOnTimeEndQty = taskQtyMap.getOrDefault("totalOnTimeEndQty", 0);
                Integer totalOverTimeEndQty = taskQtyMap.getOrDefault("totalOverTimeEndQty", 0);
                Integer totalOverTimeNotEndQty = taskQtyMap.getOrDefault("totalOverTimeNotEndQty", 0);

                //累计 计划结束任务Ids
                String totalPlanEndTIds = taskIdsMap.getOrDefault("entrytotalplanend", "");
                //累计 按时完成任务Ids
                String totalOnTimeEndTIds = taskIdsMap.getOrDefault("entrytotalontimeend", "");
                //累计 逾期完成任务Ids
                String totalOverTimeEndTIds = taskIdsMap.getOrDefault("entrytotalovertimeend", "");
                //累计 逾期未完成任务Ids
                String totalOverTimeNotEndTIds = taskIdsMap.getOrDefault("entrytotalovertimenotend", "");

                //本期 计划结束任务Ids
                String planEndTIds = taskIdsMap.getOrDefault("entryplanend", "");
                //本期 按时完成任务Ids
                String onTimeEndTIds = taskIdsMap.getOrDefault("entryontimeend", "");
                //本期 逾期完成任务Ids
                String overTimeEndTIds = taskIdsMap.getOrDefault("entryovertimeend", "");
                //本期 逾期未完成任务Ids
                String overTimeNotEndTIds = taskIdsMap.getOrDefault("entryovertimenotend", "");
                //所有计划结束
                totalPlanEndQty = taskQtyMap.get("totalPlanEndQty");
                // Every loaded task adds to the cumulative planned count and ids, and its status
                // may add it to one cumulative on-time, overdue-complete or overdue-unfinished
                // bucket. Tasks with other statuses count only as planned.
                totalPlanEndQty = totalPlanEndQty == null ? 1 : totalPlanEndQty+1;
                totalPlanEndTIds = taskIdsMap.get("entrytotalplanend");
                totalPlanEndTIds = (totalPlanEndTIds == null ? "" : totalPlanEndTIds) + task.getPkValue().toString() + ",";
                if(StringUtils.equals(status, CompletionStatusEnum.ONTIMECOMPLETE.getValue())){
                    //所有按时完成
                    totalOnTimeEndQty = taskQtyMap.get("totalOnTimeEndQty");
                    totalOnTimeEndQty = totalOnTimeEndQty == null ? 1 : totalOnTimeEndQty+1;
                    totalOnTimeEndTIds = taskIdsMap.get("entrytotalontimeend");
                    totalOnTimeEndTIds =(totalOnTimeEndTIds == null ? "" : totalOnTimeEndTIds)  + task.getPkValue().toString() + ",";
                }else if(StringUtils.equals(status, CompletionStatusEnum.OVERDUECOMPLETE.getValue())){
                    //所有逾期完成
                    totalOverTimeEndQty = taskQtyMap.get("totalOverTimeEndQty");
                    totalOverTimeEndQty = totalOverTimeEndQty == null ? 1 : totalOverTimeEndQty+1;
                    totalOverTimeEndTIds = taskIdsMap.get("entrytotalovertimeend");
                    totalOverTimeEndTIds = (totalOverTimeEndTIds == null ? "" : totalOverTimeEndTIds) + task.getPkValue().toString() + ",";
                }else if(StringUtils.equals(status, CompletionStatusEnum.OVERDUE.getValue())){
                    //所有逾期未完成
                    totalOverTimeNotEndQty = taskQtyMap.get("totalOverTimeNotEndQty");
                    totalOverTimeNotEndQty = totalOverTimeNotEndQty == null ? 1 : totalOverTimeNotEndQty+1;
                    totalOverTimeNotEndTIds = taskIdsMap.get("entrytotalovertimenotend");
                    totalOverTimeNotEndTIds = (totalOverTimeNotEndTIds == null ? "" : totalOverTimeNotEndTIds) + task.getPkValue().toString() + ",";
                }
                //计划结束时间不早于本月第一天
                if(!planEndTime.before(firstDayOfThisMonth)){
                    // Tasks planned to end on or after the period start also count in the period
                    // columns under the same status rules. Example: a major type with an on-time
                    // task planned for an earlier period and an overdue unfinished task planned
                    // for this one shows cumulative planned 2, on time 1, overdue unfinished 1,
                    // and period planned 1, overdue unfinished 1.
                    planEndQty = taskQtyMap.get("planEndQty");
                    planEndQty = planEndQty == null ? 1 : planEndQty+1;
                    planEndTIds = taskIdsMap.get("entryplanend");
                    planEndTIds = (planEndTIds == null ? "" : planEndTIds)  + task.getPkValue().toString() + ",";

                    if(StringUtils.equals(status, CompletionStatusEnum.ONTIMECOMPLETE.getValue())){
                        //按时完成
                        onTimeEndQty = taskQtyMap.get("onTimeEndQty");
                        onTimeEndQty = onTimeEndQty == null ? 1 : onTimeEndQty+1;
                        onTimeEndTIds = taskIdsMap.get("entryontimeend");
                        onTimeEndTIds =(onTimeEndTIds == null ? "" : onTimeEndTIds) + task.getPkValue().toString() + ",";
                    }else if(StringUtils.equals(status, CompletionStatusEnum.OVERDUECOMPLETE.getValue())){
                        //逾期完成
                        overTimeEndQty = taskQtyMap.get("overTimeEndQty");
                        overTimeEndQty = overTimeEndQty == null ? 1 : overTimeEndQty+1;
                        overTimeEndTIds = taskIdsMap.get("entryovertimeend");
                        overTimeEndTIds = (overTimeEndTIds == null ? "" : overTimeEndTIds) + task.getPkValue().toString() + ",";
                    }else if(StringUtils.equals(status, CompletionStatusEnum.OVERDUE.getValue())){
                        //逾期未完成
                        overTimeNotEndQty = taskQtyMap.get("overTimeNotEndQty");
                        overTimeNotEndQty = overTimeNotEndQty == null ? 1 : overTimeNotEndQty+1;
                        overTimeNotEndTIds = taskIdsMap.get("entryovertimenotend");
                        overTimeNotEndTIds = (overTimeNotEndTIds == null ? "" : overTimeNotEndTIds) + task.getPkValue().toString() + ",";
                    }
                }
                //本期任务统计
                taskQtyMap.put("planEndQty",planEndQty);
                taskQtyMap.put("onTimeEndQty",onTimeEndQty);
                taskQtyMap.put("overTimeEndQty",overTimeEndQty);
                taskQtyMap.put("overTimeNotEndQty",overTimeNotEndQty);

                //所有任务统计
                taskQtyMap.put("totalPlanEndQty",totalPlanEndQty);
                taskQtyMap.put("totalOnTimeEndQty",totalOnTimeEndQty);
                taskQtyMap.put("totalOverTimeEndQty",totalOverTimeEndQty);
                taskQtyMap.put("totalOverTimeNotEndQty",totalOverTimeNotEndQty);

                majorTypeMap.put(majorTypeId,taskQtyMap);

                //本期Ids
                taskIdsMap.put("entryplanend",planEndTIds);
                taskIdsMap.put("entryontimeend",onTimeEndTIds);
                taskIdsMap.put("entryovertimeend",overTimeEndTIds);
                taskIdsMap.put("entryovertimenotend",overTimeNotEndTIds);

                //所有Ids
                taskIdsMap.put("entrytotalplanend",totalPlanEndTIds);
                taskIdsMap.put("entrytotalontimeend",totalOnTimeEndTIds);
                taskIdsMap.put("entrytotalovertimeend",totalOverTimeEndTIds);
                taskIdsMap.put("entrytotalovertimenotend",totalOverTimeNotEndTIds);
                entryMap.put(majorTypeId,taskIdsMap);
            }
        }
        // The id map is saved to datadetail even when empty and before the panel check, so later
        // hyperlink clicks read the ids from this build.
        String datadetailJson = SerializationUtils.toJsonString(entryMap);
        this.getModel().setValue("datadetail",datadetailJson);
        if(majorTypeMap.isEmpty()){
            this.getView().setVisible(false, "datadetalap");
            return;
        }
        this.getView().setVisible(true, "datadetalap");
        // One row is created per major type id in map order, and each receives both its period
        // counts and its cumulative counts.
        for(Map.Entry<String,Map<String,Integer>> major : majorTypeMap.entrySet()){
            int rowIndex = this.getModel().createNewEntryRow("datadetailentry");
            this.getModel().setValue("majortype",major.getKey(),rowIndex);
            Map<String,Integer> taskQtyMap = major.getValue();
            this.getModel().setValue("entryplanend",taskQtyMap.get("planEndQty"),rowIndex);
            this.getModel().setValue("entryontimeend",taskQtyMap.get("onTimeEndQty"),rowIndex);
            this.getModel().setValue("entryovertimeend",taskQtyMap.get("overTimeEndQty"),rowIndex);
            this.getModel().setValue("entryovertimenotend",taskQtyMap.get("overTimeNotEndQty"),rowIndex);

            this.getModel().setValue("entrytotalplanend",taskQtyMap.get("totalPlanEndQty"),rowIndex);
            this.getModel().setValue("entrytotalontimeend",taskQtyMap.get("totalOnTimeEndQty"),rowIndex);
            this.getModel().setValue("entrytotalovertimeend",taskQtyMap.get("totalOverTimeEndQty"),rowIndex);
            this.getModel().setValue("entrytotalovertimenotend",taskQtyMap.get("totalOverTimeNotEndQty"),rowIndex);
        }
    }

    /**
     * 更新项目开展情况
     */
    protected void updateProcessEntry() {
        //获取项目运营报告
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        // Nothing changes without a project; otherwise the progress entry is rebuilt from the
        // project's major plans in bill status C.
        if(project == null){
            return;
        }
        this.getModel().deleteEntryData("progressentry");
        QFilter majorTypeFilter = new QFilter("majortype.plantype","=",PlanTypeEnum.MAJORPLAN.getValue());
        QFilter projectFilter = new QFilter("project","=",project.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus","=","C");
        DynamicObject[] majorPlanArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "specialplan"),"id,name,majortype"
                , new QFilter[]{projectFilter,majorTypeFilter,billStatusFilter});
        // With no matching plan the progress panel is hidden and the entry stays empty.
        if(majorPlanArr == null || majorPlanArr.length == 0){
            this.getView().setVisible(false, "processap");
            return;
        }
        this.getView().setVisible(true, "processap");
        // The set drops duplicate major type names so each appears once; its iteration order is
        // not fixed.
        Set<String> majorNameSet = new HashSet<>();
        for(DynamicObject majorPlan : majorPlanArr){
            DynamicObject majorType = majorPlan.getDynamicObject("majortype");
            if(majorType != null){
                majorNameSet.add(majorType.getString("name"));
            }
        }
        // The first row is always the overall description row, followed by one row per distinct
        // major type name.
        int rowIndex = this.getModel().createNewEntryRow("progressentry");
        this.getModel().setValue("majortypename", ResManager.loadKDString("整体说明","ProOperationalReportPlugin_26","pccs-placs-formplugin"),rowIndex);
        for(String majorName : majorNameSet){
            rowIndex = this.getModel().createNewEntryRow("progressentry");
            this.getModel().setValue("majortypename", majorName,rowIndex);
        }
    }

    /**
     * 设置关键任务明细
     * @param task 关键任务
     * @param rowIndex 行号
     */
    protected void setCruxTaskDetail(DynamicObject task, int rowIndex,List<CellStyle> styles) {
        // Copies the display values of one crux task into the given row and appends that row's
        // risk-colour style for the caller to apply in one batch.
        this.getModel().setValue("cruxtaskstatus",task.get("completionstatus"), rowIndex);
        this.getModel().setValue("cruxtaskname",task.getString("name"), rowIndex);
        DynamicObject majorType = task.getDynamicObject("majortype");
        if(majorType != null){
            this.getModel().setValue("cruxmajorname",majorType.getString("name"), rowIndex);
        }
        // percent is divided by 100 and kept to two decimals, rounding half up: 75 becomes 0.75
        // and 33.333 becomes 0.33. percent must not be null here.
        this.getModel().setValue("cruxpercent",task.getBigDecimal("percent").divide(BigDecimal.valueOf(100),2, RoundingMode.HALF_UP), rowIndex);
        this.getModel().setValue("cruxplanendtime",task.get("planendtime"), rowIndex);
        this.getModel().setValue("cruxrealendtime",task.get("realendtime"), rowIndex);
        this.getModel().setValue("cruxrealtimedeviation",task.get("realtimedeviation"), rowIndex);
        DynamicObject responsiblePerson = task.getDynamicObject("responsibleperson");
        if(responsiblePerson != null){
            this.getModel().setValue("cruxresponsibleperson",responsiblePerson.getString("name"), rowIndex);
        }
        DynamicObject responsibleDept = task.getDynamicObject("responsibledept");
        if(responsibleDept != null){
            this.getModel().setValue("cruxresponsibledept",responsibleDept.getString("name"), rowIndex);
        }
        DynamicObjectCollection cooperationPersons = task.getDynamicObjectCollection("multicooperationperson");
        // Cooperating persons' names are joined with ";" and the trailing separator is removed, so
        // [A, B] gives "A;B". Each item is expected to reference a person.
        if(cooperationPersons != null && cooperationPersons.size()>0){
            StringBuilder cooPersonStr = new StringBuilder();
            cooperationPersons.stream().forEach(o -> cooPersonStr.append(o.getDynamicObject("fbasedataid").getString("name")).append(";"));
            if(cooPersonStr.length() > 0){
                cooPersonStr.deleteCharAt(cooPersonStr.length()-1);
            }
            this.getModel().setValue("cruxcooperationperson",cooPersonStr, rowIndex);
        }
        DynamicObjectCollection cooperationDepts = task.getDynamicObjectCollection("multicooperationdept");
        if(cooperationDepts != null && cooperationDepts.size()>0){
            StringBuilder cooDeptsStr = new StringBuilder();
            cooperationDepts.stream().forEach(o -> cooDeptsStr.append(o.getDynamicObject("fbasedataid").getString("name")).append(";"));
            if(cooDeptsStr.length() > 0){
                cooDeptsStr.deleteCharAt(cooDeptsStr.length()-1);
            }
            this.getModel().setValue("cruxcooperationdept",cooDeptsStr, rowIndex);
        }
        // The task version is kept in cruxversion so cruxTaskLinkClick can open the task at the
        // version recorded in this report.
        this.getModel().setValue("cruxversion",task.get("version"), rowIndex);
        CellStyle style = new CellStyle();
        style.setRow(rowIndex);
        style.setFieldKey("cruxtaskname");
        String riskColor = task.getString("riskcolor");
        if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
            style.setBackColor("yellow");
        } else if(RiskColorEnum.RED.getValue().equals(riskColor)){
            style.setBackColor("#FD6C6A");
        }
        styles.add(style);
    }

    /**
     * 设置本周期任务明细
     * @param task 本周期任务
     * @param rowIndex 行号
     */
    protected void setThisCycleTaskDetail(DynamicObject task, int rowIndex,List<CellStyle> styles) {
        // Fills one this-cycle row; thistaskstatus feeds statisticsTaskCount and thisversion feeds
        // thisCycleTaskLinkClick.
        this.getModel().setValue("thistaskstatus",task.get("completionstatus"), rowIndex);
        this.getModel().setValue("thiscycletaskname",task.getString("name"), rowIndex);
        DynamicObject taskType = task.getDynamicObject("tasktype");
        if(taskType != null){
            this.getModel().setValue("thistasktype",taskType.getString("name"), rowIndex);
        }
        DynamicObject majorType = task.getDynamicObject("majortype");
        if (majorType != null) {
            this.getModel().setValue("thismajorname", majorType.getString("name"), rowIndex);
        }
        DynamicObject responsiblePerson = task.getDynamicObject("responsibleperson");
        if(responsiblePerson != null){
            this.getModel().setValue("thisresponsibleperson",responsiblePerson.getString("name"), rowIndex);
        }
        this.getModel().setValue("thisplanendtime",task.get("planendtime"), rowIndex);
        this.getModel().setValue("thisrealendtime",task.get("realendtime"), rowIndex);
        this.getModel().setValue("thisrealtimedeviation",task.get("realtimedeviation"), rowIndex);
        this.getModel().setValue("thisversion",task.get("version"), rowIndex);
        CellStyle style = new CellStyle();
        style.setRow(rowIndex);
        style.setFieldKey("thiscycletaskname");
        String riskColor = task.getString("riskcolor");
        if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
            style.setBackColor("yellow");
        } else if(RiskColorEnum.RED.getValue().equals(riskColor)){
            style.setBackColor("#FD6C6A");
        }
        styles.add(style);
    }

    /**
     * 设置下周期任务明细
     * @param task 下周期任务
     * @param rowIndex 行号
     */
    protected void setNextCycleTaskDetail(DynamicObject task, int rowIndex,List<CellStyle> styles) {
        // Fills one next-cycle row; unlike the other two helpers it sets no status column and
        // lists only cooperating persons, not cooperating departments.
        this.getModel().setValue("nextcycletaskname",task.getString("name"), rowIndex);
        DynamicObject taskType = task.getDynamicObject("tasktype");
        if(taskType != null){
            this.getModel().setValue("nexttasktype",taskType.getString("name"), rowIndex);
        }
        DynamicObject majorType = task.getDynamicObject("majortype");
        if (majorType != null) {
            this.getModel().setValue("nextmajorname", majorType.getString("name"), rowIndex);
        }
        this.getModel().setValue("nextplanstarttime",task.get("planstarttime"), rowIndex);
        this.getModel().setValue("nextplanendtime",task.get("planendtime"), rowIndex);
        DynamicObject responsiblePerson = task.getDynamicObject("responsibleperson");
        if(responsiblePerson != null){
            this.getModel().setValue("nextresponsibleperson",responsiblePerson.getString("name"), rowIndex);
        }
        DynamicObjectCollection cooperationPersons = task.getDynamicObjectCollection("multicooperationperson");
        if(cooperationPersons != null && cooperationPersons.size()>0){
            StringBuilder cooPersonStr = new StringBuilder();
            cooperationPersons.stream().forEach(o -> cooPersonStr.append(o.getDynamicObject("fbasedataid").getString("name")).append(";"));
            if(cooPersonStr.length() > 0){
                cooPersonStr.deleteCharAt(cooPersonStr.length()-1);
            }
            this.getModel().setValue("nextcooperationperson",cooPersonStr, rowIndex);
        }
        this.getModel().setValue("nextversion",task.get("version"), rowIndex);
        CellStyle style = new CellStyle();
        style.setRow(rowIndex);
        style.setFieldKey("nextcycletaskname");
        String riskColor = task.getString("riskcolor");
        if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
            style.setBackColor("yellow");
        } else if(RiskColorEnum.RED.getValue().equals(riskColor)){
            style.setBackColor("#FD6C6A");
        }
        styles.add(style);
    }

    /**
     * 通用过滤：关联项目+最新版+状态C+非部门分解计划+无关联任务
     * @return 过滤条件
     */
    protected QFilter getCommonFilter(){
        // Base conditions for the task queries: latest version (islatest 1), this bill's project,
        // status C, a plan type other than department decomposition, and relationtask 0. The
        // project must be set because its primary key is read directly; callers check for it
        // before calling.
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        QFilter isLastFilter = new QFilter("islatest","=","1");
        //关联项目
        QFilter projectFilter = new QFilter("project","=",project.getPkValue());
        QFilter statusFilter = new QFilter("status","=","C");
        QFilter notFenJieFilter = new QFilter("belongplantype.plantype","!=",PlanTypeEnum.DEPTFENJIEPLAN.getValue());
        QFilter relationFilter = new QFilter("relationtask","=",0);
        return isLastFilter.and(projectFilter).and(statusFilter).and(notFenJieFilter).and(relationFilter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits the project F7 to records whose useorg equals the bill's org; with no org chosen,
        // no filter is added.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if(org != null){
            String orgId = org.getString("id");
            QFilter orgFilter = new QFilter("useorg","=",Long.valueOf(orgId));
            beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
        }
    }
}
