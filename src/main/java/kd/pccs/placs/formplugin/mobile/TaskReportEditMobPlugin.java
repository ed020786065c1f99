/*
 * Runs a mobile form on which the current user reports progress on a task or completes it. When
 * the form is created with a "taskId" custom parameter, it loads the task and fills in the title,
 * type badge, plan and completion dates, status, the reporter's role, the progress slider, the
 * count of successor tasks, the result-document rows and the most recent report record, then
 * caches the task id. Button clicks switch between report-entry mode and record-viewing mode or
 * close the view, and slider moves keep "percent" in the model. The "doreport" operation is
 * checked field by field beforehand. After it succeeds, the form tells the parent to refresh and
 * closes.
 */
package kd.pccs.placs.formplugin.mobile;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.Video;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Slider;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SliderEvent;
import kd.bos.form.control.events.SliderListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.base.AbstractPlacsMobFormAdapter;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.business.utils.task.AttachInfo;
import kd.pccs.placs.business.utils.task.AttachmentClassification;
import kd.pccs.placs.business.utils.task.AttachmentUtil;
import kd.pccs.placs.business.utils.task.TaskIconMobUtil;
import kd.pccs.placs.business.utils.task.TaskReportAttachMobUtil;
import kd.pccs.placs.business.utils.task.TaskReportDateMobUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskCompleteStatusMobColorEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TaskTypeMobColorEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 汇报/完成页面（移动端）
 */
public class TaskReportEditMobPlugin extends AbstractPlacsMobFormAdapter implements ClickListener, SliderListener {

    @Override
    public void registerListener(EventObject e) {
        // The close button, back button and slider are used without a null check, so the form
        // layout must contain them; the two mode-toggle buttons are optional and are only wired
        // when present.
        super.registerListener(e);
        Button close_btn = this.getView().getControl("close_btn");
        close_btn.addClickListener(this);

        Button back_btn = this.getView().getControl("back_btn");
        back_btn.addClickListener(this);

        Button reportRecordBtn = this.getControl("reportrecordbtn");
        if (reportRecordBtn != null) {
            reportRecordBtn.addClickListener(this);
        }

        Button reportTaskBtn = this.getControl("reporttaskbtn");
        if (reportTaskBtn != null) {
            reportTaskBtn.addClickListener(this);
        }

        // Slider changes reach update(), which copies the upper handle into the "percent" field
        // that the report operation validates.
        Slider sliderAp = this.getControl("task_progress_sliderap");
        sliderAp.addSliderListener(this);

        addImageListeners();
    }

    protected void addImageListeners() {
        // Registers click listeners for image controls imageap0 through imageap8, the same nine
        // slots that showAttachments fills as pictureview0 through pictureview8.
        for (int i = 0; i < 9; i++) {
            this.addClickListeners("imageap" + i);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The caller must pass "taskId" as a Long, because the cast fails for any other numeric
        // type; without the parameter the form opens empty and no data is filled in.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long taskIdValue = (Long) formShowParameter.getCustomParam("taskId");
        if (taskIdValue == null) {
            return;
        }

        // Loads the task through the "reporttaskview" entity, whose real name is resolved by
        // getEntityMetaDataTag.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskIdValue, this.getEntityMetaDataTag("reporttaskview"));
        this.initData(task);
    }

    protected void initData(DynamicObject task) {
        // The order of steps matters: initHiddenData sets "persontype" before
        // initDataForTaskProgress reads it to decide whether the slider is locked for a
        // cooperation person.
        if (task == null) {
            return;
        }
        initDataForTaskName(task);
        initDataForPlanTime(task);
        initDataForExpectTime(task);
        initDataForCompletionStatus(task);
        initHiddenData(task);
        initDataForTaskProgress(task);
        initDataForPostTask(task);

        //成果文档
        initDocEntry(task);

        //汇报记录，当前只能看最近的一次
        this.loadReportRecord(task);

        initPageCache(task);
    }

    protected void initDocEntry(DynamicObject task) {

        // For a result-delivery node, result-document rows are built and the generic attachment
        // panel is hidden. For any other node the panel is shown and no rows are added, so
        // "docentrynum" is not written here.
        if (this.isAchievementNode(task)) {
            this.initResultDocEntry(task);
            this.getView().setVisible(false, "attachmentpanel");
        } else {
            this.getView().setVisible(true, "attachmentpanel");
        }
    }

    /**
     * 是否是交成果节点
     */
    protected boolean isAchievementNode(DynamicObject task) {
        // Scans the task's "transactiontype" rows and returns true as soon as one row's referenced
        // object at property index 1 has a "number" equal to TransactionTypeEnum.RESULT; an empty
        // collection, null rows or null references give false.
        boolean achievementNode = false;
        DynamicObjectCollection transactionTypeList = task.getDynamicObjectCollection("transactiontype");
        for (DynamicObject txType : transactionTypeList) {
            if (txType != null && txType.getDynamicObject(1) != null && Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.getDynamicObject(1).getString("number"))) {
                achievementNode = true;
                break;
            }
        }
        return achievementNode;
    }

