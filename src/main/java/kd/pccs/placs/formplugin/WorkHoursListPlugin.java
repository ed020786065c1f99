/*
 * Drives an editable weekly grid of the current user's plan tasks: one row per task, and seven day
 * columns that each hold actual and effective hours. Filter and week state lives in the page cache
 * as "true"/"false" flags per button, plus a "week" value and comma-joined day lists.
 * beforeBindData seeds that state once, and click handlers flip it before calling refreshDataGrid.
 * refreshDataGrid fixes the button flags, builds ORM filters that also cache the week's first and
 * last day and fill a map read by two SQL queries, then merges, deduplicates and sorts the three
 * task lists and fills each row from that task's stored hour records. Editing a day cell checks
 * the user's daily total against the standard hours (24 by default), then saves or updates the
 * hour record and recomputes the row sums.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.model.WorkhoursListConstant;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;
import kd.pccs.placs.formplugin.model.PlanTaskModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * <h3>每日工时列表插件</h3>
 */
public class WorkHoursListPlugin extends AbstractPlacsFormPlugin implements ClickListener {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(WorkHoursListPlugin.class);

    /**
     * 状态按钮前缀
     */
    private static final String BUTTONSTATUSPREFIX = "btn_status_";

    /**
     * 计划完成时间按钮前缀
     */
    private static final String BUTTONPLANFINISHDATEPREFIX = "btn_planfinishdate_";

    /**
     * 来源按钮前缀
     */
    private static final String BUTTONFROMTYPEPREFIX = "btn_fromtype_";

    /**
     * 计划完成时间范围选择控件的前缀
     */
    private static final String DATERANGEPREFIX = "daterangefield_";

    /**
     * 每日工时列标识的前缀，后接列序号，再接分组后缀或_实际工时、_有效工时后缀
     */
    private static final String ENTRYCOLUMNKEYPREFIX = "day_";

    /**
     * 单元格对应的【列属性】分组字段的后缀，需要与day连用
     */
    private static final String ENTRYCOLUMNKEY_DAYGROUP_SUFFIX = "_group";

    /**
     * 拼接字符
     */
    private static final String SPLICE_STR = "_";

    /**
     * 实际工时的属性后缀
     */
    private static final String ENTRYCOLUMNKEY_ACTUAL_SUFFIX = "_actual";

    /**
     * 有效工时属性后缀
     */
    private static final String ENTRYCOLUMNKEY_EFFECTIVE_SUFFIX = "_effective";

    /**
     * 过滤条件中计划结束时间起始值的键
     */
    private static final String PLANENDTIMEBEGIN = "planendtime_begin";

    /**
     * 过滤条件中计划结束时间截止值的键
     */
    private static final String PLANENDTIMEEND = "planendtime_end";

    /**
     * 刷新按钮页面动作标识
     */
    private static final String BUTTONREFRESH = "buttonrefresh";

    /**
     * 上一周按钮页面动作标识
     */
    private static final String BUTTONLASTWEEK = "buttonlastweek";

    /**
     * 本周按钮页面动作标识
     */
    private static final String BUTTONTHISWEEK = "buttonthisweek";

    /**
     * 下一周按钮页面动作标识
     */
    private static final String BUTTONNEXTWEEK = "buttonnextweek";

    /**
     * 生成工时单按钮操作标识
     */
    private static final String GENERATE_WORKHOURSBILL_OP = "generateworkhoursbill";

    /**
     * 工时单列表按钮操作标识
     */
    private static final String WORKHOURSBILL_LIST_OP = "workhoursbilllist";

    /**
     * 标准工时数
     */
    private static BigDecimal STANDARD_HOURS = new BigDecimal("24");

    /**
     * Holds the keys btn_planfinishdate_0 to btn_planfinishdate_4 only. Clearing the other quick
     * ranges and checking whether any quick range is selected therefore never touch
     * btn_planfinishdate_5.
     */
    private static final List<String> PLAN_FINISHDATE_LIST = Stream.of(BUTTONPLANFINISHDATEPREFIX + 0,
            BUTTONPLANFINISHDATEPREFIX + 1,
            BUTTONPLANFINISHDATEPREFIX + 2,
            BUTTONPLANFINISHDATEPREFIX + 3,
            BUTTONPLANFINISHDATEPREFIX + 4).collect(Collectors.toList());

