/*
 * Builds a side-by-side comparison of one base plan version against up to four other versions of a
 * project's plan. The result is a task tree with start date, end date and absolute duration
 * columns for each version. The user picks a project and plan type, then a base version and
 * compare versions through list pickers opened in click. closedCallBack stores the picks as
 * version text plus JSON id data in model fields, and propertyChanged clears those picks whenever
 * project or plan type changes. The search operation checks the picks, relabels and shows the
 * columns, merges every version's tasks by source task into one JSON record each, fills the tree
 * grid and colours each compare cell against the base column.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * 项目计划对比分析视图(列表)插件
 */
public class PlanCompareAnalysisListPlugin extends AbstractPlacsFormPlugin implements ClickListener {
    private static final String KEY_PROJECT = "project";
    private static final String KEY_PLANTYPE = "plantype";
    private static final String KEY_BASEVERSIONID = "baseversionid";
    /**
     * Holds the base version as text formatted "0.0", while baseversionid holds a JSON object with
     * "id" and "version" that doSearch and click parse back.
     */
    private static final String KEY_BASEVERSION = "baseversion";
    /**
     * Holds a JSON array text of {"id","version"} objects, one per chosen compare plan, in the
     * same order as the comma list in compareversions.
     */
    private static final String KEY_COMPAREVERSIONSIDLIST = "compareversionsidlist";
    private static final String KEY_COMPAREVERSIONS = "compareversions";
    private static final String KEY_BASEVERSIONCALLBACK = "baseversioncallback";
    private static final String KEY_COMPAREVERSIONSCALLBACK = "compareversionscallback";
    private static final String KEY_TREEENTRYENTITY = "treeentryentity";
    private static final String KEY_SEARCH = "search";
    private static final String KEY_ID = "id";
    private static final String KEY_VERSION = "version";
    private static final String KEY_SEQ = "seq";
    private static final String KEY_TASKID = "taskid";
    private static final String KEY_SOURCETASKID = "sourcetaskid";
    private static final String KEY_PARENT = "parent";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_TASK = "task";
    private static final String KEY_TASKNAME = "taskname";
    private static final String KEY_TASKCONTROLLEVEL = "taskcontrollevel";
    private static final String KEY_TASKTYPE = "tasktype";
    private static final String KEY_RESPONSIBLEPERSON = "responsibleperson";
    private static final String KEY_STARTTIME = "planstarttime";
    private static final String KEY_ENDTIME = "planendtime";
    private static final String KEY_ABSDURATION = "absoluteduration";
    private static final String KEY_SPECIALTASK = "specialtask";
    /**
     * Formats every version's start and end dates as yyyy-MM-dd strings before they are stored in
     * the task JSON and written to the grid.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Prefixed to each version number in column headers, so version "2.0" becomes header "V2.0".
     */
    private static String KEY_VERSION_PREFIX = "V";//版本号前缀
    private static final String CODE_QUERYCLICK = "queryclick";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two text fields act as buttons; clicking them runs click, which opens the matching
        // plan picker.
        this.addClickListeners("baseversion");
        this.addClickListeners("compareversions");
    }
    /**
     * 按钮事件监听
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The operation key decides between running the comparison and toggling the
        // query-condition panel label.
        String operateKey = operate.getOperateKey();//获取按钮标识
        if (KEY_SEARCH.equals(operateKey)) {//查询按钮
            doSearch(args);
        } else if (CODE_QUERYCLICK.equals(operateKey)) {//展开或收起查询条件
            // textfield stores the toggle state as the string "true" or "false"; any value other
            // than "false", including null, takes the else branch.
            String textField = (String) this.getModel().getValue("textfield");
            Label label = this.getControl("labelap");
            // When the state is "false", the label switches to "expand query conditions" and the
            // state flips to "true"; otherwise it switches to "collapse query conditions" and the
            // state flips to "false".
            if (StringUtils.equals(textField, "false")){
                label.setText(ResManager.loadKDString("展开查询条件","PlanCompareAnalysisListPlugin_1", "pccs-placs-formplugin" ));
                this.getModel().setValue("textfield", "true");
            }else {
                label.setText(ResManager.loadKDString("收起查询条件","PlanCompareAnalysisListPlugin_0", "pccs-placs-formplugin"));
                this.getModel().setValue("textfield", "false");
            }
        }
    }
    /**
     * 查询计划对比数据
     *
     * @param args
     */
    private void doSearch(BeforeDoOperationEventArgs args) {
        //1、检查项目
        DynamicObject project = (DynamicObject) this.getModel().getValue(KEY_PROJECT);//项目
        // Each check below shows a tip for 2000 ms and cancels the operation, so no columns change
        // and no data loads until project, plan type, base version and compare versions are all
        // set.
        if (project == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "PlanCompareAnalysisListPlugin_10", "pccs-placs-formplugin"), 2000);
            args.setCancel(true);
            return;
        }
        //2、检查计划类型
        Object planTypePk = this.getModel().getValue(KEY_PLANTYPE);//计划类型
        if (planTypePk == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择计划类型。。", "PlanCompareAnalysisListPlugin_16", "pccs-placs-formplugin"), 2000);
            args.setCancel(true);
            return;
        }
        //3、检查基准版本
        String baseVersion = (String) this.getModel().getValue(KEY_BASEVERSION);//计划基准版本
        if (baseVersion == null || "".equals(baseVersion)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择计划基准版本。", "PlanCompareAnalysisListPlugin_12", "pccs-placs-formplugin"), 2000);
            args.setCancel(true);
            return;
        } else {
            //获取基准版本ID
            JSONObject baseVersionObj = JSONObject.parseObject(this.getModel().getValue(KEY_BASEVERSIONID).toString());
            //4、检查对比版本
            String compareVersions = (String) this.getModel().getValue(KEY_COMPAREVERSIONS);//计划对比版本
            if (compareVersions == null || "".equals(compareVersions)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择计划对比版本。", "PlanCompareAnalysisListPlugin_13", "pccs-placs-formplugin"), 2000);
                args.setCancel(true);
                return;
            } else {
                //获取对比版本ID，后续使用
                JSONArray compareVersionObjList = JSONArray.parseArray(this.getModel().getValue(KEY_COMPAREVERSIONSIDLIST).toString());
                //动态设置列项
                configColumnName();
                hideColumn();
                showColumn();
                JSONObject data = this.getTaskData(baseVersionObj, compareVersionObjList);
                // On null or empty data the method returns before the grid's rows are deleted, so
                // rows from an earlier search stay in place.
                if (data == null || data.isEmpty()) {
                    return;
                }
                JSONArray taskArray = data.getJSONArray(KEY_TASK);
                //按任务序号排序
                taskArray.sort(Comparator.comparing(obj -> ((JSONObject) obj).getInteger(KEY_SEQ)));
                // These ids are the taskid of whichever task first created each merged record; the
                // parent values are matched against them.
                List<String> allTaskIds = taskArray.stream().map(obj -> ((JSONObject) obj).getString(KEY_TASKID)).collect(Collectors.toList());
                TreeEntryGrid treeGrid = this.getView().getControl(KEY_TREEENTRYENTITY);
                IDataModel model = treeGrid.getModel();
                model.deleteEntryData(KEY_TREEENTRYENTITY);
                JSONArray commonArray = new JSONArray();
                JSONArray rootArray = new JSONArray();
                for (Object obj : taskArray) {
                    JSONObject task = (JSONObject) obj;
                    commonArray.add(task);
                    // A task is a root when its parent id is null or names no task in this result,
                    // so orphaned subtrees still appear at the top level.
                    if (!allTaskIds.contains(task.getString(KEY_PARENT))) {
                        rootArray.add(task);
                    }
                }
                // Starts at row index 0 with isRoot true, so top-level tasks are appended and
                // their descendants are inserted beneath them recursively.
                this.fillTreeList(model, rootArray, commonArray, true, 0);
                // Colouring runs after all rows exist, because it reads the filled date and
                // duration values back from the entry rows.
                initStyleTreeEntity(treeGrid);
            }
        }
    }
    /**
     * 获取计划对比数据
     *
     * @param basePlanObj        基准计划对象
     * @param comparePlanObjList 对比计划数组
     * @return
     */
    private JSONObject getTaskData(JSONObject basePlanObj, JSONArray comparePlanObjList) {
        // Returns null on missing input, a missing base plan, or a base plan without task entries;
        // doSearch treats null as "nothing to show".
        if (null == basePlanObj || comparePlanObjList == null) {
            return null;
        }
        JSONObject data = new JSONObject();
        // Keyed by source task id, or by the task's own id when it has no source, so the same
        // logical task from different versions merges into one record.
        Map<Object, JSONObject> tasksMap = new HashMap<>(16);
        //1、加载基准计划
        DynamicObject basePlan = BusinessDataServiceHelper.loadSingle(basePlanObj.get(KEY_ID), MetaDataUtil.getDT(this.getAppId(), "masterplan"));
        if (basePlan == null) {
            return null;
        }
        //2、取出基准计划下的任务集合
        DynamicObjectCollection baseVersionEntries = basePlan.getDynamicObjectCollection("taskentity");
        if (baseVersionEntries == null || baseVersionEntries.isEmpty()) {
            return null;
        }
        //3、计划任务集合
        DynamicObject[] baseTasks = this.getTasksByEntry(baseVersionEntries);
        // Base tasks fill column "1"; the isSpecial flag is false for all of them.
        for (DynamicObject task : baseTasks) {
            //将任务集合转换为特定结构
            tasksMap = this.getNewArrayByTask(tasksMap, task, false, BigDecimal.ONE.toString());
        }
        //4、加载对比计划
        Set<Object> comparePlanIds = new LinkedHashSet<>(16);
        for (int j = 0; j < comparePlanObjList.size(); j++) {
            JSONObject plan = comparePlanObjList.getJSONObject(j);
            if (plan != null) {
                comparePlanIds.add(plan.get(KEY_ID));
            }
        }
        // Compare plans are loaded from the masterplan entity with the collected ids; the order of
        // the returned array decides which column each plan gets.
        DynamicObject[] compareVersions = BusinessDataServiceHelper.load(comparePlanIds.toArray(), MetaDataUtil.getDT(this.getAppId(), "masterplan"));
        // Column "1" is the base version, so compare plans take columns "2", "3" and so on; with
        // four picks the last is "5", matching the five column groups.
        int i = 2;

        //5、针对对比方案计划展开循环
        for (DynamicObject compareVersion : compareVersions) {
            //获取列索引
            String columnIndex = String.valueOf(i);
            // Incremented once per compare plan, so a plan's column index stays the same for all
            // its tasks.
            i++;
            //获取计划任务数据
            DynamicObjectCollection compareVersionEntries = compareVersion.getDynamicObjectCollection("taskentity");
            //获取任务集合
            DynamicObject[] compareTasks = this.getTasksByEntry(compareVersionEntries);
            //开始比较
            for (DynamicObject baseTask : baseTasks) {
                // Each base task is paired with every compare task, so getNewArrayByTask runs once
                // per pair and rewrites a compare task's dates under the same column each time.
                // The flag chosen here is stored only when that call creates a new record; for a
                // key already in the map it is ignored.
                for (DynamicObject compareTask : compareTasks) {
                    DynamicObject baseSourceTask = baseTask.getDynamicObject("sourcetask");
                    // A base task with no source is matched by its own id, for example base task
                    // 100 against compare task 100.
                    if (baseSourceTask == null) {
                        if (baseTask.getPkValue().equals(compareTask.getPkValue())) {
                            //未改动
                            tasksMap = this.getNewArrayByTask(tasksMap, compareTask, false, columnIndex);
                        } else {
                            //改动了（改动标识列为true）
                            tasksMap = this.getNewArrayByTask(tasksMap, compareTask, true, columnIndex);
                        }
                    } else {
                        DynamicObject compareSourceTask = compareTask.getDynamicObject("sourcetask");
                        if (compareSourceTask == null) {
                            // The base task has a source but the compare task does not, so the
                            // compare task's own id is checked against the base task's source id.
                            if (baseSourceTask.getPkValue().equals(compareTask.getPkValue())) {
                                tasksMap = this.getNewArrayByTask(tasksMap, compareTask, false, columnIndex);
                            } else {
                                tasksMap = this.getNewArrayByTask(tasksMap, compareTask, true, columnIndex);
                            }
                        } else {
                            // Both tasks have sources, so they count as the same task when those
                            // source ids are equal.
                            if (baseSourceTask.getPkValue().equals(compareSourceTask.getPkValue())) {
                                tasksMap = this.getNewArrayByTask(tasksMap, compareTask, false, columnIndex);
                            } else {
                                tasksMap = this.getNewArrayByTask(tasksMap, compareTask, true, columnIndex);
                            }
                        }
                    }

                }
            }
        }

        JSONArray taskArray = new JSONArray();
        // HashMap order is not the task order; doSearch sorts the array by seq afterwards.
        for (Map.Entry<Object, JSONObject> task : tasksMap.entrySet()) {
            taskArray.add(task.getValue());
        }
        data.put(KEY_TASK, taskArray);
        return data;
    }

    /**
     * 将计划中的任务转为下列json对象：
     * {"seq":1,"taskid":"200111","specialtask":false,"sourcetaskid":"200111","parent":null,"level":1,
     * "taskname":"系统构思","taskcontrollevel":"40","tasktype":"工作","responsibleperson":"...",
     * "planendtime":{"1":"2020-11-01","2":"2020-11-02","3":"2020-11-02","4":"2020-11-02"},
     * "planstarttime":{"1":"2020-11-01","2":"2020-11-02","3":"2020-11-02","4":"2020-11-02"},
     * "absoluteduration":{"1":1,"2":2}
     * }
     *
     * @param tasksMap    任务集合对象
     * @param task        当前任务
     * @param isSpecial   当前任务是否为特殊任务（非被比较任务被修改）
     * @param columnIndex 当前列索引
     * @return
     */
    private Map<Object, JSONObject> getNewArrayByTask(Map<Object, JSONObject> tasksMap, DynamicObject task, boolean isSpecial, String columnIndex) {
        // Merges one task into tasksMap and returns the same map instance. For example, base task
        // 100 with no source creates key 100 with column "1". A compare-version task 200 whose
        // sourcetask is 100 then adds column "2" to that record.
        Object taskId = task.getPkValue();
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        //判断任务是否来源于更改任务，这里针对相关递推获取同一个来源任务
        Object sourceTaskId = null;
        if (sourceTask != null) {
            sourceTaskId = sourceTask.getPkValue();
        } else {
            sourceTaskId = taskId;
        }

        JSONObject taskJson = null;
        boolean isExist = false;
        // A null record value counts as missing, so a new record would replace it.
        if (tasksMap.get(sourceTaskId) != null) {
            taskJson = tasksMap.get(sourceTaskId);
            isExist = true;
        }
        // Descriptive fields (seq, taskid, parent, level, name, control level, type, person,
        // special flag) come only from the first task seen for a key. Later versions add date and
        // duration values only.
        if (!isExist) {
            taskJson = new JSONObject();
            taskJson.put(KEY_SEQ, task.getInt("taskseq"));
            taskJson.put(KEY_TASKID, taskId.toString());
            taskJson.put(KEY_SPECIALTASK, isSpecial);
            taskJson.put(KEY_SOURCETASKID, sourceTaskId.toString());
            DynamicObject parent = task.getDynamicObject("parent");
            taskJson.put(KEY_PARENT, parent == null ? null : parent.getPkValue().toString());
            taskJson.put(KEY_LEVEL, task.getInt("level"));
            taskJson.put(KEY_TASKNAME, task.getString("name"));
            DynamicObject ctrllevel = task.getDynamicObject("controllevel");
            taskJson.put(KEY_TASKCONTROLLEVEL, ctrllevel == null ? null : ctrllevel.getPkValue().toString());
            DynamicObject tasktype = task.getDynamicObject("tasktype");
            // Type and responsible person names use the zh_CN value of the localized name, not the
            // current user's locale.
            taskJson.put(KEY_TASKTYPE, tasktype == null ? null : tasktype.getLocaleString("name").getLocaleValue_zh_CN());
            DynamicObject responsibleperson = task.getDynamicObject("responsibleperson");
            taskJson.put(KEY_RESPONSIBLEPERSON, responsibleperson == null ? null : responsibleperson.getLocaleString("name").getLocaleValue_zh_CN());
        }


        // The per-column maps are created lazily and keyed by column index string, for example
        // {"1":"2020-11-01","2":"2020-11-02"}.
        JSONObject planstarttime = taskJson.getJSONObject("planstarttime");
        if (planstarttime == null) {
            planstarttime = new JSONObject();
        }
        Date startDate = task.getDate("planstarttime");
        // A missing date is stored as an explicit null, so the column key still exists and
        // fillTreeList writes null into that cell.
        planstarttime.put(columnIndex, startDate == null ? null : sdf.format(startDate));
        taskJson.put(KEY_STARTTIME, planstarttime);


        JSONObject planendtime = taskJson.getJSONObject("planendtime");
        if (planendtime == null) {
            planendtime = new JSONObject();
        }
        Date endDate = task.getDate("planendtime");
        planendtime.put(columnIndex, endDate == null ? null : sdf.format(endDate));
        taskJson.put(KEY_ENDTIME, planendtime);

        JSONObject absoluteduration = taskJson.getJSONObject("absoluteduration");
        if (absoluteduration == null) {
            absoluteduration = new JSONObject();
        }
        // Duration is kept as the raw BigDecimal, not formatted, and may be null.
        absoluteduration.put(columnIndex, task.getBigDecimal("absoluteduration"));
        taskJson.put(KEY_ABSDURATION, absoluteduration);
        // Writing back under sourceTaskId ensures a newly created record is added; for an existing
        // one it re-puts the same object.
        tasksMap.put(sourceTaskId, taskJson);
        return tasksMap;
    }

    /**
     * 获取计划中的任务
     *
     * @param entries 分录
     * @return
     */
    private DynamicObject[] getTasksByEntry(DynamicObjectCollection entries) {
        // An empty collection gives an empty id array and so an empty load result; an entry id
        // that is not numeric throws NumberFormatException.
        Object[] pks = new Object[entries.size()];
        for (int i = 0; i < pks.length; i++) {
            DynamicObject entry = entries.get(i);
            String id = entry.getString("id");
            pks[i] = Long.parseLong(id);
        }
        // Loads the full task entities for the entry ids, because the entries alone do not carry
        // the fields read in getNewArrayByTask.
        return BusinessDataServiceHelper.load(pks, MetaDataUtil.getDT(this.getAppId(), "task"));
    }
    /**
     * 构造树节点
     *
     * @param model           模型对象
     * @param sameLevelTaskArray 同级别任务数组
     * @param allTaskArray 所有任务数组
     * @param isRoot          是否为根节点
     * @param rowIndex        当前行索引
     */
    private void fillTreeList(IDataModel model, JSONArray sameLevelTaskArray, JSONArray allTaskArray, boolean isRoot, int rowIndex) {
        if (sameLevelTaskArray != null && !sameLevelTaskArray.isEmpty()) {
            for (Object taskObj : sameLevelTaskArray) {
                JSONObject task = (JSONObject) taskObj;
                int rIndex = 0;
                //如果为根节点
                if (isRoot) {
                    // Root tasks are appended at the end of the entry, while children are inserted
                    // at the parent's row index through insertEntryRow to place them under that
                    // parent.
                    rIndex = model.createNewEntryRow(KEY_TREEENTRYENTITY);
                } else {
                    rIndex = model.insertEntryRow(KEY_TREEENTRYENTITY, rowIndex);
                }
                TreeEntryGrid grid = getView().getControl(KEY_TREEENTRYENTITY);
                // Keeps the tree expanded and refreshes the grid cache after each new row, so
                // later inserts see the current row layout.
                grid.setCollapse(false);
                grid.getModel().updateCache();
                // The task field receives the task id string of the record's first task.
                model.setValue(KEY_TASK, task.get(KEY_TASKID), rIndex);
                //设置计划开始时间
                JSONObject startTime = task.getJSONObject(KEY_STARTTIME);
                if (startTime != null && !startTime.isEmpty()) {
                    for (String key : startTime.keySet()) {
                        // Field keys are built from the prefix plus the column index, for example
                        // planstarttime plus "3" gives planstarttime3, so each version's value
                        // lands in its own column group.
                        model.setValue(KEY_STARTTIME + key, startTime.get(key), rIndex);
                    }
                }
                //设置计划结束时间
                JSONObject endTime = task.getJSONObject(KEY_ENDTIME);
                if (endTime != null && !endTime.isEmpty()) {
                    //遍历列
                    for (String key : endTime.keySet()) {
                        model.setValue(KEY_ENDTIME + key, endTime.get(key), rIndex);
                    }
                }
                //绝对工期
                JSONObject absoluteduration = task.getJSONObject(KEY_ABSDURATION);
                if (absoluteduration != null && !absoluteduration.isEmpty()) {
                    //遍历列
                    for (String key : absoluteduration.keySet()) {
                        model.setValue(KEY_ABSDURATION + key, absoluteduration.get(key), rIndex);
                    }
                }
                JSONArray sons = new JSONArray();
                // Children are found by scanning all tasks for a matching parent id, so each row
                // costs a full pass over the task list.
                for (Object allTaskObj : allTaskArray) {
                    JSONObject allTask = (JSONObject) allTaskObj;
                    if (task.getString(KEY_TASKID).equals(allTask.getString(KEY_PARENT))) {
                        sons.add(allTask);
                    }
                }
                if (sons != null && !sons.isEmpty()) {
                    // Recurses with the new row's index as the insert position, so a subtree is
                    // placed beneath its parent before the next sibling is handled.
                    this.fillTreeList(model, sons, allTaskArray, false, rIndex);
                }
            }
        }
    }
    /**
     * 显示列
     */
    private void showColumn() {
        getView().setVisible(true, KEY_TREEENTRYENTITY);
        // The compare version text is a comma list written by closedCallBack; doSearch has already
        // checked that it is not empty.
        String compareVersions = String.valueOf(getModel().getValue(KEY_COMPAREVERSIONS));
        String[] versionArray = compareVersions.split(",");
        //显示基准版本及各对比版本的列
        for (int i = 1; i <= versionArray.length + 1; i++) {
            this.getView().setVisible(true, KEY_STARTTIME + i);
            this.getView().setVisible(true, KEY_ENDTIME + i);
            this.getView().setVisible(true, KEY_ABSDURATION + i);
        }
        this.getView().setVisible(true, KEY_TASK);
        this.getView().setVisible(true, KEY_TASKNAME);
        this.getView().setVisible(true, KEY_TASKCONTROLLEVEL);
        this.getView().setVisible(true, KEY_TASKTYPE);
        this.getView().setVisible(true, KEY_RESPONSIBLEPERSON);
    }

    /**
     * 隐藏列
     */
    private void hideColumn() {
        //隐藏全部5组版本列
        for (int i = 1; i <= 5; i++) {
            this.getView().setVisible(false, KEY_STARTTIME + i);
            this.getView().setVisible(false, KEY_ENDTIME + i);
            this.getView().setVisible(false, KEY_ABSDURATION + i);
        }
        this.getView().setVisible(false, KEY_TASK);
        this.getView().setVisible(false, KEY_TASKNAME);
        this.getView().setVisible(false, KEY_TASKCONTROLLEVEL);
        this.getView().setVisible(false, KEY_TASKTYPE);
        this.getView().setVisible(false, KEY_RESPONSIBLEPERSON);
        this.getView().setVisible(false, KEY_TREEENTRYENTITY);
    }
    /**
     * 构造表头，基准版本及各对比版本均加前缀V，不足4个对比版本时补UNNAMED
     *
     * @return List<Object>
     */
    private List<Object> getTableTitle() {
        List<Object> titles = new ArrayList<>();
        // The first title is the base version, so index 0 labels column group 1.
        Object baseVersion = KEY_VERSION_PREFIX + this.getModel().getValue(KEY_BASEVERSION);
        titles.add(baseVersion);
        String compareVersions = String.valueOf(getModel().getValue(KEY_COMPAREVERSIONS));
        String[] versionArray = compareVersions.split(",");
        // Always returns five titles. For base "2.0" and compare "1.0,3.0" the list is V2.0, V1.0,
        // V3.0, UNNAMED, UNNAMED.
        for (int i = 0; i < 4; i++) {
            if (i < versionArray.length) {
                titles.add(KEY_VERSION_PREFIX + versionArray[i]);
            } else {
                titles.add("UNNAMED");
            }
        }
        return titles;
    }
    /**
     * 配置列表头
     */
    private void configColumnName() {
        TreeEntryGrid treeGrid = this.getView().getControl(KEY_TREEENTRYENTITY);
        List<FieldEdit> fieldEdits = treeGrid.getFieldEdits();
        for (int i = 0; i < 5; i++) {
            // Takes the grid fields by position: positions 5 to 9 are taken as start times, 10 to
            // 14 as end times and 15 to 19 as durations for groups 1 to 5. Reordering the grid's
            // fields would relabel the wrong columns.
            FieldEdit planstarttime = fieldEdits.get(5 + i);
            FieldEdit planendtime = fieldEdits.get(10 + i);
            FieldEdit absoluteduration = fieldEdits.get(15 + i);
            // getTableTitle is rebuilt on each pass and only element i is used; the same header
            // goes on all three fields of that version group.
            LocaleString versionStr = new LocaleString("zh_CN", getTableTitle().get(i));
            treeGrid.setColumnProperty(planstarttime.getFieldKey(), "header", versionStr);
            treeGrid.setColumnProperty(planendtime.getFieldKey(), "header", versionStr);
            treeGrid.setColumnProperty(absoluteduration.getFieldKey(), "header", versionStr);
        }
    }
    /**
     * 监听返回事件
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data is cast to a list-row collection, which is what both pickers opened in
        // click return.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData == null || returnData.isEmpty()){
            return;
        }
        // Five or more selected rows are rejected and nothing is stored; this check runs before
        // the action is identified, but the base picker is single-select.
        if (returnData.size() >= 5) {
            this.getView().showTipNotification(ResManager.loadKDString("最多支持勾选四个对比版本。", "PlanCompareAnalysisListPlugin_17", "pccs-placs-formplugin"), 2000);
            return;
        }

        Object planTypePk = this.getModel().getValue(KEY_PLANTYPE);//计划类型
        // The plan type's plantype value decides whether selections are loaded from the main plan
        // or the special plan entity.
        DynamicObject planType = BusinessDataServiceHelper.loadSingle(planTypePk, MetaDataUtil.getEntityId(this.getAppId(), "majortype"));
        Object planTypeEnum = planType.get("plantype");
        // Versions are formatted to one decimal place, for example 2 becomes "2.0", which matches
        // the text shown in the version fields and headers.
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        if (KEY_BASEVERSIONCALLBACK.equals(actionId)) {//如果是选择基准版本
            // The base picker is single-select, so only the first row is used.
            ListSelectedRow row = returnData.get(0);

            Object pk = row.getPrimaryKeyValue();
            DynamicObject plan = null;
            JSONObject planVersion = new JSONObject();
            //获取计划基准版本实体
            if (PlanTypeEnum.MAINPLAN.getValue().equals(planTypeEnum)) {//主计划
                plan = BusinessDataServiceHelper.loadSingle(pk, MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
                planVersion.put("id", plan.getPkValue());
                planVersion.put("version", decimalFormat.format(plan.get("version")));
                this.getModel().setValue(KEY_BASEVERSION, decimalFormat.format(plan.get("version")));
                this.getModel().setValue(KEY_BASEVERSIONID, planVersion);
            } else if (PlanTypeEnum.MAJORPLAN.getValue().equals(planTypeEnum)) {//专项计划
                plan = BusinessDataServiceHelper.loadSingle(pk, MetaDataUtil.getEntityId(this.getAppId(), "specialplan"));
                planVersion.put("id", plan.getPkValue());
                planVersion.put("version", decimalFormat.format(plan.get("version")));
                this.getModel().setValue(KEY_BASEVERSION, decimalFormat.format(plan.get("version")));
                this.getModel().setValue(KEY_BASEVERSIONID, planVersion.toString());
            }

            // Compare picks depend on the chosen base, so they are cleared whenever a new base is
            // stored.
            this.getModel().setValue(KEY_COMPAREVERSIONS, null);
            this.getModel().setValue(KEY_COMPAREVERSIONSIDLIST, null);
        } else if (KEY_COMPAREVERSIONSCALLBACK.equals(actionId)) {//如果是选择对比版本
            DynamicObject[] plans = null;//对比版本实体
            if (PlanTypeEnum.MAINPLAN.getValue().equals(planTypeEnum)) {//主计划
                // Loading from the plan entity gives each picked plan's version number for the
                // text list and the id JSON.
                plans = BusinessDataServiceHelper.load(returnData.getPrimaryKeyValues(), MetaDataUtil.getDT(this.getAppId(), "masterplan"));
            } else if (PlanTypeEnum.MAJORPLAN.getValue().equals(planTypeEnum)) {//专项计划
                plans = BusinessDataServiceHelper.load(returnData.getPrimaryKeyValues(), MetaDataUtil.getDT(this.getAppId(), "specialplan"));
            }
            JSONArray planVersions = new JSONArray();
            if (plans != null && plans.length > 0) {
                StringBuilder versions = new StringBuilder();
                for (int i = 0; i < plans.length; i++) {
                    DynamicObject plan = plans[i];
                    // Builds text such as "1.0,3.0" with no trailing comma; showColumn and
                    // getTableTitle split on these commas.
                    versions.append(decimalFormat.format(plan.get("version")));
                    if (i != plans.length - 1) {
                        versions.append(',');
                    }
                    JSONObject planVersion = new JSONObject();
                    planVersion.put("id", plan.getPkValue());
                    // Unlike the base id JSON, the version here is the raw value rather than the
                    // "0.0" formatted text.
                    planVersion.put("version", plan.get("version"));
                    planVersions.add(planVersion);

                }
                // Fields are written only when plans were loaded; a plan type that is neither main
                // nor special plan leaves both compare fields unchanged.
                this.getModel().setValue(KEY_COMPAREVERSIONS, versions);
                this.getModel().setValue(KEY_COMPAREVERSIONSIDLIST, planVersions.toString());
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the text fields registered in registerListener reach here, and the property name
        // tells which picker to open.
        TextEdit source = (TextEdit) evt.getSource();
        String key = source.getProperty().getName();
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");//获取项目
        if (project == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目","PlanCompareAnalysisListPlugin_2", "pccs-placs-formplugin"), 2000);//请选择项目
            return;
        }
        Object planTypePk = this.getModel().getValue(KEY_PLANTYPE);//获取计划类型
        Long planTypeId = 0L;
        // The plan type value is a string combo id converted to a Long for the filters below; it
        // stays 0 when blank, but the next check returns in that case.
        if (null != planTypePk && !"".equals(planTypePk.toString().trim())) {
            //封装计划类型ID
            planTypeId = Long.valueOf((String) planTypePk);
        }
        if (planTypePk == null || "".equals(planTypePk.toString().trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择计划类型。", "PlanCompareAnalysisListPlugin_11", "pccs-placs-formplugin"), 2000);//请选择计划类型。
            return;
        }

        if (KEY_BASEVERSION.equals(key)) {//选择基准版本
            //基准版本显示
            ListShowParameter listShowParameter = null;
            //弹框显示页面
            listShowParameter = ShowFormHelper.createShowListForm(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), false, 2);
            //计划过滤条件
            QFilter planFilters = new QFilter("project", "=", project.getPkValue());
            planFilters.and("majortype", "=", planTypeId);
            planFilters.and("billstatus", "=", StatusEnum.CHECKED.getValue());//已审核
            if (listShowParameter != null) {
                if (planFilters != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(planFilters);
                }
                CloseCallBack callback = new CloseCallBack(this, KEY_BASEVERSIONCALLBACK);
                listShowParameter.setCloseCallBack(callback);
                listShowParameter.setMultiSelect(false);//设置为单选
                // Newest versions appear first in both pickers.
                listShowParameter.getListFilterParameter().setOrderBy("version desc");//设置版本号降序排列
                listShowParameter.setCaption(ResManager.loadKDString("项目计划基准版本。", "PlanCompareAnalysisListPlugin_15", "pccs-placs-formplugin"));//项目计划基准版本。
                getView().showForm(listShowParameter);
            }
        } else if (KEY_COMPAREVERSIONS.equals(key)) {//选择对比版本
            //获取基准版本操作
            Object baseVersionId = this.getModel().getValue(KEY_BASEVERSIONID);
            if (baseVersionId == null || "".equals(baseVersionId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择计划基准版本。", "PlanCompareAnalysisListPlugin_12", "pccs-placs-formplugin"), 2000);//请选择计划基准版本。
                return;
            }
            //针对不同计划类型做过滤
            QFilter planFilters = null;
            ListShowParameter listShowParameter = null;
            // baseversionid holds JSON text from the base picker, so its "id" loads the base plan
            // to work out which plans share its source.
            JSONObject plans = JSONObject.parseObject(baseVersionId.toString());
            //获取基准版本
            DynamicObject baseVersion = BusinessDataServiceHelper.loadSingle(plans.get("id"), MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
            if(baseVersion == null){
                return;
            }
            listShowParameter = this.getMasterPlanF7ShowListForm();
            DynamicObject sourcePlan = baseVersion.getDynamicObject("sourceplan");
            // When the base plan has no source plan, the candidates are plans derived from the
            // base itself. Otherwise they are plans derived from the same source, plus the source
            // plan itself.
            if(sourcePlan == null) {
                planFilters = new QFilter("sourceplan", "=", baseVersion.getPkValue());
            }else {
                planFilters = new QFilter("sourceplan", "=", sourcePlan.getPkValue());
                planFilters.or("id","=",sourcePlan.getPkValue());
            }
            planFilters.and("majortype", "=", planTypeId);
            planFilters.and("billstatus", "=", StatusEnum.CHECKED.getValue());//已审核
            // The base version number itself is excluded, so the base cannot be picked again as a
            // compare version.
            planFilters.and("version","!=",baseVersion.getBigDecimal("version"));

            if (listShowParameter != null) {
                if (planFilters != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(planFilters);
                }
                CloseCallBack callback = new CloseCallBack(this, KEY_COMPAREVERSIONSCALLBACK);
                listShowParameter.setCloseCallBack(callback);
                // Multi-select is allowed here; closedCallBack rejects five or more picks.
                listShowParameter.setMultiSelect(true);//设置为多选
                listShowParameter.getListFilterParameter().setOrderBy("version desc");//设置版本号降序排列
                listShowParameter.setCaption(ResManager.loadKDString("项目计划对比版本","PlanCompareAnalysisListPlugin_7",  "pccs-placs-formplugin"));
                getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * 获取选择项目计划的列表页面
     *
     * @return
     */
    protected ListShowParameter getMasterPlanF7ShowListForm() {
        // Protected so a subclass can return a different list form for the compare picker.
        return ShowFormHelper.createShowListForm(MetaDataUtil.getEntityId(this.getAppId(), "masterplanf7"), false, 2);
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // All plan type records are loaded with only id, name and type fields to build the combo
        // list.
        DynamicObject[] plantypes = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id,plantypename,plantype", null);
        if (plantypes.length > 0) {
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject plantype : plantypes) {
                Object planTypeEnum = plantype.get("plantype");
                // Only main plan and special plan types are offered. The main plan type is
                // preselected; if several exist, the last one loaded wins.
                if (PlanTypeEnum.MAINPLAN.getValue().equals(planTypeEnum) || PlanTypeEnum.MAJORPLAN.getValue().equals(planTypeEnum)) {
                    ComboItem item = new ComboItem();
                    item.setId(plantype.getPkValue().toString());
                    item.setValue(plantype.getPkValue().toString());
                    item.setCaption(new LocaleString(plantype.getString("plantypename")));
                    items.add(item);
                    if (PlanTypeEnum.MAINPLAN.getValue().equals(planTypeEnum)) {
                        this.getModel().setValue("plantype", plantype.getPkValue());
                    }
                }

            }
            ComboEdit comboEdit = this.getControl("plantype");
            comboEdit.setComboItems(items);
        }
        // Version columns and the tree stay hidden until a search shows them.
        this.hideColumn();
    }
    /**
     * 后续处理
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The page cache flag makes the opening prefill run only once per page, not on every later
        // data bind.
        String beFirst = this.getPageCache().get("beFirst");
        if (beFirst == null || beFirst.equals("true")) {
            //参数：打开页面的计划ID及来源
            String planId = (String) this.getView().getFormShowParameter().getCustomParam("planId");
            Object sourceOpen = this.getView().getFormShowParameter().getCustomParam("source");
            // Prefill happens only when the page was opened from a master plan with a plan id,
            // making that plan the base version.
            if ("masterplan".equals(sourceOpen) && null != planId) {
                DynamicObject masterplan = BusinessDataServiceHelper.loadSingle(planId, MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
                this.getModel().setValue("project", masterplan.getDynamicObject("project"));
                DynamicObject planType = masterplan.getDynamicObject("majortype");
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                JSONObject planVersion = new JSONObject();
                // The base-version fields are written after project and plan type, because
                // propertyChanged clears them whenever either of those changes.
                this.getModel().setValue("plantype", planType.getPkValue());
                this.getView().updateView("plantype");
                planVersion.put("id", masterplan.getPkValue());
                planVersion.put("version", decimalFormat.format(masterplan.get("version")));
                this.getModel().setValue(KEY_BASEVERSION, decimalFormat.format(masterplan.get("version")));
                this.getModel().setValue(KEY_BASEVERSIONID, planVersion);
                this.getModel().setValue(KEY_COMPAREVERSIONS, null);
                this.getModel().setValue(KEY_COMPAREVERSIONSIDLIST, null);
                this.getView().updateView("project");
                this.getView().updateView(KEY_BASEVERSION);
                this.getView().updateView(KEY_BASEVERSIONID);
            }
            this.getPageCache().put("beFirst", "false");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the project or plan type makes earlier version picks invalid, so base and
        // compare values and their id data are all cleared.
        if ("project".equals(key)) {//项目
            this.getModel().setValue(KEY_BASEVERSION, null);
            this.getModel().setValue(KEY_BASEVERSIONID, null);
            this.getModel().setValue(KEY_COMPAREVERSIONS, null);
            this.getModel().setValue(KEY_COMPAREVERSIONSIDLIST, null);
        }
        if (KEY_PLANTYPE.equals(key)) {//计划类型
            this.getModel().setValue(KEY_BASEVERSION, null);
            this.getModel().setValue(KEY_BASEVERSIONID, null);
            this.getModel().setValue(KEY_COMPAREVERSIONS, null);
            this.getModel().setValue(KEY_COMPAREVERSIONSIDLIST, null);
        }
    }

    /**
     * Sends a one-cell style list per call, setting only the text colour of the given row and
     * field.
     */
    private void setCellTextColor(TreeEntryGrid grid, int rowIndex, String fieldKey, String color) {
        CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(rowIndex);
        statusStyle.setFieldKey(fieldKey);
        statusStyle.setForeColor(color);
        List<CellStyle> statusStyles = new ArrayList<>();
        statusStyles.add(statusStyle);
        grid.setCellStyle(statusStyles);
    }

    /**
     * Compares each compare column with base column 1 in every row. A later date or longer
     * duration is red, an earlier date or shorter duration is green, and an equal value is black.
     */
    private void initStyleTreeEntity(TreeEntryGrid grid) {
        if(grid == null){
            return;
        }
        List<Object> columns = this.getTableTitle();
        // The title list always has five entries, so column groups 2 to 5 are checked even when
        // fewer versions were chosen.
        int size = columns.size();

        IDataModel model = grid.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(KEY_TREEENTRYENTITY);

        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);

            // Adding BigDecimal.ONE to the prefix gives the base field key, for example
            // planstarttime1.
            Date start1 = row.getDate(KEY_STARTTIME + BigDecimal.ONE);
            for(int j = 2; j <= size;j++) {
                Date start2 = row.getDate(KEY_STARTTIME + j);
                // Cells where either date is empty keep their default colour.
                if(start1 != null && start2 != null) {
                    String color = "black";
                    if(start2.before(start1)) {
                        color = "green";
                    } else if(start2.after(start1)) {
                        color = "red";
                    }
                    setCellTextColor(grid, i, KEY_STARTTIME + j, color);
                }
            }

            Date end1 = row.getDate(KEY_ENDTIME + BigDecimal.ONE);
            for(int j = 2; j <= size;j++) {
                Date end2 = row.getDate(KEY_ENDTIME + j);
                if(end1 != null && end2 != null) {
                    String color = "black";
                    if(end2.before(end1)) {
                        color = "green";
                    } else if(end2.after(end1)) {
                        color = "red";
                    }
                    setCellTextColor(grid, i, KEY_ENDTIME + j, color);
                }
            }

            BigDecimal abs1 = row.getBigDecimal(KEY_ABSDURATION + BigDecimal.ONE);
            for (int j = 2; j <= size; j++) {
                BigDecimal abs2 = row.getBigDecimal(KEY_ABSDURATION + j);
                // Durations are coloured only when both are non-null and non-zero. For example,
                // base 10 and compare 12 give a difference of 2, so the cell turns red.
                if(abs1 != null && abs2 != null && abs1.compareTo(BigDecimal.ZERO) != 0 && abs2.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal dvalue = abs2.subtract(abs1);
                    String color = "black";
                    if(dvalue.compareTo(BigDecimal.ZERO) < 0) {
                        color = "green";
                    } else if(dvalue.compareTo(BigDecimal.ZERO) > 0) {
                        color = "red";
                    }
                    setCellTextColor(grid, i, KEY_ABSDURATION + j, color);
                }
            }
        }

    }

}
