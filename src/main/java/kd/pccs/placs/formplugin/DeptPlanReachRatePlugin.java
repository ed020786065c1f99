/*
 * Builds a report of how tasks finished, per organization, over a chosen period. The report shows
 * the counts in an entry grid and in a stacked bar chart with a completion-rate line. A query or
 * refresh collects the selected org ids, optionally widened to subordinates. It then loads
 * published department plans whose period overlaps the start/end window derived from the planning
 * cycle, loads each plan's tasks under the current filters, and tallies them into one count map
 * per org. Grid rows and chart series come from that map in one pass, so their positions line up.
 * Grid hyperlinks and chart-bar clicks open a task list tab for one org and status, and export
 * sends the grid rows to a spreadsheet download.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * Registers itself as the F7 and hyperlink listener and receives chart clicks through click().
 * Query results live only in the form model and page cache; the instance itself keeps just the
 * export file name, sheet name and header texts.
 */
public class DeptPlanReachRatePlugin extends AbstractPlacsFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private static final String THIS_MONTH = "thisMonth";
    private static final String THREE_MONTH = "threeMonth";
    private static final String DUTYS = "dutys";
    private static final String CONTAINSUB = "containsub";
    private static final String FBASEDATAID = "fbasedataid";
    private static final String TEXTFIELD = "textfield";
    private static final String ENTRYENTITY = "entryentity";
    private static final String THISWEEK = "thisweek";
    private static final String HISTOGRAMCHARTAP = "histogramchartap";
    private static final String ENDRATE = "endrate";
    private static final String OVERTIMEENDRATE = "overtimeendrate";
    private static final String ONTIMEENDRATE = "ontimeendrate";
    private static final String OVERTIMENOTEND = "overtimenotend";
    private static final String TOTALEND = "totalend";
    private static final String OVERTIMEEND = "overtimeend";
    private static final String ONTIMEEND = "ontimeend";
    private static final String PLANEND = "planend";
    /**
     * Keys read from each exported JSON row. They are in the same order as header, so the i-th
     * header text labels the i-th key; both arrays have nine entries.
     */
    private static final String[] COLUMNKEY = new String[]{"org", "planend", "ontimeend", "overtimeend", "totalend", "overtimenotend", "ontimeendrate", "overtimeendrate", "endrate"};
    /**
     * Export file and sheet names are resolved through ResManager when the plugin instance is
     * created, so they follow the language active at that time.
     */
    private String fileName = ResManager.loadKDString("部门计划达成率-数据明细", "DeptPlanReachRatePlugin_0", "pccs-placs-formplugin", new Object[0]);
    private String sheetName = ResManager.loadKDString("数据明细", "DeptPlanReachRatePlugin_1", "pccs-placs-formplugin", new Object[0]);
    /**
     * Header texts handed to POIHelper alongside COLUMNKEY; their position, not their text, ties
     * each one to a column key.
     */
    private String[] header = new String[]{ResManager.loadKDString("组织名称", "DeptPlanReachRatePlugin_2", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("计划完成", "DeptPlanReachRatePlugin_3", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("按时完成", "DeptPlanReachRatePlugin_4", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("逾期完成", "DeptPlanReachRatePlugin_5", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("完成总数", "DeptPlanReachRatePlugin_6", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("逾期未完成", "DeptPlanReachRatePlugin_7", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("按时完成率", "DeptPlanReachRatePlugin_8", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("逾期完成率", "DeptPlanReachRatePlugin_9", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("完成率", "DeptPlanReachRatePlugin_10", "pccs-placs-formplugin", new Object[0])};

    public DeptPlanReachRatePlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit orgs = (MulBasedataEdit)this.getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
        MulBasedataEdit taskSource = (MulBasedataEdit)this.getControl("tasksource");
        taskSource.addBeforeF7SelectListener(this);
        Chart totalChart = (Chart)this.getControl("histogramchartap");
        totalChart.addClickListener(this);
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both result panels start hidden and only the query paths make them visible again.
        // setStartEndTime fills starttime and endtime from the default cycle and begin time, and
        // timerange is refreshed afterwards so the derived window is displayed.
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"chartap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"dataap"});
        this.setStartEndTime();
        this.getView().updateView("timerange");
    }

    /**
     * Only the task source picker is narrowed; the org picker is registered for this event too but
     * its selection list passes through unchanged.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if (StringUtils.equals("tasksource", propName)) {
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            // Preset sources (group 0) are limited to the four listed numbers, while any source
            // with a nonzero group is always offered. The combined condition reads (group = 0 and
            // number in list) or group != 0.
            QFilter sysPreFilter = (new QFilter("group", "=", 0)).and("number", "in", new String[]{"MASTERPLAN_S", "TRANSACTIONPLAN_S", "DECOMPOSITIONTASK_S", "ASSIGNTASK_S"});
            QFilter specialFilter = new QFilter("group", "!=", 0);
            QFilter taskSourceFilter = sysPreFilter.or(specialFilter);
            showParameter.getListFilterParameter().getQFilters().add(taskSourceFilter);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operation key: querydata and refreshdata both rebuild grid and chart
        // through updateDeptPlanData, while export and queryclick work only on what the view
        // already holds.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("querydata", operateKey)) {
            this.updateDeptPlanData();
        } else if (StringUtils.equals("refreshdata", operateKey)) {
            this.updateDeptPlanData();
        } else {
            if (StringUtils.equals("export", operateKey)) {
                JSONArray data = new JSONArray();
                // Export reads the grid as it is now, so it reflects the last query run, not
                // filter values changed since then.
                DynamicObjectCollection dataCol = this.getModel().getEntryEntity("entryentity");
                // The pattern #.## keeps at most two decimals and drops trailing zeros. For
                // example, a stored fraction of 0.4286 prints as 42.86% and 0.5 prints as 50%.
                DecimalFormat df2 = new DecimalFormat("#.##");
                Iterator iterator = dataCol.iterator();

                while(iterator.hasNext()) {
                    DynamicObject dynamicObject = (DynamicObject)iterator.next();
                    JSONObject jsonObj = new JSONObject();
                    // The org cell is written as the org's name through the org.name path, so the
                    // sheet shows readable text rather than an id.
                    jsonObj.put("org", dynamicObject.getString("org.name"));
                    jsonObj.put("planend", dynamicObject.getInt("planend"));
                    jsonObj.put("ontimeend", dynamicObject.getInt("ontimeend"));
                    jsonObj.put("overtimeend", dynamicObject.getInt("overtimeend"));
                    jsonObj.put("totalend", dynamicObject.getInt("totalend"));
                    jsonObj.put("overtimenotend", dynamicObject.getInt("overtimenotend"));
                    // Rate fields are read as fractions and scaled by 100 only for the export
                    // text; the grid values themselves are not changed.
                    jsonObj.put("ontimeendrate", df2.format(dynamicObject.getBigDecimal("ontimeendrate").multiply(BigDecimal.valueOf(100L))) + "%");
                    jsonObj.put("overtimeendrate", df2.format(dynamicObject.getBigDecimal("overtimeendrate").multiply(BigDecimal.valueOf(100L))) + "%");
                    jsonObj.put("endrate", df2.format(dynamicObject.getBigDecimal("endrate").multiply(BigDecimal.valueOf(100L))) + "%");
                    data.add(jsonObj);
                }

                // No column is marked as mandatory for this export.
                List<String> mustFillColumn = new ArrayList(10);
                // POIHelper builds the workbook from the header, keys and rows and returns a URL,
                // which the view then downloads before the success tip is shown.
                String url = POIHelper.exportExcel(this.fileName, this.sheetName, this.header, COLUMNKEY, mustFillColumn, data);
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "DeptPlanReachRatePlugin_19", "pccs-placs-formplugin", new Object[0]), 2000);
            } else if (StringUtils.equals("queryclick", operateKey)) {
                // The textfield value acts as a string flag holding "true" or "false". When it is
                // "false" the label switches to the expand text and the flag flips to "true"; any
                // other value, including empty, gives the collapse text and "false".
                String textField = (String)this.getModel().getValue("textfield");
                Label label = (Label)this.getControl("labelap");
                if (StringUtils.equals(textField, "false")) {
                    label.setText(ResManager.loadKDString("展开查询条件", "DeptPlanReachRatePlugin_13", "pccs-placs-formplugin", new Object[0]));
                    this.getModel().setValue("textfield", "true");
                } else {
                    label.setText(ResManager.loadKDString("收起查询条件", "DeptPlanReachRatePlugin_12", "pccs-placs-formplugin", new Object[0]));
                    this.getModel().setValue("textfield", "false");
                }
            }
        }

    }

    /**
     * Rebuilds grid and chart from department plans, and the order of steps matters. Org ids are
     * gathered and possibly widened first. The grid is emptied before loading, so a query with no
     * matches leaves no stale rows. Plans are then loaded with getDeptPlan and tallied by
     * handleDeptplanData.
     */
    protected void updateDeptPlanData() {
        DynamicObjectCollection orgCol = this.getModel().getDataEntity().getDynamicObjectCollection("orgs");
        List<Long> orgIdList = new ArrayList(10);
        Iterator orgIterator = orgCol.iterator();

        while(orgIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)orgIterator.next();
            // Each multi-select row wraps the chosen org under fbasedataid; rows with an empty
            // reference are skipped.
            DynamicObject org = dynamicObject.getDynamicObject("fbasedataid");
            if (org != null) {
                orgIdList.add(org.getLong("id"));
            }
        }

        boolean containsub = this.getModel().getDataEntity().getBoolean("containsub");
        if (containsub) {
            // With containsub ticked, the id list is replaced by what getAllSubordinateOrgs
            // returns for the selected ids. Every later filter then uses this widened list.
            orgIdList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgIdList, true);
        }

        this.getModel().deleteEntryData("entryentity");
        DynamicObject[] deptPlans = this.getDeptPlan(orgIdList);
        // A null or empty plan array goes straight to the tip. The panels are switched to visible
        // only on this branch.
        if (deptPlans != null && deptPlans.length != 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"chartap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"dataap"});
            // The map holds one count map per org id string, each with orgname, planend,
            // ontimeend, overtimeend and overtimenotend.
            Map<String, Map<String, Object>> orgDataMap = this.handleDeptplanData(deptPlans);
            List<Integer> onTimeEndList = new ArrayList(10);
            List<Integer> overTimeEndList = new ArrayList(10);
            List<Integer> overTimeNotEndList = new ArrayList(10);
            List<BigDecimal> endRateList = new ArrayList(10);
            List<String> projectNameList = new ArrayList(10);
            // HashMap iteration order decides the order of grid rows and chart bars. The five
            // lists are filled in that same order, so index i of each list refers to one org.
            Iterator iterator = orgDataMap.entrySet().iterator();

            // The outer loop makes a single pass: the inner loop drains the iterator, then the
            // chart is drawn and the method returns.
            while(true) {
                while(iterator.hasNext()) {
                    Map.Entry<String, Map<String, Object>> data = (Map.Entry)iterator.next();
                    Map<String, Object> taskQtyMap = (Map)data.getValue();
                    String orgName = taskQtyMap.get("orgname").toString();
                    Integer onTimeEnd = (Integer)taskQtyMap.get("ontimeend");
                    Integer overTimeEnd = (Integer)taskQtyMap.get("overtimeend");
                    Integer overTimeNotEnd = (Integer)taskQtyMap.get("overtimenotend");
                    Integer planEnd = (Integer)taskQtyMap.get("planend");
                    int rowIndex = this.getModel().createNewEntryRow("entryentity");
                    // The org column receives the map key, which is the org id in string form.
                    this.getModel().setValue("org", data.getKey(), rowIndex);
                    this.getModel().setValue("planend", planEnd, rowIndex);
                    onTimeEndList.add(onTimeEnd);
                    this.getModel().setValue("ontimeend", onTimeEnd, rowIndex);
                    overTimeEndList.add(overTimeEnd);
                    this.getModel().setValue("overtimeend", overTimeEnd, rowIndex);
                    overTimeNotEndList.add(overTimeNotEnd);
                    this.getModel().setValue("overtimenotend", overTimeNotEnd, rowIndex);
                    projectNameList.add(orgName);
                    // Finished tasks are the on-time count plus the overdue-finished count;
                    // overdue-unfinished tasks do not raise the rate.
                    Integer totalEnd = onTimeEnd + overTimeEnd;
                    BigDecimal endRate = BigDecimal.ZERO;
                    // A zero planend keeps the rate at zero instead of dividing by zero. Example:
                    // 3 finished of 7 planned gives 3/7, rounded half-up to four places as 0.4286,
                    // then times 100 as 42.8600. That value suits the second axis, capped at 100
                    // with a % label.
                    if (planEnd != 0) {
                        endRate = BigDecimal.valueOf((long)totalEnd).divide(BigDecimal.valueOf((long)planEnd), 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
                    }

                    endRateList.add(endRate);
                }

                // The chart is drawn only after every row exists. projectNameList is padded in
                // place inside setHistogramChart, so it is longer than the other lists afterwards.
                this.setHistogramChart(onTimeEndList, overTimeEndList, overTimeNotEndList, endRateList, projectNameList);
                return;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的数据，请切换条件查询。", "DeptPlanReachRatePlugin_14", "pccs-placs-formplugin", new Object[0]));
        }
    }

    /**
     * Task-based variant of updateDeptPlanData with the same grid and chart output. It loads tasks
     * once for all orgs with getTaskArr and splits them per org with handleData, instead of going
     * plan by plan.
     */
    protected void updateData() {
        DynamicObjectCollection orgCol = this.getModel().getDataEntity().getDynamicObjectCollection("orgs");
        List<Long> orgIdList = new ArrayList(10);
        Iterator orgIterator = orgCol.iterator();

        while(orgIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)orgIterator.next();
            DynamicObject org = dynamicObject.getDynamicObject("fbasedataid");
            if (org != null) {
                orgIdList.add(org.getLong("id"));
            }
        }

        boolean containsub = this.getModel().getDataEntity().getBoolean("containsub");
        if (containsub) {
            orgIdList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgIdList, true);
        }

        this.getModel().deleteEntryData("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Tasks are fetched in one query for every org. Deciding which org a task belongs to
        // happens later, in handleData through isTaskOfOrg.
        DynamicObject[] taskArr = this.getTaskArr(dataEntity, orgIdList);
        if (taskArr != null && taskArr.length != 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"chartap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"dataap"});
            // handleData can count one task under several orgs, so the planend column summed over
            // rows may exceed the number of tasks loaded.
            Map<String, Map<String, Object>> orgDataMap = this.handleData(taskArr, orgIdList);
            List<Integer> onTimeEndList = new ArrayList(10);
            List<Integer> overTimeEndList = new ArrayList(10);
            List<Integer> overTimeNotEndList = new ArrayList(10);
            List<BigDecimal> endRateList = new ArrayList(10);
            List<String> projectNameList = new ArrayList(10);
            Iterator iterator = orgDataMap.entrySet().iterator();

            while(true) {
                while(iterator.hasNext()) {
                    Map.Entry<String, Map<String, Object>> data = (Map.Entry)iterator.next();
                    Map<String, Object> taskQtyMap = (Map)data.getValue();
                    String orgName = taskQtyMap.get("orgname").toString();
                    Integer onTimeEnd = (Integer)taskQtyMap.get("ontimeend");
                    Integer overTimeEnd = (Integer)taskQtyMap.get("overtimeend");
                    Integer overTimeNotEnd = (Integer)taskQtyMap.get("overtimenotend");
                    Integer planEnd = (Integer)taskQtyMap.get("planend");
                    int rowIndex = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("org", data.getKey(), rowIndex);
                    this.getModel().setValue("planend", planEnd, rowIndex);
                    onTimeEndList.add(onTimeEnd);
                    this.getModel().setValue("ontimeend", onTimeEnd, rowIndex);
                    overTimeEndList.add(overTimeEnd);
                    this.getModel().setValue("overtimeend", overTimeEnd, rowIndex);
                    overTimeNotEndList.add(overTimeNotEnd);
                    this.getModel().setValue("overtimenotend", overTimeNotEnd, rowIndex);
                    projectNameList.add(orgName);
                    // Same rate rule as the plan-based path: zero planend yields zero. Otherwise
                    // the rate is (on-time + overdue-finished) / planend to four places, times
                    // 100.
                    Integer totalEnd = onTimeEnd + overTimeEnd;
                    BigDecimal endRate = BigDecimal.ZERO;
                    if (planEnd != 0) {
                        endRate = BigDecimal.valueOf((long)totalEnd).divide(BigDecimal.valueOf((long)planEnd), 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
                    }

                    endRateList.add(endRate);
                }

                this.setHistogramChart(onTimeEndList, overTimeEndList, overTimeNotEndList, endRateList, projectNameList);
                return;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的数据，请切换条件查询。", "DeptPlanReachRatePlugin_14", "pccs-placs-formplugin", new Object[0]));
        }
    }

    /**
     * Redraws the histogram from index-aligned lists. Three stacked bar series sit on the left
     * task-count axis, and the completion rate is a line on a second value axis. The name list
     * passed in is changed by the padding step.
     */
    private void setHistogramChart(List<Integer> onTimeEndList, List<Integer> overTimeEndList, List<Integer> overTimeNotEndList, List<BigDecimal> endRateList, List<String> projectNameList) {
        // pad the x axis to at least 8 slots so bars keep a steady width
        for(int i = projectNameList.size(); i < 8; ++i) {
            projectNameList.add("");
        }

        // clearData drops the previous query's series before the new axes and series are created.
        HistogramChart histogramChart = (HistogramChart)this.getControl("histogramchartap");
        histogramChart.clearData();
        Axis xAxis = histogramChart.createXAxis("", projectNameList);
        // Padding has already brought the list to at least 8, so this fires only with 9 or more
        // orgs. Labels are then shown for every slot (interval 0) and tilted by -40. Example: 3
        // orgs become 3 names plus 5 blanks with no rotation, while 10 orgs keep 10 names and
        // rotate.
        if (projectNameList.size() > 8) {
            Map<String, Object> axisLabelMap = new HashMap();
            axisLabelMap.put("interval", 0);
            axisLabelMap.put("rotate", -40);
            xAxis.setPropValue("axisLabel", axisLabelMap);
        }

        // One label object is shared by all three bar series; it shows each count inside its bar
        // segment at font size 14.
        kd.bos.form.chart.Label plLabel = new kd.bos.form.chart.Label();
        plLabel.setShow(true);
        plLabel.setFontSize("14");
        plLabel.setPosition(Position.inside);
        histogramChart.createYAxis(ResManager.loadKDString("任务数", "DeptPlanReachRatePlugin_15", "pccs-placs-formplugin", new Object[0]), AxisType.value);
        BarSeries series = histogramChart.createBarSeries(ResManager.loadKDString("按时完成", "DeptPlanReachRatePlugin_4", "pccs-placs-formplugin", new Object[0]));
        series.setBarWidth("50px");
        // The same stack key aa puts the three series on top of each other. Each bar's full height
        // is on-time plus overdue-finished plus overdue-unfinished for that org.
        series.setStack("aa");
        // Data arrays hold one value per real org, so the blank padding slots on the axis get no
        // bars.
        series.setData((Number[])onTimeEndList.toArray(new Integer[onTimeEndList.size()]));
        series.setColor("#83F348");
        series.setLabel(plLabel);
        BarSeries series1 = histogramChart.createBarSeries(ResManager.loadKDString("逾期完成", "DeptPlanReachRatePlugin_5", "pccs-placs-formplugin", new Object[0]));
        series1.setBarWidth("50px");
        series1.setStack("aa");
        series1.setData((Number[])overTimeEndList.toArray(new Integer[overTimeEndList.size()]));
        series1.setColor("#2DECE9");
        series1.setLabel(plLabel);
        BarSeries series2 = histogramChart.createBarSeries(ResManager.loadKDString("逾期未完成", "DeptPlanReachRatePlugin_7", "pccs-placs-formplugin", new Object[0]));
        series2.setBarWidth("50px");
        series2.setStack("aa");
        series2.setData((Number[])overTimeNotEndList.toArray(new Integer[overTimeNotEndList.size()]));
        series2.setColor("#FF585A");
        series2.setLabel(plLabel);
        // The second y axis holds the rate, labelled with % and capped at 100. The line series is
        // bound to it through setYAxisIndex(1), because index 0 is the task-count axis created
        // first.
        Axis yAxis2 = histogramChart.createYAxis(ResManager.loadKDString("完成率", "DeptPlanReachRatePlugin_10", "pccs-placs-formplugin", new Object[0]), AxisType.value);
        Map<String, Object> map = new HashMap();
        map.put("formatter", "{value}%");
        yAxis2.setPropValue("axisLabel", map);
        yAxis2.setMax(100);
        LineSeries lineSeries = histogramChart.createLineSeries(ResManager.loadKDString("完成率（%）", "DeptPlanReachRatePlugin_16", "pccs-placs-formplugin", new Object[0]));
        lineSeries.setData((Number[])endRateList.toArray(new BigDecimal[endRateList.size()]));
        // The line colour is set through the raw itemStyle.normal.color property map rather than a
        // dedicated setter.
        Map<String, Object> itemStyleMap = new HashMap();
        Map<String, Object> normalMap = new HashMap();
        normalMap.put("color", "#1A94E6");
        itemStyleMap.put("normal", normalMap);
        lineSeries.setPropValue("itemStyle", itemStyleMap);
        lineSeries.setYAxisIndex(1);
        // Tooltip and legend are switched on and the title off; the chart is refreshed to the
        // client only after every axis and series is configured.
        histogramChart.setShowTooltip(true);
        histogramChart.setShowLegend(true);
        histogramChart.setShowTitle(false);
        histogramChart.refresh();
    }

    /**
     * Collects primary keys of the chosen task types. A missing or empty selection gives an empty
     * set, which callers treat as no task-type condition.
     */
    protected Set<Object> getTaskTypeIdSet(DynamicObject dataEntity) {
        Set<Object> taskTypeIdSet = new HashSet();
        DynamicObjectCollection taskTypeCol = dataEntity.getDynamicObjectCollection("tasktypes");
        if (taskTypeCol != null && !taskTypeCol.isEmpty()) {
            Iterator iterator = taskTypeCol.iterator();

            while(iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObject taskType = dynamicObject.getDynamicObject("fbasedataid");
                if (taskType != null) {
                    taskTypeIdSet.add(taskType.getPkValue());
                }
            }
        }

        return taskTypeIdSet;
    }

    /**
     * Same pattern for task sources. handleDeptplanData and both drill-down paths use this set;
     * getTaskArr does not filter on task source.
     */
    protected Set<Object> getTaskSourceIdSet(DynamicObject dataEntity) {
        Set<Object> taskSourceIdSet = new HashSet();
        DynamicObjectCollection taskSourceCol = dataEntity.getDynamicObjectCollection("tasksource");
        if (taskSourceCol != null && !taskSourceCol.isEmpty()) {
            Iterator iterator = taskSourceCol.iterator();

            while(iterator.hasNext()) {
                DynamicObject taskSourceObj = (DynamicObject)iterator.next();
                DynamicObject taskSource = taskSourceObj.getDynamicObject("fbasedataid");
                if (taskSource != null) {
                    taskSourceIdSet.add(taskSource.getPkValue());
                }
            }
        }

        return taskSourceIdSet;
    }

    /**
     * Splits the comma-joined multi-select value. Java's split drops trailing empty strings but
     * keeps a leading one, so ",a,b," yields "", "a" and "b". A blank value, or one made only of
     * commas, returns an empty array, which getTaskArr treats as no plan-type condition.
     */
    protected String[] getPlanTypeArr(DynamicObject dataEntity) {
        String planTypes = dataEntity.getString("plantypes");
        if (StringUtils.isNotBlank(planTypes)) {
            String[] planTypeArr = planTypes.split(",");
            if (planTypeArr != null && planTypeArr.length > 0) {
                return planTypeArr;
            }
        }

        return new String[0];
    }

    /**
     * Loads published department plans of the given orgs for the selected planning cycle whose
     * period touches the starttime to endtime window. Used both by the query and by the
     * drill-downs for a single org.
     */
    protected DynamicObject[] getDeptPlan(List<Long> orgIdList) {
        Object startTime = this.getModel().getValue("starttime");
        Object endTime = this.getModel().getValue("endtime");
        // plans whose period overlaps the selected start/end range
        QFilter time1 = (new QFilter("STARTTIME", "<=", startTime)).and(new QFilter("ENDTIME", ">=", startTime));
        QFilter time2 = (new QFilter("STARTTIME", "<=", endTime)).and(new QFilter("ENDTIME", ">=", endTime));
        QFilter time3 = (new QFilter("STARTTIME", ">=", startTime)).and(new QFilter("ENDTIME", "<=", endTime));
        // Example with a window of Apr 1 to Jun 30: a plan from Jan 1 to Dec 31 matches time1, and
        // a plan from Apr 10 to Apr 20 matches only time3. Together the three cases cover every
        // overlap.
        QFilter timeFilter = time1.or(time2).or(time3);
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        String planningCycle = (String)this.getModel().getValue("planningcycle");
        QFilter plancycleFilter = new QFilter("planningcycle", "=", planningCycle);
        QFilter planStatusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        QFilter[] filters = new QFilter[]{orgFilter, plancycleFilter, planStatusFilter, timeFilter};
        // handleDeptplanData later reads the org reference from each plan; the drill-downs read
        // the plan id.
        DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "deptplan"), "assigner,billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, planningcycle, timerange, STARTTIME, ENDTIME, name, version, sourceplan, prechangeplan, planstatus, planstatus1", filters);
        return plans;
    }

    /**
     * Builds the task query for updateData. It keeps latest checked non-relation tasks from
     * getCommonFilter with a planned end inside the chosen range. Control level, task type, plan
     * type and department conditions are added when set; conditions not chosen stay null inside
     * the filter array.
     */
    protected DynamicObject[] getTaskArr(DynamicObject dataEntity, List<Long> orgIdList) {
        QFilter commonFilter = this.getCommonFilter();
        QFilter controlLevelFilter = null;
        QFilter taskTypeFilter = null;
        QFilter planEndTimeFilter = this.getPlanStartAndEndTimeFilter(dataEntity);
        QFilter planTypeQfilter = null;
        QFilter responsibleDeptFilter = null;
        QFilter cooperationdeptFilter = null;
        QFilter orgFilter = null;
        Set<Object> controlLevelIdSet = this.getControlLevelSet(dataEntity);
        if (!controlLevelIdSet.isEmpty()) {
            controlLevelFilter = new QFilter("controllevel", "in", controlLevelIdSet);
        }

        Set<Object> taskTypeIdSet = this.getTaskTypeIdSet(dataEntity);
        if (!taskTypeIdSet.isEmpty()) {
            taskTypeFilter = new QFilter("tasktype", "in", taskTypeIdSet);
        }

        String[] planTypeArr = this.getPlanTypeArr(dataEntity);
        if (planTypeArr != null && planTypeArr.length != 0) {
            planTypeQfilter = new QFilter("belongplantype.plantype", "in", planTypeArr);
        }

        // A non-blank dutys string splits to an empty array only when it is made solely of commas.
        // Only then is the responsible-or-cooperating filter built here, and the block below may
        // still replace it.
        String dutys = dataEntity.getString("dutys");
        String[] dutyArr;
        if (StringUtils.isNotBlank(dutys)) {
            dutyArr = dutys.split(",");
            if (dutyArr.length == 0) {
                responsibleDeptFilter = new QFilter("responsibledept", "in", orgIdList);
                cooperationdeptFilter = new QFilter("multicooperationdept.fbasedataid.id", "in", orgIdList);
                orgFilter = responsibleDeptFilter.or(cooperationdeptFilter);
            }
        }

        // duty "1" = responsible department, "2" = cooperating department
        if (dutys != null && (!StringUtils.contains(dutys, "1") || !StringUtils.contains(dutys, "2"))) {
            if (StringUtils.contains(dutys, "1")) {
                orgFilter = new QFilter("responsibledept", "in", orgIdList);
            } else if (StringUtils.contains(dutys, "2")) {
                orgFilter = new QFilter("multicooperationdept.fbasedataid.id", "in", orgIdList);
            }
        } else {
            responsibleDeptFilter = new QFilter("responsibledept", "in", orgIdList);
            cooperationdeptFilter = new QFilter("multicooperationdept.fbasedataid.id", "in", orgIdList);
            orgFilter = responsibleDeptFilter.or(cooperationdeptFilter);
        }

        // Only the fields that handleData and isTaskOfOrg read are selected: completion status
        // plus the responsible and cooperating departments.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(this.getAppId() + "_" + "task", "id,name,majortype,planendtime,completionstatus,responsibledept,multicooperationdept", new QFilter[]{planEndTimeFilter, commonFilter, planTypeQfilter, controlLevelFilter, taskTypeFilter, orgFilter});
        return tasks;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (StringUtils.equals(propertyName, "planningcycle")) {
            this.setStartEndTime();
        } else if (StringUtils.equals(propertyName, "begintime")) {
            this.setStartEndTime();
        } else if (StringUtils.equals(propertyName, "thisweek") || StringUtils.equals(propertyName, "thisMonth") || StringUtils.equals(propertyName, "threeMonth")) {
            this.getModel().setValue("daterange_startdate", (Object)null);
            this.getModel().setValue("daterange_enddate", (Object)null);
            this.getPageCache().put("timeType", propertyName);
        }

    }

    /**
     * Derives the plan window from begintime and the planning cycle, compared without regard to
     * case. For example, a year cycle with a begin time in May gives the first and last day of
     * that year, and a quarter cycle gives that quarter's bounds. If begin time is null, the cycle
     * is empty, or it matches no listed cycle, both fields are set to null.
     */
    protected void setStartEndTime() {
        String planningcycle = (String)this.getModel().getValue("planningcycle");
        Date beginTime = (Date)this.getModel().getValue("begintime");
        Date start = null;
        Date end = null;
        if (null != beginTime && !StringUtils.isEmpty(planningcycle)) {
            if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.YEAR.getValue())) {
                start = DateUtil.getYearFirst(beginTime);
                end = DateUtil.getYearLast(beginTime);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.HALFYEAR.getValue())) {
                start = DateUtil.getHalfYearStartTime(beginTime);
                end = DateUtil.getHalfYearEndTime(beginTime);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.QUART.getValue())) {
                start = DateUtil.getQuarterStartTime(beginTime);
                end = DateUtil.getQuarterEndTime(beginTime);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())) {
                start = DateUtil.getFirstDayOfThisMonth(beginTime);
                end = DateUtil.getLastDayOfThisMonth(beginTime);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())) {
                start = DateUtil.getThisWeekMonday(beginTime);
                end = DateUtil.getThisWeekSunDay(beginTime);
            }
        }

        this.getModel().setValue("starttime", start);
        this.getModel().setValue("endtime", end);
    }

    /**
     * Collects primary keys of the chosen control levels. An empty result means callers add no
     * control-level condition.
     */
    protected Set<Object> getControlLevelSet(DynamicObject dataEntity) {
        DynamicObjectCollection controlLevelCol = dataEntity.getDynamicObjectCollection("controllevels");
        Set<Object> controlLevelIdSet = new HashSet();
        if (controlLevelCol != null && !controlLevelCol.isEmpty()) {
            Iterator iterator = controlLevelCol.iterator();

            while(iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObject controlLevel = dynamicObject.getDynamicObject("fbasedataid");
                if (controlLevel != null) {
                    controlLevelIdSet.add(controlLevel.getPkValue());
                }
            }
        }

        return controlLevelIdSet;
    }

    /**
     * Limits tasks by planned end time. The quick options are checked in a fixed order (week, then
     * month, then three months), so when several are ticked the first in that order wins.
     * Otherwise the custom range applies only when both ends are set; with neither, null is
     * returned and no time condition is added.
     */
    protected QFilter getPlanStartAndEndTimeFilter(DynamicObject dataEntity) {
        QFilter planEndTimeFilter = null;
        boolean thisWeek = dataEntity.getBoolean("thisweek");
        boolean thisMonth = dataEntity.getBoolean("thisMonth");
        boolean threeMonth = dataEntity.getBoolean("threeMonth");
        // Quick ranges are computed from the current time at each call, so the same option covers
        // a different window on a later day.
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
            QFilter lessLastDayOfThisMonth = new QFilter("planendtime", "<=", lastDayOfThisMonth);
            planEndTimeFilter = largeFirstDayOfThisMonth.and(lessLastDayOfThisMonth);
        } else if (threeMonth) {
            // Three months means the current month plus the two before it. For example, a date in
            // May gives March 1 through the last day of May.
            Date firstDayOfPreMonth = DateUtil.getFirstDayOfPreMonth(nowDate);
            Date firstDayOfPreTwoMonth = DateUtil.getFirstDayOfPreMonth(firstDayOfPreMonth);
            Date lastDayOfThisMonth = DateUtil.getLastDayOfThisMonth(nowDate);
            QFilter largeFirstDayOfPreTwoMonth = new QFilter("planendtime", ">=", firstDayOfPreTwoMonth);
            QFilter lessLastDayOfThisMonth = new QFilter("planendtime", "<=", lastDayOfThisMonth);
            planEndTimeFilter = largeFirstDayOfPreTwoMonth.and(lessLastDayOfThisMonth);
        } else {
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
     * Shared task conditions for getTaskArr: islatest equal to "1", relationtask equal to "0", and
     * checked status.
     */
    protected QFilter getCommonFilter() {
        return (new QFilter("islatest", "=", "1")).and(new QFilter("relationtask", "=", "0")).and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
    }

    /**
     * Tallies tasks per org, one department plan at a time. Filters built once from the form (time
     * range, control level, task type, task source) are reused for every plan. Each plan runs its
     * own task query by planid and duty relation to its org. Plans of the same org add to one
     * shared map entry.
     */
    protected Map<String, Map<String, Object>> handleDeptplanData(DynamicObject[] deptPlans) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Map<String, Object>> projectDataMap = new HashMap();
        QFilter controlLevelFilter = null;
        QFilter taskTypeFilter = null;
        QFilter taskSourceFilter = null;
        QFilter responsibleDeptFilter = null;
        QFilter cooperationdeptFilter = null;
        QFilter orgFilter = null;
        QFilter timeFilter = this.getPlanStartAndEndTimeFilter(dataEntity);
        Set<Object> controlLevelIdSet = this.getControlLevelSet(dataEntity);
        if (!controlLevelIdSet.isEmpty()) {
            controlLevelFilter = new QFilter("controllevel", "in", controlLevelIdSet);
        }

        Set<Object> taskTypeIdSet = this.getTaskTypeIdSet(dataEntity);
        if (!taskTypeIdSet.isEmpty()) {
            taskTypeFilter = new QFilter("tasktype", "in", taskTypeIdSet);
        }

        Set<Object> taskSourceIdSet = this.getTaskSourceIdSet(dataEntity);
        if (!taskSourceIdSet.isEmpty()) {
            taskSourceFilter = new QFilter("tasksource", "in", taskSourceIdSet);
        }

        String dutys = dataEntity.getString("dutys");
        for(int planIndex = 0; planIndex < deptPlans.length; ++planIndex) {
            DynamicObject deptPlan = deptPlans[planIndex];
            QFilter planidFilter = new QFilter("planid", "=", deptPlan.getPkValue());
            DynamicObject org = deptPlan.getDynamicObject("org");
            Object orgId = org.getPkValue();
            // When dutys has neither code, orgFilter is not reassigned in this loop. It keeps the
            // value built for an earlier plan, or stays null for the first one.
            if (StringUtils.contains(dutys, "1") && StringUtils.contains(dutys, "2")) {
                responsibleDeptFilter = new QFilter("responsibledept", "=", orgId);
                cooperationdeptFilter = new QFilter("multicooperationdept.fbasedataid.id", "=", orgId);
                orgFilter = responsibleDeptFilter.or(cooperationdeptFilter);
            } else if (StringUtils.contains(dutys, "1")) {
                orgFilter = new QFilter("responsibledept", "=", orgId);
            } else if (StringUtils.contains(dutys, "2")) {
                orgFilter = new QFilter("multicooperationdept.fbasedataid.id", "=", orgId);
            }

            String orgIdStr = String.valueOf(orgId);
            // Every loaded task raises planend whatever its status; only the statuses tested below
            // also move it into one of the other counters.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), TaskConstant.AllProperty, new QFilter[]{planidFilter, timeFilter, controlLevelFilter, taskTypeFilter, orgFilter, taskSourceFilter});
            for(int taskIndex = 0; taskIndex < tasks.length; ++taskIndex) {
                DynamicObject task = tasks[taskIndex];
                String completStatus = task.getString("completionstatus");
                // Example for one org with three tasks that are on-time, overdue-finished and
                // estimated-delay: planend 3, ontimeend 1, overtimeend 1, overtimenotend 1. Any
                // other status raises only planend.
                Map<String, Object> taskQtyMap = (Map)projectDataMap.get(orgIdStr);
                if (taskQtyMap != null && !taskQtyMap.isEmpty()) {
                    Integer planEnd = (Integer)taskQtyMap.get("planend");
                    planEnd = planEnd + 1;
                    taskQtyMap.put("planend", planEnd);
                    Integer onTimeEnd;
                    if (StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), completStatus)) {
                        onTimeEnd = (Integer)taskQtyMap.get("ontimeend");
                        onTimeEnd = onTimeEnd + 1;
                        taskQtyMap.put("ontimeend", onTimeEnd);
                    } else {
                        Integer overTimeEnd;
                        Integer overTimeNotEnd;
                        if (StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), completStatus)) {
                            overTimeEnd = (Integer)taskQtyMap.get("overtimeend");
                            overTimeEnd = overTimeEnd + 1;
                            taskQtyMap.put("overtimeend", overTimeEnd);
                        } else if (StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(), completStatus) || StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(), completStatus)) {
                            overTimeNotEnd = (Integer)taskQtyMap.get("overtimenotend");
                            overTimeNotEnd = overTimeNotEnd + 1;
                            taskQtyMap.put("overtimenotend", overTimeNotEnd);
                        }
                    }

                    projectDataMap.put(orgIdStr, taskQtyMap);
                } else {
                    // This is the first task seen for this org. A fresh map starts every counter
                    // at zero and then applies this task, so no stored map ever has planend 0.
                    taskQtyMap = new HashMap();
                    int planEnd = 0;
                    int onTimeEnd = 0;
                    int overTimeEnd = 0;
                    int overTimeNotEnd = 0;
                    ++planEnd;
                    // The name comes from the plan's org reference and becomes the x-axis label in
                    // the chart.
                    taskQtyMap.put("orgname", org.getString("name"));
                    if (StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), completStatus)) {
                        ++onTimeEnd;
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), completStatus)) {
                        ++overTimeEnd;
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(), completStatus) || StringUtils.equals(CompletionStatusEnum.ESTIMATEDELAY.getValue(), completStatus)) {
                        ++overTimeNotEnd;
                    }

                    taskQtyMap.put("planend", planEnd);
                    taskQtyMap.put("ontimeend", onTimeEnd);
                    taskQtyMap.put("overtimeend", overTimeEnd);
                    taskQtyMap.put("overtimenotend", overTimeNotEnd);
                    projectDataMap.put(orgIdStr, taskQtyMap);
                }
            }
        }

        return projectDataMap;
    }

    /**
     * Tallies the tasks from getTaskArr for each org in orgIdList. Each task is tested against
     * every org id with isTaskOfOrg and counted once for each org it matches. So a task whose
     * responsible department is one listed org and whose cooperating department is another adds to
     * both.
     */
    protected Map<String, Map<String, Object>> handleData(DynamicObject[] taskArr, List<Long> orgIdList) {
        Map<String, Map<String, Object>> projectDataMap = new HashMap();
        DynamicObjectCollection orgCol = this.getModel().getDataEntity().getDynamicObjectCollection("orgs");
        // Builds the name lookup for the count maps. Selected org objects go in first, then
        // bos_org rows for every id in orgIdList, which covers subordinates added by containsub.
        // Selected objects are kept when ids repeat.
        Map<Long, DynamicObject> orgMap = new HashMap(10);
        Iterator orgIterator = orgCol.iterator();

        while(orgIterator.hasNext()) {
            DynamicObject orgObj = (DynamicObject)orgIterator.next();
            DynamicObject org = orgObj.getDynamicObject("fbasedataid");
            if (org != null) {
                orgMap.put(org.getLong("id"), org);
            }
        }

        if (orgIdList != null && !orgIdList.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", orgIdList);
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "name", new QFilter[]{idFilter});
            for(int orgIndex = 0; orgIndex < orgs.length; ++orgIndex) {
                DynamicObject org = orgs[orgIndex];
                if (org != null && !orgMap.containsKey(org.getLong("id"))) {
                    orgMap.put(org.getLong("id"), org);
                }
            }
        }

        String dutys = this.getModel().getDataEntity().getString("dutys");
        for(int taskIndex = 0; taskIndex < taskArr.length; ++taskIndex) {
            DynamicObject task = taskArr[taskIndex];
            String completStatus = task.getString("completionstatus");
            // Orgs with no matching task never get a map, and so produce no grid row or bar.
            Iterator orgIdIterator = orgIdList.iterator();

            while(orgIdIterator.hasNext()) {
                Long orgId = (Long)orgIdIterator.next();
                if (!this.isTaskOfOrg(task, orgId, dutys)) {
                    continue;
                }
                Map<String, Object> taskQtyMap = (Map)projectDataMap.get(orgId.toString());
                if (taskQtyMap != null && !taskQtyMap.isEmpty()) {
                    Integer planEnd = (Integer)taskQtyMap.get("planend");
                    planEnd = planEnd + 1;
                    taskQtyMap.put("planend", planEnd);
                    Integer onTimeEnd;
                    if (StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), completStatus)) {
                        onTimeEnd = (Integer)taskQtyMap.get("ontimeend");
                        onTimeEnd = onTimeEnd + 1;
                        taskQtyMap.put("ontimeend", onTimeEnd);
                    } else {
                        Integer overTimeEnd;
                        Integer overTimeNotEnd;
                        if (StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), completStatus)) {
                            overTimeEnd = (Integer)taskQtyMap.get("overtimeend");
                            overTimeEnd = overTimeEnd + 1;
                            taskQtyMap.put("overtimeend", overTimeEnd);
                        } else if (StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(), completStatus)) {
                            overTimeNotEnd = (Integer)taskQtyMap.get("overtimenotend");
                            overTimeNotEnd = overTimeNotEnd + 1;
                            taskQtyMap.put("overtimenotend", overTimeNotEnd);
                        }
                    }

                    projectDataMap.put(orgId.toString(), taskQtyMap);
                } else {
                    taskQtyMap = new HashMap();
                    int planEnd = 0;
                    int onTimeEnd = 0;
                    int overTimeEnd = 0;
                    int overTimeNotEnd = 0;
                    ++planEnd;
                    // Relies on every id in orgIdList having an entry in orgMap, which the two
                    // lookups above provide.
                    taskQtyMap.put("orgname", orgMap.get(orgId).getString("name"));
                    if (StringUtils.equals(CompletionStatusEnum.ONTIMECOMPLETE.getValue(), completStatus)) {
                        ++onTimeEnd;
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUECOMPLETE.getValue(), completStatus)) {
                        ++overTimeEnd;
                    } else if (StringUtils.equals(CompletionStatusEnum.OVERDUE.getValue(), completStatus)) {
                        ++overTimeNotEnd;
                    }

                    taskQtyMap.put("planend", planEnd);
                    taskQtyMap.put("ontimeend", onTimeEnd);
                    taskQtyMap.put("overtimeend", overTimeEnd);
                    taskQtyMap.put("overtimenotend", overTimeNotEnd);
                    projectDataMap.put(orgId.toString(), taskQtyMap);
                }
            }
        }

        return projectDataMap;
    }

    /**
     * Decides whether a task belongs to an org under the chosen duties. The responsible-department
     * check is skipped only when dutys has "2" but not "1", and the cooperating-department check
     * only when it has "1" but not "2". So "1" tests responsibility alone, "2" tests cooperation
     * alone, and both codes or neither test both.
     */
    private boolean isTaskOfOrg(DynamicObject task, Long orgId, String dutys) {
        DynamicObject respDept = task.getDynamicObject("responsibledept");
        if ((!StringUtils.contains(dutys, "2") || StringUtils.contains(dutys, "1")) && respDept != null && orgId.equals(respDept.getLong("id"))) {
            return true;
        }

        if (!StringUtils.contains(dutys, "1") || StringUtils.contains(dutys, "2")) {
            DynamicObjectCollection coopCol = task.getDynamicObjectCollection("multicooperationdept");
            if (coopCol != null) {
                // Cooperating departments form a multi-select collection; any row whose
                // fbasedataid id equals the org makes the task match.
                for (DynamicObject item : coopCol) {
                    DynamicObject dept = item.getDynamicObject("fbasedataid");
                    if (dept != null && orgId.equals(dept.getLong("id"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only the four count columns drill down, and clicks on other hyperlink fields are ignored.
     * The field name itself then selects the status filter in showDeptTask.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (StringUtils.equals("planend", fieldName)) {
            this.showDeptTask(fieldName, rowIndex);
        } else if (StringUtils.equals("ontimeend", fieldName)) {
            this.showDeptTask(fieldName, rowIndex);
        } else if (StringUtils.equals("overtimeend", fieldName)) {
            this.showDeptTask(fieldName, rowIndex);
        } else if (StringUtils.equals("overtimenotend", fieldName)) {
            this.showDeptTask(fieldName, rowIndex);
        }

    }

    /**
     * Opens the task list in a new main tab for the row's org, passing the current filters as
     * custom parameters. The planend column maps to an empty completionStatus; each of the other
     * three count columns maps to its status value.
     */
    protected void showDeptTask(String fieldName, int rowIndex) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org", rowIndex);
        // The org is reloaded by id, so a deleted org produces the tip instead of opening a list
        // for a missing record.
        org = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[]{new QFilter("id", "=", org.getPkValue())});
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织数据已删除，请重新查询后操作。", "DeptPlanReachRatePlugin_20", "pccs-placs-formplugin", new Object[0]));
        } else {
            String completionStatus = "";
            if (StringUtils.equals(fieldName, "ontimeend")) {
                completionStatus = CompletionStatusEnum.ONTIMECOMPLETE.getValue();
            } else if (StringUtils.equals(fieldName, "overtimeend")) {
                completionStatus = CompletionStatusEnum.OVERDUECOMPLETE.getValue();
            } else if (StringUtils.equals(fieldName, "overtimenotend")) {
                completionStatus = CompletionStatusEnum.OVERDUE.getValue();
            }

            Map<String, Object> paramMap = new HashMap();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Set<Object> controlLevelIdSet = this.getControlLevelSet(dataEntity);
            if (!controlLevelIdSet.isEmpty()) {
                paramMap.put("controllevels", controlLevelIdSet);
            }

            Set<Object> taskTypeIdSet = this.getTaskTypeIdSet(dataEntity);
            if (!taskTypeIdSet.isEmpty()) {
                paramMap.put("tasktypes", taskTypeIdSet);
            }

            Set<Object> taskSourceIdSet = this.getTaskSourceIdSet(dataEntity);
            if (!taskSourceIdSet.isEmpty()) {
                paramMap.put("tasksource", taskSourceIdSet);
            }

            // The date range sent along is recomputed at click time by getRangeBeginDate and
            // getRangeEndDate; it is not taken from the last query.
            paramMap.put("daterange_startdate", this.getRangeBeginDate(dataEntity));
            paramMap.put("daterange_enddate", this.getRangeEndDate(dataEntity));
            String dutys = dataEntity.getString("dutys");
            paramMap.put("dutys", dutys);
            List<Long> orgIdList = new ArrayList(1);
            orgIdList.add(org.getLong("id"));
            // deptplanId is included only when exactly one published plan matches the org, cycle
            // and window; zero or several plans leave it out.
            DynamicObject[] deptPlan = this.getDeptPlan(orgIdList);
            if (deptPlan.length == 1) {
                paramMap.put("deptplanId", deptPlan[0].getString("id"));
            }

            paramMap.put("orgId", org.getString("id"));
            paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "tasklist"));
            paramMap.put("completionStatus", completionStatus);
            // billsource carries this report's own entity id, built from the app id the same way
            // as formId.
            paramMap.put("billsource", MetaDataUtil.getEntityId(this.getAppId(), "deptplanreachrate"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String sourceName = evt.getSource().getClass().getName();
        // The exact class name of the source is compared, so only a HistogramChart instance
        // reaches the cast below.
        if (StringUtils.equals(sourceName, HistogramChart.class.getName())) {
            ChartClickEvent chartClickEvent = (ChartClickEvent)evt;
            Chart chart = (Chart)chartClickEvent.getSource();
            if (StringUtils.equals("histogramchartap", chart.getKey())) {
                String completionStatus = "";
                String orgName = chartClickEvent.getName();
                String seriesName = chartClickEvent.getSeriesName();
                if (orgName != null && seriesName != null) {
                    // the completion-rate line series carries "%" in its name and is not clickable
                    if (seriesName.contains("%")) {
                        return;
                    }

                    // The org is looked up by name, because the chart axis holds names only.
                    DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[]{new QFilter("name", "=", orgName)});
                    if (org == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("组织数据已删除，请重新查询后操作。", "DeptPlanReachRatePlugin_20", "pccs-placs-formplugin", new Object[0]));
                        return;
                    }

                    // Two statuses are matched against the enum display names, and
                    // overdue-unfinished against the localized bar label. A status is set only
                    // when the clicked series name equals one of these; otherwise the tip below is
                    // shown.
                    if (StringUtils.equals(seriesName, CompletionStatusEnum.OVERDUECOMPLETE.getName())) {
                        completionStatus = CompletionStatusEnum.OVERDUECOMPLETE.getValue();
                    } else if (StringUtils.equals(seriesName, ResManager.loadKDString("逾期未完成", "DeptPlanReachRatePlugin_7", "pccs-placs-formplugin", new Object[0]))) {
                        completionStatus = CompletionStatusEnum.OVERDUE.getValue();
                    } else if (StringUtils.equals(seriesName, CompletionStatusEnum.ONTIMECOMPLETE.getName())) {
                        completionStatus = CompletionStatusEnum.ONTIMECOMPLETE.getValue();
                    }

                    if (StringUtils.isBlank(completionStatus)) {
                        this.getView().showTipNotification(ResManager.loadKDString("图块状态与系统任务状态不匹配，请联系管理员。", "DeptPlanReachRatePlugin_21", "pccs-placs-formplugin", new Object[0]));
                        return;
                    }

                    // From here the parameters are assembled exactly as in showDeptTask, so both
                    // drill-down paths open the same form with the same keys.
                    Map<String, Object> paramMap = new HashMap();
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    Set<Object> controlLevelIdSet = this.getControlLevelSet(dataEntity);
                    if (!controlLevelIdSet.isEmpty()) {
                        paramMap.put("controllevels", controlLevelIdSet);
                    }

                    Set<Object> taskTypeIdSet = this.getTaskTypeIdSet(dataEntity);
                    if (!taskTypeIdSet.isEmpty()) {
                        paramMap.put("tasktypes", taskTypeIdSet);
                    }

                    Set<Object> taskSourceIdSet = this.getTaskSourceIdSet(dataEntity);
                    if (!taskSourceIdSet.isEmpty()) {
                        paramMap.put("tasksource", taskSourceIdSet);
                    }

                    paramMap.put("daterange_startdate", this.getRangeBeginDate(dataEntity));
                    paramMap.put("daterange_enddate", this.getRangeEndDate(dataEntity));
                    String dutys = dataEntity.getString("dutys");
                    paramMap.put("dutys", dutys);
                    List<Long> orgIdList = new ArrayList(1);
                    orgIdList.add(org.getLong("id"));
                    DynamicObject[] deptPlan = this.getDeptPlan(orgIdList);
                    if (deptPlan.length == 1) {
                        paramMap.put("deptplanId", deptPlan[0].getString("id"));
                    }

                    paramMap.put("orgId", org.getString("id"));
                    paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "tasklist"));
                    paramMap.put("completionStatus", completionStatus);
                    paramMap.put("billsource", MetaDataUtil.getEntityId(this.getAppId(), "deptplanreachrate"));
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                    showParameter.setAppId(this.getAppId());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }

            }
        }
    }

    /**
     * Gives the drill-down form the lower date bound, using the same precedence as
     * getPlanStartAndEndTimeFilter. That is Monday of this week, the first of this month, or the
     * first day of the month two months back; otherwise the custom start, which may be null.
     */
    protected Date getRangeBeginDate(DynamicObject dataEntity) {
        boolean thisWeek = dataEntity.getBoolean("thisweek");
        boolean thisMonth = dataEntity.getBoolean("thisMonth");
        boolean threeMonth = dataEntity.getBoolean("threeMonth");
        Date nowDate = new Date();
        if (thisWeek) {
            return DateUtil.getThisWeekMonday(nowDate);
        } else if (thisMonth) {
            return DateUtil.getFirstDayOfThisMonth(nowDate);
        } else if (threeMonth) {
            Date firstDayOfPreMonth = DateUtil.getFirstDayOfPreMonth(nowDate);
            return DateUtil.getFirstDayOfPreMonth(firstDayOfPreMonth);
        } else {
            return dataEntity.getDate("daterange_startdate");
        }
    }

    /**
     * Upper-bound counterpart: this week's Sunday, or the last day of this month for both the
     * month and three-month options, otherwise the custom end date.
     */
    protected Date getRangeEndDate(DynamicObject dataEntity) {
        boolean thisWeek = dataEntity.getBoolean("thisweek");
        boolean thisMonth = dataEntity.getBoolean("thisMonth");
        boolean threeMonth = dataEntity.getBoolean("threeMonth");
        Date nowDate = new Date();
        if (thisWeek) {
            return DateUtil.getThisWeekSunDay(nowDate);
        } else if (thisMonth) {
            return DateUtil.getLastDayOfThisMonth(nowDate);
        } else if (threeMonth) {
            return DateUtil.getLastDayOfThisMonth(nowDate);
        } else {
            return dataEntity.getDate("daterange_enddate");
        }
    }
}
