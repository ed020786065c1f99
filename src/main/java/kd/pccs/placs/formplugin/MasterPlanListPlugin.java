/*
 * Drives a list page of master and special plans: it sets the list order, checks toolbar
 * operations before they run, and sends special-plan records and adjustments to a separate
 * special-plan form instead of the default bill form. After a successful report operation it opens
 * a report or list page keyed by the selected plan's project, org or id. Filter handling fills the
 * creator and plan-type combo items and rebuilds the plan-type items for the chosen project on
 * each search. It also keeps the org filter defaults and the chosen project id in the page cache,
 * and beforeShowBill hands that project id to a new bill when no row is selected. Every form
 * opened with the "specialplan" callback refreshes the list when it closes.
 */
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsListPlugin;

/**
 * Every overridden handler calls its super method first, except setFilter and beforeShowBill,
 * which do not call super at all.
 */
public class MasterPlanListPlugin extends AbstractPlacsListPlugin{
    /**
     * Custom parameter key that carries the selected row's primary key when a plan is opened as a
     * copy; beforeShowBill sets it on the bill parameter or on the special-plan form parameter.
     */
    private static final String PARENTID = "parentBillId";
    /**
     * Page-cache flag: when absent or "true", filterContainerInit still has to store the org
     * defaults; it is set to "false" right after that first store.
     */
    private static final String BEFIRSTENTER = "beFirstEnter";
    /**
     * Used both as a page-cache key and as a custom parameter key: filterContainerSearchClick
     * writes the chosen project id, an org filter change blanks it, and beforeShowBill passes it
     * on.
     */
    private static final String PROJECTID = "projectId";
    /**
     * Page-cache key for the JSON form of the org filter column's default values, written on the
     * first filter init and again after every search.
     */
    protected static final String ORGIdS="orgIds";

    /** 项目关联的表单标识 */
    protected String getProjectFormId() {
        // buildPlanTypeComboItems loads the project by this form id; a subclass can override it to
        // read projects from another form.
        return "bd_project";
    }

    /**
     * Sorts newest created first, then project number descending, plan type ascending and version
     * ascending; no filter condition is added here.
     */
    public void setFilter(SetFilterEvent e) {
        //设置排序
        e.setOrderBy("createtime desc,project.number desc,majortype.plantype asc,version asc");
    }

