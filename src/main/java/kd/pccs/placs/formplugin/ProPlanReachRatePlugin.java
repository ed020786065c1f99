/*
 * Builds a per-project report of how many planned tasks were finished on time, finished late or
 * are overdue and unfinished. It reads the form's filter fields (organisations, projects, task
 * types, control levels, task sources and a date window), loads the matching tasks, counts them
 * per project, fills the entry grid and draws a stacked bar chart with a completion-rate line. The
 * query and refresh operations run updateData, which chains getTaskArr (built from
 * getCommonFilter, getProjectIdSet, getPlanStartAndEndTimeFilter and the id-set helpers), then
 * handledata, then setHistogramChart. Clicking a count cell or a bar opens the task list form in a
 * new tab with the same filters, the date window from getRangeBeginDate/getRangeEndDate and a
 * completion status, and the export operation writes the grid rows to a spreadsheet. A page-cache
 * flag makes the automatic query from a master plan run only once per page, and F7 listeners
 * narrow the project and task source lookups by the current selections.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * 项目计划达成率统计
 */
public class ProPlanReachRatePlugin extends AbstractPlacsFormPlugin implements ClickListener, BeforeF7SelectListener, HyperLinkClickListener{

    /**
     * Keys that name each export column. exportData fills its JSON objects with these same keys,
     * and POIHelper pairs them by position with header, so both arrays must keep the same length
     * and order: index 0, "project", goes under the first heading.
     */
    private static final String[] columbKey = {"project", "planend", "ontimeend", "overtimeend","totalend","overtimenotend", "ontimeendrate", "overtimeendrate", "endrate"};

    /**
     * Column titles for the export, loaded through ResManager when the plugin instance is built;
     * entry i is the title of columbKey[i].
     */
    private final String[] header = {
            ResManager.loadKDString("组织名称","ProPlanReachRatePlugin_0", "pccs-placs-formplugin"),
            ResManager.loadKDString("计划完成","ProPlanReachRatePlugin_1", "pccs-placs-formplugin"),
            ResManager.loadKDString("按时完成","ProPlanReachRatePlugin_2", "pccs-placs-formplugin"),
            ResManager.loadKDString("逾期完成","ProPlanReachRatePlugin_3", "pccs-placs-formplugin"),
            ResManager.loadKDString("完成总数","ProPlanReachRatePlugin_4", "pccs-placs-formplugin"),
            ResManager.loadKDString("逾期未完成","ProPlanReachRatePlugin_5", "pccs-placs-formplugin"),
            ResManager.loadKDString("按时完成率","ProPlanReachRatePlugin_6", "pccs-placs-formplugin"),
            ResManager.loadKDString("逾期完成率","ProPlanReachRatePlugin_7", "pccs-placs-formplugin"),
            ResManager.loadKDString("完成率","ProPlanReachRatePlugin_8", "pccs-placs-formplugin"),
    };

    /**
     * Defaults read by getShowProjectNameLength and getShowProjectName: a name longer than 12
     * characters is cut to 12 and followed by this end tag.
     */
    protected static final Integer DEFAULT_SHOW_PROJECT_NAME_LENGTH = 12;
    protected static final String DEFAULT_SHOW_PROJECT_NAME_END_TAG = "..";

    // 返回项目的FormId，子类可覆盖
    protected String getProjectFormId(){
        // Entity used by the project lookups by name and key and by getPermProjectByStatus; the
        // task-source F7 branch reads bd_project directly instead. Subclasses override this to
        // point those lookups at another project entity.
        return "bd_project";
    }
    /**
     * Hides the chart and data panels until a query fills them. On the first bind only, it runs an
     * automatic query when the form was opened from a master plan.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载页面数据时隐藏图表界面，点击查询后显示
        this.getView().setVisible(Boolean.FALSE, new String[]{"chartap"});
        // 加载页面数据时隐藏数据界面，点击查询后显示
        this.getView().setVisible(Boolean.FALSE, new String[]{"dataap"});

        // The beFirst entry is absent on the first bind and is set to "false" below, so later
        // binds of the same page skip the automatic query even if the open parameters are still
        // present.
        String beFirst = getPageCache().get("beFirst");
        if (beFirst == null || beFirst.equals("true")) {
            List<Long> selectedMainOrgIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("orgId");
            List<Long> proId = (List<Long>)this.getView().getFormShowParameter().getCustomParam("proId");
            Object sourceOpen = this.getView().getFormShowParameter().getCustomParam("source");
            // All three custom parameters are needed: source must equal "masterplan" and both the
            // org id list and the project id list must be present. Otherwise the filter fields
            // stay blank for the user to fill.
            if ("masterplan".equals(sourceOpen) && null != selectedMainOrgIds && null != proId) {
                this.getModel().setValue("orgs", selectedMainOrgIds.toArray());
                this.getModel().setValue("projects", proId.toArray());
                this.getView().updateView("projects");
                this.getView().updateView("orgs");
                // invokeOperation passes through beforeDoOperation, which calls updateData, so the
                // org and project values must be on the model before this line.
                this.getView().invokeOperation("querydata");
                this.getView().updateView("dataap");
            }
            // Written outside the if, so the flag is set on the first bind whether or not the
            // automatic query ran.
            getPageCache().put("beFirst", "false");
        }
    }

    /**
     * Listeners registered here feed click, beforeF7Select and hyperLinkClick. The orgs lookup is
     * registered too, but beforeF7Select has no branch for "orgs", so this class does not narrow
     * that list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册图表点击事件
        Chart totalChart = getControl("histogramchartap");
        totalChart.addClickListener(this);
        // 为字段注册F7过滤事件
        MulBasedataEdit projects = getControl("projects");
        projects.addBeforeF7SelectListener(this);
        // 给任务来源添加F7事件
        MulBasedataEdit taskSource = getControl("tasksource");
        taskSource.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        MulBasedataEdit orgs = getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
    }

    /**
     * Runs before the operation itself. querydata and refreshdata both rebuild the grid and chart
     * through updateData, and any other key passes through without action here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("querydata", operateKey)) {
            updateData();
        } else if (StringUtils.equals("refreshdata", operateKey)) {
            updateData();
        } else if (StringUtils.equals("export", operateKey)) {
            exportData();
        } else if (StringUtils.equals("queryclick", operateKey)) {
            queryClick();
        }
    }

    /**
     * 切换查询条件的展开/收起状态
     */
    protected void queryClick(){
        // textfield holds the expanded/collapsed state of the query panel as the text "true" or
        // "false".
        String textField = (String) getModel().getValue("textfield");
        Label label = this.getControl("labelap");
        // Only the exact text "false" switches the field to "true" with the expand caption. Any
        // other value, null included, switches it to "false" with the collapse caption, so the
        // first click on an unset field shows the collapse caption.
        if(StringUtils.equals(textField,"false")){
            label.setText(ResManager.loadKDString("展开查询条件","ProPlanReachRatePlugin_10", "pccs-placs-formplugin"));
            getModel().setValue("textfield", "true");
        } else {
            label.setText(ResManager.loadKDString("收起查询条件","ProPlanReachRatePlugin_9", "pccs-placs-formplugin"));
            getModel().setValue("textfield", "false");
        }
    }

