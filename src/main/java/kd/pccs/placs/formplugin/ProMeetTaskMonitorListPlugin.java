/*
 * Drives a list of project meeting tasks that can be switched between a grid and a month calendar.
 * setFilter narrows the list to the latest checked tasks linked to the meeting transaction type
 * and saves each filter in the page cache under "biz0", "biz1" and so on. setCalendarTaskIds(Date)
 * rebuilds those filters, adds a month window, and caches the matching task ids as one
 * comma-joined "taskIds" string. setCalendar draws a 6 by 7 grid of day cells from that string,
 * and click fills a tree entry grid with the tasks that start on the chosen day. Page cache flags
 * "isGird" and "isCalendar" pick which panel shows; other handlers export selected rows to Excel
 * and open task views from hyperlinks.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsListPlugin;
import kd.pccs.placs.formplugin.model.MulitTxType;

/**
 * 项目会议任务监控列表插件
 */
public class ProMeetTaskMonitorListPlugin extends AbstractPlacsListPlugin implements HyperLinkClickListener {

    //项目表单标识
    public static final String formBillId = "bd_project";
    private static final int DEFAULT_KEY_TIMEOUT = 36000;
    private static Control controlStore = null;
    private static FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Key of the tree entry grid that click fills with one day's tasks and whose hyperlinks go to
     * hyperLinkClick.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String TASKNAME = "taskname";
    private static final String FORM_ID = "formId";
    /**
     * Model date field holding the month the calendar shows; setFilter, propertyChanged and
     * doSwitchcalendar all read it.
     */
    private static final String TIME_KEY = "datefield";

    private static final Log logger = LogFactory.getLog(ProMeetTaskMonitorListPlugin.class);
    /**
     * ROW and COL are exclusive bounds of 1-based loops, so the grid has rows 1 to 6 and columns 1
     * to 7: 42 cells keyed buttonap_i_j, htmlap_i_j and textfield_i_j.
     */
    private static final int ROW = 7;
    private static final int COL = 8;

