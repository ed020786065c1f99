/*
 * Drives a list form that tracks result documents for project tasks: the user picks an
 * organization and a project, and the "search" operation filters the bill list to checked, latest
 * tasks of that project that are linked to the result transaction type and have a forced result
 * entry. Project and organization fields are kept consistent by propertyChanged, and the project
 * F7 is limited to the chosen organization. Until a search runs, beforeBindData gives the list a
 * filter that matches nothing. Custom parameters from an opening form can prefill org and project
 * in afterBindData and start the search. After each search or bind, configCellStyle colours each
 * row's result-name cell from the task's progress reports, and clicking a result name downloads
 * its attachments.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;
import kd.pccs.placs.formplugin.model.MulitTxType;

/**
 *成果管理--项目成果跟踪
 */
public class ProResultDocTrackListPlugin extends AbstractPlacsFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Field key of the result-name column; it is styled by configCellStyle and handled by
     * hyperLinkClick.
     */
    private static final String COL_RESULTNAME = "resultname";// 成果名称
    /**
     * Field key of the task-name column; clicking it opens the task report view.
     */
    private static final String COL_TASKNAME = "name";// 任务名称
    /**
     * Control key of the bill list. Every method here that filters, refreshes, styles or reads
     * rows uses this one list.
     */
    private static final String BILLLISTID = "billlistap";
    /**
     * Operation key that toggles the label between the collapse and expand texts.
     */
    private static final String CODE_QUERYCLICK ="queryclick";//查询条件控制
    /**
     * Operation key of the search. afterBindData also starts it through invokeOperation.
     */
    private static final String KEY_SEARCH = "search";// 点击查询事件标识

    /**
     * DB route key used by the upload-document queries in configCellStyle and resultNameHyperLink.
     */
    public static final String DBROUTE_PMPMKEY="cr";


    /**
     * Keeps org and project consistent: choosing a project pulls in its organization, and choosing
     * an organization clears the project so that a project of another org cannot stay selected.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(StringUtils.equals(e.getProperty().getName(), "project")){
            //当改变项目的时候，根据项目取所在的组织
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            // A cleared project leaves the org as it is.
            if(project == null){
                return;
            }

            //组织设为当前项目所在组织
            QFilter orgId = new QFilter("id","=",((DynamicObject) project.get("org")).getLong("id"));
            // Loads the project's org by id from bos_org with only id and name, enough to fill the
            // org reference field.
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org","id,name",new QFilter[]{orgId});
            this.getModel().setValue("org",org);
            // The project is written back after the org. If setting the org runs the org branch
            // below and clears the project, the user's choice is restored.
            this.getModel().setValue("project",project);
        }else if(StringUtils.equals(e.getProperty().getName(), "org")){
            this.getModel().setValue("project",null);
        }
    }

    /**
     * Sets the toggle label and the hidden textfield to the same "collapse" text.
     * beforeDoOperation decides which way to toggle by reading textfield, so the two must start in
     * step.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置界面
        Label label =(Label)this.getControl("labelap");
        // When the form has no labelap control, textfield is also left unset, and the first toggle
        // then takes the else branch.
        if(label!=null){
            label.setText(ResManager.loadKDString("收起查询条件", "ProResultDocTrackListPlugin_0", "pccs-placs-formplugin", new Object[0]));
            this.getModel().setValue("textfield",ResManager.loadKDString("收起查询条件", "ProResultDocTrackListPlugin_0", "pccs-placs-formplugin", new Object[0]));
        }
    }

    /**
     * Registers this plugin for list hyperlink clicks and for the project F7, so hyperLinkClick
     * and beforeF7Select are called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billlist = this.getControl(BILLLISTID);
        billlist.addHyperClickListener(this);
        // 绑定项目F7，根据已选组织进行过滤
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
    }

    /**
     * Handles the two form operations. queryclick flips the label text, and search runs doSearch,
     * which may cancel the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (CODE_QUERYCLICK.equals(operateKey)){
            // 校验文本框，转换控件文本，收起文本字段为收起查询条件，展开文本字段为展开查询条件
            String textField = (String) this.getModel().getValue("textfield");
            Label label =(Label)this.getControl("labelap");
            // The comparison uses the localized string, so textfield must hold text from the same
            // resource key, as afterCreateNewData and this method set it.
            if(StringUtils.equals(textField,ResManager.loadKDString("收起查询条件", "ProResultDocTrackListPlugin_0", "pccs-placs-formplugin", new Object[0]))){
                label.setText(ResManager.loadKDString("展开查询条件", "ProResultDocTrackListPlugin_1", "pccs-placs-formplugin", new Object[0]));
                this.getModel().setValue("textfield",ResManager.loadKDString("展开查询条件", "ProResultDocTrackListPlugin_1", "pccs-placs-formplugin", new Object[0]));
            }else{
                label.setText(ResManager.loadKDString("收起查询条件", "ProResultDocTrackListPlugin_0", "pccs-placs-formplugin", new Object[0]));
                this.getModel().setValue("textfield",ResManager.loadKDString("收起查询条件", "ProResultDocTrackListPlugin_0", "pccs-placs-formplugin", new Object[0]));
            }
        } else if(KEY_SEARCH.equals(operateKey)){
            doSearch(args);
        }
    }

    /**
     * Builds an "id in" filter over tasks linked to the result transaction type. It loads the
     * transaction type whose number is TransactionTypeEnum.RESULT, reads the app's multitxtype
     * table for rows whose fbasedataid is that type's pk, and takes each row's fentryid as a task
     * id. Example: rows with fentryid 11 and 12 give id in [11, 12]. Returns null when the type is
     * not found or no rows match.
     */
    protected QFilter getTxTypeFilter() {
        QFilter txTypeFilter = new QFilter("number", "=", TransactionTypeEnum.RESULT.getValue());
        DynamicObject txType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "transactiontype"),"id",new QFilter[] { txTypeFilter });
        // The query runs on the same DB route as the transactiontype entity, because the
        // multitxtype table is named from the app id.
        String routeKey = MetaDataUtil.getDT(getAppId(), "transactiontype").getDBRouteKey();
        String sql = " select fpkid,fentryid,fbasedataid from t_" + getAppId() + "_multitxtype where fbasedataid=? ";
        List<Object> paramsList = new ArrayList<Object>(1);
        List<MulitTxType> mulitTxTypes =  new ArrayList<>();
        if (txType!=null) {
            paramsList.add(txType.getPkValue());
            mulitTxTypes = DB.query(new DBRoute(routeKey),sql,paramsList.toArray(new Object[paramsList.size()]),new ResultSetHandler<List<MulitTxType>>() {
                @Override
                public List<MulitTxType> handle(ResultSet rs) throws Exception {
                    // Only fentryid is copied into MulitTxType. The fpkid and fbasedataid columns
                    // are selected but not read.
                    List<MulitTxType> result = new ArrayList<MulitTxType>(10);
                    while (rs.next()) {
                        MulitTxType tx = new MulitTxType();
                        tx.setfEntryId(rs.getLong("fentryid"));
                        result.add(tx);
                    }
                    return result;
                }
            });
        }
        // 过滤满足任务成果的任务
        QFilter taskFilter = null;
        if(!mulitTxTypes.isEmpty()){
            List<Long> taskIds = mulitTxTypes.stream().map(mt -> mt.getfEntryId()).collect(Collectors.toList());
            taskFilter = new QFilter("id", "in", taskIds);
        }
        return taskFilter;
    }

    /**
     * Checks that org and project are chosen and cancels the search with a two-second tip if
     * either is missing. Otherwise it replaces the list filters with project, status, latest-task,
     * transaction-type and forced-result conditions, sorts by taskseq and reloads. Row colours are
     * applied after the reload because they are set by row index of the loaded rows.
     */
    protected void doSearch(BeforeDoOperationEventArgs args){
        // 校验必填项
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        if(org==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "ProResultDocTrackListPlugin_8", "pccs-placs-formplugin", new Object[0]),2000);
            args.setCancel(true);
            return;
        }
        if(project==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProResultDocTrackListPlugin_9", "pccs-placs-formplugin", new Object[0]),2000);
            args.setCancel(true);
            return;
        }

        BillList billList = this.getControl(BILLLISTID);

        // 过滤
        List<QFilter> qFilters = new ArrayList<>();
        // 过滤项目
        QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
        qFilters.add(projectFilter);
        // 过滤状态为已审核
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);
        // 过滤最新生效的任务
        QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue())
                .and("relationtask", "=", 0);
        qFilters.add(latestTaskFilter);
        // 过滤满足任务成果的任务
        QFilter txTypeFilter = getTxTypeFilter();
        qFilters.add(txTypeFilter);

        //过滤必出成果
        QFilter isForceFilter = new QFilter("taskresultdocentry.force","=",DefaultEnum.YES.getValue());
        qFilters.add(isForceFilter);

        // 过滤list
        billList.getFilterParameter().setQFilters(qFilters);
        billList.getFilterParameter().setOrderBy("taskseq asc");
        // 刷新数据
        billList.refreshData();
        this.configCellStyle();// 设置成果名称单元格颜色
    }

    /**
     * The condition "1" = 0 never matches, so the list stays empty on first display until doSearch
     * or afterBindData sets real filters.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl(BILLLISTID);
        List<QFilter> qFilters = new ArrayList<>();
        QFilter filter = new QFilter("1", "=", 0);
        qFilters.add(filter);
        // 过滤list
        billList.getFilterParameter().setQFilters(qFilters);
    }

    /**
     * Reads the orgId, planTypeId, proId and source custom parameters passed by the opening form.
     * With all three ids present, it filters to the task entries of published master plans of that
     * plan type and project, then starts a search. With source "masterplan" and org and project
     * ids, it starts a search only on the first bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //首先获取上一个单据传出来的数据
        Object orgIdparma =this.getView().getFormShowParameter().getCustomParam("orgId");
        Object planTypeId =this.getView().getFormShowParameter().getCustomParam("planTypeId");
        Object proId =this.getView().getFormShowParameter().getCustomParam("proId");
        Object sourceOpen =this.getView().getFormShowParameter().getCustomParam("source");
        // Null on the first bind. The masterplan branch stores "false" after running, so later
        // binds of the same page do not search again.
        String beFirst = this.getPageCache().get("beFirst");
        if(null != orgIdparma && null != planTypeId && null != proId){
            this.getModel().setValue("org",orgIdparma);
            this.getModel().setValue("project",proId);
            BillList billList = this.getControl(BILLLISTID);

            // 过滤
            List<QFilter> qFilters = new ArrayList<>();
            QFilter majortype =  new QFilter("majortype","=",planTypeId);
            QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
            QFilter proPlan =  new QFilter("project","=",proId);
            // Loads only id and the task entries of the matching published master plans. The task
            // entry pks are then collected as list ids.
            DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "masterplan"), "id,taskentity,taskentity.taskid", new QFilter[] {majortype,planVersion,proPlan});
            // A set, so a task entry that appears in several plans gives one id.
            Set<Object> allTaskids = new HashSet<>();
            for(DynamicObject plan : plans) {
                DynamicObjectCollection taskentries = plan.getDynamicObjectCollection("taskentity");
                if(taskentries!=null && taskentries.size()>0) {
                    for(DynamicObject entry : taskentries) {
                        Object id = entry.getPkValue();
                        allTaskids.add(id);
                    }
                }
            }
            QFilter projectFilter = new QFilter("id", "in", allTaskids);
            qFilters.add(projectFilter);
            // 过滤list
            billList.getFilterParameter().setQFilters(qFilters);
            // This plan-based filter and order stay in force only until the search started below
            // runs, because doSearch sets its own filter list and order on the same list.
            billList.getFilterParameter().setOrderBy("majorname asc,name asc");
            billList.refreshData();
            this.getView().updateView("project");
            this.getView().updateView("org");
            this.getView().invokeOperation("search");
        }else if("masterplan".equals(sourceOpen) && null != orgIdparma  && null != proId && (beFirst == null || beFirst.equals("true"))){
            this.getModel().setValue("org",orgIdparma);
            this.getModel().setValue("project",proId);
            this.getView().updateView("project");
            this.getView().updateView("org");
            this.getView().invokeOperation("search");
            this.getPageCache().put("beFirst", "false");

        }
        // Runs on every bind, including when neither branch matched. With an empty list,
        // configCellStyle returns at once.
        this.configCellStyle();// 设置成果名称单元格颜色
    }

    /**
     * Colours the result-name cell of each loaded row. Grey means no checked progress report, or
     * no uploaded document found for a report. Green means a checked report is at 100 percent.
     * Reports of every task that shares the row task's sourcetask are used, or only the row task's
     * own reports when it has no sourcetask. Each row costs several loads and queries.
     */
    protected void configCellStyle() {
        BillList taskbilllist = this.getControl(BILLLISTID);
        ListSelectedRowCollection rows = taskbilllist.getCurrentListAllRowCollection();
        if(rows.isEmpty()){
            return;
        }

        for(int rowIndex=0;rowIndex<rows.size();rowIndex++){
            ListSelectedRow taskRow =  rows.get(rowIndex);
            Object taskid = taskRow.getPrimaryKeyValue();
            Object entryid = taskRow.getEntryPrimaryKeyValue();

            // One style per row, keyed by row index and the result-name field. setCellStyle is
            // called once per row, inside the loop.
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(rowIndex);
            cellStyle.setFieldKey(COL_RESULTNAME);

            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskid,
                    MetaDataUtil.getEntityId(getAppId(), "task"));
            DynamicObject sourceTask = task.getDynamicObject("sourcetask");

            // 根据基准任务--找到对应的所有任务
            QFilter sourceFilter = sourceTask == null ? new QFilter("id", "=", taskid) : new QFilter("sourcetask", "=", sourceTask.getPkValue());
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
                    "id", new QFilter[] {sourceFilter});
            List<Object> docEntryIdList = new ArrayList<Object>(10);
            // -- 进度汇报列表
            List<QFilter> filters = new ArrayList<QFilter>(10);
            QFilter taskFilter = new QFilter("task", "in",
                    Arrays.stream(tasks).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            filters.add(taskFilter);

            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            filters.add(statusFilter);
            // Reports come newest first by modifytime. The loop below stops at the first 100
            // percent report, but a grey set by a newer report is then overwritten by green.
            DynamicObject[] taskReports = BusinessDataServiceHelper.load(
                    MetaDataUtil.getEntityId(getAppId(), "taskreport"),
                    ProgressReportConstant.AllProperty+"achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency",
                    filters.toArray(new QFilter[filters.size()]),"modifytime desc");

            if (taskReports == null || taskReports.length == 0) {
                cellStyle.setBackColor("lightgrey");
            } else {
                for (DynamicObject report : taskReports) {
                    // compareTo ignores scale, so a percent of 100.00 also counts as complete.
                    if (report.getBigDecimal("percent").compareTo(new BigDecimal("100")) == 0) {
                        cellStyle.setBackColor("lightgreen");
                        break;
                    }
                    DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
                    if (!entries.isEmpty()) {
                        for(DynamicObject resultdoc : entries){
                            // Matches the report's achieve entry to the row's entry pk by
                            // resultid. Only the first match per report is kept, but
                            // docEntryIdList grows across reports. Once any report has a match,
                            // later reports also query with all ids collected so far.
                            if(entryid.toString().equals(resultdoc.getString("resultid"))){
                                docEntryIdList.add(resultdoc.getPkValue());
                                break;
                            }
                        }
                    }

                    List<String> results = new ArrayList<String>();

                    if(!docEntryIdList.isEmpty()){
                        // The IN list comes from the list's toString with the brackets stripped.
                        // Example: [5, 7] becomes "5, 7".
                        String sql = "SELECT FBASEDATAID FROM T_" + getAppId() + "_UPLOADDOC WHERE FENTRYID in(" + StringUtils.strip(docEntryIdList.toString(),"[]") + ")";
                        results = DB.query(new DBRoute(DBROUTE_PMPMKEY),sql,new ResultSetHandler<List<String>>(){
                            @Override
                            public List<String> handle(ResultSet rs) throws Exception {
                                List<String> result = new ArrayList<String>(10);
                                while (rs.next()) {
                                    result.add(rs.getString(1));
                                }
                                return result;
                            }
                        });
                    }
                    // Grey is set when no uploaded document is found for the entries collected so
                    // far. A later report at 100 percent can still turn it green.
                    if (results.size() == 0) {
                        cellStyle.setBackColor("lightgrey");
                    }
                }
            }
            List<CellStyle> cellStyles = new ArrayList<>();
            cellStyles.add(cellStyle);
            taskbilllist.setCellStyle(cellStyles);
        }
    }

    /**
     * Handles the two hyperlink columns. A result name starts the download, and a task name opens
     * the reporttaskview form for the selected row's task in a new main tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if (COL_RESULTNAME.equals(fieldName)) {
            resultNameHyperLink(args);// 成果名称点击：下载文档
        }else if (COL_TASKNAME.equals(fieldName)) {
            BillList taskbilllist = this.getControl(BILLLISTID);
            ListSelectedRow row = taskbilllist.getCurrentSelectedRowInfo();
            // The primary key is cast to Long. When it is null, a "task does not exist" tip is
            // shown instead of opening a form.
            Long taskPk = (Long) row.getPrimaryKeyValue();
            if (taskPk != null) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
                paramMap.put("pkId", String.valueOf(taskPk));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                showParameter.setAppId(getAppId());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            } else {
                // 任务不存在
                this.getView().showTipNotification(ResManager.loadKDString("任务不存在", "ProResultDocTrackListPlugin_13", "pccs-placs-formplugin", new Object[0]),2000);
            }
        }
    }
    /**
     * 收集当前任务相关的成果文档并下载
     */
    protected void resultNameHyperLink(HyperLinkClickEvent args) {
        // Finds the clicked row by matching its row key to the event's row index, and does nothing
        // if no row matches. It then gathers every achieve entry of the task's checked reports
        // whose resultid equals the row's entry pk. Unlike configCellStyle, it uses only this
        // task, not the tasks sharing its sourcetask.
        BillList taskbilllist = this.getControl(BILLLISTID);
        ListSelectedRowCollection rows = taskbilllist.getCurrentListAllRowCollection();

        Optional<ListSelectedRow> currentRow = rows.stream().filter(row -> row.getRowKey() == args.getRowIndex()).findFirst();
        if(!currentRow.isPresent()){
            return;
        }

        Object taskid = currentRow.get().getPrimaryKeyValue();
        Object entryid = currentRow.get().getEntryPrimaryKeyValue();

        List<Object> docEntryIdList = new ArrayList<>();
        // -- 进度汇报列表
        List<QFilter> filters = new ArrayList<QFilter>(10);
        QFilter taskFilter = new QFilter("task", "=", taskid);
        filters.add(taskFilter);

        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters.add(statusFilter);
        DynamicObject[] taskReports = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "taskreport"),
                ProgressReportConstant.AllProperty+"achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency",
                filters.toArray(new QFilter[filters.size()]),"modifytime desc");

        // 未开始汇报
        if (taskReports == null || taskReports.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务尚未开始汇报。", "ProResultDocTrackListPlugin_14", "pccs-placs-formplugin", new Object[0]),2000);
            return;
        }
        // 已开始汇报
        else {
            for (DynamicObject report : taskReports) {
                DynamicObjectCollection entries = report.getDynamicObjectCollection("achieveentity");
                // No break here, so every matching entry of every report is collected, newest
                // report first.
                if (!entries.isEmpty()) {
                    for(DynamicObject resultdoc : entries){
                        if(entryid.toString().equals(resultdoc.getString("resultid"))){
                            docEntryIdList.add(resultdoc.getPkValue());
                        }
                    }
                }
            }

            if(docEntryIdList.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("当前任务未上传文档，下载失败。", "ProResultDocTrackListPlugin_15", "pccs-placs-formplugin", new Object[0]),2000);
                return ;
            }

            List<String> results = new ArrayList<String>();
            // Queries upload documents one entry at a time and stops at the first entry that
            // returns any rows. Example: for entries [8, 9], where 8 has none and 9 has
            // attachments a and b, both a and b are downloaded.
            for (Object docEntryId : docEntryIdList) {
                if(!results.isEmpty()){
                    break;
                }
                String sql = "SELECT FBASEDATAID FROM T_" + getAppId() + "_UPLOADDOC WHERE FENTRYID = " + docEntryId;
                results = DB.query(new DBRoute(DBROUTE_PMPMKEY),sql,new ResultSetHandler<List<String>>(){
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                        List<String> result = new ArrayList<String>(10);
                        while (rs.next()) {
                            result.add(rs.getString(1));
                        }
                        return result;
                    }
                });
            }
            if(results==null || results.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("当前任务尚未上传文档，下载失败。", "ProResultDocTrackListPlugin_16", "pccs-placs-formplugin", new Object[0]),2000);
                return ;
            }
            // 文档下载
            for(String basedataId : results){
                // Each attachment id is looked up in T_BD_ATTACHMENT on the basedata route to get
                // its stored URL.
                String sql = "SELECT FURL FROM T_BD_ATTACHMENT WHERE FID = " + basedataId;
                List<String> files = DB.query(new DBRoute("basedata"),sql,new ResultSetHandler<List<String>>(){
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                        List<String> result = new ArrayList<String>(10);
                        while (rs.next()) {
                            result.add(rs.getString(1));
                        }
                        return result;
                    }
                });
                // Only the first URL returned is used. It is turned into a full attachment URL,
                // wrapped with the encrypted session, and sent to the browser as a download, one
                // download per attachment.
                String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(files.get(0)));
                this.getView().download(attUrl);
            }
        }
    }

    /**
     * Only the project F7 is handled. Other F7 fields pass through unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if(StringUtils.equals("project", propName) ){
            this.beforeProjectF7(beforeF7SelectEvent);
        }
    }

    /**
     * 项目下拉框构造数据
     */
    protected void beforeProjectF7(BeforeF7SelectEvent beforeF7SelectEvent){
        // Reads org from the data entity. When no org is chosen, no filter is added and the F7 is
        // not limited by organization.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if(org!=null) {
            String orgId = org.getString("id");
            //应用组织，当前组织负责的项目
            QFilter orgFilter = new QFilter("useorg","=",Long.valueOf(orgId));
            beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
        }
    }
}