    protected void initResultDocEntry(DynamicObject task) {

        // Each row of "taskresultdocentry1" becomes a new row of the form's "achieveentity" entry,
        // with resultname1 mapped to resultname, resultdescription to desc, force1 to force and
        // frequency1 to frequency.
        DynamicObjectCollection taskResultDocEntry = task.getDynamicObjectCollection("taskresultdocentry1");
        Container taskAttachmentsPanel = this.getView().getControl("achieverpanel");
        // If the form has no "achieverpanel" container, no rows are copied and "docentrynum" is
        // left unset.
        if (taskAttachmentsPanel == null) {
            return;
        }
        List<Map<String, Object>> docControls = new ArrayList<>();
        // 获取头单据体
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("achieveentity");
        for (int i = 0; i < taskResultDocEntry.size(); i++) {
            DynamicObject resultDoc = taskResultDocEntry.get(i);
            DynamicObject dynamicObject = entryEntity.addNew();

            dynamicObject.set("resultname", resultDoc.getString("resultname1"));
            dynamicObject.set("desc", resultDoc.getString("resultdescription"));
            dynamicObject.set("force", resultDoc.getString("force1"));
            dynamicObject.set("frequency", resultDoc.getString("frequency1"));
        }
        taskAttachmentsPanel.addControls(docControls);
        // The copied row count lets beforeDoOperation decide whether every result row needs an
        // attachment; for example, two source rows store 2 here.
        this.getModel().setValue("docentrynum", taskResultDocEntry.size());
    }

    protected void initPageCache(DynamicObject task) {
        IPageCache pageCache = this.getView().getPageCache();
        // Stores the task's primary key as a string so that later requests on this page can get it
        // back from the page cache.
        pageCache.put("taskId", task.getPkValue().toString());
    }

    protected void initDataForPostTask(DynamicObject task) {
        //后置任务
        QFilter preTaskFilter = new QFilter("pretask.id", "=", task.getPkValue());
        QFilter status = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        DynamicObjectCollection result = QueryServiceHelper.query(this.getEntityMetaDataTag("task"), "id", new QFilter[]{preTaskFilter, status});
        Integer postTaskNum = 0;
        if (CollectionUtils.isNotEmpty(result)) {
            // An empty or null result keeps the count at 0, so the label shows "0"; three audited
            // successors would show "3".
            postTaskNum = result.size();
        }

        Label posttaskNumLabel = this.getControl("posttask_num_label");
        if (posttaskNumLabel != null) {
            posttaskNumLabel.setText(postTaskNum.toString());
        }

    }

    protected void initDataForCompleteDescription(DynamicObject task) {
        // Copies the task's completion description into "reportdesc" only when it is non-empty,
        // which leaves any existing value in place.
        String completeDescription = task.getString("completedescription");
        if (StringUtils.isEmpty(completeDescription)) {
            return;
        }

        this.getModel().setValue("reportdesc", completeDescription);
    }

    protected void initHiddenData(DynamicObject task) {

        // Sets a plain user name first; initHuibaorenData then overwrites it with a role-tagged
        // name, or with null when the user holds no role on the task.
        String userName = RequestContext.get().getUserName();
        if (!StringUtil.isEmptyString(userName)) {
            this.getModel().setValue("huibaoperson", userName);
        }

        // Links the report form to the task by its primary key.
        this.getModel().setValue("task", task.getPkValue());

        this.initHuibaorenData(task);
    }