    /**
     * 导出表格
     */
    protected void exportData() {
        String fileName = ResManager.loadKDString("项目计划达成率-数据明细","ProPlanReachRatePlugin_11", "pccs-placs-formplugin");
        String sheetName = ResManager.loadKDString("数据明细","ProPlanReachRatePlugin_12", "pccs-placs-formplugin");
        JSONArray data = new JSONArray();
        // Exports the grid as it currently stands, so the file reflects the last query and not any
        // filter changes made since.
        DynamicObjectCollection dataCol = this.getModel().getEntryEntity("entryentity");
        // "#.##" keeps at most two decimals and drops trailing zeros: a rate of 0.6667 is scaled
        // to 66.67 and written as "66.67%", while 0.5 becomes "50%".
        DecimalFormat df2 = new DecimalFormat("#.##");
        for (DynamicObject dynamicObject : dataCol) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("project", dynamicObject.getString("project.name"));
            jsonObj.put("planend", dynamicObject.getInt("planend"));
            jsonObj.put("ontimeend",dynamicObject.getInt("ontimeend"));
            jsonObj.put("overtimeend",dynamicObject.getInt("overtimeend"));
            jsonObj.put("totalend",dynamicObject.getInt("totalend"));
            jsonObj.put("overtimenotend",dynamicObject.getInt("overtimenotend"));
            // The rate fields are read from the row as fractions and multiplied by 100 here.
            // updateData writes no value to these three fields or to totalend, so they hold
            // whatever the model gives the row.
            jsonObj.put("ontimeendrate",df2.format(dynamicObject.getBigDecimal("ontimeendrate").multiply(BigDecimal.valueOf(100)))+"%");
            jsonObj.put("overtimeendrate",df2.format(dynamicObject.getBigDecimal("overtimeendrate").multiply(BigDecimal.valueOf(100)))+"%");
            jsonObj.put("endrate",df2.format(dynamicObject.getBigDecimal("endrate").multiply(BigDecimal.valueOf(100)))+"%");
            data.add(jsonObj);
        }
        // The list is passed empty, so no export column is marked as mandatory.
        List<String> mustFillColumn = new ArrayList<>();
        // POIHelper builds the workbook and returns a URL, which the view then downloads.
        String url = POIHelper.exportExcel(fileName, sheetName, header, columbKey, mustFillColumn, data);
        this.getView().download(url);
        this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。","ProPlanReachRatePlugin_19", "pccs-placs-formplugin"), 2000);
    }

    /**
     * 点击表格内容触发事件
     *
     * @param hyperLinkClickEvent 参数
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Only the four count columns open the task list. Clicks on any other hyperlink field,
        // such as totalend or the rates, do nothing.
        if (StringUtils.equals("planend", fieldName)) {
            showProjecTask(fieldName, rowIndex);
        }  else if (StringUtils.equals("ontimeend", fieldName)) {
            showProjecTask(fieldName, rowIndex);
        } else if (StringUtils.equals("overtimeend", fieldName)) {
            showProjecTask(fieldName, rowIndex);
        }  else if (StringUtils.equals("overtimenotend", fieldName)) {
            showProjecTask(fieldName, rowIndex);
        }
    }

    /**
     * 跳转到项目任务查询表单
     *
     * @param fieldName 字段
     * @param rowIndex     行号
     */
    private void showProjecTask(String fieldName, int rowIndex) {
        // The row's project is reloaded by primary key so that a project deleted since the query
        // is reported, instead of opening a list for it.
        DynamicObject project = (DynamicObject)this.getModel().getValue("project", rowIndex);
        project = getProjectByPk(project);
        if (project == null) {
            this.getView().showTipNotification(ResManager.loadKDString("点击的项目的数据已经被删除，请重新查询数据后再操作。","ProPlanReachRatePlugin_14", "pccs-placs-formplugin"));
            return;
        }

        // The planend column keeps the empty status, so it passes no single completion status. The
        // other three columns each map to their CompletionStatusEnum value.
        String completionStatus = "";
        if (StringUtils.equals(fieldName, "ontimeend")) {
            completionStatus = CompletionStatusEnum.ONTIMECOMPLETE.getValue();
        } else if (StringUtils.equals(fieldName, "overtimeend")) {
            completionStatus = CompletionStatusEnum.OVERDUECOMPLETE.getValue();
        } else if (StringUtils.equals(fieldName, "overtimenotend")) {
            completionStatus = CompletionStatusEnum.OVERDUE.getValue();
        }

        // 设置页面参数
        Map<String, Object> paramMap = new HashMap<>();
        // The filter sets that getTaskArr used are forwarded only when non-empty, so the opened
        // list gets no key for a filter the user left blank.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 控制层级
        Set<Object> controlLevelIdSet = this.getControlLevelSet(dataEntity);
        if(!controlLevelIdSet.isEmpty()){
            paramMap.put("controllevels", controlLevelIdSet);
        }
        // 任务类型
        Set<Object> taskTypeIdSet = this.getTaskTypeIdSet(dataEntity);
        if(!taskTypeIdSet.isEmpty()){
            paramMap.put("tasktypes", taskTypeIdSet);
        }
        // 任务来源
        Set<Object> taskSourceIdSet = this.getTaskSourceIdSet(dataEntity);
        if(!taskSourceIdSet.isEmpty()){
            paramMap.put("tasksource", taskSourceIdSet);
        }

        // The dates follow the same week/month/three-month/custom priority as
        // getPlanStartAndEndTimeFilter. In custom mode either date is null when its field is
        // empty.
        paramMap.put("daterange_startdate", getRangeBeginDate(dataEntity));
        paramMap.put("daterange_enddate", getRangeEndDate(dataEntity));

        // The target form id is the app id plus "_tasklist", and billsource identifies this report
        // as the form that opened the list.
        paramMap.put("formId", this.getAppId() + "_tasklist");
        paramMap.put("projectId", project.getString("id"));
        paramMap.put("completionStatus", completionStatus);
        paramMap.put("billsource", MetaDataUtil.getEntityId(this.getAppId(),"proplanreachrate"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.setAppId(this.getAppId());
        // The list opens in a new main tab, so the report page stays as it is.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    // 图形点击
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Compares the exact class name, so only a HistogramChart source passes, not a subclass.
        // The key check then picks the chart registered in registerListener.
        String sourceName = evt.getSource().getClass().getName();
        if (StringUtils.equals(sourceName, HistogramChart.class.getName())) {
            ChartClickEvent chartClickEvent = (ChartClickEvent) evt;
            Chart chart = (Chart) chartClickEvent.getSource();
            if (StringUtils.equals("histogramchartap", chart.getKey())) {
                gramChartapClick(chartClickEvent);
            }
        }
    }

    // 柱状图点击
    protected void gramChartapClick(ChartClickEvent chartClickEvent) {
        // The category name is the x-axis label, which updateData fills with the full project
        // name. The padding labels added in setHistogramChart give an empty name, not null.
        String projectName = chartClickEvent.getName();
        String seriesName = chartClickEvent.getSeriesName();

        // A click without a category or a series name has nothing to resolve, so it is ignored.
        if (projectName == null || seriesName == null) {
            return;
        }

        //点击百分比时不跳转
        if (seriesName.contains("%")) {
            return;
        }

        // The project is found by name rather than id because the chart event carries only the
        // label, so the label must equal the stored project name.
        DynamicObject project = getProjectByName(projectName);
        if (project == null) {
            this.getView().showTipNotification(ResManager.loadKDString("点击的项目的数据已经被删除，请重新查询数据后再操作。","ProPlanReachRatePlugin_14", "pccs-placs-formplugin"));
            return;
        }

        // Each series title is matched back to a status. The on-time and overdue-complete bars are
        // compared with the enum display names, and the overdue-not-complete bar with the same
        // resource string used for its title in setHistogramChart. A bar therefore matches only
        // while those enum names equal the bar titles.
        String completionStatus = "";
        if (StringUtils.equals(seriesName, CompletionStatusEnum.OVERDUECOMPLETE.getName())) {
            completionStatus = CompletionStatusEnum.OVERDUECOMPLETE.getValue();
        }  else if (StringUtils.equals(seriesName, ResManager.loadKDString("逾期未完成","ProPlanReachRatePlugin_5", "pccs-placs-formplugin"))) {
            completionStatus = CompletionStatusEnum.OVERDUE.getValue();
        } else if (StringUtils.equals(seriesName, CompletionStatusEnum.ONTIMECOMPLETE.getName())) {
            completionStatus = CompletionStatusEnum.ONTIMECOMPLETE.getValue();
        }

        // Unlike a grid click, a chart click never opens the list without a status; an unmatched
        // series title shows a tip instead.
        if (StringUtils.isBlank(completionStatus)){
            this.getView().showTipNotification(ResManager.loadKDString("图块状态与系统任务状态不匹配，请联系管理员。","ProPlanReachRatePlugin_20", "pccs-placs-formplugin"));
            return;
        }

        // 设置页面参数
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 控制层级
        Set<Object> controlLevelIdSet = this.getControlLevelSet(dataEntity);
        if(!controlLevelIdSet.isEmpty()){
            paramMap.put("controllevels", controlLevelIdSet);
        }
        // 任务类型
        Set<Object> taskTypeIdSet = this.getTaskTypeIdSet(dataEntity);
        if(!taskTypeIdSet.isEmpty()){
            paramMap.put("tasktypes", taskTypeIdSet);
        }
        // 任务来源
        Set<Object> taskSourceIdSet = this.getTaskSourceIdSet(dataEntity);
        if(!taskSourceIdSet.isEmpty()){
            paramMap.put("tasksource", taskSourceIdSet);
        }

        paramMap.put("daterange_startdate", getRangeBeginDate(dataEntity));
        paramMap.put("daterange_enddate", getRangeEndDate(dataEntity));

        paramMap.put("formId", this.getAppId() + "_tasklist");
        paramMap.put("projectId", project.getString("id"));
        paramMap.put("completionStatus", completionStatus);
        paramMap.put("billsource", MetaDataUtil.getEntityId(this.getAppId(),"proplanreachrate"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
        showParameter.setAppId(this.getAppId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     *  根据名称获取项目对象
     *
     * @param project 参数
     * @return 返回值
     */
    protected DynamicObject getProjectByName(DynamicObject project) {
        // Queries the project entity for a record whose name equals the given object's name and
        // loads only its id field.
        String projectName = project.getString("name");
        return BusinessDataServiceHelper.loadSingle(getProjectFormId(), "id", new QFilter[]{new QFilter("name", "=", projectName)});
    }

    /**
     *  根据主键获取项目对象
     *
     * @param project 参数
     * @return 返回值
     */
    protected DynamicObject getProjectByPk(DynamicObject project) {
        // A null row value yields null, which showProjecTask reports as a deleted project.
        if (project == null){
            return null;
        }
        Object pkValue = project.getPkValue();
        // Loads the full project by primary key from getProjectFormId; showProjecTask treats a
        // null result as a deleted project.
        return BusinessDataServiceHelper.loadSingle(pkValue, getProjectFormId());
    }


    protected DynamicObject getProjectByName(String projectName) {
        // Same name query as the object overload, but takes the name directly; chart clicks use
        // this one.
        return BusinessDataServiceHelper.loadSingle(getProjectFormId(), "id", new QFilter[]{new QFilter("name", "=", projectName)});
    }

    /**
     * The flags are checked in a fixed priority: this week, then this month, then three months,
     * then the custom range. getRangeEndDate and getPlanStartAndEndTimeFilter use the same order,
     * so a drill-down opens the same window the counts were taken from.
     */
    protected Date getRangeBeginDate(DynamicObject dataEntity){
        // 获取操作条件
        boolean thisWeek = dataEntity.getBoolean("thisweek");
        boolean thisMonth = dataEntity.getBoolean("thisMonth");
        boolean threeMonth = dataEntity.getBoolean("threeMonth");

        Date nowDate = new Date();

        if (thisWeek) {
            Date firstDayOfThisWeek = DateUtil.getThisWeekMonday(nowDate);
            return firstDayOfThisWeek;
        } else if (thisMonth) {
            Date firstDayOfThisMonth = DateUtil.getFirstDayOfThisMonth(nowDate);
            return firstDayOfThisMonth;
        } else if (threeMonth) {
            // getFirstDayOfPreMonth is applied twice, first to today and then to its own result,
            // so the three-month window starts two steps back from the current month.
            Date firstDayOfPreMonth = DateUtil.getFirstDayOfPreMonth(nowDate);
            Date firstDayOfPreTwoMonth = DateUtil.getFirstDayOfPreMonth(firstDayOfPreMonth);
            return firstDayOfPreTwoMonth;
        } else  {
            // In custom mode the stored start date is returned as it is, or null when the field is
            // empty.
            Date firstDayOfRange = dataEntity.getDate("daterange_startdate");
            return firstDayOfRange;
        }
    }

    /**
     * The this-month and three-month modes both end on getLastDayOfThisMonth, so they differ only
     * in their start date.
     */
    protected Date getRangeEndDate(DynamicObject dataEntity){
        boolean thisWeek = dataEntity.getBoolean("thisweek");
        boolean thisMonth = dataEntity.getBoolean("thisMonth");
        boolean threeMonth = dataEntity.getBoolean("threeMonth");

        Date nowDate = new Date();
        if (thisWeek) {
            Date lastDayOfThisWeek = DateUtil.getThisWeekSunDay(nowDate);
            return lastDayOfThisWeek;
        } else if (thisMonth) {
            Date lastDayOfThisMonth = DateUtil.getLastDayOfThisMonth(nowDate);
            return lastDayOfThisMonth;
        } else if (threeMonth) {
            Date lastDayOfThisMonth = DateUtil.getLastDayOfThisMonth(nowDate);
            return lastDayOfThisMonth;
        } else  {
            Date lastDayOfRange = dataEntity.getDate("daterange_enddate");
            return lastDayOfRange;
        }
    }

    /**
     * 根据查询条件刷新数据
     */
    protected void updateData() {
        // Old rows are removed first, so a new query never mixes with the previous one. When
        // nothing matches, the grid stays empty and this method does not change the panels'
        // visibility.
        this.getModel().deleteEntryData("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 获取符合条件的任务
        DynamicObject[] taskArr = getTaskArr(dataEntity);
        // A null or empty task array takes the else branch, which only shows a tip.
        if (taskArr != null && taskArr.length != 0) {
            // 显示图表填充柱狀图
            this.getView().setVisible(Boolean.TRUE, new String[]{"chartap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"dataap"});
            // Counts are grouped per project id. HashMap order decides the row and bar order, but
            // rows and chart lists are filled in the same loop, so grid row i and chart category i
            // always describe the same project.
            Map<String, Map<String, Object>> projectDataMap = this.handledata(taskArr);

            List<Integer> onTimeEndList = new ArrayList<>(10);
            List<Integer> overTimeEndList = new ArrayList<>(10);
            List<Integer> overTimeNotEndList = new ArrayList<>(10);
            List<BigDecimal> endRateList = new ArrayList<>(10);
            List<String> projectNameList = new ArrayList<>(10);

            for (Map.Entry<String, Map<String, Object>> project : projectDataMap.entrySet()) {
                Map<String, Object> taskQtyMap = project.getValue();
                String projectName = taskQtyMap.get("projectname").toString();
                Integer onTimeEnd = (Integer) taskQtyMap.get("ontimeend");
                Integer overTimeEnd = (Integer) taskQtyMap.get("overtimeend");
                Integer overTimeNotEnd = (Integer) taskQtyMap.get("overtimenotend");
                Integer planEnd = (Integer) taskQtyMap.get("planend");

                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                // The map key is the project id string, so the project field is set by id.
                this.getModel().setValue("project", project.getKey(), rowIndex);
                this.getModel().setValue("planend", planEnd, rowIndex);

                onTimeEndList.add(onTimeEnd);
                this.getModel().setValue("ontimeend", onTimeEnd, rowIndex);
                overTimeEndList.add(overTimeEnd);
                this.getModel().setValue("overtimeend", overTimeEnd, rowIndex);
                overTimeNotEndList.add(overTimeNotEnd);
                this.getModel().setValue("overtimenotend", overTimeNotEnd, rowIndex);
                projectNameList.add(projectName);

                // totalEnd counts finished tasks only. Tasks that are overdue and unfinished, or
                // in any other status, add to planEnd but not to this total.
                Integer totalEnd = onTimeEnd+overTimeEnd;

                // The line series shows the rate as a percentage: totalEnd / planEnd, rounded to
                // four places half-up, then times 100. For 2 finished out of 3 planned this gives
                // 0.6667 and then 66.6700. Every entry built by handledata has planEnd of at least
                // 1, and the zero check would leave the rate at 0.
                BigDecimal endRate = BigDecimal.ZERO;
                if (planEnd != 0) {
                    endRate = BigDecimal.valueOf(totalEnd).divide(BigDecimal.valueOf(planEnd), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                }

                // The rate only feeds the chart; no rate field is written to the row here.
                endRateList.add(endRate);
            }

            setHistogramChart(onTimeEndList, overTimeEndList, overTimeNotEndList, endRateList, projectNameList);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的数据，请切换条件查询。","ProPlanReachRatePlugin_16", "pccs-placs-formplugin"));
        }
    }

    /**
     * 建立柱状图
     *
     * @param onTimeEndList  按时完成
     * @param overTimeEndList 逾期完成
     * @param overTimeNotEndList 逾期未完成
     * @param endRateList 完成率
     * @param projectNameList 项目名称
     */
    protected void setHistogramChart(List<Integer> onTimeEndList, List<Integer> overTimeEndList,
                                     List<Integer> overTimeNotEndList, List<BigDecimal> endRateList,
                                     List<String> projectNameList) {

        // 项目不足8个时用空名称补足
        for(int i = projectNameList.size();i<8;i++){
            projectNameList.add("");
        }

        // The eight-category padding above happens before the axis is built and changes the
        // caller's list. The series lists are not padded and keep one value per real project.
        HistogramChart histogramChart = getControl("histogramchartap");
        // Removes the previous query's axes and series, so each call rebuilds the chart from
        // scratch.
        histogramChart.clearData();

        Axis xAxis = histogramChart.createXAxis("", projectNameList);
        // After padding the list always holds at least eight labels, so this branch runs only for
        // more than eight projects. It shows every label (interval 0) and rotates it by -40
        // degrees so the labels fit.
        if (projectNameList.size()>8) {
            Map<String, Object> axisLabelMap = new HashMap<>();
            axisLabelMap.put("interval", 0);
            axisLabelMap.put("rotate", -40);
            xAxis.setPropValue("axisLabel", axisLabelMap);
        }

        // One label object is shared by all three bar series, so each segment shows its value
        // inside the bar.
        kd.bos.form.chart.Label plLabel = new kd.bos.form.chart.Label();
        plLabel.setShow(true);
        plLabel.setFontSize("14");
        plLabel.setPosition(Position.inside);
        // The first Y axis, index 0, counts tasks and carries the bars.
        histogramChart.createYAxis(ResManager.loadKDString("任务数","ProPlanReachRatePlugin_17", "pccs-placs-formplugin"), AxisType.value);

        // 按时完成
        BarSeries series = histogramChart.createBarSeries(ResManager.loadKDString("按时完成","ProPlanReachRatePlugin_2", "pccs-placs-formplugin"));
        series.setBarWidth("50px");
        // All three bar series share the stack id "aa", so for each project they pile into one bar
        // as high as on-time + overdue-complete + overdue-not-complete; counts of 4, 1 and 2 make
        // a bar of 7.
        series.setStack("aa");
        series.setData(onTimeEndList.toArray(new Integer[onTimeEndList.size()]));
        series.setColor("#83F348");
        series.setLabel(plLabel);

        // 逾期完成
        BarSeries series1 = histogramChart.createBarSeries(ResManager.loadKDString("逾期完成","ProPlanReachRatePlugin_3", "pccs-placs-formplugin"));
        series1.setBarWidth("50px");
        series1.setStack("aa");
        series1.setData(overTimeEndList.toArray(new Integer[overTimeEndList.size()]));
        series1.setColor("#2DECE9");
        series1.setLabel(plLabel);

        // 逾期未完成
        BarSeries series2 = histogramChart.createBarSeries(ResManager.loadKDString("逾期未完成","ProPlanReachRatePlugin_5", "pccs-placs-formplugin"));
        series2.setBarWidth("50px");
        series2.setStack("aa");
        series2.setData(overTimeNotEndList.toArray(new Integer[overTimeNotEndList.size()]));
        series2.setColor("#FF585A");
        series2.setLabel(plLabel);

        // The second Y axis, index 1, shows 0 to 100 in steps of 20. This fits the rates from
        // updateData, since each counted finished task also adds to planEnd.
        Axis yAxis2 = histogramChart.createYAxis(ResManager.loadKDString("完成率","ProPlanReachRatePlugin_8", "pccs-placs-formplugin"), AxisType.value);
        Map<String, Object> map = new HashMap<>();
        map.put("formatter", "{value}%");
        yAxis2.setPropValue("axisLabel", map);
        yAxis2.setInterval(20);
        yAxis2.setMax(100);

        // The title contains "%", which gramChartapClick relies on to ignore clicks on this line.
        LineSeries lineSeries = histogramChart.createLineSeries(ResManager.loadKDString("完成率（%）","ProPlanReachRatePlugin_18", "pccs-placs-formplugin"));
        lineSeries.setData(endRateList.toArray(new BigDecimal[endRateList.size()]));

        Map<String, Object> itemStyleMap = new HashMap<>();
        Map<String, Object> normalMap = new HashMap<>();
        normalMap.put("color", "#1A94E6");
        itemStyleMap.put("normal", normalMap);
        lineSeries.setPropValue("itemStyle", itemStyleMap);
        // Plots the line against the percentage axis instead of the task-count axis.
        lineSeries.setYAxisIndex(1);

        histogramChart.setShowTooltip(true);
        histogramChart.setShowLegend(true);
        histogramChart.setShowTitle(false);
        // Sends the rebuilt chart settings to the client.
        histogramChart.refresh();
    }

    /**
     * 根据设置缩减名称展示长度
     *
     * @param projectName 项目名称
     * @return 展示用的项目名称
     */
    protected String getShowProjectName(String projectName) {
        // A negative configured length turns truncation off. With the default of 12, a
        // 16-character name keeps its first 12 characters plus "..", 14 characters in all, while a
        // name of exactly 12 characters is returned unchanged.
        Integer showProjectNameLength = getShowProjectNameLength();
        if (showProjectNameLength < 0) {
            return projectName;
        }

        if (projectName.length() <= showProjectNameLength) {
            return projectName;
        } else {
            String showProjectName = projectName.substring(0, showProjectNameLength);
            return showProjectName + DEFAULT_SHOW_PROJECT_NAME_END_TAG;
        }
    }

    /**
     * 获取项目名称显示长度
     */
    protected Integer getShowProjectNameLength() {
        // Subclasses override this to change the display length; a negative value disables
        // truncation in getShowProjectName.
        return DEFAULT_SHOW_PROJECT_NAME_LENGTH;
    }

    /**
     * 任务数据处理
     *
     * @param taskArr 任务数据
     */
    protected Map<String, Map<String, Object>> handledata(DynamicObject[] taskArr) {
        // Keyed by project id string. Each value map holds planend, ontimeend, overtimeend and
        // overtimenotend as Integer, plus the entries handledata4Project adds.
        Map<String, Map<String, Object>> projectDataMap = new HashMap<>();
        for (DynamicObject task : taskArr) {
            // 按项目分别统计
            DynamicObject project = task.getDynamicObject("project");
            String status = task.getString("completionstatus");
            Map<String, Object> taskQtyMap = null;
            // Tasks without a project are skipped and appear in no count.
            if (project != null) {
                String projectId = project.getString("id");
                taskQtyMap = projectDataMap.get(projectId);
                if (taskQtyMap != null) {
                    Integer planEnd = (Integer) taskQtyMap.get("planend");
                    // planend counts every task of the project whatever its status, and only the
                    // three listed statuses raise a second counter. For example, three tasks that
                    // are on time, overdue complete and in another status give planend 3,
                    // ontimeend 1, overtimeend 1 and overtimenotend 0.
                    taskQtyMap.put("planend", planEnd + 1);
                    if (StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), status)) {
                        // 按时完成
                        Integer onTimeEnd = (Integer) taskQtyMap.get("ontimeend");
                        taskQtyMap.put("ontimeend", onTimeEnd + 1);
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), status)) {
                        // 逾期完成
                        Integer overTimeEnd = (Integer) taskQtyMap.get("overtimeend");
                        taskQtyMap.put("overtimeend", overTimeEnd + 1);
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(), status)) {
                        // 逾期未完成
                        Integer overTimeNotEnd = (Integer) taskQtyMap.get("overtimenotend");
                        taskQtyMap.put("overtimenotend", overTimeNotEnd + 1);
                    }
                    // The map was changed in place and is already stored under this key, so this
                    // put only rewrites the same entry.
                    projectDataMap.put(projectId, taskQtyMap);
                } else {
                    // This is the project's first task: its counters start at zero, this task is
                    // counted, and handledata4Project runs here only, once per project.
                    taskQtyMap = new HashMap<>();
                    int planEnd = 0 ;
                    int onTimeEnd = 0;
                    int overTimeEnd = 0;
                    int overTimeNotEnd = 0;

                    // 任务总数加1
                    planEnd += 1;
                    if (StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), status)) {
                        // 按时完成
                        onTimeEnd += 1;
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), status)) {
                        // 逾期完成
                        overTimeEnd += 1;
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(), status)) {
                        // 逾期未完成
                        overTimeNotEnd += 1;
                    }

                    taskQtyMap.put("planend", planEnd);
                    taskQtyMap.put("ontimeend", onTimeEnd);
                    taskQtyMap.put("overtimeend", overTimeEnd);
                    taskQtyMap.put("overtimenotend", overTimeNotEnd);
                    handledata4Project(project, taskQtyMap);
                    projectDataMap.put(projectId, taskQtyMap);
                }
            }
        }

        return projectDataMap;
    }

    /**
     * Adds the project's primary key and name. updateData reads projectname for the chart labels,
     * so an override must keep that entry.
     */
    protected void handledata4Project(DynamicObject project, Map<String, Object> taskQtyMap) {
        taskQtyMap.put("projectid", project.getPkValue());
        taskQtyMap.put("projectname", project.getString("name"));
    }

    /**
     * 获取查询条件中的控制层级
     *
     * @param thisModel 实体model
     * @return 控制层级Set
     */
    protected Set<Object> getControlLevelSet(DynamicObject thisModel) {
        // Each row of the multi-select holds the chosen record under fbasedataid, and rows without
        // one are skipped. An empty set, never null, is returned, so callers can test isEmpty.
        DynamicObjectCollection controlLevelCol = thisModel.getDynamicObjectCollection("controllevels");
        Set<Object> controlLevelIdSet = new HashSet<Object>();
        if (controlLevelCol != null && controlLevelCol.size() > 0) {
            for (DynamicObject dynamicObject : controlLevelCol) {
                DynamicObject controlLevel = dynamicObject.getDynamicObject("fbasedataid");
                if (controlLevel != null) {
                    controlLevelIdSet.add(controlLevel.getPkValue());
                }
            }
        }
        return controlLevelIdSet;
    }

    /**
     * 获取查询条件中的任务类型Id
     *
     * @param thisModel 实体model
     * @return 任务类型Id
     */
    protected Set<Object> getTaskTypeIdSet(DynamicObject thisModel) {
        // Collects the ids the same way as getControlLevelSet, here from the tasktypes selection.
        Set<Object> taskTypeIdSet = new HashSet<Object>();
        DynamicObjectCollection taskTypeCol = thisModel.getDynamicObjectCollection("tasktypes");
        if (taskTypeCol != null && taskTypeCol.size() > 0) {
            for (DynamicObject dynamicObject : taskTypeCol) {
                DynamicObject taskType = dynamicObject.getDynamicObject("fbasedataid");
                if (taskType != null) {
                    taskTypeIdSet.add(taskType.getPkValue());
                }
            }
        }
        return taskTypeIdSet;
    }

    /**
     * 获取查询条件中的任务来源Id
     *
     * @param dataEntity 实体model
     * @return 任务来源Id
     */
    protected Set<Object> getTaskSourceIdSet(DynamicObject dataEntity) {
        // getTaskArr adds a tasksource filter only when this set is non-empty, and both drill-down
        // paths forward it under the key tasksource.
        Set<Object> taskSourceIdSet = new HashSet<Object>();
        DynamicObjectCollection taskSourceCol = dataEntity.getDynamicObjectCollection("tasksource");
        if (taskSourceCol != null && !taskSourceCol.isEmpty()) {
            for (DynamicObject taskSourceObj : taskSourceCol) {
                DynamicObject taskSource = taskSourceObj.getDynamicObject("fbasedataid");
                if (taskSource != null) {
                    taskSourceIdSet.add(taskSource.getPkValue());
                }
            }
        }
        return taskSourceIdSet;
    }

    /**
     * 获取查询条件中的计划类型
     *
     * @param thisModel 实体model
     * @return 计划类型
     */
    protected String[] getPlanTypeArr(DynamicObject thisModel) {
        // Splits the comma list stored in plantypes: "a,b" gives two entries and ",a" gives an
        // empty first entry. ",,," gives an empty array, so it returns null just like a blank
        // value.
        String planTypes = thisModel.getString("plantypes");
        if (StringUtils.isNotBlank(planTypes)) {
            String[] planTypeArr = planTypes.split(",");
            if (planTypeArr != null && planTypeArr.length > 0) {

                return planTypeArr;
            }
        }
        return null;
    }

    /**
     * 获取查询条件中的项目Id
     *
     * @param dataEntity 实体model
     * @return 项目Id
     */
    protected Set<Object> getProjectIdSet(DynamicObject dataEntity) {

        // Explicitly selected projects take precedence; the org fallback below runs only when no
        // project is selected.
        DynamicObjectCollection probjectCollection = dataEntity.getDynamicObjectCollection("projects");
        Set<Object> projectIdSet = new HashSet<Object>();
        for (DynamicObject dynamicObject : probjectCollection) {
            DynamicObject project = dynamicObject.getDynamicObject("fbasedataid");
            if (project != null) {
                projectIdSet.add(project.getPkValue());
            }
        }
        if(projectIdSet.isEmpty()){
            // The orgs are read from the form model's own data entity, not from the dataEntity
            // argument.
            DynamicObjectCollection orgCol = this.getModel().getDataEntity().getDynamicObjectCollection("orgs");
            List<Long> orgIdList = new ArrayList<>();
            for (DynamicObject dynamicObject : orgCol) {
                DynamicObject org = dynamicObject.getDynamicObject("fbasedataid");
                if (org != null) {
                    orgIdList.add(org.getLong("id"));
                }
            }
            // The fallback takes every project that getPermProjectByStatus returns for the
            // selected orgs. When no org is selected either, an empty id list is passed.
            DynamicObject[] filterProjects = getPermProjectByStatus(orgIdList, true, this.getView().getEntityId(), "view");
            for (int i = 0; i < filterProjects.length; i++) {
                projectIdSet.add(filterProjects[i].getPkValue());
            }
        }
        return projectIdSet;
    }

    /**
     * 获取查询条件中的起止日期
     *
     * @param dataEntity model
     */
    protected QFilter getPlanStartAndEndTimeFilter(DynamicObject dataEntity) {
        // Both bounds on planendtime are inclusive. In custom mode the method returns null when
        // either date is missing, and getTaskArr places that null in its filter array like its
        // other unset filters.
        QFilter planEndTimeFilter = null;
        boolean thisWeek = dataEntity.getBoolean("thisweek");
        boolean thisMonth = dataEntity.getBoolean("thisMonth");
        boolean threeMonth = dataEntity.getBoolean("threeMonth");

        Date nowDate = new Date();
        if (thisWeek) {
            Date firstDayOfThisWeek = DateUtil.getThisWeekMonday(nowDate);
            Date lastDayOfThisWeek = DateUtil.getThisWeekSunDay(nowDate);
            QFilter largeFirstDayOfThisWeek = new QFilter("planendtime", ">=", firstDayOfThisWeek);
            QFilter lessLastDayOfThisWeek = new QFilter("planendtime", "<=", lastDayOfThisWeek);
            planEndTimeFilter = largeFirstDayOfThisWeek.and(lessLastDayOfThisWeek);
        } else if (thisMonth) {
            Date firstDayOfThisMonth = DateUtil.getFirstDayOfThisMonth(nowDate);
            Date lastDayOfThisMonth = DateUtil.getLastDayOfThisMonth(nowDate);
            QFilter largeFirstDayOfThisMonth = new QFilter("planendtime", ">=", firstDayOfThisMonth);
            QFilter lessLastDatOfThisMonth = new QFilter("planendtime", "<=", lastDayOfThisMonth);
            planEndTimeFilter = largeFirstDayOfThisMonth.and(lessLastDatOfThisMonth);
        } else if (threeMonth) {
            // Uses the same two-step start as getRangeBeginDate, so the counts and the drill-down
            // window agree.
            Date firstDayOfPreMonth = DateUtil.getFirstDayOfPreMonth(nowDate);
            Date firstDayOfPreTwoMonth = DateUtil.getFirstDayOfPreMonth(firstDayOfPreMonth);

            Date lastDayOfThisMonth = DateUtil.getLastDayOfThisMonth(nowDate);
            QFilter largeFirstDayOfPreTwoMonth = new QFilter("planendtime", ">=", firstDayOfPreTwoMonth);
            QFilter lessLastDayOfThisMonth = new QFilter("planendtime", "<=", lastDayOfThisMonth);
            planEndTimeFilter = largeFirstDayOfPreTwoMonth.and(lessLastDayOfThisMonth);
        } else  {

            Date firstDayOfRange = dataEntity.getDate("daterange_startdate");
            Date lastDayOfRange = dataEntity.getDate("daterange_enddate");
            if (firstDayOfRange != null && lastDayOfRange != null) {
                QFilter largeFirstDayOfRange = new QFilter("planendtime", ">=", firstDayOfRange);
                QFilter lessLastDayOfRange = new QFilter("planendtime", "<=", lastDayOfRange);
                planEndTimeFilter = largeFirstDayOfRange.and(lessLastDayOfRange);
            }
        }

        return planEndTimeFilter;
    }


    /**
     * 获取满足查询条件的任务
     *
     * @param dataEntity 实体model
     * @return 任务
     */
    protected DynamicObject[] getTaskArr(DynamicObject dataEntity) {
        // 公有条件
        QFilter commonFilter = this.getCommonFilter();

        // The optional filters stay null unless their selection is non-empty, while the project
        // filter is always built, even from an empty id set.
        QFilter controlLevelFilter = null;
        QFilter taskTypeFilter = null;
        QFilter taskSourceFilter = null;
        QFilter projectFilter = null;

        // 任务的计划完成时间
        QFilter planEndTimeFilter = this.getPlanStartAndEndTimeFilter(dataEntity);
        // 项目
        Set<Object> projectIdSet = this.getProjectIdSet(dataEntity);
        projectFilter = new QFilter("project", "in", projectIdSet);

        // 控制层级
        Set<Object> controlLevelIdSet = this.getControlLevelSet(dataEntity);
        if (!controlLevelIdSet.isEmpty()) {
            controlLevelFilter = new QFilter("controllevel", "in",
                    controlLevelIdSet);
        }
        // 任务类型
        Set<Object> taskTypeIdSet = this.getTaskTypeIdSet(dataEntity);
        if (!taskTypeIdSet.isEmpty()) {
            taskTypeFilter = new QFilter("tasktype", "in",
                    taskTypeIdSet);
        }
        // 任务来源
        Set<Object> taskSourceIdSet = this.getTaskSourceIdSet(dataEntity);
        if (!taskSourceIdSet.isEmpty()) {
            taskSourceFilter = new QFilter("tasksource", "in",
                    taskSourceIdSet);
        }

        // Only these fields are loaded. handledata reads project and completionstatus from each
        // task, so a new counter that needs another task field must add it to this list.
        DynamicObject[] taskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),"task"),
                "id,name,majortype,planendtime,completionstatus,project",
                new QFilter[]{projectFilter, planEndTimeFilter, commonFilter,
                        taskSourceFilter, controlLevelFilter, taskTypeFilter});

        return taskArr;
    }


    /**
     * 设置公共的Qfilter
     *
     * @return 公共Qfilter
     */
    protected QFilter getCommonFilter() {
        // 是否最新
        QFilter isLatestFilter = new QFilter("islatest", "=", "1");

        // 任务状态
        QFilter statusFilter = new QFilter("status", "=", "C");

        // 无关联任务
        QFilter relationFilter = new QFilter("relationtask", "=", 0);

        // A task is counted only when all three conditions hold: islatest is "1", status is "C"
        // and relationtask is 0.
        return isLatestFilter.and(statusFilter).and(relationFilter);
    }


    /**
     * 按状态、启用和使用组织获取项目
     *
     * @param orgIdList         业务组织
     * @param isSubordinate     未使用
     * @param entityNum         FormId，未使用
     * @param operateNum        操作，未使用
     */
    protected DynamicObject[] getPermProjectByStatus(List<Long> orgIdList, boolean isSubordinate, String entityNum, String operateNum) {
        // The returned projects must be checked, enabled and used by one of the given orgs, and
        // only their id and name are loaded.
        List<QFilter> qFilters = new ArrayList<>();
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);

        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        qFilters.add(enableFilter);

        QFilter orgFilter = new QFilter("useorg", "in", orgIdList);
        qFilters.add(orgFilter);

        DynamicObject[] projects = BusinessDataServiceHelper.load(getProjectFormId(), "id,name",
                qFilters.toArray(new QFilter[qFilters.size()]));
        return projects;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Runs before a lookup list opens and adds filters based on what is already selected on
        // the form.
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals("projects", propName)) {
            // The project choices are limited to the selected orgs through setProjectQfilters.
            DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
            setProjectQfilters(beforeF7SelectEvent, orgCol);
        } else if (StringUtils.equals("tasksource", propName)){
            DynamicObjectCollection projectsCol = (DynamicObjectCollection)this.getModel().getValue("projects");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // With no project chosen, the list shows the group-0 source numbered MASTERPLAN_S plus
            // every source whose group is not 0.
            if (projectsCol.isEmpty()) {
                QFilter sysPreFilter = new QFilter("group", "=",0).and("number","in",new String[]{"MASTERPLAN_S"});
                QFilter specialFilter = new QFilter("group", "!=",0);
                QFilter taskSourceFilter = sysPreFilter.or(specialFilter);
                showParameter.getListFilterParameter().getQFilters().add(taskSourceFilter);
            } else {
                Set<Object> projectIds = new HashSet<>();
                for(DynamicObject proObj : projectsCol){
                    DynamicObject project = proObj.getDynamicObject("fbasedataid");
                    if(project!=null){
                        projectIds.add(project.getPkValue());
                    }
                }
                // With projects chosen, their groups are read from bd_project; projects without a
                // group add nothing. In both branches, group-0 sources other than MASTERPLAN_S
                // stay hidden.
                QFilter proIdFilter = new QFilter("id", "in",projectIds);
                DynamicObject[] proObjs = BusinessDataServiceHelper.load("bd_project", "group", new QFilter[]{proIdFilter});
                Set<Object> groupIds = Arrays.stream(proObjs).filter((o)->o.getDynamicObject("group")!=null)
                        .map((o)->o.getDynamicObject("group").getPkValue())
                        .collect(Collectors.toSet());
                QFilter sysPreFilter = new QFilter("group", "=",0).and("number","in",new String[]{"MASTERPLAN_S"});
                QFilter specialFilter = new QFilter("group", "in", groupIds);
                QFilter taskSourceFilter = sysPreFilter.or(specialFilter);
                showParameter.getListFilterParameter().getQFilters().add(taskSourceFilter);
            }
        }
    }

    protected void setProjectQfilters(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObjectCollection orgCol){
        // Collects the ids of the selected orgs; with no org selected, the "in" filter receives an
        // empty list.
        List<Long> orgIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : orgCol) {
            DynamicObject org = dynamicObject.getDynamicObject("fbasedataid");
            if (org != null) {
                orgIdList.add(org.getLong("id"));
            }
        }
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("org", "in", orgIdList));
    }

}