    /**
     * Adds nothing to the base behaviour; clicks are dispatched in click().
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs on every bind. The setup block below runs only while the "week" cache entry is
        // empty, which is the first bind of the page; the grid is refreshed on every call.
        super.beforeBindData(e);

        //绑定表体数据的时候，初始化本周
        String oldWeek = this.getPageCache().get("week");
        // "week" doubles as the first-time marker. The day lists must be cached before
        // refreshDataGrid, because getWeekDaysCache, setHeaderTitle, getChangedColumnDate and
        // queryTaskHours all read them.
        if (StringUtils.isEmpty(oldWeek)) {
            this.setPageCache("week", WorkhoursListConstant.WeekParam.THISWEEK.getValue());

            // 设置一周时间到缓存
            this.setWeekDaysCache();
            this.updateWeekButtonStyle(WorkhoursListConstant.WeekParam.THISWEEK);

            //初始化状态为 进行中、逾期中、预计延期
            this.initQueryBtnSelected();
        }
        // Refreshes with whatever filter flags the cache holds now, whether just initialised or
        // kept from an earlier bind.
        this.refreshDataGrid(this.getAppId());
    }

    /**
     * 初始化查询按钮：状态为 进行中、逾期中、预计延期，
     * 来源为 全部，
     * 计划完成时间为 全部
     */
    protected void initQueryBtnSelected() {

        // The status "all" flag starts off because three specific statuses are selected below. The
        // plan-finish-date and source "all" flags start on, so setPlanFinishDateFilter and
        // setFromTypeFilter add no condition.
        this.getPageCache().put(BUTTONSTATUSPREFIX + 0, "false");
        this.getPageCache().put(BUTTONPLANFINISHDATEPREFIX + 0, "true");
        this.getPageCache().put(BUTTONFROMTYPEPREFIX + 0, "true");

        //初始化三个全部按钮的样式
        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 0, false);
        // Cache flags and button styles are kept in step by hand; each flag written here gets a
        // matching style call.
        this.updateBtnSelectedStyle(BUTTONPLANFINISHDATEPREFIX + 0, true);
        this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + 0, true);

        // setStatusFilter maps button 2 to PROGRESSING, 3 to OVERDUE and 6 to ESTIMATEDELAY, so
        // the first query lists only those completion statuses.
        this.getPageCache().put(BUTTONSTATUSPREFIX + 2, "true");
        this.getPageCache().put(BUTTONSTATUSPREFIX + 3, "true");
        this.getPageCache().put(BUTTONSTATUSPREFIX + 6, "true");

        // Styles status buttons 1 to 6 to match the flags. Buttons 1, 4 and 5 get no cache entry
        // here, and isBtnSelectdValue reads a missing entry as false.
        for (int i = 1; i <= 6; i++) {
            if (i == 2 || i == 3 || i == 6) {
                //选择  进行中、逾期中、预计延期
                this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + i, true);
            } else {
                //剩余的按钮全部去样式
                this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + i, false);
            }
        }
        // Only the styles of plan-finish-date buttons 1 to 5 are reset. Their cache entries stay
        // absent, which also counts as unselected.
        for (int i = 1; i <= 5; i++) {
            this.updateBtnSelectedStyle(BUTTONPLANFINISHDATEPREFIX + i, false);
        }
        // Same for source buttons 1 to 5: unselected style, no cache entry.
        for (int i = 1; i <= 5; i++) {
            this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + i, false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Every control key used below must exist on the form; each is cast to Button and given
        // this plugin as its click listener.
        super.registerListener(e);

        //刷新
        Button refreshButton = (Button) this.getView().getControl(BUTTONREFRESH);
        // The refresh button reruns the query with the current cache state.
        refreshButton.addClickListener(this);

        //上一周
        Button lastWeekButton = (Button) this.getView().getControl(BUTTONLASTWEEK);
        // The three week buttons only change the "week" cache value before click() refreshes.
        lastWeekButton.addClickListener(this);

        //本周
        Button thisWeekButton = (Button) this.getView().getControl(BUTTONTHISWEEK);
        thisWeekButton.addClickListener(this);

        //下一周
        Button nextWeekButton = (Button) this.getView().getControl(BUTTONNEXTWEEK);
        nextWeekButton.addClickListener(this);

        // Seven status buttons, keys btn_status_0 to btn_status_6, where 0 is "all"; the loop
        // bounds must match the form.
        for (int i = 0; i <= 6; i++) {
            Button status = (Button) this.getView().getControl(BUTTONSTATUSPREFIX + i);
            status.addClickListener(this);
        }

        // Six plan-finish-date buttons, keys 0 to 5, where 0 is "all"; click() ignores key 5.
        for (int i = 0; i <= 5; i++) {
            Button planfinishdate = (Button) this.getView().getControl(BUTTONPLANFINISHDATEPREFIX + i);
            planfinishdate.addClickListener(this);
        }

        // Six source buttons, keys 0 to 5, where 0 is "all"; setFromTypeFilter reads 1 to 5.
        for (int i = 0; i <= 5; i++) {
            Button fromtype = (Button) this.getView().getControl(BUTTONFROMTYPEPREFIX + i);
            fromtype.addClickListener(this);
        }
    }

    /**
     * 按钮单击事件处理
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Each branch below matches one control key and returns, so a key is handled at most once.
        super.click(evt);

        // The event source is the button control registered in registerListener; its key picks the
        // branch.
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // All refresh paths pass the same app id, which is also used to build entity ids and table
        // names.
        String appId = this.getAppId();
        if (BUTTONREFRESH.equals(key)) {
            this.refreshDataGrid(appId);
            return;
        }

        // The week handlers store the new "week" value first, so the refresh that follows reads
        // that week's cached day lists and range.
        if (BUTTONLASTWEEK.equals(key)) {
            this.handleLastWeekClickEvent();
            this.refreshDataGrid(appId);
            return;
        }

        if (BUTTONTHISWEEK.equals(key)) {
            this.handleThisWeekClickEvent();
            this.refreshDataGrid(appId);
            return;
        }

        if (BUTTONNEXTWEEK.equals(key)) {
            this.handleNextWeekClickEvent();
            this.refreshDataGrid(appId);
            return;
        }

        // getInvertSelectdValue flips the cached flag before the branch runs. When the flip would
        // switch "all" off (cached "true" becomes false and the key is btn_status_0), the flag is
        // written back to "true" with no refresh, so "all" can only be cleared by picking a
        // specific status.
        if (key != null && key.startsWith(BUTTONSTATUSPREFIX)) {
            //获取值取反后的数据
            boolean flag = this.getInvertSelectdValue(key);
            // The check uses the literal key rather than BUTTONSTATUSPREFIX + 0; both are
            // "btn_status_0".
            if (!flag && "btn_status_0".equals(key)) {
                this.getPageCache().put(key, "true");
            } else {
                // Turning any other button on or off, or turning "all" on, updates styles and
                // related flags, then re-queries.
                this.handleStatusChangeEvent(key, flag);
                this.refreshDataGrid(appId);
            }
            return;
        }

        if (key != null && key.startsWith(BUTTONPLANFINISHDATEPREFIX)) {
            // A click on this key returns before any flag is flipped, so its cache entry and style
            // stay as they were.
            if ("btn_planfinishdate_5".equals(key)) {
                return;
            }

            //获取值取反后的数据
            boolean flag = this.getInvertSelectdValue(key);
            // Same guard as for status: "all" cannot be turned off by clicking it; its flag is
            // restored to "true" and nothing is refreshed.
            if (!flag && "btn_planfinishdate_0".equals(key)) {
                this.getPageCache().put(key, "true");
            } else {
                // handlePlanfinishdateChangeEvent keeps at most one quick range selected and
                // clears the custom date range when one is chosen.
                this.handlePlanfinishdateChangeEvent(key, flag);
                this.refreshDataGrid(appId);
            }
            return;
        }

        if (key != null && key.startsWith(BUTTONFROMTYPEPREFIX)) {
            //获取值取反后的数据
            boolean flag = this.getInvertSelectdValue(key);
            // Same guard for the source "all" button: a click that would switch it off restores
            // "true" without refreshing.
            if (!flag && "btn_fromtype_0".equals(key)) {
                this.getPageCache().put(key, "true");
            } else {
                // handleFromTypeChangeEvent clears the specific buttons when "all" is chosen, or
                // clears "all" when a specific source is chosen.
                this.handleFromTypeChangeEvent(key, flag);
                this.refreshDataGrid(appId);
            }
        }
    }

    /**
     * 获取值取反后的数据,需同步变更前端缓存内容
     *
     * @return 返回值，true表示打开按钮开关，false表示关闭按钮开关
     */
    protected boolean getInvertSelectdValue(String key) {
        // Any value other than exactly "true", including a missing entry, counts as off. The first
        // click on a button never cached therefore turns it on. Example: null becomes "true" and
        // returns true; "true" becomes "false" and returns false.
        String s = getPageCache().get(key);
        boolean flag;
        if ("true".equals(s)) {
            flag = false;
            getPageCache().put(key, "false");
        } else {
            flag = true;
            getPageCache().put(key, "true");
        }
        return flag;
    }


    /**
     * 处理属性变更事件：每日工时单元格变更时校验并保存工时，
     * 计划完成日期范围变更时刷新表体
     *
     * @param e 属性变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The property name selects the handler. A null name is ignored before any prefix test.
        String name = e.getProperty().getName();
        if (name == null) {
            return;
        }
        // Only the first change record is read; entryDayChange takes its row, new value and old
        // value from it.
        ChangeData[] valueSet = e.getChangeSet();
        //数据变更事件
        if (name.startsWith(ENTRYCOLUMNKEYPREFIX)) {
            // Matches day cell keys such as day_3_actual and day_3_effective. daysum_actual does
            // not match, because its fourth character is 's', not '_'.
            this.entryDayChange(name, valueSet[0]);
        } else if (name.startsWith(DATERANGEPREFIX)) {
            // A change to either date-range field re-queries. updatePlanEndRangeFilter then
            // deselects the quick-range buttons if a date is set.
            this.refreshDataGrid(this.getAppId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The switch below compares operateKey with the two operation constants; every other key
        // falls through to default.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case GENERATE_WORKHOURSBILL_OP:
                // The grid is refreshed and the notice shown only when an operation result exists
                // and reports success.
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "WorkHoursListPlugin_5", "pccs-placs-formplugin", new Object[0]));
                }
                break;
            case WORKHOURSBILL_LIST_OP:
                // Opens the list of the app's workhours_bill entity through
                // ShowFormHelper.createShowListForm with the arguments given here.
                ListShowParameter para = ShowFormHelper.createShowListForm(MetaDataUtil.getEntityId(this.getAppId(), "workhours_bill"), true, 2, false);
                this.getView().showForm(para);
                break;
            default:
                break;
        }
    }

    /**
     * 数值格的数值发生变化时进行校验，
     * 当天总工时不能大于标准工时
     */
    protected void entryDayChange(String name, ChangeData changeData) {

        // The row index identifies both the edited row and the task whose record is saved.
        int rowIndex = changeData.getRowIndex();
        DynamicObject task = (DynamicObject) this.getModel().getValue("task", rowIndex);
        // The task's primary key excludes this task from the daily total and keys the saved hour
        // record.
        Object pkValue = task.getPkValue();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        // Decides which stored field, actualhour or effectivehour, is summed and later written.
        final Boolean isActualWorkHour = this.isActualWorkHour(name);
        // Read through getStandardHours, so an override changes the cap used in both branches.
        final BigDecimal standardHours = this.getStandardHours();
        BigDecimal currentTotalActuralWorkHours = BigDecimal.ZERO;
        BigDecimal currenTotalEffectiveWorkHours = BigDecimal.ZERO;

        // 加载当天其他任务已存在的工时记录
        DynamicObject[] workHourObjs = this.getDayTotalWorkHours(name, pkValue);
        // Holds the current user's records for the edited column's date on every other
        // latest-version task. With an empty array the total is just the new value, which is still
        // checked against the cap.
        if (workHourObjs != null) {
            if (isActualWorkHour) {
                // 已存在的工时总数
                BigDecimal currentFilterTotalActuralWorkHours = Arrays.stream(workHourObjs).map(workHourObj -> (BigDecimal) workHourObj.get("actualhour")).reduce(BigDecimal.ZERO, BigDecimal::add);
                currentTotalActuralWorkHours = currentTotalActuralWorkHours.add(currentFilterTotalActuralWorkHours);
                // 当前编辑行的工时
                currentTotalActuralWorkHours = currentTotalActuralWorkHours.add(newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue);
                //工时结果保留两位小数，多余部分舍弃
                currentTotalActuralWorkHours = currentTotalActuralWorkHours.setScale(2, BigDecimal.ROUND_DOWN);
                // 判断工时总数是否是超过标准
                if (currentTotalActuralWorkHours.compareTo(standardHours) > 0) {
                    // Example: other tasks hold 8.5 and 6 hours and the new value is 10, giving
                    // 24.50 > 24. The tip is shown, the cell is set back to its old value, and
                    // nothing is saved.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前天实际总工时为%1$s小时，已超过%2$s小时，请重新录入。", "WorkHoursListPlugin_6", "pccs-placs-formplugin", new Object[0]), currentTotalActuralWorkHours, standardHours), 2500);
                    // 校验未通过，数值赋回，实际工时
                    this.getModel().setValue(name, oldValue, rowIndex);
                    // 不执行后续处理
                    return;
                }
            } else {
                // 已存在的工时总数
                BigDecimal currentFilterTotalEffectiveWorkHours = Arrays.stream(workHourObjs).map(workHourObj -> (BigDecimal) workHourObj.get("effectivehour")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The effective branch repeats the same sum, truncation and cap using
                // effectivehour, independent of the actual-hour total.
                currenTotalEffectiveWorkHours = currenTotalEffectiveWorkHours.add(currentFilterTotalEffectiveWorkHours);
                // 当前编辑行的工时
                currenTotalEffectiveWorkHours = currenTotalEffectiveWorkHours.add(newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue);
                //工时结果保留两位小数，多余部分舍弃
                currenTotalEffectiveWorkHours = currenTotalEffectiveWorkHours.setScale(2, BigDecimal.ROUND_DOWN);
                if (currenTotalEffectiveWorkHours.compareTo(standardHours) > 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前天有效总工时为%1$s小时。已超过%2$s小时，请重新录入。", "WorkHoursListPlugin_8", "pccs-placs-formplugin", new Object[0]), currenTotalEffectiveWorkHours, standardHours), 2500);
                    // 校验未通过，数值赋还
                    this.getModel().setValue(name, oldValue, rowIndex);
                    //不执行后续处理
                    return;
                }
            }
        }

        // A cleared cell (null) saves nothing, so the stored record keeps its previous hours, but
        // the row sums below are still recomputed from the grid.
        if (newValue != null) {
            this.saveOrUpdateWorkHour(pkValue, name, (BigDecimal) newValue);
        }

        //更新合计字段
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal effectiveSum = BigDecimal.ZERO;
        // Row sums are rebuilt from all seven day_<n>_actual and day_<n>_effective cells of the
        // edited row, not adjusted by the delta.
        for (int i = 1; i <= 7; i++) {
            String columKey = ENTRYCOLUMNKEYPREFIX + i + ENTRYCOLUMNKEY_ACTUAL_SUFFIX;
            BigDecimal hour = (BigDecimal) this.getModel().getValue(columKey, rowIndex);
            sum = sum.add(hour);

            String effectiveColumKey = ENTRYCOLUMNKEYPREFIX + i + ENTRYCOLUMNKEY_EFFECTIVE_SUFFIX;
            BigDecimal effctiveHour = (BigDecimal) this.getModel().getValue(effectiveColumKey, rowIndex);
            effectiveSum = effectiveSum.add(effctiveHour);
        }
        // "_actual".substring(1) is "actual", so the keys written are daysum_actual and
        // daysum_effective, the same fields fillCellValueAndStyle fills.
        this.getModel().setValue("daysum_" + ENTRYCOLUMNKEY_ACTUAL_SUFFIX.substring(1), sum, rowIndex);
        this.getModel().setValue("daysum_" + ENTRYCOLUMNKEY_EFFECTIVE_SUFFIX.substring(1), effectiveSum, rowIndex);

        // Only an actual-hour edit copies its value into the same day's effective cell, and only
        // when that cell is empty or zero.
        if (isActualWorkHour) {
            // 当日实际工时，填充同行日期对应的有效工时
            this.fillEffectiveWorkHour(name, newValue, rowIndex);
        }
    }

    /**
     * Returns the shared 24-hour standard. Subclasses can override it to change the per-day cap
     * that entryDayChange enforces.
     */
    protected BigDecimal getStandardHours() {
        return STANDARD_HOURS;
    }

    protected Boolean isActualWorkHour(String columKey) {
        // Example: day_3_actual gives true and day_3_effective gives false. Any key without the
        // day_ prefix gives false.
        return columKey.startsWith(ENTRYCOLUMNKEYPREFIX) && columKey.endsWith(ENTRYCOLUMNKEY_ACTUAL_SUFFIX);
    }

    /**
     * 获取当前用户某一天除指定任务外的工时记录
     *
     * @param excludeTaskID 排除的任务 ID，即当前编辑行的任务
     */
    protected DynamicObject[] getDayTotalWorkHours(String key, Object excludeTaskID) {

        // The current user id from the request context is parsed as a long for the creator filter.
        String userId = RequestContext.get().getUserId();
        // The column number is the second underscore-separated part of the key: day_3_actual
        // yields 3, the third date of the selected week.
        Date workdate = this.getChangedColumnDate(Integer.parseInt(key.split("_")[1]));
        List<QFilter> qlist = new ArrayList<>(10);
        qlist.add(new QFilter("workdate", "=", workdate));
        qlist.add(new QFilter("creator", "=", Long.valueOf(userId)));
        // 排除当前行的任务
        qlist.add(new QFilter("task", "<>", excludeTaskID));
        // Only records whose task has islatest equal to "1" count toward the day total.
        qlist.add(new QFilter("task.islatest", "=", "1"));
        // The entity id here is built as appId + "_workhours"; the field list includes actualhour
        // and effectivehour, which the caller sums.
        DynamicObject[] workHourObjs = BusinessDataServiceHelper.load(getAppId() + "_" + "workhours", "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,task,workdate,actualhour,effectivehour", qlist.toArray(new QFilter[qlist.size()]));
        return workHourObjs;
    }

    /**
     * 当前日期同行填充有效工时为实际工时的值
     */
    protected void fillEffectiveWorkHour(String name, Object newValue, int rowIndex) {

        // 当日实际工时，填充同行日期对应的有效工时,name格式：day_3_actual
        String effectiveKey = name.replace(ENTRYCOLUMNKEY_ACTUAL_SUFFIX, ENTRYCOLUMNKEY_EFFECTIVE_SUFFIX);
        Object effecticeValue = this.getModel().getValue(effectiveKey, rowIndex);
        // A non-zero effective value is kept. Example: effective 6 and actual set to 8 leaves 6,
        // while effective 0 and actual 8 sets effective to 8.
        if (effecticeValue != null && ((BigDecimal) effecticeValue).compareTo(BigDecimal.ZERO) != 0) {
            // 有效工时已有非零值时不覆盖
            return;
        }
        // The new actual value is written as is, so a cleared actual cell also clears an empty or
        // zero effective cell.
        this.getModel().setValue(effectiveKey, newValue, rowIndex);
    }

    /**
     * 保存当前日期对应的实际工时或有效工时，如果存在当前日期对应的工时记录则更新，不存在则新建一个
     */
    protected void saveOrUpdateWorkHour(Object pkValue, String name, BigDecimal workhour) {

        // The current user is both the lookup key (creator) and the modifier written on update.
        String userId = RequestContext.get().getUserId();
        // The record date comes from the edited column via getChangedColumnDate, so it follows
        // whichever week is selected.
        Date workdate = this.getChangedColumnDate(Integer.parseInt(name.split("_")[1]));
        List<QFilter> qlist = new ArrayList<>(10);
        qlist.add(new QFilter("workdate", "=", workdate));
        qlist.add(new QFilter("creator", "=", Long.valueOf(userId)));
        // One record per user, date and task is looked up. Unlike getDayTotalWorkHours, there is
        // no islatest condition here.
        qlist.add(new QFilter("task", "=", pkValue));

        // Sorted by modifytime descending, so when several records match, old[0] is the most
        // recently modified and is the only one updated.
        DynamicObject[] old = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "workhours"),
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,task,workdate,actualhour,effectivehour",
                qlist.toArray(new QFilter[qlist.size()]), "modifytime desc");
        // A new object of the workhours entity type is prepared up front and replaced by old[0]
        // when a record already exists.
        DynamicObject workHourObject = new DynamicObject(MetaDataUtil.getDT(this.getAppId(), "workhours"));
        Date currentDate = DateUtil.getCurrentDate();
        if (old.length > 0) {
            workHourObject = old[0];
            //存在，更新实际工时
            if (this.isActualWorkHour(name)) {
                // Only the field matching the edited column is changed; the other hour field keeps
                // its stored value.
                workHourObject.set("actualhour", workhour);
            } else {
                //存在，更新有效工时
                workHourObject.set("effectivehour", workhour);
            }
            // Modifier and modify time are refreshed on every update; creator and create time stay
            // as stored.
            workHourObject.set("modifier", userId);
            //设置修改时间
            workHourObject.set("modifytime", currentDate);
        } else {
            //不存在，新建工时记录
            if (this.isActualWorkHour(name)) {
                // A new record gets only the edited hour field; the other hour field is left at
                // the new object's default.
                workHourObject.set("actualhour", workhour);
            } else {
                workHourObject.set("effectivehour", workhour);
            }
            workHourObject.set("modifytime", currentDate);
            workHourObject.set("modifier", userId);
            workHourObject.set("creator", userId);
            workHourObject.set("createtime", currentDate);
            // New records start enabled, with status TEMPSAVE, which setCellStyle leaves editable
            // and unstyled.
            workHourObject.set("enable", EnableEnum.ENABLE.getValue());
            workHourObject.set("workdate", workdate);
            //状态设置为暂存
            workHourObject.set("status", StatusEnum.TEMPSAVE.getValue());
            // Links the record to the edited row's task so queryTaskHours finds it on the next
            // refresh.
            workHourObject.set("task", pkValue);
        }
        // Saves the single record immediately on each accepted cell change; there is no separate
        // save step.
        SaveServiceHelper.save(new DynamicObject[]{workHourObject});
    }

    //获取更新修改的单元格对应的日期，如果是下周则不是当前的时间
    protected Date getChangedColumnDate(int column) {
        // Stays empty when "week" matches none of the three values.
        String daysStr = "";
        // Reads the selected week to pick which cached list of seven dates, LAST, THIS or
        // NEXT_WEEK_DAYS, to use.
        String week = this.getPageCache().get("week");
        if (week.equals(WorkhoursListConstant.WeekParam.THISWEEK.getValue())) {
            daysStr = this.getPageCache().get("THIS_WEEK_DAYS");
        } else if (week.equals(WorkhoursListConstant.WeekParam.NEXTWEEK.getValue())) {
            daysStr = this.getPageCache().get("NEXT_WEEK_DAYS");
        } else if (week.equals(WorkhoursListConstant.WeekParam.LASTWEEK.getValue())) {
            daysStr = this.getPageCache().get("LAST_WEEK_DAYS");
        }
        // column is 1-based: column 3 reads index 2 of the comma-joined list and parses it with
        // DateUtil.parseShortDate.
        return DateUtil.parseShortDate(daysStr.split(",")[column - 1]);
    }

    /**
     * 设置每日数据多级表头的日期
     */
    protected void setHeaderTitle() {
        // Headers are set on the day_<n>_group column groups of entryentity, one date label per
        // group.
        EntryGrid grid = this.getView().getControl("entryentity");
        List<LocaleString> titles = new ArrayList<>(10);
        String[] split = null;

        // Uses the SHORT day lists, which are display labels, unlike the full lists used for date
        // lookup.
        String week = this.getPageCache().get("week");
        if (week.equals(WorkhoursListConstant.WeekParam.THISWEEK.getValue())) {
            String s = this.getPageCache().get("THIS_WEEK_DAYS_SHORT");
            split = s.split(",");
        } else if (week.equals(WorkhoursListConstant.WeekParam.LASTWEEK.getValue())) {
            String s = this.getPageCache().get("LAST_WEEK_DAYS_SHORT");
            split = s.split(",");
        } else if (week.equals(WorkhoursListConstant.WeekParam.NEXTWEEK.getValue())) {
            String s = this.getPageCache().get("NEXT_WEEK_DAYS_SHORT");
            split = s.split(",");
        }
        // split stays null when "week" matches no known value, and the headers are then left
        // unchanged.
        if (split != null) {
            for (String day : split) {
                // Every label is wrapped as a zh_CN locale string.
                titles.add(new LocaleString("zh_CN", day));
            }
            // Group i gets label i-1, so the cached list must hold at least seven entries in day
            // order.
            for (int i = 1; i <= 7; i++) {
                String key = ENTRYCOLUMNKEYPREFIX + i + ENTRYCOLUMNKEY_DAYGROUP_SUFFIX;
                Control control = this.getView().getControl(key);
                // A missing group control stops the loop, leaving that column and every later one
                // with its old header.
                if (control == null) {
                    return;
                }
                grid.setColumnProperty(control.getKey(), "header", new LocaleString("zh_CN", titles.get(i - 1)));

            }
        }
    }

    /**
     * 获取查询结果数据，刷新 【每日工时表】
     *
     * @param appId 应用标识
     */
    protected void refreshDataGrid(String appId) {
        //更新计划完成日期的默认查询条件
        this.updatePlanEndRangeFilter();

        //设置表头时间
        setHeaderTitle();

        // getQueryFilter fills this map with raw values, the completion status list, the plan type
        // list and the plan-end bounds, which the two SQL queries turn into their own conditions.
        Map<String, Object> filterMap = new LinkedHashMap<>();
        // Also writes WEEKFIRSTDAY and WEEKLASTDAY to the cache, which queryTaskWithReport,
        // queryTaskWithDelayedTasked and the start-time field below all read, so it must run
        // first.
        List<QFilter> filters = this.getQueryFilter(filterMap);
        //根据过滤条件查询任务列表
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                TaskConstant.AllProperty
                , filters.toArray(new QFilter[filters.size()]));
        //已汇报的任务
        List<PlanTaskModel> firstTaskList = this.queryTaskWithReport(filterMap, appId);
        //将查询的任务转换为任务模型
        List<PlanTaskModel> secondTaskIds = getSortedTaskDynamicObject(dynamicObject);
        // Adds tasks whose planned end is before the week but which are still open or finished
        // within or after it.
        List<PlanTaskModel> thirdTaskList = this.queryTaskWithDelayedTasked(filterMap, appId);
        // Merges the three lists into one ordered by plan start time, then id, with duplicates
        // dropped.
        List<PlanTaskModel> tasks = this.getUnionTasks(firstTaskList, secondTaskIds, thirdTaskList);
        //如果是从主项计划打开的每日工时列表，则只显示该项目下的任务
        Object projectPk = this.getView().getFormShowParameter().getCustomParams().get("project");
        // Both custom parameters are read from the form's show parameters. Filtering applies only
        // when source is "masterplan" and a project was passed.
        Object sourceOpen = this.getView().getFormShowParameter().getCustomParam("source");
        if ("masterplan".equals(sourceOpen) && projectPk != null) {
            // Compares the project parameter as a string with the task's project id string. The
            // ORM list stores "0" for tasks without a project.
            tasks = tasks.stream().filter(planTask -> projectPk.toString().equals(planTask.getProject())).collect(Collectors.toList());
        }
        // WEEKFIRSTDAY was cached by setTaskPlanBeginAndPlanEndFilter during getQueryFilter above.
        Date workHoursStartTime = DateUtil.parseShortDate(this.getPageCache().get("WEEKFIRSTDAY"));
        this.getModel().setValue("workhoursstarttime", workHoursStartTime);
        //提前批量删除表体数据，清空原来的数据
        this.getModel().deleteEntryData("entryentity");

        //批量初始化表体行数据
        this.getModel().beginInit();
        // One row per merged task; rows are rebuilt from scratch after deleteEntryData.
        for (PlanTaskModel task : tasks) {
            int row = this.getModel().createNewEntryRow("entryentity");
            // Only the task id, plan type and completion status are written from the model; the
            // hour cells are filled below.
            this.getModel().setValue("task", task.getId(), row);
            this.getModel().setValue("majortype", task.getPlanTypeView(), row);
            this.getModel().setValue("completionstatus", task.getCompleteStatus(), row);
            //查询该任务在当前周的工时记录
            DynamicObject[] taskHours = this.queryTaskHours(task.getId());
            // Fills all seven days and both sums for the row; without a matching record a day
            // shows zero.
            this.fillCellValueAndStyle(row, taskHours);
        }
        this.getModel().endInit();
        // Pushes the rebuilt entry grid to the client after the batch ends.
        this.getView().updateView("entryentity");
    }


    protected List<PlanTaskModel> queryTaskWithDelayedTasked(Map<String, Object> filterMap, String appId) {
        // begin is the first day of the selected week. The task must end before it, and the real
        // end or report checks below also use it.
        Date begin = DateUtil.parseShortDate(this.getPageCache().get("WEEKFIRSTDAY"));
        //计划结束时间早于本周第一天，但实际完成时间不早于本周第一天或尚未完成的任务列表
        String sqlStr = String.format("SELECT tab.FENTRYID,tab.FPLANSTARTTIME,tab.FPLANENDTIME,tab.FCOMPLETIONSTATUS,tab.FREALENDTIME,tab.FPLANTYPE,tab.FREALPLANCOMPLETETIME,tab.FPROJECTID FROM ( select a.FENTRYID,a.FPLANSTARTTIME,a.FPLANENDTIME,a.FCOMPLETIONSTATUS,a.FREALENDTIME,a.FPROJECTID,m.FPLANTYPE,max(r.FCOMPLETETIME) as FREALPLANCOMPLETETIME from T_%s_TASK a LEFT JOIN T_%s_MAJORTYPE m ON a.FBELONGPLANTYPEID=m.FID LEFT JOIN T_%s_TASKREPORT r ON a.FENTRYID=r.FTASKID AND r.FLATEST='1' WHERE (a.fresponsiblepersonid=?) and a.FISLATEST='1' and a.FSTATUS='C' and a.FRELATIONTASKID=0 AND a.FPLANENDTIME<? ", appId, appId, appId);
        // Conditions are appended in order: status list, plan type list, plan-end bounds, then
        // groupBySql. The params list must be filled in the same order as the "?" marks.
        StringBuilder sql = new StringBuilder(sqlStr);
        String weekQuery = this.getPageCache().get("week");
        boolean isNextWeek = false;
        // Next week adds two placeholders to the outer filter, and two matching parameters are
        // added at the end.
        if (weekQuery.equals(WorkhoursListConstant.WeekParam.NEXTWEEK.getValue())) {
            isNextWeek = true;
        }
        // Outer filter keeps rows whose real end is on or after begin, or that have no real end
        // and no report completion, or no real end but a report completion (for next week, one on
        // or after begin or on or before today).
        String groupBySql = " GROUP BY a.FENTRYID,a.FPLANSTARTTIME,a.FPLANENDTIME,a.FCOMPLETIONSTATUS,a.FPROJECTID,a.FREALENDTIME,m.FPLANTYPE ) tab WHERE " +
                "(tab.FREALENDTIME  >= ?  " +
                "OR (TAB.FREALENDTIME IS NULL AND  TAB.FREALPLANCOMPLETETIME IS null ) " +
                "OR (TAB.FREALENDTIME IS NULL AND     TAB.FREALPLANCOMPLETETIME IS NOT null" +
                (isNextWeek ? "   AND (TAB.FREALPLANCOMPLETETIME >= ? OR TAB.FREALPLANCOMPLETETIME <= ? )" : " ") +
                " )) ";

        List<Object> paramsList = new ArrayList<>(10);
        // First placeholder: the responsible person id.
        paramsList.add(Long.valueOf(RequestContext.get().getUserId()));
        // Second placeholder: FPLANENDTIME < begin.
        paramsList.add(begin);
        Object statuses = filterMap.get("completionstatus");
        if (statuses != null) {
            List<String> statusNames = (List<String>) statuses;
            // Status values are quoted and inlined, so a list of X and Y becomes IN ('X','Y') with
            // no placeholders and no parameters added.
            List<String> collect = statusNames.stream().map(s -> (("'" + s) + "'")).collect(Collectors.toList());
            sql.append(" AND a.FCOMPLETIONSTATUS in (").append(StringUtils.join(collect, ',')).append(')');
        }

        Object majortypes = filterMap.get("majortype");
        if (majortypes != null) {
            List<String> temp = (List<String>) majortypes;
            List<String> typeIds = temp.stream().map(typeId -> "'" + typeId + "'").collect(Collectors.toList());
            // The plan type list from setFromTypeFilter is inlined the same way against the joined
            // plan type column.
            sql.append(" AND m.FPLANTYPE in (").append(StringUtils.join(typeIds, ',')).append(')');
        }

        Date planendtimebegin = (Date) filterMap.get(PLANENDTIMEBEGIN);
        if (planendtimebegin != null) {
            // The optional plan-end bounds append "?" marks before groupBySql, so their parameters
            // precede the outer-filter ones.
            sql.append(" AND a.FPLANENDTIME >=? ");
            paramsList.add(planendtimebegin);
        }

        Date planendtimeend = (Date) filterMap.get(PLANENDTIMEEND);
        if (planendtimeend != null) {
            sql.append(" AND a.FPLANENDTIME <=? ");
            paramsList.add(planendtimeend);
        }

        sql.append(groupBySql);
        // Placeholder for FREALENDTIME >= begin in groupBySql, added after any plan-end bound
        // parameters.
        paramsList.add(begin);
        if (isNextWeek) {

            paramsList.add(begin);
            // Today is truncated to a date by a format and parse round trip before being bound as
            // the last parameter.
            paramsList.add(DateUtil.parseShortDate(DateUtil.formatShortDate(DateUtil.getCurrentDate())));
        }
        Object[] params = paramsList.toArray(new Object[paramsList.size()]);

        // The database route comes from the workhours entity type, although the statement reads
        // the task, plan type and report tables.
        String dbRouteKey = MetaDataUtil.getDT(this.getAppId(), "workhours").getDBRouteKey();
        // The anonymous handler maps each row to a PlanTaskModel; FREALENDTIME and
        // FREALPLANCOMPLETETIME are only used in SQL and are not copied.
        List<PlanTaskModel> taskList = (List<PlanTaskModel>) DB.query(new DBRoute(dbRouteKey), sql.toString(), params, new ResultSetHandler<List<PlanTaskModel>>() {
            @Override
            public List<PlanTaskModel> handle(ResultSet rs) throws Exception {
                List<PlanTaskModel> result = new ArrayList<>(10);
                while (rs.next()) {
                    PlanTaskModel temp = new PlanTaskModel();
                    temp.setId(rs.getLong("fentryid"));
                    temp.setPlanEndDate(rs.getDate("fplanendtime"));
                    temp.setPlanStartDate(rs.getDate("fplanstarttime"));
                    temp.setCompleteStatus(rs.getString("fcompletionstatus"));
                    temp.setPlanType(rs.getString("fplantype"));
                    temp.setProject(rs.getString("fprojectid"));

                    result.add(temp);
                }
                return result;
            }
        });
        return taskList;
    }

    protected List<PlanTaskModel> getUnionTasks(List<PlanTaskModel> firstTasks, List<PlanTaskModel> secondTasks, List<PlanTaskModel> thirdTaskList) {
        // TreeSet orders by plan start time and then id. Two models with equal start time and id
        // count as the same task, and any null start date fails in this comparator.
        Set<PlanTaskModel> set = new TreeSet<>((o1, o2) -> {
            int compare = Long.compare(o1.getPlanStartDate().getTime(), o2.getPlanStartDate().getTime());
            if (compare == 0) {
                return o1.getId().compareTo(o2.getId());
            }
            return compare;
        });
        List<PlanTaskModel> tasks = new ArrayList<>(10);
        // Insertion order decides which copy is kept: addAll does not replace an element already
        // present, so third-list models win over first-list ones, and first over second.
        if (thirdTaskList != null && thirdTaskList.size() > 0) {
            set.addAll(thirdTaskList);
        }
        if (firstTasks != null && firstTasks.size() > 0) {
            set.addAll(firstTasks);
        }
        if (secondTasks != null && secondTasks.size() > 0) {
            set.addAll(secondTasks);
        }
        // The returned list follows the TreeSet order, ascending by plan start time, not the order
        // of the inputs.
        tasks.addAll(set);
        return tasks;
    }

    protected List<PlanTaskModel> getSortedTaskDynamicObject(DynamicObject[] dynamicObject) {
        // Stays an empty list when the array is null or empty, so an empty result is returned
        // without a null check in forEach.
        List<DynamicObject> list = new ArrayList<>(10);
        List<PlanTaskModel> tasks = new ArrayList<>(10);
        if (dynamicObject != null && dynamicObject.length > 0) {
            list = Arrays.asList(dynamicObject);
        }
        // Maps in array order without sorting; ordering is done later by getUnionTasks.
        list.forEach(d -> {
            PlanTaskModel temp = new PlanTaskModel();
            temp.setId(d.getLong("id"));
            temp.setPlanEndDate(d.getDate("planendtime"));
            temp.setPlanStartDate(d.getDate("planstarttime"));
            temp.setCompleteStatus(d.getString("completionstatus"));
            // A task with no project gets "0", which never equals the project parameter compared
            // in refreshDataGrid.
            temp.setProject(d.getDynamicObject("project") == null ? "0" : d.getDynamicObject("project").getPkValue().toString());
            DynamicObject majortype = d.getDynamicObject("belongplantype");
            // A task with no plan type gets an empty string.
            temp.setPlanType(majortype == null ? "" : majortype.getString("plantype"));
            tasks.add(temp);
        });
        return tasks;
    }

    protected List<PlanTaskModel> queryTaskWithReport(Map<String, Object> filterMap, String appId) {
        // end is the last moment of the selected week's last day, cached as WEEKLASTDAY.
        Date end = DateUtil.getEndDayTime(DateUtil.parseShortDate(this.getPageCache().get("WEEKLASTDAY")));
        // Selects the user's tasks planned to start after end that already have a report created
        // on or before end. The three "?" marks are person, start bound and report time.
        String sqlStr = String.format("select a.FENTRYID,a.FPLANSTARTTIME,a.FPLANENDTIME,a.FCOMPLETIONSTATUS,a.FPROJECTID,m.FPLANTYPE from T_%s_TASK a LEFT JOIN T_%s_MAJORTYPE m ON a.FBELONGPLANTYPEID=m.FID WHERE (a.fresponsiblepersonid=?) and a.FISLATEST='1' and a.FSTATUS='C' and a.FRELATIONTASKID=0 AND a.FPLANSTARTTIME > ? AND EXISTS(SELECT b.FID FROM T_%s_TASKREPORT b WHERE b.FTASKID=a.FENTRYID AND b.FCREATETIME <=?)", appId, appId, appId);
        StringBuilder sql = new StringBuilder(sqlStr);

        // Status and plan type lists are inlined as quoted literals, exactly as in
        // queryTaskWithDelayedTasked.
        Object statuses = filterMap.get("completionstatus");
        if (statuses != null) {
            List<String> statusNames = (List<String>) statuses;
            List<String> collect = statusNames.stream().map(s -> (("'" + s) + "'")).collect(Collectors.toList());
            sql.append(" AND a.FCOMPLETIONSTATUS in (").append(StringUtils.join(collect, ',')).append(')');
        }

        Object majortypes = filterMap.get("majortype");
        if (majortypes != null) {
            List<String> temp = (List<String>) majortypes;
            List<String> typeIds = temp.stream().map(typeId -> "'" + typeId + "'").collect(Collectors.toList());
            sql.append(" AND m.FPLANTYPE in (").append(StringUtils.join(typeIds, ',')).append(')');
        }

        List<Object> paramsList = new ArrayList<>(10);
        // Parameter order matches the placeholders: person id, then end for FPLANSTARTTIME > ?,
        // then end for b.FCREATETIME <= ?.
        paramsList.add(Long.valueOf(RequestContext.get().getUserId()));
        paramsList.add(end);
        paramsList.add(end);

        Date planendtimebegin = (Date) filterMap.get(PLANENDTIMEBEGIN);
        if (planendtimebegin != null) {
            // The optional plan-end bounds come after the fixed placeholders, so their parameters
            // are appended last.
            sql.append(" AND a.FPLANENDTIME >=?");
            paramsList.add(planendtimebegin);
        }

        Date planendtimeend = (Date) filterMap.get(PLANENDTIMEEND);
        if (planendtimeend != null) {
            sql.append(" AND a.FPLANENDTIME <=?");
            paramsList.add(planendtimeend);
        }

        Object[] params = paramsList.toArray(new Object[paramsList.size()]);

        // Grouping on all selected columns collapses repeated rows into one per task.
        sql.append(" group by a.FENTRYID,a.FPLANSTARTTIME,a.FPLANENDTIME,a.FCOMPLETIONSTATUS,a.FPROJECTID,m.FPLANTYPE ");

        // Uses the same workhours route as the delayed-task query.
        String dbRouteKey = MetaDataUtil.getDT(this.getAppId(), "workhours").getDBRouteKey();

        List<PlanTaskModel> taskList = (List<PlanTaskModel>) DB.query(new DBRoute(dbRouteKey), sql.toString(), params, new ResultSetHandler<List<PlanTaskModel>>() {
            @Override
            public List<PlanTaskModel> handle(ResultSet rs) throws Exception {
                List<PlanTaskModel> result = new ArrayList<>(10);
                while (rs.next()) {
                    PlanTaskModel temp = new PlanTaskModel();
                    temp.setId(rs.getLong("fentryid"));
                    temp.setPlanEndDate(rs.getDate("fplanendtime"));
                    temp.setPlanStartDate(rs.getDate("fplanstarttime"));
                    temp.setCompleteStatus(rs.getString("fcompletionstatus"));
                    temp.setPlanType(rs.getString("fplantype"));
                    temp.setProject(rs.getString("fprojectid"));
                    result.add(temp);
                }
                return result;
            }
        });
        return taskList;
    }

    /**
     * 填充单元格的值，并设置样式，
     * 需要处理：单元格的数值（实际工时、有效工时），单元格的样式（颜色标识，背景样式）
     *
     * @param row       单元格所在行
     * @param taskHours 当前行对应任务的工时记录集合
     */
    protected void fillCellValueAndStyle(int row, DynamicObject[] taskHours) {
        // The full day list of the selected week; index i-1 is the date for column i.
        String weekDaysCache = this.getWeekDaysCache();
        String[] split = weekDaysCache.split(",");
        EntryGrid grid = this.getView().getControl("entryentity");
        BigDecimal sum = new BigDecimal(0);
        BigDecimal effectiveSum = BigDecimal.ZERO;
        // Today is formatted the same way as the cached days, so string equality marks today's
        // column.
        String today = DateUtil.formatShortDate(DateUtil.getCurrentDate());
        for (int i = 1; i <= 7; i++) {
            String columPrefix = ENTRYCOLUMNKEYPREFIX + i;

            String columKey = columPrefix + ENTRYCOLUMNKEY_ACTUAL_SUFFIX;
            BigDecimal hour = new BigDecimal(0);

            String effectiveKey = columPrefix + ENTRYCOLUMNKEY_EFFECTIVE_SUFFIX;
            BigDecimal effectiveHour = BigDecimal.ZERO;

            // Dates are matched as strings, so the cached day list must use the same format as
            // DateUtil.formatShortDate.
            String day = split[i - 1];
            if (taskHours != null) {
                // Takes the first record whose work date matches the column. queryTaskHours sorts
                // by modifytime descending within a date, so the latest record for that date is
                // used.
                for (DynamicObject taskHour : taskHours) {
                    Date workDate = (Date) taskHour.get("workdate");
                    //用日期来找对应的工时记录
                    if (day.equals(DateUtil.formatShortDate(workDate))) {
                        hour = (BigDecimal) taskHour.get("actualhour");
                        effectiveHour = (BigDecimal) taskHour.get("effectivehour");
                        // Styling is applied only to cells backed by a record; cells without one
                        // keep whatever style they had.
                        this.setCellStyle(grid, taskHour, row, columKey, effectiveKey);
                        break;
                    }
                }
            }

            // Days without a record are written as zero, not null.
            this.getModel().setValue(columKey, hour, row);
            this.getModel().setValue(effectiveKey, effectiveHour, row);

            sum = sum.add(hour);
            effectiveSum = effectiveSum.add(effectiveHour);
            //给今天的日期，添加背景色
            int compareTo = day.compareTo(today);
            if (compareTo == 0) {
                grid.setColumnProperty(columKey, "bc", "#ffffaa");
                grid.setColumnProperty(effectiveKey, "bc", "#ffffaa");
            } else {
                grid.setColumnProperty(columKey, "bc", null);
                grid.setColumnProperty(effectiveKey, "bc", null);
            }
        }
        // Sums are the totals of the seven values just written, matching what entryDayChange
        // recomputes after an edit.
        this.getModel().setValue("daysum_actual", sum, row);
        this.getModel().setValue("daysum_effective", effectiveSum, row);
    }

    /**
     * 设置单元格的文字颜色，是任务工时数据审批状态映射的输入框文字颜色
     */
    protected void setCellStyle(EntryGrid grid, DynamicObject taskHour, int row, String actualColumKey, String effectiveKey) {
        //工时数据的审批状态，通过审批状态【待审批、已审批】设置字体颜色
        String status = taskHour.getString("status");
        // UNCHECKED records lock both cells of that day for the row and colour their text.
        if (StringUtils.equals(StatusEnum.UNCHECKED.getValue(), status)) {
            //待审批
            this.getView().setEnable(Boolean.FALSE, row, new String[]{actualColumKey, effectiveKey});
            List<CellStyle> cellStyles = new ArrayList<>(10);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(row);
            cellStyle.setFieldKey(actualColumKey);
            cellStyle.setForeColor("#70B603");

            CellStyle effecteiveCellStyle = new CellStyle();
            effecteiveCellStyle.setRow(row);
            effecteiveCellStyle.setFieldKey(effectiveKey);
            effecteiveCellStyle.setForeColor("#70B603");

            cellStyles.add(cellStyle);
            cellStyles.add(effecteiveCellStyle);
            // Both cell styles for the row and day are sent in one call.
            grid.setCellStyle(cellStyles);
        } else if (StringUtils.equals(StatusEnum.CHECKED.getValue(), status)) {
            //已审批
            this.getView().setEnable(Boolean.FALSE, row, new String[]{actualColumKey, effectiveKey});
            List<CellStyle> cellStyles = new ArrayList<>(10);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(row);
            cellStyle.setFieldKey(actualColumKey);
            cellStyle.setForeColor("#00B2FF");

            CellStyle effecteiveCellStyle = new CellStyle();
            effecteiveCellStyle.setRow(row);
            effecteiveCellStyle.setFieldKey(effectiveKey);
            effecteiveCellStyle.setForeColor("#00B2FF");

            cellStyles.add(cellStyle);
            cellStyles.add(effecteiveCellStyle);
            grid.setCellStyle(cellStyles);
        }
    }

    //根据当前周，获取缓存中的一周日期列表
    protected String getWeekDaysCache() {
        // Returns an empty string when "week" matches none of the three values.
        String s = "";
        // Reads the same cached lists as getChangedColumnDate, chosen by the "week" value.
        String week = this.getPageCache().get("week");
        if (week.equals(WorkhoursListConstant.WeekParam.THISWEEK.getValue())) {
            s = this.getPageCache().get("THIS_WEEK_DAYS");
        } else if (week.equals(WorkhoursListConstant.WeekParam.LASTWEEK.getValue())) {
            s = this.getPageCache().get("LAST_WEEK_DAYS");
        } else if (week.equals(WorkhoursListConstant.WeekParam.NEXTWEEK.getValue())) {
            s = this.getPageCache().get("NEXT_WEEK_DAYS");
        }
        return s;
    }

    /**
     * 更新按钮样式
     *
     * @param key        需要更新的按钮
     * @param isSelected 该按钮是否被选中
     */
    protected void updateBtnSelectedStyle(String key, boolean isSelected) {
        // Both style maps are rebuilt on every call. Keys fc and bc are colours, and s.b holds
        // per-side border entries under b, l, r and t.
        HashMap<String, Object> propertiesMapSelected = new HashMap<>(16);
        propertiesMapSelected.put("fc", "#5e80eb");
        propertiesMapSelected.put("bc", "#F3F8FF");

        Map<String, Object> selectedborder = new HashMap<>(16);
        Map<String, Object> selectedstyle = new HashMap<>(16);
        selectedborder.put("b", "1px_solid_#5e80eb");
        selectedborder.put("l", "1px_solid_#5e80eb");
        selectedborder.put("r", "1px_solid_#5e80eb");
        selectedborder.put("t", "1px_solid_#5e80eb");
        selectedstyle.put("b", selectedborder);
        propertiesMapSelected.put("s", selectedstyle);

        HashMap<String, Object> propertiesMapUnSelected = new HashMap<>(16);
        Map<String, Object> unselectedborder = new HashMap<>(16);
        Map<String, Object> unselectedstyle = new HashMap<>(16);

        // The unselected border uses the same value as the background, so the border does not
        // stand out.
        unselectedborder.put("b", "1px_solid_#F3F8FF");
        unselectedborder.put("l", "1px_solid_#F3F8FF");
        unselectedborder.put("r", "1px_solid_#F3F8FF");
        unselectedborder.put("t", "1px_solid_#F3F8FF");
        unselectedstyle.put("b", unselectedborder);

        propertiesMapUnSelected.put("fc", "#8d929f");
        propertiesMapUnSelected.put("bc", "#F3F8FF");
        propertiesMapUnSelected.put("s", unselectedstyle);


        // Sends only the chosen map as the control's new metadata; the button's cache flag is not
        // touched here.
        getView().updateControlMetadata(key, isSelected ? propertiesMapSelected : propertiesMapUnSelected);
    }

    /**
     * 查询工时记录
     *
     * @return 查询结果
     */
    protected DynamicObject[] queryTaskHours(Long taskId) {
        List<QFilter> qlist = new ArrayList<>(10);
        // Only the current user's records for this task are loaded.
        qlist.add(new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId())));
        qlist.add(new QFilter("task", "=", taskId));

        // The cached full day lists are parsed with the yyyy-MM-dd pattern, so they must be
        // written in that format.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String week = this.getPageCache().get("week");
        Date begin = null;
        Date end = null;
        try {
            if (week.equals(WorkhoursListConstant.WeekParam.THISWEEK.getValue())) {
                String this_week_days = this.getPageCache().get("THIS_WEEK_DAYS");
                // Index 0 and index 6 are the first and seventh dates of the cached week.
                begin = simpleDateFormat.parse(this_week_days.split(",")[0]);
                end = simpleDateFormat.parse(this_week_days.split(",")[6]);
            } else if (week.equals(WorkhoursListConstant.WeekParam.LASTWEEK.getValue())) {
                String last_week_days = this.getPageCache().get("LAST_WEEK_DAYS");
                begin = simpleDateFormat.parse(last_week_days.split(",")[0]);
                end = simpleDateFormat.parse(last_week_days.split(",")[6]);
            } else if (week.equals(WorkhoursListConstant.WeekParam.NEXTWEEK.getValue())) {
                String next_week_days = this.getPageCache().get("NEXT_WEEK_DAYS");
                begin = simpleDateFormat.parse(next_week_days.split(",")[0]);
                end = simpleDateFormat.parse(next_week_days.split(",")[6]);
            }
        } catch (ParseException e) {
            // On a parse failure the error is logged and begin and end stay null.
            logger.error(e);
        }

        // Both date bounds depend on end being set. With no matching week or a parse error, the
        // query returns the task's records for every date.
        if (end != null) {
            qlist.add(new QFilter("workdate", ">=", begin));
        }
        if (end != null) {
            qlist.add(new QFilter("workdate", "<=", end));
        }
        // Sorted by work date, then most recently modified first, which fillCellValueAndStyle
        // relies on to pick one record per day.
        return BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "workhours"),
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,task,workdate,actualhour,effectivehour",
                qlist.toArray(new QFilter[qlist.size()]),
                "workdate asc,modifytime desc");
    }

    protected List<QFilter> getQueryFilter(Map<String, Object> filterMap) {
        // The order matters only for the cache: setTaskPlanBeginAndPlanEndFilter writes
        // WEEKFIRSTDAY and WEEKLASTDAY, which later steps of refreshDataGrid read.
        List<QFilter> filterList = new ArrayList<>(10);
        // These three setters also fill filterMap; an "all" selection adds nothing to either list
        // or map.
        setStatusFilter(filterList, filterMap);
        setPlanFinishDateFilter(filterList, filterMap);
        setFromTypeFilter(filterList, filterMap);
        setTaskPlanBeginAndPlanEndFilter(filterList);

        setUserIdFilter(filterList);
        // Fixed conditions: latest version only, no relation task (relationtask = 0), and status
        // "C".
        filterList.add(new QFilter("islatest", "=", "1"));
        //去除关联子任务
        filterList.add(new QFilter("relationtask", "=", 0));
        filterList.add(new QFilter("status", "=", "C"));
        return filterList;
    }

    /**
     * 责任人或协作人为本人的过滤
     */
    protected void setUserIdFilter(List<QFilter> filterList) {
        //添加过滤任务责任人和协作人为当前登录用户的数据
        String userId = RequestContext.get().getUserId();
        // Matches tasks where the user is the responsible person or one of the cooperators. A
        // blank user id adds no user filter.
        if (StringUtils.isNotBlank(userId)) {
            filterList.add(new QFilter("responsibleperson", "=", Long.valueOf(userId)).or(new QFilter("multicooperationperson.fbasedataid.id", "=", Long.valueOf(userId))));
        }
    }

    protected void setTaskPlanBeginAndPlanEndFilter(List<QFilter> filterList) {
        // 获取所选周的起止日期
        Date now = DateUtil.getCurrentDate();
        Date monday = null;
        Date sunday = null;
        String week = this.getPageCache().get("week");
        if (WorkhoursListConstant.WeekParam.THISWEEK.getValue().equals(week)) {

            monday = DateUtil.getThisWeekMonday(now);
            sunday = DateUtil.getThisWeekSunDay(now);
        } else if (WorkhoursListConstant.WeekParam.LASTWEEK.getValue().equals(week)) {

            monday = DateUtil.getLastWeekMonday(now);
            sunday = DateUtil.getLastWeekSunday(now);
        } else if (WorkhoursListConstant.WeekParam.NEXTWEEK.getValue().equals(week)) {
            monday = DateUtil.getNextWeekMonday(now);
            sunday = DateUtil.getNextWeekSunday(now);
        }

        // The same shift used by setWeekDaysCache, so the cached first and last days match the
        // grid's columns.
        int addDayNum = calAddDayNum(now);
        //缓存该周的第一天和最后一天
        this.getPageCache().put("WEEKFIRSTDAY", DateUtil.formatShortDate(DateUtils.addDays(monday, addDayNum)));
        this.getPageCache().put("WEEKLASTDAY", DateUtil.formatShortDate(DateUtils.addDays(sunday, addDayNum)));

        //任务的开始时间小于等于本周最后一天
        filterList.add(new QFilter("planstarttime", "<=", DateUtils.addDays(sunday, addDayNum)));
        //任务的结束时间大于等于本周第一天
        filterList.add(new QFilter("planendtime", ">=", DateUtils.addDays(monday, addDayNum)));

    }

    protected int calAddDayNum(Date date) {
        // Uses the default calendar, so the weekday depends on the JVM's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        //默认向前偏移一天，使一周从周日开始
        int i = -1;
        //如果今天是周日，则向后偏移六天
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            i = 6;
        }
        return i;
    }

    protected void setFromTypeFilter(List<QFilter> filterList, Map<String, Object> filterMap) {

        // With "all" selected no source button is read, so the list stays empty and no plan type
        // condition is added.
        boolean value = this.isBtnSelectdValue(BUTTONFROMTYPEPREFIX + 0);

        List<String> fromTypeList = new ArrayList<>(10);
        if (!value) {

            // Buttons 1 to 5 map to MAINPLAN, MAJORPLAN, DEPTPLAN, PRIVATEPLAN and DEPTFENJIEPLAN;
            // any number of them may be combined.
            boolean value1 = this.isBtnSelectdValue(BUTTONFROMTYPEPREFIX + 1);
            if (value1) {
                fromTypeList.add(PlanTypeEnum.MAINPLAN.getValue());
            }
            boolean value2 = this.isBtnSelectdValue(BUTTONFROMTYPEPREFIX + 2);
            if (value2) {
                fromTypeList.add(PlanTypeEnum.MAJORPLAN.getValue());
            }

            boolean value3 = this.isBtnSelectdValue(BUTTONFROMTYPEPREFIX + 3);
            if (value3) {
                fromTypeList.add(PlanTypeEnum.DEPTPLAN.getValue());
            }

            boolean value4 = this.isBtnSelectdValue(BUTTONFROMTYPEPREFIX + 4);
            if (value4) {
                fromTypeList.add(PlanTypeEnum.PRIVATEPLAN.getValue());
            }

            boolean value5 = this.isBtnSelectdValue(BUTTONFROMTYPEPREFIX + 5);
            if (value5) {
                fromTypeList.add(PlanTypeEnum.DEPTFENJIEPLAN.getValue());
            }
        }
        // An empty list, from "all" or from no button selected, adds no condition, so every plan
        // type is listed.
        if (fromTypeList.size() > 0) {
            //按任务所属计划类型过滤
            filterList.add(new QFilter("belongplantype.plantype", "in", fromTypeList));

            // Stored under "majortype" for the SQL queries, which inline the values against the
            // plan type column.
            filterMap.put("majortype", fromTypeList);
        }
    }

    protected void setPlanFinishDateFilter(List<QFilter> filterList, Map<String, Object> filterMap) {

        Date now = DateUtil.getCurrentDate();

        // With "all" selected, neither the date range fields nor the quick ranges are read.
        boolean value = this.isBtnSelectdValue(BUTTONPLANFINISHDATEPREFIX + 0);
        //计划完成日期
        Date beginDate = null;
        Date endDate = null;

        if (!value) {
            // A custom range from the two date fields takes priority; the quick buttons are read
            // only when both fields are empty.
            beginDate = (Date) this.getModel().getValue(DATERANGEPREFIX + "startdate");
            endDate = (Date) this.getModel().getValue(DATERANGEPREFIX + "enddate");
            //如果没有输入自定义的时间范围，应该判断其余的条件  本周 下周 ...
            if (beginDate == null && endDate == null) {
                // Buttons are read in order 1 to 4 and a later selected one overwrites an earlier
                // one. handlePlanfinishdateChangeEvent normally leaves at most one selected.
                boolean value1 = this.isBtnSelectdValue(BUTTONPLANFINISHDATEPREFIX + 1);
                if (value1) {
                    // This week and next week are shifted back one day like the grid's week. The
                    // month ranges below are not shifted.
                    beginDate = DateUtils.addDays(DateUtil.getThisWeekMonday(now), -1);
                    endDate = DateUtils.addDays(DateUtil.getThisWeekSunDay(now), -1);

                }
                boolean value2 = this.isBtnSelectdValue(BUTTONPLANFINISHDATEPREFIX + 2);
                if (value2) {
                    beginDate = DateUtils.addDays(DateUtil.getNextWeekMonday(now), -1);
                    endDate = DateUtils.addDays(DateUtil.getNextWeekSunday(now), -1);
                }

                boolean value3 = this.isBtnSelectdValue(BUTTONPLANFINISHDATEPREFIX + 3);
                if (value3) {

                    beginDate = DateUtil.getFirstDayOfThisMonth(now);
                    endDate = DateUtil.getLastDayOfThisMonth(now);
                }

                boolean value4 = this.isBtnSelectdValue(BUTTONPLANFINISHDATEPREFIX + 4);
                if (value4) {
                    beginDate = DateUtil.getFirstDayOfNextMonth(now);
                    endDate = DateUtil.getLastDayOfNextMonth(now);
                }
            }
            // Each bound is added only when set, so a custom range with one date filters on that
            // side only.
            if (beginDate != null) {
                filterList.add(new QFilter("planendtime", ">=", beginDate));
                filterMap.put(PLANENDTIMEBEGIN, beginDate);
            }
            if (endDate != null) {
                // The upper bound is extended to the end of that day for the ORM filter; filterMap
                // stores endDate as read.
                filterList.add(new QFilter("planendtime", "<=", DateUtil.getEndDayTime(endDate)));
                filterMap.put(PLANENDTIMEEND, endDate);
            }
        }

    }

    protected void setStatusFilter(List<QFilter> filterList, Map<String, Object> filterMap) {


        // With "all" selected the list stays empty and no status condition is added.
        boolean value = this.isBtnSelectdValue(BUTTONSTATUSPREFIX + 0);
        List<String> statuslist = new ArrayList<>(10);
        if (!value) {
            // Buttons 1 to 6 map to UNSTART, PROGRESSING, OVERDUE, ONTIMECOMPLETE, OVERDUECOMPLETE
            // and ESTIMATEDELAY, and may be combined.
            boolean value1 = this.isBtnSelectdValue(BUTTONSTATUSPREFIX + 1);
            if (value1) {
                statuslist.add(CompletionStatusEnum.UNSTART.getValue());
            }

            boolean value2 = this.isBtnSelectdValue(BUTTONSTATUSPREFIX + 2);
            if (value2) {
                statuslist.add(CompletionStatusEnum.PROGRESSING.getValue());
            }

            boolean value3 = this.isBtnSelectdValue(BUTTONSTATUSPREFIX + 3);
            if (value3) {
                statuslist.add(CompletionStatusEnum.OVERDUE.getValue());
            }

            boolean value4 = this.isBtnSelectdValue(BUTTONSTATUSPREFIX + 4);
            if (value4) {
                statuslist.add(CompletionStatusEnum.ONTIMECOMPLETE.getValue());
            }

            boolean value5 = this.isBtnSelectdValue(BUTTONSTATUSPREFIX + 5);
            if (value5) {
                statuslist.add(CompletionStatusEnum.OVERDUECOMPLETE.getValue());
            }

            boolean value6 = this.isBtnSelectdValue(BUTTONSTATUSPREFIX + 6);
            if (value6) {
                statuslist.add(CompletionStatusEnum.ESTIMATEDELAY.getValue());
            }

        }
        // An empty list adds no condition. The same list goes to filterMap for the SQL queries,
        // which inline the values.
        if (statuslist.size() > 0) {
            filterList.add(new QFilter("completionstatus", "in", statuslist));
            filterMap.put("completionstatus", statuslist);
        }
    }

    /**
     * 获取按钮是否被选中的标识值。true或false
     *
     * @param key 按钮标识，btn_status_x
     * @return 是否被选中
     */
    protected boolean isBtnSelectdValue(String key) {
        // Only the exact string "true" counts as selected; a missing entry or any other value
        // gives false.
        String s = this.getPageCache().get(key);
        boolean f;
        if ("true".equals(s)) {
            f = true;
        } else {
            f = false;
        }
        return f;
    }

    /**
     * 实现下一周按钮点击事件
     */
    protected void handleNextWeekClickEvent() {
        // Only the "week" value and button styles change. The day lists set by setWeekDaysCache
        // are reused, and click() refreshes afterwards.
        this.setPageCache("week", WorkhoursListConstant.WeekParam.NEXTWEEK.getValue());
        //更新周按钮样式
        this.updateWeekButtonStyle(WorkhoursListConstant.WeekParam.NEXTWEEK);
    }

    /**
     * 实现本周按钮点击事件
     */
    protected void handleThisWeekClickEvent() {
        // Same as the next-week handler, with the THISWEEK value.
        this.setPageCache("week", WorkhoursListConstant.WeekParam.THISWEEK.getValue());
        //更新周按钮样式
        this.updateWeekButtonStyle(WorkhoursListConstant.WeekParam.THISWEEK);
    }

    /**
     * 实现上一周按钮点击事件
     */
    protected void handleLastWeekClickEvent() {
        // Same as the next-week handler, with the LASTWEEK value.
        this.setPageCache("week", WorkhoursListConstant.WeekParam.LASTWEEK.getValue());
        //更新周按钮样式
        this.updateWeekButtonStyle(WorkhoursListConstant.WeekParam.LASTWEEK);
    }

    protected void setWeekDaysCache() {
        // Called once per page from beforeBindData, so all three lists are relative to the day the
        // page was first bound.
        Date now = DateUtil.getCurrentDate();
        Date thisWeekMonday = DateUtil.getThisWeekMonday(now);
        Date thisWeekSunDay = DateUtil.getThisWeekSunDay(now);
        Date lastWeekMonday = DateUtil.getLastWeekMonday(now);
        Date lastWeekSunday = DateUtil.getLastWeekSunday(now);
        Date nextWeekMonday = DateUtil.getNextWeekMonday(now);
        Date nextWeekSunday = DateUtil.getNextWeekSunday(now);

        // The same offset as setTaskPlanBeginAndPlanEndFilter, so columns and query range cover
        // the same seven days.
        int i = calAddDayNum(now);

        //按偏移天数计算上周、本周、下周的日期并缓存
        Map<String, List<String>> days = WorkHoursUtils.getDays(DateUtils.addDays(thisWeekMonday, i), DateUtils.addDays(thisWeekSunDay, i));
        this.setPageCache("THIS_WEEK_DAYS", StringUtils.join(days.get("days"), ","));
        this.setPageCache("THIS_WEEK_DAYS_SHORT", StringUtils.join(days.get("shortdays"), ","));

        Map<String, List<String>> lastWeekDays = WorkHoursUtils.getDays(DateUtils.addDays(lastWeekMonday, i), DateUtils.addDays(lastWeekSunday, i));
        this.setPageCache("LAST_WEEK_DAYS", StringUtils.join(lastWeekDays.get("days"), ","));
        this.setPageCache("LAST_WEEK_DAYS_SHORT", StringUtils.join(lastWeekDays.get("shortdays"), ","));

        Map<String, List<String>> nextWeekDays = WorkHoursUtils.getDays(DateUtils.addDays(nextWeekMonday, i), DateUtils.addDays(nextWeekSunday, i));
        this.setPageCache("NEXT_WEEK_DAYS", StringUtils.join(nextWeekDays.get("days"), ","));
        this.setPageCache("NEXT_WEEK_DAYS_SHORT", StringUtils.join(nextWeekDays.get("shortdays"), ","));
    }

    /**
     * 更新周按钮点击样式。选中的按钮高亮，其余按钮恢复默认样式
     *
     * @param selectedBtnValue 点击的按钮标签值
     */
    protected void updateWeekButtonStyle(WorkhoursListConstant.WeekParam selectedBtnValue) {
        // Only background (bc) and font (fc) colours are set; week buttons have no border
        // metadata.
        HashMap<String, Object> propertiesMapSelected = new HashMap<>(16);
        propertiesMapSelected.put("bc", "#56aaff");
        propertiesMapSelected.put("fc", "#ffffff");

        HashMap<String, Object> propertiesMapUnSelected = new HashMap<>(16);
        propertiesMapUnSelected.put("bc", "#e5e5e5");
        propertiesMapUnSelected.put("fc", "#000000");


        // Exactly one of the three week buttons gets the selected map; an unlisted enum value
        // changes nothing.
        switch (selectedBtnValue) {
            case LASTWEEK:
                getView().updateControlMetadata(BUTTONLASTWEEK, propertiesMapSelected);
                getView().updateControlMetadata(BUTTONTHISWEEK, propertiesMapUnSelected);
                getView().updateControlMetadata(BUTTONNEXTWEEK, propertiesMapUnSelected);
                break;
            case THISWEEK:
                getView().updateControlMetadata(BUTTONTHISWEEK, propertiesMapSelected);
                getView().updateControlMetadata(BUTTONLASTWEEK, propertiesMapUnSelected);
                getView().updateControlMetadata(BUTTONNEXTWEEK, propertiesMapUnSelected);
                break;
            case NEXTWEEK:
                getView().updateControlMetadata(BUTTONNEXTWEEK, propertiesMapSelected);
                getView().updateControlMetadata(BUTTONTHISWEEK, propertiesMapUnSelected);
                getView().updateControlMetadata(BUTTONLASTWEEK, propertiesMapUnSelected);
                break;
            default:
                break;
        }
    }

    /**
     * 更新缓存，方便封装
     */
    protected void setPageCache(String key, String value) {
        // Writes straight to the page cache; values are plain strings such as "true", "false" or a
        // week value.
        this.getPageCache().put(key, value);
    }

    protected void clearOtherPlanfinishdateFilter(String name) {

        // Sets every other key in PLAN_FINISHDATE_LIST to "false", including the "all" key
        // btn_planfinishdate_0 when a quick range is chosen; btn_planfinishdate_5 is not in the
        // list.
        PLAN_FINISHDATE_LIST.forEach(d -> {
            if (!d.equals(name)) {
                this.getPageCache().put(d, "false");
                this.updateBtnSelectedStyle(d, false);
            }
        });
    }

    /**
     * 来源按钮点击事件响应。
     * 1.点了其他按钮，需把全部按钮去除选中
     * 2.点了全部按钮，将其他按钮去除选中
     * 3.其他按钮全部取消选中时，恢复选中全部按钮
     */
    protected void handleFromTypeChangeEvent(String name, boolean propValue) {
        // propValue is the already-flipped flag from getInvertSelectdValue; only the style is
        // updated here.
        this.updateBtnSelectedStyle(name, propValue);

        // Turning "all" on clears sources 1 to 5; turning a specific source on switches "all" off.
        if ((BUTTONFROMTYPEPREFIX + 0).equals(name)) {
            if (propValue) {
                clearFromTypeFilter();
            }
        } else {
            if (propValue) {
                resetFromTypeFilterSwitch(false);
            }
        }

        // After a source is turned off and none of 1 to 5 remain selected, "all" is switched back
        // on so the filter is never empty by choice.
        if (!propValue && this.needResetFromTypeFilterSwitch()) {
            //处理全部按钮样式
            this.resetFromTypeFilterSwitch(true);
        }
    }


    protected void handlePlanfinishdateChangeEvent(String name, boolean propValue) {

        // Applies the style for the already-flipped flag.
        this.updateBtnSelectedStyle(name, propValue);

        //选中时清除其他计划完成日期按钮和日期范围
        if (propValue) {
            // Clears every other quick-range button, then empties both date fields inside
            // beginInit and endInit, so the chosen quick range is the only active plan-finish-date
            // condition.
            this.clearOtherPlanfinishdateFilter(name);
            this.getModel().beginInit();
            this.getModel().setValue(DATERANGEPREFIX + "startdate", null);
            this.getModel().setValue(DATERANGEPREFIX + "enddate", null);
            this.getModel().endInit();
            this.getView().updateView();
        }

        // Checks buttons 1 to 4 only. When none remain selected after a deselect, "all" is
        // reselected in both cache and style.
        if (!propValue && this.needResetPlanfinishdateFilterSwitch()) {
            this.getPageCache().put(BUTTONPLANFINISHDATEPREFIX + 0, "true");
            this.updateBtnSelectedStyle(BUTTONPLANFINISHDATEPREFIX + 0, true);
        }
    }

    /**
     * 根据日期范围控件的值更新计划完成日期按钮的选中状态
     */
    protected void updatePlanEndRangeFilter() {
        // Runs at the start of every refresh, so the date fields override the buttons before
        // filters are built.
        Object start = this.getModel().getValue(DATERANGEPREFIX + "startdate");
        Object end = this.getModel().getValue(DATERANGEPREFIX + "enddate");
        //如果有一个时间不为空，将 全部、本周、下周、本月、下月 按钮取消选中
        if (start != null || end != null) {
            PLAN_FINISHDATE_LIST.forEach(d -> {
                this.setPageCache(d, "false");
                this.updateBtnSelectedStyle(d, false);
            });

        }

        //如果有一个时间为空，且没有选中的按钮，则需要将全部按钮选中
        if (start == null || end == null) {
            // Example: both dates empty and no button flag "true", so "all" is turned on and no
            // plan-end condition is applied.
            Optional<String> first = PLAN_FINISHDATE_LIST.stream().filter(d -> "true".equals(this.getPageCache().get(d))).findFirst();
            if (!first.isPresent()) {
                //没有选中的按钮，需要将全部按钮更新为true
                this.setPageCache(BUTTONPLANFINISHDATEPREFIX + 0, "true");
                this.updateBtnSelectedStyle(BUTTONPLANFINISHDATEPREFIX + 0, true);
            }
        }
    }

    protected void handleStatusChangeEvent(String name, boolean propValue) {


        // Applies the style for the already-flipped flag; the cache was updated in
        // getInvertSelectdValue.
        this.updateBtnSelectedStyle(name, propValue);

        //名称等于全部按钮
        if ((BUTTONSTATUSPREFIX + 0).equals(name)) {
            if (propValue) {
                clearStatusFilter();
            }
        } else {

            if (propValue) {
                resetStatusFilterSwitch(false);
            }
        }

        // When the last specific status is turned off, "all" is switched back on.
        if (!propValue && this.needResetStatusFilterSwitch()) {
            //处理全部按钮样式
            this.resetStatusFilterSwitch(true);
        }
    }


    protected boolean needResetFromTypeFilterSwitch() {
        // Returns true only when none of source buttons 1 to 5 has the flag "true".
        boolean f = true;
        for (int i = 1; i <= 5; i++) {
            String value = this.getPageCache().get(BUTTONFROMTYPEPREFIX + i);
            if ("true".equals(value)) {
                f = false;
            }
        }
        return f;
    }

    protected boolean needResetPlanfinishdateFilterSwitch() {
        // Checks buttons 1 to 4; the state of button 5 never affects the result.
        boolean f = true;
        for (int i = 1; i <= 4; i++) {
            String value = this.getPageCache().get(BUTTONPLANFINISHDATEPREFIX + i);
            if ("true".equals(value)) {
                f = false;
            }
        }
        return f;
    }


    protected boolean needResetStatusFilterSwitch() {
        // Returns true only when none of status buttons 1 to 6 has the flag "true".
        boolean f = true;
        for (int i = 1; i <= 6; i++) {
            String value = this.getPageCache().get(BUTTONSTATUSPREFIX + i);
            if ("true".equals(value)) {
                f = false;
            }
        }
        return f;
    }

    /**
     * 重置全部开关，控制缓存，修改样式取值样式条件，切换查询条件
     *
     * @param isOpen 是否开
     */
    protected void resetFromTypeFilterSwitch(boolean isOpen) {
        // Cache flag and style are always written together so the next query and the display
        // agree.
        this.getPageCache().put(BUTTONFROMTYPEPREFIX + 0, isOpen ? "true" : "false");
        this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + 0, isOpen);
    }

    /**
     * 重置全部开关，控制缓存，修改样式取值样式条件，切换查询条件
     *
     * @param isOpen 是否开
     */
    protected void resetStatusFilterSwitch(boolean isOpen) {
        // Same pairing of cache flag and style for the status "all" button.
        this.getPageCache().put(BUTTONSTATUSPREFIX + 0, isOpen ? "true" : "false");
        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 0, isOpen);
    }

    /**
     * 清除除全部按钮外的其他所有按钮状态，包括缓存值和显示样式
     */
    protected void clearFromTypeFilter() {
        // Called when source "all" is turned on; clears flags 1 to 5 first, then their styles.
        this.getPageCache().put(BUTTONFROMTYPEPREFIX + 1, "false");
        this.getPageCache().put(BUTTONFROMTYPEPREFIX + 2, "false");
        this.getPageCache().put(BUTTONFROMTYPEPREFIX + 3, "false");
        this.getPageCache().put(BUTTONFROMTYPEPREFIX + 4, "false");
        this.getPageCache().put(BUTTONFROMTYPEPREFIX + 5, "false");

        this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + 1, false);
        this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + 2, false);
        this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + 3, false);
        this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + 4, false);
        this.updateBtnSelectedStyle(BUTTONFROMTYPEPREFIX + 5, false);
    }

    /**
     * 清除除全部按钮外的其他所有按钮状态，包括缓存值和显示样式
     */
    protected void clearStatusFilter() {
        // Called when status "all" is turned on; clears flags 1 to 6 first, then their styles.
        this.getPageCache().put(BUTTONSTATUSPREFIX + 1, "false");
        this.getPageCache().put(BUTTONSTATUSPREFIX + 2, "false");
        this.getPageCache().put(BUTTONSTATUSPREFIX + 3, "false");
        this.getPageCache().put(BUTTONSTATUSPREFIX + 4, "false");
        this.getPageCache().put(BUTTONSTATUSPREFIX + 5, "false");
        this.getPageCache().put(BUTTONSTATUSPREFIX + 6, "false");

        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 1, false);
        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 2, false);
        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 3, false);
        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 4, false);
        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 5, false);
        this.updateBtnSelectedStyle(BUTTONSTATUSPREFIX + 6, false);
    }
}