    protected void initHuibaorenData(DynamicObject taskReportView) {

        // Reloads the same primary key as a full "task" entity, because the responsible person,
        // cooperation persons and sharer are read from that entity.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskReportView.getPkValue(), this.getEntityMetaDataTag("task"));

        DynamicObject responPerson = task.getDynamicObject("responsibleperson");
        DynamicObjectCollection cooperatePersons = task.getDynamicObjectCollection("multicooperationperson");
        // Cooperation persons are compared by the string id in "fbasedataid_id" against the
        // current user id, which is also a string.
        List<String> cooperatePersonIds = cooperatePersons.stream().map(o -> o.getString("fbasedataid_id")).collect(Collectors.toList());

        DynamicObject sharer = task.getDynamicObject("sharer");

        String name = RequestContext.get().getUserName();
        String userId = RequestContext.get().getUserId();

        // Roles are checked in priority order: responsible person, then cooperation person, then
        // sharer. A user who is both responsible and cooperating is tagged as responsible.
        if (null != responPerson && StringUtils.equals(responPerson.getString("id"), userId)) {
            this.getModel().setValue("huibaoperson", String.format(ResManager.loadKDString("%s（主责人）", "TaskReportEditMobPlugin_13", "pccs-placs-formplugin", new Object[0]), name));
            this.getModel().setValue("persontype", PersonTypeEnum.RESPONSIBLEPERSON.getValue());
        } else if (CollectionUtils.isNotEmpty(cooperatePersonIds) && cooperatePersonIds.contains(userId)) {
            this.getModel().setValue("huibaoperson", String.format(ResManager.loadKDString("%s（协办人）", "TaskReportEditMobPlugin_14", "pccs-placs-formplugin", new Object[0]), name));
            this.getModel().setValue("persontype", PersonTypeEnum.COOPERATIONPERSON.getValue());
        } else if (null != sharer && StringUtils.equals(userId, sharer.getString("id"))) {
            this.getModel().setValue("huibaoperson", String.format(ResManager.loadKDString("%s（共享人）", "TaskReportEditMobPlugin_15", "pccs-placs-formplugin", new Object[0]), name));
            this.getModel().setValue("persontype", PersonTypeEnum.SHARER.getValue());
        } else {
            // A user with none of these roles gets a null reporter and no "persontype";
            // beforeDoOperation then rejects "doreport" because the reporter is empty.
            this.getModel().setValue("huibaoperson", null);
        }
    }

    protected void initDataForTaskProgress(DynamicObject task) {
        // Example: a responsible person on a task at 60 sees the slider at 60 and can move it,
        // while a cooperation person on the same task sees 0 with the slider disabled.
        Integer percent = task.getInt("percent");
        boolean progressEnable = true;
        Slider taskProgressSliderap = this.getControl("task_progress_sliderap");
        Object personType = this.getModel().getValue("persontype");
        if (PersonTypeEnum.COOPERATIONPERSON.getValue().equals(personType)) {
            percent = 0;
            progressEnable = false;
        }
        // The slider is set as a range from 0 to percent, which is why update() reads index 1 as
        // the chosen value.
        taskProgressSliderap.setSliderValue(0, percent);
        // A task already at 100 percent is locked as well, so completed progress cannot be lowered
        // from this form.
        if (percent == 100 || (!progressEnable)) {
            this.getView().setEnable(false, "task_progress_sliderap");
        }

        this.getModel().setValue("percent", percent);
        // Colors the slider to match the task's completion status.
        this.setStatusColor("task_progress_sliderap", task);
    }

    protected void setStatusColor(String controlKey, DynamicObject task) {
        // Maps the completion status code to a color enum and uses that one color for both the
        // foreground ("fc") and background ("bc") metadata of the given control.
        String completionStatus = task.getString("completionstatus");
        TaskCompleteStatusMobColorEnum statusMobColorEnum = TaskCompleteStatusMobColorEnum.findByCompleteStatus(completionStatus);

        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", statusMobColorEnum.getColor());
        ctrl.put("bc", statusMobColorEnum.getColor());

        this.getView().updateControlMetadata(controlKey, ctrl);
    }

    /**
     * 计划完成时间
     */
    protected void initDataForExpectTime(DynamicObject task) {

        // The completion time is chosen by a fallback chain: the task's expected time; if that is
        // missing and the task is OVERDUE, the current date; otherwise the planned end time. For
        // example, an overdue task with no expected time starts with today's date.
        String completionstatus = task.getString("completionstatus");
        CompletionStatusEnum completionStatusEnum = CompletionStatusEnum.getEnumByValue(completionstatus);

        Date expectTime = task.getDate("expecttime");

        if (expectTime == null && CompletionStatusEnum.OVERDUE == completionStatusEnum) {
            expectTime = new Date();
        }

        if (expectTime == null) {
            expectTime = task.getDate("planendtime");
        }

        // "completetime" must not be null for "doreport" to pass, so this default keeps the user
        // from having to fill it in most cases.
        this.getModel().setValue("completetime", expectTime);
    }

    /**
     * 初始任务完成状态
     */
    protected void initDataForCompletionStatus(DynamicObject task) {
        String completionstatus = task.getString("completionstatus");
        CompletionStatusEnum completionStatusEnum = CompletionStatusEnum.getEnumByValue(completionstatus);
        // An unknown or empty status code hides the status label and skips the icon.
        if (completionStatusEnum == null) {
            this.getView().setVisible(false, "completionstatus_label");
            return;
        }
        Label completionStatusLabel = this.getControl("completionstatus_label");
        // When the label control is missing, the method returns before the icon is set.
        if (completionStatusLabel == null) {
            return;
        }

        completionStatusLabel.setText(completionStatusEnum.getName());

        // 状态开始图标
        Image image = this.getView().getControl("completionstatus_pic");
        // The icon URL comes from getIconUrl, which a subclass can override to use other icons.
        image.setUrl(this.getIconUrl(completionStatusEnum));
    }