    /**
     * Export column keys; doExportExcel fills them by index 0 to 17, and header must keep the same
     * order, since caption i labels key i.
     */
    private static String[] COLUMNKEY = new String[]{"taskname", "completionstatus", "tasksource", "project", "controllevelname", "majortypename", "tasktype", "absoluteduration", "percent", "completedescription", "pretaskname", "planstarttime", "planendtime", "realendtime", "responsiblepersonname", "responsibledeptname", "cooperationpersonsname", "cooperationdeptname"};
    /**
     * Localized export captions, one per COLUMNKEY entry in the same order.
     */
    private String[] header = new String[]{ResManager.loadKDString("任务名称", "ProMeetTaskMonitorListPlugin_0", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("状态", "ProMeetTaskMonitorListPlugin_1", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("任务来源", "ProMeetTaskMonitorListPlugin_2", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("项目", "ProMeetTaskMonitorListPlugin_3", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("管控级别", "ProMeetTaskMonitorListPlugin_4", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("专业类型", "ProMeetTaskMonitorListPlugin_5", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("任务类型", "ProMeetTaskMonitorListPlugin_6", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("绝对工期", "ProMeetTaskMonitorListPlugin_7", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("进度(%)", "ProMeetTaskMonitorListPlugin_8", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("完成情况说明", "ProMeetTaskMonitorListPlugin_9", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("前置任务", "ProMeetTaskMonitorListPlugin_10", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("计划开始时间", "ProMeetTaskMonitorListPlugin_11", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("计划完成时间", "ProMeetTaskMonitorListPlugin_12", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("实际完成时间", "ProMeetTaskMonitorListPlugin_13", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("责任人", "ProMeetTaskMonitorListPlugin_14", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("责任部门", "ProMeetTaskMonitorListPlugin_15", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("协办人", "ProMeetTaskMonitorListPlugin_16", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("协办部门", "ProMeetTaskMonitorListPlugin_17", "pccs-placs-formplugin", new Object[0])};

    /**
     * 设置项目的所属公司属性
     *
     * @return
     */
    protected String setProjectBizOrgFileName() {
        // Project field used for the organization condition in getProjByOrgList; a subclass can
        // override it to filter on another field.
        return "createorg";
    }

    /**
     * 获取项目formid
     *
     * @return
     */
    protected String getProjectFormId() {
        return formBillId;
    }


    /**
     * 根据业务组织获取项目信息
     *
     * @param orgIdList 业务组织ID
     * @return
     */
    protected DynamicObject[] getProjByOrgList(List<Long> orgIdList) {
        //2.根据业务组织获取项目
        List<QFilter> qFilters = new ArrayList<>();
        //2.1设置业务组织过滤条件
        if (orgIdList != null && orgIdList.size() > 0) {
            // The organization condition is added only for a non-empty list, so a null or empty
            // list loads every checked, enabled project.
            QFilter orgFilter = new QFilter(setProjectBizOrgFileName(), QCP.in, orgIdList);
            qFilters.add(orgFilter);
        }
        //2.2过滤条件：已审核
        QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);
        //2.3过滤条件：已启用
        QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        qFilters.add(enableFilter);
        //3.根据相关条件查询项目
        DynamicObject[] projects = queryProjects(qFilters);
        return projects;
    }

    /**
     * 查询项目
     *
     * @param qFilters
     * @return
     */
    protected DynamicObject[] queryProjects(List<QFilter> qFilters) {
        // Only the listed fields are loaded, and all filters in the array must hold together.
        DynamicObject[] projects = BusinessDataServiceHelper.load(getProjectFormId(), "id,name,billname,billno,billstatus", qFilters.toArray(new QFilter[qFilters.size()]));
        return projects;
    }

    /**
     * 构造项目选项
     *
     * @param orgList 组织不为空，则按照组织过滤
     * @return
     */
    public List<ComboItem> buildProComboItems(List<Long> orgList) {
        //根据组织获取对应的项目
        DynamicObject[] projects = getProjByOrgList(orgList);
        //装载项目数据
        return loadProComboItems(projects);
    }

    /**
     * 装载项目信息
     *
     * @param projects
     * @return
     */
    protected List<ComboItem> loadProComboItems(DynamicObject[] projects) {
        // Each project becomes one item whose id and value are both its primary key as text and
        // whose caption is its name; an empty array gives an empty list.
        List<ComboItem> combos = new ArrayList<>(10);
        //装载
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
     * 设置初始化的项目过滤列默认值，主要是构造项目下拉选项
     *
     * @param projectColumn 项目过滤列
     * @param proComboItems 项目信息
     */
    protected void setProjectColDefaultByInit(CommonFilterColumn projectColumn, List<ComboItem> proComboItems) {
        //1.设置下拉选项值
        projectColumn.setComboItems(proComboItems);
    }

    /**
     * Applies the "org" and "project" custom parameters passed when the page opens as defaults of
     * the matching standard filter columns, once per page.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //调用父类方法做一些初始化工作
        super.filterContainerInit(args);

        String beFirst = this.getPageCache().get("beFirst");
        if (beFirst == null || beFirst.equals("true")) {
            //读取页面传入的参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            // The second container item is cast to FilterGridView, which the inline note calls the
            // standard filter grid.
            FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);// 0是快捷，1是标准

            int proIndex = -1;
            int orgIndex = -1;//组织过滤列
            List<Control> items = filterGridView.getItems();
            // The scan stops at the first "project.name" column, so only an organization column
            // placed before it is found; for columns [project.org.name, status, project.name],
            // orgIndex is 0 and proIndex is 2.
            for (int i = 0; i < items.size(); i++) {
                CommonFilterColumn filterColumn = (CommonFilterColumn) items.get(i);
                if (filterColumn.getFieldName().equals("project.org.name") || filterColumn.getFieldName().equals("project.createorg.name")) {
                    orgIndex = i;
                }
                if (filterColumn.getFieldName().equals("project.name")) {
                    proIndex = i;
                    break;
                }
            }
            // A parameter is ignored when no matching column was found, where the index stays -1.
            if (customParams.get("org") != null && orgIndex >= 0) {
                ((CommonFilterColumn) filterGridView.getItems().get(orgIndex)).setDefaultValue(customParams.get("org").toString());
            }
            if (customParams.get("project") != null && proIndex >= 0) {
                ((CommonFilterColumn) filterGridView.getItems().get(proIndex)).setDefaultValue(customParams.get("project").toString());
            }
            getPageCache().put("beFirst", "false");

        } else {
            return;
        }

    }

    /**
     * Handles a click on a calendar cell button: it shows in the tree entry grid the cached tasks
     * whose planned start is that cell's day.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        SimpleDateFormat dfnyr = new SimpleDateFormat("yyyy-MM-dd");
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Button keys look like buttonap_2_3, so this leaves "2_3" and reads textfield_2_3, which
        // setCalendar filled with that cell's yyyy-MM-dd date.
        String btnNumber = key.split("buttonap_")[1];
        String value = getModel().getValue("textfield_" + btnNumber).toString();
        TreeEntryGrid entryGrid = this.getView().getControl(TREEENTRYENTITY);
        IDataModel model = entryGrid.getModel();
        // The grid is cleared before anything else, so it shows only the clicked day's tasks, and
        // it stays empty when no ids are cached.
        model.deleteEntryData(TREEENTRYENTITY);
        Date parse = null;
        try {
            // If parsing fails, parse stays null, and Date.equals(null) is false, so no rows are
            // added.
            parse = dfnyr.parse(value);
        } catch (ParseException e) {
            logger.error(e);
        }
        // 获取缓存的当前月份项目会议任务
        String taskIdsStr = getPageCache().get("taskIds");
        if (StringUtils.isEmpty(taskIdsStr)) {
            return;
        }
        String[] taskIds = taskIdsStr.split(",");
        // Blank pieces are dropped so an empty segment never reaches Long.valueOf.
        List<Long> collect = Arrays.stream(taskIds).filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
        DynamicObject[] tasks = BusinessDataServiceHelper.load(collect.toArray(), MetaDataUtil.getDT(getAppId(), "task"));
        for (DynamicObject task : tasks) {
            // 遍历所有任务，计划开始时间=value的进行添加
            String planstarttime = task.get("planstarttime").toString();
            Date starttimeFrom = null;
            try {
                // DateFormat.parse reads only the leading yyyy-MM-dd text and ignores what
                // follows, so the time of day does not affect the match.
                starttimeFrom = dfnyr.parse(planstarttime);
                if (starttimeFrom.equals(parse)) {
                    // The row is created on the grid's model, while the value is set through the
                    // page model. The task key stored in taskname is what hyperLinkClick later
                    // reads back as a DynamicObject.
                    int entryRow = model.createNewEntryRow(TREEENTRYENTITY);
                    getModel().setValue(TASKNAME, task.getPkValue(), entryRow);
                }
            } catch (ParseException e) {
                logger.error(e);
            }
        }


    }

    /**
     * 根据缓存的视图模式显示列表或日历
     */
    protected void showView() {

        // 判断列表模式或者日历模式
        boolean isGird = Boolean.parseBoolean(getPageCache().get("isGird"));
        boolean isCalendar = Boolean.parseBoolean(getPageCache().get("isCalendar"));

        if (isGird) {
            // 列表模式，隐藏日历面板
            this.getView().setVisible(false, "flexpanelap3");
            // 显示列表控件
            this.getView().setVisible(true, "billlistap");
        }

        if (isCalendar) {
            // 日历模式，隐藏列表控件
            this.getView().setVisible(false, "billlistap");
            // 显示日历面板
            this.getView().setVisible(true, "flexpanelap3");
        }
    }

    /**
     * On a first bind, with neither view flag cached, it defaults to list mode; later binds keep
     * the mode the user chose.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 未设置视图模式时默认显示列表
        if (StringUtils.isEmpty(getPageCache().get("isGird")) && StringUtils.isEmpty(getPageCache().get("isCalendar"))) {
            getPageCache().put("isGird", "true");
            getPageCache().put("isCalendar", "false");
            showView();
        }

    }

    private String getFileName() {
        return ResManager.loadKDString("项目会议跟踪", "ProMeetTaskMonitorListPlugin_20", "pccs-placs-formplugin", new Object[0]);
    }

    private String getSheetName() {
        return ResManager.loadKDString("任务列表", "ProMeetTaskMonitorListPlugin_18", "pccs-placs-formplugin", new Object[0]);
    }

    private String[] getHeader() {
        return header;
    }

    /**
     * Registers a click listener on each of the 42 cell buttons, using the same loop bounds as
     * setCalendar, and sends tree grid hyperlinks to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (int i = 1; i < ROW; i++) {
            for (int j = 1; j < COL; j++) {
                addClickListeners("buttonap_" + i + "_" + j);
            }
        }

        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
         entryGrid.addHyperClickListener(this);
    }

    /**
     * Builds the list filter for meeting tasks, caches the full filter list for calendar use, then
     * recomputes the cached ids and redraws the calendar for the selected month.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        //查询任务
        QFilter latestTaskFilter = new QFilter("islatest", QCP.equals, "1").and("status", QCP.equals, StatusEnum.CHECKED.getValue()).and("relationtask", QCP.equals, 0);

        QFilter txTypeFilter = new QFilter("number", QCP.equals, TransactionTypeEnum.MEETING.getValue());
        // Finds the meeting transaction type by number, loading only its id.
        DynamicObject txType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "transactiontype"), "id", new QFilter[]{txTypeFilter});

        //多事务类型子表过滤
        String routeKey = MetaDataUtil.getDT(getAppId(), "transactiontype").getDBRouteKey();
        // The child table name is built from the app id. Each row's fentryid is later used as a
        // task id, and fbasedataid is bound to the meeting type's key.
        String sql = " select fpkid,fentryid,fbasedataid from t_" + getAppId() + "_multitxtype where fbasedataid=? ";
        List<Object> paramsList = new ArrayList<>(1);
        //查询数据
        List<MulitTxType> mulitTxTypes = new ArrayList<>();
        // When no meeting type exists, the query is skipped and taskIds ends up empty.
        if (txType != null) {
            paramsList.add(txType.getPkValue());
            mulitTxTypes = DB.query(new DBRoute(routeKey), sql, paramsList.toArray(new Object[paramsList.size()]), new ResultSetHandler<List<MulitTxType>>() {
                @Override
                public List<MulitTxType> handle(ResultSet rs) throws Exception {
                    List<MulitTxType> result = new ArrayList<>(10);
                    while (rs.next()) {
                        MulitTxType tx = new MulitTxType();
                        tx.setfEntryId(rs.getLong("fentryid"));//子表编码
                        result.add(tx);
                    }
                    return result;
                }
            });
        }

        List<Long> taskIds = mulitTxTypes.stream().map(mt -> mt.getfEntryId()).collect(Collectors.toList());
        QFilter taskFilter = new QFilter("id", QCP.in, taskIds);
        latestTaskFilter.and(taskFilter);
        qFilters.add(latestTaskFilter);
        //5.1缓存当前过滤条件，用于日历统计时使用。
        for (String cacheKey : new ArrayList<>(getPageCache().getAll().keySet())) {
            if (cacheKey.startsWith("biz")) {
                getPageCache().remove(cacheKey);
            }
        }
        for (int i = 0; i < qFilters.size(); i++) {
            // Each filter is serialized under its position, so setCalendarTaskIds(Date) can
            // rebuild the same list when the month changes.
            getPageCache().put("biz" + i, qFilters.get(i).toSerializedString());
        }
        Date datefield = (Date) this.getModel().getValue(TIME_KEY);
        this.setCalendarTaskIds(datefield);
        this.setCalendar(datefield);

    }

    /**
     * Only a change to the month field with a non-null value refreshes the cached ids and the
     * calendar.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        if (TIME_KEY.equals(e.getProperty().getName())) {
            Date datefield = (Date) this.getModel().getValue(TIME_KEY);
            if (datefield != null) {
                this.setCalendarTaskIds(datefield);
                this.setCalendar(datefield);
            }
        }
    }

    /**
     * 通过过滤条件获取当前月计划开始时间范围内的项目会议任务
     *
     * @param qFilters
     */
    protected void setCalendarTaskIds(List<QFilter> qFilters) {
        // Works on a copy, so the caller's list is untouched. Any planstarttime condition is
        // replaced by one for the month containing today, not a chosen month, and only the planned
        // start is matched.
        List<QFilter> taskFilters = new ArrayList<>(qFilters);

        Iterator<QFilter> iterator = taskFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if (next.getProperty().equals("planstarttime")) {
                iterator.remove();
            }
        }
        Date today = new Date();
        Date firstDayOfThisMonth = DateUtil.getFirstDayOfThisMonth(today);
        Date lastDayOfThisMonth = DateUtil.getLastDayOfThisMonth(today);
        QFilter timeFilter = new QFilter("planstarttime", QCP.large_equals, firstDayOfThisMonth).and("planstarttime", QCP.less_equals, lastDayOfThisMonth);
        taskFilters.add(timeFilter);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", taskFilters.toArray(new QFilter[taskFilters.size()]));
        List<String> ids = Stream.of(tasks).map(task -> ((Long) task.getPkValue()).toString()).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            // Ids are joined with commas; an empty result removes the key, so click and
            // setCalendar then find no tasks.
            getPageCache().put("taskIds", String.join(",", ids));
        } else {
            getPageCache().remove("taskIds");
        }

    }

    /**
     * 组件加载日历项
     *
     * @param date 查询数据的某月时间
     */
    protected void setCalendar(Date date) {
        // 显示日历
        Calendar current = Calendar.getInstance();
        // Moving to day 1 gives its weekday, Sunday 1 through Saturday 7. Going back that many
        // days lands one day before the Sunday that starts the week; the loop adds a day before
        // each cell, so the first cell is that Sunday. If the 1st is a Wednesday (4), it falls in
        // cell 4.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        int maxday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.DAY_OF_MONTH, 0 - weekday);
        SimpleDateFormat dfdd = new SimpleDateFormat("dd");
        SimpleDateFormat dfnyr = new SimpleDateFormat("yyyy-MM-dd");

        Map<String, String> infoMap = new HashMap<String, String>(16);
        //1.获取当前过滤条件下的项目会议任务
        String taskIdsStr = getPageCache().get("taskIds");
        if (!StringUtils.isEmpty(taskIdsStr)) {
            String[] taskIds = taskIdsStr.split(",");
            List<Long> collect = Arrays.stream(taskIds).filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
            // Each task maps by key to "planned start + separator + name", and the cell loop
            // splits the value on that separator.
            if (taskIds.length > 0) {
                DynamicObject[] tasks = BusinessDataServiceHelper.load(collect.toArray(), MetaDataUtil.getDT(getAppId(), "task"));
                for (DynamicObject task : tasks) {
                    infoMap.put(task.getPkValue().toString(), task.get("planstarttime").toString() + "@22KD&&@" + task.getString("name"));
                }
            }
        }

        int index = 1;
        for (int i = 1; i < ROW; i++) {
            for (int j = 1; j < COL; j++) {
                // The date moves one day before each cell is drawn, so the 42 cells are
                // consecutive days.
                calendar.add(Calendar.DAY_OF_MONTH, 1);

                Html html = this.getControl("htmlap_" + i + "_" + j);
                // The hidden text field keeps the cell's date for click to read.
                getModel().setValue("textfield_" + i + "_" + j, dfnyr.format(calendar.getTime()));
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("<div title=\"\"><div style=\"text-align:right;\"><span style=\"width:28px;font-size:16px;height:28px;color:#333333;border-radius:50%;display:inline-block;line-height:28px;text-align:center;");
                // index is the 1-based cell number, and day 1 sits at index weekday. With weekday
                // 4 and maxday 30, cell 33 is day 30 and stays dark, while cell 34 gives
                // 34-4-30+1=1 and is greyed as next month.
                if (index < weekday || (index - weekday - maxday + 1) > 0) {
                    sBuilder.append("color:#999999;");
                }
                // Today is highlighted by comparing yyyy-MM-dd strings, so the time of day is
                // ignored.
                if (dfnyr.format(current.getTime()).equals(dfnyr.format(calendar.getTime()))) {
                    sBuilder.append("background:rgba(95,137,243,1);");
                    sBuilder.append("color:#ffffff;");
                }
                sBuilder.append("\">").append(dfdd.format(calendar.getTime())).append("</span>").append("</div>");

                int k = 0;
                // Every cached task is checked for every cell; HashMap order is unspecified, so
                // which tasks show on a busy day is not fixed.
                for (Map.Entry<String, String> entry : infoMap.entrySet()) {
                    String value = entry.getValue();
                    String[] split = value.split("@22KD&&@");
                    String starttime = split[0];
                    String taskname = split[1];
                    int tasknamelength = taskname.length();
                    String tasknametitle = null;
                    // Names longer than six characters keep their first six plus "...", so an
                    // eight-character name shows six characters and an ellipsis.
                    if (tasknamelength > 6) {
                        tasknametitle = taskname.substring(0, 6) + "...";
                    } else {
                        tasknametitle = taskname;
                    }

                    Date starttimeFrom = null;
                    try {
                        starttimeFrom = dfnyr.parse(starttime);
                    } catch (ParseException e) {
                        logger.error(e);
                    }
                    // A task belongs to this cell when its planned start and the cell date format
                    // to the same yyyy-MM-dd string.
                    if (!dfnyr.format(starttimeFrom).equals(dfnyr.format(calendar.getTime()))) {
                        continue;
                    }
                    // The item id combines row, column and the position of the task within the
                    // cell.
                    sBuilder.append("<div style=\"text-align:left\" id=\"item_").append(i).append('_').append(j).append('_').append(k).append("\">");
                    sBuilder.append("<span style=\"background:#FC8555;width:4px;height:4px;display:inline-block;font-size:large;\"></span>");
                    // Task names are escaped because they are inserted into HTML markup.
                    sBuilder.append("<span style=\"color:rgba(51,51,51,1);margin-left:4px;font-size:large;\">").append(escapeHtml(tasknametitle)).append("</span>");
                    sBuilder.append("</div>");
                    // k rises after each added item and the loop stops once it reaches 2, so a
                    // cell lists at most two tasks.
                    if (++k > 1) {
                        break;
                    }
                }
                sBuilder.append("</div></div>");
                html.setConent(sBuilder.toString());
                index++;
            }
        }
    }

    /**
     * Replaces &, <, >, double and single quotes with HTML entities and returns "" for null; a<b &
     * "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int n = 0; n < text.length(); n++) {
            char ch = text.charAt(n);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * 通过日历统计时切换月份，获取对应月份的数据
     *
     * @param date
     */
    protected void setCalendarTaskIds(Date date) {
        // Rebuilds the list filters from the "biz" keys stored by setFilter; key order does not
        // matter because the loaded filters must all hold together.
        List<QFilter> taskFilters = new ArrayList<>();
        List<String> cacheKeys = getPageCache().getAll().keySet().stream().filter(s -> s.startsWith("biz")).collect(Collectors.toList());
        IPageCache pageCache = getPageCache();
        cacheKeys.forEach(key -> {
            taskFilters.add(QFilter.fromSerializedString(pageCache.get(key)));
        });

        Iterator<QFilter> iterator = taskFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // The user's own planned start and end conditions are dropped so the month window
            // below replaces them.
            if (next.getProperty().equals("planstarttime") || next.getProperty().equals("planendtime")) {
                iterator.remove();
            }
        }
        Date today = date;
        Date firstDayOfThisMonth = DateUtil.getFirstDayOfThisMonth(today);
        Date lastDayOfThisMonth = DateUtil.getLastDayOfThisMonth(today);
        // A task qualifies when its planned start or its planned end falls between the first and
        // last day of the given date's month.
        QFilter timeFilter = new QFilter("planstarttime", QCP.large_equals, firstDayOfThisMonth).and("planstarttime", QCP.less_equals, lastDayOfThisMonth).or(new QFilter("planendtime", QCP.large_equals, firstDayOfThisMonth).and("planendtime", QCP.less_equals, lastDayOfThisMonth));
        taskFilters.add(timeFilter);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", taskFilters.toArray(new QFilter[taskFilters.size()]));
        List<String> ids = Stream.of(tasks).map(task -> ((Long) task.getPkValue()).toString()).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            getPageCache().put("taskIds", String.join(",", ids));
        } else {
            getPageCache().remove("taskIds");
        }
    }


    /**
     * Runs the plugin's own handling for the export, switchcalendar and switchlist operation keys
     * before the operation proceeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Selected rows are read for every operation but used only by export.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if ("export".equals(operateKey)) {
            doExportExcel(selectedRows);
        }
        if ("switchcalendar".equals(operateKey)) {
            doSwitchcalendar();
        }
        if ("switchlist".equals(operateKey)) {
            doSwitchlist();
        }

    }

    // 列表切换
    protected void doSwitchlist() {
        getPageCache().put("isCalendar", "false");
        getPageCache().put("isGird", "true");
        showView();
    }

    // 日历切换
    protected void doSwitchcalendar() {
        // The calendar is redrawn for the current month field from the ids last cached before the
        // panel is shown.
        getPageCache().put("isCalendar", "true");
        getPageCache().put("isGird", "false");
        Date datefield = (Date) this.getModel().getValue(TIME_KEY);
        this.setCalendar(datefield);
        showView();
    }

    /**
     * 导出任务列表
     *
     * @param selectedRows 选中行
     */
    private void doExportExcel(ListSelectedRowCollection selectedRows) {
        // Only the selected rows are exported; with none selected the user gets a tip and nothing
        // is downloaded.
        if (!selectedRows.isEmpty()) {
            JSONArray data = new JSONArray();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            List<Long> taskIds = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                taskIds.add(primaryKeyValue);
            }
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), TaskConstant.AllProperty, new QFilter[]{new QFilter("id", QCP.in, taskIds)});
            for (DynamicObject task : tasks) {
                JSONObject obj = new JSONObject();
                // Names are taken in Simplified Chinese whatever the user's language.
                obj.put(COLUMNKEY[0], task.getLocaleString("name").getLocaleValue_zh_CN());
                // The stored completion status value is turned into its enum's display name.
                obj.put(COLUMNKEY[1], CompletionStatusEnum.getEnumByValue(task.get("completionstatus")).getName());
                // Each optional reference gives a null cell when it is unset.
                obj.put(COLUMNKEY[2], task.getDynamicObject("tasksource") == null ? null : task.getDynamicObject("tasksource").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[3], task.getDynamicObject("project") == null ? null : task.getDynamicObject("project").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[4], task.getDynamicObject("controllevel") == null ? null : task.getDynamicObject("controllevel").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[5], task.getDynamicObject("majortype") == null ? null : task.getDynamicObject("majortype").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[6], task.getDynamicObject("tasktype") == null ? null : task.getDynamicObject("tasktype").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[7], task.getInt("absoluteduration"));
                // Progress is written with two decimal places.
                obj.put(COLUMNKEY[8], task.getBigDecimal("percent").setScale(2));
                obj.put(COLUMNKEY[9], task.getString("completedescription"));
                obj.put(COLUMNKEY[10], task.getDynamicObject("pretask") == null ? null : task.getDynamicObject("pretask").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[11], sdf.format(task.getDate("planstarttime")));
                obj.put(COLUMNKEY[12], sdf.format(task.getDate("planendtime")));
                // Planned dates are formatted directly, while the actual end date may be absent
                // and then gives a null cell.
                obj.put(COLUMNKEY[13], task.getDate("realendtime") == null ? null : sdf.format(task.getDate("realendtime")));
                obj.put(COLUMNKEY[14], task.getDynamicObject("responsibleperson") == null ? null : task.getDynamicObject("responsibleperson").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[15], task.getDynamicObject("responsibledept") == null ? null : task.getDynamicObject("responsibledept").getLocaleString("name").getLocaleValue_zh_CN());
                DynamicObjectCollection cooPersons = task.getDynamicObjectCollection("multicooperationperson");
                // Collaborator names are joined with semicolons, so two people appear as "X;Y",
                // and none gives "".
                List<String> names = cooPersons.stream().map(person -> person.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
                obj.put(COLUMNKEY[16], String.join(";", names));
                DynamicObjectCollection cooDepts = task.getDynamicObjectCollection("multicooperationdept");
                List<String> deptNames = cooDepts.stream().map(dept -> dept.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
                obj.put(COLUMNKEY[17], String.join(";", deptNames));
                data.add(obj);
            }
            // The workbook is built from the captions, column keys and JSON rows; the returned URL
            // is handed to the browser to download.
            String url = POIHelper.exportExcel(getFileName(), getSheetName(), getHeader(), COLUMNKEY, null, data);
            this.getView().download(url);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ProMeetTaskMonitorListPlugin_21", "pccs-placs-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the reporttaskview form for the given key in a new main tab in view mode, selecting
     * activedTab when one is given, and cancels the default link handling.
     */
    protected void showTaskView(Map<String, Object> map, HyperLinkClickArgs args, Object focusRowPkId, String activedTab) {
        map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
        map.put("pkId", focusRowPkId.toString());
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setAppId(this.getAppId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (StringUtils.isNotBlank(activedTab)) {
            parameter.setCustomParam("activedTab", activedTab);
        }
        this.getView().showForm(parameter);
        args.setCancel(true);
    }

    /**
     * In the list, a click on the name column opens the task view, and a click on meetassigncount
     * opens it on the "meetresolution" tab.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        ListView view = (ListView) this.getView();
        // 点击列表的数据，进入任务查看页面
        Object focusRowPkId = view.getFocusRowPkId();
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.equalsIgnoreCase(fieldName, "name")) {
            showTaskView(map, args, focusRowPkId, null);
        }
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            showTaskView(map, args, focusRowPkId, "meetresolution");
        }
    }


    /**
     * Opens the task stored in the clicked field of the tree entry grid row, which click filled
     * with task keys.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        String fieldName = arg.getFieldName();
        int rowIndex = arg.getRowIndex();
        DynamicObject fieldValue = (DynamicObject) getModel().getValue(fieldName, rowIndex);
        openUpdateParameter(fieldValue);

    }

    /**
     * Opens the task in reporttaskview in a new main tab in view mode, with no tab preselected.
     */
    protected void openUpdateParameter(DynamicObject task) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(task.getPkValue());
        showParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }
}
