/*
 * Backs a project-plan monitoring list whose main control is a tree grid of tasks for one selected
 * project. The filter panel is built in filterContainerInit and rebuilt in
 * filterContainerSearchClick: projects come from the organizations the user may view, and plan
 * types, control levels and task types are reloaded as enabled records. setFilter splits the
 * submitted filters into plan-level and task-level parts, collects task ids from published plans
 * and assigned tasks, checks each task in memory, and writes the visible ones as tree rows. After
 * binding, each row's depth is computed, stored in the page cache and used to show level labels
 * that expand the tree to a chosen depth. An export operation writes the rows to Excel. Shared
 * page-cache keys are PROJECT_ITEM_CACHE, "curSelectedProId", "beFirst" and "<taskId>@taskId".
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;
import kd.pccs.placs.common.utils.poi.POIHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsListPlugin;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;

/**
 * <p>项目计划监控-列表插件</p>
 */
public class ProPlanMonitorListPlugin extends AbstractPlacsListPlugin implements HyperLinkClickListener {
    /**
     * Used by doParse and setFilter to log the filters before and after they are rewritten.
     */
    private static final Log logger = LogFactory.getLog(ProPlanMonitorListPlugin.class);
    /**树形分录标识*/
    private static final String KEY_TREEENTRYENTITY = "taskentity";
    /**
     * Operation key that beforeDoOperation intercepts to run doExportExcel.
     */
    private static final String CODE_EXPORT = "export";
    /**
     * Page-cache key holding a JSON array of the project id strings from the last built project
     * combo. It is written on init and on search, and read by filterContainerBeforeF7Select to
     * restrict project F7 lookups.
     */
    public static final String PROJECT_ITEM_CACHE = "projectitem";

    /**
     * Property name under which the quick search filter arrives in taskFilterMap. Its value has
     * the form "field#text", which getQuickfilterValue splits.
     */
    public static final String QUICK_FILTER_PROPERTY = "1";

    protected Map<String, Integer> taskLevelMap = new HashMap<>();
    /**树形结构最大层级*/
    private static final int MAX_LEVEL = 6;
    /**树形结构单层tab空格个数*/
    private static final int TAB_SIZE = 1;

    /**树形结构层级字段前缀*/
    private static final String LEVEL = "level";

    /**
     * Export column keys, read by index in doExportExcel and passed with the header array to
     * POIHelper. Both arrays hold 15 entries, and position n of one must describe position n of
     * the other.
     */
    private static String[] COLUMNKEY = new String[]{"taskname","completionstatus","project","controllevelname","majortypename","tasktype","absoluteduration","percent","pretaskname","planstarttime","planendtime","responsiblepersonname","responsibledeptname","cooperationpersonsname","resultdoc"};