    protected String getIconUrl(CompletionStatusEnum completionStatusEnum) {
        // Delegates to TaskIconMobUtil with the enum's stored value rather than its display name.
        return TaskIconMobUtil.setStatusImg(completionStatusEnum.getValue());
    }

    protected void initDataForTaskName(DynamicObject task) {
        String taskName = task.getString("name");
        // A null or empty name becomes "" so that both labels are given an explicit empty text.
        if (StringUtil.isEmptyString(taskName)) {
            taskName = "";
        }

        Label titleLabel = this.getView().getControl("title_label");
        titleLabel.setText(taskName);

        Label taskNameLabel = this.getView().getControl("task_name");
        taskNameLabel.setText(taskName);

        //类型
        String taskTypeName = task.getString("tasktype.name");
        String taskNumber = task.getString("tasktype.number");
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByValue(taskNumber);
        // The content-requirement panel is shown only for ASSIGNTASK tasks; any other type, or an
        // unknown type number, hides it.
        this.getView().setVisible(TaskTypeEnum.ASSIGNTASK == taskTypeEnum, "contentrequirement_panel");
        TaskTypeMobColorEnum typeMobColorEnum = TaskTypeMobColorEnum.findByValue(taskNumber);
        // With no type name or no color mapping for the type number, the type badge is left as
        // designed and gets no text or color.
        if (StringUtil.isEmptyString(taskTypeName) || typeMobColorEnum == null) {
            return;
        }

        Label taskTypeLabel = this.getView().getControl("tasktype_label");
        taskTypeLabel.setText(taskTypeName);

        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", typeMobColorEnum.getForeColor());
        ctrl.put("bc", typeMobColorEnum.getBackColor());

        Style style = new Style();
        Border border = new Border();
        // Each border side is given as a "width_style_color" string, for example "0.5px_solid_"
        // followed by the enum's border color.
        border.setBottom("0.5px_solid_" + typeMobColorEnum.getBorderColor());
        border.setRight("0.5px_solid_" + typeMobColorEnum.getBorderColor());
        border.setTop("0.5px_solid_" + typeMobColorEnum.getBorderColor());
        border.setLeft("0.5px_solid_" + typeMobColorEnum.getBorderColor());
        style.setBorder(border);
        ctrl.put("s", style.getStyle());

        this.getView().updateControlMetadata("tasktype_label", ctrl);
    }

    protected void initDataForPlanTime(DynamicObject task) {
        Date planStartTime = task.getDate("planstarttime");
        Date planEndTime = task.getDate("planendtime");

        // The date-range control owns two model fields, so their keys are read from the control
        // rather than hard-coded.
        DateRangeEdit headFieldEdit = this.getView().getControl("plantime");
        String keyHeadDateStart = headFieldEdit.getStartDateFieldKey();
        String keyHeadDateEnd = headFieldEdit.getEndDateFieldKey();

        // A null plan date leaves that end of the range at its current model value.
        if (planStartTime != null) {
            this.getModel().setValue(keyHeadDateStart, planStartTime);
        }

        if (planEndTime != null) {
            this.getModel().setValue(keyHeadDateEnd, planEndTime);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void update(SliderEvent sliderEvent) {
        // The slider reports both handles; index 1 is the upper handle because
        // initDataForTaskProgress set the range as 0 to percent.
        Number[] progressVal = sliderEvent.getValue();

        Number right = progressVal[1];
        // intValue() drops any fraction, so a value of 72.6 is stored as 72.
        this.getModel().setValue("percent", right.intValue());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();
        // Control keys are lower-cased before the switch, so the case labels must stay lower-case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "close_btn": {
                closeView();
                break;
            }
            case "back_btn": {
                toBackView();
                break;
            }
            case "reporttaskbtn": {
                showReportTaskView();
                break;
            }
            case "reportrecordbtn": {
                showReportRecordView();
                break;
            }
            // Keys with no case here, such as the image controls, get no extra handling beyond the
            // superclass click.
            default: {
                break;
            }
        }

    }

    protected void showReportTaskView() {
        // Report-entry mode: shows the progress and attachment panels and the toolbar, hides the
        // record list, and makes the two date fields editable.
        this.getView().setVisible(true, "reportrecordbtn", "task_progress_all_panel", "task_attachments_panel", "mtoolbarap");
        this.getView().setVisible(false, "reporttaskbtn", "task_report_records_panel", "report_record_panel");
        this.getView().setEnable(true, "plantime", "completetime");
    }

    protected void showReportRecordView() {
        // Record-viewing mode is the exact inverse of showReportTaskView, and it also makes the
        // date fields read-only so history is not edited by mistake.
        this.getView().setVisible(true, "reporttaskbtn", "task_report_records_panel", "report_record_panel");
        this.getView().setVisible(false, "reportrecordbtn", "task_progress_all_panel", "task_attachments_panel", "mtoolbarap");
        this.getView().setEnable(false, "plantime", "completetime");
    }

