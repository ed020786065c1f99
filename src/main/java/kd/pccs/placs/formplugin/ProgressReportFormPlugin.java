/*
 * Drives the task progress report bill form. It fills the form from a task and the task's checked
 * reports, keeps the progress, completion and completion-time fields in step, and checks the bill
 * before it is saved or submitted. afterBindData reads the form's custom parameters and picks one
 * mode: add, edit, view percent, or opening a past report from a history link. Each mode loads the
 * task and fills the result, report-record and attachment entries from it. Edits to percent or
 * iscomplete while resolution-task rows exist first show a confirm dialog, and confirmCallBack
 * finishes or reverts the change by its callback id. updateTips turns the gap between completion
 * time and the task's planned end into a red delay message.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.ProgressTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.FrequencyEnum;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * 汇报界面
 */
public class ProgressReportFormPlugin extends AbstractPlacsBillPlugin implements HyperLinkClickListener,RowClickEventListener, BeforeF7SelectListener{
    protected static final Log logger = LogFactory.getLog(ProgressReportFormPlugin.class);
    /**
     * 进度值是否为100
     */
    protected static final String PERCENT_OK = "100";
    /**
     * 协办人类型
     */
    public static final int COOPERATE_PERSONTYPE = 2;
    /**
     * 删除会议决议录入中行记录
     */
    protected static final String DELETE_RESOLUTION_ENTRY = "deleteresolutionentry";