    /**
     * Localized column captions for the export, in the same order as COLUMNKEY (task name first,
     * submitted results last).
     */
    private String[] header=new String[]{ResManager.loadKDString("任务名称",
            "ProPlanMonitorListPlugin_0", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("状态",
            "ProPlanMonitorListPlugin_1", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("项目",
            "ProPlanMonitorListPlugin_2", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("管控级别",
            "ProPlanMonitorListPlugin_3", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("专业类型",
            "ProPlanMonitorListPlugin_4", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("任务类型",
            "ProPlanMonitorListPlugin_5", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("绝对工期",
            "ProPlanMonitorListPlugin_6", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("进度（%）",
            "ProPlanMonitorListPlugin_7", "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("前置任务",
            "ProPlanMonitorListPlugin_8", "pccs-placs-formplugin", new Object[0]),  ResManager.loadKDString("计划开始时间", "ProPlanMonitorListPlugin_9",
            "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("计划完成时间", "ProPlanMonitorListPlugin_10",
            "pccs-placs-formplugin", new Object[0]),
    ResManager.loadKDString("责任人", "ProPlanMonitorListPlugin_13",
    "pccs-placs-formplugin", new Object[0]), ResManager.loadKDString("责任部门", "ProPlanMonitorListPlugin_14",
    "pccs-placs-formplugin", new Object[0]),ResManager.loadKDString("协办人", "ProPlanMonitorListPlugin_15",
    "pccs-placs-formplugin", new Object[0]),ResManager.loadKDString("提交成果", "ProPlanMonitorListPlugin_16",
    "pccs-placs-formplugin", new Object[0])};

    /**
     * Workbook name passed to POIHelper.exportExcel.
     */
    private String getFileName() {
        return ResManager.loadKDString("项目计划监控", "ProPlanMonitorListPlugin_17",
                "pccs-placs-formplugin", new Object[0]);
    }

    /**
     * Sheet name passed to POIHelper.exportExcel.
     */
    private String getSheetName() {
        return ResManager.loadKDString("任务列表", "ProPlanMonitorListPlugin_18",
                "pccs-placs-formplugin", new Object[0]);
    }

    private String[] getHeader() {
        return header;
    }

    /**
     * Entity id of project records. getProjByOrgList uses it to query projects, and
     * buildPlanTypeComboItems uses it to load the chosen project. Subclasses can override it.
     */
    protected String getProjectFormId(){
        return "bd_project";
    }

    /**
     * Registers this plugin for hyperlink clicks on the task tree and for clicks on the level
     * labels. With MAX_LEVEL 6 and TAB_SIZE 1, that means labels level_1 through level_6.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid entryGrid = this.getView().getControl(KEY_TREEENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        levelLableAddListener(MAX_LEVEL, TAB_SIZE);
    }

    @Override
    public void afterBindData(EventObject e) {
        // After each data bind, task depths and level-label visibility are recomputed from the
        // rows now in the tree.
        super.afterBindData(e);
        hideLevelNum();
    }

    /**
     * 添加标签点击事件
     * @param maxLevel 树形结构最大层级
     * @param tabSize 树形结构单层tab空格个数
     */
    protected void levelLableAddListener(int maxLevel, int tabSize) {
        // Loops from 1 to maxLevel*tabSize, so the label keys match the keys built in hideLevelNum
        // (i + MAX_LEVEL*j). For example, a tabSize of 2 would also cover level_7 to level_12.
        for (int i = 1; i <= maxLevel * tabSize; i++) {
            Label level = this.getControl(LEVEL + "_" + i);
            level.addClickListener(this);
        }
    }

    /**
     * 迭代设置任务层级
     * @param map 设置对象
     * @param taskIds 任务id集合
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
        // Works by repeated passes over the id-to-parent-id map. Each entry is removed once its
        // depth is known, and the method calls itself until the map is empty. For example, with
        // A(pid 0), B(pid A) and C(pid B), A gets 1, then B gets 2, then C gets 3, possibly over
        // several passes depending on iteration order. The map passed in is consumed.
        if (null == map || map.size() == 0) {
            return;
        } else {
            Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
            // A live view of taskLevelMap's keys, so a parent resolved earlier in the same pass
            // already counts as resolved.
            Set<String> keys = taskLevelMap.keySet();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> next = iterator.next();
                // A parent id of 0 marks a root. fillTreeListByShowTask writes "0" as pid for
                // tasks without a parent.
                if (next.getValue() == 0L) {
                    taskLevelMap.put(next.getKey(), 1);
                    iterator.remove();
                    continue;
                }
                // The parent is a loaded row. The child can be placed only after the parent has a
                // depth, so until then it stays in the map for the next pass.
                if (taskIds.contains(String.valueOf(next.getValue()))) {
                    if (keys.contains(String.valueOf(next.getValue()))) {
                        Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
                        if (null != level) {
                            taskLevelMap.put(next.getKey(), level + 1);
                            iterator.remove();
                        }
                    }
                    continue;
                }
                // The parent id points to a task that is not among the rows, for example one
                // removed by the filters. Such a task is treated as a root at depth 1.
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
            }
            // Recurses on the entries left unresolved in this pass. An empty map ends the
            // recursion at the top of the method.
            setTaskLevel(map, taskIds);
        }
    }

    /**
     * 根据树形结构最大层级设置标签显隐
     */
    protected void hideLevelNum() {
        // The "advconap" panel is shown only when the tree has at least one row.
        DynamicObjectCollection taskEntries = getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        if (taskEntries.size() == 0) {
            this.getView().setVisible(false, "advconap");
        } else {
            this.getView().setVisible(true, "advconap");
        }
        int maxLevel = 0;
        // Builds a task id to parent id map from the rows. setTaskLevel uses it as its work list.
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject taskEnetity : taskEntries) {
            map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
        }
        // Copies the ids before setTaskLevel removes entries from the map, because the
        // parent-membership test needs the full set on every pass.
        Set<String> taskIds = new HashSet<>(map.keySet());
        // Clears depths left from an earlier bind so they cannot mix with the new rows.
        taskLevelMap.clear();
        setTaskLevel(map, taskIds);
        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
        // The deepest level present, or 0 when the tree is empty, which hides every level label.
        maxLevel = max.isPresent() ? max.get() : 0;
        taskLevelMap.entrySet().stream().forEach(entry -> {
            // Stores each depth in the page cache as "<taskId>@taskId", for example "1001@taskId"
            // to "2". click reads these entries back.
            this.getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue()));
        });
        // Shows labels up to the deepest level and hides the rest. For example, a max depth of 3
        // shows level_1 to level_3 and hides level_4 to level_6.
        for (int i = 1; i <= MAX_LEVEL; i++) {
            for (int j = 0; j < TAB_SIZE; j++) {
                if (maxLevel < i) {
                    this.getView().setVisible(false, LEVEL + "_" + (i + MAX_LEVEL * j));
                } else {
                    this.getView().setVisible(true, LEVEL + "_" + (i + MAX_LEVEL * j));
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Level label keys have the form "level_N", and N is the depth to expand to. For example,
        // clicking "level_3" opens the tree down to depth 3.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String levelColKey = "";
        String treeEntityKey = "";
        if (key.contains(LEVEL)) {
            int level = Integer.parseInt(key.split("_")[1]);
            // Selects the task tree grid and its "task" column only for N from 1 to MAX_LEVEL.
            if (level <= MAX_LEVEL && level > 0) {
                treeEntityKey = KEY_TREEENTRYENTITY;
                levelColKey = "task";
            }
            TreeEntryGrid treeEntryGrid = getView().getControl(treeEntityKey);
            // Restores taskLevelMap from the "<id>@taskId" entries written by hideLevelNum, so
            // expansion uses the depths computed at bind time.
            Map<String, String> all = getPageCache().getAll();
            all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId"))
                    .forEach(entry -> {
                        Integer integer = taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
                    });

            // TreeEntryGridHelper receives the grid, the column key, the target depth and the
            // id-to-depth map to expand the nodes.
            TreeEntryGridHelper.expandNodes(treeEntryGrid, levelColKey, level, taskLevelMap);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the export operation key triggers work here. The operation itself is not cancelled,
        // and other keys pass through unchanged.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (CODE_EXPORT.equals(operateKey)) {
            doExportExcel();
        }
    }

    private void doExportExcel() {
        // Exports the rows now in the tree, one JSON object per row keyed by COLUMNKEY. Names are
        // taken in the zh_CN locale. A missing reference, such as no control level or no
        // predecessor, gives a null cell.
        DynamicObjectCollection rowData = getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        if (!rowData.isEmpty()) {
            JSONArray data = new JSONArray();
            // Plan dates are written as yyyy-MM-dd, for example 2024-03-05, without a time part.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            for (DynamicObject row : rowData) {
                JSONObject obj = new JSONObject();
                DynamicObject task = row.getDynamicObject("task");
                obj.put(COLUMNKEY[0], task.getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[1], CompletionStatusEnum.getEnumByValue(task.get("completionstatus")).getName());
                putProjectNameToJson(obj, task);
                obj.put(COLUMNKEY[3], task.getDynamicObject("controllevel") == null ? null : task.getDynamicObject("controllevel").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[4], task.getDynamicObject("majortype") == null ? null : task.getDynamicObject("majortype").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[5], task.getDynamicObject("tasktype") == null ? null : task.getDynamicObject("tasktype").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[6], task.getInt("absoluteduration"));
                // Pads the progress percentage to two decimals, so 45.5 becomes 45.50.
                // BigDecimal.setScale without a rounding mode accepts only values that need no
                // rounding.
                obj.put(COLUMNKEY[7], task.getBigDecimal("percent").setScale(2));
                obj.put(COLUMNKEY[8], task.getDynamicObject("pretask") == null ? null : task.getDynamicObject("pretask").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[9], sdf.format(task.getDate("planstarttime")));
                obj.put(COLUMNKEY[10], sdf.format(task.get("planendtime")));
                obj.put(COLUMNKEY[11], task.getDynamicObject("responsibleperson") == null ? null : task.getDynamicObject("responsibleperson").getLocaleString("name").getLocaleValue_zh_CN());
                obj.put(COLUMNKEY[12], task.getDynamicObject("responsibledept") == null ? null : task.getDynamicObject("responsibledept").getLocaleString("name").getLocaleValue_zh_CN());
                DynamicObjectCollection cooPersons = task.getDynamicObjectCollection("multicooperationperson");
                // Joins the co-handlers' names with ";" and then removes the trailing separator.
                // Two people give "A;B", and no people gives an empty cell.
                StringBuilder cooPersonsStr = new StringBuilder();
                cooPersons.forEach(person -> cooPersonsStr.append(person.getDynamicObject("fbasedataid").getString("name")).append(";"));
                if (cooPersonsStr.length() > 0){
                    cooPersonsStr.deleteCharAt(cooPersonsStr.length() - 1);
                }
                obj.put(COLUMNKEY[13], cooPersonsStr);
                obj.put(COLUMNKEY[14], task.get("resultdoc"));
                data.add(obj);
            }
            // POIHelper builds the workbook from the header, the keys and the data and returns a
            // URL, which the view then downloads.
            String url = POIHelper.exportExcel(getFileName(), getSheetName(), getHeader(), COLUMNKEY, null, data);
            getView().download(url);
        } else {
            // An empty tree shows a tip and produces no file.
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "ProPlanMonitorListPlugin_21", "pccs-placs-formplugin", new Object[0]));
        }
    }

    /**
     * Fills the project column (COLUMNKEY index 2) with the project name, or null. Subclasses can
     * override this to change the project text.
     */
    protected void putProjectNameToJson(JSONObject obj, DynamicObject task){
        obj.put(COLUMNKEY[2], task.getDynamicObject("project") == null ? null : task.getDynamicObject("project").getLocaleString("name").getLocaleValue_zh_CN());
    }

    /**
     * Extension point called after the plan-type column is built in both filterContainerInit and
     * filterContainerSearchClick. It receives the filter grid and the current project id, which
     * may be null.
     */
    protected void doFilterBulding(FilterGridView filterGridView, String projectId){

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The row's "task" value is read before the field name is checked, and both branches need
        // it to be non-null.
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        Map<String,Object> paramMap=new HashMap(16);
        // 任务名称索引，点击任务名称，进入任务详情页面
        DynamicObject task = (DynamicObject) getModel().getValue("task", rowIndex);
        // Clicking the task name opens the task view form for the same app in a new main tab,
        // keyed by the task's primary key.
        if (StringUtils.equals("taskname",fieldName) && task != null){
            //获取报表form所在的appid
            paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            paramMap.put("pkId", String.valueOf(task.getPkValue()));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(getAppId());
            // 以新标签方式打开
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
        // 会议次数索引，点击会议次数，进入任务详情页面
        if ("meetassigncount".equals(fieldName)){
            if (task == null) {
                return;
            }
            if (task.getLong("meetassigncount") == 0L) {
                this.getView().showMessage(ResManager.loadKDStringExt("该任务无会议决议。",
                        "ProPlanMonitorListPlugin_22", "pccs-placs-formplugin", new Object[0]));
                return;
            }
            paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            paramMap.put("pkId", String.valueOf(task.getPkValue()));
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(paramMap);
            parameter.setAppId(getAppId());
            // 只能查看数据
            parameter.setStatus(OperationStatus.VIEW);
            // 打开标签
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("activedTab","meetresolution");
            this.getView().showForm(parameter);
        }
    }

    /**
     * custom
     * 初始化过滤界面
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Index positions are fixed by the form layout. In the common columns, 0 is the project, 2
        // the control level and 3 the task type. In the second filter grid view, item 1 is the
        // plan type.
        List<FilterColumn> list = args.getCommonFilterColumns();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // 第几个filtergriview
        FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);

        // 获取有权限的组织
        List<Long> orgList = PermServiceHelper.getAllPermOrgsByOperate("15",
                RequestContext.get().getUserId(), this.getAppId(), ((ListView) this.getView()).getBillFormId(), "view");

        // 0 项目
        CommonFilterColumn projectColumn = (CommonFilterColumn) list.get(0);
        List<ComboItem> proComboItems = null;
        String projectId = null;
        // 获取项目下拉数据
        proComboItems = buildProComboItems(orgList, RequestContext.get().getUserId());
        //缓存项目（用于之后业务事件过滤项目过滤项）
        List<String> proItemIds = proComboItems.stream().map(comboItem -> comboItem.getId()).collect(Collectors.toList());
        // Caches the offered project ids so that F7 lookups cannot reach projects outside this
        // list.
        this.getPageCache().put(PROJECT_ITEM_CACHE, JSON.toJSONString(proItemIds));

        projectColumn.setMustInput(true);
        // When projects exist, the first (newest) one becomes the default, and its id drives the
        // plan-type combo. Otherwise projectId stays null, so only main plan types are offered.
        if (proComboItems.size() >0){
            projectColumn.setComboItems(proComboItems);
            projectId = proComboItems.get(0).getValue();
            projectColumn.setDefaultValue(projectId);
        }else{
            setProjectColDefaultByInit(projectColumn, proComboItems);
        }
        // 跳转过来携带项目id
        if (this.getView().getFormShowParameter().getCustomParam("proId") != null){
            projectId = (String) this.getView().getFormShowParameter().getCustomParam("proId");
        }

        // 1 计划
        CommonFilterColumn planTypeCommonFilterColumn = (CommonFilterColumn) filterGridView.getItems().get(1);
        // Plan types depend on the project: with a project, main, major and assign-task types
        // filtered by project group; without one, main plan types only.
        List<ComboItem> planTypeComboItems = buildPlanTypeComboItems(projectId);
        planTypeCommonFilterColumn.setComboItems(planTypeComboItems);

        // custom add 对自定义字段进行过滤
        doFilterBulding(filterGridView, projectId);


        // 2 控制级别
        CommonFilterColumn controllevelColum = (CommonFilterColumn) list.get(2);
        // Keeps the control levels already configured on the column, drops blank values, and
        // reloads them so that only enabled levels remain, each with its primary key as id and
        // value.
        List<ComboItem> controllevelItems = controllevelColum.getComboItems();
        List<ComboItem> new_controllevelItems = new ArrayList<ComboItem>(10);
        List<String> levelIds = new ArrayList<String>(10);
        for(ComboItem comboItem:controllevelItems){
            levelIds.add(comboItem.getValue());
        }

        List<QFilter> levelFilters = new ArrayList<QFilter>(10);
        List<Long> levelIdList = levelIds.stream().filter(StringUtils::isNotBlank).map(id->Long.valueOf(id)).collect(Collectors.toList());

        QFilter levelIdFilter = new QFilter("id", QCP.in, levelIdList);
        levelFilters.add(levelIdFilter);
        QFilter levelEnableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        levelFilters.add(levelEnableFilter);

        DynamicObject[] levels = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "controllevel"),
                "id,name",
                levelFilters.toArray(new QFilter[levelFilters.size()]));
        for (DynamicObject level : levels) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(level.getPkValue()));
            item.setCaption(new LocaleString(level.getString("name")));
            item.setValue(String.valueOf(level.getPkValue()));
            new_controllevelItems.add(item);
        }
        controllevelColum.setComboItems(new_controllevelItems);


        // 3 类型
        CommonFilterColumn taskTypeColum = (CommonFilterColumn) list.get(3);
        // Task types are reloaded the same way, keeping enabled types that are either marked as
        // project tasks or numbered as the assign-task type, ordered by id descending.
        List<ComboItem> taskTypeItems = taskTypeColum.getComboItems();

        List<ComboItem> new_taskTypeItems = new ArrayList<ComboItem>(10);
        List<Long> typeIds = new ArrayList<Long>(10);
        for(ComboItem comboItem:taskTypeItems){
            if (StringUtils.isNotBlank(comboItem.getValue())){
                typeIds.add(Long.valueOf(comboItem.getValue()));
            }
        }

        List<QFilter> typeFilters = new ArrayList<QFilter>(10);
        QFilter typeIdFilter = new QFilter("id", QCP.in, typeIds.toArray());
        typeFilters.add(typeIdFilter);
        QFilter typeEnableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        typeFilters.add(typeEnableFilter);
        // 勾选了是否是项目下任务属性的类型，或者则类型编码为指派任务
        QFilter isProjectFilter = new QFilter("checkboxisprojecttask", QCP.equals, DefaultEnum.YES.getValue());
        // The OR is attached inside isProjectFilter, so the load applies id IN list AND enabled
        // AND (project-task flag OR assign-task number).
        isProjectFilter.or(new QFilter("number", QCP.equals, TaskTypeEnum.ASSIGNTASK.getValue()));
        typeFilters.add(isProjectFilter);

        DynamicObject[] taskTypes = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"),
                "id,name",
                typeFilters.toArray(new QFilter[typeFilters.size()]),"id desc");
        for (DynamicObject type : taskTypes) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(type.getPkValue()));
            item.setCaption(new LocaleString(type.getString("name")));
            item.setValue(String.valueOf(type.getPkValue()));
            new_taskTypeItems.add(item);
        }
        taskTypeColum.setComboItems(new_taskTypeItems);


        // 跳转该页面，传过来planTypeId , 设置filter控件值
        Object planTypeId= this.getView().getFormShowParameter().getCustomParam("planTypeId");
        // When a calling page passes both a plan type and a project, they become the defaults of
        // the two columns.
        Object proId= this.getView().getFormShowParameter().getCustomParam("proId");
        if(null!=planTypeId&&null!=proId){
            planTypeCommonFilterColumn.setDefaultValue(String.valueOf(planTypeId));
            projectColumn.setDefaultValue(String.valueOf(proId));
        }


        // The "project" custom parameter is applied only on the first init of the page, when the
        // cache has no "beFirst" entry or it is "true". The flag is then set to "false" so later
        // inits do not overwrite the user's choice.
        String beFirst = this.getPageCache().get("beFirst");
        if (beFirst == null || beFirst.equals("true")){
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            int proIndex = -1;
            List<Control> items = filterGridView.getItems();
            for (int i = 0; i < items.size(); i++) {
                CommonFilterColumn filterColumn = (CommonFilterColumn)items.get(i);
                // Finds the project column by field name, project.name or project.fullname, rather
                // than by position.
                if (filterColumn.getFieldName().equals("project.name") || filterColumn.getFieldName().equals("project.fullname")){
                    proIndex = i;
                    break;
                }
            }
            if (customParams.get("project") != null && proIndex >= 0){
                ((CommonFilterColumn)filterGridView.getItems().get(proIndex)).setDefaultValue(customParams.get("project").toString());
            }
            this.getPageCache().put("beFirst", "false");
        }
        // The base handler runs after every column has been configured.
        super.filterContainerInit(args);

    }

    /**
     * Extension point that receives the permitted organization ids on each search. The default
     * does nothing.
     */
    protected void saveOrgIds(List<Long> orgList){

    }

    /**
     * custom 过滤条件修改事件触发 - 查询
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args)  {
        // 获取可查询项目组织
        List<Long> orgList = PermServiceHelper.getAllPermOrgsByOperate("15",
                RequestContext.get().getUserId(), this.getAppId(), ((ListView) this.getView()).getBillFormId(), "view");

        //缓存组织（用于之后业务事件过滤项目过滤项）
        this.saveOrgIds(orgList);
        // Rebuilds the project combo on every search and checks the submitted project against it.
        // setProjectFilterColumn records the result as "curSelectedProId" and may rewrite the
        // submitted value, and the plan types are then rebuilt for that project.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);
        List<Control> items = filterGridView.getItems();
        //获取过滤框的项目值
        Object projectId = args.getFilterValue("project.id");
        List<ComboItem> proComboItems = null;
        proComboItems = buildProComboItems(orgList, RequestContext.get().getUserId());
        //缓存项目（用于之后业务事件过滤项目过滤项）
        List<String> proItemIds = proComboItems.stream().map(item -> item.getId()).collect(Collectors.toList());
        // Refreshes the cached project ids that filterContainerBeforeF7Select reads.
        this.getPageCache().put(PROJECT_ITEM_CACHE, JSON.toJSONString(proItemIds));

        ComboItem proComboItem = null;

        // 项目
        CommonFilterColumn projectFilterColumn = (CommonFilterColumn)items.get(0);
        if (projectFilterColumn != null) {
            projectFilterColumn.setMustInput(true);
            setProjectFilterColumn(projectId, proComboItems, proComboItem, projectFilterColumn, args);
        }

        // 计划
        CommonFilterColumn planTypeCommonFilterColumn = (CommonFilterColumn) items.get(1);

        // custom  第一个过滤条件的值改变，第二个过滤条件的数据也要有所变化
        List<ComboItem> planTypeComboItems = null;
        // Must be read after setProjectFilterColumn, which writes or removes this entry. With no
        // projects it is null, and only main plan types are offered.
        String curSelectedProId = this.getPageCache().get("curSelectedProId");
        planTypeComboItems = buildPlanTypeComboItems(curSelectedProId);
        Object planType = args.getFilterValue("belongplantype.id");
        // The submitted plan types are checked against the new list before the column receives it.
        setPlanTypeFilterColumn(planType, planTypeComboItems, planTypeCommonFilterColumn, args);
        planTypeCommonFilterColumn.setComboItems(planTypeComboItems);

        // custom add
        doFilterBulding(filterGridView, curSelectedProId);
        super.filterContainerSearchClick(args);

    }

    protected void setPlanTypeFilterColumn(Object planType, List<ComboItem> planTypeComboItems, CommonFilterColumn planTypeCommonFilterColumn, FilterContainerSearchClickArgs args) {
        // Keeps the submitted plan types that are still among the new combos. A single value or a
        // list is accepted, and values are compared as strings. If none survive, the first combo
        // becomes the default and the submitted value is overwritten. A null selection or an empty
        // combo list changes nothing.
        List<Object> planTypeList = new ArrayList<Object>(10);
        if(planType!=null && !planTypeComboItems.isEmpty()){
            if(!(planType instanceof ArrayList)){
                for (ComboItem comboItem : planTypeComboItems) {
                    if(!comboItem.getValue().equals(planType.toString())){
                        continue;
                    }else{
                        planTypeList.add(comboItem.getValue());
                        break;
                    }

                }
            }else{
                // For example, combos 10, 20 and 30 with the selection [20, 99] keep [20], which
                // becomes the column's default values.
                List<Object> planTypeIds = (ArrayList)planType;
                for (Object planTypeId : planTypeIds) {
                    for (ComboItem comboItem : planTypeComboItems) {
                        if(comboItem.getValue().equals(planTypeId.toString())){
                            planTypeList.add(comboItem.getValue());
                            break;
                        }
                    }
                }
            }
            // For example, the selection [99] leaves nothing. The first combo, an assign-task type
            // when one exists because those are placed first, replaces the value in the submitted
            // filter and becomes the default.
            if(planTypeList.isEmpty()){
                // 显示第一个
                String curPlanType = planTypeComboItems.get(0).getValue();
                Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
                List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
                if(customfilter != null){
                    for (Map<String, List<Object>> map : customfilter) {
                        List<Object> fieldName = map.get("FieldName");
                        if(fieldName.contains("belongplantype.id")){
                            List<Object> values = map.get("Value");
                            // Only a non-empty value list is replaced. The same rewrite as
                            // resetFilterFieldValue, applied to belongplantype.id.
                            if(values != null && values.size() > 0){
                                values.clear();
                                values.add(curPlanType);
                            }
                        }
                    }
                }
                planTypeCommonFilterColumn.setDefaultValue(curPlanType);
            }else{
                planTypeCommonFilterColumn.setDefaultValues(planTypeList);
            }
        }
    }

    /**
     * 过滤条件，辅助项目，限制只能选择该组织相关项目
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args)  {
        // For the three project field names, the F7 list is limited to the ids cached under
        // PROJECT_ITEM_CACHE. For example, a cache of ["11","12"] allows only projects 11 and 12.
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        if("project.id".equals(fieldName) || "project.name".equals(fieldName) || "project.fullname".equals(fieldName)){

            String projItemStr = this.getPageCache().get(PROJECT_ITEM_CACHE);
            // The cached strings are converted to Long to match the project primary keys.
            List<String> projItemList = JSON.parseObject(projItemStr, new TypeReference<ArrayList<String>>(){});
            List<Long> proIds = projItemList.stream()
                    .map(pro -> Long.valueOf(pro))
                    .collect(Collectors.toList());
            args.addCustomQFilter(new QFilter("id", QCP.in, proIds));
        }
    }

    /**
     * Organization field on the project entity that getProjByOrgList filters on. Subclasses can
     * override it.
     */
    protected String setProjectBizOrgFileName(){
        return "org";
    }

    /**
     * Filter property that setFilter skips, removing the organization condition from the task
     * query.
     */
    protected String setProjectFileName(){
        return "project.createorg.id";
    }

    protected void setProjectColDefaultByClick(List<Control> items){

    }

    /**
     * Fallback used on init when the user has no projects. The default gives the column the empty
     * list.
     */
    protected void setProjectColDefaultByInit(CommonFilterColumn projectColumn, List<ComboItem> proComboItems){
        projectColumn.setComboItems(proComboItems);
    }

    protected void setProjectFilterColumn(Object projectId, List<ComboItem> proComboItems,ComboItem proComboItem, CommonFilterColumn projectFilterColumn){
        // Chooses the project column's default: the combo whose value equals projectId as text, or
        // the first combo when none matches or projectId is null. An empty list changes nothing.
        // The proComboItem argument is used only as a local slot.
        if (!proComboItems.isEmpty()){
            projectFilterColumn.setComboItems(proComboItems);
            for (ComboItem comboItem : proComboItems) {
                if(projectId==null||!comboItem.getValue().equals(projectId.toString())){
                    continue;
                }else{
                    proComboItem = comboItem;
                    break;
                }
            }
            if(proComboItem==null){
                projectFilterColumn.setDefaultValue(proComboItems.get(0).getValue());
            }else{
                projectFilterColumn.setDefaultValue(proComboItem.getValue());
            }
        }else{
            return;
        }
    }

    protected void setProjectFilterColumn(Object projectId, List<ComboItem> proComboItems,ComboItem proComboItem, CommonFilterColumn projectFilterColumn, FilterContainerSearchClickArgs args){
        // Like the four-argument version, but also records the chosen id as "curSelectedProId".
        // For example, combos p1 and p2 with p3 submitted choose p1, and the submitted project.id
        // value is rewritten to p1 so the query matches the column.
        if (!proComboItems.isEmpty()){
            projectFilterColumn.setComboItems(proComboItems);
            for (ComboItem comboItem : proComboItems) {
                if(projectId==null||!comboItem.getValue().equals(projectId.toString())){
                    continue;
                }else{
                    proComboItem = comboItem;
                    break;
                }
            }
            if(proComboItem==null){
                // 显示第一个
                String curProId = proComboItems.get(0).getValue();
                this.getPageCache().put("curSelectedProId", curProId);
                // 修改过滤值 FieldName=project.id
                resetFilterFieldValue(args, "project.id", curProId);
                projectFilterColumn.setDefaultValue(curProId);
            }else{
                String curProId = proComboItem.getValue();
                this.getPageCache().put("curSelectedProId", curProId);
                projectFilterColumn.setDefaultValue(curProId);
            }
        }else{
            // With no projects, the stale selection is dropped, so filterContainerSearchClick
            // builds plan types without a project.
            this.getPageCache().remove("curSelectedProId");
            projectFilterColumn.setComboItems(proComboItems);
        }
    }

    protected void resetFilterFieldValue(FilterContainerSearchClickArgs args, String field, String curFieldValue){
        // Looks in the "customfilter" list of submitted conditions for entries whose FieldName
        // list contains the field, and replaces a non-empty Value list with the single new value.
        // If there is no "customfilter" entry, nothing changes.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if(customfilter != null){
            for (Map<String, List<Object>> map : customfilter) {
                List<Object> fieldName = map.get("FieldName");
                if(fieldName.contains(field)){
                    List<Object> values = map.get("Value");
                    if(values != null && values.size() > 0){
                        values.clear();
                        values.add(curFieldValue);
                    }
                }
            }
        }
    }

    /**
     * 判断是否需要进行解析
     * @param filters
     * @return
     */
    protected boolean isNeedParse(List<QFilter> filters){
        // True only for a list of exactly one filter whose text contains AND or OR. setFilter
        // treats such a list as several conditions merged into one filter.
        return filters != null && filters.size() == 1 && (filters.get(0).toString().contains("AND") || filters.get(0).toString().contains("OR"));
    }

    /**
     * 解析双过滤现象
     * @param filters
     */
    protected void doParse(List<QFilter> filters){
        // Rebuilds the list in place: the head condition and each nested condition become separate
        // filters, copied as property, operator and value only. Conditions on planstarttime are
        // ANDed into one filter, and likewise for planendtime, and both are appended last. This
        // lets judgeTaskIsShow read each date range as one entry.
        logger.info(String.format("<<<<<log>>>>> 解析前的filters: %s", filters));
        QFilter filter = filters.get(0);
        filters.clear();
        // Copying property, operator and value detaches the head condition from its nested ones,
        // so the nests are not applied twice.
        filters.add(new QFilter(filter.getProperty(), filter.getCP(), filter.getValue()));
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        // 计划开始、完成时间特殊处理, allTaskIds计算时没进行该过滤项的过滤
        QFilter planStartTime = null;
        QFilter planEndTime = null;
        for (QFilter.QFilterNest nest : nests) {
            QFilter qFilter = nest.getFilter();
            if(qFilter.getProperty().equals("planstarttime")){
                // The first date condition becomes the head and a second is ANDed onto it.
                // judgeTaskIsShow then takes the first nest's parent value as the lower bound and
                // the nest's own value as the upper bound.
                if(planStartTime == null){
                    // 匹配前端逻辑
                    planStartTime = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
                }else{
                    // 匹配前端逻辑
                    planStartTime.and(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
                }
            }
            if(qFilter.getProperty().equals("planendtime")){
                if(planEndTime == null){
                    // 匹配前端逻辑
                    planEndTime = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
                }else{
                    // 匹配前端逻辑
                    planEndTime.and(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
                }
            }
            // 除开计划开始、完成时间的过滤条件
            if(!qFilter.getProperty().equals("planstarttime") && !qFilter.getProperty().equals("planendtime")){
                // 匹配前端逻辑
                filters.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
            }
        }
        if(null != planStartTime){
            filters.add(planStartTime);
        }
        if(null != planEndTime){
            filters.add(planEndTime);
        }
        logger.info(String.format("<<<<<log>>>>> 反解析生成的过滤条件:%s", filters));
    }

    /**
     * Replaces the standard list query. It clears the tree, reads the filters, loads the published
     * plans and assigned tasks of the chosen project, and fills the tree with the tasks that pass
     * judgeTaskIsShow.
     */
    @Override
    public void setFilter(SetFilterEvent e)  {
        // 清空单据体
        this.getModel().deleteEntryData(KEY_TREEENTRYENTITY);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // 基础自定义过滤
        List<QFilter> filters = filterContainer.getContext().getClientQueryFilterParameter().getQFilters();
        // 重载：先校验基础过滤
        if (filters == null || filters.size() == 0){
            // 重载：去掉基础过滤后，再校验执行期间过滤。两种方式均为空，就直接返回
            filters = e.getQFilters();
            if (filters == null || filters.size() == 0){
                return;
            }
        }

        // 是过滤条件重复，字段名为and/or的情况
        if(isNeedParse(filters)){
            // 备份
            List<QFilter> origin_filter = new ArrayList<QFilter>(filters);
            // 未解析时，case 1: 执行期间过滤
            ListCache listCache = new ListCache(this.getPageCache());
            filters = listCache.getListViewFilterParameter().getQFilters();
            if (filters == null || filters.size() == 0){
                filters = e.getQFilters();
            }
            if(isNeedParse(filters)){
                doParse(origin_filter);
                filters = origin_filter;
            }
        }


        // 快速过滤条件
        List<QFilter> fastFilters = filterContainer.getContext().getFastQueryFilterParameter().getQFilters();
        // Quick search filters are appended to the same list, and the quick name search then
        // arrives under QUICK_FILTER_PROPERTY.
        filters.addAll(fastFilters);
        logger.info(String.format("<<<<<log>>>>> filters: %s", filters));

        // task 类型任务 剩余的过滤条件
        Map<String, QFilter> taskFilterMap = new HashMap<>(16);
        // 项目计划，主计划，专业计划
        List<QFilter> planFilters = new ArrayList<>(10);
        boolean hasCheckProjectFilter = false;
        // 记录从过滤条件获取的项目和专业类型
        // 且project 一定有该过滤条件，否则不进行过滤，就一直加载刷新缓慢了;
        QFilter projectFilter = null;
        QFilter majorTypeFilter = null;
        // Sorts the filters. The organization condition is dropped, plan type and project become
        // plan-level conditions, and every other filter goes into taskFilterMap keyed by property,
        // where a repeated property keeps the last one.
        for (QFilter qFilter : filters) {
            String property = qFilter.getProperty();
            // 去掉组织条件
            if(this.setProjectFileName().equals(property)){
                continue;
            }
            if("belongplantype.id".equals(property)){
                majorTypeFilter = new QFilter("id", QCP.in, qFilter.getValue());
                // The plan-type ids filter plans by their major type. majorTypeFilter keeps the
                // same value for the main-plan and assign-task checks below.
                QFilter majorTypeIdFilter = new QFilter("majortype", QCP.in, qFilter.getValue());
                planFilters.add(majorTypeIdFilter);
                continue;
            }
            if("project.id".equals(property)){
                projectFilter = new QFilter("project", QCP.equals, qFilter.getValue());
                planFilters.add(projectFilter);
                hasCheckProjectFilter = true;
                continue;
            }
            taskFilterMap.put(qFilter.getProperty(), qFilter);
        }
        // 必须有项目过滤条件
        if (!hasCheckProjectFilter) {
            return;
        }
        // 判断专业计划类型是否存在主专业和主专业任务。默认存在
        QFilter planTypeFilter = new QFilter("plantype", QCP.equals, PlanTypeEnum.MAINPLAN.getValue());
        // Loads the major type whose plan type is the main plan.
        DynamicObject mainPlanMajor = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"),
                "plantypename",
                new QFilter[]{planTypeFilter});
        boolean isExistMainMajor = false;
        // isExistMainMajor is true when no plan type is filtered, or when the filtered list
        // contains that major type's key. A single non-list value leaves it false.
        if (majorTypeFilter != null) {
            Object value = majorTypeFilter.getValue();
            if (value instanceof ArrayList){
                List<Long> majors = (List) value;
                if(mainPlanMajor != null && majors.contains(mainPlanMajor.getPkValue())){
                    isExistMainMajor = true;
                }
            }
        } else {
            isExistMainMajor = true;
        }

        logger.info(String.format("<<<<<log>>>>> filters control  dataMap: %s", taskFilterMap));

        // 获取该项目及该项目所有的专业计划
        QFilter planVersion = new QFilter("planstatus", QCP.equals, PlanEnum.PUBLISHED.getValue());
        // Only published plans take part.
        planFilters.add(planVersion);

        // Extension point that can change the plan conditions before the plans are loaded. The
        // default does nothing.
        modifyPlanFilter(filters, planFilters);

        DynamicObject[] masterPlans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"),
                "id,majortype,relationtask,taskentity.id,taskentity.taskid,taskentity.level,taskentity.pid",
                planFilters.toArray(new QFilter[planFilters.size()]));
        // 获取专业主计划或项目计划的所有单据体任务id
        Set<String> allTaskids = new HashSet<>(16);
        // 处理取出来的计划，获取所有任务id
        getAllTaskByProjectPlans(masterPlans, allTaskids, isExistMainMajor);

        // Assigned tasks must be audited and belong to the latest version (islatest = 1).
        QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
        // islatest，是否最新计划，如果多版本变更的情况，复制到另一版本的任务。islatest = 1 表示是最新计划（载体是专业计划），则其下的任务也是为最新计划
        QFilter planStatusFilter = new QFilter("islatest", QCP.equals, "1");

        // 再获取指派任务的数据，手动创建的任务
        DynamicObject assignTaskPlanType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "plantype"),
                String.join(",", "id"),
                new QFilter[]{new QFilter("number", QCP.equals, "ASSIGNTASK_S")});

        // Without an "ASSIGNTASK_S" plan type, the filter compares against 0.
        QFilter belogPlanTypeFilter = new QFilter("belongplantype", QCP.equals, null == assignTaskPlanType ? 0L : assignTaskPlanType.getPkValue());
        // Assigned tasks are included when no plan type is filtered, or when the filtered value (a
        // list or a single value) contains the assign-task plan type's key.
        boolean isNeedAddAssignTask = false;
        if (majorTypeFilter != null) {
            Object value = majorTypeFilter.getValue();
            if (value instanceof ArrayList){
                List<Long> belongTypes = (List) value;
                if(assignTaskPlanType != null && belongTypes.contains(assignTaskPlanType.getPkValue())){
                    isNeedAddAssignTask = true;
                }
            } else {
                if(assignTaskPlanType != null && majorTypeFilter.getValue().equals(assignTaskPlanType.getPkValue())){
                    isNeedAddAssignTask = true;
                }
            }
        } else {
            isNeedAddAssignTask = true;
        }
        if(isNeedAddAssignTask){
            // projectFilter is set here, because the method has already returned when no project
            // condition was found.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                    "id",
                    new QFilter[]{statusFilter, projectFilter, belogPlanTypeFilter, planStatusFilter});
            allTaskids.addAll(Arrays.asList(tasks).stream().map(t -> String.valueOf(t.getPkValue())).collect(Collectors.toList()));
        }

        // With no task ids, the tree stays empty.
        if(!allTaskids.isEmpty()){
            fillTreeList(taskFilterMap, allTaskids, isExistMainMajor);
        }
    }

    /**
     * Extension point that receives every submitted filter plus the plan conditions to extend. The
     * default does nothing.
     */
    protected void modifyPlanFilter(List<QFilter> oldFilters, List<QFilter> planFilters){

    }

    protected void fillTreeList(Map<String, QFilter> taskFilterMap, Set<String> allTaskids, boolean isExistMainMajor) {
        // 控制过滤条件后，过滤出来的任务
        DynamicObjectCollection showTaskCol = new DynamicObjectCollection();

        // Blank ids are dropped before conversion to Long. Tasks are loaded ordered by taskseq,
        // and that order sets the row order.
        QFilter ids = new QFilter("id", QCP.in, allTaskids.stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList()));
        List<QFilter> idFilter = new ArrayList<QFilter>(10);
        idFilter.add(ids);
        DynamicObject[] allTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                "id,name,parent,tasktype,taskseq,controllevel,planstarttime,planendtime,sourcetask,status,completionstatus,realtimedeviation,comptimedeviation,level,relationtask,riskcolor,completedescription,realendtime,multibuilding",
                idFilter.toArray(new QFilter[idFilter.size()]),
                "taskseq");