    /**
     * 加载汇报记录
     */
    protected void loadReportRecord(DynamicObject task) {
        // Reports are filed under the related task when the task has one; otherwise they are filed
        // under the task itself.
        QFilter taskId = new QFilter("task", "=", task.getPkValue());

        DynamicObject relationTask = task.getDynamicObject("relationtask");
        if (relationTask != null) {
            taskId = new QFilter("task", "=", relationTask.getPkValue());
        }

        QFilter[] filters = new QFilter[]{taskId};
        // Records are sorted by modification time in descending order, so element 0 is the most
        // recently modified report; the extra "achieveentity" fields are loaded for attachment
        // display.
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(
                this.getEntityMetaDataTag("taskreport"),
                ProgressReportConstant.AllProperty + ",achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency", filters, "modifytime desc");
        List<DynamicObject> reportEntryEntity = Arrays.asList(taskReportObjs);
        // With no reports, the recent-record row panel is hidden and nothing else is shown.
        if (CollectionUtils.isEmpty(reportEntryEntity)) {
            this.hiddenInitPanel();
            return;
        }

        Container reportRecordContainer = this.getView().getControl("task_report_records_panel");
        if (reportRecordContainer == null) {
            this.hiddenInitPanel();
            return;
        }

        // isReportListVisiable returns false here, so the full report list is built only when a
        // subclass overrides it.
        if (this.isReportListVisiable()) {
            List<Map<String, Object>> controls = this.showReportListView(reportEntryEntity, task);
            reportRecordContainer.addControls(controls);

        }

        // The full list panel starts hidden and appears only when the user switches to
        // record-viewing mode.
        this.getView().setVisible(false, "task_report_records_panel");
        DynamicObject reportRecord = reportEntryEntity.get(0);
        this.showRecentReportView(reportRecord, task);
    }

    protected boolean isReportListVisiable() {
        return false;
    }