    /**
     * 注册相关事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The base plugin registers its own listeners first. The two grids below then send their
        // events back into this plugin.
        super.registerListener(e);
        //点击进度记录事件
        EntryGrid entryGrid = this.getControl("reportrecordentity");
        // Hyperlink clicks on the progress-record grid go to hyperLinkClick. That method only
        // reacts to the resultdate column and opens the matching past report read-only.
        entryGrid.addHyperClickListener(this);
        //点击任务区事件
        EntryGrid taskEntryGrid = this.getControl("resolutionentity");
        // Row clicks on the resolution-task grid go to entryRowClick. It shows or hides the
        // result-document panel for the row that was clicked.
        taskEntryGrid.addRowClickListener(this);
    }


    /**
     * 数据处理
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after the model is bound, so the values set here replace what binding loaded. The
        // mode comes only from the form's custom parameters.
        super.afterBindData(e);

        FormShowParameter param = this.getView().getFormShowParameter();

        //必传字段taskId  任务id
        Map customMap = param.getCustomParams();
        // Every branch needs taskId plus one mode flag. The flags are checked in the order
        // addreport, editreport, viewPercent, hyper, so if several are present only the first one
        // found applies. With no taskId, no branch runs.
        Object taskIdValue = customMap.get("taskId");

        //新增汇报
        if(null != taskIdValue && null != customMap.get("addreport")){
            addReport(customMap);
        }else if(null != taskIdValue && null != customMap.get("editreport")){
            //编辑汇报
            editReport(customMap);
        }else if(null != taskIdValue && null != customMap.get("viewPercent")){
            //查看完成进度
            viewPercent(customMap);
        }else if(null != taskIdValue && null != customMap.get("hyper")){
            //来源于任务单的历史数据点击操作,从其他地方打开会议详情页面
            //获取任务实体
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskIdValue, MetaDataUtil.getEntityId(this.getAppId(),"task"));
            // This branch serves forms opened by hyperLinkClick, which puts the task id under both
            // taskId and hyper. It lists only the checked reports older than this report.
            setHyperHuibaoJlEntry(task);
            hideSubmit(task);
            updateTips();
            this.getView().setVisible(false, "achieverecord");
        }
        // Runs in every mode. Unless percent is exactly "100" and the task has the meeting
        // transaction type, it deletes all resolution-task rows and hides the resolution panels.
        showInputResolution();
        // With no resolution rows, the task-assignment panel and the result-document panel have
        // nothing to show, so they stay hidden.
        if(this.getModel().getEntryRowCount("resolutionentity") <= 0){
            this.getView().setVisible(false,"assigntaskpanel", "advconap11");
        }
        // Resets the change flag after all the values filled in above. Otherwise the close check
        // would treat that filling as unsaved user edits.
        this.getModel().setDataChanged(false);

        //设置最小可选完成进度
        if(taskIdValue != null){
            // Finds the newest checked report flagged latest for this task. Its percent becomes
            // the lower bound of the percent control, so a new report cannot go below earlier
            // progress.
            DynamicObject latestReportRecord = getLatestTaskReportRecord(taskIdValue);
            if (latestReportRecord != null) {
                String minValue = latestReportRecord.getString("percent");
                // The control metadata goes in as {"item": {"min": value}}. For example, if the
                // last checked report says 60, the percent control will not accept a value below
                // 60.
                Map<String, Object> items = new HashMap(1);
                //不能比历史汇报小
                items.put("min", minValue);
                Map<String, Object> params = new HashMap(1);
                params.put("item", items);
                this.getView().updateControlMetadata("percent", params);
            }
        }
    }

    /**
     * 查看完成进度
     * @param customMap
     */
    protected void viewPercent(Map customMap) {
        // Read-only view of progress. The report panels are hidden. Result attachments are shown
        // only when one of the task's transaction types has the result number.
        Object taskId = customMap.get("taskId");
        this.getView().setVisible(false,"advconap", "attachmentpanel", "advconap1");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(this.getAppId(), "task"));
        // The flag ends up true if any transaction type has the result number. Each type is loaded
        // one at a time by its base-data id.
        boolean showResultEntry = false;
        //判断是否是成果类型
        DynamicObjectCollection txCollections = task.getDynamicObjectCollection("transactiontype");
        for (DynamicObject tx : txCollections) {
            Long baseDataId = tx.getLong("fbasedataid_id");
            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
            if(Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))){
                showResultEntry = true;
            }
        }
        if(showResultEntry){
            //查看上次完成进度
            QFilter taskid = new QFilter("task", "=", task.getPkValue());
            QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter[] filters = new QFilter[] { taskid, taskreportStatus };
            // Loads every checked report of the task, newest first (modifytime desc).
            // setAchievementAttach treats index 0 as the current attachments and all later reports
            // as history, so this sort order is required.
            DynamicObject[] taskReports = BusinessDataServiceHelper.load(
                    MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),
                    ProgressReportConstant.AllProperty
                            + "achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency",
                    filters, "modifytime desc");
            DynamicObjectCollection taskDocEntry = task.getDynamicObjectCollection("taskresultdocentry");

            //获取附件
            setAchievementAttach(taskDocEntry, taskReports);
            // The entry rows were built directly in the model, so the grid is refreshed to show
            // them.
            this.getView().updateView("entryentity");
        }else {
            // Tasks without the result type hide the achievement records and show only the plain
            // attachment panel.
            this.getView().setVisible(false, "achieverecord");
            this.getView().setVisible(true,"attachmentpanel");
        }
        updateTips();
        // The caption follows the completion flag: "actual completion time" when complete,
        // "expected completion time" otherwise.
        boolean iscomplete = (Boolean) this.getModel().getValue("iscomplete");
        FieldEdit completeTime = this.getView().getControl("completetime");
        if(iscomplete){
           completeTime.setCaption(new LocaleString(ResManager.loadKDString("实际完成时间",
                   "ProgressReportFormPlugin_0", "pccs-placs-formplugin",
                   new Object[0])));
        }else {
            completeTime.setCaption(new LocaleString(ResManager.loadKDString("预计完成时间",
                    "ProgressReportFormPlugin_1", "pccs-placs-formplugin",
                    new Object[0])));
        }
        this.getView().updateView("completetime");
    }

    /**
     * 编辑汇报
     * @param customMap
     */
    protected void editReport(Map customMap) {
        // Edit mode reuses the saved report in the model. It refreshes the panels, the entries and
        // the reporter label from the current state of the task.
        Object taskId = customMap.get("taskId");
        //获取任务实体
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(this.getAppId(),"task"));

        // hideSubmit also sets the completetime caption, so the caption below only matters in the
        // complete case.
        hideSubmit(task);

        // The model entity holds the report as it was saved, including its iscomplete flag.
        DynamicObject model = this.getModel().getDataEntity();
        //完成时间控件
        FieldEdit completeTime = this.getView().getControl("completetime");

        //完成复选框 ；完成时间
        boolean iscomplete = model.getBoolean("iscomplete");
        // For a completed report, the completion time is locked and reset to the current time
        // every time the edit form opens.
        if(iscomplete){
            this.getView().setEnable(false, "completetime");
            this.getModel().setValue("completetime", new Date());
            completeTime.setCaption(new LocaleString(ResManager.loadKDString("实际完成时间",
                    "ProgressReportFormPlugin_0", "pccs-placs-formplugin",
                    new Object[0])));
        }

        // The person parameter must be an Integer. setFieldByPersonType casts it to int and
        // compares it with the co-person type constant.
        if(null != customMap.get("person")){
            setFieldByPersonType(customMap.get("person"));
        }
        //成果 字段
        setAchievementEntry(task, "editchengguo");
        //进度记录 字段
        setReportRecordEntry(task);

        // Must run after setReportRecordEntry. isComplete reads the first report-record row to
        // decide whether the progress fields stay editable.
        isComplete(task);

        updateTips();
        // Passing "edit" makes modifyPerson label the reporter from the modifier field, not the
        // creator.
        modifyPerson(task,"edit");
        this.getView().setVisible(false, "achieverecord");
    }

    /**
     * 新增汇报
     * @param customMap
     */
    protected void addReport(Map customMap) {
        // Starts a new report. Task, percent and completion time are copied from the task before
        // the entries are filled.
        Object taskId = customMap.get("taskId");
        //获取任务实体
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(this.getAppId(),"task"));
        //获取页面任务字段数据
        this.getModel().setValue("task", task.getPkValue());

        //完成进度  任务中的
        this.getModel().setValue("percent", task.getBigDecimal("percent"));
        //完成时间
        QFilter taskReportNew = new QFilter("latest", "=", "1");
        // The completion time comes from the task's latest checked report, filtered with latest =
        // "1". If there is no such report, it falls back to the task's planned end time.
        QFilter taskid = new QFilter("task", "=", task.getPkValue());
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = new QFilter[] { taskid, taskreportStatus, taskReportNew };
        DynamicObject[] taskReportObjs =  BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),
                ProgressReportConstant.AllProperty,
                filters);
        // If more than one report matches, the first one in the array is used.
        if(null != taskReportObjs && taskReportObjs.length > 0){
            this.getModel().setValue("completetime", taskReportObjs[0].getDate("completetime"));
        }else{
            this.getModel().setValue("completetime", task.getDate("planendtime"));
        }

        // updateTips reads the task from the model, so it must run after the task field is set
        // above.
        updateTips();

        // Called with the loaded task, whose percent decides whether the submit-without-progress
        // button is shown.
        hideSubmit(task);

        if(null != customMap.get("person")){
            setFieldByPersonType(customMap.get("person"));
        }
        //汇报内容根据任务关联意向成果  原始的成果
        setAchievementEntry(task, null);
        //进度记录，关联的历史汇报
        setReportRecordEntry(task);

        // Runs after the report records are filled, because it reads their first row's
        // autocompleteentry flag.
        isComplete(task);
        // The "add" key makes the creator the reporter and copies createtime into modifytime.
        modifyPerson(task,"add");
        this.getView().setVisible(false, "achieverecord");
    }

    /**
     * 提交按钮的处理
     * @param task
     */
    protected void hideSubmit(DynamicObject task) {
        //完成度不为100 不显示仅提交按钮
        BigDecimal percent = task.getBigDecimal("percent");
        // intValue drops the fraction, so 99.9 counts as 99 and hides the button, while 100.4
        // counts as 100 and keeps it. A null percent leaves the button as it is.
        if(null != percent && percent.intValue() != 100){
            this.getView().setVisible(false, "submitnopro");
        }

        //完成复选框 ；完成时间
        boolean iscomplete = (Boolean) this.getModel().getValue("iscomplete");
        // The caption matches the iscomplete flag already in the model. The model must hold a
        // Boolean here, because the value is unboxed.
        FieldEdit completeTime = this.getView().getControl("completetime");
        if(iscomplete){
            completeTime.setCaption(new LocaleString(ResManager.loadKDString("实际完成时间",
                    "ProgressReportFormPlugin_0", "pccs-placs-formplugin",
                    new Object[0])));
        }else {
            completeTime.setCaption(new LocaleString(ResManager.loadKDString("预计完成时间",
                    "ProgressReportFormPlugin_1", "pccs-placs-formplugin",
                    new Object[0])));
        }
        this.getView().updateView("completetime");
    }

    /**
     * 汇报人字段的处理(变更)
     * @param person
     */
    protected void setFieldByPersonType(Object person) {
        // The unboxing cast needs an Integer. Any other type throws ClassCastException.
        int personType = (int)person;
        FieldEdit completeTime = this.getView().getControl("completetime");
        // 协办人，进度，是否完成，完成时间，都不需要写
        if(personType == COOPERATE_PERSONTYPE){
            // A co-person reports no progress or completion of their own. These three fields are
            // locked and no longer required.
            this.getView().setEnable(false, "iscomplete", "percent", "completetime");
            FieldEdit percent = this.getView().getControl("percent");
            percent.setMustInput(false);
            completeTime.setMustInput(false);
            // The clear runs between beginInit and endInit so it counts as initialization, not as
            // a user edit. That keeps propertyChanged from reacting to it.
            this.getModel().beginInit();
            this.getModel().setValue("completetime", null);
            this.getView().updateView("completetime");
            this.getModel().endInit();
        }else{
            // Every other person type must fill in percent and completion time.
            FieldEdit percent = this.getView().getControl("percent");
            percent.setMustInput(true);
            completeTime.setMustInput(true);
        }
    }

    /**
     * 设置汇报记录
     * @param task
     */
    protected void setHyperHuibaoJlEntry(DynamicObject task) {
        // The task's achievementnode decides the layout. "1" (any case) shows the result panel;
        // any other value, including null, shows the plain attachment panel.
        String achievementnode = task.getString("achievementnode");
        if(StringUtils.equalsIgnoreCase(achievementnode, "1")){
            //编辑后
            this.getView().setVisible(true,"advconap");
            this.getView().setVisible(false,"attachmentpanel");
        }else{
            //编辑前
            this.getView().setVisible(false,"advconap");
            this.getView().setVisible(true,"attachmentpanel");
        }


        DynamicObject model = this.getModel().getDataEntity();
        // This report's modifytime is the cut-off point for its history.
        Date hbdate = model.getDate("modifytime");
        QFilter taskid = new QFilter("task", "=", task.getPkValue());
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());

        // Strictly earlier, so the report being viewed does not appear in its own history.
        QFilter beginhbdate = new QFilter("modifytime", "<", hbdate);

        QFilter[] filters = new QFilter[] { taskid, taskreportStatus,beginhbdate };
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),
                ProgressReportConstant.AllProperty,
                filters, "modifytime desc");
        // 清空数据
        this.getModel().deleteEntryData("reportrecordentity");
        // The rows follow the query's newest-first order. The old rows were cleared above, so the
        // entry shows exactly this result.
        for(DynamicObject taskreport : taskReportObjs){
            int rowIndex = this.getModel().createNewEntryRow("reportrecordentity");
            setReportRecordEntryByRowIndex(taskreport, rowIndex);
        }
        this.getView().updateView("reportrecordentity");
    }

    /**
     * 是否完成
     * @param task
     */
    protected void isComplete(DynamicObject task) {
        // getInt drops the fraction, so 100.00 becomes "100" and matches, while 99.9 becomes "99"
        // and does not.
        int percent = task.getInt("percent");
        if(StringUtils.equalsIgnoreCase(String.valueOf(percent), PERCENT_OK)){
            // 结合进度记录汇报过来的任务 查看是否允许修改进度 是否完成
            DynamicObjectCollection reportRecordEntity = (DynamicObjectCollection) this.getModel().getValue("reportrecordentity");
            // 是否允许修改进度和是否完成 都为false的情况下都不可编辑
            if (reportRecordEntity != null && !reportRecordEntity.isEmpty()) {
                // Row 0 is the newest report of the current task, because setReportRecordEntry
                // adds rows newest first and appends older task versions after them.
                DynamicObject reportRecord = reportRecordEntity.get(0);
                boolean autoComplete = reportRecord.getBoolean("autocompleteentry");
                // If the newest report did not auto-complete, the user cannot change completion.
                // With no record rows at all, the fields are locked too.
                if (autoComplete == false) {
                    // 为false的情况下 都不可编辑
                    this.getView().setEnable(false, "iscomplete", "percent", "completetime");
                 }
            }else {
                this.getView().setEnable(false, "iscomplete", "percent", "completetime");
            }
            Date date = task.getDate("realendtime");
            // The forced values (100, complete, the task's real end time) are set between
            // beginInit and endInit so the percent and iscomplete handlers do not run. Those
            // handlers would otherwise show the resolution confirm dialogs.
            this.getModel().beginInit();
            this.getModel().setValue("percent",PERCENT_OK);
            this.getModel().setValue("iscomplete",true);
            this.getModel().setValue("completetime",date);
            this.getView().updateView("percent");
            this.getView().updateView("iscomplete");
            this.getView().updateView("completetime");
            this.getModel().endInit();

        }
    }

    /**
     * 完成进度为100附件处理
     * @param taskDocEntry
     * @param taskReports
     */
    protected void setAchievementAttach(DynamicObjectCollection taskDocEntry, DynamicObject[] taskReports) {
        //获取任务至诚果的附件信息
        Map<String,DynamicObject> newMap = new HashMap<>();
        // Maps each result id to every achievement row from older reports, which are all the
        // reports after index 0.
        Map<String,List<DynamicObject>> oldMap = new HashMap<>();
        // taskReports must be sorted newest first. Only index 0 fills newMap, so it counts as the
        // current upload.
        for(int i = 0; i< taskReports.length; i++){
            DynamicObjectCollection huibaoEntrys = taskReports[i].getDynamicObjectCollection("achieveentity");

            if(i==0){
                for(DynamicObject entry : huibaoEntrys){
                    // If the newest report has two rows with the same resultid, the later row
                    // replaces the earlier one in the map.
                    newMap.put(entry.get("resultid").toString(), entry);
                }
            }else{
                for(DynamicObject entry : huibaoEntrys){
                    String resultId = entry.get("resultid").toString();
                    List<DynamicObject> resultIds = oldMap.get(resultId);
                    if(null != resultIds){
                        resultIds.add(entry);
                    }else{
                        List<DynamicObject> list = new ArrayList<>();
                        list.add(entry);
                        oldMap.put(resultId, list);
                    }
                }
            }
        }


        // 清空数据
        this.getModel().deleteEntryData("entryentity");
        // Builds one row for each result document on the task. Attachments are matched by the
        // document's pk against the stored resultid, so uploads for documents later removed from
        // the task are not shown.
        for(DynamicObject taskDoc : taskDocEntry){
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            DynamicObject newEntry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            // Fills the cg-prefixed display fields before the attachment collections are set on
            // the same row entity.
            setHistoryAchievement(taskDoc, rowIndex);
            if (null != newMap.get(taskDoc.getPkValue().toString())) {
                DynamicObject huibaoEntry = newMap.get(taskDoc.getPkValue().toString());
                newEntry.set("newattachment", huibaoEntry.getDynamicObjectCollection("attachmentfield"));
            }

            if(null != oldMap.get(taskDoc.getPkValue().toString())){
                List<DynamicObject> huibaoentryS = oldMap.get(taskDoc.getPkValue().toString());
                //多次修改后的数据合并当前的option
                DynamicObjectCollection historyC = new DynamicObjectCollection();
                for (DynamicObject huibaoentry:huibaoentryS){
                    historyC.addAll(huibaoentry.getDynamicObjectCollection("attachmentfield"));
                }
                newEntry.set("historyattachment", historyC);
            }
        }
    }

    /**
     * 汇报内容的处理
     * @param cg
     * @param rowIndex
     */
    protected void setHistoryAchievement(DynamicObject cg, int rowIndex) {
        // Writes the document's name, force flag, description, frequency and pk into the
        // entryentity row at rowIndex.
        this.getModel().setValue("cgresultname", cg.get("resultname"), rowIndex);
        this.getModel().setValue("cgforce", cg.get("force"), rowIndex);
        this.getModel().setValue("cgdesc", cg.get("resultdescription"), rowIndex);
        this.getModel().setValue("cgfrequency", cg.get("frequency"), rowIndex);
        this.getModel().setValue("cgresultid", cg.getPkValue(), rowIndex);
    }

    /**
     * 汇报人
     * @param task
     */
    protected void modifyPerson(DynamicObject task, String key) {
        // Chooses the reporter label and person type. The checks run in order: responsible person,
        // then co-person, then sharer. The first match wins. If none match, both fields keep their
        // old values.
        DynamicObject responPerson = task.getDynamicObject("responsibleperson");
        DynamicObjectCollection cooperatePersons = task.getDynamicObjectCollection("multicooperationperson");
        // The ids of the multi-select base data are compared as strings with the creator's or
        // modifier's id.
        List<String> cooperatePersonIds = cooperatePersons.stream().map(o -> o.getString("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject sharer = task.getDynamicObject("sharer");
        //添加界面
        if(StringUtils.equalsIgnoreCase(key, "add")){
            //直接汇报人为创建人
            if(null != this.getModel().getValue("creator")){
                // When adding, the creator is also the modifier, so the reporter is whoever
                // created the bill.
                this.getModel().setValue("modifier",this.getModel().getValue("creator"));
                DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
                String name = creator.getString("name");
                if((null != responPerson) && StringUtils.equals(responPerson.getString("id"), creator.getString("id"))){
                    this.getModel().setValue("huibaoperson",
                            String.format(ResManager.loadKDString("%s（主责人）",
                                    "ProgressReportFormPlugin_27", "pccs-placs-formplugin",
                                    new Object[0]), name));
                    // The persontype code saved here is what doSave uses to pick which other open
                    // reports block a new one.
                    this.getModel().setValue("persontype", PersonTypeEnum.RESPONSIBLEPERSON.getValue());
                }else if((null != cooperatePersons) && (cooperatePersons.size()>0) && cooperatePersonIds.contains(creator.getString("id"))){
                    this.getModel().setValue("huibaoperson",
                            String.format(ResManager.loadKDString("%s（协办人）",
                                    "ProgressReportFormPlugin_28", "pccs-placs-formplugin",
                                    new Object[0]), name));
                    this.getModel().setValue("persontype", PersonTypeEnum.COOPERATIONPERSON.getValue());
                }else if((null != sharer) && StringUtils.equals(sharer.getString("id"), creator.getString("id"))){
                    this.getModel().setValue("huibaoperson",
                            String.format(ResManager.loadKDString("%s（共享人）",
                                    "ProgressReportFormPlugin_29", "pccs-placs-formplugin",
                                    new Object[0]), name));
                    this.getModel().setValue("persontype", PersonTypeEnum.SHARER.getValue());
                }
            }

            //直接汇报时间为创建时间
            if(null != this.getModel().getValue("createtime")){
                // Copies createtime into modifytime, so the new report's time starts at its
                // creation time.
                this.getModel().setValue("modifytime",this.getModel().getValue("createtime"));
            }
        }else{
            // When editing, the modifier decides the role and the creator is left as it is. A null
            // modifier would fail at getString.
            DynamicObject modifier = (DynamicObject)this.getModel().getValue("modifier");
            String name = modifier.getString("name");
            if((null != responPerson) && StringUtils.equals(responPerson.getString("id"), modifier.getString("id"))){
                //编辑汇报只是修改，创建人不修改，编辑汇报人只显示主责人
                this.getModel().setValue("huibaoperson",
                        String.format(ResManager.loadKDString("%s（主责人）",
                                "ProgressReportFormPlugin_27", "pccs-placs-formplugin",
                                new Object[0]), name));
                this.getModel().setValue("persontype", PersonTypeEnum.RESPONSIBLEPERSON.getValue());
            }else if((null != cooperatePersons) && (cooperatePersons.size()>0) && cooperatePersonIds.contains(modifier.getString("id"))){
                //编辑汇报只是修改，创建人不修改，编辑汇报人变为协办人
                this.getModel().setValue("huibaoperson",
                        String.format(ResManager.loadKDString("%s（协办人）",
                                "ProgressReportFormPlugin_28", "pccs-placs-formplugin",
                                new Object[0]), name));
                this.getModel().setValue("persontype", PersonTypeEnum.COOPERATIONPERSON.getValue());
            }else if((null != sharer) && StringUtils.equals(sharer.getString("id"), modifier.getString("id"))){
                //编辑汇报，创建人不变，汇报人变为共享人
                this.getModel().setValue("huibaoperson",
                        String.format(ResManager.loadKDString("%s（共享人）",
                                "ProgressReportFormPlugin_29", "pccs-placs-formplugin",
                                new Object[0]), name));
                this.getModel().setValue("persontype", PersonTypeEnum.SHARER.getValue());
            }
        }

        // Both fields were changed in the model above, so their controls are refreshed.
        this.getView().updateView("huibaoperson");
        this.getView().updateView("persontype");
    }

    /**
     * 任务的汇报内容（原始的意向成果）
     * @param task
     */
    protected void setAchievementEntry(DynamicObject task,String key) {
        // Fills achieveentity from the task's result documents, but only for tasks with the result
        // transaction type. Otherwise the plain attachment panel is shown.
        boolean showResultEntry = false;
        //判断是否是成果类型
        DynamicObjectCollection txCollections = task.getDynamicObjectCollection("transactiontype");
        for (DynamicObject tx : txCollections) {
            Long baseDataId = tx.getLong("fbasedataid_id");
            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
            if(Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))){
                showResultEntry = true;
            }
        }
        if(showResultEntry){
            this.getView().setVisible(true,"advconap");
            this.getView().setVisible(false,"attachmentpanel");
            // The task's result documents are the template for each row: name, force flag,
            // description and frequency.
            DynamicObjectCollection taskDocEntry = task.getDynamicObjectCollection("taskresultdocentry");

            //编辑时taskDocEntry有了新的变更（当前的新增option），并且已经存在的成果附件也已变更，所以需要根据最新的数据渲染，不能更新返回最新的。
            if(StringUtils.equals(key,"editchengguo")){
                // 更新最新的任务成果视图数据，最新的附件更新
                DynamicObjectCollection huibaocgEntry = this.getModel().getEntryEntity("achieveentity");
                // Keeps the attachments already uploaded in this report, keyed by resultid. They
                // are put back onto the rebuilt rows for the same document.
                Map<String,DynamicObject>  map = new HashMap<>();
                for(DynamicObject entry : huibaocgEntry){
                    map.put(entry.get("resultid").toString(), entry);
                }
                // 清空数据
                this.getModel().deleteEntryData("achieveentity");
                // The entry is rebuilt from the task. Documents added to the task since the report
                // was saved appear with no attachment, and removed documents disappear.
                for(DynamicObject taskDoc : taskDocEntry){
                    int rowIndex = this.getModel().createNewEntryRow("achieveentity");
                    DynamicObject newEntry = this.getModel().getEntryRowEntity("achieveentity", rowIndex);
                    newEntry.set("resultname",taskDoc.get("resultname"));
                    newEntry.set("force",taskDoc.get("force"));
                    newEntry.set("desc",taskDoc.get("resultdescription"));
                    newEntry.set("frequency",taskDoc.get("frequency"));
                    newEntry.set("resultid", taskDoc.getPkValue());
                    if (null != map.get(taskDoc.getPkValue().toString())) {
                        DynamicObject oldentry = map.get(taskDoc.getPkValue().toString());
                        newEntry.set("attachmentfield", oldentry.getDynamicObjectCollection("attachmentfield"));
                    }
                }
            }else {
                // 清空数据
                this.getModel().deleteEntryData("achieveentity");
                for(DynamicObject taskDoc : taskDocEntry){
                    int rowIndex = this.getModel().createNewEntryRow("achieveentity");
                    // In add mode, rows are filled through the row-index overload with no
                    // attachments.
                    setAchievementEntry(taskDoc, rowIndex);
                }
            }

            // Refreshes the grid once, after all rows are built.
            this.getView().updateView("achieveentity");
        }else{
            this.getView().setVisible(false,"advconap");
            this.getView().setVisible(true,"attachmentpanel");
        }
    }

    /**
     * 汇报内容的处理
     * @param cg
     * @param rowIndex
     */
    protected void setAchievementEntry(DynamicObject cg, int rowIndex) {
        // Same field mapping as setHistoryAchievement, but it writes to achieveentity's unprefixed
        // fields.
        this.getModel().setValue("resultname", cg.get("resultname"), rowIndex);
        this.getModel().setValue("force", cg.get("force"), rowIndex);
        this.getModel().setValue("desc", cg.get("resultdescription"), rowIndex);
        this.getModel().setValue("frequency", cg.get("frequency"), rowIndex);
        this.getModel().setValue("resultid", cg.getPkValue(), rowIndex);
    }


    /**
     * 汇报记录的处理
     * @param task 任务
     */
    protected void setReportRecordEntry(DynamicObject task) {
        // Lists every checked report of this task, newest first. Reports from older versions of
        // the task are then appended after them.
        QFilter taskid = new QFilter("task", "=", task.getPkValue());
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = new QFilter[] { taskid, taskreportStatus };
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),
                ProgressReportConstant.AllProperty,
                filters, "modifytime desc");
        // 清空数据
        this.getModel().deleteEntryData("reportrecordentity");
        // The old rows were deleted just before, so nothing is doubled when this runs again.
        for(DynamicObject taskreport : taskReportObjs){
            int rowIndex = this.getModel().createNewEntryRow("reportrecordentity");
            setReportRecordEntryByRowIndex(taskreport, rowIndex);
        }

        // History rows must come after the current task's rows. isComplete reads row 0 and expects
        // a report of the current task there.
        setHistoryReportRecordEntry(task);

        this.getView().updateView("reportrecordentity");
    }

    /**
     * 返回任务最近一次已审核的汇报记录
     *
     * @param id 任务id
     * @return 汇报记录
     */
    private DynamicObject getLatestTaskReportRecord(Object id) {
        //获取本次汇报的任务信息
        QFilter filters = new QFilter("task", "=", Long.parseLong(id.toString()))
                .and("latest", "=", '1')
                .and("billstatus", "=", StatusEnum.CHECKED.getValue());
        // The id is parsed through toString, so a non-numeric value throws NumberFormatException.
        // The filter adds latest = '1' and checked status. Returns null when there is no match.
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "taskreport"), ProgressReportConstant.AllProperty, new QFilter[]{filters});
    }

    /**
     * 加载历史任务的汇报记录
     *
     * @param task 会议组织下当前的任务单
     */
    protected void setHistoryReportRecordEntry(DynamicObject task) {
        // History applies only to the latest version of a changed task, that is, one with both a
        // source task and a previous-change task. Any other task returns with no history added.
        boolean isLatest = task.getBoolean("islatest");
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        DynamicObject precChangeTask = task.getDynamicObject("prechangetask");
        if (!isLatest || precChangeTask == null || sourceTask == null) {
            return;
        }

        // Finds every non-latest task version that shares the same source task.
        QFilter sourceTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
        QFilter isLatestFilter = new QFilter("islatest", "=", false);
        QFilter[] filters = new QFilter[]{sourceTaskFilter, isLatestFilter};
        // Only the ids are loaded, to build the "in" filter below.
        DynamicObject[] historyTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", filters);
        Set<Object> taskIds = new HashSet<>(historyTasks.length);
        for (DynamicObject historyTask : historyTasks) {
            taskIds.add(historyTask.getPkValue());
        }

        //通过所有的任务去找相关的汇报记录
        QFilter taskid = new QFilter("task", "in", taskIds);
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters = new QFilter[]{taskid, taskreportStatus};
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "taskreport"), ProgressReportConstant.AllProperty, filters, "modifytime desc");

        //渲染历史任务汇报记录

        //新建一个变量专门用于记录过去任务汇报的行数，用于设置相关的颜色
        int[] oldTaskReportIndex = new int[taskReportObjs.length];
        // i is the slot index into oldTaskReportIndex. It advances once per appended row.
        int i = 0;
        for (DynamicObject taskreport : taskReportObjs) {
            int rowIndex = this.getModel().createNewEntryRow("reportrecordentity");
            // Keeps each appended row index so only these history rows get greyed out.
            oldTaskReportIndex[i++] = rowIndex;
            setReportRecordEntryByRowIndex(taskreport, rowIndex);
        }
        if (oldTaskReportIndex.length > 0) {
            //设置行的背景颜色，达到区分这条记录不可编辑
            EntryGrid reportEntry = this.getView().getControl("reportrecordentity");
            // The grey background marks rows that belong to earlier task versions.
            reportEntry.setRowBackcolor("lightgrey", oldTaskReportIndex);
        }

    }

    /**
     * 汇报记录的渲染
     * @param taskreport
     * @param rowIndex
     */
    protected void setReportRecordEntryByRowIndex(DynamicObject taskreport, int rowIndex) {
        // Maps one report onto a record row. completeprocess is stored as text, which doSubmit
        // compares with "100".
        this.getModel().setValue("resultdate", taskreport.getDate("modifytime"), rowIndex);
        this.getModel().setValue("completeprocess", taskreport.getString("percent"), rowIndex);
        this.getModel().setValue("resultstatus", taskreport.get("billstatus"), rowIndex);
        this.getModel().setValue("reportperson", taskreport.get("huibaoperson"), rowIndex);
        this.getModel().setValue("completedesc", taskreport.get("reportdesc"), rowIndex);
        // taskreport and historytask are what hyperLinkClick passes to open this report. The
        // autocompleteentry flag is what isComplete reads.
        this.getModel().setValue("taskreport", taskreport.getPkValue(), rowIndex);
        //我们还需要记录对应的历史任务
        this.getModel().setValue("historytask", taskreport.getDynamicObject("task").getPkValue(), rowIndex);
        //这个用于记录用户汇报记录
        this.getModel().setValue("autocompleteentry", taskreport.getBoolean("autocomplete"), rowIndex);
    }

    /**
     * 任务区点击事件（行数据选中事件）
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The listener is registered only on resolutionentity, so the key check is a guard.
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if(StringUtils.equals("resolutionentity", entryKey)){
            //获取当前行索引
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("resolutionentity");
            setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs the base plugin's handling first. Then it dispatches on the name of the changed
        // property.
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only the first change in the set is handled. For entry fields, its row index is the row
        // the later steps work on.
        ChangeData changeSet = e.getChangeSet()[0];
        int curIndex = changeSet.getRowIndex();

        DynamicObject model = this.getModel().getDataEntity();
        Object oldValue = changeSet.getOldValue();
        Object newValue = changeSet.getNewValue();
        if (StringUtils.equals(propertyName, "percent")){
            //描述信息
            if(this.getModel().getEntryEntity("resolutionentity").size() > 0){
                // The new value is already in the model when the dialog opens. confirmCallBack's
                // "percent" case either applies the follow-up changes or restores 100. Resolution
                // rows only survive showInputResolution at 100, so 100 is the value to restore.
                this.getView().showConfirm(ResManager.loadKDString("修改进度将会删除现有会议决议任务。是否继续？",
                        "ProgressReportFormPlugin_39", "pccs-placs-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("percent"));
                return;
            }
            // A null value becomes null text. That does not equal "100", so it takes the
            // not-complete path.
            executeWhenPercentChanges(newValue == null ? null : newValue.toString());
        }else if (StringUtils.equals(propertyName, "iscomplete")){
            //完成时间
            boolean iscomplete = model.getBoolean("iscomplete");
            // Same confirm pattern. The "iscomplete" callback either applies the change or puts
            // back true.
            if(this.getModel().getEntryEntity("resolutionentity").size() > 0){
                this.getView().showConfirm(ResManager.loadKDString("修改成未完成将会删除现有会议决议任务，是否继续？",
                        "ProgressReportFormPlugin_23", "pccs-placs-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("iscomplete"));
                return;
            }
            executeWhenIscompleteChanges(iscomplete);
        }else if(StringUtils.equals(propertyName,"completetime")){
            //完成时间
            this.getModel().beginInit();
            updateTips();
            this.getModel().endInit();
        }else if(StringUtils.equals(propertyName, "planstarttime1")){
            //计划开始时间校验
            try {
                // checkInputTime throws KDBizException when the start would be after the end. The
                // old date is then put back and the message shown as a tip.
                checkInputTime("planstarttime1", curIndex);
            }catch (Exception e1){
                Date planStartTimeOldValue = (Date)oldValue;
                this.getModel().setValue("planstarttime1", planStartTimeOldValue, curIndex);
                this.getView().showTipNotification(e1.getMessage());
            }
            //计算绝对工期
            calculateAbusoluteDuration(curIndex);
        }else if(StringUtils.equals(propertyName, "planendtime1")){
            //计划完成时间校验
            try {
                // On an invalid end date, the old value is restored before the duration is
                // recalculated.
                checkInputTime("planendtime1", curIndex);
            }catch (Exception e1){
                Date planEndTimeOldValue = (Date) oldValue;
                this.getModel().setValue("planendtime1", planEndTimeOldValue, curIndex);
                this.getView().showTipNotification(e1.getMessage());
            }
            //计算绝对工期
            calculateAbusoluteDuration(curIndex);
            //计算计划完成时间
            calculatePlanEndTimeByAbusoluteDuration(curIndex);
        }else if(StringUtils.equals(propertyName, "absoluteduration1")){
            //根据绝对工期计算计划完成时间
            calculatePlanEndTimeByAbusoluteDuration(curIndex);
        }else if (StringUtils.equals(propertyName, "inchargeperson")){
            //责任人校验，不能和协办人相同
            checkResponsiblePerson("inchargeperson", curIndex);
        }else if (StringUtils.equals(propertyName, "multicooperator")){
            //协办人校验，不能和主责人相同
            checkResponsiblePerson("multicooperator", curIndex);
        }else if(StringUtils.equals(propertyName, "transactiontype")){
            //设置成果文档是否可编辑
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("resolutionentity");
            // Uses the grid's current row, not the change's row index, to read the transaction
            // types.
            Object trans = this.getModel().getValue("transactiontype", entryCurrentRowIndex);
            // The result documents are kept only if one of the selected types has the result
            // number. An empty or null selection clears them.
            boolean deleteEntry = true;
            if(null != trans){
                DynamicObjectCollection transactionType = (DynamicObjectCollection)trans;
                for(DynamicObject tx : transactionType){
                    Long baseDataId = tx.getLong("fbasedataid_id");
                    DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                    if(Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))){
                        deleteEntry = false;
                    }
                }
            }
            //切换不需要成果时，删除成果文档
            if(deleteEntry){
                // Switching a row away from the result type deletes all taskresultdocentry data.
                // Uploaded document rows do not survive the change.
                this.getModel().deleteEntryData("taskresultdocentry");
            }
            // Also refreshes the result-document panel for the same row.
            setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }

    /**
     * 完成复选框联动
     * @param iscomplete
     */
    protected void executeWhenIscompleteChanges(boolean iscomplete) {
        // Runs when iscomplete changes, or when it is confirmed in confirmCallBack. It sets
        // percent and the completion time from the new flag.
        DynamicObject model = this.getModel().getDataEntity();
        FormShowParameter param = this.getView().getFormShowParameter();
        Map customMap = param.getCustomParams();
        Object taskId = customMap.get("taskId");
        // If the form was opened without a taskId parameter, the task comes from the bill's task
        // field.
        if(taskId == null || StringUtils.isBlank(taskId.toString())){
            DynamicObject taskReport = model.getDynamicObject("task");
            taskId = taskReport.getPkValue();
        }
        if(taskId == null){
            throw new KDBizException(ResManager.loadKDString("任务ID获取为空，请联系管理员。",
                    "ProgressReportFormPlugin_40", "pccs-placs-formplugin",
                    new Object[0]));
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(this.getAppId(), "task"));
        // Everything up to endInit is initialization, so setting percent here does not call the
        // percent handler again.
        this.getModel().beginInit();
        FieldEdit completeTime = this.getView().getControl("completetime");
        if(iscomplete){
            // Checking complete sets percent to 100 and locks the completion time at the current
            // time.
            this.getModel().setValue("percent",PERCENT_OK);
            this.getView().setEnable(false, "completetime");
            this.getModel().setValue("completetime",new Date());
            completeTime.setCaption( new LocaleString(ResManager.loadKDString("实际完成时间",
                    "ProgressReportFormPlugin_0", "pccs-placs-formplugin",
                    new Object[0])));
        }else{
            // Unchecking clears percent and makes the completion time editable again. It is set to
            // the task's planned end time.
            this.getModel().setValue("percent",null);
            this.getView().setEnable(true, "completetime");
            // 未完成时取任务的计划完成时间
            this.getModel().setValue("completetime",task.getDate("planendtime"));
            completeTime.setCaption( new LocaleString(ResManager.loadKDString("预计完成时间",
                    "ProgressReportFormPlugin_1", "pccs-placs-formplugin",
                    new Object[0])));
        }
        this.getView().updateView("percent");
        this.getView().updateView("completetime");

        // After unchecking, percent is null. showInputResolution therefore deletes the resolution
        // rows, which is the loss the confirm dialog warned about.
        showInputResolution();

        updateTips();
        // Init ends only after the tips are updated, so the writes to completetime and tips are
        // also not treated as edits.
        this.getModel().endInit();
    }


    /**
     * 进度的联动
     * @param percent 数据
     */
    protected void executeWhenPercentChanges(String percent) {
        // Only the exact text "100" counts as complete. Any other value, null included, sets
        // iscomplete false and unlocks the completion time.
        this.getModel().beginInit();
        FieldEdit completeTime = this.getView().getControl("completetime");
        if(StringUtils.equalsIgnoreCase(percent,PERCENT_OK)){
            this.getModel().setValue("iscomplete",true);
            this.getView().setEnable(false, "completetime");
            this.getModel().setValue("completetime",new Date());
            completeTime.setCaption( new LocaleString(ResManager.loadKDString("实际完成时间",
                    "ProgressReportFormPlugin_0", "pccs-placs-formplugin",
                    new Object[0])));
        }else{
            // The not-complete path keeps the current completion time and only makes it editable
            // again.
            this.getModel().setValue("iscomplete",false);
            this.getView().setEnable(true, "completetime");
            completeTime.setCaption( new LocaleString(ResManager.loadKDString("预计完成时间",
                    "ProgressReportFormPlugin_1", "pccs-placs-formplugin",
                    new Object[0])));
        }

        // Running this with a percent other than 100 deletes all resolution rows and hides the
        // resolution panels.
        showInputResolution();

        this.getView().updateView("iscomplete");
        this.getView().updateView("completetime");
        updateTips();
        this.getModel().endInit();
    }

    /**
     * 会议决议任务选中行时，事务类型包含成果则显示成果文档面板
     * @param rowIndex 切换行参数
     */
    protected void setTransactionEntryEnable(int rowIndex){
        // The result-document panel is shown and enabled only if the row has the result
        // transaction type. Each selected type is loaded by its base-data id.
        boolean showResultDoc = false;
        Object trans = this.getModel().getValue("transactiontype", rowIndex);
        if(null != trans){
            DynamicObjectCollection transactionType = (DynamicObjectCollection)trans;
            for(DynamicObject tx : transactionType){
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                if(Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))){
                    showResultDoc = true;
                }
            }
        }
        if(showResultDoc){
            this.getView().setEnable(true, "advconap11");
            this.getView().setVisible(true,"advconap11");
        }else{
            this.getView().setEnable(false, "advconap11");
            this.getView().setVisible(false,"advconap11");
        }
    }

    /**
     * 校验责任人，不能和协办人相同
     * 设置主责部门依据主责人
     * @param rowIndex
     */
    protected void checkResponsiblePerson(String operateKey, int rowIndex){
        // Reads the responsible person and co-persons of the same resolution row. Both go to
        // MultiCooperationPersonUtils.hostAndCoMustBeDiffer.
        DynamicObject row = this.getModel().getEntryRowEntity("resolutionentity", rowIndex);
        DynamicObject responsiblePerson = row.getDynamicObject("inchargeperson");
        DynamicObjectCollection cooperationPersons = row.getDynamicObjectCollection("multicooperator");
        //校验主责可多个，不能和协办人相同
        MultiCooperationPersonUtils.hostAndCoMustBeDiffer(responsiblePerson, cooperationPersons);
        // Only an edit of inchargeperson with a person set fills the department, using that user's
        // main org id.
        if(responsiblePerson != null && "inchargeperson".equalsIgnoreCase(operateKey)){
            //设置主责部门依据主责人
            long orgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(responsiblePerson.getPkValue().toString()));
            this.getModel().setValue("inchargedept", orgId, rowIndex);
        }else if("multicooperator".equalsIgnoreCase(operateKey)){
            //设置协办部门依据协办人
            List<Long> cooperationDepts = MultiCooperationPersonUtils.getMultiMainOrgIdsByCopersons(cooperationPersons);
            // Co-departments are worked out from all selected co-persons and written as an array
            // into the multi-select field.
            this.getModel().setValue("multicooperatedept", cooperationDepts.toArray(), rowIndex);
        }
    }
    /**
     * 单据校验，开始时间不能晚于完成时间，完成时间不能早于开始时间
     * @param changeField 变更字段
     * @param rowIndex 修改行索引
     */
    protected void checkInputTime(String changeField, int rowIndex) {
        // A missing date on either side skips the check. Equal dates pass, because after() is
        // strict.
        Date planStartTime = (Date)this.getModel().getValue("planstarttime1", rowIndex);
        Date planEndTime = (Date)this.getModel().getValue("planendtime1", rowIndex);
        if("planstarttime1".equals(changeField)){
            if(planStartTime == null){
                return;
            }
            if(planEndTime != null){
                // For example, a start of the 5th against an end of the 3rd throws, and
                // propertyChanged then restores the old start.
                if (planStartTime.after(planEndTime)) {
                    throw new KDBizException(ResManager.loadKDString("开始时间不能晚于完成时间。",
                            "ProgressReportFormPlugin_31", "pccs-placs-formplugin",
                            new Object[0]));
                }
            }
        }else if("planendtime1".equals(changeField)){
            if(planEndTime == null){
                return;
            }
            if(planStartTime != null){
                if (planStartTime.after(planEndTime)) {
                    throw new KDBizException(ResManager.loadKDString("完成时间不能早于开始时间。",
                            "ProgressReportFormPlugin_32", "pccs-placs-formplugin",
                            new Object[0]));
                }
            }
        }
    }

    /**
     * 计算绝对工期
     * @param rowIndex
     */
    protected void calculateAbusoluteDuration(int rowIndex){
        // Needs both dates. The working-day count comes from TaskUtil, using the calendar of the
        // bill's project, or 0L when there is no project.
        Date planStartTime = (Date) this.getModel().getValue("planstarttime1", rowIndex);
        Date planEndTime = (Date)this.getModel().getValue("planendtime1", rowIndex);
        if(planStartTime == null || planEndTime == null){
            return;
        }
        DynamicObject project = (DynamicObject)this.getModel().getValue("taskproject");
        BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project != null ? project.getPkValue() : 0L, planStartTime,
                planEndTime, this.getAppId());
        // Writing absoluteduration1 calls propertyChanged for that field, which recalculates the
        // end date from the start date.
        this.getModel().setValue("absoluteduration1", newAbsoluteDuration, rowIndex);
    }

    /**
     * 根据绝对工期计算计划完成时间
     * @param rowIndex
     */
    protected void calculatePlanEndTimeByAbusoluteDuration(int rowIndex){
        // The duration counts the start day itself, so duration minus one days are added. For
        // example, 5 days from the 1st asks TaskUtil for the date 4 days after the 1st.
        DynamicObject project = (DynamicObject)this.getModel().getValue("taskproject");
        Date planStartTime = (Date)this.getModel().getValue("planstarttime1", rowIndex);
        if(planStartTime == null){
            return;
        }
        BigDecimal absoluteDuration = (BigDecimal)this.getModel().getValue("absoluteduration1", rowIndex);
        // A null or zero duration leaves the planned end date unchanged.
        if(absoluteDuration != null && absoluteDuration.compareTo(BigDecimal.ZERO) != 0){
            Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project != null ? project.getPkValue() : 0L, planStartTime, absoluteDuration.intValue() - 1, this.getAppId());
            this.getModel().setValue("planendtime1", newPlanEndTime, rowIndex);
        }
    }
    /**
     * 显示会议决议
     */
    protected void showInputResolution(){
        //会议属性条件下暴露会议决议
        Object transaction = Optional.ofNullable((DynamicObject) this.getModel().getValue("task"))
                .map(task -> task.getDynamicObjectCollection("transactiontype"))
                .orElse(null);
        // percent is compared as text, so only a value whose text equals "100" opens the
        // resolution input.
        Object percent = this.getModel().getValue("percent");
        if(percent != null && StringUtils.equalsIgnoreCase(percent.toString(), PERCENT_OK) && isMeetingTask(transaction)){
            this.getView().setVisible(true, "inputresolution");
        }else {
            // Clears the resolution rows and refreshes the entry cache, so the grid and the model
            // no longer show deleted tasks.
            this.getModel().deleteEntryData("resolutionentity");
            this.getView().setVisible(false, "inputresolution", "assigntaskpanel", "advconap11");
            this.getModel().updateEntryCache(this.getModel().getEntryEntity("resolutionentity"));
            this.getView().updateView("resolutionentity");
        }
    }

    /**
     * 是否是会议任务
     * @param transactionType
     * @return
     */
    protected boolean isMeetingTask(Object transactionType){
        // Unlike the result checks, this loop stops at the first meeting type. A null collection
        // counts as not a meeting task.
        boolean isMeetingTask = false;
        if(null != transactionType){
            DynamicObjectCollection transactionTypeCollections = (DynamicObjectCollection)transactionType;
            for(DynamicObject tx : transactionTypeCollections){
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                if(Objects.equals(TransactionTypeEnum.MEETING.getValue(), txType.get("number"))){
                    isMeetingTask = true;
                    break;
                }
            }
        }
        return isMeetingTask;
    }

    /**
     * 更新tips
     */
    protected void updateTips() {
        // Needs a task in the model: it reloads that task through its pk to get the planned end,
        // project, plan type and plan id.
        DynamicObject model = this.getModel().getDataEntity();
        //获取完成日期
        Date completeTime = model.getDate("completetime");
        // 获取当前选择任务对应的计划完成时间
        DynamicObject task = model.getDynamicObject("task");
        task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getDT(this.getAppId(), "task"));
        Date taskPlanEnd = task.getDate("planendtime");

        // Stays zero unless the completion time is strictly after the planned end and a calendar
        // (project or plan org) can be found.
        BigDecimal days = BigDecimal.ZERO;
        if (null != completeTime && null != taskPlanEnd && completeTime.compareTo(taskPlanEnd) > 0) {
            DynamicObject project = task.getDynamicObject("project");
            DynamicObject belongType = task.getDynamicObject("belongplantype");

            if (null != project) {
                // With a project, both dates are checked against the project calendar and the gap
                // is counted by TaskUtil.
                boolean taskPlanendIsWorkDay = TaskUtil.checkDateIsWorkDay(taskPlanEnd, project.getPkValue(), 1, this.getAppId());
                boolean completetimeIsWorkDay = TaskUtil.checkDateIsWorkDay(completeTime, project.getPkValue(), 1, this.getAppId());
                days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), taskPlanEnd, completeTime, this.getAppId());
                // If both ends fall on non-working days, a positive count gets one more day. If
                // only the planned end is a non-working day, one day is always added.
                if (!taskPlanendIsWorkDay && !completetimeIsWorkDay) {
                    if (days.compareTo(BigDecimal.ZERO) > 0) {
                        days = days.add(BigDecimal.ONE);
                    }
                } else if (!taskPlanendIsWorkDay && completetimeIsWorkDay) {
                    days = days.add(BigDecimal.ONE);
                }
            } else if (null != belongType && (StringUtils.equalsIgnoreCase(belongType.getString("number") ,"TRANSACTIONPLAN_S")
                    || StringUtils.equalsIgnoreCase(belongType.getString("number") ,"PERSONALPLAN_S"))) {
                //没有对应的项目，会有事务计划或者个人计划
                DynamicObject org = null;
                // A department plan is only used when it is published. Its org gives the calendar.
                if (StringUtils.equalsIgnoreCase(belongType.getString("number"),"TRANSACTIONPLAN_S")){
                    Long planId = task.getLong("planid");
                    QFilter idFilter = new QFilter("id", "=", planId);
                    QFilter statusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
                    // Returns null when the plan is missing or not published, which leaves org
                    // null and the delay at zero.
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "deptplan"),
                            "assigner,billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, planningcycle, timerange, STARTTIME, ENDTIME, name, version, sourceplan, prechangeplan, planstatus, planstatus1",
                            new QFilter[] { idFilter, statusFilter });
                    if(null != plan){
                        org = plan.getDynamicObject("org");
                    }
                    //获取计划的组织
                }else if(StringUtils.equalsIgnoreCase(belongType.getString("number"), "PERSONALPLAN_S")){
                    Long planId = task.getLong("planid");
                    QFilter idFilter = new QFilter("id", "=", planId);
                    QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                    // A personal plan is only used when checked. Its org gives the calendar as
                    // well.
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "personplan"),
                            "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, name, planningcycle, planstarttime, timerangestartdate, timerangeenddate, planperson,assigner",
                            new QFilter[] { idFilter, statusFilter });
                    if(null != plan){
                        org = plan.getDynamicObject("org");
                    }
                }
                // The org-based count uses code 2 and the same non-working-day corrections as the
                // project branch.
                if(null != org){
                    boolean taskPlanendIsWork = TaskUtil.checkDateIsWorkDay(taskPlanEnd, org.getPkValue(), 2, this.getAppId());
                    boolean completetimeIsWork = TaskUtil.checkDateIsWorkDay(completeTime, org.getPkValue(), 2, this.getAppId());
                    days = TaskUtil.getDaysBetweenTwoDateByOrg(org.getPkValue(), taskPlanEnd, completeTime, this.getAppId());
                    if (!taskPlanendIsWork && !completetimeIsWork) {
                        if (days.compareTo(BigDecimal.ZERO) > 0) {
                            days = days.add(BigDecimal.ONE);
                        }
                    } else if (!taskPlanendIsWork && completetimeIsWork) {
                        days = days.add(BigDecimal.ONE);
                    }
                }
            }
        }
        // 防止tips 异常显示 显示延期xx天
        days = days.subtract(BigDecimal.ONE);
        // days was lowered by one just above. For example, a count of 3 shows a delay of 2 days in
        // red. A report that is not late becomes -1 and the tip is hidden.
        Map<String, Object> propMap = new HashMap<>();
        if (days.compareTo(BigDecimal.ZERO) > 0) {
            // 设置tips提示信息（红色）
            propMap.put("fc", "#FF0000");
            // Sets the tips control's font color ("fc") to red before the message text is written.
            this.getView().updateControlMetadata("tips", propMap);
            String msg = String.format(ResManager.loadKDString("延期%s天",
                    "ProgressReportFormPlugin_5", "pccs-placs-formplugin",
                    new Object[0]), days);
            this.getModel().setValue("tips",msg );
            this.getView().setVisible(true,"tips");
        } else {
            // An empty value and a hidden control mean that no earlier delay text stays visible.
            this.getModel().setValue("tips","" );
            this.getView().setVisible(false,"tips");
        }
        this.getView().updateView("tips");

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback ids are the ones given to the confirm dialogs in propertyChanged,
        // afterDoOperation and beforeDoOperation. Unknown ids are ignored.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        DynamicObject model = this.getModel().getDataEntity();
        switch(callBackId){
            case "import":
                // Import goes ahead only when the dialog result is Yes.
                if(MessageBoxResult.Yes.equals(result)){
                    //任务清单导入
                    importTaskOperation();
                }
                break;
            case "percent":
                //进度为100删除会议决议，（重新计算最晚结束时间提醒，并侧边栏显示）
                if(MessageBoxResult.Yes.equals(result)){
                    // 用户可能没触发，值变化，所以需要在这里取值
                    executeWhenPercentChanges(model.getString("percent"));
                }else{
                    // Cancel restores 100 as initialization, so propertyChanged does not ask
                    // again.
                    this.getModel().beginInit();
                    // 取消时恢复进度为100
                    this.getModel().setValue("percent",PERCENT_OK);
                    this.getModel().endInit();
                    this.getView().updateView("percent");
                }
                break;
            case "iscomplete":
                if(MessageBoxResult.Yes.equals(result)){
                    // 弹出提示后保留值变化
                    executeWhenIscompleteChanges(model.getBoolean("iscomplete"));
                }else{
                    // Cancel puts back true without going through the iscomplete handler.
                    this.getModel().beginInit();
                    // 取消时恢复为已完成
                    this.getModel().setValue("iscomplete",true);
                    this.getModel().endInit();
                    this.getView().updateView("iscomplete");
                }
                break;
            case DELETE_RESOLUTION_ENTRY:
                // The rows selected in the grid are the ones the delete operation asked about in
                // beforeDoOperation.
                if(MessageBoxResult.Yes.equals(result)){
                    EntryGrid grid = this.getControl("resolutionentity");
                    int[] selRows = grid.getSelectRows();
                    this.getModel().deleteEntryRows("resolutionentity", selRows);
                }
                break;
            default:
                break;
        }

    }
    /**
     * 跳转任务导入窗口
     */
    protected void importTaskOperation() {
        // Opens the import dialog modally. The close callback's action id is the dialog's entity
        // id, which closedCallBack checks for.
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog")));
        this.getView().showForm(importExcelFormParameter);
    }

    /**
     * 关闭回调时，处理自定义事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only reacts to the import dialog closing. Its return data must be a
        // DynamicObjectCollection of tasks.
        String key = closedCallBackEvent.getActionId();
        if(MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog").equalsIgnoreCase(key)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if(StringUtils.isNotBlank(returnData)){
                //会议任务清单导入数据回显
                DynamicObjectCollection tasks = (DynamicObjectCollection)returnData;
                // Set to true when any imported task carries result documents but is not typed as
                // a result task.
                boolean showResultDoc = false;
                for(DynamicObject task : tasks){
                    DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
                    if(null != transactionType){
                        for(DynamicObject tx : transactionType){
                            Long baseDataId = tx.getLong("fbasedataid_id");
                            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                            // A task with one transaction type that is not the result type, but
                            // with at least one result document, breaks the rule. A null type
                            // collection with a result-document collection breaks it too.
                            if(transactionType.size() < 2 && !Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))
                                    && task.getDynamicObjectCollection("taskresultdocentry")!=null
                                    && task.getDynamicObjectCollection("taskresultdocentry").size() > 0){
                                showResultDoc = true;
                            }
                        }
                    }else if(transactionType == null && task.getDynamicObjectCollection("taskresultdocentry")!=null ){
                        showResultDoc = true;
                    }
                    // Each imported task becomes a level-1 leaf under this report's task. The
                    // project and task source are taken from the report's task when it is set.
                    DynamicObject reportTask = (DynamicObject)this.getModel().getValue("task");
                    task.set("isleaf", DefaultEnum.YES.getValue());
                    task.set("level", 1);
                    task.set("taskproject", Optional.ofNullable(reportTask).map(t -> t.getDynamicObject("project")).orElse(null));
                    task.set("meettask", reportTask);
                    task.set("tasksource", Optional.ofNullable(reportTask).map(t -> t.getDynamicObject("tasksource")).orElse(null));
                }
                // One breaking task rejects the whole import, and nothing is put into the grid.
                if(showResultDoc){
                    throw new KDBizException(ResManager.loadKDString("只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。",
                            "ProgressReportFormPlugin_41", "pccs-placs-formplugin",
                            new Object[0]));
                }
                // The imported tasks replace the entry cache, the grid is refreshed, and save runs
                // straight away.
                this.getModel().updateEntryCache(tasks);
                this.getView().updateView("resolutionentity");
                this.getView().invokeOperation("save");
            }
        }
    }

    /**
     * 事件操作前
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operation key, ignoring case. Submit and save run checks. The other
        // keys replace or take over the default operation.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        DynamicObject model = this.getModel().getDataEntity();
        if(StringUtils.equalsIgnoreCase("submit", key)){
            doSubmit(args, model);
        }else if(StringUtils.equalsIgnoreCase("save", key)){
            doSave(args, model);
        }else if(StringUtils.equalsIgnoreCase("submitnopro", key)){
            //提交汇报，非进度100
            this.getModel().setValue("billstatus",StatusEnum.UNCHECKED.getValue());
            // The status is pushed into the cache before audit runs, so audit works on an
            // unchecked bill.
            this.getModel().updateCache();
            this.getView().invokeOperation("audit");
        }else if(StringUtils.equalsIgnoreCase("newentry", key)){
            // The default new-row action is cancelled. Rows are added by hand so each one gets the
            // report task's project, meeting task, task source and level 1.
            args.setCancel(true);
            DynamicObjectCollection tasks = this.getModel().getEntryEntity("resolutionentity");
            DynamicObject newRow = tasks.addNew();
            newRow.set("taskproject", Optional.ofNullable((DynamicObject)this.getModel().getValue("task"))
                    .map(task -> task.getDynamicObject("project"))
                    .orElse(null));
            newRow.set("meettask", this.getModel().getValue("task"));
            newRow.set("tasksource", Optional.ofNullable((DynamicObject)this.getModel().getValue("task"))
                    .map(task -> task.getDynamicObject("tasksource"))
                    .orElse(null));
            newRow.set("level", 1);
            this.getModel().updateEntryCache(tasks);
            this.getView().updateView("resolutionentity");
        }else if(StringUtils.equalsIgnoreCase("deleteresolutionentry", key)){
            EntryGrid grid = this.getControl("resolutionentity");
            int[] selRows = grid.getSelectRows();
            // With nothing selected, the operation is cancelled with a message instead of a
            // confirm dialog.
            if(null == selRows || selRows.length <= 0){
                this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。",
                        "ProgressReportFormPlugin_42", "pccs-placs-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            // Cancels here. The rows are deleted only when the confirm comes back through
            // confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("确认删除？",
                    "ProgressReportFormPlugin_26", "pccs-placs-formplugin",
                    new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_RESOLUTION_ENTRY));
            args.setCancel(true);
            return;
        }
    }

    /**
     * 保存
     * @param model 实体
     * @param args 事件参数
     */
    protected void doSave(BeforeDoOperationEventArgs args, DynamicObject model) {
        // Looks for other draft or unchecked reports of the same task. Co-persons are checked
        // against co-person reports; responsible persons and sharers are checked together.
        DynamicObject task = model.getDynamicObject("task");
        String personType = model.getString("persontype");
        QFilter taskid = new QFilter("task", "=", task.getPkValue());
        QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.COOPERATIONPERSON.getValue());
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.TEMPSAVE.getValue())
                .or("billstatus", "=", StatusEnum.UNCHECKED.getValue());
        if(StringUtils.equalsIgnoreCase(personType, PersonTypeEnum.RESPONSIBLEPERSON.getValue()) || StringUtils.equalsIgnoreCase(personType, PersonTypeEnum.SHARER.getValue())){
            // 查看是否存在除自己外的暂存汇报单
            taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.RESPONSIBLEPERSON.getValue())
                    .or("persontype", "=", PersonTypeEnum.SHARER.getValue());
        }
        QFilter[] filters = new QFilter[] { taskid, taskreportStatus, taskReportPersonType };
        DynamicObject[] taskReportObjs =  BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),"id",filters);
        // Save is blocked when the bill is still new (id "0") and exactly one other open report of
        // the matching role is found.
        if(null != taskReportObjs && taskReportObjs.length == 1 && StringUtils.equalsIgnoreCase(this.getModel().getDataEntity().get("id").toString(), "0")){
            this.getView().showMessage(ResManager.loadKDStringExt("当前任务正在被其他人汇报。",
                    "ProgressReportFormPlugin_34", "pccs-placs-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    /**
     * 提交
     * @param model 实体
     * @param args 事件参数
     */
    protected void doSubmit(BeforeDoOperationEventArgs args, DynamicObject model) {
        //协办人汇报，实际不需要完成时间
        String huibaoPerson = model.getString("huibaoperson");
        // Co-persons are recognised by the localized "co-person" text that modifyPerson puts into
        // the reporter label. They skip the time and percent checks.
        if(!StringUtils.containsIgnoreCase(huibaoPerson, ResManager.loadKDString("协办人",
                "ProgressReportFormPlugin_7", "pccs-placs-formplugin",
                new Object[0]))){
            //主责人、共享人提交的时候，需要填写预计完成时间
            Date completetime = model.getDate("completetime");
            boolean isComplete = model.getBoolean("iscomplete");
            // The missing-time message follows the completion flag: actual time when complete,
            // expected time otherwise.
            if(null == completetime){
                if(isComplete){
                    this.getView().showMessage(ResManager.loadKDStringExt("请填写实际完成时间。",
                            "ProgressReportFormPlugin_35", "pccs-placs-formplugin",
                            new Object[0]));
                }else{
                    this.getView().showMessage(ResManager.loadKDStringExt("请填写预计完成时间。",
                            "ProgressReportFormPlugin_36", "pccs-placs-formplugin",
                            new Object[0]));
                }
                args.setCancel(true);
                return;
            }
            model.getDynamicObject("task");
            int percent = model.getInt("percent");
            // getInt drops the fraction, so a percent of 0.5 also counts as 0 and is rejected.
            if(percent == 0){
                this.getView().showMessage(ResManager.loadKDStringExt("汇报进度必须大于0。",
                        "ProgressReportFormPlugin_37", "pccs-placs-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // Read again because co-persons skip the block above. Forced finish-stage results apply
        // only at exactly 100.
        int percent = model.getInt("percent");
        //描述信息
        DynamicObjectCollection entries = this.getModel().getEntryEntity("achieveentity");
        // If any earlier record already reached 100, finish-stage uploads are no longer required.
        boolean isNeedUpload = true;
        DynamicObjectCollection reportRecords = this.getModel().getEntryEntity("reportrecordentity");
        for(DynamicObject reportRecord : reportRecords){
            // completeprocess holds text, so only "100" matches. A null value in a record row
            // would throw here.
            if(reportRecord.get("completeprocess").equals(PERCENT_OK)){
                isNeedUpload = false;
            }
        }
        for(DynamicObject chenguo : entries){
            boolean force = chenguo.getBoolean("force");
            String frequency = chenguo.getString("frequency");
            //强制且提交时
            if(force && StringUtils.equalsIgnoreCase(frequency, FrequencyEnum.FINISH.getValue()) && percent == 100){
                // A forced result with finish frequency and no attachment stops the submit, unless
                // an earlier report already hit 100.
                DynamicObjectCollection attachmentfield = chenguo.getDynamicObjectCollection("attachmentfield");
                if((null == attachmentfield || attachmentfield.size() == 0) && isNeedUpload){
                    this.getView().showMessage(String.format(ResManager.loadKDString("%s任务汇报完成时，任务为强制提交的“阶段性成果”，请提交成果。",
                            "ProgressReportFormPlugin_43", "pccs-placs-formplugin",
                            new Object[0]), chenguo.getString("resultname")));
                    args.setCancel(true);
                    return;
                }
            }else if(force && StringUtils.equalsIgnoreCase(frequency, FrequencyEnum.EVERYTIME.getValue())){
                // A result forced on every report must have an attachment at any percent.
                DynamicObjectCollection attachmentfield = chenguo.getDynamicObjectCollection("attachmentfield");
                if(null == attachmentfield || attachmentfield.size() == 0){
                    this.getView().showMessage(String.format(ResManager.loadKDString("“%s”为每次汇报时强制提交的“阶段性成果”，请提交成果。",
                            "ProgressReportFormPlugin_44", "pccs-placs-formplugin",
                            new Object[0]), chenguo.getString("resultname")));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 操作完成后处理
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the operation has finished, dispatching on its key.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            // The assignment panel appears only after the input-resolution operation.
            case "inputresolution":
                this.getView().setVisible(true, "assigntaskpanel");
                break;
            case "import":
                // The bill must be saved (non-zero id) before importing, because a successful
                // import saves again.
                if((Long) this.getModel().getDataEntity().get("id") == 0){
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。","ProgressReportFormPlugin_20", "pccs-placs-formplugin", new Object[0]));
                }
                // The import dialog opens only after the "import" confirmation comes back as Yes.
                this.getView().showConfirm(ResManager.loadKDString("任务清单导入将会删除现有会议决议任务，是否继续？",
                        "ProgressReportFormPlugin_24", "pccs-placs-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("import"));
                break;
            case "export":
                // The resolution-task entry is exported through a helper bound to this view.
                ProgressTaskImpAndExpUtil util = getUtil();
                util.exportProgressModel(this.getView(), true, "resolutionentity");
                break;
        }
    }

    /**
     * 获取util
     * @return
     */
    protected ProgressTaskImpAndExpUtil getUtil(){
        // A new helper is made for each call. Subclasses can override this to supply their own
        // helper.
        ProgressTaskImpAndExpUtil util = new ProgressTaskImpAndExpUtil(this.getView());
        return util;
    }

    /**
     * 历史任务操作跳转其他页面
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the date column of the record grid opens a report.
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if(StringUtils.equalsIgnoreCase(fieldName, "resultdate")){
            //现在只允许点击日期跳转界面查看不可修改
            Object taskreportId = this.getModel().getValue("taskreport", rowIndex);
            Object taskId = this.getModel().getValue("historytask", rowIndex);
            Map<String, Object> map = new HashMap<>();
            map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "taskreport"));
            map.put("pkId", taskreportId);
            map.put("taskId", taskId);
            //标记为从汇报记录打开
            map.put("hyper", taskId);

            // The map carries the form id, the report pk, and taskId plus hyper, which are the
            // keys afterBindData checks for its hyper branch.
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setAppId(this.getAppId());
            // The past report opens in view status in a new main tab, so it cannot be edited from
            // there.
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 查看状态或已提交、已审核的单据关闭时不检查数据变更
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // View status and checked or unchecked bills skip the unsaved-change prompt on close.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String billStatus = (String) getModel().getValue("billstatus");
        if(OperationStatus.VIEW.equals(status) || StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())
                || StringUtils.equals(billStatus, StatusEnum.UNCHECKED.getValue())){
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Only the taskproject picker gets custom filters.
        String propName = arg.getProperty().getName();
        if ("taskproject".equals(propName)) {
            // setProjectListFilter returns a new ListFilterParameter with no filters added, so the
            // project list is not restricted unless a subclass adds filters.
            arg.setCustomQFilters(setProjectListFilter().getQFilters());
        }
    }
    /**
     * 设置任务F7过滤条件
     * @return 参数
     */
    protected ListFilterParameter setProjectListFilter() {
        // Subclasses can add project filters to this parameter.
        ListFilterParameter filterParameter = new ListFilterParameter();
        return filterParameter;
    }

    /**
     * 获取当前用户所有有权限的部门(查看)
     * @return 部门集合
     */
    protected List<Long> getAllPermOrgs() {
        // Asks PermServiceHelper for the orgs where the current request user has the view
        // permission on this form's entity in this app.
        return PermServiceHelper.getAllPermOrgsByOperate("15", RequestContext.get().getUserId(), getAppId(),
                getView().getEntityId(), "view");
    }

}