        // 逐一判断 哪些任务是需要显示的
        for (DynamicObject task : allTasks) {
            // Every loaded task is checked against the task-level conditions in memory, rather
            // than by adding them to the query.
            boolean isShow = judgeTaskIsShow(task, taskFilterMap);
            if (isShow){
                showTaskCol.add(task);
            }
        }

        if (!showTaskCol.isEmpty()){
            // Rows are written only when at least one task passes.
            fillTreeListByShowTask(showTaskCol, isExistMainMajor);
        }
    }

    protected void getAllTaskByProjectPlans(DynamicObject[] projectPlans, Set<String> allTaskids, boolean isExistMainMajor) {
        // From main plans, every task entry id is collected. From major plans, when
        // isExistMainMajor is set, only entries without a relationtask are taken, so tasks copied
        // from the main plan do not appear twice. Plans of other types add nothing.
        for (DynamicObject plan: projectPlans) {
            // 单据体中所有关联的主项目计划 id
            if (PlanTypeEnum.MAINPLAN.getValue().equals(plan.getDynamicObject("majortype").getString("plantype"))){
                DynamicObjectCollection taskEntry = plan.getDynamicObjectCollection("taskentity");
                if (taskEntry == null || taskEntry.isEmpty()){
                    continue;
                }
                List<String> taskIds = taskEntry.stream().map(entry -> entry.get("id").toString()).collect(Collectors.toList());
                allTaskids.addAll(taskIds);
            } else if (PlanTypeEnum.MAJORPLAN.getValue().equals(plan.getDynamicObject("majortype").getString("plantype"))){
                DynamicObjectCollection taskEntry = plan.getDynamicObjectCollection("taskentity");
                if (taskEntry == null || taskEntry.isEmpty()){
                    continue;
                }
                List<String> taskIds;
                // 存在主专业和主专业主计划，复制到项目主专业和项目主计划上的任务，只显示主计划或者主专业计划上的任务
                if (isExistMainMajor) {
                    taskIds = taskEntry.stream().filter(entry -> entry.getDynamicObject("relationtask") == null).map(entry -> entry.get("id").toString()).collect(Collectors.toList());
                } else {
                    taskIds = taskEntry.stream().map(entry -> entry.get("id").toString()).collect(Collectors.toList());
                }
                allTaskids.addAll(taskIds);
            }
        }
    }

    /**
     * 判断某个任务是否需要显示
     *
     * @param task
     * @param taskFilterMap
     * @return
     */
    protected boolean judgeTaskIsShow(DynamicObject task, Map<String, QFilter> taskFilterMap) {
        // Applies the task-level conditions in order, and the first one that fails hides the task.
        // Each condition's value may be a single value or a list.
        List<Long> levelList = null;
        List<String> statusList = null;

        DynamicObject taskType = task.getDynamicObject("tasktype");
        // The task-type check applies only to tasks that have a type, so untyped tasks pass it.
        // Filter values are cast to Long.
        if (taskFilterMap.get("tasktype.id") != null && taskType != null) {
            Object typeIds = taskFilterMap.get("tasktype.id").getValue();
            List<Long> taskTypeList = new ArrayList<Long>(10);
            if(typeIds instanceof List){
                for (Object obj : (List) typeIds) {
                    taskTypeList.add((Long) obj);
                }
            }else{
                taskTypeList.add((Long) typeIds);
            }
            if(!taskTypeList.contains(taskType.getPkValue())){
                return false;
            }
        }

        Object controllevel = task.get("controllevel.id");
        // Once a control-level condition exists, a task without a level fails it.
        if(taskFilterMap.get("controllevel.id") != null){
            Object levelIds = taskFilterMap.get("controllevel.id").getValue();
            levelList = new ArrayList<Long>(10);
            if(levelIds instanceof List){
                for (Object obj : (List)levelIds) {
                    levelList.add((Long) obj);
                }
            }else{
                levelList.add((Long)levelIds);
            }
            // 排除掉匹配不上的
            if(controllevel == null ||!levelList.contains(controllevel)){
                return false;
            }
        }

        Object completionStatus = task.get("completionstatus");
        // Completion status is compared as a string against the selected statuses.
        if(taskFilterMap.get("completionstatus") != null){
            Object statusIds = taskFilterMap.get("completionstatus").getValue();
            statusList = new ArrayList<String>(10);
            if(statusIds instanceof List){
                for (Object obj : (List)statusIds) {
                    statusList.add((String)obj);
                }
            }else{
                statusList.add(statusIds.toString());
            }

            // 排除掉匹配不上的
            if(completionStatus == null ||!statusList.contains(completionStatus)){
                return false;
            }
        }

        // Both plan dates are read for every task before the date conditions are checked, so each
        // loaded task needs them.
        Date planstarttime = task.getDate("planstarttime");
        // 时间戳，毫秒
        Long startMillisecond = planstarttime.getTime();
        Date planendtime = task.getDate("planendtime");
        Long endMillisecond = planendtime.getTime();
        // 计划开始时间过滤特殊处理
        if(taskFilterMap.get("planstarttime") != null){
            QFilter time = taskFilterMap.get("planstarttime");
            Date smallTime = (Date)time.getNests(true).get(0).getParent().getValue();
            Long smallMillisecond = smallTime.getTime();
            Date bigTime = (Date)time.getNests(true).get(0).getFilter().getValue();
            Long bigMillisecond = bigTime.getTime();

            // The range is half-open, from the lower bound inclusive to the upper bound exclusive.
            // For example, with bounds day 1 00:00 and day 8 00:00, a start at day 7 23:59 passes
            // and a start at day 8 00:00 is dropped.
            if(startMillisecond < smallMillisecond || startMillisecond >= bigMillisecond){
                return false;
            }
        }
        // 计划结束时间过滤特殊处理
        if(taskFilterMap.get("planendtime") != null){
            QFilter time = taskFilterMap.get("planendtime");
            Date smallTime = (Date)time.getNests(true).get(0).getParent().getValue();
            Long smallMillisecond = smallTime.getTime();
            Date bigTime = (Date)time.getNests(true).get(0).getFilter().getValue();
            Long bigMillisecond = bigTime.getTime();

            // 被过滤的条件
            if(endMillisecond < smallMillisecond || endMillisecond >= bigMillisecond){
                return false;
            }
        }

        // 任务级别风险颜色
        String color = task.getString("riskcolor");
        // An exact color match passes. Otherwise the task passes only if "no color" is selected
        // and its color is neither yellow nor red. For example, the selection [no color] keeps an
        // uncolored task and drops a red one.
        if(taskFilterMap.get("riskcolor") != null){
            Object riskcolor = taskFilterMap.get("riskcolor").getValue();
            // 不存在的情况下，需要把 <无颜色>选择上或者下列表全选，才能放行
            List<String> colorList = new ArrayList<String>(10);
            if(riskcolor instanceof List){
                for (Object obj : (List)riskcolor) {
                    colorList.add((String) obj);
                }
            }else{
                colorList.add((String)riskcolor);
            }

            // 排除掉匹配不上的
            if(!colorList.contains(color)){
                if(colorList.contains(RiskColorEnum.NOCOLOR.getValue())){
                    // 黄/红，直接排除
                    if(RiskColorEnum.YELLOW.getValue().equals(color) ||RiskColorEnum.RED.getValue().equals(color)) {
                        return false;
                    }
                }else{
                    return false;
                }
            }
        }

        // 名称快速过滤
        String taskName = task.getString("name");
        // The quick search keeps tasks whose name contains the text after "#". An empty search
        // yields "", which every name contains.
        if(taskFilterMap.get(QUICK_FILTER_PROPERTY) != null){
            QFilter quickFilter = taskFilterMap.get(QUICK_FILTER_PROPERTY);
            Object value = getQuickfilterValue(quickFilter);
            if(value instanceof String){
                String valueStr = (String)value;
                if (!taskName.contains(valueStr)) {
                    return false;
                }
            }
        }

        // 业务扩展过滤
        if(!busiTaskFilter(task, taskFilterMap)){
            return false;
        }

        return true;
    }


    /**
     * The default accepts every task.
     */
    protected boolean busiTaskFilter(DynamicObject task, Map<String,QFilter> taskFilterMap){
        return true;
    }

    protected Object getQuickfilterValue(QFilter quickFilter){
        // For the quick-search property, splits "field#text" at "#" and returns the text part, so
        // "name#pump" gives "pump". An empty value gives "". Other properties return their raw
        // value.
        String property = quickFilter.getProperty();
        Object value = quickFilter.getValue();
        String fieldValue = "";

        // 名称快速过滤
        // 处理快速查询条件逻辑
        if(StringUtils.equals(property, QUICK_FILTER_PROPERTY)){
            if(value instanceof String){
                String valueStr = (String)value;
                if(StringUtils.isNotEmpty(valueStr)){
                    String[] fieldAndName = valueStr.split("#");
                    fieldValue = fieldAndName[1];
                }
            }
            return fieldValue;
        }else{
            return value;
        }
    }



    /**
     * 构造项目下拉选项
     * @param orgList
     * @param userId
     * @return
     */
    public List<ComboItem> buildProComboItems(List<Long> orgList, String userId) {
        // Loads the permitted projects and turns them into combo items.
        DynamicObject[] projects = getProjByOrgList(orgList, userId);
        return loadProComboItems(projects);
    }

    protected Map<String, Object> getPermObj(String entityNum, String operateNum) {
        // Finds the operation with the given key in the entity's operation metadata. If that
        // operation names a permission item, the id, number and name of that item are returned.
        // The loop stops at the first matching key, and no match gives an empty map.
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNum);

        for (Map<String, Object> operate : dataEntityOperate) {
            String operateKey = (String) operate.get("key");
            if (!operateKey.equals(operateNum)) {
                continue;
            }
            String permItemPk = (String) operate.get("permission");

            if (permItemPk != null) {
                //获取对应一条数据
                DynamicObject object = BusinessDataServiceHelper.loadSingle(permItemPk, "perm_permitem");
                //获取对应功能项对应的权限id，名称，权限项名
                String permNumber = object.getString("number");
                String permName = object.getString("name");
                // md_operation 表的ID
                map.put("id", permItemPk);
                //权限项编码，对应action_code
                map.put("permNumber", permNumber);
                //权限项名
                map.put("permName", permName);
            }
            break;
        }
        return map;
    }

    protected DynamicObject[] getProjByOrgList(List<Long> orgIdList, String userId) {
        // The organization condition is added only for a non-empty list, so a null or empty list
        // gives no organization restriction. Projects must be audited and enabled, and are
        // returned newest first by createtime.
        List<QFilter> qFilters = new ArrayList<>();
        // 根据组织进行过滤
        if (orgIdList != null && orgIdList.size() > 0) {
            QFilter orgFilter = new QFilter(this.setProjectBizOrgFileName(), QCP.in, orgIdList);
            qFilters.add(orgFilter);
        }

        QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);
        QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        qFilters.add(enableFilter);

        DynamicObject[] projects = BusinessDataServiceHelper.load(this.getProjectFormId(),
                "id,name,billname,billno,billstatus",
                qFilters.toArray(new QFilter[qFilters.size()]),
                "createtime desc");

        return projects;
    }

    private static Set<Long> getChargerOrgIds(String userId) {
        // Collects organizations the user is in charge of. For each position entry flagged
        // isincharge with a department, the subordinate organizations of that department are
        // added, with "01" and true passed as given. The set removes duplicates.
        List<Long> userids = new ArrayList<Long>(10);
        userids.add(Long.valueOf(userId));
        List position = UserServiceHelper.getPosition(userids);
        Set<Long> charOrgIds = new HashSet<>(16);
        for (Object positionObj : position) {
            List<HashMap> entries = (ArrayList) ((HashMap) positionObj).get("entryentity");
            if (entries != null) {
                for (HashMap map : entries) {
                    Boolean isincharge = (Boolean) map.get("isincharge");
                    DynamicObject org = (DynamicObject) map.get("dpt");
                    if (org != null && isincharge) {
                        List<Long> allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs("01", Stream.of(Long.valueOf(org.getPkValue().toString())).collect(Collectors.toList()), true);
                        charOrgIds.addAll(allSubordinateOrgs);
                    }
                }
            }
        }
        return charOrgIds;
    }

    /**
     * 加载项目下拉选项
     */
    protected List<ComboItem> loadProComboItems(DynamicObject[] projects){
        // Each project becomes a combo item whose id and value are its primary key as text and
        // whose caption is its name.
        List<ComboItem> combos = new ArrayList<ComboItem>(10);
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
     * 构造计划类型（名称）下拉项
     * @param projectId
     * @return
     */
    protected List<ComboItem> buildPlanTypeComboItems(Object projectId){
        // With a project, offers enabled main, major and assign-task types limited by project
        // group. Without one, offers enabled main types only. Results are sorted by plan type and
        // number, and each assign-task type is then inserted at the front. For example, main A,
        // major B and assign C end up as C, A, B.
        List<ComboItem> combos = new ArrayList<>();
        QFilter filter = null;
        if (projectId != null){
            String[] planTypeArray = new String[] {
                    PlanTypeEnum.MAINPLAN.getValue(),
                    PlanTypeEnum.MAJORPLAN.getValue(),
                    PlanTypeEnum.ASSIGNTASK.getValue()
            };
            filter = new QFilter("plantype", QCP.in, planTypeArray);
            // The project is loaded only to find its group for the condition below.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,this.getProjectFormId());
            QFilter filter1 = getQFilterByProjectGroup(project);
            if (filter1 != null){
                filter.and(filter1);
            }
        } else {
            String[] planTypeArray = new String[] {
                    PlanTypeEnum.MAINPLAN.getValue()
            };
            filter = new QFilter("plantype", QCP.in, planTypeArray);
        }

        // The enabled condition is ANDed onto either branch's filter.
        filter.and("enable", QCP.equals, DefaultEnum.YES.getValue());
        DynamicObject[] planTypes = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "plantype"),
                "plantype,name",
                new QFilter[]{filter},
                "plantype asc,number asc");
        if(planTypes.length > 0 ){
            for (DynamicObject planType : planTypes) {
                ComboItem item = new ComboItem();
                item.setId(planType.getPkValue().toString());
                OrmLocaleValue type = (OrmLocaleValue)planType.get("name");
                item.setCaption(new LocaleString(type.getLocaleValue()));
                item.setValue(planType.getPkValue().toString());
                // 如果是指派任务，则添加到最前面
                if (PlanTypeEnum.getEnumByValue(planType.get("plantype")) == PlanTypeEnum.ASSIGNTASK) {
                    combos.add(0, item);
                } else {
                    combos.add(item);
                }
            }
        }

        return combos;
    }

    protected QFilter getQFilterByProjectGroup(DynamicObject project){
        // Matches plan types with group 0, plus the project's own group when it has one. For
        // example, group 5 gives group = 0 OR group = 5.
        DynamicObject kind = getProjectKind(project);
        QFilter filter = new QFilter("group", QCP.equals, 0L);
        if (kind != null){
            filter.or(new QFilter("group", QCP.equals, kind.getPkValue()));
        }

        return filter;
    }

    protected DynamicObject getProjectKind(DynamicObject project){
        // Reads the project's "group" reference. Subclasses can override it.
        return project.getDynamicObject("group");
    }

    /**
     * 给树形结构分录填值
     *
     * @param allTasks 所有任务
     * @param parents 当前层级的上级任务
     */
    private void fillTreeList(IDataModel model, DynamicObjectCollection allTasks, DynamicObjectCollection parents, boolean isRoot, int rowIndex) {
        // Writes rows recursively. The parents are sorted by taskseq, and each one is removed from
        // the pool and written either as a new root row or inserted at the given row index. Its
        // children, matched by parent.id among the remaining tasks, are then written below it the
        // same way.
        if (null == allTasks || allTasks.isEmpty()) {
            return;
        }
        parents.sort(Comparator.comparing(task -> task.getInt("taskseq")));
        for (int i = 0; i < parents.size(); i++) {
            DynamicObject parent = parents.get(i);
            // Removing the parent from the pool means the child search and deeper calls do not see
            // it again.
            allTasks.remove(parent);
            int rIndex = 0;
            if (isRoot) {
                rIndex = model.createNewEntryRow(KEY_TREEENTRYENTITY);
            } else {
                rIndex = model.insertEntryRow(KEY_TREEENTRYENTITY, rowIndex);
            }

            TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYENTITY);
            grid.setCollapse(false);
            grid.getModel().updateCache();
            // 设置树形分录内容
            model.setValue("task", parent.getPkValue(), rIndex);

            String completionstatus = parent.getString("completionstatus");
            model.setValue("completionstatus", completionstatus, rIndex);
            // 根据某个条件进行字体颜色变化
            CellStyle style = new CellStyle();
            style.setRow(rIndex);
            style.setFieldKey("comptimedeviation");
            BigDecimal comptimedeviation = parent.getBigDecimal("comptimedeviation");
            // Colors the completion deviation cell red when it is negative (for example -2) and
            // green when it is positive (for example 3). Zero is left uncolored.
            if (BigDecimal.ZERO.compareTo(comptimedeviation) > 0) {
                style.setForeColor("red");
            } else if (BigDecimal.ZERO.compareTo(comptimedeviation) < 0) {
                style.setForeColor("green");
            }
            List<CellStyle> styles = new ArrayList(10);
            styles.add(style);
            grid.setCellStyle(styles);

            DynamicObjectCollection sons = new DynamicObjectCollection();
            Object parentId = parent.getPkValue();
            for (DynamicObject task : allTasks) {
                Object taskParentId = task.get("parent.id");
                if (parentId != null && taskParentId != null && parentId.toString().equals(taskParentId.toString())) {
                    sons.add(task);
                }
            }
            if (!sons.isEmpty()) {
                fillTreeList(model, allTasks, sons, false, rIndex);
            }
        }
    }

    /**
     * 前置任务在单据体内部，定义好，然后递归填充节点
     * @param allTaskCol 所有任务数据
     */
    protected void fillTreeListByShowTask(DynamicObjectCollection allTaskCol, boolean isExistMainMajor){
        // Builds one tree entry per visible task, with id, task, overdue days, status and parent
        // id, in the given order. Styles and row locks use the loop index as the row index, which
        // lines up because setFilter clears the entries first.
        List<CellStyle> styles = new ArrayList(10);
        // 树形结构节点集合
        DynamicObjectCollection taskEntityCols = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        DynamicObjectType dt = taskEntityCols.getDynamicObjectType();
        // 记录行索引，用于锁定行
        List<Integer> taskIndexFromMainPlans = new ArrayList<>(allTaskCol.size());
        DynamicObject taskObj  = null,newTaskObj = null;
        for(int i = 0; i < allTaskCol.size(); i++){
            taskObj = allTaskCol.get(i);
            newTaskObj = new DynamicObject(dt);

            // 有关联任务的行，记录行索引
            DynamicObject relateTask = taskObj.getDynamicObject("relationtask");
            if(relateTask != null){
                // Rows copied from another plan (those with a relationtask) are recorded so they
                // can be locked and greyed below.
                taskIndexFromMainPlans.add(i);
            }

            newTaskObj.set("id",taskObj.getPkValue().toString());
            // 任务实体
            newTaskObj.set("task", taskObj);
            // 任务延误时间
            BigDecimal realtimedeviation = taskObj.getBigDecimal("realtimedeviation");
            // A negative deviation is stored as positive overdue days, so -3 becomes 3. Zero or a
            // positive value leaves the field empty.
            if (realtimedeviation.compareTo(BigDecimal.ZERO) < 0) {
                newTaskObj.set("overduedays", realtimedeviation.multiply(new BigDecimal(-1)));
            }
            //  任务状态
            String completionstatus = taskObj.getString("completionstatus");
            newTaskObj.set("completionstatus", completionstatus);

            // 上级任务
            DynamicObject parent = taskObj.getDynamicObject("parent");
            // 项目主专业、项目主专业计划，的上级任务pid为主专业、主专业计划下的相关联任务
            if (isExistMainMajor) {
                // In the main-major case, a parent with a relationtask is replaced by the related
                // task when that one is the latest version. Otherwise the parent becomes the
                // latest task sharing its sourcetask. For example, parent P linked to old version
                // R1 with the same sourcetask as latest R2 gives pid R2.
                if(parent == null){
                    newTaskObj.set("pid", "0");
                } else {
                    //现在提出来的parent就是项目主专业，项目主专业计划下的
                    DynamicObject parentRelateTask = parent.getDynamicObject("relationtask");
                    // 没有复制到项目主计划或项目主专业计划的任务，保持原样
                    if (parentRelateTask == null) {
                        newTaskObj.set("pid", parent.getPkValue().toString());
                        // 有复制任务的，任务会多次变更的情况将引用到同一个任务。且主专业/计划的任务并没有进行变更任务
                    } else {
                        // One extra load per such row, to read islatest and sourcetask of the
                        // related task.
                        DynamicObject parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(parentRelateTask.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "task"));
                        boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
                        // 如果现在变更获取到的上级任务是最新的，则为上级任务。否则获取最新版本的上级任务
                        if (isLatest) {
                            newTaskObj.set("pid", parentRelateTask.getPkValue().toString());
                        } else {
                            DynamicObject sourceTask = parentRelaTaskObj.getDynamicObject("sourcetask");
                            QFilter latestTaskFilter = new QFilter("sourcetask", QCP.equals, sourceTask.getPkValue());
                            QFilter islatestFilter = new QFilter("islatest", QCP.equals, "1");
                            DynamicObject latestTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "task"),"id",new QFilter[]{latestTaskFilter, islatestFilter});
                            newTaskObj.set("pid", latestTask.getPkValue().toString());
                        }

                    }
                }
            } else {
                // 正常父任务获取
                newTaskObj.set("pid", parent == null ? "0" : parent.getPkValue().toString());
            }

            taskEntityCols.add(newTaskObj);

            CellStyle style = new CellStyle();
            style.setRow(i);
            style.setFieldKey("overduedays");
            BigDecimal rtd = taskObj.getBigDecimal("realtimedeviation");
            // The overdue cell turns red for the same negative deviation that filled it.
            if (rtd.compareTo(BigDecimal.ZERO) < 0) {
                style.setForeColor("red");
            }
            styles.add(style);
            // 风险颜色
            CellStyle style1 = new CellStyle();
            style1.setRow(i);
            style1.setFieldKey("taskname");
            String riskColor = taskObj.getString("riskcolor");
            // The task-name cell gets a yellow or light-red background for yellow or red risk.
            // Other values leave it unstyled.
            if(RiskColorEnum.YELLOW.getValue().equals(riskColor)){
                style1.setBackColor("yellow");
            }else if(RiskColorEnum.RED.getValue().equals(riskColor)){
                style1.setBackColor("#FD6C6A");
            }
            styles.add(style1);
        }

        // 有关联任务的行，锁定行并置灰
        int[] taskIndexFromMainPlan = taskIndexFromMainPlans.stream().mapToInt(Integer::intValue).toArray();
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYENTITY);
        grid.setCollapse(false);
        grid.setCellStyle(styles);
        // Locks and greys the recorded copied rows.
        grid.setRowLock(true, taskIndexFromMainPlan);
        grid.setRowBackcolor("lightgrey", taskIndexFromMainPlan);
        // Refreshes the grid's cache, then the model's entry cache, then the view, so the client
        // shows the rows added to the entry collection.
        grid.getModel().updateCache();
        grid.getModel().updateEntryCache(taskEntityCols);
        this.getModel().updateEntryCache(taskEntityCols);
        this.getView().updateView(KEY_TREEENTRYENTITY);

    }
}