    protected List<Map<String, Object>> showReportListView(List<DynamicObject> reportEntryEntity, DynamicObject task) {
        // Builds one row per report. A left panel at 20% width holds the creation date, and a
        // right panel at 80% holds progress, description and placeholder panels for images, video
        // and attachments. Every key ends in the row index so that keys stay unique across rows.
        List<Map<String, Object>> controls = new ArrayList<>(reportEntryEntity.size());

        for (int i = 0; i < reportEntryEntity.size(); i++) {
            DynamicObject reportRecord = reportEntryEntity.get(i);

            // 整行，左右分布
            FlexPanelAp rowPanelAp = new FlexPanelAp();
            rowPanelAp.setKey("record_row_" + i);
            rowPanelAp.setWidth(new LocaleString("100%"));
            rowPanelAp.setTextAlign("center");
            rowPanelAp.setAlignContent("center");
            rowPanelAp.setAutoTextWrap(true);
            rowPanelAp.setWrap(true);


            // 左侧
            FlexPanelAp leftPanelAp = new FlexPanelAp();
            leftPanelAp.setKey("left_panel_" + i);
            leftPanelAp.setWidth(new LocaleString("20%"));

            // One padding style object is shared by the left row, the right row and the
            // description panel.
            Style rightRowStyle = new Style();
            Padding rightRowPadding = new Padding();
            rightRowPadding.setLeft("12px");
            rightRowPadding.setRight("12px");
            rightRowPadding.setTop("8px");
            rightRowPadding.setBottom("8px");

            rightRowStyle.setPadding(rightRowPadding);

            FlexPanelAp leftRowPanel = new FlexPanelAp();
            leftRowPanel.setKey("left_row_" + i);
            leftRowPanel.setHeight(new LocaleString("40px"));
            leftRowPanel.setAlignSelf("center");
            leftRowPanel.setTextAlign("center");

            leftRowPanel.setAlignItems("center");
            leftRowPanel.setAlignContent("center");
            leftRowPanel.setStyle(rightRowStyle);

            LabelAp dateLabel = new LabelAp();
            dateLabel.setKey("date_" + i);

            Date createTime = reportRecord.getDate("createtime");
            // TaskReportDateMobUtil formats the creation time into the display text for the date.
            dateLabel.setName(new LocaleString(TaskReportDateMobUtil.toShowName(createTime)));
            dateLabel.setFontSize(14);
            dateLabel.setAutoTextWrap(true);

            leftRowPanel.getItems().add(dateLabel);

            leftPanelAp.getItems().add(leftRowPanel);

            //右侧
            FlexPanelAp rightPanelAp = new FlexPanelAp();
            rightPanelAp.setKey("right_panel_" + i);
            rightPanelAp.setWidth(new LocaleString("80%"));

            FlexPanelAp rightRowPanel = new FlexPanelAp();
            rightRowPanel.setKey("right_row_" + i);
            rightRowPanel.setWidth(new LocaleString("100%"));
            rightRowPanel.setHeight(new LocaleString("40px"));

            rightRowPanel.setTextAlign("center");
            rightRowPanel.setAlignSelf("center");
            rightRowPanel.setAlignItems("center");
            rightRowPanel.setStyle(rightRowStyle);

            LabelAp progressNameLabel = new LabelAp();
            progressNameLabel.setKey("progressNameLabel_" + i);
            progressNameLabel.setName(new LocaleString(ResManager.loadKDString("项目进度：", "TaskReportEditMobPlugin_3", "pccs-placs-formplugin", new Object[0])));
            progressNameLabel.setFontSize(14);


            LabelAp progressValLabel = new LabelAp();
            progressValLabel.setKey("progressValLabel_" + i);

            Integer percent = reportRecord.getInt("percent");
            // A record with percent 40 shows "40%".
            progressValLabel.setName(new LocaleString(percent + "%"));

            String completionStatus = task.getString("completionstatus");
            // The progress color comes from the task's current completion status, not from the
            // status at the time of the report, so every row has the same color.
            TaskCompleteStatusMobColorEnum statusMobColorEnum = TaskCompleteStatusMobColorEnum.findByCompleteStatus(completionStatus);
            progressValLabel.setForeColor(statusMobColorEnum.getColor());

            rightRowPanel.getItems().add(progressNameLabel);
            rightRowPanel.getItems().add(progressValLabel);

            //汇报描述
            FlexPanelAp reportDescPanel = new FlexPanelAp();
            reportDescPanel.setKey("reportDescPanel_" + i);
            reportDescPanel.setWidth(new LocaleString("100%"));
            reportDescPanel.setFontSize(14);
            reportDescPanel.setStyle(rightRowStyle);

            LabelAp reportDescLabel = new LabelAp();
            reportDescLabel.setKey("reportDescLabel_" + i);
            String reportDesc = reportRecord.getString("reportdesc");
            reportDescLabel.setName(new LocaleString(reportDesc));
            reportDescLabel.setFontSize(14);
            reportDescPanel.getItems().add(reportDescLabel);

            // The image, video and attachment panels are added empty, as slots inside each row.
            FlexPanelAp imageListPanel = new FlexPanelAp();
            imageListPanel.setKey("imageListPanel_" + i);
            imageListPanel.setWidth(new LocaleString("100%"));

            FlexPanelAp videoPanel = new FlexPanelAp();
            videoPanel.setKey("videoPanel_" + i);
            videoPanel.setWidth(new LocaleString("100%"));

            FlexPanelAp attachePanel = new FlexPanelAp();
            attachePanel.setKey("attachePanel_" + i);
            attachePanel.setWidth(new LocaleString("100%"));

            //组装
            rightPanelAp.getItems().add(rightRowPanel);
            rightPanelAp.getItems().add(reportDescPanel);
            rightPanelAp.getItems().add(imageListPanel);
            rightPanelAp.getItems().add(videoPanel);
            rightPanelAp.getItems().add(attachePanel);

            rowPanelAp.getItems().add(leftPanelAp);
            rowPanelAp.getItems().add(rightPanelAp);

            // Each layout tree is turned into a control description that the caller passes to the
            // container's addControls.
            controls.add(rowPanelAp.createControl());
        }

        return controls;
    }

    protected void showRecentReportView(DynamicObject reportRecord, DynamicObject task) {
        // Fills the fixed "recent report" area from a single record. The time label is optional,
        // but the progress label is used without a null check and must exist.
        Date createTime = reportRecord.getDate("createtime");

        Label timeValLabel = this.getView().getControl("time_text_val_lab");
        if (timeValLabel != null) {
            timeValLabel.setText(TaskReportDateMobUtil.toShowName(createTime));
        }

        Label progressTextVal = this.getView().getControl("progress_text_val");
        Integer percent = reportRecord.getInt("percent");
        progressTextVal.setText(percent.toString() + "%");

        String completionStatus = task.getString("completionstatus");
        TaskCompleteStatusMobColorEnum statusMobColorEnum = TaskCompleteStatusMobColorEnum.findByCompleteStatus(completionStatus);

        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("fc", statusMobColorEnum.getColor());
        // Only the foreground color of the progress text follows the task's completion status.
        this.getView().updateControlMetadata("progress_text_val", ctrl);

        //汇报描述
        String reportDesc = reportRecord.getString("reportdesc");
        // The description is written to a separate display field, "report_desc_show", so the
        // editable "reportdesc" input stays empty for the new report.
        this.getModel().setValue("report_desc_show", reportDesc);

        //附件
        if (this.isAchievementNode(task)) {
            this.loadAchievesAttachment(reportRecord);
        } else {
            this.loadAttachment(reportRecord);
        }


    }

    protected void hiddenInitPanel() {
        // Hides the whole recent-report row, which is used when no report or no attachments exist.
        this.getView().setVisible(false, "report_record_row_panel");
    }