    /**
     * Gates the "new", "doadjust" and "newmajorplan" operations by cancelling them with a
     * notification, or by opening the special-plan form itself and cancelling the standard
     * operation; other keys pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                // Before a new plan, at least one projworkcalendarset record whose version is
                // "default" must exist; with none found, an error is shown and the operation is
                // cancelled.
                QFilter versionFilter = new QFilter("version", "=", "default");
                DynamicObject[] calendarArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "projworkcalendarset"),  "version",new QFilter[]{versionFilter});
                if (calendarArr.length == 0){
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("请先设置默认项目日历。", "MasterPlanListPlugin_0", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                ((ListView)this.getView()).clearSelection();
                break;
            case "doadjust":
                ListSelectedRow row = ((IListView)this.getView()).getCurrentSelectedRowInfo();
                // Rejects both the case with no current row and the case with two or more selected
                // rows, so exactly one plan is adjusted.
                if (row == null || ((ListView)this.getView()).getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行调整。", "MasterPlanListPlugin_13", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Object id = row.getPrimaryKeyValue();
                // A null primary key skips every check below and reaches the break, so the
                // operation is not cancelled.
                if (null != id){
                    //判断被调整的计划状态必须为已发布，版本必须为最新版本
                    DynamicObject curPlan = BusinessDataServiceHelper.loadSingle(id, MetaDataUtil.getEntityId(getAppId(),"masterplan"), "billstatus, majortype");
                    // A plan that cannot be loaded returns without cancelling, leaving the
                    // operation to run.
                    if (curPlan == null)
                        return;
                    // Only a plan whose billstatus equals "C" may be adjusted; any other status
                    // shows the tip and cancels.
                    if(!"C".equals(curPlan.getString("billstatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能调整已发布的计划。", "MasterPlanListPlugin_14", "pccs-placs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // If any masterplan record names this id as its prechangeplan, a newer version
                    // already exists, so the selected one is not the latest and is rejected.
                    QFilter[] filters = {new QFilter("prechangeplan","=", id)};
                    DynamicObject[] parentVersion = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),"masterplan"), "billname", filters);
                    if (null!=parentVersion && parentVersion.length > 0)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择最新的计划版本进行调整。", "MasterPlanListPlugin_3", "pccs-placs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // The majortype reference is reloaded by its pk from the majortype entity so
                    // that its plantype can be read.
                    DynamicObject majorType = curPlan.getDynamicObject("majortype");
                    filters = new QFilter[] {new QFilter("id", "=",majorType.getPkValue())};
                    majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"majortype"),"plantype",filters);
                    String planType = majorType.getString("plantype");
                    // Only special (MAJORPLAN) plans go further; a main plan leaves the switch at
                    // the break and the standard adjust continues, which afterDoOperation follows
                    // with "copy".
                    if (StringUtils.equals(planType, PlanTypeEnum.MAJORPLAN.getValue())){
                        // The same id is reloaded from the specialplan entity to reach its master
                        // plan and its related master task.
                        curPlan = BusinessDataServiceHelper.loadSingle(id, MetaDataUtil.getEntityId(getAppId(),"specialplan"),"majortype,masterplan,relatedmastertask");
                        DynamicObject masterPlan = curPlan.getDynamicObject("masterplan");
                        masterPlan = BusinessDataServiceHelper.loadSingle(masterPlan.getPkValue(),MetaDataUtil.getEntityId(getAppId(),"masterplan"),"sourceplan,planstatus");
                        String planStatus = masterPlan.getString("planstatus");
                        // The redirect happens only when the linked master plan is a HISTORY
                        // version; otherwise control falls through to the break and the standard
                        // adjust runs.
                        if (StringUtils.equals(planStatus,PlanEnum.HISTORY.getValue())){
                            Map<String,Object> map = new HashMap<String, Object>();
                            map.put("formId",MetaDataUtil.getEntityId(getAppId(),"specialplan"));
                            DynamicObject sourcePlan = masterPlan.getDynamicObject("sourceplan");
                            // The lookup key is the master plan's sourceplan, or its own pk when
                            // sourceplan is empty. Example: history plan 200 with sourceplan 100
                            // searches for sourceplan = 100; with no sourceplan it searches for
                            // sourceplan = 200.
                            Object sourcePlanPk = sourcePlan == null?masterPlan.getPkValue():sourcePlan.getPkValue();
                            QFilter planStatusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
                            QFilter sourcePlanFilter = new QFilter("sourceplan","=",sourcePlanPk);
                            // The PUBLISHED master plan that shares that source becomes
                            // "selectedPlan" for the new special-plan form.
                            DynamicObject newestMasterPlan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"masterplan"),"id",new QFilter[]{sourcePlanFilter,planStatusFilter});
                            map.put("selectedPlan",newestMasterPlan.getPkValue());
                            map.put("majortypeId",curPlan.getDynamicObject("majortype").getPkValue());
                            DynamicObject relatedMasterTask = curPlan.getDynamicObject("relatedmastertask");
                            if (relatedMasterTask != null){
                                // The related task is reloaded to read its sourcetask; the task
                                // with the same sourcetask_id and islatest "1" then supplies
                                // "relatedmastertaskid".
                                relatedMasterTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"task"),"sourcetask,islatest",new QFilter[]{new QFilter("id","=",relatedMasterTask.getPkValue())});
                                DynamicObject lastestTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"task"),"",new QFilter[]{new QFilter("sourcetask","=",relatedMasterTask.get("sourcetask_id")),new QFilter("islatest","=","1")});
                                map.put("relatedmastertaskid",lastestTask.getPkValue());
                            }
                            // Hook runs after all keys are in the map and before the show
                            // parameter is built, so a subclass can add or replace entries.
                            modifyAdjustSpecialParamMap(map);
                            // Opens the special-plan form as a new record in a main tab; its
                            // "specialplan" close callback makes closedCallBack refresh this list.
                            FormShowParameter param = FormShowParameter.createFormShowParameter(map);
                            param.setAppId(this.getAppId());
                            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            param.setStatus(OperationStatus.ADDNEW);
                            param.setCloseCallBack(new CloseCallBack(this, "specialplan"));
                            this.getView().showForm(param);
                            // Cancelling stops the standard adjust, since the special-plan form
                            // opened above takes its place.
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            // Creating a special plan allows zero or one selected row; with none, the form opens
            // without "selectedPlan".
            case "newmajorplan":
                IListView listView =(IListView) this.getView();
                List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
                ListSelectedRow selectedRow = ((IListView)this.getView()).getCurrentSelectedRowInfo();

                Map<String,Object> map = new HashMap<String, Object>();
                // Only a multi-row selection is rejected here; an empty selection is allowed
                // through.
                if(selectedRow != null && ((ListView)this.getView()).getSelectedRows().size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "MasterPlanListPlugin_15", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (selectedRow != null){
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "masterplan"), "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, project, majortype, billname, version, planstatus, org, displayfilter, spectypecombo, sourceplan, prechangeplan, assigner", new QFilter[]{new QFilter("id", "=", selectedRow.getPrimaryKeyValue())});// 通过ID加载操作的单据
                    if(plan == null){
                        args.setCancel(true);
                        return;
                    }

                    // The selected plan's org id must equal the org id of the current request
                    // context.
                    if(plan.getDynamicObject("org").getLong("id") != RequestContext.get().getOrgId()){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择当前组织下的计划。", "MasterPlanListPlugin_16", "pccs-placs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    //判断所选计划是否为主项计划
                    QFilter filter = new QFilter("plantype","=",PlanTypeEnum.MAINPLAN.getValue());
                    // Loads the majortype record whose plantype is MAINPLAN and compares its pk,
                    // as a string, with the plan's majortype pk.
                    DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),"",new QFilter[]{filter});
                    if(!StringUtils.equals(plan.getDynamicObject("majortype").getPkValue().toString(),planType.getPkValue().toString())){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择主项计划类型。", "MasterPlanListPlugin_17", "pccs-placs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // The plan must be the PUBLISHED version; any other planstatus is treated as a
                    // history version and rejected.
                    String planStatus = plan.getString("planstatus");
                    String planStatusPub = PlanEnum.PUBLISHED.getValue();
                    if(!StringUtils.equals(planStatus, planStatusPub)) {
                        this.getView().showTipNotification(ResManager.loadKDString("此版本为历史版本，请选择有效版本。", "MasterPlanListPlugin_11", "pccs-placs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    map.put("selectedPlan",plan.getPkValue());
                }
                map.put("formId",MetaDataUtil.getEntityId(getAppId(),"specialplan"));
                FormShowParameter param = FormShowParameter.createFormShowParameter(map);
                param.setAppId(this.getAppId());
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setStatus(OperationStatus.ADDNEW);
                param.setCloseCallBack(new CloseCallBack(this, "specialplan"));
                // SELECT_ORG_ID is set only when exactly one main org is selected; with zero or
                // several orgs it is left out.
                if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1){
                    param.setCustomParam("SELECT_ORG_ID",selectedMainOrgIds.get(0).toString());
                }
                this.getView().showForm(param);
                break;
        }

    }

    /**
     * 重新调整专项计划入参
     * @param map
     */
    protected void modifyAdjustSpecialParamMap(Map<String, Object> map) {

    }


