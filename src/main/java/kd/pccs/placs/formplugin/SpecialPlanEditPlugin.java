/*
 * Runs the edit form of a special plan bill. Its task tree entry ("taskentity") is filled from a
 * chosen master plan, from an earlier published special plan, or from an imported file, and is
 * then kept consistent while the user edits. The form lifecycle events set up defaults, adjustment
 * copies, filters and listeners. propertyChanged reacts to field edits by recomputing plan dates,
 * durations and deviations and by pushing dates up to parent rows, while beforeDoOperation,
 * afterDoOperation and the confirm and closed callbacks carry multi-step actions such as delete,
 * import and master-plan switching. Rows copied from master tasks keep a "relationtask" link, and
 * many methods lock or validate those rows against the linked task's dates.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.FileAttachmentHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.pccs.placs.business.utils.task.PlanEntryUtil;
import kd.pccs.placs.common.enums.LogicalEnum;
import org.jetbrains.annotations.NotNull;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.DateUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.common.enums.EnableEnum;
import java.util.Arrays;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.CellStyle;
import java.math.RoundingMode;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;

/**
 * 专项计划编辑页面插件
 * 特殊计划单据
 * Edit form plugin of the special plan.
 * @description 专项计划编制表单插件
 */
public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    /**
     * Custom-parameter key under which the opener passes the id of the plan being adjusted.
     * beforeBindData and isAdjust read it, and isAdjust treats its presence together with "iscopy"
     * as an adjustment.
     */
    private static final String PARENTID = "parentBillId";
    /**
     * Callback id of the delete confirmation. deleteTaskEntry and confirmCallBack compare against
     * the same literal text, so changing this constant alone does not change the id that is
     * actually sent or matched.
     */
    private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";

    /**
     * Progress value that marks a task as complete. Both checkRelationNewTasks overloads skip
     * linked rows whose percent equals it, so finished tasks are never replaced by a newer master
     * version.
     */
    public static final int PERCENT_OK = 100;

    /**
     * Callback id of the confirmation shown by verifyTaskIsPre. confirmCallBack matches the same
     * literal text case-insensitively.
     */
    private static final String NEW_TASK_CONFIRM = "newTaskConfirm";

    /** 主项计划类型固定主键*/
    private static final Long MAJORPLANID = 1102888764654624768L;

    /**
     * Page-cache key for the flag that blocks a second related-master-task picker while one is
     * pending. beforeF7Select sets the flag, and confirmCallBack and closedCallBack remove it. All
     * three use the literal text rather than this constant.
     */
    private static final String SHOWRELATEDTASKCLICK_CACHE = "showRelatedTaskCache";

    /**
     * Attachment panel key used as both source and destination panel when beforeBindData copies
     * attachments from the parent plan to the adjusted copy.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    //任务层级，用于按层级展开任务树
    protected Map<String, Integer> taskLevelMap = new HashMap<>();

    /**
     * Number of level labels per tab. Labels level_1..level_6 expand the main task tree and
     * level_7..level_12 expand the adjust tab tree. getOriginLevel folds the second range back to
     * 1..6.
     */
    private static final int MAX_LEVEL = 6;

    /**
     * Number of tabs that carry level labels. With MAX_LEVEL 6, levelLableAddListener registers
     * click listeners on 6 * 2 = 12 labels.
     */
    private static final int TAB_SIZE = 2;

    /**
     * Prefix of the level label control keys. A label key is this prefix, an underscore and a
     * number, which click parses back out.
     */
    private static final String LEVEL = "level";

    /**
     * Entity id of the project records that setMajorTypeFilter and checkExistMajortype load.
     * Subclasses may override it to read a different project form.
     */
    @Override
    protected String getProjectFormId() {

        return "bd_project";
    }

    /**
     * Only the "meetassigncount" column reacts. The check against the report-view entity keeps
     * unsaved rows, which exist only in the page model, from opening an empty view. The view then
     * opens read-only in a new main tab with its meeting-resolution tab active.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("taskentity");
        DynamicObject task = entryEntity.get(rowIndex);
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
            if (!exists) {
                getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "SpecialPlanEditPlugin_63", "pccs-placs-formplugin", new Object[0]));
                return;
            }
            // Reads the same row's primary key as task.getPkValue() above. The string form becomes
            // the pkId of the form to open.
            Object taskId = getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            map.put("pkId", taskId.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setAppId(getAppId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("activedTab", "meetresolution");
            getView().showForm(parameter);
        }


    }

    /**
     * Handles only rows added to the task entry. Each new row inherits the header major type as
     * its belong plan type, task source and special type, or null when no major type is chosen
     * yet.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();

        if (StringUtils.equals("taskentity", entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (int i = 0; i < rowDataEntities.length; i++) {
                // 设置新增首行的成果分录可用性
                int rowIndex = rowDataEntities[i].getRowIndex();
                // The achievement panel controls are form-wide rather than per row, so only the
                // first row of a batch drives their state.
                if (i == 0) {
                    setAchievementEntryEnable(rowIndex);
                }


                // 新增行默认带出专项类型
                DynamicObject majorType = (DynamicObject) getModel().getValue("majortype");
                getModel().setValue("belongplantype", majorType != null ? majorType.getPkValue() : null, rowIndex);
                getModel().setValue("tasksource", majorType != null ? majorType.getPkValue() : null, rowIndex);
                getModel().setValue("specialtype", majorType != null ? majorType.getPkValue() : null, rowIndex);
            }
        }
    }

    /**
     * 任务分录行点击时设置交易类型分录可用性
     *
     * @param evt 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reacts only to clicks in the task grid. It uses the model's current row index, not a row
        // carried by the event, to refresh whether the result and reference document panels are
        // editable for that row.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        // 为任务分录时
        if (StringUtils.equals("taskentity", entryKey)) {

            // 当前行
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
            setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }

    /**
     * 判断本次操作是否为调整：复制打开且存在父计划
     */
    protected boolean isAdjust(Object parentBillId) {

        // 是否复制
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        // When the caller passes null, as propertyChanged and settingTaskEntryData do, the parent
        // id is taken from the form's custom parameters instead.
        if (parentBillId == null){
            parentBillId = this.getView().getFormShowParameter().getCustomParam(PARENTID);
        }

        // Both conditions must hold. A copy opened without a parent id is an ordinary copy, and a
        // parent id without "iscopy" set to true is not treated as an adjustment.
        if (isCopy != null && isCopy && null != parentBillId) {

            return true;
        }

        return false;
    }

    /**
     * On an adjustment the header is locked and the plan is versioned, renamed, linked to its
     * predecessor and source plan, and every copied task is rewired to the parent plan's tasks
     * before the bill is saved and its attachments copied. After that, custom parameters
     * (selectedPlan, relatedmastertaskid, majortypeId) and the default org are applied and the
     * task tree is expanded.
     */
    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        Object parentBillId = this.getView().getFormShowParameter().getCustomParam(PARENTID);

        boolean isAdjust = isAdjust(parentBillId);
        if (isAdjust) {
            // Master plan, major type, related master task and name define which plan this one
            // adjusts, so they are read-only on an adjustment. The template-generation button is
            // hidden as well.
            getView().setEnable(Boolean.FALSE, "masterplan");
            getView().setEnable(Boolean.FALSE, "majortype");
            getView().setEnable(Boolean.FALSE, "relatedmastertask");
            getView().setEnable(Boolean.FALSE, "billname");
            getView().setVisible(Boolean.FALSE, "generatefromtpl");// 禁用/隐藏按钮


            // 版本号增加
            BigDecimal version = (BigDecimal) getModel().getValue("version");
            // One tenth is exact in BigDecimal, so each adjustment adds exactly 0.1. For example,
            // version 1.0 becomes 1.1 and 1.1 becomes 1.2.
            BigDecimal newVersion = version.add(BigDecimal.ONE.divide(BigDecimal.TEN));
            getModel().setValue("version", newVersion);

            // 计划名称
            getModel().setValue("billname", createSpecialPlanName());
            // 变更前计划
            getModel().setValue("prechangeplan", parentBillId);
            // 来源计划
            DynamicObject parentPlan = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(getAppId(), "specialplan"));
            // The source plan is inherited, so every adjustment in a chain points at the first
            // plan. For example, v1.0 has no source, so v1.1 gets v1.0 as its source, and v1.2,
            // copied from v1.1, also gets v1.0.
            DynamicObject sourcePlan = parentPlan.getDynamicObject("sourceplan");
            if (null == sourcePlan) {
                getModel().setValue("sourceplan", parentPlan);
            } else {
                getModel().setValue("sourceplan", sourcePlan);
            }
            // 计划状态
            getModel().setValue("planstatus", PlanEnum.CREATEING.getValue());

            // The string form of the loaded parent plan's type serves as the source form id for
            // the attachment copy after the save.
            String sourceBillFormId = parentPlan.getDynamicObjectType().toString();
            Object sourceBillId = parentBillId;
            String destinationFormId = this.getView().getFormShowParameter().getFormId();

            DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
            // An adjustment with no task rows returns here. That skips the save and attachment
            // copy and also every step after this block, including the selectedPlan, org,
            // relatedmastertask and majortype defaults and the tree expansion.
            if (entries == null || entries.isEmpty()) {
                return;
            }
            // 处理任务分录
            DynamicObjectCollection parentPlanEntries = parentPlan.getDynamicObjectCollection("taskentity");

            // 纪录任务id与索引位置关系，后续使用
            Map<Long, Integer> idSeqMap = new HashMap<>(16);
            // Maps each parent-plan task id to its position in the parent's entry list. The
            // predecessor rewiring below uses it to find the copied row at the same position.
            for (int i = 0; i < parentPlanEntries.size(); i++) {
                idSeqMap.put((Long) parentPlanEntries.get(i).getPkValue(), i);
            }

            // Copied rows are paired with parent rows by position, so the copy must hold the
            // parent's rows in the same order. Row seq gets parent row seq as its previous
            // version.
            int seq = 0;
            for (DynamicObject entry : entries) {
                DynamicObject oldTask = parentPlanEntries.get(seq);
                entry.set("prechangetask", oldTask);
                // 该源任务如果已经有源任务，则继承；没有则把该任务另为源任务。
                DynamicObject sourceTask = oldTask.getDynamicObject("sourcetask");
                // The source task is inherited the same way as the plan's source plan. A
                // first-generation task becomes its own copies' source, and later copies keep
                // pointing at it.
                if (sourceTask == null) {
                    entry.set("sourcetask", oldTask);
                } else {
                    entry.set("sourcetask", sourceTask);
                }
                // Copied tasks restart as temporary-save drafts, one tenth above their old task
                // version, and are not marked latest until the adjusted plan takes effect.
                entry.set("status", StatusEnum.TEMPSAVE.getValue());
                entry.set("taskversion", BigDecimal.ONE.divide(BigDecimal.TEN).add(oldTask.getBigDecimal("taskversion")));
                entry.set("islatest", DefaultEnum.NO.getValue());

                // The position counter advances before any of the continue statements below, so
                // rows without a predecessor still keep the pairing with parent rows aligned.
                seq++;
                // 前置任务处理
                long preTaskId = entry.getLong("pretask_id");
                // A zero id means the row has no predecessor, so there is nothing to rewire.
                if (preTaskId == 0) {
                    continue;
                }
                // The copied predecessor still points at a task of the parent plan. Its position
                // in the parent list identifies the copied row that replaces it. For example, with
                // parent rows [A, B] where B's predecessor is A, the map is {A:0, B:1}, so new row
                // 1 gets new row 0 as its predecessor.
                Integer curSeq = idSeqMap.get(preTaskId);
                if (curSeq == null) {
                    continue;
                }
                DynamicObject newTask = entries.get(curSeq);
                if (newTask == null) {
                    continue;
                }
                entry.set("pretask", newTask);
            }

            // 保存
             this.getView().invokeOperation("save");
             // The adjusted bill's primary key is read after the save, so it can serve as the
             // destination id of the attachment copy. The save therefore has to run first.
             Object destinationBillId = this.getModel().getDataEntity().getPkValue();
             FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
             // 保存后更新model缓存
             this.getModel().updateCache();
        }
        // 项目部分分录赋值
        Object selectedPlan = this.getView().getFormShowParameter().getCustomParam("selectedPlan");
        // An opener may pass a master plan to preselect. switchMasterPlan sets it, clears the task
        // rows and derives the version.
        if (selectedPlan != null) {
            switchMasterPlan(selectedPlan);
        }
        // 默认填充组织
        if (getModel().getValue("org") == null) {
            // The default org is set in init mode so that the value does not go through the form's
            // change handling.
            getModel().beginInit();
            getModel().setValue("org", Long.valueOf(RequestContext.get().getOrgId()));
            getModel().endInit();
        }
        // 填充任务分解的主任务
        Object relatedmastertaskid = this.getView().getFormShowParameter().getCustomParam("relatedmastertaskid");
        // An opener that decomposes a master task passes its id here. Setting the value fires the
        // relatedmastertask case of propertyChanged, which fills the major type and the name.
        if (relatedmastertaskid != null) {
            getModel().setValue("relatedmastertask", relatedmastertaskid);
        }
        Object majortypeId = this.getView().getFormShowParameter().getCustomParam("majortypeId");
        // Only the id field of the major type is loaded. The loaded object replaces the header
        // value and starts the majortype handling in propertyChanged.
        if (majortypeId != null) {
            getModel().setValue("majortype", BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "id", new QFilter[]{new QFilter("id", "=", majortypeId)}));
        }
        //专项计划编辑页面,任务分录树形控件展开
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        // Shows the task tree expanded on open instead of collapsed.
        entryTree.setCollapse(false);
    }

    /**
     * Registers this plugin as the click listener of labels level_1 up to level_(maxLevel *
     * tabSize). click then expands the matching tree to the label's level.
     */
    protected void levelLableAddListener(int maxLevel, int tabSize) {
        for (int i = 1; i <= maxLevel * tabSize; ++i) {
            Label level = (Label) getControl(LEVEL + "_" + i);
            level.addClickListener(this);
        }

    }

    /**
     * 引入任务-更新任务明细
     */
    protected void updateImportTask() {
        // 当前单据状态
        String billStatus = this.getModel().getValue("billstatus").toString();
        // 源计划任务id与变更后任务关系集合，后续复用
        Map<String, DynamicObject> relationNewTaskMap = this.checkRelationNewTasks();
        // An empty map means no linked task has a newer version worth syncing, so neither the sync
        // nor the notifications below run.
        if (relationNewTaskMap.isEmpty()) {
            return;
        }
        // Draft bills (temporary save or unchecked) are overwritten in place from the newer task
        // versions. An approved bill is only warned about below.
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue()) || StringUtils.equals(billStatus, StatusEnum.UNCHECKED.getValue())) {
            int rowCount = getModel().getEntryRowCount("taskentity");
            for (int i = 0; i < rowCount; i++) {
                // Only rows copied from a master task carry a relation task. Rows created in this
                // plan are skipped.
                DynamicObject relationTask = (DynamicObject) getModel().getValue("relationtask", i);
                // 源任务id
                if (relationTask == null) {
                    continue;
                }
                // The map is keyed by the old relation task's id as a string, so a row whose
                // linked task has no newer approved version finds null and is left alone.
                DynamicObject newTask = relationNewTaskMap.get(relationTask.getPkValue().toString());
                if (newTask == null) {
                    continue;
                }
                updateEntryByRelationTask(newTask, i);
            }

            // 缓存更新
            this.getModel().updateCache();
            //刷新界面
            getView().updateView("taskentity");
            // Besides the task grid, the result and reference document sub-entries are refreshed,
            // because updateEntryByRelationTask replaces them through copyTaskFile.
            getView().updateView("taskresultdocentry");
            getView().updateView("taskreferdocentry");

            // The success toast is shown for 3000 milliseconds.
            this.getView().showSuccessNotification(ResManager.loadKDString("任务调整已更新至最新版本。", "SpecialPlanEditPlugin_64", "pccs-placs-formplugin", new Object[0]), 3000);
        } else if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {

//             如果来源任务发生变更，通知更新;
//             1、计划状态为已发布
//             2、主项计划发生变更，即计划状态为历史状态。
            String planStatus = getModel().getValue("planstatus").toString();
            // An approved bill is only checked when its plan is published. It is never changed
            // here. The user is told to create a new adjustment instead.
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)) {
                DynamicObject masterPlan = (DynamicObject) this.getModel().getValue("masterplan");
                // Reloads only the planstatus field of the master plan to read its stored status.
                // HISTORY means that master plan has since been superseded by a newer version.
                masterPlan = BusinessDataServiceHelper.loadSingle(masterPlan.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"), "planstatus");
                String masterPlanStatus = masterPlan.getString("planstatus");
                if (StringUtils.equals(masterPlanStatus, PlanEnum.HISTORY.getValue())) {
                    List<Integer> changeRowIndexList = new ArrayList<Integer>(10);
                    int rowCount = getModel().getEntryRowCount("taskentity");
                    for (int i = 0; i < rowCount; i++) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("taskentity", i);
                        Date entryRowStartTime = entryRowEntity.getDate("planstarttime");
                        Date entryRowEndTime = entryRowEntity.getDate("planendtime");

                        DynamicObject relationTask = entryRowEntity.getDynamicObject("relationtask");
                        if (null != relationTask) {

                            DynamicObject newTask = relationNewTaskMap.get(relationTask.getPkValue().toString());
                            if (newTask != null) {
                                Date planstarttime = newTask.getDate("planstarttime");
                                Date planendtime = newTask.getDate("planendtime");
                                // Rows are reported by 1-based number. For example, row index 2
                                // whose linked task's newer start differs is listed as 3. Once the
                                // start date differs, the end date is not compared for that row.
                                if (planstarttime.compareTo(entryRowStartTime) != 0) {
                                    changeRowIndexList.add(i + 1);
                                    continue;
                                }
                                if (planendtime.compareTo(entryRowEndTime) != 0) {
                                    changeRowIndexList.add(i + 1);
                                    continue;
                                }
                            }
                        }
                    }

                    // With changed rows the message names them. Otherwise a general notice says
                    // the master plan was adjusted.
                    if (!changeRowIndexList.isEmpty()) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行任务引入时间已调整。如需同步，请选择最新的专项计划版本进行调整。", "SpecialPlanEditPlugin_65", "pccs-placs-formplugin", new Object[0]), changeRowIndexList.toString()));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("主项计划已做调整，如需同步，需手动调整专项计划。", "SpecialPlanEditPlugin_47", "pccs-placs-formplugin", new Object[0]));
                    }

                    return;

                }
            }
        }
    }

    /**
     * 引入更新任务分录（根据关联任务）
     *
     * @param newTask  新任务
     * @param rowIndex 分录行
     */
    protected void updateEntryByRelationTask(DynamicObject newTask, int rowIndex) {
        // Reloads the newer task in full, then copies its fields row by row through setValue, so
        // each write can trigger propertyChanged for that row. Transaction types and cooperation
        // people are copied as new sub-rows, the link is moved to the newer task, and its
        // documents are copied.
        DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
        getModel().setValue("name", relationTask.getString("name"), rowIndex);
        getModel().setValue("number", relationTask.getString("number"), rowIndex);
        getModel().setValue("controllevel", relationTask.getDynamicObject("controllevel"), rowIndex);
        getModel().setValue("tasktype", relationTask.getDynamicObject("tasktype"), rowIndex);
        getModel().setValue("achievementnode", relationTask.getString("achievementnode"), rowIndex);
        getModel().setValue("pretask", relationTask.getDynamicObject("pretask"), rowIndex);
        getModel().setValue("logical", relationTask.getString("logical"), rowIndex);
        getModel().setValue("absoluteduration", relationTask.getBigDecimal("absoluteduration"), rowIndex);
        getModel().setValue("relativeduration", relationTask.getBigDecimal("relativeduration"), rowIndex);
        getModel().setValue("planstarttime", relationTask.getDate("planstarttime"), rowIndex);
        getModel().setValue("planendtime", relationTask.getDate("planendtime"), rowIndex);
        getModel().setValue("aimfinishtime", relationTask.getDate("aimfinishtime"), rowIndex);
        getModel().setValue("comptimedeviation", relationTask.getBigDecimal("comptimedeviation"), rowIndex);
        getModel().setValue("realendtime", relationTask.getDate("realendtime"), rowIndex);
        getModel().setValue("percent", relationTask.getBigDecimal("percent"), rowIndex);
        getModel().setValue("responsibleperson", relationTask.getDynamicObject("responsibleperson"), rowIndex);
        getModel().setValue("responsibledept", relationTask.getDynamicObject("responsibledept"), rowIndex);
        getModel().setValue("completedescription", relationTask.getString("completedescription"), rowIndex);

        // One ORM instance supplies the fresh sub-row ids that setTx generates for the copied
        // transaction types.
        ORM orm = ORM.create();
        // 更新交易类型
        DynamicObject newEntry = getModel().getEntryRowEntity("taskentity", rowIndex);
        setTx(relationTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);

        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", relationTask, "multicooperationperson");
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", relationTask, "multicooperationdept");

        getModel().setValue("comment", relationTask.getString("comment"), rowIndex);


        // Repointing the link at the newer task makes it the current version, so the next
        // updateImportTask no longer finds this row outdated.
        getModel().setValue("relationtask", relationTask.getPkValue(), rowIndex);

        //复制任务文档分录
        DynamicObject task = getModel().getEntryEntity("taskentity").get(rowIndex);
        // Copies the newer task's result and reference documents onto the row. The row's existing
        // documents stay when the source has none.
        copyTaskFile(relationTask, task);
    }

    /**
     * 通过交易类型隐藏/显示 鉴定书、测试报告成果文档
     *
     * @param transactionType 交易类型
     */
    private void hideResultdocapByTransactionType(Object transactionType) {
        // The panel is shown if any selected transaction type has the RESULT number. Each element
        // is a multi-basedata row whose fbasedataid_id holds the type's id, which costs one
        // database load per element.
        boolean showResultDoc = false;
        if (null != transactionType) {
            DynamicObjectCollection txCollect = (DynamicObjectCollection) transactionType;
            for (DynamicObject tx : txCollect) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));

                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }

        if (showResultDoc) {
            getView().setVisible(Boolean.TRUE, "advconap1");
        } else {
            getView().setVisible(Boolean.FALSE, "advconap1");
        }
    }


    /**
     * 任务分层级显示级数分解
     *
     * @param entityKey 任务分录标识
     */
    protected void hideLevelNum(String entityKey) {
        // Collects child id to parent id pairs from whichever tab is active. The main tab uses the
        // task rows' own ids, while the adjust tab uses the id of each row's task. Any other tab
        // leaves the map empty, so every level label is hidden.
        Map<String, Long> map = new HashMap<>();
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (StringUtils.equals("tabpageap", currentTab)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity(entityKey);
            for (DynamicObject taskEnetity : taskEntries) {
                map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
            }
        }
        if (StringUtils.equals("adjusttab", currentTab)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity("treeentryentity");
            for (DynamicObject taskEnetity : taskEntries) {
                map.put(taskEnetity.getDynamicObject("task").getString("id"), taskEnetity.getLong("pid"));
            }
        }
        // A copy of all ids lets setTaskLevel tell whether a parent belongs to this tree even
        // after resolved entries are removed from the map.
        Set<String> taskIds = new HashSet<>(map.keySet());
        // The shared map is cleared before recomputing, so levels from a previous tree or tab do
        // not survive.
        taskLevelMap.clear();
        setTaskLevel(map, taskIds);
        Collection<Integer> values = taskLevelMap.values();
        // The deepest level present, or 0 when there are no rows. Each task's level is also stored
        // in the page cache under "<id>@taskId" for click to reload.
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(level -> level));
        int maxLevel = max.isPresent() ? max.get() : 0;
        // 缓存每个任务的层级
        taskLevelMap.entrySet().stream()
                .forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));
        // 超出最大层级的层级标签隐藏
        for (int i = 1; i <= MAX_LEVEL; i++) {
            for (int j = 0; j < 1; j++) {
                // The inner loop runs only for j = 0, so only level_1..level_6 are toggled. For
                // example, a deepest level of 3 shows level_1..level_3 and hides level_4..level_6.
                if (maxLevel < i) {
                    getView().setVisible(false, LEVEL + "_" + (i + MAX_LEVEL * j));
                } else {
                    getView().setVisible(true, LEVEL + "_" + (i + MAX_LEVEL * j));
                }
            }
        }
    }

    /**
     * 递归计算任务层级，已处理的任务从map中移除
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {

        // Each pass resolves what it can and removes it from the map, and the recursion ends once
        // the map is empty. The map is consumed, which is why hideLevelNum passes a map it built
        // only for this purpose.
        if (null == map || map.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        Set<String> keys = taskLevelMap.keySet();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();

            // A zero parent id marks a root task, which gets level 1.
            if (next.getValue() == 0) {

                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            }

            // A parent inside this tree can only be resolved after the parent's own level is
            // known. Otherwise the entry waits for a later pass. For example, A (root), B (parent
            // A) and C (parent B) resolve as A = 1, B = 2, C = 3 over at most three passes,
            // depending on iteration order.
            if (taskIds.contains(String.valueOf(next.getValue()))) {
                // 现有集合存在
                if (keys.contains(String.valueOf(next.getValue()))) {
                    Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
                    if (null != level) {
                        taskLevelMap.put(next.getKey(), level + 1);
                        iterator.remove();
                    }
                }
            } else {
                // A parent id that is not among the collected tasks is treated like a root, so
                // such a task gets level 1.
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
            }

        }

        setTaskLevel(map, taskIds);

    }

    /**
     * 绑定数据
     */
    @Override
    public void afterBindData(EventObject e) {

        // The order matters. Levels and panels are set up first, then linked tasks are synced by
        // updateImportTask before checkExceedMaster checks dates, so the check sees the synced
        // values. Panel state and major-type filters are applied last.
        super.afterBindData(e);
        setBaseInfoCollapse();
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), this.getModel());
        hideLevelNum("taskentity");

        // The result document panel is first set from row 0's transaction types.
        // setTransactionEntryEnable(0) below applies the full rule for that row.
        Object transactionType = this.getModel().getValue("transactiontype", 0);
        hideResultdocapByTransactionType(transactionType);

        DynamicObject preChangePlan = (DynamicObject)this.getModel().getValue("prechangeplan");
        // A plan that already has a previous version keeps its assigner read-only.
        if(preChangePlan != null){
            this.getView().setEnable(false,"assigner");
        }
        updateImportTask();

        checkExceedMaster();

        setTransactionEntryEnable(0);
        setMajorTypeFilter();

    }

    protected void setBaseInfoCollapse() {
        // The base info section is expanded only when the form is editable, was not opened as a
        // copy (any "iscopy" value counts) and the bill status is "A". The call tests whether the
        // literal "A" ends with the status, which holds for a status of "A" in either case.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = (formShowParameter.getCustomParam("iscopy") != null);
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!OperationStatus.VIEW.equals(status) && !isCopy
                && StringUtils.endsWithIgnoreCase("A", billStatus)) {
            Container baseinfo = (Container) getControl("fs_baseinfo");
            baseinfo.setCollapse(false);
        } else {
            Container baseinfo = (Container) getControl("fs_baseinfo");
            baseinfo.setCollapse(true);
        }
    }

    /**
     * 判断专项任务是否超出对应主项任务时间，提示超出行号
     */
    private void checkExceedMaster() {
        // A single forward pass. Linked rows are cached by their own row id, and each unlinked row
        // with a parent is compared against that cached parent. A parent is only found when it
        // appears above its child, as it does in tree order.
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        Map<String, DynamicObject> masterTaskRef = new HashMap<>(16);
        List<Integer> outOfRangeRowList = new ArrayList<>(10);

        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = tasks.get(i);

            // 主任务则缓存
            if (task.getDynamicObject("relationtask") != null) {
                masterTaskRef.put(task.getPkValue().toString(), task);
            } else {
                long pid = task.getLong("pid");
                if (pid == 0L) {
                    continue;
                }

                if (masterTaskRef.containsKey(Long.toString(pid))) {
                    // 专项任务时间是否超出对应主项计划区间
                    DynamicObject masterParent = masterTaskRef.get(Long.toString(pid));
                    Date planstarttime = task.getDate("planstarttime");
                    Date planendtime = task.getDate("planendtime");
                    // The start date is checked first, and the else-if means a row is reported
                    // once even when both ends fall outside. For example, a parent spanning days 5
                    // to 10 with a child starting on day 3 reports that child's 1-based row
                    // number.
                    if (planstarttime != null && planstarttime.before(masterParent.getDate("planstarttime"))) {
                        // 前移 - 行号

                        outOfRangeRowList.add(i + 1);

                    } else if (planendtime != null && planendtime.after(masterParent.getDate("planendtime"))) {
                        // 后移 - 行号

                        outOfRangeRowList.add(i + 1);
                    }
                }
            }
        }
        if (outOfRangeRowList.size() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行专项任务时间超出对应主项任务时间，请调整。", "SpecialPlanEditPlugin_52", "pccs-placs-formplugin", new Object[0]), outOfRangeRowList.toString()));
        }
    }



    /**
     * Shows an error when any field other than masterplan changes before a master plan is chosen.
     * It only notifies and leaves the event arguments unchanged.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        DynamicObject masterPlan = (DynamicObject) this.getModel().getValue("masterplan");
        if(masterPlan == null && !key.equals("masterplan")){
            this.getView().showErrorNotification(ResManager.loadKDStringExt("请先选择主项计划。", "SpecialPlanEditPlugin_4", "pccs-placs-formplugin", new Object[0]));
            return;
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set is used, so the row index below is the row of the first
        // changed cell in a batch.
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        ChangeData changeSet = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        int curIndex = changeSet.getRowIndex();

        switch (key) {
            case "masterplan":
                DynamicObject masterPlan = (DynamicObject) changeSet.getNewValue();
                // The project follows the master plan. The major type, name and related master
                // task depend on the previous master plan, so they are cleared.
                // checkExistMajortype only warns when the project has no usable major types.
                DynamicObject project = masterPlan.getDynamicObject("project");

                model.setValue("project", project);
                checkExistMajortype();
                model.setValue("majortype", null);
                model.setValue("billname", null);
                model.setValue("relatedmastertask", null);
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
                break;
            case "majortype": {
                // checkExistSamePlan returning true rejects the new major type. The old value is
                // restored in init mode so this case does not run again, and the view is refreshed
                // by hand.
                if (checkExistSamePlan()) {
                    model.beginInit();
                    model.setValue("majortype", changeSet.getOldValue());
                    model.endInit();
                    this.getView().updateView("majortype");
                    return;
                }
                model.setValue("billname", createSpecialPlanName());
                // The task rows are rebuilt from scratch for the new major type, so the existing
                // rows are dropped first.
                model.deleteEntryData("taskentity");
                DynamicObject majorType = (DynamicObject) changeSet.getNewValue();
                boolean isAdjust = isAdjust(null);
                // Outside an adjustment, a published special plan with the same project, major
                // type and related master task becomes the previous plan. settingTaskEntryData
                // then builds rows from it, and template generation is hidden. Without one, the
                // template button is offered.
                if (!isAdjust) {
                    // 查找已发布的同类专项计划作为变更前计划
                    List<QFilter> qFilters = getPreChangePlanFilters(model);
                    DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "", qFilters.toArray(new QFilter[qFilters.size()]));
                    if (specialObj != null) {
                        model.setValue("prechangeplan", specialObj);
                        this.getView().setVisible(Boolean.FALSE, new String[]{"generatefromtpl"});
                    } else {
                        model.setValue("prechangeplan", null);
                        this.getView().setVisible(Boolean.TRUE, new String[]{"generatefromtpl"});
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"generatefromtpl"});
                }
                if (majorType != null) {
                    settingTaskEntryData(majorType);
                }
                break;
            }
            case "pretask":
                // Dates are recomputed from the new predecessor first. Clearing the predecessor
                // also clears the logical relation, because no relation applies without one.
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                Object newValue = changeSet.getNewValue();
                if (newValue == null){
                    this.getModel().setValue("logical",null,curIndex);
                }
                break;
            case "logical":
                // Typed relation text is first turned into the stored value, so the date
                // calculation can match it.
                ctrlV2Enum(curIndex);
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "aimfinishtime":
                // An aim time before the start is rejected and the old value restored. The
                // deviation and the parent's aim time are still recomputed afterwards, using
                // whichever value is now in place.
                try {
                    checkInputTime("aimfinishtime", curIndex);
                } catch (Exception ex) {
                    Date oldValue = (Date) changeSet.getOldValue();
                    model.setValue("aimfinishtime", oldValue, curIndex);
                    this.getView().showTipNotification(ex.getMessage());
                }
                calculateCompleteTimeDeviation(curIndex);
                settingParentPlanTime("aimfinishtime", curIndex);
                break;
            case "planstarttime":
                try {
                    // Under start-start or finish-start the start is what the predecessor fixes,
                    // so the end follows from the duration. Under the other relations the end is
                    // fixed, so the start is validated and the duration recomputed. Without a
                    // relation the end follows from the duration.
                    String startLogical = (String) model.getValue("logical", curIndex);
                    if (startLogical != null && !startLogical.isEmpty()) {
                        if(StringUtils.equals(LogicalEnum.START_START.getValue(),startLogical) || StringUtils.equals(LogicalEnum.FINISH_START.getValue(),startLogical)){
                            settingParentPlanTime("planstarttime", curIndex);
                            calculatePlanEndTimeByAbusoluteDuration(curIndex);
                        }else {
                            checkInputTime("planstarttime",curIndex);
                            settingParentPlanTime("planstarttime", curIndex);
                            calculateAbusoluteDuration(curIndex);
                        }
                    }else {
                        settingParentPlanTime("planstarttime", curIndex);
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                } catch (Exception ex) {
                    // On failure, a non-null old start is restored only when checkMainPlanTaskTime
                    // accepts it. A null old value is written in init mode, which skips change
                    // handling, so the cell is refreshed by hand.
                    Date oldValue = (Date) changeSet.getOldValue();
                    if (oldValue != null) {
                        if(checkMainPlanTaskTime(curIndex,oldValue)) {
                            model.setValue("planstarttime", oldValue, curIndex);
                        }
                    } else {
                        model.beginInit();
                        model.setValue("planstarttime", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("planstarttime", curIndex);
                    }
                    this.getView().showTipNotification(ex.getMessage());
                }
                // Rows that use this row as their predecessor are shifted to follow the new dates.
                calculateOtherTaskTime(curIndex);
                break;
            case "planendtime":
                String endLogical = (String) model.getValue("logical", curIndex);
                if (endLogical != null && !endLogical.isEmpty()) {
                    // Under start-finish or finish-finish, or any other relation, the end is the
                    // fixed point, so the start is derived backwards from the duration. Under
                    // start-start or finish-start the end is validated, the duration recomputed,
                    // and the end then re-derived from that duration.
                    if(!StringUtils.equals(LogicalEnum.START_START.getValue(),endLogical) && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(),endLogical)){
                        calculatePlanStartTimeByAbusoluteDuration(curIndex);
                    }else {
                        try {
                            checkInputTime("planendtime",curIndex);
                            settingParentPlanTime("planendtime", curIndex);
                        } catch (Exception ex) {
                            Date oldValue = (Date) changeSet.getOldValue();
                            if (oldValue != null) {
                                if(checkMainPlanTaskTime(curIndex,oldValue)) {
                                    model.setValue("planendtime", oldValue, curIndex);
                                }
                            } else {
                                model.beginInit();
                                model.setValue("planendtime", oldValue, curIndex);
                                model.endInit();
                                this.getView().updateView("planendtime", curIndex);
                            }
                            this.getView().showTipNotification(ex.getMessage());
                        }
                        calculateAbusoluteDuration(curIndex);
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }else {

                    try {
                        checkInputTime("planendtime",curIndex);
                        settingParentPlanTime("planendtime", curIndex);
                    } catch (Exception ex) {
                        Date oldValue = (Date) changeSet.getOldValue();
                        if (oldValue != null) {
                            if(checkMainPlanTaskTime(curIndex,oldValue)) {
                                model.setValue("planendtime", oldValue, curIndex);
                            }
                        } else {
                            model.beginInit();
                            model.setValue("planendtime", oldValue, curIndex);
                            model.endInit();
                            this.getView().updateView("planendtime", curIndex);
                        }
                        this.getView().showTipNotification(ex.getMessage());
                    }
                    calculateAbusoluteDuration(curIndex);
                    calculatePlanEndTimeByAbusoluteDuration(curIndex);
                }
                // Whatever branch ran, the deviation against the aim time, the successors and an
                // empty aim time, which takes the end date, are updated.
                calculateCompleteTimeDeviation(curIndex);
                calculateOtherTaskTime(curIndex);
                calculateAimFinishTime(curIndex);
                break;
            case "absoluteduration":
                String absLogical = (String) model.getValue("logical", curIndex);
                try {
                    if (absLogical != null && !absLogical.isEmpty()) {
                        // Under start-start or finish-start a new duration moves the end, while
                        // otherwise it moves the start. The break inside the try leaves the switch
                        // directly.
                        if(StringUtils.equals(LogicalEnum.START_START.getValue(),absLogical) || StringUtils.equals(LogicalEnum.FINISH_START.getValue(),absLogical)){
                            calculatePlanEndTimeByAbusoluteDuration(curIndex);
                        }else {
                            calculatePlanStartTimeByAbusoluteDuration(curIndex);
                        }
                        break;

                    }else {
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }catch (Exception ex) {
                    // A rejected duration is put back. A null old value is restored in init mode
                    // plus a manual cell refresh.
                    Object oldValue = changeSet.getOldValue();
                    if (oldValue != null) {
                        model.setValue("absoluteduration", oldValue, curIndex);
                    } else {
                        model.beginInit();
                        model.setValue("absoluteduration", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("absoluteduration", curIndex);
                    }
                    this.getView().showTipNotification(ex.getMessage());
                }
                break;
            case "relativeduration":
                // A changed lag re-derives this row's start or end from its predecessor.
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "multicooperationperson":
                // Both person fields share one check, which rejects overlap between the
                // responsible person and the cooperation people and then fills the matching
                // department fields.
                checkResponsiblePerson("multicooperationperson", curIndex);
                break;
            case "responsibleperson":
                checkResponsiblePerson("responsibleperson", curIndex);
                break;
            case "transactiontype":

                // The row is the grid's current row, not the change set's row. If none of its
                // selected types has the RESULT number, the result document sub-entry is cleared.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
                Object trans = model.getValue("transactiontype", entryCurrentRowIndex);

                boolean deleteEntry = true;
                if (null != trans) {
                    DynamicObjectCollection transactionType = (DynamicObjectCollection)trans;
                    for (DynamicObject tx : transactionType) {
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(),"transactiontype"));
                        if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                            deleteEntry = false;
                        }
                    }
                }

                if (deleteEntry) {
                    model.deleteEntryData("taskresultdocentry");
                }

                setTransactionEntryEnable(entryCurrentRowIndex);

                break;
            case "relatedmastertask":
                // The new id is read before validation. If checkExistSamePlan rejects it, the old
                // value is set back outside init mode, so this case runs once more with the old
                // value.
                Object relatedmastertaskId = this.getModel().getValue("relatedmastertask_id");

                if(checkExistSamePlan()){
                    this.getModel().setValue("relatedmastertask",changeSet.getOldValue());
                    return;
                }

                // The major type is cleared and then refilled from the master task. A master task
                // without one falls back to the fixed major-plan type, and setting it fires the
                // majortype case, which rebuilds the task rows.
                DynamicObject relatedmastertask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"task"),"majortype",new QFilter[]{new QFilter("id", "=", relatedmastertaskId)});
                getModel().setValue("majortype",null);

                if(relatedmastertask != null){
                    Object majortype = relatedmastertask.get("majortype");
                    if(majortype == null){
                        majortype = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),"id",new QFilter[]{new QFilter("id", "=", MAJORPLANID)});
                    }
                    getModel().setValue("majortype",majortype);
                }
                // Runs after the major type is set, so the name combines the project, the related
                // task name, the type name and the version.
                model.setValue("billname",createSpecialPlanName());

                break;

            default:
                break;
        }
    }

    @NotNull
    protected List<QFilter> getPreChangePlanFilters(IDataModel model) {
        // Builds filters for a published special plan of the same project and major type. The
        // major type is read from the data entity, while the project comes from the passed model.
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObject majorType = this.getModel().getDataEntity().getDynamicObject("majortype");
        DynamicObject project = (DynamicObject) model.getValue("project");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter majorTypeFilter = new QFilter("majortype", "=", majorType != null ? majorType.getPkValue() : null);
        QFilter statusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());

        DynamicObject relatedMasterTask = this.getModel().getDataEntity().getDynamicObject("relatedmastertask");
        QFilter preRelatedMasterTaskFilter = null;

        // With a related master task that has a source task, any task sharing that source matches,
        // so a plan made against an older master version is still found. Otherwise only the exact
        // task matches.
        if (relatedMasterTask != null) {
            relatedMasterTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),"task"), "prechangetask,sourcetask", new QFilter[]{new QFilter("id", "=", relatedMasterTask.getLong("id"))});
            if (relatedMasterTask != null) {
                DynamicObject sourceTask = relatedMasterTask.getDynamicObject("sourcetask");
                // 原任务要取源任务下所有的专项
                if (sourceTask != null) {
                    Set<Long> taskIdSet = new HashSet<>(16);
                    DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(getAppId(),"task"), "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue())});
                    for (DynamicObject sameSourceTask : sameSourceTaskCol) {
                        taskIdSet.add(sameSourceTask.getLong("id"));
                    }
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "in", taskIdSet);
                } else {
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", relatedMasterTask.getPkValue());
                }
            }
        } else {
            // Without a related master task, only plans whose related master task id is 0, meaning
            // none, qualify.
            preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", 0L);
        }

        qFilters.add(projectFilter);
        qFilters.add(majorTypeFilter);
        qFilters.add(statusFilter);
        qFilters.add(preRelatedMasterTaskFilter);
        return qFilters;
    }

    /**
     * 检查是否有同一个专业下的专项计划
     *
     * @return 未选择主项计划或存在同一个专业下的专项计划时返回 true
     */
    protected boolean checkExistSamePlan() {
        // Returns true to reject the current choice. It does so when there is no master plan, when
        // an unapproved plan of the same major type still hangs under the previous master version,
        // or when another plan with the same major type, master plan and related task exists.
        DynamicObject masterPlanObj = (DynamicObject) getModel().getValue("masterplan");
        if (masterPlanObj == null) {
            getView().showErrorNotification(ResManager.loadKDStringExt("请先选择主项计划。","SpecialPlanEditPlugin_4","pccs-placs-formplugin",new Object[0]));
            return true;
        }
        Long majorTypeId = getModel().getDataEntity().getLong("majortype_id");
        // With no major type chosen there is nothing to compare, so the choice is accepted.
        if (majorTypeId == 0L) {
            return false;
        }
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(masterPlanObj.getPkValue(), MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        DynamicObject masterPreChangePlan = masterPlan.getDynamicObject("prechangeplan");

        QFilter majorTypeFilter = new QFilter("majortype", "=", majorTypeId);
        QFilter masterPlanFilter = null;

        // 检查待审批的专项计划，是否存在同一个专业的
        if (masterPreChangePlan != null) {
            masterPlanFilter = new QFilter("masterplan", "=", masterPreChangePlan.getPkValue());
            String[] planStatusArr = {PlanEnum.CREATEING.getValue(), PlanEnum.CHECKING.getValue()};
            QFilter planStatusFilter = new QFilter("planstatus", "in", planStatusArr);

            QFilter preRelatedMasterTaskFilter = null;
            DynamicObject relatedMasterTask = getModel().getDataEntity().getDynamicObject("relatedmastertask");
            if (relatedMasterTask != null) {
                Long RelatedMasterTaskId = relatedMasterTask.getLong("id");
                DynamicObject preRelatedMasterTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),  "task"),
                        "prechangetask",
                        new QFilter[]{new QFilter("id", "=", RelatedMasterTaskId)});
                if (preRelatedMasterTask != null) {
                    // Compares against the previous version of the related master task, because
                    // that is what a plan under the previous master version refers to. Without a
                    // related task this filter stays null.
                    preRelatedMasterTaskFilter = new QFilter("relatedmastertask", "=", preRelatedMasterTask.get("prechangetask_id"));
                }
            }

            List<QFilter> unPublishedFilterList = new ArrayList<>(10);
            unPublishedFilterList.add(masterPlanFilter);
            unPublishedFilterList.add(majorTypeFilter);
            unPublishedFilterList.add(planStatusFilter);
            unPublishedFilterList.add(preRelatedMasterTaskFilter);
            // Extension hook that lets subclasses add conditions to the list before it is queried.
            modifyUnPublishedFilterList(unPublishedFilterList);

            // 存在同一个专业的未发布专项计划
            DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(
                    MetaDataUtil.getEntityId(getAppId(),"specialplan"),
                    "billname",
                    unPublishedFilterList.toArray(new QFilter[unPublishedFilterList.size()]));

            if (specialObj != null) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("请先审核旧版本下的专项计划“%s”，然后在新版本下创建该专业类型的专项计划。",
                                "SpecialPlanEditPlugin_66",
                                "pccs-placs-formplugin",
                                new Object[0]), specialObj.getString("billname")));
                return true;
            }
        }

        masterPlanFilter = new QFilter("masterplan", "=", masterPlan.getPkValue());
        // Plans without a related master task store 0 here, so they only match other plans without
        // one.
        Long relatedMasterTaskId = (Long) getModel().getValue("relatedmastertask_id");
        QFilter relatedMasterTaskFilter = new QFilter("relatedmastertask", "=", relatedMasterTaskId);
        // 检查已发布的专项计划，是否存在同一个专业的
        List<QFilter> oldPlanFilterList = new ArrayList<>(10);
        oldPlanFilterList.add(majorTypeFilter);
        oldPlanFilterList.add(masterPlanFilter);
        oldPlanFilterList.add(relatedMasterTaskFilter);
        // Extension hook for the published-plan check, applied before the query below.
        modifyOldPlanFilterList(oldPlanFilterList);

        DynamicObject[] existedObj = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(),"specialplan"),
                "version",
                oldPlanFilterList.toArray(new QFilter[oldPlanFilterList.size()]));
        // 存在同一个专业的专项计划
        if (existedObj != null && existedObj.length == 1) {
            if (!StringUtils.equals(existedObj[0].getPkValue().toString(), getModel().getDataEntity().getPkValue().toString())) {
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在，不允许重复创建。",
                        "SpecialPlanEditPlugin_6",
                        "pccs-placs-formplugin",
                        new Object[0]));
                return true;
            }
        } else if (existedObj != null && existedObj.length > 1) {
            // 查到多条时，只要其中包含当前单据本身就不提示
            String curPk = getModel().getDataEntity().getPkValue().toString();
            boolean isHasSelf = false;
            for (DynamicObject obj : existedObj) {
                if (StringUtils.equals(obj.getPkValue().toString(), curPk)) {
                    isHasSelf = true;
                }
            }
            if (!isHasSelf) {
                getView().showTipNotification(ResManager.loadKDString("该主项计划下的专项类型计划已存在，不允许重复创建。",
                        "SpecialPlanEditPlugin_6",
                        "pccs-placs-formplugin",
                        new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * 检查已发布的专项计划存在同一个专业的时候，可以添加额外的过滤条件
     *
     * @param oldPlanFilterList 过滤条件
     */
    protected void modifyOldPlanFilterList(List oldPlanFilterList) {
    }

    /**
     * 检查待审批的专项计划，存在同一个专业的时候，可以添加额外的过滤条件
     *
     * @param unPublishedFilterList 过滤条件
     */
    protected void modifyUnPublishedFilterList(List unPublishedFilterList) {
    }

    /**
     * 自动设置目标完成时间
     *
     * @param curIndex 当前行号
     */
    protected void calculateAimFinishTime(int curIndex) {
        // 当目标完成时间为空时，设置为计划完成时间
        Date aimFinishTime = (Date) getModel().getValue("aimfinishtime", curIndex);
        // Fills the aim time only while it is empty, so a value the user entered is never
        // overwritten.
        Date planEndTime = (Date) getModel().getValue("planendtime", curIndex);
        if (aimFinishTime == null && planEndTime != null) {
            getModel().setValue("aimfinishtime", planEndTime, curIndex);
        }
    }

    /**
     * 将前置关系的中文文本转为枚举值
     *
     * @param row 行号
     */
    protected void ctrlV2Enum(int row) {

        // The relation may arrive as its display text, for example when typed or pasted. The four
        // known texts are replaced by their stored values, and anything else is left untouched.
        String logical = (String) getModel().getValue("logical", row);
        if (logical == null) {
            return;
        }
        switch (logical.trim()) {
            case "开始-完成":
                getModel().setValue("logical", LogicalEnum.START_FINISH.getValue(), row);
                break;
            case "完成-完成":
                getModel().setValue("logical", LogicalEnum.FINISH_FINISH.getValue(), row);
                break;
            case "开始-开始":
                getModel().setValue("logical", LogicalEnum.START_START.getValue(), row);
                break;
            case "完成-开始":
                getModel().setValue("logical", LogicalEnum.FINISH_START.getValue(), row);
                break;
            default:
                break;
        }

    }

    /**
     * 计算其他任务的时间
     *
     * @param curIndex 当前行号
     */
    protected void calculateOtherTaskTime(int curIndex) {
        // Recomputes every successor of the changed row. Start-start and finish-start set the
        // successor's start, while start-finish and finish-finish set its end, each from the
        // changed row's date plus the successor's lag. For example, finish-start with a
        // predecessor ending on day 10 and a lag of 2 gives a start on day 12 in calendar days.
        DynamicObject curTask = getModel().getEntryRowEntity(
                "taskentity",
                curIndex);
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        IDataModel model = getModel();

        Object curPk = curTask.getPkValue();
        // The row's id identifies its successors through their predecessor field. Without an id no
        // row can point at it.
        if (curPk == null) {
            return;
        }

        // The dates are read once, before any successor is written.
        Date preTaskPlanStartTime = curTask.getDate("planstarttime");
        Date preTaskPlanEndTime = curTask.getDate("planendtime");

        for (int rowIndex = 0; rowIndex < tasks.size(); rowIndex++) {
            DynamicObject task = tasks.get(rowIndex);
            DynamicObject preTask = task.getDynamicObject("pretask");
            // 只修改与当前行有前置任务关系的行
            if (preTask != null && curPk.equals(preTask.getPkValue())) {
                String logical = (String) model.getValue("logical", rowIndex);
                if (logical != null) {
                    DynamicObject project = (DynamicObject) model.getValue("project");
                    BigDecimal relativeDuration= (BigDecimal) model.getValue("relativeduration",rowIndex);
                    // Each write fires propertyChanged for the successor row, so changes ripple
                    // down a predecessor chain row by row.
                    if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
                        if (preTaskPlanStartTime != null) {
                            // 没有项目则按照日历日计算
                            if (project==null){
                                Date planStartTime=DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }else {
                                Date planStartTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }
                        }
                    } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
                        if (preTaskPlanEndTime != null) {
                            if (project==null){
                                Date planStartTime=DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }else {
                                Date planStartTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planstarttime", planStartTime, rowIndex);
                            }
                        }
                    } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {

                        if (preTaskPlanStartTime != null) {
                            if (project==null){
                                Date planEndTime=DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }else {
                                Date planEndTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }
                        }
                    } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {
                        if (preTaskPlanEndTime != null) {
                            if (project==null){
                                Date planEndTime=DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }else {
                                Date planEndTime= TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                                model.setValue("planendtime", planEndTime, rowIndex);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Yes opens the master plan list. No writes the current master plan back and refreshes the
        // field, so the picker's edit state is reset to the existing value.
        if ("showMasterPlanListCallBack".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                showMasterPlanList();
            } else {
                DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");
                getModel().setValue("masterplan", masterPlan);
                this.getView().updateView("masterplan");
            }
        } else if (callBackId.equals("deleteTaskConfirm")) {
            if (MessageBoxResult.Yes.equals(result)) {
                // Each selected row is expanded with all its descendants before anything is
                // checked or deleted, so a parent is never removed without its children.
                TreeEntryGrid grid = this.getControl("taskentity");
                int[] selRows = grid.getSelectRows();
                Set<Integer> selectRows=new HashSet<Integer>(10);
                for (int row : selRows) {
                    selectRows.add(row);
                    selectChildren(row, selectRows);
                }
                //勾选的行及其所有子级相关数据
                selRows = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                deleteTaskCheck(selRows);

                Set<String> deletepks=new HashSet<String>(10);
                for (int selectRow : selRows) {
                    DynamicObject entry = getModel().getEntryRowEntity("taskentity", selectRow);
                    String pkvalue = entry.getPkValue().toString();
                    deletepks.add(pkvalue);
                }
                // Rows that used a deleted task as their predecessor lose that link before the
                // rows go, so no row points at a deleted task.
                deletePreTask(deletepks);
                getModel().deleteEntryRows("taskentity", selRows);
                getModel().updateCache();

                // Leaf flags are recomputed because a parent may have lost its last child.
                rebuildTreeStructure();
                this.getView().updateView("taskentity");
            }
        }else if("importtask".equalsIgnoreCase(callBackId)){
            // Yes opens the import dialog, and its result arrives in closedCallBack under the
            // dialog's entity id.
            if (MessageBoxResult.Yes.equals(result)){
                importTaskOperation();
            }
        }else if("newTaskConfirm".equalsIgnoreCase(callBackId)){
            // verifyTaskIsPre does not cancel the insert, so this runs after the operation. Yes
            // removes predecessor links to the selected rows' parent ids. Otherwise the selected
            // rows are deleted.
            TreeEntryGrid grid = this.getControl("taskentity");
            int[] selRows = grid.getSelectRows();
            if (MessageBoxResult.Yes.equals(result)) {
                Set<String> deletepks=new HashSet<String>(selRows.length);
                for (int selectRow : selRows) {
                    DynamicObject entry = getModel().getEntryRowEntity("taskentity", selectRow);
                    String pidPkValue = entry.getString("pid");
                    deletepks.add(pidPkValue);
                }
                deletePreTask(deletepks);
            } else {
                getModel().deleteEntryRows("taskentity", selRows);
            }
            getModel().updateCache();
            rebuildTreeStructure();
            this.getView().updateView("taskentity");
        }else if(StringUtils.equals("showSelectRelatedMasterTaskCallBack",callBackId)){
            // Yes clears the related task and opens the task picker, while No writes the existing
            // value back. Either way the pending-picker flag is removed.
            if (MessageBoxResult.Yes.equals(result)) {
                getModel().setValue("relatedmastertask",null);
                this.getView().updateView("relatedmastertask");
                DynamicObject masterPlan = getModel().getDataEntity().getDynamicObject("masterplan");
                showSelectRelatedMasterTaskList(masterPlan);
            } else {
                DynamicObject relatedMasterTask = (DynamicObject) getModel().getValue("relatedmastertask");
                getModel().setValue("relatedmastertask", relatedMasterTask);
                this.getView().updateView("relatedmastertask");
            }
            this.getPageCache().remove("showRelatedTaskCache");
        }
    }

    protected void showSelectRelatedMasterTaskList(DynamicObject masterPlan) {
        // Opens the task picker as a modal form with the master and special plan ids. Its result
        // returns to closedCallBack under the action "relatedmastertask", addressed to the plugin
        // named by getCloseCallBackPluginName.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("masterPlanId",masterPlan.getString("id"));
        showParameter.setCustomParam("specialPlanId",getModel().getDataEntity().getString("id"));
        showParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskentryf7"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCaption(ResManager.loadKDString("任务列表","SpecialPlanEditPlugin_37","pccs-placs-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(getCloseCallBackPluginName("thisplugin"), "relatedmastertask"));
        this.getView().showForm(showParameter);
    }

    protected void importTaskOperation() {
        // The close callback action is the dialog's entity id, which closedCallBack compares
        // against to recognise the import result.
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(), "taskimpdialog")));
        this.getView().showForm(importExcelFormParameter);
    }


    /**
     * 当前行选中，则查找并勾选下级的所有子级
     *
     * @param row 当前行
     */
    private void selectChildren(int row, Set<Integer> selectRows) {
        // Only rows below the given row are scanned, because children follow their parent in the
        // entry. The recursion adds grandchildren too. For example, with A at 0, B (parent A) at 1
        // and C (parent B) at 2, selecting 0 adds 1 and then 2.
        int count = getModel().getEntryRowCount("taskentity");
        String pid = getModel().getEntryRowEntity("taskentity", row).getPkValue().toString();
        for (int index = row + 1; index < count; index++) {
            DynamicObject task = getModel().getEntryRowEntity("taskentity", index);
            if (task.getString("pid").equals(pid)) {
                selectRows.add(index);
                selectChildren(index, selectRows);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("switchMasterPlanCallBack".equalsIgnoreCase(actionId)) {
            //切换项目（主项目计划）
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // An empty result means the picker was cancelled. The existing master plan is written
            // back and the field refreshed.
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                //如果返回空，则表示取消，取原值即可
                DynamicObject masterPlan = (DynamicObject) this.getModel().getValue("masterplan");
                this.getModel().setValue("masterplan", masterPlan);
                this.getView().updateView("masterplan");
                return;
            }

            // Only the first selected master plan is used.
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            this.switchMasterPlan(listSelectedRow.getPrimaryKeyValue());

        } else if ("batchmodify".equalsIgnoreCase(actionId)) {
            Map<String, Object> dataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            MultiCooperationPersonUtils.dealBatchModifyPersons(this.getView(), dataMap);

        }else if ("showTaskF7".equalsIgnoreCase(actionId)) {
            // The picker's first selected task becomes the predecessor of the current row, which
            // fires the pretask case of propertyChanged.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                int curRow = this.getModel().getEntryCurrentRowIndex("taskentity");
                this.getModel().setValue("pretask", rows.get(0).getPrimaryKeyValue(), curRow);
            }
        } else if (MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog").equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The import dialog returns the parsed task rows, or nothing when it was closed
            // without importing.
            if (StringUtils.isNotBlank(returnData)) {
                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                // 导入任务时，业务类型不为成果的不能上传成果文档
                // 判断是否符合条件，标志位为true则不符合条件
                boolean showResultDoc = false;
                for (DynamicObject task : tasks) {
                    DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
                    if (null != transactionType) {
                        for (DynamicObject tx : transactionType) {
                            Long baseDataId = tx.getLong("fbasedataid_id");
                            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                            // 一个任务只有一个业务类型 且该业务类型不为 成果 并且含有成果文档
                            if (transactionType.size() < 2 && !Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number")) &&
                                    task.getDynamicObjectCollection("taskresultdocentry") != null && task.getDynamicObjectCollection("taskresultdocentry").size() > 0) {
                                showResultDoc = true;
                            }
                        }
                    } else if (transactionType == null && task.getDynamicObjectCollection("taskresultdocentry") != null) {
                        showResultDoc = true;
                    }
                }

                if (showResultDoc) {
                    throw new KDBizException(ResManager.loadKDString("只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。",
                            "SpecialPlanEditPlugin_67", "pccs-placs-formplugin", new Object[0]));
                }
                // Levels are derived from the imported hierarchy, then the existing rows are
                // replaced wholesale and the bill is saved, so the imported rows get stored ids.
                DealWithEntryDataUtils.updateEntryLevelData(tasks);
                dealErrorBuilding(returnData);
                this.getModel().deleteEntryData("taskentity");
                this.getModel().updateCache();
                this.getModel().updateEntryCache(tasks);
                this.getView().updateView("taskentity");
                this.getView().invokeOperation("save");

                DynamicObject relatedmastertask = this.getView().getModel().getDataEntity().getDynamicObject("relatedmastertask");
                String relatedmastertaskName = null;
                if (relatedmastertask != null) {
                    relatedmastertaskName = relatedmastertask.getString("name");
                }
                // 给专业类型、前置任务、逻辑关系和持续天数赋值
                DynamicObject specialtype = this.getModel().getDataEntity().getDynamicObject("majortype");
                // In init mode, without change events, each imported row gets the header major
                // type. A predecessor given as a task name is replaced by the imported row with
                // that name when the row is a leaf.
                this.getModel().beginInit();
                for (int i = 0; i < tasks.size(); i++) {
                    this.getView().getModel().setValue("specialtype", specialtype, i);
                    for (DynamicObject task : tasks) {
                        // 任务名称对应
                        if (tasks.get(i).get("pretask") != null && tasks.get(i).get("pretask").equals(task.getString("name")) && tasks.get(i).getBoolean("isleaf")) {
                            this.getView().getModel().setValue("pretask", task, i);
                        }
                    }
                    // 如果前置任务为空 或者 不是叶子结点 且 不是关联任务 则 逻辑关系和持续天数 为空
                    if (tasks.get(i).get("pretask") == null ||
                            ((!tasks.get(i).getBoolean("isleaf")) && !tasks.get(i).getString("name").equals(relatedmastertaskName))) {
                        this.getModel().setValue("logical", null, i);
                        this.getModel().setValue("relativeduration", null, i);
                    }
                }
                this.getModel().endInit();
                this.getView().updateView("taskentity");

                // The dates follow from predecessors only after init mode ends, so these calls
                // fire normal change handling.
                for (int i = 0; i < tasks.size(); i++) {
                    //前置任务有值的计算计划时间
                    if (tasks.get(i).get("pretask") != null) {
                        calculatePlanStartTimeByPreTaskAndLogical(i);
                    }
                }
                //使导入后的树展开
                TreeEntryGrid entryTree = this.getView().getControl("taskentity");
                entryTree.setCollapse(false);
            }
        } else if (StringUtils.equals("relatedmastertask", actionId)) {
            // 关联主项计划任务的回调
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result means the picker was closed without a choice, so the field keeps its
            // value. The pending flag is cleared either way.
            if (returnData != null) {
                this.getModel().setValue("relatedmastertask", returnData);
            }
            this.getPageCache().remove("showRelatedTaskCache");
        }
    }

    /**
     * Extension hook called with the import result after levels are computed and before the rows
     * replace the entry. It does nothing here.
     */
    protected void dealErrorBuilding(Object returnData) {
        //Hook for subclasses; does nothing here
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String propName = arg.getProperty().getName();
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        // The default master plan picker is always cancelled. With a plan already chosen, the user
        // confirms first because switching clears all tasks, and otherwise the custom list opens
        // directly.
        if (propName.equals("masterplan")) {
            Object masterPlan = this.getModel().getValue("masterplan");
            if (masterPlan != null) {
                // 切换主项目计划会清空所有任务
                this.getView().showConfirm(ResManager.loadKDString("切换项目会清空分录所有任务，是否继续？", "SpecialPlanEditPlugin_8", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showMasterPlanListCallBack"));
            } else {
                this.showMasterPlanList();
            }
            arg.setCancel(true);
        } else if ("pretask".equals(propName)) {
            //将当前填写的数据保存并更新缓存
            this.getView().invokeOperation("save");
            // Saving first stores every current row, so the predecessor lookup can use row ids and
            // the picker's list shows up-to-date tasks.
            this.getModel().updateCache();

            // A search that was not started by a click only gets the allowed-id filter on the
            // default picker. A click opens the custom task list instead.
            if (!arg.getSourceMethod().equals("click")) {//非点击触发
                settingPreTaskFilter(arg);
                return;
            }

            showTaskF7(arg);
        } else if (StringUtils.equals("responsibledept", propName)) {
            //责任部门筛选，责任人所在的部门，如果没有选责任人，无需过滤
            DynamicObjectCollection orgEntryEntity = this.getModel().getEntryEntity("taskentity");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
            DynamicObject taskRow = orgEntryEntity.get(entryCurrentRowIndex);
            DynamicObject responsibleperson = taskRow.getDynamicObject("responsibleperson");
            if (responsibleperson != null) {
                // Limits departments to those of the responsible person. Without a responsible
                // person the list is not filtered.
                List<Long> deptList = UserServiceHelper.getUserDepartment(Long.parseLong(responsibleperson.getPkValue().toString()), false);
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
            }

        } else if (StringUtils.equals("multicooperationdept", propName)) {
            //协同部门筛选，协同人所在的部门，如果没有选协同人，无需过滤
            DynamicObjectCollection orgEntryEntity = this.getModel().getEntryEntity("taskentity");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
            DynamicObject taskRow = orgEntryEntity.get(entryCurrentRowIndex);
            DynamicObjectCollection cooperationpersons = taskRow.getDynamicObjectCollection("multicooperationperson");
            if (cooperationpersons != null && cooperationpersons.size() > 0) {
                List<Long> deptList = new ArrayList<>();
                //获取人员所属部门
                cooperationpersons.forEach(o -> deptList.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)));
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
            }

        } else if (StringUtils.equals("relatedmastertask", propName)) {
            // 关联主项计划任务F7选择事件。
            // 已经选择过了，不再弹出。
            DynamicObject masterPlan = this.getModel().getDataEntity().getDynamicObject("masterplan");
            if (masterPlan == null) {
                arg.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDStringExt("请先选择主项计划。",
                        "SpecialPlanEditPlugin_4", "pccs-placs-formplugin", new Object[0]));
                return;
            }
            // The flag stays set from the first click until the confirm or close callback clears
            // it, so repeated clicks do not stack pickers.
            String wasClick = this.getPageCache().get("showRelatedTaskCache");
            if (wasClick != null && StringUtils.equals("true", wasClick)) {
                arg.setCancel(true);
                return;
            }
            Object majorType = this.getModel().getValue("majortype");
            // With a major type already set, changing the related task would reset it and rebuild
            // the tasks, so the user confirms first.
            if (majorType != null) {
                this.getView().showConfirm(ResManager.loadKDString("专项计划任务已更新，需要重新更新相关信息，是否继续？",
                        "SpecialPlanEditPlugin_68", "pccs-placs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showSelectRelatedMasterTaskCallBack"));
            } else {
                showSelectRelatedMasterTaskList(masterPlan);
            }
            this.getPageCache().put("showRelatedTaskCache", "true");
            arg.setCancel(true);
        } else if (StringUtils.equals("specialtype", propName)) {
            // 专业类型F7选择事件。
            setSpecialTypeFilter(param);
        }
    }

    protected void setSpecialTypeFilter(ListShowParameter param) {

        // Offers only major-plan types of the project's group. The group id is read from the
        // project on the header, so a project must be chosen.
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
        Object projectKindId = projectObj.get("group_id");
        QFilter kindFilter = new QFilter("group", "=", projectKindId);
        QFilter specialFilter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
        qFilters.add(specialFilter);
        qFilters.add(kindFilter);
    }

    protected String getCloseCallBackPluginName(String closeCallBackAction) {
        // "thisplugin" resolves to this plugin's own name. Any other action yields an empty name.
        String pluginName = "";
        if (StringUtils.equals("thisplugin", closeCallBackAction)) {
            pluginName = this.getPluginName();
        }
        return pluginName;
    }


    private void showTaskF7(BeforeF7SelectEvent arg) {
        // Replaces the default picker with a list of the app's task entity, with multi-selection
        // turned off. The allowed tasks and their order come from settingPreTaskFilter, and the
        // result returns as "showTaskF7".
        arg.setCancel(true);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(this.getAppId() + "_" + "task", false, 2);
        settingPreTaskFilter(parameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "showTaskF7"));
        this.getView().showForm(parameter);

    }


    @Override
    public void registerListener(EventObject e) {
        // Every base-data field with custom selection rules registers this plugin as its F7
        // listener. The master plan's view-detail button opens the master plan read-only instead
        // of the default detail page.
        super.registerListener(e);
        BasedataEdit preTask = this.getControl("pretask");
        preTask.addBeforeF7SelectListener(this);
        BasedataEdit responsiblePerson = this.getControl("responsibleperson");
        responsiblePerson.addBeforeF7SelectListener(this);
        BasedataEdit responsibleDept = this.getControl("responsibledept");
        responsibleDept.addBeforeF7SelectListener(this);
        MulBasedataEdit cooperationPerson = this.getControl("multicooperationperson");
        cooperationPerson.addBeforeF7SelectListener(this);
        MulBasedataEdit cooperationDept = this.getControl("multicooperationdept");
        cooperationDept.addBeforeF7SelectListener(this);
        BasedataEdit taskType = this.getControl("tasktype");
        taskType.addBeforeF7SelectListener(this);
        BasedataEdit masterPlan = this.getControl("masterplan");
        masterPlan.addBeforeF7SelectListener(this);
        // 查看按钮监听
        masterPlan.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            //若是不需要执行默认打开的F7页面的行为，则需要设置F7不弹出
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(viewDetail(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), beforeF7ViewDetailEvent.getPkId()));
        });
        EntryGrid taskEntryGrid = this.getControl("taskentity");
        taskEntryGrid.addRowClickListener(this);
        BasedataEdit relatedmastertask = this.getControl("relatedmastertask");
        // The related master task control is optional on the form, so its listener is added only
        // when present.
        if (relatedmastertask != null) {
            relatedmastertask.addBeforeF7SelectListener(this);
        }
        BasedataEdit specialTypeEdit = this.getControl("specialtype");
        specialTypeEdit.addBeforeF7SelectListener(this);
        // Registers the level labels, and click uses them to expand the tree to a chosen depth.
        levelLableAddListener(MAX_LEVEL, TAB_SIZE);
        TreeEntryGrid entryGrid = this.getControl("taskentity");
        entryGrid.addHyperClickListener(this);

    }

    protected int getOriginLevel(int level) {
        // Folds the adjust tab's labels onto levels 1..6. For example, 9 becomes 3 and 12 becomes
        // 6, while 4 stays 4.
        while (level > MAX_LEVEL) {
            level = level - MAX_LEVEL;
        }
        return level;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String treeEntityKey = "";
        // Level label keys end in "_<number>". Numbers 1..6 address the task entry and 7..12 the
        // adjust tab's tree entry.
        if (key.contains("level")) {
            int level = Integer.parseInt(key.split("_")[1]);
            if (level <= 6 && level > 0) {
                treeEntityKey = "taskentity";
            }
            if (level <= 12 && level > 6) {
                treeEntityKey = "treeentryentity";
            }
            Tab tab = this.getView().getControl("tabap");
            String currentTab = tab.getCurrentTab();
            TreeEntryGrid treeEntryGrid = this.getView().getControl(treeEntityKey);
            level = getOriginLevel(level);
            // Restores taskLevelMap from the "<id>@taskId" page-cache entries written by
            // hideLevelNum, so levels computed in an earlier event are available here.
            Map<String, String> all = this.getPageCache().getAll();
            all.entrySet().stream().filter((entry) -> entry.getKey().endsWith("@taskId")).forEach((entry) -> {
                Integer integer = this.taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
            });

            if (StringUtils.equals("tabpageap", currentTab)) {
                // The tree's key field differs by tab. The main tab matches rows by "id", the
                // adjust tab by "task".
                TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, this.taskLevelMap);
            }
            if (StringUtils.equals("adjusttab", currentTab)) {
                TreeEntryGridHelper.expandNodes(treeEntryGrid, "task", level, this.taskLevelMap);
            }
        }

    }

    protected BillShowParameter viewDetail(String formBillId, Object pkId) {
        // Loads the bill only to take its primary key, then opens it read-only in a new main tab.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, formBillId);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(bill.getPkValue());
        showParameter.setFormId(formBillId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Disables the unsaved-changes check, so closing the form does not prompt.
        e.setCheckDataChange(false);
    }

    protected void setEntryTaskBelongTypeAndTaskSource() {
        DynamicObjectCollection taskEntrys = this.getModel().getEntryEntity("taskentity");
        for (int i = 0; i < taskEntrys.size(); i++) {
            // Every row gets the header major type as its belong plan type, task source and
            // special type. Save and submit call this so rows added earlier are brought in line.
            DynamicObject majorType = (DynamicObject) this.getModel().getValue("majortype");
            this.getModel().setValue("belongplantype", majorType != null ? majorType.getPkValue() : null, i);
            this.getModel().setValue("tasksource", majorType != null ? majorType.getPkValue() : null, i);
            this.getModel().setValue("specialtype", majorType != null ? majorType.getPkValue() : null, i);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selectRows = grid.getSelectRows();
        switch(key) {
            case "newtaskentry":
                // Each failing condition shows its own error and cancels. With a related master
                // task, new tasks can only be added as children through the insert operation.
                Object relatedMasterTask = this.getModel().getValue("relatedmastertask");
                if (relatedMasterTask != null) {
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("有“关联主项计划任务”只能“新增下级”。",
                            "SpecialPlanEditPlugin_38", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                Object masterPlan = this.getModel().getValue("masterplan");
                if (masterPlan == null) {
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("请先选择主项计划。",
                            "SpecialPlanEditPlugin_4", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "deletetaskentry":
                // deleteTaskEntry always cancels the platform delete. The real deletion happens in
                // confirmCallBack.
                deleteTaskEntry(args);
                break;
            case "upgrade":
                // The upgrade runs here, before the platform operation, and the tree is expanded
                // and its leaf flags rebuilt.
                upgradeOperation(selectRows);
                grid.setCollapse(false);
                rebuildTreeStructure();
                break;
            case "downgrade":
                downgradeOperation(selectRows);
                grid.setCollapse(false);
                rebuildTreeStructure();
                break;
            case "inserttaskentry":
                // A cancel from either check stops the insert. verifyTaskIsPre may instead ask for
                // confirmation without cancelling.
                checkCanInsertTaskEntry(selectRows, args);
                verifyTaskIsPre(args);
                break;
            case "submit":
                // Submitting requires a stored bill, because downstream steps need saved rows. The
                // type fields are filled before that check.
                setEntryTaskBelongTypeAndTaskSource();
                boolean isFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                if (!isFromDb) {
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "SpecialPlanEditPlugin_9", "pccs-placs-formplugin", new Object[0]));
                }
                break;
            case "save":
                setEntryTaskBelongTypeAndTaskSource();
        }

    }

    private void deleteTaskEntry(BeforeDoOperationEventArgs args){
        //判断选中行是否有子行，有子行时提示将一并删除子任务
        args.setCancel(true);
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        if (null != selRows && selRows.length > 0) {
            boolean hasSub = false;
            for (int i = 0; i < selRows.length; i++) {
                boolean isLeaf = (Boolean) getModel().getValue("isleaf", selRows[i]);
                if(!isLeaf) {
                    hasSub = true;
                    break;
                }
            }
            if(!hasSub) {
                this.getView().showConfirm(ResManager.loadKDString("确认删除？", "SpecialPlanEditPlugin_11", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTaskConfirm"));
            }else {
                this.getView().showConfirm(ResManager.loadKDString("删除该任务的同时将删除子任务，是否继续？", "SpecialPlanEditPlugin_70", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTaskConfirm"));
            }
        }else {
            this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "SpecialPlanEditPlugin_69", "pccs-placs-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        TreeEntryGrid grid= (TreeEntryGrid)this.getControl("taskentity");
        switch (key) {
            case "newtaskentry":
                // The new row gets its level and leaf state from its parent, and the parent's leaf
                // flag is then recomputed.
                settingTreeStructureAfterNew();
                rebuildTreeStructure();
                break;
            case "inserttaskentry":
                settingTreeStructureAfterNew();
                //插行后，需要重建树结构
                rebuildTreeStructure();
                break;
            case "viewtaskdetail":
                viewTaskDetailOperation(grid);
                break;
            case "batchmodify":
                // The batch form opens only when no selected row is a linked master task. Its
                // result is applied in closedCallBack under "batchmodify".
                batchModifyOperation(grid);
                //操作后重建树结构
                rebuildTreeStructure();
                break;
            case "upgrade":
                //升级后重建树结构
                rebuildTreeStructure();
                //重新刷新下单据体的结构顺序
                this.getView().updateView("taskentity");
                break;
            case "exportmodel":
                PlanTaskImpAndExpUtil util = getUtil();
                // Export is delegated to the import/export utility, and getUtil lets subclasses
                // supply their own.
                util.exportCommonModel(this.getView(),true);
                break;
            case "importtask":
                // Import needs a stored bill (an id of 0 means unsaved) and a master plan. The
                // user then confirms that existing tasks will be replaced.
                if(((Long)this.getModel().getDataEntity().get("id")).longValue() == 0){
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "SpecialPlanEditPlugin_9", "pccs-placs-formplugin", new Object[0]));
                }
                Object masterPlan = this.getModel().getValue("masterplan");
                if(masterPlan == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择主项计划。", "SpecialPlanEditPlugin_4", "pccs-placs-formplugin", new Object[0]));
                }
                this.getView().showConfirm(ResManager.loadKDString("导入任务清单后，将更新现有专项任务。是否继续？", "SpecialPlanEditPlugin_71", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importtask"));
                break;
            case "audit":
                // Removing "iscopy" makes isAdjust false for the rest of this form's life, so
                // later major type changes behave like a normal plan.
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().updateView("assigner");
                break;
            case "proimptask":
                break;
        }
    }

    /**
     * Extension hook that returns the import/export helper for the current view.
     */
    protected PlanTaskImpAndExpUtil getUtil(){
        return new PlanTaskImpAndExpUtil(this.getView());
    }

    protected void checkResponsiblePerson(String operateKey,int rowIndex){
        // Rejects overlap between the responsible person and the cooperation people. The
        // department follows the field that changed: the person's main org for the responsible
        // person, the people's departments for cooperation.
        DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
        DynamicObject responsiblePerson = row.getDynamicObject("responsibleperson");
        DynamicObjectCollection cooperationPerson = row.getDynamicObjectCollection("multicooperationperson");
        MultiCooperationPersonUtils.hostAndCoMustBeDiffer(responsiblePerson, cooperationPerson);
        if(null != responsiblePerson && "responsibleperson".equalsIgnoreCase(operateKey)){
            long orgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(responsiblePerson.getPkValue().toString()));
            getModel().setValue("responsibledept", orgId, rowIndex);
        }else if(null != cooperationPerson && "multicooperationperson".equalsIgnoreCase(operateKey)){
            MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooperationPerson,getModel(),rowIndex);
        }
    }

    protected void batchModifyOperation(TreeEntryGrid grid) {
        int[] selRows = grid.getSelectRows();
        // Rows copied from master tasks cannot be changed here. Any such row in the selection
        // blocks the whole batch, with the rows named by 1-based number.
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中行。", "SpecialPlanEditPlugin_14", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        //判断是否是引用的内容，是引用的内容不修改
        List<Integer> relationIndexList = new ArrayList<>(10);
        for (int i = 0; i < selRows.length; i++) {
            Object value = getModel().getValue("relationtask", selRows[i]);
            if(null != value) relationIndexList.add((selRows[i]+1));
        }
        if(!relationIndexList.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行属于引入的内容，不能修改。", "SpecialPlanEditPlugin_45", "pccs-placs-formplugin", new Object[0]),relationIndexList.toString()));
            return;
        }
        Map<String, Object> map = new HashMap(16);
        map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "batchmodify"));
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setAppId(this.getAppId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "batchmodify"));
        this.getView().showForm(parameter);
    }

    //逻辑关系+提前时间计算
    protected void calculatePlanStartTimeByPreTaskAndLogical(int rowIndex){
        // Needs both a predecessor and a relation. Without either the row's dates are left as they
        // are.
        IDataModel model = getModel();
        DynamicObject preTask = (DynamicObject) getModel().getValue("pretask", rowIndex);
        if(preTask == null)
            return;
        String logical = (String)model.getValue("logical", rowIndex);
        if(logical == null)
            return;
        // Swaps in the predecessor's row from this form, so the calculation uses its unsaved dates
        // rather than the stored ones.
        DynamicObjectCollection tasks = getModel().getEntryEntity("taskentity");
        for(int row = 0;row < tasks.size();row ++){
            DynamicObject task = tasks.get(row);
            if (task.getPkValue().equals(preTask.getPkValue())) {
                preTask = task;
                break;
            }
        }
        DynamicObject project = (DynamicObject) model.getValue("project" );
        BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration", rowIndex);
        // Start-start uses the predecessor's start and finish-start its end to set this row's
        // start. Start-finish and finish-finish set this row's end the same way. For example,
        // finish-finish with a predecessor ending on day 20 and a lag of -2 gives an end on day 18
        // in calendar days.
        if(StringUtils.equals(LogicalEnum.START_START.getValue(),logical)) {
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if(preTaskPlanStartTime == null)
                return;
            if(project == null) {
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime,
                        relativeDuration.intValue(), getAppId());
                // With a project, the computed date is written only if it stays inside the nearest
                // linked master task. checkMainPlanTaskTime throws otherwise.
                if (checkMainPlanTaskTime(rowIndex,planStartTime)) {
                    model.setValue("planstarttime", planStartTime, rowIndex);
                }
            }
        } else if(StringUtils.equals(LogicalEnum.FINISH_START.getValue(),logical)) {
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if(preTaskPlanEndTime == null)
                return;
            if(project == null) {
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime,
                        relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex,planStartTime)) {
                    model.setValue("planstarttime", planStartTime, rowIndex);
                }
            }
        } else if(StringUtils.equals(LogicalEnum.START_FINISH.getValue(),logical)) {
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if(preTaskPlanStartTime == null)
                return;
            if(project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime,relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime,
                        relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex,planEndTime)) {
                    model.setValue("planendtime", planEndTime, rowIndex);
                }
            }
        } else if(StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(),logical)) {
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if(preTaskPlanEndTime == null)
                return;
            if(project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime,relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime,
                        relativeDuration.intValue(), getAppId());
                if (checkMainPlanTaskTime(rowIndex,planEndTime)) {
                    model.setValue("planendtime", planEndTime, rowIndex);
                }

            }
        }
    }

    /**
     * 校验专项任务的时间不超出所属主项任务的开始时间和完成时间
     */
    protected boolean checkMainPlanTaskTime(int curIndex,Date planStartTime) {
        // A null date returns false, so callers skip the write. Despite the parameter name, the
        // same check serves end dates.
        if(planStartTime == null){
            return false;
        }
        String appId=getAppId();
        DynamicObject task = getModel().getEntryRowEntity("taskentity", curIndex);
        Object taskId = task.getPkValue();
        // A row not yet stored is saved on its own, so it can be reloaded with its major type and
        // its parents walked by TaskUtil.
        if(! QueryServiceHelper.exists(MetaDataUtil.getEntityId(appId, "task"), taskId)){
             SaveServiceHelper.save(new DynamicObject[]{task});
        }
        task = BusinessDataServiceHelper.loadSingle(taskId,MetaDataUtil.getEntityId(appId, "task"), "majortype");

        // A stored task without a major type cannot be checked, so the user must fill it first.
        if(task.get("majortype") == null){
            throw new KDBizException(ResManager.loadKDString("请填写“专业类型”。", "SpecialPlanEditPlugin_72", "pccs-placs-formplugin", new Object[0]));
        }

       DynamicObject belongPlanType = BusinessDataServiceHelper.loadSingle(task.getDynamicObject("majortype").getPkValue(),MetaDataUtil.getEntityId(appId, "majortype"), "plantype");
        if(belongPlanType != null){
            String planType = belongPlanType.getString("plantype");
            // The bounds apply only to tasks whose major type is a major-plan type. The date must
            // lie between the start and end of the nearest parent that is a linked master task.
            if(StringUtils.equals(PlanTypeEnum.MAJORPLAN.getValue(),planType)){
                DynamicObject sourceParentTask = TaskUtil.getNearestMainPlanParentTask(task, appId);
                DynamicObject relationTask = sourceParentTask.getDynamicObject("relationtask");
                if(relationTask != null){
                    Date sourceTaskPlanStartTime = sourceParentTask.getDate("planstarttime");
                    Date sourceTaskPlanEndTime = sourceParentTask.getDate("planendtime");
                    if(sourceTaskPlanStartTime != null && planStartTime.before(sourceTaskPlanStartTime)){
                        throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能早于主项任务的开始时间。", "SpecialPlanEditPlugin_73", "pccs-placs-formplugin", new Object[0]));
                    }
                    if(sourceTaskPlanEndTime != null && planStartTime.after(sourceTaskPlanEndTime)){
                        throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。", "SpecialPlanEditPlugin_74", "pccs-placs-formplugin", new Object[0]));
                    }
                }
            }
        }
        return true;
    }

    protected void settingPreTaskFilter(BeforeF7SelectEvent arg ){
        // Offers named leaf rows other than the current row that do not already use it as their
        // predecessor. Rows that depend on it through a chain, and linked rows with children, are
        // then removed, so no predecessor cycle can be formed.
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
        int selectIndex = getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject selectEntry = getModel().getEntryRowEntity("taskentity", selectIndex);
        //过滤掉当前行、以当前行为前置任务的行、空行和非叶子任务行
        Set<Object> taskIds = taskEntries.stream()
               .filter(entry -> !StringUtils.isEmpty(entry.getString("name")) && !entry.getPkValue().equals(selectEntry.getPkValue())
                       && entry.getBoolean("isleaf")
                       && (entry.getDynamicObject("pretask") == null || entry.getDynamicObject("pretask") != null &&
                       !entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())))
            .map(DataEntityBase::getPkValue)
            .collect(Collectors.toSet());
        //获取该任务下级依赖行
        Set<Object> excludeTaskIds = new HashSet<>();
        // Collects every row that depends on the current row through a chain of predecessors.
        // Choosing one of them would create a cycle.
        getPreTaskLinkSet(taskEntries,selectEntry,excludeTaskIds);
        //校验下级任务是否存在
        checkExistChildren(excludeTaskIds);
        //剔除不可选的任务
        taskIds.removeAll(excludeTaskIds);
        QFilter filter = new QFilter("id", "in", taskIds);
        arg.getCustomQFilters().add(filter);
    }


    protected void settingPreTaskFilter(ListShowParameter param ){
        // Same candidate rules as the event-based variant, but the filter replaces the list's
        // filter and the rows are ordered by task sequence.
        DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
        int selectIndex = getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject selectEntry = getModel().getEntryRowEntity("taskentity", selectIndex);
        //过滤掉当前行、以当前行为前置任务的行、空行和非叶子任务行
        Set<Object> taskIds = taskEntries.stream()
               .filter(entry -> !StringUtils.isEmpty(entry.getString("name")) && !entry.getPkValue().equals(selectEntry.getPkValue())
                       && entry.getBoolean("isleaf")
                       && (entry.getDynamicObject("pretask") == null || entry.getDynamicObject("pretask") != null && !entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())))
            .map(DataEntityBase::getPkValue)
            .collect(Collectors.toSet());
        //获取该任务下级依赖行
        Set<Object> excludeTaskIds = new HashSet<>();
        getPreTaskLinkSet(taskEntries,selectEntry,excludeTaskIds);
        //校验下级任务是否存在
        checkExistChildren(excludeTaskIds);
        //剔除不可选的任务
        taskIds.removeAll(excludeTaskIds);
        QFilter filter = new QFilter("id", "in", taskIds);
        ListFilterParameter parameter = param.getListFilterParameter();
        parameter.setFilter(filter);
        parameter.setOrderBy("taskseq");
    }

    //获取依赖自身的任务行
    protected void getPreTaskLinkSet(DynamicObjectCollection taskEntries,DynamicObject selectEntry,Set<Object> taskSet){
        // Adds every row that reaches selectEntry through a chain of predecessor links. For
        // example, with B after A and C after B, calling it for A adds B and then, recursively, C.
        long count = taskEntries.stream().filter(entry -> entry.getDynamicObject("pretask") != null
                && entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue())).count();
        // When nothing points at this row the recursion ends without scanning.
        if(count == 0) return;
        for(DynamicObject task : taskEntries) {
            if(selectEntry.getPkValue().equals(task.getPkValue()))
                continue;
            DynamicObject preTask = task.getDynamicObject("pretask");
            if(preTask != null && selectEntry.getPkValue().equals(preTask.getPkValue())) {
                taskSet.add(task.getPkValue());
                getPreTaskLinkSet(taskEntries,task,taskSet);
            }
        }
    }

    protected void downgradeOperation(int[] selRows){
        // Only the first selected row is checked and moved. A row with a predecessor cannot move
        // under a new parent.
        if(selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。", "SpecialPlanEditPlugin_75", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        int  curIndex = selRows[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        DynamicObject task = entries.get(curIndex);
        DynamicObject preTask = task.getDynamicObject("pretask");
        //如果当前选中行有前置任务，则提示并终止操作
        if(preTask != null) {
            throw new KDBizException(ResManager.loadKDString("选中任务存在前置任务，不能降级。", "SpecialPlanEditPlugin_76", "pccs-placs-formplugin", new Object[0]));
        }
        // TreeEntryUtils performs the move. The row is then read again at the same index and its
        // dates are pushed to its new parent, one field at a time.
        TreeEntryUtils.downgradeRow(this.getView(),getModel(),selRows, MetaDataUtil.getEntityId(this.getAppId(), "specialplan"),getAppId());
        DynamicObject  row = getModel().getEntryRowEntity("taskentity", curIndex);
        //如果开始时间不为空，则需要向上逐级更新
        if(null !=  row.getDate("planstarttime")){
            settingParentPlanTime("planstarttime",curIndex);
        }
        //如果结束时间不为空，则需要向上逐级更新
        if(null !=  row.getDate("planendtime")){
            settingParentPlanTime("planendtime",curIndex);
        }
        //如果时点要求不为空，则需要向上逐级更新
        if(null !=  row.getDate("aimfinishtime")){
            settingParentPlanTime("aimfinishtime",curIndex);
        }

    }

    /**
     * 升级操作
     */
    protected void upgradeOperation(int[] selRows) {
        // Only the first selected row is checked. A row with a predecessor cannot be upgraded, and
        // neither can one whose parent is a linked master task while a related task is set.
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。", "SpecialPlanEditPlugin_77", "pccs-placs-formplugin"));
            return;
        }
        // 第几行被选中了
        int curIndex = selRows[0];
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        // 选择当前层级
        DynamicObject task = entries.get(curIndex);
        // 当前层级的前置任务
        DynamicObject preTask = task.getDynamicObject("pretask");
        if (preTask != null) {
            throw new KDBizException(ResManager.loadKDString("当前选中任务存在前置任务，无法升级。", "SpecialPlanEditPlugin_78", "pccs-placs-formplugin"));
        }
        // 选中层级的上级层级id
        String parentPk = task.getString("pid");
        // 选中层级上面的具体层级
        int parentIndex = curIndex - 1;
        // 遍历上面所有的层级id是否等于parentpk
        for (int index = parentIndex; index >= 0; index--) {
            // Walks upward to the parent's row. When nothing matches, as for a root row,
            // parentIndex keeps curIndex - 1.
            DynamicObject entry = entries.get(index);
            // 如果等于 直接退出循环 选中层级上面的就是具体的这个层级
            if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
                parentIndex = index;
                break;
            }
        }
        // 获取关联的主项任务
        DynamicObject relateMasterTask = this.getModel().getDataEntity()
                .getDynamicObject("relatedmastertask");
        // Blocks the move when the parent row comes from the master plan.
        if (relateMasterTask != null && parentIndex >= 0) {
            Object value = this.getModel().getValue("relationtask", parentIndex);
            // 如果选中任务升级后的上级任务是与主项任务关联则提示
            if (value != null) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("上级节点已关联主项任务，不允许升级。", "SpecialPlanEditPlugin_79", "pccs-placs-formplugin"));
                return;
            }
        }
        // After the move, the former parent's dates are recomputed from its remaining children.
        TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), selRows, MetaDataUtil.getEntityId(this.getAppId(), "specialplan"), getAppId());

        // 根据子节点更新上级节点时间
        settingTimeByChildren(parentIndex);
    }

    /**
     * 查看任务详情
     */
    protected void viewTaskDetailOperation(TreeEntryGrid grid) {
        int[] selRows = grid.getSelectRows();
        // Exactly one row must be selected. A linked row opens the master task it came from, and
        // any other row opens itself.
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。", "SpecialPlanEditPlugin_80", "pccs-placs-formplugin"));
            return;
        }
        if (selRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。", "SpecialPlanEditPlugin_81", "pccs-placs-formplugin"));
            return;
        }
        int rowIndex = selRows[0];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        DynamicObject task = entryEntity.get(rowIndex);
        Map<String, Object> paramMap = new HashMap<>(16);
        if (task != null) {
            // Rows that exist only in the page model are not in the report view yet.
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"), task.getPkValue());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "SpecialPlanEditPlugin_63", "pccs-placs-formplugin"));
                return;
            }
            paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            DynamicObject relationTask = task.getDynamicObject("relationtask");
            if (relationTask == null) {
                paramMap.put("pkId", task.getPkValue().toString());
            } else {
                paramMap.put("pkId", relationTask.getPkValue().toString());
            }
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 将主计划前端选择部分任务的详细行
     * 填充到专项计划中
     */
    protected void convertMasterEntryToSpecialEntry(DynamicObjectCollection masterTaskEntries) {
        // Copies the chosen master tasks into new entry rows. Their parent ids, which are master
        // task ids, are then mapped to the new row ids through refMap, and levels are recomputed.
        if (masterTaskEntries == null || masterTaskEntries.isEmpty()) {
            return;
        }
        Object[] pks = masterTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
        if (pks.length == 0) {
            return;
        }
        // The set lets fillTaskEntryFromMasterPlan climb past parents that were not chosen, up to
        // the nearest chosen ancestor.
        Set<Object> masterTaskIdSet = masterTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // 加载主项任务
        DynamicObject[] tasksFromMasterPlan = BusinessDataServiceHelper.load(pks, MetaDataUtil.getDT(this.getAppId(), "task"));
        // 当前专项计划分录
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        // 新老主项引用
        Map<Object, Object> refMap = new HashMap<>(16);
        // 根据主项计划 加载任务数据
        this.fillTaskEntryFromMasterPlan(taskEntries, tasksFromMasterPlan, refMap, masterTaskIdSet);
        for (DynamicObject taskEntry : taskEntries) {
            Object pid = taskEntry.get("pid");
            // Rows whose parent id has no mapping keep their parent id.
            if (pid == null || !refMap.containsKey(pid)) {
                continue;
            }
            // 将上级节点id替换为对应的新id
            taskEntry.set("pid", refMap.get(pid));
        }
        DealWithEntryDataUtils.updateEntryLevelData(taskEntries);
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        this.getModel().updateEntryCache(taskEntries);
        this.getView().updateView("taskentity");
    }


    /**
     * 设置任务明细数据
     *
     * @param majorTypeF7  专业
     */
    protected void settingTaskEntryData(DynamicObject majorTypeF7) {
        DynamicObject relatedMasterTask = this.getModel().getDataEntity().getDynamicObject("relatedmastertask");// 获取关联当前主项任务
        DynamicObject planF7 = (DynamicObject) this.getModel().getValue("masterplan");// 获取计划的主计划
        // Nothing can be generated without a master plan.
        if (planF7 == null) {
            return;
        }
        boolean isAdjust = isAdjust(null);
        DynamicObject preChangePlan = (DynamicObject) this.getModel().getValue("prechangeplan");// 获取变更前计划
        // 非调整且存在变更前计划时，依据变更前的专项计划生成明细
        if (!isAdjust && preChangePlan != null) {

            // Outside an adjustment, with a previous plan, rows are rebuilt from that plan's
            // tasks. When no related master task is set, master tasks of this major type that
            // still need adding are merged in.
            DynamicObject specPlan = BusinessDataServiceHelper.loadSingle(preChangePlan.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "specialplan"));
            // 专项计划
            DynamicObjectCollection taskEntries = specPlan.getDynamicObjectCollection("taskentity");
            DynamicObjectCollection specTaskEntries = new DynamicObjectCollection();
            if (taskEntries != null && !taskEntries.isEmpty()) {
                for (DynamicObject task : taskEntries) {
                    specTaskEntries.add(task);
                }
            }
            DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
            // With a related master task only the old plan's rows are carried over. No further
            // master tasks are merged.
            if (relatedMasterTask == null){
                masterTaskEntries = getMasterPanEntry(majorTypeF7,  planF7, specPlan, specTaskEntries);

            }
            convertToSpecialEntry(specTaskEntries, masterTaskEntries);
        } else {
            // 获取主计划所有的任务数据
            DynamicObject materPlan = BusinessDataServiceHelper.loadSingle(planF7.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
            DynamicObjectCollection taskEntries = materPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries == null || taskEntries.isEmpty()) {
                return;
            }
            DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
            if (relatedMasterTask != null) {
                // 查找关联的主项任务
                for (DynamicObject task : taskEntries) {
                    if (StringUtils.equals(task.getPkValue().toString(), relatedMasterTask.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                        break;
                    }
                }
            } else if (majorTypeF7 != null) {
                // 获取主计划中当前选择专业所有的任务
                for (DynamicObject task : taskEntries) {
                    // Master tasks without a special type belong to no major type and are never
                    // offered.
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null) {
                        continue;
                    }
                    // Reloads the task with only its source task, so every version of it can be
                    // checked against existing special plans.
                    task = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "task"), "sourcetask", new QFilter[]{new QFilter("id", "=", task.getPkValue())});
                    DynamicObject sourceTask = task.getDynamicObject("sourcetask");
                    Set<Long> taskIdSet = new HashSet<Long>(16);
                    if (sourceTask != null) {
                        DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue())});
                        for (DynamicObject sameSourceTask : sameSourceTaskCol) {
                            taskIdSet.add(sameSourceTask.getLong("id"));
                        }
                    }
                    // 加上自身任务
                    taskIdSet.add(task.getLong("id"));
                    // 判断是否存在专项计划的主项任务引用当前的主项任务
                    DynamicObjectCollection specialPlanCol = QueryServiceHelper.query(MetaDataUtil.getEntityId(this.getAppId(), "specialplan"), "relatedmastertask", new QFilter[]{new QFilter("relatedmastertask", "in", taskIdSet)});
                    // A master task is offered only when no special plan relates to it or to any
                    // task sharing its source, and its special type is the chosen major type.
                    if (specialPlanCol.isEmpty() && major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                    }
                }
            }
            convertMasterEntryToSpecialEntry(masterTaskEntries);
        }
        // Colours the deviation column of the rebuilt rows.
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), this.getModel());
    }


    protected DynamicObjectCollection getMasterPanEntry(DynamicObject majorTypeF7, DynamicObject planF7, DynamicObject specPlan, DynamicObjectCollection specTaskEntries){
        // Chooses which master tasks to add when rebuilding from the previous special plan.
        DynamicObjectCollection masterTaskEntries = new DynamicObjectCollection();
        //如果当前主计划相对上一版本的主计划的版本变化大于1，调整时采用主计划的数据。
        // 此时需要剔除掉已经在上个版本专项计划加入到专项计划并且上个版本加入专项计划的任务已更新生效的数据，只加载还未更新的同版本主计划的任务。
        DynamicObject masterPlan = BusinessDataServiceHelper.loadSingle(planF7.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
        BigDecimal speVersion = specPlan.getBigDecimal("version");
        BigDecimal masterVersion = masterPlan.getBigDecimal("version");
        // Compares integer parts of the versions. A gap of at most 1 (for example special 1.1
        // against master 2.0) adds only tasks of this type that are new in the master plan,
        // meaning they have no previous version. A larger gap adds all tasks of the type except
        // those getExcludeTask lists.
        if(masterVersion.intValue()-speVersion.intValue()<=1){
            DynamicObjectCollection taskEntries = masterPlan.getDynamicObjectCollection("taskentity");
            // An empty master plan leaves the result empty.
            if (taskEntries == null || taskEntries.isEmpty()) {
            }else {
                for (DynamicObject task : taskEntries) {
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null || task.get("prechangetask") != null) {
                        continue;
                    }
                    if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString())) {
                        masterTaskEntries.add(task);
                    }
                }
            }
        }else{
            //获取需要从主计划剔除不加载的任务id。
            Set<Object> excludeTaskSet = getExcludeTask(majorTypeF7, specPlan, specTaskEntries);
            DynamicObjectCollection taskEntries = masterPlan.getDynamicObjectCollection("taskentity");
            if (taskEntries == null || taskEntries.isEmpty()) {
            }else {
                for (DynamicObject task : taskEntries) {
                    DynamicObject major = task.getDynamicObject("specialtype");
                    if (major == null) {
                        continue;
                    }
                    if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString()) && (!excludeTaskSet.contains(task.getPkValue()))) {
                        masterTaskEntries.add(task);
                    }
                }
            }
        }
        return masterTaskEntries;
    }


    /**
     * 获取之前添加到专项计划中对应的主项任务中的已经生效的任务，并且加入到专项计划为新版主计划当前可以更新的任务，即调整时需要剔除的任务。
     */
    protected Set<Object> getExcludeTask(DynamicObject majorTypeF7,DynamicObject oldSpecPlan,DynamicObjectCollection specTaskEntries){
        //先找到老专项计划中所依据的主计划科目的任务明细对应的关联主项任务的id。
        Set<Object> oldRelateTaskIdSet = new HashSet<>(specTaskEntries.size());
        // Collects the master tasks the old special plan was built from.
        for(DynamicObject specTask:specTaskEntries){
            DynamicObject relateTask = specTask.getDynamicObject("relationtask");
            if(relateTask!=null) {
                oldRelateTaskIdSet.add(relateTask.getPkValue());
            }
        }
        // Tasks of this major type in the old master plan that the old special plan did not take
        // are added too. The union stands for every task of the type in the old version.
        DynamicObject oldMasterPlan = oldSpecPlan.getDynamicObject("masterplan");
        oldMasterPlan = BusinessDataServiceHelper.loadSingle(oldMasterPlan.getPkValue(),MetaDataUtil.getEntityId(this.getAppId(), "masterplan"));
        DynamicObjectCollection taskEntries = oldMasterPlan.getDynamicObjectCollection("taskentity");
        Set<Object> deleteTaskFromSpec = new HashSet<>();
        if (taskEntries == null || taskEntries.isEmpty()) {
        }else {
            for (DynamicObject task : taskEntries) {
                DynamicObject major = task.getDynamicObject("specialtype");
                if (major == null) {
                    continue;
                }
                if (major.getPkValue().toString().equals(majorTypeF7.getPkValue().toString()) && (!oldRelateTaskIdSet.contains(task.getPkValue()))) {
                    //计算出在老专项计划中新主项计划剔除的那些任务
                    deleteTaskFromSpec.add(task.getPkValue());
                }
            }
        }
        oldRelateTaskIdSet.addAll(deleteTaskFromSpec);
        //计算出所有添加到专项计划对应的主项任务的数据源任务，包括需要删除的任务
        Set<Object> sourceTaskSet = new HashSet<>(10);
        Set<Object> excludeTaskSet = new HashSet<>(10);
        if(!oldRelateTaskIdSet.isEmpty()) {
            // Each task is reduced to its source task, or to itself when it has none, so later
            // versions can be found.
            DynamicObject[] oldTasks = BusinessDataServiceHelper.load(oldRelateTaskIdSet.toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
            for (DynamicObject oldTask : oldTasks) {
                DynamicObject sourceTask = oldTask.getDynamicObject("sourcetask");
                sourceTaskSet.add(sourceTask != null ? sourceTask.getPkValue() : oldTask.getPkValue());
            }
        }
        //计算出已经更新且已经生效，当前最新的任务，这部分任务需要剔除。
        QFilter filter = new QFilter("sourcetask", "in", sourceTaskSet);
        filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
        filter.and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),TaskConstant.AllProperty,new QFilter[]{filter});
        for(DynamicObject latestTask :latestTasks ){
            excludeTaskSet.add(latestTask.getPkValue());
        }
        return excludeTaskSet;
    }

    /**
     * 主计划转换至专项计划
     *
     * @param specTaskEntries   专项计划中部分任务
     * @param masterTaskEntries 主计划中被选择的任务
     */
    protected void convertToSpecialEntry(DynamicObjectCollection specTaskEntries, DynamicObjectCollection masterTaskEntries) {
        // Nothing to do when both inputs are empty.
        if (specTaskEntries == null || specTaskEntries.isEmpty()) {
            if (masterTaskEntries == null || masterTaskEntries.isEmpty()) {
                return;
            }
        }
        Object[] specPks = new Object[0];
        Set<Object> specTaskIdSet = new HashSet<>(0);
        if (specTaskEntries != null && !specTaskEntries.isEmpty()) {
            specPks = specTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
            specTaskIdSet = specTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }

        Object[] masterPks = new Object[0];
        Set<Object> masterTaskIdSet = new HashSet<>(0);
        // Master tasks are merged only when the previous plan's rows are known too.
        if (specTaskEntries != null && masterTaskEntries != null && !masterTaskEntries.isEmpty()) {
            masterPks = masterTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
            masterTaskIdSet = masterTaskEntries.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        if (specPks.length == 0 && masterPks.length == 0) {
            return;
        }
        // 查看是否主项任务存在更新内容
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks(specTaskEntries);
        Map<Object, String> newToOldRelateTaskMap = new HashMap<>(relationNewTaskMap.size());

        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            masterTaskIdSet.add(entry.getValue().getPkValue());
            newToOldRelateTaskMap.put(entry.getValue().getPkValue(), entry.getKey());
        }

        // Maps each old linked task id to the old special row that held it. Parent links of master
        // rows are resolved through it below.
        Map<Object, Object> oldRelateToSpecTaskMap = new HashMap<>(relationNewTaskMap.size());
        for (DynamicObject oldSpecTask : specTaskEntries) {
            DynamicObject relateTask = oldSpecTask.getDynamicObject("relationtask");
            if (relateTask != null) {
                oldRelateToSpecTaskMap.put(relateTask.getPkValue().toString(), oldSpecTask.getPkValue());
            }
        }


        // 加载专项计划的任务
        DynamicObject[] tasksFromSpecPlan = BusinessDataServiceHelper.load(specPks, MetaDataUtil.getDT(this.getAppId(), "task"));
        // 加载主项任务
        DynamicObject[] tasksFromMasterPlan = BusinessDataServiceHelper.load(masterPks, MetaDataUtil.getDT(this.getAppId(), "task"));
        // 新老主项引用
        Map<Object, Object> refMap = new HashMap<Object, Object>(16);
        // 当前专项计划上下层级
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        // 根据专项计划 加载任务数据
        this.fillTaskEntryFromSpecPlan(taskEntries, tasksFromSpecPlan, refMap, specTaskIdSet);
        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject preTask = taskEntry.getDynamicObject("pretask");
            if (preTask != null && refMap.containsKey(preTask.getPkValue())) {
                taskEntry.set("pretask", taskEntries.stream().filter(entry -> entry.getPkValue().equals(refMap.get(preTask.getPkValue()))).findFirst().get());
            }
        }
        // 根据主项计划 加载数据
        this.fillTaskEntryFromMasterPlan(taskEntries, tasksFromMasterPlan, refMap, masterTaskIdSet);

        // Root rows are skipped. A parent id found in refMap is replaced by the new row id.
        for (DynamicObject taskEntry : taskEntries) {
            Object pid = taskEntry.get("pid");
            if (pid == null || (Long) pid == 0L) {
                continue;
            }
            // 优先使用新生成的上级id
            if (refMap.containsKey(pid)) {
                taskEntry.set("pid", refMap.get(pid));
                continue;
            }
            // 否则通过新老版本主项任务的对应关系查找上级
            DynamicObject relateTask = taskEntry.getDynamicObject("relationtask");
            // Otherwise, a linked row whose parent is a newer master version is placed under the
            // row copied from the old plan's row that held the older version. The path goes new
            // version, old linked task, old row, new row id.
            if (relateTask != null) {
                String oldRelationTaskId = newToOldRelateTaskMap.get(pid);
                Object oldSpecTask = oldRelateToSpecTaskMap.get(oldRelationTaskId);
                taskEntry.set("pid", refMap.get(oldSpecTask));
            }
        }
        // Linked rows whose master task has a newer approved version take its fields and
        // documents.
        updateSpecRelateTask(relationNewTaskMap, taskEntries);

        // Recomputes levels and leaf flags and reorders rows into tree order.
        this.updateEntryLevelData(taskEntries);

    }

    private void updateEntryLevelData(DynamicObjectCollection taskEntries) {
        // 更新level 以及层级关系
        // 每个节点以及其对应的子节点
        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<Object, List<kd.bos.dataentity.entity.DynamicObject>>();
        for (DynamicObject taskEntry : taskEntries) {
            Object parentId = taskEntry.getPkValue();
            // 获取当前父节点的child
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if (childList != null && !childList.isEmpty()) {
                continue;
            }
            childList = new ArrayList<>();
            for (DynamicObject sonTask : taskEntries) {
                // 如果当前节点的就是父节点
                if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                    childList.add(sonTask);
                }
            }
            // 根据父节点放入当前节点的child
            parentToChildMap.put(parentId, childList);
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            // 从根节点开始重新计算层级
            Long pid = taskEntry.getLong("pid");


            int level = 1;
            if (pid != 0L) {
                // Traversal starts only at root rows, and addChildTask walks down from each one.
                continue;
            }
            addChildTask(newEntries, parentToChildMap, taskEntry, level);
        }
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        // The entry cache is replaced only when something was rebuilt.
        if (!newEntries.isEmpty()) {
            this.getModel().updateEntryCache(newEntries);
        }
        this.getView().updateView("taskentity");
    }

    private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask, int level) {
        // A depth-first pre-order walk, so each parent is listed before its children. For example,
        // root A with child B and grandchild C are written as A level 1, B level 2, C level 3.
        // Only C is marked a leaf.
        List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());

        if (!childList.isEmpty()) {
            parentTask.set("level", level);
            parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
            newEntries.add(parentTask);
            // 子节点的层级为当前层级加一
            level++;
            for (DynamicObject child : childList) {
                addChildTask(newEntries, parentToChildMap, child, level);
            }
        } else {
            // 没有子节点的为叶子节点
            parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
            parentTask.set("level", level);
            newEntries.add(parentTask);
        }
    }

    /**
     * @description 更新专项计划里的关联最新任务
     * @param relationNewTaskMap
     * @param taskEntries
     * @return void
     */
    private void updateSpecRelateTask(Map<String, DynamicObject> relationNewTaskMap,
            DynamicObjectCollection taskEntries) {
        // Overwrites every linked row whose master task has a newer approved version. The task is
        // reloaded in full first, because the map entries may hold only part of its fields.
        ORM orm = ORM.create();
        for (DynamicObject task : taskEntries) {
            // 关联任务
            DynamicObject relateTask = task.getDynamicObject("relationtask");
            if (relateTask != null) {
                DynamicObject newTask = relationNewTaskMap.get(relateTask.getPkValue().toString());
                if (newTask != null) {
                    // 重新加载任务。
                    newTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(),
                            MetaDataUtil.getDT(getAppId(), "task"));
                    // 关联任务，相关字段更新
                    task.set("relationtask", newTask);
                    task.set("name", newTask.get("name"));
                    task.set("number", newTask.get("number"));
                    task.set("pretask", newTask.get("pretask"));
                    task.set("specialtype", newTask.getDynamicObject("majortype"));
                    task.set("controllevel", newTask.getDynamicObject("controllevel"));
                    task.set("tasktype", newTask.getDynamicObject("tasktype"));
                    task.set("achievementnode", newTask.get("achievementnode"));

                    task.set("logical", newTask.get("logical"));
                    task.set("relativeduration", newTask.get("relativeduration"));
                    task.set("absoluteduration", newTask.get("absoluteduration"));
                    task.set("planstarttime", newTask.get("planstarttime"));
                    task.set("planendtime", newTask.get("planendtime"));
                    task.set("aimfinishtime", newTask.get("aimfinishtime"));
                    task.set("comptimedeviation", newTask.get("comptimedeviation"));
                    task.set("realendtime", newTask.get("realendtime"));
                    task.set("percent", newTask.get("percent"));
                    task.set("responsibleperson", newTask.getDynamicObject("responsibleperson"));
                    task.set("responsibledept", newTask.getDynamicObject("responsibledept"));
                    task.set("completedescription", newTask.getString("completedescription"));
                    setTx(newTask.getDynamicObjectCollection("transactiontype"), task, orm);
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask,
                            "multicooperationperson");
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask,
                            "multicooperationdept");
                    task.set("comment", newTask.get("comment"));
                    // The level and leaf flag are taken from the master task, and
                    // updateEntryLevelData recomputes them afterwards.
                    task.set("level", newTask.get("level"));
                    task.set("isleaf", newTask.get("isleaf"));

                    // 需要重置为暂存态。
                    task.set("taskproject", newTask.getDynamicObject("project"));
                    task.set("taskversion", BigDecimal.ONE);
                    // The row restarts as a draft of version 1, enabled but not latest.
                    task.set("status", StatusEnum.TEMPSAVE.getValue());
                    task.set("enable", EnableEnum.ENABLE.getValue());
                    task.set("islatest", DefaultEnum.NO.getValue());
                    task.set("completionstatus", newTask.get("completionstatus"));
                    task.set("comment", newTask.get("comment"));

                    // 复制附件。
                    copyTaskFile(newTask, task);
                }
            }
        }
    }

    /**
     * @description 设置交易体数据。
     * @param transactiontype
     * @param newTask
     * @return void
     */
    protected static void setTx(DynamicObjectCollection transactiontype, final DynamicObject newTask, ORM orm) {
        // 交易体更新
        DynamicObjectType type = transactiontype.getDynamicObjectType();
        // Each source row gets a fresh id from one batch of the same size. Only the base-data
        // reference is copied into a new row, so the target owns its transaction-type rows.
        long[] longIds = orm.genLongIds(type, transactiontype.size());
        DynamicObjectCollection newCollect = new DynamicObjectCollection();
        for (int i = 0; i < transactiontype.size(); i++) {
            DynamicObject tx = transactiontype.get(i);
            DynamicObject newtx = new DynamicObject(type);
            newtx.set("pkid", longIds[i]);
            newtx.set("fbasedataid", tx.get("fbasedataid"));
            newtx.set("fbasedataid_id", tx.get("fbasedataid_id"));
            newCollect.add(newtx);
        }
        newTask.set("transactiontype", newCollect);
    }

    /**
     * Turns master tasks into new special-plan rows that link back to them. The rows are appended
     * to taskEntries, and each master id is recorded in refMap against its new row id.
     */
    protected void fillTaskEntryFromMasterPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromMasterPlan,
            Map<Object, Object> refMap, Set<Object> masterTaskIdSet) {
        // 来源主计划
        long majorTypeId = getModel().getDataEntity().getLong("majortype_id");
        DynamicObject planType = null;
        // The belong plan type is the header major type. When none is set or found, the first
        // major-plan type found is used instead.
        if (majorTypeId != 0) {
            QFilter filter = new QFilter("id", "=", majorTypeId);
            planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "",
                    new QFilter[] {filter});
        }
        if (planType == null) {
            // 未取到时按计划类型查询。
            QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
            planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "",
                    new QFilter[] {filter});
        }
        // 构建一个计划分录类
        DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "specialplan", "taskentity");
        // A single ORM instance generates all row ids up front, plus the transaction-type sub-row
        // ids.
        ORM orm = ORM.create();
        // 先生成分录ID。
        long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromMasterPlan.length);
        // 主计划里面的任务排个序
        Arrays.sort(tasksFromMasterPlan, (task1, task2) -> {
            // Sorts by task sequence, so rows are appended in master order. The comparator returns
            // only 1 or -1.
            return Integer.parseInt(task1.get("taskseq").toString()) > Integer.parseInt(task2.get("taskseq").toString())
                    ? 1
                    : -1;
        });
        int index = 0;
        for (DynamicObject masterTask : tasksFromMasterPlan) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            Object pk = newEntryIds[index++];
            // 主计划任务pk,对应到专项计划上，用来处理父子关系。在处理附件等，也能做个映射。
            refMap.put(masterTask.getPkValue(), pk);
            // The link to the master task is what later marks the row as imported and read-only.
            newEntry.set("relationtask", masterTask);
            newEntry.set("id", pk);

            newEntry.set("name", masterTask.get("name"));
            newEntry.set("number", masterTask.get("number"));
            newEntry.set("pretask", masterTask.get("pretask"));
            newEntry.set("specialtype", masterTask.getDynamicObject("majortype"));
            newEntry.set("controllevel", masterTask.getDynamicObject("controllevel"));
            newEntry.set("tasktype", masterTask.getDynamicObject("tasktype"));
            newEntry.set("achievementnode", masterTask.get("achievementnode"));
            // 交易体
            setTx(masterTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            // 追溯信息不保留。
            newEntry.set("sourcetask", null);
            // Traceability is cleared, since a copied master task starts a new history in the
            // special plan.
            newEntry.set("prechangetask", null);
            newEntry.set("logical", masterTask.get("logical"));
            newEntry.set("relativeduration", masterTask.get("relativeduration"));
            newEntry.set("absoluteduration", masterTask.get("absoluteduration"));
            newEntry.set("planstarttime", masterTask.get("planstarttime"));
            newEntry.set("planendtime", masterTask.get("planendtime"));
            // 目标完成时间。
            newEntry.set("aimfinishtime", masterTask.get("aimfinishtime"));
            newEntry.set("comptimedeviation", masterTask.get("comptimedeviation"));
            newEntry.set("realendtime", masterTask.get("realendtime"));
            newEntry.set("percent", masterTask.get("percent"));
            newEntry.set("responsibleperson", masterTask.getDynamicObject("responsibleperson"));
            newEntry.set("responsibledept", masterTask.getDynamicObject("responsibledept"));
            newEntry.set("completedescription", masterTask.getString("completedescription"));
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", masterTask,
                    "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", masterTask,
                    "multicooperationdept");

            newEntry.set("comment", masterTask.get("comment"));
            // 层级先不计算
            newEntry.set("level", masterTask.get("level"));
            newEntry.set("isleaf", masterTask.get("isleaf"));
            // 需要重置为暂存态。
            newEntry.set("taskproject", masterTask.getDynamicObject("project"));
            newEntry.set("taskversion", BigDecimal.ONE);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("enable", EnableEnum.ENABLE.getValue());
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            // Both belong plan type and task source get the type chosen above.
            newEntry.set("belongplantype", planType);
            newEntry.set("tasksource", planType);
            // 完成情况、备注。
            newEntry.set("completionstatus", masterTask.get("completionstatus"));
            newEntry.set("comment", masterTask.get("comment"));
            // 设置父Id。
            DynamicObject parent = (DynamicObject)masterTask.get("parent");
            // Climbs past parents that were not chosen until reaching one that was. For example,
            // chosen A and C with C under unchosen B under A gives C the parent A. The value is
            // still a master id, which the caller maps through refMap.
            while (parent != null && !masterTaskIdSet.contains(parent.getPkValue())) {
                // 向上查找在所选任务中的父任务。
                parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
                        MetaDataUtil.getDT(getAppId(), "task"));
                parent = (DynamicObject)parent.get("parent");
            }
            // No chosen ancestor makes the row a root.
            long pid = parent == null ? 0 : ((Long)parent.getPkValue()).longValue();
            newEntry.set("pid", pid);
            // 处理扩展字段。
            dealTaskEntryExtField(newEntry, masterTask, orm);
            // The row is appended before its documents are copied onto it.
            taskEntries.add(newEntry);
            // 复制附件。
            copyTaskFile(masterTask, newEntry);
        }
    }

    /**
     * Extension hook for subclass fields, called for each new row with the source task and the
     * shared ORM.
     */
    protected void dealTaskEntryExtField(DynamicObject newEntry, DynamicObject masterTask, ORM orm) {}

    /**
     * @description 来源于旧的专项计划
     * @param taskEntries
     * @param tasksFromSpecPlan
     * @param refMap
     * @param specTaskIdSet
     * @return void
     */
    protected void fillTaskEntryFromSpecPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromSpecPlan,
            Map<Object, Object> refMap, Set<Object> specTaskIdSet) {
        // 按计划类型查询
        QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
        // Rows built from the old special plan always use the first major-plan type found, not the
        // header's major type.
        DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),
                "", new QFilter[] {filter});
        // 构建一个计划分录类
        DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "specialplan", "taskentity");
        // 旧专项计划里面的任务排个序
        Arrays.sort(tasksFromSpecPlan, (task1, task2) -> {
            // Sorts the old rows by task sequence, so the new rows keep their order.
            return Integer.parseInt(task1.get("taskseq").toString()) > Integer.parseInt(task2.get("taskseq").toString())
                    ? 1
                    : -1;
        });
        ORM orm = ORM.create();
        // 生成分录ID。
        long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromSpecPlan.length);
        int index = 0;
        for (DynamicObject oldSpecTask : tasksFromSpecPlan) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            Object pk = newEntryIds[index++];
            // 旧专项任务pk,对应到专项计划上，用来处理父子关系。在处理附件等，也能做个映射。
            refMap.put(oldSpecTask.getPkValue(), pk);
            // The old row's link to its master task is kept, so imported rows stay read-only.
            newEntry.set("relationtask", oldSpecTask.getDynamicObject("relationtask"));
            newEntry.set("id", pk);

            newEntry.set("name", oldSpecTask.get("name"));
            newEntry.set("number", oldSpecTask.get("number"));
            newEntry.set("pretask", oldSpecTask.get("pretask"));
            newEntry.set("specialtype", oldSpecTask.getDynamicObject("majortype"));
            newEntry.set("controllevel", oldSpecTask.getDynamicObject("controllevel"));
            newEntry.set("tasktype", oldSpecTask.getDynamicObject("tasktype"));
            newEntry.set("achievementnode", oldSpecTask.get("achievementnode"));
            // 保留追溯信息。
            newEntry.set("sourcetask", oldSpecTask.get("sourcetask"));
            // The source task is kept and the old row becomes the previous version, so the history
            // continues across plan versions.
            newEntry.set("prechangetask", oldSpecTask);

            newEntry.set("logical", oldSpecTask.get("logical"));
            newEntry.set("relativeduration", oldSpecTask.get("relativeduration"));
            newEntry.set("absoluteduration", oldSpecTask.get("absoluteduration"));
            newEntry.set("planstarttime", oldSpecTask.get("planstarttime"));
            newEntry.set("planendtime", oldSpecTask.get("planendtime"));
            newEntry.set("aimfinishtime", oldSpecTask.get("aimfinishtime"));
            newEntry.set("comptimedeviation", oldSpecTask.get("comptimedeviation"));
            newEntry.set("realendtime", oldSpecTask.get("realendtime"));
            newEntry.set("percent", oldSpecTask.get("percent"));
            newEntry.set("responsibleperson", oldSpecTask.getDynamicObject("responsibleperson"));
            newEntry.set("responsibledept", oldSpecTask.getDynamicObject("responsibledept"));
            newEntry.set("completedescription", oldSpecTask.getString("completedescription"));

            // 交易体
            setTx(oldSpecTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", oldSpecTask,
                    "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", oldSpecTask,
                    "multicooperationdept");

            newEntry.set("comment", oldSpecTask.get("comment"));
            // 层级先不计算
            newEntry.set("level", oldSpecTask.get("level"));
            newEntry.set("isleaf", oldSpecTask.get("isleaf"));
            // 需要重置为暂存态。
            newEntry.set("taskproject", oldSpecTask.getDynamicObject("project"));
            newEntry.set("taskversion", BigDecimal.ONE);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("enable", EnableEnum.ENABLE.getValue());
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            newEntry.set("belongplantype", planType);
            newEntry.set("tasksource", planType);
            // 完成情况、备注。
            newEntry.set("completionstatus", oldSpecTask.get("completionstatus"));
            newEntry.set("comment", oldSpecTask.get("comment"));
            // 设置父Id。
            DynamicObject parent = oldSpecTask.getDynamicObject("parent");
            // Climbs to the nearest ancestor that is among the carried-over rows. No such ancestor
            // makes the row a root.
            while (parent != null && !specTaskIdSet.contains(parent.getPkValue())) {
                // 向上查找在所选任务中的父任务。
                parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
                        MetaDataUtil.getDT(getAppId(), "task"));
                parent = (DynamicObject)parent.get("parent");
            }
            long pid = parent == null ? 0 : ((Long)parent.getPkValue()).longValue();
            newEntry.set("pid", pid);
            // 处理扩展字段。
            dealTaskEntryExtField(newEntry, oldSpecTask, orm);

            taskEntries.add(newEntry);
            // 复制附件。
            copyTaskFile(oldSpecTask, newEntry);
        }
    }

    /**
     * @description 检查关联任务是否有已审批的最新任务。
     * @param entryEntity
     * @return 关联任务id与最新任务的映射
     */
    protected Map<String, DynamicObject> checkRelationNewTasks(DynamicObjectCollection entryEntity) {
        // Maps the id of each outdated linked task to the newest approved version of the same
        // source task.
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        // 查询出旧任务id，和关联的任务id。联查。
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        for (DynamicObject entry : entryEntity) {
            DynamicObject relationTask = (DynamicObject)entry.get("relationtask");
            if (relationTask == null) {
                continue;
            }
            String relationTaskId = relationTask.getPkValue().toString();
            relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId, MetaDataUtil.getDT(getAppId(), "task"));
            // Finished rows are skipped. So are linked tasks that are already latest.
            int percent = entry.getInt("percent");
            // 未完成且关联任务不是最新的
            if (percent != PERCENT_OK && !relationTask.getBoolean("islatest")) {
                // 添加进去
                DynamicObject sourceTask = (DynamicObject)relationTask.get("sourcetask");
                // A task without a source task has no other versions to look for.
                if (sourceTask != null) {
                    sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTaskId);
                }
            }
        }
        // Ids are converted back to longs for the "in" filter.
        List<Long> sourceTaskIdList =
            sourceTaskIdMap.keySet().stream().map(o -> (Long.parseLong(o))).collect(Collectors.toList());
        // 查询出所有已审批、最新任务。
        QFilter filter = new QFilter("sourcetask", "in", sourceTaskIdList);
        // Only versions that are both latest and approved count.
        filter.and(new QFilter("islatest", "=", DefaultEnum.YES.getValue()));
        filter.and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),
            TaskConstant.AllProperty, new QFilter[] {filter});
        for (DynamicObject latestTask : latestTasks) {
            String latestSourceId = ((DynamicObject)latestTask.get("sourcetask")).getPkValue().toString();
            // Keys the result by the old linked task id, so callers can look rows up by their
            // current link.
            relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latestTask);
        }
        return relationNewTaskMap;
    }

    /**
     * @description 重新计算绝对工期
     * @param rowIndex
     * @return void
     */
    protected void calculateAbusoluteDuration(int rowIndex) {
        // Needs both dates. The working days between them, counted against the project calendar,
        // become the duration.
        Date planStartTime = (Date)getModel().getValue("planstarttime", rowIndex);
        Date planEndTime = (Date)getModel().getValue("planendtime", rowIndex);
        // 开始或完成时间未填时不计算
        if (planStartTime == null || planEndTime == null) {
            return;
        }
        // The project calendar is required, so editing dates without a project raises an error.
        DynamicObject project = (DynamicObject)getModel().getValue("project");
        if (project == null) {
            throw new KDBizException(
                ResManager.loadKDString("请先选择项目。", "SpecialPlanEditPlugin_82", "pccs-placs-formplugin", new Object[0]));
        }
        BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime,
            getAppId());
        getModel().setValue("absoluteduration", newAbsoluteDuration, rowIndex);
    }

    /**
     * 更新父节点的计划完成时间与计划开始时间。最大/最小时间
     * 父节点有关联任务时，开始时间不可早于主项开始，结束时间不可晚于主项结束。
     *
     * @param changeField 变更字段
     * @param rowIndex 行下标
     */
    protected void settingParentPlanTime(String changeField, int rowIndex) {
        // Pushes one changed date of a row up to its parent. An unlinked parent takes the earliest
        // start, or the latest end or aim time, among the row and its siblings. For a linked
        // parent, only that the child lies within the parent's own dates is enforced.
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        // 变更字段是否是计划开始时间
        if ("planstarttime".equalsIgnoreCase(changeField)) {
            // 获取行实体
            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            // 获取变更的计划开始时间
            Date planStartTime = row.getDate("planstarttime");
            // 获取父节点Id
            long pid = row.getLong("pid");
            // 父id为0或计划开始时间为空时,不处理
            if (pid == 0L || planStartTime == null) {
                // Root rows and empty dates have no parent to update.
                return;
            }
            // 查找父节点所在行
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        // A linked parent's dates come from the master plan and are never moved. A
                        // child start outside them is rejected instead.
                        if (planStartTime.before(entry.getDate("planstarttime"))) {
                            throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能早于主项任务的开始时间。",
                                "SpecialPlanEditPlugin_73", "pccs-placs-formplugin", new Object[0]));
                        }
                        if (planStartTime.after(entry.getDate("planendtime"))) {
                            throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。",
                                "SpecialPlanEditPlugin_74", "pccs-placs-formplugin", new Object[0]));
                        }
                        break;
                    }
                    // For example, siblings starting on days 3 and 5 give the parent a start of
                    // day 3. The write fires propertyChanged for the parent, so the change climbs
                    // further up the tree.
                    Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
                    // 设置父节点的计划开始时间
                    this.getModel().setValue("planstarttime", firstPlanStartTime, rowSeq);
                    break;
                }
                rowSeq++;
            }
        } else if ("planendtime".equalsIgnoreCase(changeField)) {
            // 变更字段是否是计划完成时间
            // 获取行实体
            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            // 获取变更的计划完成时间
            Date planEndTime = row.getDate("planendtime");
            // 获取父节点Id
            long pid = row.getLong("pid");
            // 父id为0或计划完成时间为空时,不处理
            if (pid == 0L || planEndTime == null) {
                return;
            }
            // 查找父节点所在行
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        // For an end date only the upper bound of the linked parent applies.
                        if (planEndTime.after(entry.getDate("planendtime"))) {
                            throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。",
                                "SpecialPlanEditPlugin_74", "pccs-placs-formplugin", new Object[0]));
                        }
                        break;
                    }
                    // The parent's end is the latest end among the row and its siblings.
                    Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
                    // 设置父节点的计划结束时间
                    this.getModel().setValue("planendtime", lastPlanEndTime, rowSeq);
                    break;
                }
                rowSeq++;
            }
        } else if ("aimfinishtime".equalsIgnoreCase(changeField)) {
            // 获取行实体
            DynamicObject row = getModel().getEntryRowEntity("taskentity", rowIndex);
            // 获取变更的目标完成时间
            Date planAimTime = row.getDate("aimfinishtime");
            // 获取父节点Id
            long pid = row.getLong("pid");
            // 父id为0或目标完成时间为空时,不处理
            if (pid == 0L || planAimTime == null) {
                return;
            }
            // 查找父节点所在行
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    // The aim time has no linked-parent check. The parent takes the latest aim
                    // time among the row and its siblings.
                    Date parentPlanAimTime = getAimFinishTimeBySameLevelTask(entries, row);
                    // 设置父节点目标完成时间
                    this.getModel().setValue("aimfinishtime", parentPlanAimTime, rowSeq);
                    break;
                }
                rowSeq++;
            }
        }
    }

    /**
     * 根据绝对工期计算计划完成时间
     */
    protected void calculatePlanEndTimeByAbusoluteDuration(int rowIndex) {
        // The end is the start plus duration - 1 days on the project calendar, because the
        // duration counts both ends. For example, a start on day 1 with a duration of 5 ends on
        // day 5.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if(project == null){
            throw new KDBizException(ResManager.loadKDString("请先选择项目。","SpecialPlanEditPlugin_82", "pccs-placs-formplugin"));
        }
        Date planStartTime = (Date) this.getModel().getValue("planstarttime",rowIndex);
        if(planStartTime == null){
            return;
        }
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("absoluteduration",rowIndex);
        // A zero duration leaves the end unchanged.
        if (absoluteDuration.compareTo(BigDecimal.ZERO)==0){
            return;
        }
        Date newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),planStartTime,absoluteDuration.intValue() - 1,this.getAppId());
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");

        DynamicObject row = this.getModel().getEntryRowEntity("taskentity",rowIndex);
        long pid = row.getLong("pid");
        // If the parent is a linked master task, the new end must not pass the parent's end.
        for (int rowSeq = 0; rowSeq < entries.size(); rowSeq++) {
            DynamicObject entry = entries.get(rowSeq);
            if(pid == Long.parseLong(entry.getPkValue().toString())){
                DynamicObject relationTask = entry.getDynamicObject("relationtask");
                if(relationTask != null && newPlanEndTime.after(entry.getDate("planendtime"))){
                    throw new KDBizException(ResManager.loadKDString("请重新调整专项任务的时间，不能晚于主项任务的完成时间。","SpecialPlanEditPlugin_74", "pccs-placs-formplugin"));
                }
                break;
            }
        }
        this.getModel().setValue("planendtime",newPlanEndTime,rowIndex);
    }

    /**
     * 根据绝对工期计算计划开始时间
     */
    protected void calculatePlanStartTimeByAbusoluteDuration(int rowIndex) {
        // The start is the end minus the full duration on the project calendar. A zero duration
        // leaves the start unchanged.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if(project == null){
            throw new KDBizException(ResManager.loadKDString("请先选择项目。","SpecialPlanEditPlugin_82", "pccs-placs-formplugin"));
        }
        Date planEndTime = (Date) this.getModel().getValue("planendtime",rowIndex);
        if(planEndTime == null){
            return;
        }
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("absoluteduration",rowIndex);
        if (absoluteDuration.compareTo(BigDecimal.ZERO)!=0){
            Date newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),planEndTime,absoluteDuration.intValue() * -1,this.getAppId());
            this.getModel().setValue("planstarttime",newPlanStartTime,rowIndex);
        }
    }

    protected void calculateCompleteTimeDeviation(int curIndex) {
        // The deviation is counted in days from the plan end to the aim time, minus one. For
        // example, a count of 3 gives 2. A calendar error falls back to plain days with a message,
        // and a missing date clears the field.
        Date aimFinishTime = (Date)this.getModel().getValue("aimfinishtime",curIndex);
        Date planEndTime = (Date)this.getModel().getValue("planendtime",curIndex);
        DynamicObject project = (DynamicObject)this.getModel().getValue("project");
        if (aimFinishTime != null && planEndTime != null) {
            BigDecimal dayDiff;
            if(project != null){
                try{
                    dayDiff=TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, this.getAppId());
                }catch(KDBizException e){
                    this.getView().showMessage(e.getMessage());
                    dayDiff=new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime,aimFinishTime));
                }
            }else{
                dayDiff=new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime,aimFinishTime));
            }
            dayDiff=dayDiff.subtract(BigDecimal.ONE);
            this.getModel().setValue("comptimedeviation", dayDiff, curIndex);
            // Colours the cell just written, whose value is never null here.
            settingEntryFieldTextColor("taskentity", "comptimedeviation", curIndex);
        } else {
            this.getModel().setValue("comptimedeviation", null, curIndex);
        }
    }

    /**
     * 获取同级任务中最早的计划开始时间
     */
    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask){
        // Scans every row sharing the parent, the given row included, and keeps the earliest
        // non-null start. Callers pass a row whose start is set.
        Date firstStartTime = currentTask.getDate("planstarttime");
        long pid = currentTask.getLong("pid");
        for(int i = 0;i < entries.size();i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date planStartTime = entries.get(i).getDate("planstarttime");
                if(planStartTime != null && planStartTime.compareTo(firstStartTime) < 0){
                    firstStartTime = planStartTime;
                }
            }
        }
        return firstStartTime;
    }

    /**
     * 获取同级任务中最晚的计划完成时间
     */
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask){
        // Same scan keeping the latest non-null end.
        Date lastEndTime = currentTask.getDate("planendtime");
        long pid = currentTask.getLong("pid");
        for(int i = 0;i < entries.size();i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date planEndTime = entries.get(i).getDate("planendtime");
                if(planEndTime != null && planEndTime.compareTo(lastEndTime) > 0){
                    lastEndTime = planEndTime;
                }
            }
        }
        return lastEndTime;
    }

    /**
     * 获取同级任务中最晚的内控完成时间
     */
    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask){
        // Same scan keeping the latest non-null aim time.
        Date lastAimFinishTime = currentTask.getDate("aimfinishtime");
        long pid = currentTask.getLong("pid");
        for(int i = 0;i < entries.size();i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date aimFinishTime = entries.get(i).getDate("aimfinishtime");
                if(aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0){
                    lastAimFinishTime = aimFinishTime;
                }
            }
        }
        return lastAimFinishTime;
    }

    /**
     * 实时设置单据列字体颜色
     */
    protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
        // Positive deviations get one colour, negative ones another and zero a neutral third. The
        // grid styles only the given cell.
        BigDecimal comTimeDeviation=(BigDecimal)this.getModel().getValue(fieldName, curIndex);
        EntryGrid grid = this.getView().getControl(entryEntity);
        List<CellStyle> statusStyles = new ArrayList<>();
        CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(curIndex);
        statusStyle.setFieldKey(fieldName);
        if (comTimeDeviation.compareTo(BigDecimal.ZERO)>0) {
            statusStyle.setForeColor("#FF0000");
        }else if (comTimeDeviation.compareTo(BigDecimal.ZERO)<0) {
            statusStyle.setForeColor("#00DD2C");
        } else {
            statusStyle.setForeColor("#666");
        }
        statusStyles.add(statusStyle);
        grid.setCellStyle(statusStyles);
    }

    protected void checkInputTime(String changeField, int rowIndex){
        // Compares only the field that changed against the other dates. A null changed value has
        // nothing to compare.
        Date planStartTime = (Date)this.getModel().getValue("planstarttime", rowIndex);
        Date planEndTime = (Date)this.getModel().getValue("planendtime",rowIndex);
        Date aimEndTime = (Date)this.getModel().getValue("aimfinishtime",rowIndex);
        if("planstarttime".equals(changeField)){
            if (planStartTime == null) {
                return;
            }
            if(planEndTime != null && planStartTime.after(planEndTime)){
                throw new KDBizException(ResManager.loadKDString("开始时间不能晚于完成时间。","SpecialPlanEditPlugin_58", "pccs-placs-formplugin"));
            }
        } else if ("planendtime".equals(changeField)) {
            if (planEndTime == null) {
                return;
            }
            if(planStartTime != null && planStartTime.after(planEndTime)){
                throw new KDBizException(ResManager.loadKDString("完成时间不能早于开始时间。","SpecialPlanEditPlugin_59", "pccs-placs-formplugin"));
            }
        }else if("aimfinishtime".equals(changeField)){
            if (aimEndTime == null) {
                return;
            }
            if(planStartTime != null && planStartTime.after(aimEndTime)){
                throw new KDBizException(ResManager.loadKDString("内控完成时间不能早于开始时间。","SpecialPlanEditPlugin_60", "pccs-placs-formplugin"));
            }
        }
    }
    //是否显示成果上传

    /**
     * 成果控件的界面控制
     * @param rowIndex
     */
    protected void setAchievementEntryEnable(int rowIndex){

        // Without rows the result panel is visible and the reference panel disabled. Otherwise it
        // shows the result panel only for achievement nodes ("1"), and linked rows keep both
        // document panels read-only.
        int count =this.getModel().getEntryRowCount("taskentity");
        if(count==0){
            this.getView().setVisible(Boolean.TRUE, "advconap1");
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            return;
        }
        String achievementNode = (String)this.getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask =this.getModel().getEntryEntity("taskentity").get(rowIndex).getDynamicObject("relationtask");
        if(relationTask!=null){
            if(StringUtils.equals("1", achievementNode)){
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.FALSE,  "taskresultdocentry");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            this.getView().setEnable(Boolean.FALSE,  "taskreferdocentry");
        }else{
            if(StringUtils.equals("1", achievementNode)){
                this.getView().setEnable(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.TRUE,  "taskresultdocentry");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.TRUE,  "taskreferdocentry");
            this.getView().setEnable(Boolean.TRUE,  "advconap2");

        }
    }
    //事务类型包括结果选中的时候，成果上传界面才可以操作
    protected void setTransactionEntryEnable(int rowIndex){

        // Same panel rules as setAchievementEntryEnable, except that the result panel depends on
        // whether any transaction type has the RESULT number.
        int count =this.getModel().getEntryRowCount("taskentity");
        if(count==0){
            this.getView().setVisible(Boolean.TRUE, "advconap1");
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            return;
        }
        boolean isShowResult= false;
        Object trans=this.getModel().getValue("transactiontype",rowIndex);
        if(null!=trans)
        {
            DynamicObjectCollection transactionType = (DynamicObjectCollection)trans;
            for (DynamicObject tx : transactionType) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    isShowResult=true;
                }
            }
        }

        DynamicObject relationTask =this.getModel().getEntryEntity("taskentity").get(rowIndex).getDynamicObject("relationtask");
        if(relationTask!=null){
            if(isShowResult){
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.FALSE,  "taskresultdocentry");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.FALSE,  "advconap2");
            this.getView().setEnable(Boolean.FALSE,  "taskreferdocentry");
        }else{
            if(isShowResult){
                this.getView().setEnable(Boolean.TRUE, "advconap1");
                this.getView().setEnable(Boolean.TRUE,  "taskresultdocentry");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
            }else{
                this.getView().setEnable(Boolean.FALSE, "advconap1");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
            }
            this.getView().setEnable(Boolean.TRUE,  "taskreferdocentry");
            this.getView().setEnable(Boolean.TRUE,  "advconap2");

        }
    }

    /**
     * 删除前置任务
     * @param deleteTasks
     */
    protected void deletePreTask(Set<String> deleteTasks){
        // Clears the predecessor and its relation on every row whose predecessor id is in the set.
        // The lag is kept. The rows are written back and the grid redrawn.
        DynamicObjectCollection tasks = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject task : tasks) {
            DynamicObject preTask=task.getDynamicObject("pretask");
            if (null==preTask)
            {
                continue;
            }

            String pretaskPk= preTask.getPkValue().toString();
            if(deleteTasks.contains(pretaskPk))
            {
                task.set("pretask",null);
                task.set("logical",null);
            }
        }
        this.getModel().updateEntryCache(tasks);
        this.getView().updateView("taskentity");
    }

    protected void rebuildTreeStructure(){
        // A row is a leaf exactly when no row names it as parent. Parent ids and row ids are
        // compared as strings.
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        Set<String> pidSet = new HashSet<>();
        for(DynamicObject entry: entries){
            String pid = entry.getString("pid");
            if(pid != null){
                pidSet.add(pid);
            }
        }
        for(int index = 0; index < entries.size(); index++){
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            if(pidSet.contains(id)){
                entry.set("isleaf",Boolean.FALSE);
            }else{
                entry.set("isleaf",Boolean.TRUE);
                entry.set("isGroupNode",Boolean.FALSE);
            }
        }
    }

    private void settingTimeByChildren(int rowIndex){
        // Recomputes a parent's dates from its direct children: the earliest start, the latest end
        // and the latest aim time. A date is written only when some child has one. For example,
        // children ending on days 8 and 12 give the parent an end of day 12.
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
        if (id == 0) {
            return;
        }

        Date firstStartTime =null;
        for(DynamicObject entry:entries){
            Long parentId= entry.getLong("pid");
            if(parentId == 0){
                continue;
            }
            if(id!=parentId){
               continue;
            }
            Date planStartTime=entry.getDate("planstarttime");
            if(null==planStartTime){
                continue;
            }
            if(null==firstStartTime){
                firstStartTime=planStartTime;
            }

            firstStartTime=(planStartTime.compareTo(firstStartTime)<0)?planStartTime:firstStartTime;
        }
        if(null!=firstStartTime)
        {
            this.getModel().setValue("planstarttime", firstStartTime, rowIndex);
        }


        Date lastEndTime=null;
        for(DynamicObject entry:entries){
            Long parentId= entry.getLong("pid");
            if(parentId == 0){
                continue;
            }
            if(id!=parentId){
                continue;
            }
            Date planEndTime=entry.getDate("planendtime");
            if(null==planEndTime){
                continue;
            }
            if(null==lastEndTime){
                lastEndTime=planEndTime;
            }

            lastEndTime=(planEndTime.compareTo(lastEndTime)>0)?planEndTime:lastEndTime;
        }
        if(null!=lastEndTime)
        {
            this.getModel().setValue("planendtime", lastEndTime, rowIndex);
        }

        Date lastAimfinishtime=null;
        for(DynamicObject entry:entries){
            Long parentId= entry.getLong("pid");
            if(parentId == 0){
                continue;
            }
            if(id!=parentId){
                continue;
            }
            Date planAimfinishTime=entry.getDate("aimfinishtime");
            if(null==planAimfinishTime){
                continue;
            }
            if(null==lastAimfinishtime){
                lastAimfinishtime=planAimfinishTime;
            }

            lastAimfinishtime=(planAimfinishTime.compareTo(lastAimfinishtime)>0)?planAimfinishTime:lastAimfinishtime;
        }
        if(null!=lastAimfinishtime)
        {
            this.getModel().setValue("aimfinishtime", lastAimfinishtime, rowIndex);
        }
    }

    /**
     * 树形结构新增一行时的处理
     */
    protected void settingTreeStructureAfterNew(){
        // Treats the first selected row as the new row. An unlinked parent loses its predecessor
        // and relation, since parents are driven by children, and gets a duration of 0 while its
        // dates are incomplete. The new row's level is the parent's plus one.
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selectRows = grid.getSelectRows();
        if(selectRows.length == 0){
            return;
        }
        int index = selectRows[0];
        DynamicObject entry = this.getModel().getEntryRowEntity("taskentity",index);
        long pid = entry.getLong("pid");
        int rows = this.getModel().getEntryRowCount("taskentity");
        if(pid != 0){
            for(int i = 0; i < rows; i++){
                DynamicObject row = this.getModel().getEntryRowEntity("taskentity",i);
                if(pid == Long.parseLong(row.getPkValue().toString())){
                    DynamicObject relationTask = row.getDynamicObject("relationtask");
                    if(relationTask == null){
                        this.getModel().setValue("pretask", null,i);
                        this.getModel().setValue("logical", null,i);
                        if(this.getModel().getValue("planstarttime",i) == null
                                || this.getModel().getValue("planendtime",i) == null){
                            this.getModel().setValue("absoluteduration",0,i);
                        }
                    }
                    //子节点的等级是父节点等级+1
                    this.getModel().setValue("isleaf", DefaultEnum.NO.getValue(),i);
                    this.getModel().setValue("level",row.getInt("level") + 1,index);
                    this.getModel().setValue("isleaf", DefaultEnum.YES.getValue(),index);
                    break;
                }
            }
        }else{
            //根节点的等级是1
            this.getModel().setValue("level",1,index);
            this.getModel().setValue("isleaf", DefaultEnum.YES.getValue(),index);
        }
        DynamicObject majorType = (DynamicObject)this.getModel().getValue("majortype");
        // The new row takes the header major type as its special type when one is set.
        if(majorType != null){
            this.getModel().setValue("specialtype",majorType,index);
        }
    }

    /**
     * 切换主项计划
     * @param pk
     */
    protected void switchMasterPlan(Object pk){
        // Nothing happens when the plan cannot be loaded. Otherwise the rows are cleared and the
        // version set one tenth above the master plan's. For example, master 2.0 gives 2.1.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(pk, MetaDataUtil.getEntityId(getAppId(),"masterplan"));
        if(plan == null){
            return;
        }
        this.getModel().setValue("masterplan",plan.getPkValue());
        this.getModel().deleteEntryData("taskentity");
        setMajorTypeFilter();
        this.getModel().setValue("version",plan.getBigDecimal("version").add(BigDecimal.ONE.divide(BigDecimal.TEN)));
    }

    protected void deleteTaskCheck(int[] selectRowsIndex){
        // Throws at the first blocked row, so a partial selection is never deleted. Imported
        // master tasks are always blocked.
        for (int selectRowIndex : selectRowsIndex) {
            DynamicObject entry = getModel().getEntryRowEntity("taskentity", selectRowIndex);
            // 1、引入的关联主计划任务不能直接删除
            boolean isFromMaster = entry.getDynamicObject("relationtask") != null;
            if(isFromMaster){
                throw new KDBizException(ResManager.loadKDString("引入的主项任务不允许在专项计划中被删除。",
                        "SpecialPlanEditPlugin_61", "pccs-placs-formplugin", new Object[0]));
            }
            // 2、如果作为前置快照被更新情况，那么它的最新版本可能也被引入主计划中。另外判断该节点是不是被其他专项计划引入。
            DynamicObject prechangeTask = entry.getDynamicObject("prechangetask");
            // A row with a previous version is blocked when any task shares its source and is
            // linked from some plan as its relation task.
            if(prechangeTask != null){
                Set<Object> relationIds = getSameSourceTaskIds(prechangeTask.getPkValue());
                QFilter[] qFilters = {new QFilter("relationtask","in",relationIds)};
                DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),"task"), "id", qFilters);
                if(tasks != null && tasks.length != 0){
                    throw new KDBizException(ResManager.loadKDString("该任务已被其他计划引用，无法删除。",
                            "SpecialPlanEditPlugin_83", "pccs-placs-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 获取同源（主项计划）任务id
     */
    private Set<Object> getSameSourceTaskIds(Object pkValue){
        // Returns the given id, its source task and every other task with the same source.
        Set<Object> idSet = new HashSet<>();
        idSet.add(pkValue);
        // 同源专项中的最新
        DynamicObject preTask = BusinessDataServiceHelper.loadSingle(pkValue, MetaDataUtil.getEntityId(getAppId(), "task"));
        DynamicObject sourceTask = preTask.getDynamicObject("sourcetask");
        if(sourceTask != null){
            idSet.add(sourceTask.getPkValue());
            QFilter filter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            filter.and( new QFilter("id", "!=", pkValue));
            DynamicObject[] relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"),"id",new QFilter[]{filter});
            for (DynamicObject task : relationTasks) {
                idSet.add(task.getPkValue());
            }
        }

        return idSet;
    }

    /**
     * 获取切换主项计划选单对象、设置过滤条件
     */
    protected void showMasterPlanList() {
        // Opens the master plan list with the filters below. The chosen plan arrives in
        // closedCallBack as "switchMasterPlanCallBack".
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(
                MetaDataUtil.getEntityId(getAppId(), "masterplanf7"),
                false);

        setFilterToShowMasterPlanList(showListForm);

        getView().showForm(showListForm);
    }
    /**
     * 设置切换主项计划选单的过滤条件
     */
    protected void setFilterToShowMasterPlanList(ListShowParameter showListForm) {
        //设置相同组织
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // The organisation filter is set as the list's main filter. The other conditions are added
        // to the extra filter list.
        if(org != null){
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            showListForm.getListFilterParameter().setFilter(orgFilter);
        }
        // 设置主项计划已发布的
        QFilter planStatusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        showListForm.getListFilterParameter().getQFilters().add(planStatusFilter);
        // 设置为主项计划
        QFilter filter = new QFilter("plantype", "=" ,PlanTypeEnum.MAINPLAN.getValue());
        // Only plans whose major type is the main-plan type qualify.
        DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(),
                "majortype"), "", new QFilter[] { filter });
        QFilter majorTypeFilter = new QFilter("majortype", "=",planType.getPkValue());
        showListForm.getListFilterParameter().getQFilters().add(majorTypeFilter);
        // Extension hook that lets subclasses add list filters before ordering and the callback
        // are set.
        addMasterPlanListFilter(showListForm);
        // 根据创建时间倒序
        showListForm.getListFilterParameter().setOrderBy("createtime desc");
        // 设置选单框弹出的关闭回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "switchMasterPlanCallBack");
        showListForm.setCloseCallBack(closeCallBack);
    }

    /**
     * 主项计划选单新增过滤
     */
    public void addMasterPlanListFilter(ListShowParameter showListForm) {
    }


    /**
     * 自动生成专项计划名称
     */
    protected String createSpecialPlanName() {
        // 主项计划
        DynamicObject masterPlan = (DynamicObject) getModel().getValue("masterplan");
        // The name needs a project and a major type, and returns null when either is missing.
        DynamicObject project = masterPlan.getDynamicObject("project");
        if (project == null) {
            return null;
        }
        // 主项类型
        DynamicObject majorType = (DynamicObject) this.getModel().getValue("majortype");
        if (majorType == null) {
            return null;
        }
        String majorTypeName = "";
        if (majorType != null) {
            majorTypeName = majorType.getString("plantypename");
        }
        //主项任务
        DynamicObject relatedmastertask = getModel().getDataEntity().getDynamicObject("relatedmastertask");
        String relatedMasterTaskName = "";
        if(relatedmastertask != null){
            relatedMasterTaskName = relatedmastertask.getString("name");
        }
        if(majorType == null && relatedmastertask == null){
            return null;
        }
        String projectName = project.getString("name");
        BigDecimal version = (BigDecimal)getModel().getValue("version");
        // 最终的布局文本用最大长度控制
        IDataEntityProperty billNameProperty = (IDataEntityProperty) this.getView().getModel().getDataEntityType()
                .findProperty("billname");
        int limitLength = ((TextProp) billNameProperty).getMaxLenth();
        // The name is project name, related task name, type name and version rounded half-up to
        // one decimal. For example, project "P1", no related task, type "T" and version 1.05 give
        // "P1T1.1".
        String billName = String.format("%s%s%s%s", projectName, relatedMasterTaskName, majorTypeName , version.setScale(1, RoundingMode.HALF_UP));
        // Names longer than the field's maximum length are cut to that length, and the user is
        // told.
        if (billName.length() > limitLength) {
            billName = billName.substring(0,limitLength);
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("计划名称超出了最大长度（50字符），已自动截取。",
                                    "SpecialPlanEditPlugin_84", "pccs-placs-formplugin", new Object[0]),limitLength));
        }
        return billName;
    }

    /**
     * 主项类型过滤--主项编制下-->是否有分录主项类型
     * 项目下专业类别属于默认专业类别才可以设置过滤
     */
    protected void setMajorTypeFilter() {
        //设置类型过滤：通用或与项目类别一致、已启用，主项类型排除默认专项计划类型
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        // Offers enabled types that are either general (group 0) or of the project's kind. The
        // header picker also excludes the fixed major-plan type.
        if(project != null){
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), getProjectFormId(), getProjectKind());
            DynamicObject projectKind = project.getDynamicObject(getProjectKind());
            // 所属群组不是专业大类
            QFilter groupFilter = new QFilter("group", "=", 0l);
            if(projectKind != null){
                groupFilter.or(new QFilter("group", "=", projectKind.getPkValue()));
            }
            // 启用
            QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
            QFilter notDefaultSpecialPlanFilter = new QFilter("id", "!=", MAJORPLANID);
            BasedataEdit majorTypeCtrl = (BasedataEdit) this.getControl("majortype");
            majorTypeCtrl.setQFilter(groupFilter.and(enableFilter).and(notDefaultSpecialPlanFilter));
            BasedataEdit entrySpecType = (BasedataEdit) this.getControl("specialtype");
            entrySpecType.setQFilter(groupFilter.and(enableFilter));
        }
    }

    /**
     * 默认项目类别字段 group
     */
    protected String getProjectKind(){
        // Extension hook naming the project field that holds the project kind.
        return "group";
    }

    /**
     * 专业类型校验
     **/
    protected void checkExistMajortype() {
        // 专项计划所属项目必须存在专业类型
        DynamicObject projectPlanObj = (DynamicObject)this.getModel().getValue("masterplan");
        // Only warns when the project's kind has no enabled major-plan type. The master plan is
        // kept.
        DynamicObject project = projectPlanObj.getDynamicObject("project");
        project = BusinessDataServiceHelper.loadSingle(project.getString("id"), getProjectFormId(), getProjectKind());
        DynamicObject projectKind = project.getDynamicObject(getProjectKind());
        if (null != projectKind) {
            long kindId = projectKind.getLong("id");
            QFilter groupFilter = (new QFilter("group", "=", kindId)).or(new QFilter("group", "=", 0l));
            //设置查询主项类型标识的条件
            QFilter typeFilter=new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            DynamicObject[] majorType = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(
                    this.getAppId(), "majortype"), "id", new QFilter[]{groupFilter, enableFilter, typeFilter });
            if (majorType.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("此项目下无专业类型，无法建立专项计划。",
                        "SpecialPlanEditPlugin_62", "pccs-placs-formplugin", new Object[0]));
                return;
            }

        }
    }

    /**
     * 新增下级任务校验：选中的引入任务须为明细任务，且其下没有引入的子任务，才可以新增。
     */
    protected void checkCanInsertTaskEntry(int[] selectRows, BeforeDoOperationEventArgs args) {
        // Checks the first selected row. An imported non-leaf row cannot get children, and neither
        // can a row that already has an imported child.
        if(selectRows.length == 0){
            return;
        }

        int index = selectRows[0];
        DynamicObject entry = getModel().getEntryRowEntity("taskentity", index);
        DynamicObjectCollection taskEntries =getModel().getEntryEntity("taskentity");
        // 新增多节点，需要校验下第一个任务。
        if(taskEntries == null || taskEntries.isEmpty()){
            return;
        }
        String entryId = entry.getPkValue().toString();// 选中的引入任务。
        // 如果选中时候的引入任务是 非明细进度任务，那么需要提示用户(不管有没有子任务 或者等级有没有下降)
        DynamicObject relateTask = entry.getDynamicObject("relationtask");
        if(relateTask != null && !relateTask.getBoolean("isleaf")){
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前节点在主项计划编制中为非明细节点，无法新增下级任务。",
                            "SpecialPlanEditPlugin_35", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 选中任务如果已有子任务，并且为引入任务，那么提示并取消新增。
        for (int i = index + 1; i < taskEntries.size(); i++) {
            String parentId = taskEntries.get(i).get("pid").toString();
            if (parentId != null && entryId.equals(parentId)) {
                if (taskEntries.get(i).getDynamicObject("relationtask") != null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前节点在主项计划编制中为非明细节点，无法新增下级任务。",
                                    "SpecialPlanEditPlugin_35", "pccs-placs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 拷贝任务相关文件
     */
    protected void copyTaskFile(DynamicObject relationTask,DynamicObject currentTask){
        // 获取成果文档entry
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "specialplan", "taskentity", "taskresultdocentry");
        // 获取任务参考文档
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "specialplan", "taskentity", "taskreferdocentry");
        // Copies result and reference documents into new sub-rows with fresh ids. A reference
        // document's attachments are new rows pointing at the same files. Document types with no
        // source rows leave the target's existing rows in place.
        ORM orm = ORM.create();
        // 成果文档
        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        if(!taskResultDocEntries.isEmpty()){
            DynamicObjectCollection  resultDocEntries = new DynamicObjectCollection();
            long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT,taskResultDocEntries.size());
            int resultDocEntryindex=0;
            for (DynamicObject resultDocEntry : taskResultDocEntries) {
                Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
                DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
                newResultDoc.set("id", resultDocEntryPk);
                newResultDoc.setParent(currentTask);
                newResultDoc.set("resultname", resultDocEntry.get("resultname"));
                newResultDoc.set("force", resultDocEntry.get("force"));
                newResultDoc.set("frequency", resultDocEntry.get("frequency"));
                newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
                resultDocEntries.add(newResultDoc);
            }
            currentTask.set("taskresultdocentry", resultDocEntries);
        }

        DynamicObjectCollection taskReferDocEntries = relationTask.getDynamicObjectCollection("taskreferdocentry");
        // 任务参考文档
        if(!taskReferDocEntries.isEmpty()){
            DynamicObjectCollection referDocEntries = new DynamicObjectCollection();
            long[] referDocEntryPks =  orm.genLongIds(referDocEntryDT,taskReferDocEntries.size());
            int taskReferDocIndex =0;
            for (DynamicObject referDocEntry : taskReferDocEntries) {
                Object referDocEntryPk = referDocEntryPks[taskReferDocIndex++];
                DynamicObject newReferDoc = new DynamicObject(referDocEntryDT);
                newReferDoc.setParent(currentTask);
                newReferDoc.set("id",referDocEntryPk);
                newReferDoc.set("referdocname", referDocEntry.get("referdocname"));
                DynamicObjectCollection doces = referDocEntry.getDynamicObjectCollection("attachment");
                if(doces != null && !doces.isEmpty()){
                    DynamicObjectCollection newDoces = new DynamicObjectCollection();
                    DynamicObjectType docDT = doces.getDynamicObjectType();
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        docDT.getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
                        newDoc.set("fbasedataid",doc.getDynamicObject("fbasedataid"));
                        newDoces.add(newDoc);
                    }
                    newReferDoc.set("attachment",newDoces);
                }
                newReferDoc.set("description", referDocEntry.get("description"));
                referDocEntries.add(newReferDoc);
            }
            currentTask.set("taskreferdocentry", referDocEntries);
        }
    }

    /**
     * 判断主项计划版本是不是最新的
     */
    protected Boolean editionPlanLatest() {
        // Returns false without a master plan. Otherwise it returns true when at least one master
        // plan records the plan's source (or the plan itself) as its source plan.
        DynamicObject masterplanF7 = (DynamicObject) getModel().getValue("masterplan");
        if (masterplanF7 == null) {
            return false;
        }
        DynamicObject sourcePlan = masterplanF7.getDynamicObject("sourceplan");
        if (sourcePlan == null) {
            sourcePlan = masterplanF7;
        }
        QFilter qFilter = new QFilter("sourceplan", "=", sourcePlan.getPkValue());
        // 如果查询到两条，无论如何主项计划有版本，专项计划就得重新刷新
        DynamicObject[] allPlanBasedOn = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),"masterplan"),"planstatus", new QFilter[] { qFilter });
        DynamicObject newestMasterPlan = null;
        if (allPlanBasedOn.length > 0) {
            // 取已发布的主项计划
            for (DynamicObject editionPlan : allPlanBasedOn) {
                if (PlanEnum.PUBLISHED.getValue().equals(editionPlan.getString("planstatus"))) {
                    newestMasterPlan = editionPlan;
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 返回 当前专项计划的引入任务最新版本中 引入任务
     */
    protected Map<String, DynamicObject> checkRelationNewTasks(){
        // Like the overload above but works on the form's rows, tolerates a missing linked task,
        // and accepts any latest version without requiring approval. Only the fields needed for
        // the date comparison are loaded.
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("taskentity");
        for (DynamicObject entry : entryEntity) {
            // 引入任务映射
            if(entry.getDynamicObject("relationtask") == null){
                continue;
            }
            String relationTaskId = entry.getDynamicObject("relationtask").getPkValue().toString();
            DynamicObject relationTask = BusinessDataServiceHelper.loadSingle(relationTaskId,MetaDataUtil.getDT(getAppId(),"task"));
            int percent = entry.getInt("percent");
            // 任务进度不为100%,才需要判断是否更新
            if(percent != PERCENT_OK && relationTask != null && !relationTask.getBoolean("islatest")){
                DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");
                if(sourceTask != null){
                    sourceTaskIdMap.put(sourceTask.getPkValue().toString(),relationTask.getPkValue().toString());
                }
            }
        }
        // 判断最新版本下的同源任务有哪些
        QFilter filter = new QFilter("sourcetask","in",sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList()));
        filter.and(new QFilter("islatest", "=",EnableEnum.ENABLE.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(getAppId(), "task"),
                "sourcetask,taskseq,planstarttime,planendtime",
                new QFilter[]{filter});
        for (DynamicObject latest : latestTasks) {
            String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
            relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId),latest);
        }
        return relationNewTaskMap;
    }

    protected void checkExistChildren(Set<Object> taskSet){
        // 引入任务 映射
        HashSet<Object> introduceTask = new HashSet<>();

        // Adds the parent id of every row whose parent is an imported row. Imported rows with
        // children then cannot be chosen as predecessors.
        DynamicObjectCollection allTask = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject task : allTask) {
            if(null != task.get("relationtask")){
                introduceTask.add(task.getPkValue());
            }
        }
        for (DynamicObject task : allTask) {
            if(!"0".equals(task.get("pid").toString()) && null != task.get("pid")
                    && introduceTask.contains(task.get("pid"))){
                taskSet.add(task.get("pid"));
            }
        }
    }


    protected void verifyTaskIsPre(BeforeDoOperationEventArgs args){
        // 未选中行时取消新增；引入任务（relationtask）不做前置任务校验
        TreeEntryGrid grid = this.getControl("taskentity");
        // With no selection the insert is cancelled. Imported rows skip the check.
        int[] selRows = grid.getSelectRows();
        if(null == selRows || selRows.length == 0){
            args.setCancel(true);
            return;
        }
        DynamicObject currentEntry = getModel().getEntryRowEntity("taskentity", selRows[0]);
        if(currentEntry.getDynamicObject("relationtask") != null){
            return;
        }
        DynamicObjectCollection taskEntrys = getModel().getEntryEntity("taskentity");
        //校验是否为前置任务
        Set<String> preTaskId = taskEntrys.stream().filter(task -> task.get("pretask") != null).
                map(task -> task.getDynamicObject("pretask").getPkValue().toString()).collect(Collectors.toSet());
        if(preTaskId.isEmpty()){
            return;
        }
        // A row that other rows use as their predecessor is about to get a child. The user
        // confirms, and the links are cleared in the "newTaskConfirm" callback.
        if(preTaskId.contains(currentEntry.getPkValue().toString())){
            getView().showConfirm(
                    ResManager.loadKDString("此任务作为其他任务的前置任务，若新增子级，会清除其他任务的前置任务关系，是否继续？",
                            "SpecialPlanEditPlugin_85", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("newTaskConfirm"));
        }
    }

}