    protected void loadAchievesAttachment(DynamicObject reportRecord) {

        DynamicObjectCollection achieveEntity = reportRecord.getDynamicObjectCollection("achieveentity");
        if (achieveEntity == null) {
            this.hiddenInitPanel();
            return;
        }

        // Collects the "attachmentfield" collection of every result row; an empty "achieveentity"
        // gives an empty list, and the panel is then hidden.
        List<DynamicObjectCollection> allAttachments = achieveEntity.stream().map(achieve -> {
            DynamicObjectCollection attachmentField = achieve.getDynamicObjectCollection("attachmentfield");
            return attachmentField;
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(allAttachments)) {
            this.hiddenInitPanel();
            return;
        }

        this.showAttachments(allAttachments);

    }

    protected void loadAttachment(DynamicObject reportRecord) {
        // Looks up attachments by the report's primary key as a string, its entity name as bill
        // type, and the "attachmentpanel" panel key, so only files uploaded on that panel of this
        // report match.
        QFilter[] filters = new QFilter[]{
                new QFilter("FInterID", "=", reportRecord.getPkValue().toString()),
                new QFilter("FBillType", "=", reportRecord.getDataEntityType().getName()),
                new QFilter("fattachmentpanel", "=", "attachmentpanel")
        };
        DynamicObject[] bosAttachments = BusinessDataServiceHelper.load("bos_attachment", "fattachmentname,fattachmentsize,fbilltype,fnumber,ffileid,fmodifytime,fextname", filters);
        // Each stored attachment row is converted into the base-data attachment form that the
        // classifier expects.
        List<DynamicObject> attachments = Arrays.asList(bosAttachments).stream().map(bosAttachment -> {
            return AttachmentUtil.convertToBDAttachment(bosAttachment);
        }).collect(Collectors.toList());

        AttachmentClassification attachmentClassification = TaskReportAttachMobUtil.classifyAttachments(attachments);

        this.showAttachments(attachmentClassification);
    }

    protected void showAttachments(List<DynamicObjectCollection> allAttachments) {
        // Sorts the nested collections into images, videos and other files, then uses the same
        // display path as loadAttachment.
        AttachmentClassification attachmentClassification = TaskReportAttachMobUtil.classify(allAttachments);
        this.showAttachments(attachmentClassification);
    }

    protected void showAttachments(AttachmentClassification attachmentClassification) {
        // Images fill pictureview0 upward and every unused slot up to index 8 is hidden. For
        // example, three images show pictureview0 to pictureview2 and hide pictureview3 to
        // pictureview8.
        List<AttachInfo> imageUrls = new ArrayList<>(attachmentClassification.getImageUrls());

        IFormView view = this.getView();
        if (CollectionUtils.isNotEmpty(imageUrls)) {
            for (int i = 0; i < imageUrls.size(); i++) {
                AttachInfo attachInfo = imageUrls.get(i);
                view.setVisible(true, "pictureview" + i);
                this.getModel().setValue("pictureview" + i, attachInfo.getUrl());
            }
            for (int i = imageUrls.size(); i < 9; i++) {
                view.setVisible(false, "pictureview" + i);
            }
        } else {
            // With no images at all, the whole image panel is hidden instead of nine separate
            // slots.
            view.setVisible(false, "imagepanel");
        }

        if (CollectionUtils.isNotEmpty(attachmentClassification.getVideoUrls())) {
            // Only the first video is played; any further videos are not shown.
            AttachInfo videoAttach = attachmentClassification.getVideoUrls().get(0);
            Video video = this.getView().getControl("videodoc");
            video.setSrc(videoAttach.getUrl());
        } else {
            this.getView().setVisible(false, "video_panel");
        }

        if (CollectionUtils.isNotEmpty(attachmentClassification.getOtherUrls())) {
            List<AttachInfo> otherUrls = attachmentClassification.getOtherUrls();
            Container attachContainer = this.getView().getControl("other_attach_all_panel");
            List<Map<String, Object>> controls = new ArrayList<>(otherUrls.size());
            // Each non-image, non-video file becomes a row with a paperclip icon and a hyperlink
            // to the file's URL, and the row index in each key keeps the links apart.
            for (int i = 0; i < otherUrls.size(); i++) {
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                flexPanelAp.setKey("other_attach_panel" + i);
                flexPanelAp.setWidth(new LocaleString("100%"));

                Style style = new Style();
                Padding padding = new Padding();
                padding.setBottom("2px");
                padding.setTop("2px");
                padding.setLeft("4px");
                style.setPadding(padding);

                flexPanelAp.setStyle(style);

                flexPanelAp.setAlignSelf("flex-start");
                flexPanelAp.setAlignItems("center");
                flexPanelAp.setAlignContent("center");

                flexPanelAp.setOverflow("");

                VectorAp vectorAp = new VectorAp();
                vectorAp.setKey("icon_link");
                vectorAp.setForeColor("#55A0F5");
                vectorAp.setfontClass("kdfont kdfont-youfujian");
                flexPanelAp.getItems().add(vectorAp);

                Style linkStyle = new Style();
                Margin linkMargin = new Margin();
                linkMargin.setLeft("2px");
                linkStyle.setMargin(linkMargin);

                AttachInfo attachInfo = otherUrls.get(i);

                HyperlinkAp hyperlinkAp = new HyperlinkAp();
                hyperlinkAp.setLinkUrl(attachInfo.getUrl());
                hyperlinkAp.setKey("attachlink" + i);
                hyperlinkAp.setName(new LocaleString(attachInfo.getName()));
                hyperlinkAp.setForeColor("#55A0F5");
                hyperlinkAp.setFontSize(12);
                // The hyperlink reuses the row's padding style; linkStyle is not applied.
                hyperlinkAp.setStyle(style);
                hyperlinkAp.setAutoTextWrap(true);
                hyperlinkAp.setWidth(new LocaleString("90%"));

                flexPanelAp.getItems().add(hyperlinkAp);
                controls.add(flexPanelAp.createControl());
            }
            attachContainer.addControls(controls);

        }
    }

    protected void closeView() {
        // Close and back both simply close this view, without returning data to the parent.
        this.getView().close();
    }

    protected void toBackView() {
        this.getView().close();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Every check below runs on its own, and each failed check shows a tip and cancels the
        // operation, so several checks can fail on the same attempt.
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();

        if (StringUtils.equals(key, "doreport")) {

            //汇报人
            String curPerson = (String) this.getModel().getValue("huibaoperson");
            // An empty reporter means initHuibaorenData found no role for the user, so only
            // responsible persons, cooperation persons and sharers can report.
            if (StringUtils.isEmpty(curPerson)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有任务的责任人、协办人和共享人，才能汇报该任务。", "TaskReportEditMobPlugin_23", "pccs-placs-formplugin", new Object[0]));
                args.setCancel(true);
            }

            //预计完成时间
            Date completeTime = (Date) this.getModel().getValue("completetime");
            if (completeTime == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写完成时间。", "TaskReportEditMobPlugin_17", "pccs-placs-formplugin", new Object[0]));
                args.setCancel(true);
            }

            // 设置进度
            Object personType = this.getModel().getValue("persontype");
            // Cooperation persons skip the progress check because their slider is fixed at 0;
            // everyone else must report a progress above 0, so a value of 0 is rejected.
            if (!PersonTypeEnum.COOPERATIONPERSON.getValue().equals(personType)) {
                Integer percent = (Integer) this.getModel().getValue("percent");
                if (percent == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请设置任务进度。", "TaskReportEditMobPlugin_18", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (percent <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("汇报进度必须大于0。", "TaskReportEditMobPlugin_19", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

            // 请填写完成情况说明。
            String reportdesc = (String) this.getModel().getValue("reportdesc");
            if (StringUtil.isEmptyString(reportdesc)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写完成情况说明。", "TaskReportEditMobPlugin_20", "pccs-placs-formplugin", new Object[0]));
                args.setCancel(true);
            }

            // 检验成果文档
            Integer entryNum = (Integer) this.getModel().getValue("docentrynum");
            // When the node has result rows, each row must carry at least one uploaded file. The
            // loop stops at the first empty row, so with rows A (one file) and B (none) the
            // message names B.
            if (entryNum > 0) {
                // 获取头单据体
                DynamicObjectCollection achieveEntryEntity = this.getModel().getEntryEntity("achieveentity");
                // 单据体索引
                for (int i = 0; i < achieveEntryEntity.size(); i++) {
                    DynamicObject achieveEntity = achieveEntryEntity.get(i);
                    String resultName = achieveEntity.getString("resultname");
                    DynamicObjectCollection attachmentField = achieveEntity.getDynamicObjectCollection("attachmentfield");
                    if (attachmentField.size() == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请上传“%s”的成果文档。", "TaskReportEditMobPlugin_24", "pccs-placs-formplugin", new Object[0]), resultName));
                        args.setCancel(true);
                        break;
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(key, "doreport")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A failed operation leaves the form open so the user can correct and resubmit.
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("汇报成功。", "TaskReportEditMobPlugin_22", "pccs-placs-formplugin", new Object[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("汇报成功。", "TaskReportEditMobPlugin_22", "pccs-placs-formplugin", new Object[0]));

                Map<String, Object> pData = new HashMap<>();
                // The parent view reads the "reportRefresh" flag to reload its node page after the
                // view closes.
                pData.put("reportRefresh", true);
                //刷新节点页面
                this.getView().returnDataToParent(pData);

                this.getView().close();
            }
        }
    }
}