    /**
     * For "doadjust" it starts "copy"; for each report key it calls the matching show method, and
     * each of those returns early when the operation failed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "doadjust":
                // "copy" is invoked without checking the operation result.
                this.getView().invokeOperation("copy");
                break;
            case "taskreport":
                showTaskReportByProject(args);
                break;
            case "workhours":
                showWorkHoursByProject(args);
                break;
            case "prooperationreport":
                showProOperationReport(args);
                break;
            case "proplanmonitor":
                showProPlanMonitor(args);
                break;
            case "proresulttrack":
                showProResultTrack(args);
                break;
            case "proplanreachrate":
                showProPlanReachRate(args);
                break;
            case "plancompareanalysis":
                showPlanCompareAnalysis(args);
                break;
            case "promeettaskmonitor":
                showProMeetTaskMonitor(args);
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The "iscopy" parameter may be missing; a null value is treated like false in both checks
        // below.
        Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
        IListView listView = (IListView) this.getView();

        ListSelectedRow row = listView.getCurrentSelectedRowInfo();
        // With no selected row, a non-empty project id cached by the last search is passed to the
        // new bill and nothing else is changed.
        if(row == null){
            String projectId = this.getPageCache().get(PROJECTID);
            if (!StringUtils.isEmpty(projectId)) {
                e.getParameter().setCustomParam(PROJECTID, projectId);
            }
            return;
        }
        // Defaults to MAINPLAN when the selected plan has no majortype, so such a plan uses the
        // normal bill form.
        String planTypeStr = PlanTypeEnum.MAINPLAN.getValue();
        Object selectRowPk= row.getPrimaryKeyValue();
        // Only "majortype" is selected; its plantype is read from that loaded reference.
        DynamicObject planObj =  BusinessDataServiceHelper.loadSingle(selectRowPk, MetaDataUtil.getEntityId(this.getAppId(),"masterplan"),"majortype");
        DynamicObject planType = planObj.getDynamicObject("majortype");
        if (planType != null){
            planTypeStr = planType.getString("plantype");

        }
        // Copying a main plan only adds parentBillId; the default bill form then opens as usual.
        if(isCopy != null && isCopy && PlanTypeEnum.MAINPLAN.getValue().equals(planTypeStr)) {
            e.getParameter().setCustomParam(PARENTID, selectRowPk);
        }else if(PlanTypeEnum.MAJORPLAN.getValue().equals(planTypeStr)) {
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("formId",MetaDataUtil.getEntityId(getAppId(),"specialplan"));
            FormShowParameter param = FormShowParameter.createFormShowParameter(map);
            param.setAppId(this.getAppId());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Object billId = e.getParameter().getPkId();
            if(billId != null) {
                ((BillShowParameter) param).setPkId(billId);
            }
            // For a copy, the source row pk and the iscopy flag go to the special-plan form.
            if (isCopy != null && isCopy) {
                param.setCustomParam(PARENTID, selectRowPk);
                param.setCustomParam("iscopy", Boolean.TRUE);
            }
            param.setCloseCallBack(new CloseCallBack(this, "specialplan"));
            this.getView().showForm(param);
            e.setCancel(true);
        }
    }

    /**
     * Fills the creator combo with the distinct creators of all master plans and replaces the
     * plan-type combo with enabled main and special plan types; on the first call it also caches
     * the org filter defaults.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        for(FilterColumn filterColumn : filterColumnList) {
            if("creator.name".equals(filterColumn.getFieldName())) {
                CommonFilterColumn creatorFilterColumn = (CommonFilterColumn)filterColumn;
                // The empty filter array loads the creator of every masterplan record.
                DynamicObject[] planList = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "masterplan"), "creator", new QFilter[] {});
                Map<String, DynamicObject> creatorIdMap = new HashMap<String, DynamicObject>();
                for(DynamicObject plan : planList) {
                    DynamicObject creator = plan.getDynamicObject("creator");
                    String creatorId = creator.getString("id");
                    // Duplicates are dropped by creator id, keeping the first one seen; HashMap
                    // iteration leaves the item order unspecified.
                    if(!creatorIdMap.containsKey(creatorId)) {
                        creatorIdMap.put(creatorId, creator);
                    }
                }

                for(Map.Entry<String, DynamicObject> entry: creatorIdMap.entrySet()) {
                    ComboItem item = new ComboItem();
                    item.setId(entry.getKey());
                    item.setCaption(new LocaleString(entry.getValue().getString("name")));
                    item.setValue(entry.getKey());

                    creatorFilterColumn.getComboItems().add(item);
                }
            }else if("majortype.name".equals(filterColumn.getFieldName())) {
                CommonFilterColumn planTypeFilterColumn = (CommonFilterColumn)filterColumn;
                // Existing items are cleared first, so only the queried plan types remain.
                planTypeFilterColumn.getComboItems().clear();
                // enable is compared with the first character of the YES value.
                QFilter enableFilter = new QFilter("enable","=", DefaultEnum.YES.getValue().charAt(0));
                String[] planTypeArr = new String[] {PlanTypeEnum.MAINPLAN.getValue(), PlanTypeEnum.MAJORPLAN.getValue()};
                QFilter planTypeFilter = new QFilter("plantype", "in", planTypeArr);
                QFilter filter = enableFilter.and(planTypeFilter);
                DynamicObject[] planTypeTypeArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "plantype"), "id,name,plantype", new QFilter[] {filter},"plantype asc,number asc");
                for(DynamicObject planType : planTypeTypeArr) {
                    ComboItem item = new ComboItem();
                    item.setId(planType.getString("id"));
                    item.setCaption(new LocaleString(planType.getString("name")));
                    item.setValue(planType.getString("id"));

                    planTypeFilterColumn.getComboItems().add(item);
                }
            }
        }
        String beFirstEnter = this.getPageCache().get(BEFIRSTENTER);
        // Runs only while the flag is absent or "true"; after it is set to "false", later inits
        // keep the cached org ids.
        if(beFirstEnter == null || beFirstEnter.equals("true")){
            List<Object> orgIds = getOrgFilterColumn().getDefaultValues();
            String orgIdsJson = SerializationUtils.toJsonString(orgIds);
            this.getPageCache().put(BEFIRSTENTER,"false");
            this.getPageCache().put(ORGIdS,orgIdsJson);
        }

    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Stores the org column's default values again after each search, overwriting the earlier
        // JSON.
        List<Object> orgIds = getOrgFilterColumn().getDefaultValues();
        String orgIdsJson = SerializationUtils.toJsonString(orgIds);
        this.getPageCache().put(ORGIdS,orgIdsJson);
    }

    /**
     * Takes the second item of the filter container as the grid, scans its columns and returns the
     * first whose field name is "org.name".
     */
    protected CommonFilterColumn getOrgFilterColumn() {
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");

        FilterGridView filterGridView = (FilterGridView)filterContainer.getItems().get(1);
        int orgIndex = -1;
        List<Control> items = filterGridView.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Every grid item is cast to CommonFilterColumn.
            CommonFilterColumn filterColumn = (CommonFilterColumn)items.get(i);
            if (filterColumn.getFieldName().equals("org.name")) {
                orgIndex = i;
                break;
            }
        }
        return (CommonFilterColumn)filterGridView.getItems().get(orgIndex);
    }

    /**
     * Like getOrgFilterColumn, but matches the first column named either "project.name" or
     * "project.fullname".
     */
    protected CommonFilterColumn getProjectFilterColumn() {
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");

        FilterGridView filterGridView = (FilterGridView)filterContainer.getItems().get(1);
        int projectIndex = -1;
        List<Control> items = filterGridView.getItems();
        for (int i = 0; i < items.size(); i++) {
            CommonFilterColumn filterColumn = (CommonFilterColumn)items.get(i);
            String fieldName = filterColumn.getFieldName();
            if (fieldName.equals("project.name") || fieldName.equals("project.fullname") ) {
                projectIndex = i;
                break;
            }
        }
        return (CommonFilterColumn)filterGridView.getItems().get(projectIndex);
    }

    /**
     * On each search it rebuilds the plan-type items for the chosen project. Then, if the changed
     * field is "org.id", it blanks the project filter and the cached project; otherwise it caches
     * the chosen project id.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            // 过滤条件为空
            return;
        }

        // projectId is null when no project is chosen; then every enabled main and special plan
        // type is listed.
        Object projectId = args.getFilterValue("project.id");
        CommonFilterColumn planTypeCommonFilterColumn = getPlanTypeCommonFilterColumn();

        // 构建计划类型下拉项
        List<ComboItem> planTypeComboItems = buildPlanTypeComboItems(projectId);
        planTypeCommonFilterColumn.setComboItems(planTypeComboItems);

        // The first FieldName entry of the current common filter names the column the user just
        // changed.
        String fieldName = (String) (currentCommonFilter.get("FieldName").get(0));
        if(fieldName.equals("org.id")){
            Map<String,List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            Iterator<Map<String, List<Object>>> iterator = customfilter.iterator();
            while (iterator.hasNext()){
                Map<String, List<Object>> filterColumn = iterator.next();
                String columnName = (String)(filterColumn.get("FieldName").get(0));
                if(columnName.equals("project.id")){
                    // Blanks the value of the first project.id condition with a single empty
                    // string, so the project choice does not carry over to another org.
                    filterColumn.put("Value",Collections.singletonList(""));
                    break;
                }
            }
            //工程项目过滤器的值清空
            getPageCache().put(PROJECTID,"");
            return;
        }
        // A null project id leaves any previously cached value in place.
        if(!Objects.isNull(projectId)){
            getPageCache().put(PROJECTID,projectId.toString());
        }
    }

    /**
     * The plan-type column is taken by position: item 4 of the second filter container item.
     */
    protected CommonFilterColumn getPlanTypeCommonFilterColumn() {
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");

        FilterGridView filterGridView = (FilterGridView)filterContainer.getItems().get(1);
        // 通过固定index获取
        return (CommonFilterColumn)filterGridView.getItems().get(4);
    }

    /**
     * Builds plan-type combo items for enabled MAINPLAN and MAJORPLAN types, narrowed by the
     * project's group when a project id is given; ids and values are the plan type pk as a string.
     */
    protected List<ComboItem> buildPlanTypeComboItems(Object projectId) {
        List<ComboItem> combos = new ArrayList<>();
        String[]  planTypeArray = new String[] {PlanTypeEnum.MAINPLAN.getValue(), PlanTypeEnum.MAJORPLAN.getValue()};
        QFilter filter = new QFilter("plantype", "in", planTypeArray);
        if (projectId != null) {
            // Loads the project from the form given by getProjectFormId, which a subclass may
            // change.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, getProjectFormId());

            QFilter filter1 = getQFilterByProjectGroup(project);
            if (filter1 != null) {
                filter.and(filter1);
            }
        }
        filter.and("enable","=", DefaultEnum.YES.getValue());

        DynamicObject[] planTypes = BusinessDataServiceHelper.load( MetaDataUtil.getEntityId(getAppId(),"plantype"),
                "name,plantype", new QFilter[] { filter }, "plantype asc,number asc");
        if (planTypes.length > 0 ) {
            for (DynamicObject planType : planTypes) {
                ComboItem item =  new ComboItem();
                item.setId (planType.getPkValue().toString());
                OrmLocaleValue type = (OrmLocaleValue) planType.get("name");
                item.setCaption(new LocaleString(type.getLocaleValue()));
                item.setValue(planType.getPkValue().toString());
                // Each main type is inserted at index 0, so main types lead but their order is
                // reversed. Example: query order A(main), B(main), C(special) gives combos B, A,
                // C.
                if (PlanTypeEnum.getEnumByValue(planType.get("plantype")) == PlanTypeEnum.MAINPLAN){
                    combos.add(0,item);//主项计划类型放在最前面，默认列出来
                }else {
                    combos.add(item);
                }
            }

        }
        return combos;
    }

    /**
     * Matches group 0 or the project's group. Example: a project in group 15 gives group = 0 OR
     * group = 15; a project with no group gives only group = 0.
     */
    protected QFilter getQFilterByProjectGroup(DynamicObject project) {
        DynamicObject kind =  project.getDynamicObject("group");
        QFilter filter = new QFilter("group", "=", 0L);
        if (kind != null) {
            filter.or(new QFilter("group", "=", kind.getPkValue()));
        }
        return filter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the "specialplan" callback, used by every special-plan form opened here, triggers a
        // list refresh.
        if ("specialplan".equals(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the report task list for the project of the single selected plan; a multi-row
     * selection only shows a tip.
     */
    protected void showTaskReportByProject(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if (!args.getOperationResult().isSuccess()) return;
        if (operate.getListSelectedData().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "MasterPlanListPlugin_15", "pccs-placs-formplugin", new Object[0]));
            return;
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(MetaDataUtil.getEntityId(getAppId(),"reporttaskview"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Loads by "id in" the selected primary keys; after the single-row check this is at most
        // one plan.
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"masterplan"),"project", new QFilter[]{new QFilter("id", "in", (operate.getListSelectedData()).getPrimaryKeyValues())});

        parameter.setCustomParam("project", masterPlan.getDynamicObject("project").getPkValue() );
        this.getView().showForm(parameter);
    }


    /**
     * Opens the work hours list for the first selected plan's project; this method has no
     * single-row check, so further selected rows are ignored.
     */
    protected void showWorkHoursByProject(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();

        if (!args.getOperationResult().isSuccess())
            return;

        Map<String,Object> map = new HashMap<>();
        map.put("formId",MetaDataUtil.getEntityId(getAppId(),"workhours_list"));
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The app id comes from this view's show parameter rather than from getAppId.
        parameter.setAppId(this.getView().getFormShowParameter().getAppId());

        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(operate.getListSelectedData().get(0).toString(), MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        parameter.setCustomParam("project", masterPlan.getDynamicObject("project").getPkValue() );
        parameter.setCustomParam("source", "masterplan");
        this.getView().showForm(parameter);
    }

    /**
     * Opens the project operation report list for the single selected plan, passing both its
     * project and org pks and a fixed caption.
     */
    protected void showProOperationReport(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();

        if (!args.getOperationResult().isSuccess()) return;
        if (operate.getListSelectedData().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "MasterPlanListPlugin_15", "pccs-placs-formplugin", new Object[0]));
            return;
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(MetaDataUtil.getEntityId(getAppId(),"prooperationreport"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        //项目运营报告是查询一个表单下的数据，在自定义参数中设置查询值就行了
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(operate.getListSelectedData().get(0).toString(), MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        parameter.setCustomParam("project", masterPlan.getDynamicObject("project").getPkValue() );
        parameter.setCustomParam("org",masterPlan.getDynamicObject("org").getPkValue());
        parameter.setCaption(ResManager.loadKDString("项目运营报告", "MasterPlanListPlugin_10", "pccs-placs-formplugin", new Object[0]));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the plan monitor list filtered by the single selected plan's project pk.
     */
    protected void showProPlanMonitor(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();

        if (!args.getOperationResult().isSuccess()) return;
        if (operate.getListSelectedData().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "MasterPlanListPlugin_15", "pccs-placs-formplugin", new Object[0]));
            return;
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(MetaDataUtil.getEntityId(getAppId(),"proplanmonitor"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        //项目计划监控是查询一个表单下的数据，在自定义参数中设置查询值就行了
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(operate.getListSelectedData().get(0).toString(), MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        parameter.setCustomParam("project", masterPlan.getDynamicObject("project").getPkValue() );
        this.getView().showForm(parameter);
    }

    /**
     * Opens the result tracking form with the plan's project pk under "proId" and, when any main
     * org is selected, the first org id under "orgId".
     */
    protected void showProResultTrack(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();

        if (!args.getOperationResult().isSuccess()) return;
        if (operate.getListSelectedData().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "MasterPlanListPlugin_15", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();

        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(operate.getListSelectedData().get(0).toString(), MetaDataUtil.getEntityId(getAppId(), "masterplan"));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("formId",MetaDataUtil.getEntityId(getAppId(),"proresulttrack"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setCustomParam("proId",masterPlan.getDynamicObject("project").getPkValue());
        showParameter.setCustomParam("source", "masterplan");
        if(selectedMainOrgIds != null && selectedMainOrgIds.size() >= 1 ){
            showParameter.setCustomParam("orgId",selectedMainOrgIds.get(0).toString());
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Unlike the other report handlers, it accepts several selected plans and passes their project
     * pks as a list, duplicates kept, with the whole selected main-org list as "orgId".
     */
    protected void showProPlanReachRate(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if (!args.getOperationResult().isSuccess()) return;
        IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();

        DynamicObject[] masterPlans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "masterplan"), "project", new QFilter[]{new QFilter("id", "in", (operate.getListSelectedData()).getPrimaryKeyValues())});
        List<Object> proIds = new ArrayList<>();
        Arrays.stream(masterPlans).forEach(masterPlan -> {
            proIds.add(masterPlan.getDynamicObject("project").getPkValue());
        });
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("formId",MetaDataUtil.getEntityId(getAppId(),"proplanreachrate"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setCustomParam("proId",proIds);
        showParameter.setCustomParam("source", "masterplan");
        if(selectedMainOrgIds != null && selectedMainOrgIds.size() >= 1 ){
            showParameter.setCustomParam("orgId",selectedMainOrgIds);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Passes the selected plan's own pk as a string under "planId", not its project, to the plan
     * comparison report.
     */
    protected void showPlanCompareAnalysis(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if (!args.getOperationResult().isSuccess()) return;
        if (operate.getListSelectedData().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "MasterPlanListPlugin_15", "pccs-placs-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        // 把masterplan的pkId传给报表
        DynamicObject masterplan = BusinessDataServiceHelper.loadSingle(operate.getListSelectedData().get(0).toString(), MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        map.put("formId", MetaDataUtil.getEntityId(getAppId(),"plancompareanalysis"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("planId", masterplan.getPkValue().toString());
        showParameter.setCustomParam("source", "masterplan");
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the task monitor list with the single selected plan's project and org pks.
     */
    protected void showProMeetTaskMonitor(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();

        if (!args.getOperationResult().isSuccess()) return;
        if (operate.getListSelectedData().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行操作。", "MasterPlanListPlugin_15", "pccs-placs-formplugin", new Object[0]));
            return;
        }

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(MetaDataUtil.getEntityId(getAppId(),"promeettaskmonitor"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(operate.getListSelectedData().get(0).toString(), MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        parameter.setCustomParam("project", masterPlan.getDynamicObject("project").getPkValue() );
        parameter.setCustomParam("org",masterPlan.getDynamicObject("org").getPkValue());
        this.getView().showForm(parameter);
    }
}
