/*
 * Drives the edit form of a master plan bill whose main content is a tree of task rows
 * (taskentity), plus an adjustment tree and a special-plan tree on other tabs. Field edits arrive
 * in propertyChanged, which re-derives a row's dates from its predecessor task, link type,
 * relative and absolute durations, then pushes the change to successor rows and rolls it up into
 * the parent row. Operations are checked in beforeDoOperation and finished in afterDoOperation.
 * Deletion, import and project switching are two-step: a confirm box or dialog is shown and the
 * real work runs later in confirmCallBack or closedCallBack, keyed by callback id. The level
 * labels and tree expansion share taskLevelMap, which is mirrored into the page cache under keys
 * ending in "@taskId".
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.base.AbstractPlacsBillAdapter;
import kd.pccs.placs.business.callback.CallBackStrategy;
import kd.pccs.placs.business.operation.OperationStrategy;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.FileAttachmentHelper;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanEntryUtil;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;

/**
 * Registered as F7, upload, tab, row-click and hyperlink listener for its own controls in
 * registerListener, so this single instance receives every one of those events for the form.
 */
@SuppressWarnings("unchecked")
public class MasterPlanEditPlugin extends AbstractPlacsBillAdapter implements BeforeF7SelectListener, UploadListener, TabSelectListener, RowClickEventListener, HyperLinkClickListener {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(MasterPlanEditPlugin.class);

    /**
     * 父单 ID 字段标识
     */
    private static final String parentId = "parentBillId";
    /**
     * 确认删除任务标识
     */
    private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";
    /**
     * 确认新增子节点标识
     */
    private static final String NEW_TASK_CONFIRM = "newTaskConfirm";

    /**
     * 附件面板标识
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    /**
     * 任务等级
     */
    protected Map<String, Integer> taskLevelMap = new HashMap<>();

    /**
     * 任务分录
     */
    private static final String TASKENTITY = "taskentity";
    /**
     * 调整分录
     */
    private static final String TREEENTRYENTITY = "treeentryentity";

    /**
     * 专项分录
     */
    private static final String spectaskentity = "spectaskentity";
    /**
     * 最大级次
     */
    private static final int MAX_LEVEL = 6;
    /**
     * 最大分页数
     */
    private static final int TAB_SIZE = 3;
    /**
     * level
     */
    private static final String LEVEL = "level";

    /**
     * 需锁定的行字段。
     */
    private String[] rowNames = { "name", "number", "controllevel", "specialtype",
            "tasktype", "absoluteduration", "pretask", "logical", "relativeduration",
            "planstarttime", "planendtime", "aimfinishtime", "comptimedeviation",
            "responsibleperson", "responsibledept", "multicooperationperson",
            "multicooperationdept", "achievementnode", "transactiontype" };

    /**
     * Flag value that achievementnode holds when a task is an achievement node;
     * setAchievementEntryEnable compares against it.
     */
    private static final String YES = "1";
    private static final String NO = "0";

    /**
     * 各页签对应的分录标识
     */
    private String[] keys = {TASKENTITY, TREEENTRYENTITY, spectaskentity};

    /**
     * 获取项目表单标识
     *
     * @return 项目表单标识
     */
    protected String getProjectFormId() {
        // Form id used to load and list projects in switchProject, showProjectList and
        // isNoExistMajorType; subclasses can override it to point at another project entity.
        return "bd_project";
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASKENTITY);
        DynamicObject task = entryEntity.get(rowIndex);
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            // 查询该任务是否在重点任务台账汇报明细中存在
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
            if (!exists) {
                getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "MasterPlanEditPlugin_34", "pccs-placs-formplugin"));
                return;
            }
            Object taskId = this.getModel().getEntryRowEntity(TASKENTITY, rowIndex).getPkValue();
            HashMap<String, Object> map = new HashMap<>();
            map.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
            map.put("pkId", taskId.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setAppId(getAppId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The custom parameter asks the opened report view to start on its meetresolution tab.
            parameter.setCustomParam("activedTab", "meetresolution");
            this.getView().showForm(parameter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeSet = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        int curIndex = changeSet.getRowIndex();
        switch (key) {
            case "project": {
                DynamicObject project = (DynamicObject) changeSet.getNewValue();
                // Clearing the project does nothing here; only choosing one reloads it through
                // switchProject, which also empties the task entry.
                if (project != null) {
                    this.switchProject(project.getPkValue());
                }
                break;
            }
            case "pretask":
                // The recalculation runs before logical is cleared; when the predecessor was
                // removed it returns at once because it finds no pretask.
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                Object newValue = changeSet.getNewValue();
                if (newValue == null) {
                    // A link type without a predecessor has no meaning, so removing the
                    // predecessor also blanks logical on the same row.
                    this.getModel().setValue("logical", null, curIndex);
                }
                break;
            case "logical":
                // 这里需要跟进 V2 更新老前置逻辑关系值
                this.ctrlV2Enum(curIndex);
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "aimfinishtime":
                // 内控完成时间
                try {
                    this.checkInputTime("aimfinishtime", curIndex);
                } catch (Exception e1) {
                    Date oldValue = (Date) changeSet.getOldValue();
                    this.getModel().setValue("aimfinishtime", oldValue, curIndex);
                    this.getView().showTipNotification(e1.getMessage());
                }
                this.calculateCompleteTimeDeviation(curIndex);
                this.settingParentPlanTime("aimfinishtime", curIndex);
                break;
            case "planstarttime":
                // 计划开始时间
                String startLogical = (String) getModel().getValue("logical", curIndex);
                // A link that is set but is neither start-start nor finish-start (so start-finish,
                // finish-finish or any other text) fixes the end date, which leaves the start
                // free: validate it, roll it up and derive the duration. With no link or a
                // start-driven link the start is the anchor and the end is rebuilt from the
                // duration instead.
                if (startLogical != null && !startLogical.isEmpty()
                        && !StringUtils.equals(LogicalEnum.START_START.getValue(), startLogical)
                        && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), startLogical)) {
                    try {
                        this.checkInputTime("planstarttime", curIndex);
                        this.settingParentPlanTime("planstarttime", curIndex);
                    } catch (Exception e1) {
                        Date oldValue = (Date) changeSet.getOldValue();
                        this.getModel().setValue("planstarttime", oldValue, curIndex);
                        this.getView().showTipNotification(e1.getMessage());
                    }
                    this.calculateAbusoluteDuration(curIndex);
                } else {
                    this.settingParentPlanTime("planstarttime", curIndex);
                    this.calculatePlanEndTimeByAbusoluteDuration(curIndex);
                }

                // Successor rows that point at this row as predecessor are recalculated last, once
                // this row's own dates are final.
                this.calculateOtherTaskTime(curIndex);
                break;
            case "planendtime":
                // 计划完成时间
                String endLogical = (String) getModel().getValue("logical", curIndex);
                // Mirror of the start-time branch: when the link fixes the end date, the start is
                // pulled back from it by the duration; otherwise the entered end is validated,
                // rolled up, turned into a duration, and the end is then re-derived from that
                // duration.
                if (endLogical != null && !endLogical.isEmpty()
                        && !StringUtils.equals(LogicalEnum.START_START.getValue(), endLogical)
                        && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), endLogical)) {
                    this.calculatePlanStartTimeByAbusoluteDuration(curIndex);
                } else {
                    try {
                        this.checkInputTime("planendtime", curIndex);
                        this.settingParentPlanTime("planendtime", curIndex);
                    } catch (Exception e1) {
                        Date oldValue = (Date) changeSet.getOldValue();
                        this.getModel().setValue("planendtime", oldValue, curIndex);
                        this.getView().showTipNotification(e1.getMessage());
                    }
                    this.calculateAbusoluteDuration(curIndex);
                    // The end date is rebuilt from the duration just computed, so the final end
                    // goes through the same calendar-based addition that other paths use.
                    this.calculatePlanEndTimeByAbusoluteDuration(curIndex);
                }

                this.calculateCompleteTimeDeviation(curIndex);
                this.calculateOtherTaskTime(curIndex);
                // Runs last so that a row with an empty internal finish time inherits the end date
                // just settled.
                calculateAimFinishTime(curIndex);
                break;
            case "absoluteduration":
                // 绝对工期
                String absLogical = (String) getModel().getValue("logical", curIndex);
                // The anchor side again follows the link type: finish-driven links keep the end
                // and move the start, all others keep the start and move the end.
                if (absLogical != null && !absLogical.isEmpty()
                        && !StringUtils.equals(LogicalEnum.START_START.getValue(), absLogical)
                        && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), absLogical)) {
                    this.calculatePlanStartTimeByAbusoluteDuration(curIndex);
                } else {
                    this.calculatePlanEndTimeByAbusoluteDuration(curIndex);
                }
                break;
            case "relativeduration":
                // 相对工期
                this.calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "multicooperationperson":
                // 多协同责任人
                this.checkResponsiblePerson("multicooperationperson", curIndex);
                break;
            case "responsibleperson":
                // 责任人
                this.checkResponsiblePerson("responsibleperson", curIndex);
                break;
            case "spectypecombo": {
                // 专项分录树的数据加载
                Object planPk = this.getModel().getDataEntity().getPkValue();
                String projectPlanId = planPk.toString();
                String specId = (String) this.getModel().getValue("spectypecombo");
                this.loadSpecialEntryData(projectPlanId, specId);
                break;
            }
            case "transactiontype":
                // 设置事务类型隐藏
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TASKENTITY);
                Object trans = this.getModel().getValue("transactiontype", entryCurrentRowIndex);
                // Starts as true and is turned off as soon as one selected transaction type is the
                // RESULT type, so result documents are kept only for result-type tasks.
                boolean deleteEntry = true;
                if (null != trans) {
                    DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
                    for (DynamicObject tx : transactionType) {
                        // Each element of the multi-basedata collection is a link row;
                        // fbasedataid_id holds the id of the referenced transaction type, which is
                        // then loaded to read its number.
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                        if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                            deleteEntry = false;
                        }
                    }
                }
                if (deleteEntry) {
                    // Result document rows are dropped when none of the selected types is RESULT,
                    // including when the field was emptied.
                    getModel().deleteEntryData("taskresultdocentry");
                }
                setTransactionEntryEnable(entryCurrentRowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 计算目标完成时间
     *
     * @param curIndex 行索引
     */
    protected void calculateAimFinishTime(int curIndex) {
        Date aimFinishTime = (Date) this.getModel().getValue("aimfinishtime", curIndex);
        Date planEndTime = (Date) this.getModel().getValue("planendtime", curIndex);
        if (aimFinishTime == null && planEndTime != null) {
            this.getModel().setValue("aimfinishtime", planEndTime, curIndex);
        }
    }

    /**
     * 将前置逻辑关系的 附属表的老枚举值转为现枚举值
     *
     * @param row 行索引
     */
    protected void ctrlV2Enum(int row) {
        // Rows with no link type are left alone.
        String logical = (String) getModel().getValue("logical", row);
        if (logical == null) {
            return;
        }

        // Maps the four legacy text labels (start-finish, finish-finish, start-start,
        // finish-start, written in Chinese) to their LogicalEnum values after trimming; any other
        // value, including one that is already an enum value, passes through unchanged.
        switch (logical.trim()) {
            case "开始-完成":
                this.getModel().setValue("logical", LogicalEnum.START_FINISH.getValue(), row);
                break;
            case "完成-完成":
                this.getModel().setValue("logical", LogicalEnum.FINISH_FINISH.getValue(), row);
                break;
            case "开始-开始":
                this.getModel().setValue("logical", LogicalEnum.START_START.getValue(), row);
                break;
            case "完成-开始":
                this.getModel().setValue("logical", LogicalEnum.FINISH_START.getValue(), row);
                break;
            default:
                break;
        }
    }

    /**
     * 计算其他的任务时间
     *
     * @param curIndex 行索引
     */
    protected void calculateOtherTaskTime(int curIndex) {
        DynamicObject curTask = this.getModel().getEntryRowEntity(TASKENTITY, curIndex);
        DynamicObjectCollection tasks = this.getModel().getEntryEntity(TASKENTITY);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        IDataModel model = this.getModel();
        Object curPk = curTask.getPkValue();
        // A row without a primary key cannot be referenced as a predecessor, so there is nothing
        // to propagate.
        if (curPk == null) {
            return;
        }

        // Dates are read once before the loop; all successors are computed from this row's values
        // as they stand now.
        Date preTaskPlanStartTime = curTask.getDate("planstarttime");
        Date preTaskPlanEndTime = curTask.getDate("planendtime");
        for (int rowIndex = 0; rowIndex < tasks.size(); rowIndex++) {
            DynamicObject task = tasks.get(rowIndex);
            DynamicObject preTask = task.getDynamicObject("pretask");
            // Rows are matched by comparing the predecessor's primary key with this row's key, not
            // by position.
            if (preTask == null || !curPk.equals(preTask.getPkValue())) {
                continue;
            }

            String logical = (String) model.getValue("logical", rowIndex);
            if (logical == null) {
                continue;
            }
            DynamicObject project = (DynamicObject) model.getValue("project");
            BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration", rowIndex);
            // Example for finish-start: this row ends on the 10th and a successor has relative
            // duration 2, so with no project the successor's start becomes the 12th via a plain
            // day addition; with a project the calendar-aware TaskUtil helper, which also receives
            // the org, computes the date.
            if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {
                if (preTaskPlanStartTime != null) {
                    if (project == null) {
                        Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                        model.setValue("planstarttime", planStartTime, rowIndex);
                    } else {
                        // Unlike calculatePlanStartTimeByPreTaskAndLogical, this path calls
                        // TaskUtil directly with project and org, so overriding
                        // getDateAfterAddRelativeDays does not change it.
                        Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                        model.setValue("planstarttime", planStartTime, rowIndex);
                    }
                }
            } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {
                if (preTaskPlanEndTime != null) {
                    if (project == null) {
                        Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                        model.setValue("planstarttime", planStartTime, rowIndex);
                    } else {
                        Date planStartTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                        model.setValue("planstarttime", planStartTime, rowIndex);
                    }
                }
            } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {
                if (preTaskPlanStartTime != null) {
                    if (project == null) {
                        Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    } else {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    }
                }
            } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {
                if (preTaskPlanEndTime != null) {
                    if (project == null) {
                        Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    } else {
                        Date planEndTime = TaskUtil.getDateAfterAddRelativeDays(project.getPkValue(), org.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                        model.setValue("planendtime", planEndTime, rowIndex);
                    }
                }
            }
        }

    }

    /**
     * 根据事务类型设置事务分录是否可填
     *
     * @param rowIndex 行索引
     */
    protected void setTransactionEntryEnable(int rowIndex) {
        boolean showResultDoc = false;
        Object trans = this.getModel().getValue("transactiontype", rowIndex);
        if (null != trans) {
            DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
            for (DynamicObject tx : transactionType) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }

        }
        if (showResultDoc) {
            this.getView().setEnable(Boolean.TRUE, "advconap1");
            this.getView().setVisible(Boolean.TRUE, "advconap1");
        } else {
            this.getView().setEnable(Boolean.FALSE, "advconap1");
            this.getView().setVisible(Boolean.FALSE, "advconap1");
        }
    }

    /**
     * 根据是否为成果节点设置成果分录是否可填
     *
     * @param rowIndex 行索引
     */
    protected void setAchievementEntryEnable(int rowIndex) {
        String achievementNode = (String) this.getModel().getValue("achievementnode", rowIndex);
        // Only the exact flag value YES enables the panel; null and every other value hide it.
        if (StringUtils.equals(YES, achievementNode)) {
            this.getView().setEnable(Boolean.TRUE, "advconap1");
            this.getView().setVisible(Boolean.TRUE, "advconap1");
        } else {
            this.getView().setEnable(Boolean.FALSE, "advconap1");
            this.getView().setVisible(Boolean.FALSE, "advconap1");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Comes from beforeF7Select when a project is already chosen and tasks exist; only a Yes
        // opens the project list, whose selection returns via switchProjectCallBack.
        if ("showProjectListCallBack".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.showProjectList();
            }
        } else if (callBackId.equals(DELETE_TASK_CONFIRM)) {
            if (MessageBoxResult.Yes.equals(result)) {
                TreeEntryGrid grid = this.getControl(TASKENTITY);
                int[] selRows = grid.getSelectRows();
                // A set keeps a row that is both selected and a descendant of another selected row
                // from being counted twice.
                Set<Integer> selectRows = new HashSet<>(16);

                for (int row : selRows) {
                    selectRows.add(row);
                    selectChildren(row, selectRows);
                }
                selRows = selectRows.stream().mapToInt(Integer::valueOf).toArray();

                // 删除任务时的校验
                this.deleteTaskCheck(selRows);

                Set<String> deletepks = new HashSet<>(selRows.length);
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity(TASKENTITY, selectRow);
                    String pkvalue = entry.getPkValue().toString();
                    deletepks.add(pkvalue);
                }
                // Successor rows that pointed at a deleted task lose their predecessor and link
                // type before the rows vanish.
                deletePreTask(deletepks);
                this.getModel().deleteEntryRows(TASKENTITY, selRows);
                this.getModel().updateCache();
                // Leaf flags are recomputed because a parent whose children were all deleted
                // becomes a leaf.
                this.rebuildTreeStructure();
                // Parent start, end and internal finish times are re-derived from whatever
                // children remain.
                this.afterDeleteTask();
                this.getView().updateView(TASKENTITY);
                int entryRowNum = this.getModel().getEntryEntity("taskentity").getRowCount();
                // With no rows left, the two detail panels tied to a selected row are hidden.
                if (entryRowNum == 0) {
                    this.getView().setVisible(Boolean.FALSE, "advconap2");
                    this.getView().setVisible(Boolean.FALSE, "advconap1");
                }
            }
        } else if ("importtask".equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                importTaskOperation();
            }
        } else if (NEW_TASK_CONFIRM.equalsIgnoreCase(callBackId)) {
            // Answer to the question asked in verifyTaskIsPre before inserting a child under a
            // task that is a predecessor. Yes clears every link that points at the pid of the
            // selected rows; any other answer deletes the selected rows. The tree is rebuilt
            // either way.
            TreeEntryGrid grid = this.getControl(TASKENTITY);
            int[] selRows = grid.getSelectRows();
            if (MessageBoxResult.Yes.equals(result)) {
                Set<String> deletepks = new HashSet<>(selRows.length);
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity(TASKENTITY, selectRow);
                    String pidPkValue = entry.getString("pid");
                    deletepks.add(pidPkValue);
                }
                deletePreTask(deletepks);
            } else {
                this.getModel().deleteEntryRows(TASKENTITY, selRows);
            }
            this.getModel().updateCache();
            this.rebuildTreeStructure();
            this.getView().updateView(TASKENTITY);
        } else {
            // Any other callback id is handed to OperationStrategy, which receives this plugin and
            // the event.
            new OperationStrategy(callBackId).confirmCallBack(this, messageBoxClosedEvent);
        }

    }

    /**
     * 根据当前选择的行 找到子节点
     *
     * @param row         选择行索引
     * @param selectRows 选择的索引
     */
    private void selectChildren(int row, Set<Integer> selectRows) {
        int count = this.getModel().getEntryRowCount(TASKENTITY);
        String pkId = this.getModel().getEntryRowEntity(TASKENTITY, row).getPkValue().toString();
        for (int index = row + 1; index < count; index++) {
            DynamicObject task = this.getModel().getEntryRowEntity(TASKENTITY, index);
            // pid is stored as text, so it is compared with the parent's primary key turned into a
            // string.
            if (task.getString("pid").equals(pkId)) {
                selectRows.add(index);
                selectChildren(index, selectRows);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        if ("switchProjectCallBack".equalsIgnoreCase(key)) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent
                    .getReturnData();
            // Closing the project list without a choice leaves the plan unchanged.
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                return;
            }
            // The list was opened single-select, so only the first selected row is used.
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            this.switchProject(listSelectedRow.getPrimaryKeyValue());
        } else if ("batchmodify".equalsIgnoreCase(key)) {
            Map<String, Object> dataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The batch dialog returns a map of field values, which the helper applies to the task
            // grid.
            MultiCooperationPersonUtils.dealBatchModifyPersons(this.getView(), dataMap);
        } else if ("showTaskF7".equalsIgnoreCase(key)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                // The task list from showTaskF7 sets the predecessor of the grid's current row;
                // the change then runs the pretask case of propertyChanged.
                int curRow = getModel().getEntryCurrentRowIndex(TASKENTITY);
                getModel().setValue("pretask", rows.get(0).getPrimaryKeyValue(), curRow);
            }
        } else if (MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog").equalsIgnoreCase(key)) {
            Object returnData = closedCallBackEvent.getReturnData();

            if (StringUtils.isNotBlank(returnData)) {

                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                // 只有业务类型为“成果”的任务才允许带有成果文档
                boolean showResultDoc = false;
                // Rejects the whole import if a task carries result document rows while its only
                // transaction type is not RESULT, or while it has no transaction type collection
                // and its result document collection exists.
                for (DynamicObject task : tasks) {
                    DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
                    if (null != transactionType) {
                        for (DynamicObject tx : transactionType) {
                            Long baseDataId = tx.getLong("fbasedataid_id");
                            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                            if (transactionType.size() < 2 && !Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                                if (task.getDynamicObjectCollection("taskresultdocentry") != null && task.getDynamicObjectCollection("taskresultdocentry").size() > 0) {
                                    showResultDoc = true;
                                }
                            }
                        }
                    } else {
                        if (transactionType == null && task.getDynamicObjectCollection("taskresultdocentry") != null) {
                            showResultDoc = true;
                        }
                    }
                }
                if (showResultDoc) {
                    throw new KDBizException(ResManager.loadKDString("只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。", "MasterPlanEditPlugin_35",
                            "pccs-placs-formplugin"));
                }
                // Levels are filled into the imported rows before they replace the current entry.
                DealWithEntryDataUtils.updateEntryLevelData(tasks);

                // 清理错误分录

                dealErrorBuilding(returnData);

                // The existing tasks are discarded, the imported collection becomes the entry, and
                // the bill is saved so the new rows get primary keys.
                this.getModel().deleteEntryData(TASKENTITY);
                this.getModel().updateCache();
                this.getModel().updateEntryCache(tasks);
                this.getView().updateView();
                this.getView().invokeOperation("save");
                // Between beginInit and endInit values are written without firing propertyChanged,
                // so linking predecessors here does not start date recalculation row by row.
                this.getModel().beginInit();
                for (int i = 0; i < tasks.size(); i++) {
                    for (DynamicObject task : tasks) {
                        // The imported pretask holds a task name; it is replaced by the row with
                        // that name, but only on leaf rows. If several rows share the name, the
                        // last one in the collection wins.
                        if (tasks.get(i).get("pretask") != null && tasks.get(i).get("pretask").equals(task.getString("name")) && tasks.get(i).getBoolean("isleaf")) {
                            this.getModel().setValue("pretask", task, i);
                        }
                    }
                    // Rows without a predecessor, and parent rows, get link type and relative
                    // duration cleared since those only apply to leaf successors.
                    if (tasks.get(i).get("pretask") == null || !tasks.get(i).getBoolean("isleaf")) {
                        this.getModel().setValue("logical", null, i);
                        this.getModel().setValue("relativeduration", null, i);
                    }
                }
                this.getModel().endInit();
                this.getView().updateView(TASKENTITY);
                // 计算时间
                for (int i = 0; i < tasks.size(); i++) {
                    if (tasks.get(i).get("pretask") != null) {
                        calculatePlanStartTimeByPreTaskAndLogical(i);
                    }
                }

                TreeEntryGrid entryTree = this.getView().getControl(TASKENTITY);
                // 全展开
                entryTree.setCollapse(false);


            }
        } else {
            new CallBackStrategy().closedCallBack(this, closedCallBackEvent);
        }
    }

    /**
     * 处理错误分录，子类上实现
     *
     * @param returnData 带回数据
     */
    protected void dealErrorBuilding(Object returnData) {

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 计划类型
        QFilter planTypeFilter = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());
        // 系统字段
        QFilter isSysFilter = new QFilter("issysfield", "=", DefaultEnum.YES.getValue());
        DynamicObject[] majorType = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "plantypename", new QFilter[]{planTypeFilter, isSysFilter});
        if (majorType.length == 1) {
            this.getModel().setValue("majortype", majorType[0]);
            logger.info(String.format("设置当前单据的计划类型为：[ID=%s,Name=%s]", majorType[0].getPkValue(), majorType[0].getLocaleString("plantypename").getLocaleValue()));
        } else {
            JSONArray majorTypeList = new JSONArray();
            if (majorType.length != 0) {
                for (DynamicObject type : majorType) {
                    JSONObject data = new JSONObject();
                    data.put(type.getPkValue().toString(), type.getLocaleString("plantypename").getLocaleValue());
                    majorTypeList.add(data);
                }
            }
            logger.info(String.format("设置当前单据的计划类型时，数据可能存在问题，请检查，%s", majorTypeList));
        }
    }

    @Override
    public void registerListener(EventObject e) {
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
        BasedataEdit spec = this.getControl("specialtype");
        spec.addBeforeF7SelectListener(this);
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        Button uploadBtn = this.getControl("btnimp");
        uploadBtn.addUploadListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        EntryGrid taskEntryGrid = this.getControl("taskentity");
        taskEntryGrid.addRowClickListener(this);
        levelLableAddListener(MAX_LEVEL, TAB_SIZE);
        TreeEntryGrid entryGrid = this.getControl("taskentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 显示级次控件监听交互
     * 第一个参数表示上限，第二个参数表示有几个分录控件。
     *
     * @param maxLevel 上限
     * @param tabSize 控件个数
     */
    protected void levelLableAddListener(int maxLevel, int tabSize) {
        // Labels are numbered continuously across tabs: tab k (from 0) owns level_(6k+1) to
        // level_(6k+6) when maxLevel is 6. Every label in that range must exist on the form.
        for (int i = 1; i <= maxLevel * tabSize; i++) {
            Label level = this.getControl("level_" + i);
            level.addClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // 根据标识来区别不同分录
        String entryKey = entryGrid.getEntryKey();
        if (StringUtils.equals(TASKENTITY, entryKey)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TASKENTITY);
            // 根据事务类型设置事务分录是否可填
            this.setTransactionEntryEnable(entryCurrentRowIndex);
        }
        this.getView().setVisible(Boolean.TRUE, "advconap2");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if (StringUtils.equals(TASKENTITY, entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (int i = 0; i < rowDataEntities.length; i++) {
                int rowIndex = rowDataEntities[i].getRowIndex();
                if (i == 0) {
                    this.setAchievementEntryEnable(rowIndex);
                }
                this.getModel().setValue("belongplantype", getMasterPlanType().getPkValue(), rowIndex);
                this.getModel().setValue("tasksource", getMasterPlanType().getPkValue(), rowIndex);
            }
        }
    }

    /**
     * 获取主项计划类型对象
     *
     * @return 主项计划类型对象
     */
    protected DynamicObject getMasterPlanType() {
        // Loads the MAINPLAN major type with only its id field; callers use its primary key.
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id", new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue())});
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabkey = tabSelectEvent.getTabKey();

        if ("spectab".equals(tabkey)) {
            this.setSpecTypeCombo();

            this.hideLevelNum();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        Object parentBillId = this.getView().getFormShowParameter().getCustomParam(parentId);
        if (isCopy != null && isCopy && null != parentBillId) {
            this.getView().setEnable(Boolean.FALSE, "project");
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            // Example: copying version 2 gives version 3, and the bill name is rebuilt with the
            // new version.
            BigDecimal newVersion = version.add(BigDecimal.ONE);
            this.getModel().setValue("version", newVersion);
            DynamicObject project = (DynamicObject) getModel().getValue("project");
            if (project != null) {
                getModel().setValue("billname", this.createPlanName(project, newVersion));
            }
            this.getModel().setValue("prechangeplan", String.valueOf(parentBillId));
            DynamicObject parentPlan = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(getAppId(), "masterplan"));
            Map<Long, Integer> idSeqMap = new HashMap<>(16);
            // sourceplan always points at the first plan of the chain: the parent's own source if
            // it has one, else the parent itself.
            DynamicObject sourcePlan = parentPlan.getDynamicObject("sourceplan");
            if (null == sourcePlan) {
                this.getModel().setValue("sourceplan", parentPlan);
            } else {
                this.getModel().setValue("sourceplan", sourcePlan);
            }
            this.getModel().setValue("planstatus", PlanEnum.CREATEING.getValue());
            // 拷贝已上传的附件
            String sourceBillFormId = parentPlan.getDynamicObjectType().toString();
            Object sourceBillId = parentBillId;
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            DynamicObjectCollection entries = this.getModel().getEntryEntity(TASKENTITY);
            // Without task rows there is nothing to link or copy, so the method returns before
            // saving and before the tree is expanded.
            if (entries == null || entries.isEmpty()) {
                return;
            }
            DynamicObjectCollection parentPlanEntries = parentPlan.getDynamicObjectCollection(TASKENTITY);
            for (int i = 0; i < parentPlanEntries.size(); i++) {
                // Maps each parent-plan task's primary key to its position so predecessor links
                // can be moved to the copied rows.
                idSeqMap.put((Long) parentPlanEntries.get(i).getPkValue(), i);
            }
            int seq = 0;
            for (DynamicObject entry : entries) {
                // Copied rows are paired with parent rows by position, so the copy must keep the
                // parent's row order.
                DynamicObject oldTask = parentPlanEntries.get(seq);
                entry.set("prechangetask", oldTask);
                DynamicObject sourceTask = oldTask.getDynamicObject("sourcetask");
                if (sourceTask == null) {
                    entry.set("sourcetask", oldTask);
                } else {
                    entry.set("sourcetask", sourceTask);
                }
                entry.set("status", StatusEnum.TEMPSAVE.getValue());
                // Each copied task is a fresh temporary-save revision: task version is one above
                // the old task's and it is not marked latest.
                entry.set("taskversion", BigDecimal.ONE.add(oldTask.getBigDecimal("taskversion")));
                entry.set("islatest", DefaultEnum.NO.getValue());
                seq++;

                long preTaskId = entry.getLong("pretask_id");
                if (preTaskId != 0L) {

                    // pretask_id still holds the parent plan's task id; its position picks the
                    // copied row. Example: parent tasks [t1, t2] with t2 after t1 give {t1: 0, t2:
                    // 1}, so copied row 1 points at copied row 0.
                    DynamicObject newTask = entries.get(idSeqMap.get(preTaskId));
                    entry.set("pretask", newTask);
                }
            }
            // Saving first gives the new bill a primary key, which the attachment copy needs as
            // its destination.
            this.getView().invokeOperation("save");
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);

            this.getModel().updateCache();
        } else {
            // 项目计划，默认填充项目
            String projectId = (String) this.getView().getFormShowParameter().getCustomParam("projectId");
            // Pre-fills the project only if the bill has none and no MAINPLAN master plan exists
            // yet for that project; projectId must be a numeric string.
            if (null == getModel().getValue("project") && !StringUtils.isEmpty(projectId)) {

                QFilter planType = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());
                DynamicObject majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{planType});
                if (majorType == null) {
                    logger.error("未查询到相关的主项计划类型，可能导致相关查询过滤数据不准确，请排查。原因：可能是因为项目云公共服务云下计划管理的专业类型预置数据，未在继承方的数据表中存在。");
                } else {
                    QFilter majorTypeFilter = new QFilter("majortype", "=", majorType.getPkValue());
                    QFilter projectFilter = new QFilter("project", "=", Long.parseLong(projectId));
                    boolean flag = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), new QFilter[]{majorTypeFilter, projectFilter});
                    if (!flag) {
                        this.getModel().setValue("project", projectId);
                    }
                }

            }
        }
        // The task tree is shown fully expanded.
        TreeEntryGrid entryTree = this.getView().getControl(TASKENTITY);
        // 全展开
        entryTree.setCollapse(false);
    }

    // 当且仅当 事务类型为 “成果” 时，可展示成果文档 反之，则隐藏
    private void hideResultdocapByTransactionType(Object transactionType) {
        boolean showResultDoc = false;
        if (null != transactionType) {
            DynamicObjectCollection transactionTypeCollections = (DynamicObjectCollection) transactionType;
            for (DynamicObject tx : transactionTypeCollections) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));

                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        if (showResultDoc) {
            this.getView().setVisible(Boolean.TRUE, "advconap1");

        } else {
            this.getView().setVisible(Boolean.FALSE, "advconap1");

        }
    }

    /**
     * 获取真实级次。
     *
     * @param level 级次
     * @return 级次
     */
    protected int getOriginLevel(int level) {
        // Turns a label number across all tabs into a level within one tab. Example: 14 goes to 8
        // and then 2. Values of 6 or less are returned unchanged.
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
        // 设置分录 Key
        String levelColKey = "";
        String treeEntityKey = "";

        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Any control whose key contains "level" is treated as a label, so its key must have a
        // number after the first underscore.
        if (key.contains("level")) {
            int level = Integer.parseInt(key.split("_")[1]);
            // 第一部分分录的级次
            if (level <= MAX_LEVEL && level > 0) {
                treeEntityKey = TASKENTITY;
            }
            if (level <= 12 && level > MAX_LEVEL) {
                treeEntityKey = TREEENTRYENTITY;
            }
            // 第三部分分录的级次
            if (level <= 18 && level > 12) {
                treeEntityKey = spectaskentity;
            }
            // 获取真实级次
            level = this.getOriginLevel(level);

            TreeEntryGrid treeEntryGrid = this.getView().getControl(treeEntityKey);
            // taskLevelMap is refilled from the page cache entries written by doFillLevelMap, so
            // the levels computed on an earlier request are available here.
            Map<String, String> all = this.getPageCache().getAll();
            all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId")).forEach(entry -> {
                Integer integer = taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
            });
            // The tree is expanded by the current tab, and each tree names its node id column
            // differently: id, task or taskobj.
            if (StringUtils.equals("tabpageap", currentTab)) {
                TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, taskLevelMap);
            }
            if (StringUtils.equals("adjusttab", currentTab)) {
                TreeEntryGridHelper.expandNodes(treeEntryGrid, "task", level, taskLevelMap);
            }
            if (StringUtils.equals("spectab", currentTab)) {
                TreeEntryGridHelper.expandNodes(treeEntryGrid, "taskobj", level, taskLevelMap);
            }
        }
    }

    /**
     * 设置任务等级(用于级次赋值与任务分录赋值)。
     *
     * @param map     成对map
     * @param taskIds treeentryentity
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
        if (null == map || map.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        // 分录
        Set<String> keys = taskLevelMap.keySet();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            if (next.getValue() == 0) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            } else if (!taskIds.contains(String.valueOf(next.getValue()))) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            } else {
                if (keys.contains(String.valueOf(next.getValue()))) {
                    Integer level = taskLevelMap.get(String.valueOf(next.getValue()));
                    if (null != level) {
                        taskLevelMap.put(next.getKey(), level + 1);
                        iterator.remove();
                    }
                }
            }
        }
        setTaskLevel(map, taskIds);
    }

    /**
     * 真正去填充计算级次的过程
     *
     * @param taskEntries 任务分录
     * @return 计算级次的个数
     */
    protected int doFillLevelMap(DynamicObjectCollection taskEntries) {
        // Builds id to parent id pairs from the rows, recomputes all levels from scratch, writes
        // each as "<id>@taskId" into the page cache, and returns the deepest level, or 0 when
        // there are no rows.
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject taskEnetity : taskEntries) {
            map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
        }
        Set<String> taskIds = new HashSet<>(map.keySet());
        taskLevelMap.clear();
        this.setTaskLevel(map, taskIds);
        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> o));
        taskLevelMap.entrySet().stream().forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));
        return max.isPresent() ? max.get() : 0;
    }

    /**
     * 设置左侧分录级次。
     */
    protected void hideLevelNum() {
        // For the visible tab only, shows level labels 1 to the deepest level and hides the rest.
        // The inner loops run once, with j as the tab index, so label number is i + 6j. Example:
        // depth 3 on the adjustment tab shows level_7 to level_9 and hides level_10 to level_12.
        int maxLevel = 0;
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (StringUtils.equals("tabpageap", currentTab)) {
            DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(keys[0]);
            maxLevel = doFillLevelMap(taskEntries);

            // 显示隐藏级次设置
            for (int i = 1; i <= MAX_LEVEL; i++) {
                for (int j = 0; j < 1; j++) {
                    if (maxLevel < i) {
                        getView().setVisible(false, LEVEL + "_" + (i + (MAX_LEVEL * j)));
                    } else {
                        getView().setVisible(true, LEVEL + "_" + (i + (MAX_LEVEL * j)));
                    }
                }
            }
        }

        if (StringUtils.equals("adjusttab", currentTab)) {
            DynamicObjectCollection adjustEntries = this.getModel().getEntryEntity(keys[1]);
            // The adjustment and special tabs also hide their caption label when their entry is
            // empty.
            if (adjustEntries.size() == 0) {
                getView().setVisible(false, "adjustlable");
            } else {
                getView().setVisible(true, "adjustlable");
            }
            maxLevel = this.doFillLevelMap(adjustEntries);
            // 显示隐藏级次设置
            for (int i = 1; i <= MAX_LEVEL; i++) {
                for (int j = 1; j < 2; j++) {
                    if (maxLevel < i) {
                        getView().setVisible(false, LEVEL + "_" + (i + (MAX_LEVEL * j)));
                    } else {
                        getView().setVisible(true, LEVEL + "_" + (i + (MAX_LEVEL * j)));
                    }
                }
            }
        }

        // 分录赋值过程，对级次的处理
        if (StringUtils.equals("spectab", currentTab)) {
            // 设置标签赋值
            DynamicObjectCollection specEntries = this.getModel().getEntryEntity(keys[2]);
            if (specEntries.size() == 0) {
                getView().setVisible(false, "speciallabel");
            } else {
                getView().setVisible(true, "speciallabel");
            }
            maxLevel = doFillLevelMap(specEntries);
            // 显示隐藏级次设置
            for (int i = 1; i <= MAX_LEVEL; i++) {
                for (int j = 2; j < TAB_SIZE; j++) {
                    if (maxLevel < i) {
                        getView().setVisible(false, LEVEL + "_" + (i + (MAX_LEVEL * j)));
                    } else {
                        getView().setVisible(true, LEVEL + "_" + (i + (MAX_LEVEL * j)));
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setBaseInfoCollapse();

        // 设置级次隐藏
        this.hideLevelNum();
        // 设置开始、完成时间所选范围
        this.setDateEditRange();
        // 设置行的样式及锁定
        this.setAllParentRowLocked();
        // 设置基本信息、调整分录、专项分录控制
        this.setShowTab();

        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        // From version 2 on, the template button is hidden and assigner is disabled.
        if (version.intValue() > 1) {
            this.getView().setVisible(false, "generatefromtpl");
            this.getView().setEnable(false, "assigner");
        } else {
            this.getView().setVisible(true, "generatefromtpl");
        }

        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), this.getModel());

        // 根据首行事务类型控制成果文档显示
        Object transactionType = this.getModel().getValue("transactiontype", 0);
        this.hideResultdocapByTransactionType(transactionType);

        this.dealNodeLeve();
    }


    public void dealNodeLeve() {

        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(TASKENTITY);

        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();

        // 构建二级父-子关系映射
        for (DynamicObject taskEntry : taskEntries) {
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if (childList == null || childList.isEmpty()) {
                childList = new ArrayList<>();
                for (DynamicObject sonTask : taskEntries) {
                    // Children are matched by comparing the text pid with the row's primary key as
                    // text.
                    if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                        childList.add(sonTask);
                    }
                }
                parentToChildMap.put(parentId, childList);
            }
        }

        DynamicObjectCollection newEntries = new DynamicObjectCollection(taskEntries.getDynamicObjectType(), null);

        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1; // 初始化级次
            int seq = 1; // 初始化序号
            if (pid == 0L) {
                // 如果没有父节点，视为顶级任务
                addChildTask(newEntries, parentToChildMap, taskEntry, level, seq);
            }
        }
        TreeEntryGrid entryTree = this.getView().getControl(TASKENTITY);
        // 全展开
        entryTree.setCollapse(false);
        this.getModel().updateEntryCache(newEntries);
        this.getView().updateView(TASKENTITY);
    }

    /**
     * 设置基本信息分组框折叠属性。
     */
    protected void setBaseInfoCollapse() {
        // The base-info group is collapsed in view status, whenever an iscopy parameter is present
        // at all, or unless "A" ends with the bill status ignoring case, as with status "A".
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = formShowParameter.getCustomParam("iscopy") != null ? true : false;
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (OperationStatus.VIEW.equals(status) || isCopy || !StringUtils.endsWithIgnoreCase("A", billStatus)) {
            Container baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(true);
        } else {
            Container baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(false);
        }
    }

    private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask, int level, int seq) {
        // Sets level, leaf flag and seq on one row, adds it to newEntries, then recurses into its
        // children with level plus one. Children receive seq++ starting from the parent's seq.
        // Example: a root with seq 1 and children X and Y gives X seq 1 and Y seq 2, both level 2.
        List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());
        if (!childList.isEmpty()) {
            // 设置当前父任务的信息
            parentTask.set(LEVEL, level);
            parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
            parentTask.set("seq", seq);
            newEntries.add(parentTask);
            level++; // 子任务的级次加1
            // 添加子任务
            for (DynamicObject child : childList) {
                addChildTask(newEntries, parentToChildMap, child, level, seq++); // 传递序号
            }
        } else {
            // 叶子节点
            parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
            parentTask.set(LEVEL, level);
            parentTask.set("seq", seq);
            newEntries.add(parentTask);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form does not ask about unsaved changes.
        e.setCheckDataChange(false);
    }


    // ----------------------------------页面操作事件【前】----------------------------------
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks or prepares an operation before the platform runs it; setting cancel on args
        // stops it. Upgrade and downgrade are carried out here using the rows selected at this
        // moment.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selectRows = grid.getSelectRows();
        switch (key) {
            case "save":
            case "submit":
                // Every row is stamped with the main plan type before save or submit.
                setEntryTaskBelongTypeAndTaskSource();
                break;
            case "newtaskentry":
                Object project = this.getModel().getValue("project");
                if (project == null) {
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("请先选择项目。",
                            "MasterPlanEditPlugin_1", "pccs-placs-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "inserttaskentry":
                // The predecessor check runs only if the related-task check did not cancel.
                verifyTaskIsRelatedTask(args);
                if (!args.isCancel()) {
                    verifyTaskIsPre(args);
                }
                break;
            case "deletetaskentry":
                // Always cancelled inside; the rows are deleted later in confirmCallBack.
                deleteTaskEntry(args);
                break;
            case "upgrade":
                upgradeOperation(selectRows);
                break;
            case "downgrade":
                downgradeOperation(selectRows);
                break;
            default:
                break;
        }

    }

    protected void setEntryTaskBelongTypeAndTaskSource() {
        // getMasterPlanType is called twice per row, so each row costs two queries.
        DynamicObjectCollection taskEntrys = this.getModel().getEntryEntity(TASKENTITY);
        for (int i = 0; i < taskEntrys.size(); i++) {
            this.getModel().setValue("belongplantype", getMasterPlanType().getPkValue(), i);
            this.getModel().setValue("tasksource", getMasterPlanType().getPkValue(), i);
        }
    }

    protected void verifyTaskIsRelatedTask(BeforeDoOperationEventArgs args) {
        // Inserting a child is refused when the current row's source task is the related master
        // task of any special plan. A source task id of 0 means no source task and passes.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("taskentity", entryCurrentRowIndex);
        Long sourceTaskId = entryRowEntity.getLong("sourcetask_id");
        if (sourceTaskId == 0L) {
            return;
        }
        QFilter relatedMasterTaskFilter = new QFilter("relatedmastertask", "=", sourceTaskId);
        DynamicObject specPlan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "id", new QFilter[]{relatedMasterTaskFilter});
        if (specPlan != null) {
            this.getView().showMessage(ResManager.loadKDStringExt("该节点被用作关联任务，无法新增子级。",
                    "MasterPlanEditPlugin_36", "pccs-placs-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    // ----------------------------------页面操作事件【后】----------------------------------
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Finishes operations after the platform ran them; new and insert fix the tree, view and
        // batch open dialogs, import asks for confirmation.
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        TreeEntryGrid grid = this.getControl("taskentity");

        switch (key) {
            case "newtaskentry":
                this.settingTreeStructureAfterNew();
                break;
            case "inserttaskentry":
                this.settingTreeStructureAfterNew();
                break;
            case "viewtaskdetail":
                this.viewTaskDetailOperation(grid);
                break;
            case "batchmodify":
                this.batchModifyOperation(grid);
                break;
            case "upgrade":
                // Upgrade was done in beforeDoOperation; here only leaf flags and the grid are
                // refreshed.
                this.rebuildTreeStructure();
                this.getView().updateView(TASKENTITY);
                break;
            case "exportmodel":
                PlanTaskImpAndExpUtil util = getUtil();
                util.exportCommonModel(this.getView(), true);
                break;
            case "proimptask":
                // 操作策略后处理新增
                new OperationStrategy(key).afterDoOperation(this);
                break;
            case "importtask":
                // 导入
                if ((long) this.getModel().getDataEntity().get("id") == 0) {
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "MasterPlanEditPlugin_2",
                            "pccs-placs-formplugin"));
                }
                // 校验项目
                Object project = getModel().getValue("project");
                if (project == null) {
                    throw new KDBizException(ResManager.loadKDString("请先选择项目。", "MasterPlanEditPlugin_1",
                            "pccs-placs-formplugin"));
                }

                // 提示框
                this.getView().showConfirm(ResManager.loadKDString("任务清单导入将会删除现有主项任务，是否继续？",
                                "MasterPlanEditPlugin_23", "pccs-placs-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("importtask"));
                break;
            case "audit":
                // After audit the iscopy parameter is removed, so later checks of it, such as
                // setBaseInfoCollapse, no longer see a copy.
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().updateView("assigner");
                break;
            default:
                break;
        }

    }



    // ----------------------------------字段过滤事件----------------------------------
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Shapes or replaces the lookup list per field: project list with confirm, predecessor
        // list limited to safe rows, special types by project group, and departments limited to
        // those of the chosen persons.
        String propName = arg.getProperty().getName();
        Object project = this.getModel().getValue("project");
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        if (propName.equals("project")) {
            if (project != null) {
                int entryRowNum = this.getModel().getEntryEntity(TASKENTITY).getRowCount();
                // With tasks present the lookup is cancelled and the user is asked first, because
                // switching project empties the entry.
                if (entryRowNum > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("切换项目会清空分录所有任务，是否继续？",
                                    "MasterPlanEditPlugin_4", "pccs-placs-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("showProjectListCallBack"));
                    arg.setCancel(true);
                }
            }
            arg.setCustomQFilters(setProjectListFilter().getQFilters());
        } else if ("pretask".equals(propName)) {
            // 判断是否保存
            boolean isFromDb = this.getModel().getDataEntity().getDataEntityState()
                    .getFromDatabase();
            if (!isFromDb) {
                this.getView().invokeOperation("save");
                this.getModel().updateCache();
            } else {
                DynamicObjectCollection tasks = this.getModel().getEntryEntity(TASKENTITY);
                SaveServiceHelper.update(tasks.toArray(new DynamicObject[0]));
            }
            // 输入框和下拉框来源不同设置
            if (!arg.getSourceMethod().equals("click")) {
                settingPreTaskFilter(arg);
                return;
            }
            showTaskF7(arg);
        } else if (StringUtils.equals("specialtype", propName)) {
            beforeSpecialTypeSelected(arg, project);
        } else if (StringUtils.equals("responsibledept", propName)) {
            DynamicObjectCollection orgEntryEntity = this.getModel().getEntryEntity(TASKENTITY);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TASKENTITY);
            DynamicObject taskRow = orgEntryEntity.get(entryCurrentRowIndex);
            // 限制责任主体为责任人所在组织
            DynamicObject responsibleperson = taskRow.getDynamicObject("responsibleperson");
            if (responsibleperson != null) {
                // The department lookup is limited to the departments of the responsible person;
                // with none chosen it is not limited.
                List<Long> deptList = UserServiceHelper
                        .getUserDepartment(Long.parseLong(responsibleperson.getPkValue().toString()), false);
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
            }
        } else if (StringUtils.equals("multicooperationdept", propName)) {
            DynamicObjectCollection orgEntryEntity = this.getModel().getEntryEntity(TASKENTITY);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TASKENTITY);
            DynamicObject taskRow = orgEntryEntity.get(entryCurrentRowIndex);
            DynamicObjectCollection cooperationpersons = taskRow
                    .getDynamicObjectCollection("multicooperationperson");
            if (cooperationpersons != null) {
                List<Long> deptList = new ArrayList<>();
                // The department lookup is limited to the departments of all cooperation persons
                // together; with one person it also becomes single-select.
                cooperationpersons.stream().forEach(o -> deptList.addAll(UserServiceHelper
                        .getUserDepartment(o.getLong("fbasedataid_id"), false)));
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
                if (cooperationpersons.size() == 1) {
                    param.setMultiSelect(false);
                }
            }
        }
    }

    private void showTaskF7(BeforeF7SelectEvent arg) {
        // The built-in lookup is cancelled and a single-select task list is opened instead; its
        // choice returns through closedCallBack under showTaskF7.
        arg.setCancel(true);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(
                MetaDataUtil.getEntityId(this.getAppId(), "task"), false, 2);
        this.settingPreTaskFilter(parameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "showTaskF7"));
        this.getView().showForm(parameter);
    }


    /**
     * 选择专项类型新增时对数据的处理。
     *
     * @param arg     事件参数
     * @param project 项目
     */
    protected void beforeSpecialTypeSelected(BeforeF7SelectEvent arg, Object project) {
        // Without a project no filter is added.
        if (project != null) {
            DynamicObject projectObj = (DynamicObject) project;
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            specialTypeKindFilter(projectObj, qFilters);
        }
    }

    /**
     * 设置专项类型过滤条件
     *
     * @param projectObj 项目对象
     * @param qFilters   过滤参数
     */
    protected void specialTypeKindFilter(DynamicObject projectObj, List<QFilter> qFilters) {
        // Only major-plan special types of the project's group are offered.
        Object projectKindId = projectObj.get("group_id");
        QFilter kindFilter = new QFilter("group", "=", projectKindId);
        QFilter specialFilter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
        qFilters.add(specialFilter);
        qFilters.add(kindFilter);
    }

    /**
     * 加载专业分录数据。
     *
     * @param projectPlanId 主项计划ID
     * @param specId        专业计划ID
     */
    private void loadSpecialEntryData(String projectPlanId, String specId) {
        // Clears the special tree, then, unless no type id is selected, loads the audited special
        // plans of this master plan and type, newest version first, and shows the tasks of the
        // first one as tree rows with id, pid (the task's parent or 0) and taskobj.
        this.getModel().deleteEntryData("spectaskentity");
        if (!"".equals(specId)) {
            QFilter proPlanFilter = new QFilter("masterplan", "=", Long.valueOf(projectPlanId));
            QFilter specTypeFilter = new QFilter("majortype", "=", Long.valueOf(specId));
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObject[] majorPlans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "specialplan"),
                    TASKENTITY, new QFilter[]{proPlanFilter, specTypeFilter, statusFilter}, "version desc");
            if (majorPlans.length > 0) {
                TreeEntryGrid specEntryCtrl = this.getControl("spectaskentity");
                specEntryCtrl.setCollapse(false);
                    DynamicObject majorPlan = majorPlans[0];
                    DynamicObjectCollection specialTaskEntries = majorPlan.getDynamicObjectCollection(TASKENTITY);
                    // A special plan without tasks returns here, before hideLevelNum runs.
                    if (specialTaskEntries == null || specialTaskEntries.isEmpty()) {
                        return;
                    }
                    DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(spectaskentity);
                    for (DynamicObject entry : specialTaskEntries) {
                        DynamicObject task = BusinessDataServiceHelper.loadSingle(entry.getPkValue(),
                                MetaDataUtil.getEntityId(getAppId(), "task"));
                        DynamicObject item = new DynamicObject(taskEntries.getDynamicObjectType());
                        item.set("id", task.getPkValue());
                        DynamicObject parent = task.getDynamicObject("parent");
                        item.set("pid", parent == null ? 0 : parent.getPkValue());
                        item.set("taskobj", task);
                        taskEntries.add(item);
                    }

                if (!taskEntries.isEmpty()) {
                    this.getModel().updateEntryCache(taskEntries);
                    this.getView().updateView("spectaskentity");
                }
            }
        }
        hideLevelNum();
    }

    /**
     * 检查任务责任人。
     *
     * @param operateKey 操作标识
     * @param rowIndex   行索引
     */
    protected void checkResponsiblePerson(String operateKey, int rowIndex) {
        // First has the helper compare the responsible person with the cooperation persons, then
        // fills departments: the responsible person's main org, or the cooperation persons'
        // departments through the helper.
        DynamicObject row = this.getModel().getEntryRowEntity(TASKENTITY, rowIndex);
        DynamicObject responsiblePerson = row.getDynamicObject("responsibleperson");
        DynamicObjectCollection cooperationPersons = row.getDynamicObjectCollection("multicooperationperson");
        MultiCooperationPersonUtils.hostAndCoMustBeDiffer(responsiblePerson, cooperationPersons);
        if (responsiblePerson != null && "responsibleperson".equalsIgnoreCase(operateKey)) {
            long orgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(responsiblePerson.getPkValue().toString()));
            this.getModel().setValue("responsibledept", orgId, rowIndex);
        } else if ("multicooperationperson".equalsIgnoreCase(operateKey)) {
            MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooperationPersons, this.getModel(), rowIndex);
        }
    }

    /**
     * 任务清单批量修改。
     *
     * @param grid tree分录控件
     */
    protected void batchModifyOperation(TreeEntryGrid grid) {
        // Requires at least one selected row and opens the batch modify dialog as a modal; its
        // result comes back through closedCallBack under batchmodify.
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中行。", "MasterPlanEditPlugin_5", "pccs-placs-formplugin"));
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "batchmodify"));
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setAppId(this.getAppId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "batchmodify"));
        this.getView().showForm(parameter);
    }

    /**
     * 根据前置任务及逻辑关系计算计划开始时间。
     *
     * @param rowIndex 行索引
     */
    protected void calculatePlanStartTimeByPreTaskAndLogical(int rowIndex) {
        // Sets this row's start or end from its predecessor: start-start and finish-start set the
        // start, start-finish and finish-finish set the end, each as the predecessor's date plus
        // the relative duration. Example start-start: predecessor starts on the 1st, relative
        // duration 3, no project, so the start becomes the 4th.
        IDataModel model = this.getModel();
        DynamicObject preTask = (DynamicObject) this.getModel().getValue("pretask", rowIndex);
        if (preTask == null) {
            return;
        }
        String logical = (String) model.getValue("logical", rowIndex);
        if (logical == null) {
            return;
        }

        DynamicObjectCollection tasks = this.getModel().getEntryEntity(TASKENTITY);

        // preTask 转动态对象结构
        for (int row = 0; row < tasks.size(); row++) {
            DynamicObject task = tasks.get(row);
            if (!task.getPkValue().equals(preTask.getPkValue())) {
                continue;
            }
            preTask = task;
            break;
        }

        DynamicObject project = (DynamicObject) model.getValue("project");
        BigDecimal relativeDuration = (BigDecimal) model.getValue("relativeduration", rowIndex);
        if (StringUtils.equals(LogicalEnum.START_START.getValue(), logical)) {

            // 任务开始时间=前置任务开始时间+任务相对工期
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if (preTaskPlanStartTime == null) {
                return;
            }
            if (project == null) {
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                // With a project the overridable getDateAfterAddRelativeDays is used, which passes
                // project and app id to TaskUtil.
                Date planStartTime = getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                model.setValue("planstarttime", planStartTime, rowIndex);
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_START.getValue(), logical)) {

            // 任务开始时间=前置任务完成时间+任务相对工期
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if (preTaskPlanEndTime == null) {
                return;
            }
            if (project == null) {
                Date planStartTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                model.setValue("planstarttime", planStartTime, rowIndex);
            } else {
                Date planStartTime = getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                model.setValue("planstarttime", planStartTime, rowIndex);
            }
        } else if (StringUtils.equals(LogicalEnum.START_FINISH.getValue(), logical)) {

            // 任务完成时间=前置任务开始时间+任务相对工期
            Date preTaskPlanStartTime = preTask.getDate("planstarttime");
            if (preTaskPlanStartTime == null) {
                return;
            }
            if (project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanStartTime, relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                Date planEndTime = getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanStartTime, relativeDuration.intValue(), getAppId());
                model.setValue("planendtime", planEndTime, rowIndex);
            }
        } else if (StringUtils.equals(LogicalEnum.FINISH_FINISH.getValue(), logical)) {

            // 任务完成时间=前置任务完成时间+任务相对工期
            Date preTaskPlanEndTime = preTask.getDate("planendtime");
            if (preTaskPlanEndTime == null) {
                return;
            }
            if (project == null) {
                Date planEndTime = DateUtil.getDateAfterAddDays(preTaskPlanEndTime, relativeDuration.intValue());
                model.setValue("planendtime", planEndTime, rowIndex);
            } else {
                // 获取任务所属项目对应的计算时间
                Date planEndTime = getDateAfterAddRelativeDays(project.getPkValue(), preTaskPlanEndTime, relativeDuration.intValue(), getAppId());
                model.setValue("planendtime", planEndTime, rowIndex);
            }
        }

    }

    /**
     * Hook around TaskUtil's relative day addition, used by
     * calculatePlanStartTimeByPreTaskAndLogical.
     */
    protected Date getDateAfterAddRelativeDays(Object projectId, Date preTaskPlanEndTime, Integer relativeDuration, String appId) {
        return TaskUtil.getDateAfterAddRelativeDays(projectId, preTaskPlanEndTime, relativeDuration.intValue(), appId);
    }

    /**
     * 设置前置任务选择的过滤条件
     *
     * @param arg 参数
     */
    protected void settingPreTaskFilter(BeforeF7SelectEvent arg) {
        // Builds the id filter for the typed lookup: named leaf rows other than the current one
        // that do not already have the current row as predecessor, minus every row downstream of
        // the current row, so a task cannot pick its own successor chain.
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(TASKENTITY);
        int selectIndex = this.getModel().getEntryCurrentRowIndex(TASKENTITY);
        DynamicObject selectEntry = this.getModel().getEntryRowEntity(TASKENTITY, selectIndex);

        Set<Object> taskIds = taskEntries.stream()
                .filter(entry -> !StringUtils.isEmpty(entry.getString("name")) && !entry.getPkValue().equals(selectEntry.getPkValue()) && entry.getBoolean("isleaf"))
                .filter(entry -> entry.getDynamicObject("pretask") == null || (
                        entry.getDynamicObject("pretask") != null && !entry.getDynamicObject("pretask")
                                .getPkValue().equals(selectEntry.getPkValue())))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // 移除关联的后续任务
        Set<Object> excludeTaskIds = new HashSet<>();
        this.getPreTaskLinkSet(taskEntries, selectEntry, excludeTaskIds);
        taskIds.removeAll(excludeTaskIds);
        QFilter filter = new QFilter("id", "in", taskIds);

        arg.getCustomQFilters().add(filter);
    }

    /**
     * 设置前置任务选择的过滤条件
     *
     * @param param 参数
     */
    protected void settingPreTaskFilter(ListShowParameter param) {
        // Same candidate rules as the typed lookup, plus both plan dates must be set; the filter
        // replaces the list's filter and rows are ordered by taskseq.
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(TASKENTITY);
        int selectIndex = this.getModel().getEntryCurrentRowIndex(TASKENTITY);
        DynamicObject selectEntry = this.getModel().getEntryRowEntity(TASKENTITY, selectIndex);

        Set<Object> taskIds = taskEntries.stream()
                .filter(entry -> !StringUtils.isEmpty(entry.getString("name")) && !entry.getPkValue().equals(selectEntry.getPkValue()) && entry.getBoolean("isleaf"))
                .filter(entry -> entry.getDate("planstarttime") != null && entry.getDate("planendtime") != null)
                .filter(entry -> entry.getDynamicObject("pretask") == null || (
                        entry.getDynamicObject("pretask") != null && !entry.getDynamicObject("pretask")
                                .getPkValue().equals(selectEntry.getPkValue())))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // 移除关联的后续任务
        Set<Object> excludeTaskIds = new HashSet<>();
        this.getPreTaskLinkSet(taskEntries, selectEntry, excludeTaskIds);
        taskIds.removeAll(excludeTaskIds);
        ListFilterParameter parameter = param.getListFilterParameter();
        QFilter filter = new QFilter("id", "in", taskIds);
        parameter.setFilter(filter);
        parameter.setOrderBy("taskseq");
    }

    /**
     * 获取以当前任务为起点的后续任务链集合（本任务 -> 后置任务 -> ...）
     *
     * @param taskEntries 任务分录
     * @param selectEntry 选中分录（当前任务）
     * @param taskSet     返回的关联任务集合
     */
    protected void getPreTaskLinkSet(DynamicObjectCollection taskEntries, DynamicObject selectEntry, Set<Object> taskSet) {
        // Adds every row reachable by following successor links from selectEntry, recursing per
        // row. Example: B has predecessor A and C has predecessor B; called for A it adds B and
        // then C.
        long count = taskEntries.stream().filter(
                entry -> entry.getDynamicObject("pretask") != null && entry.getDynamicObject("pretask")
                        .getPkValue().equals(selectEntry.getPkValue())).count();
        if (count == 0) {
            // 没有以当前任务为前置任务的任务，直接结束
            return;
        }
        // 依次查找以当前任务为前置任务的任务
        for (DynamicObject task : taskEntries) {
            if (selectEntry.getPkValue().equals(task.getPkValue())) {
                continue;
            }
            DynamicObject preTask = task.getDynamicObject("pretask");
            if (preTask == null || !selectEntry.getPkValue().equals(preTask.getPkValue())) {
                continue;
            }
            // 加入集合
            taskSet.add(task.getPkValue());
            // 递归加入该任务的后续任务
            getPreTaskLinkSet(taskEntries, task, taskSet);
        }
    }

    /**
     * 降级操作。
     *
     * @param selRows 行索引
     */
    protected void downgradeOperation(int[] selRows) {
        // Only the first selected row is checked for a predecessor; the helper moves the rows,
        // then the row's dates are rolled up into its new parent.
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。",
                    "MasterPlanEditPlugin_37", "pccs-placs-formplugin"));
            return;
        }
        int curIndex = selRows[0];
        DynamicObjectCollection entries = this.getModel().getEntryEntity(TASKENTITY);
        DynamicObject task = entries.get(curIndex);

        DynamicObject preTask = task.getDynamicObject("pretask");
        if (preTask != null) {
            throw new KDBizException(ResManager.loadKDString("选中任务存在前置任务，不能降级。",
                    "MasterPlanEditPlugin_38", "pccs-placs-formplugin"));
        }

        TreeEntryUtils.downgradeRow(this.getView(), this.getModel(), selRows,
                MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), this.getAppId());
        DynamicObject row = this.getModel().getEntryRowEntity(TASKENTITY, curIndex);
        if (row.getDate("planstarttime") != null) {
            this.settingParentPlanTime("planstarttime", curIndex);
        }
        if (row.getDate("planendtime") != null) {
            this.settingParentPlanTime("planendtime", curIndex);
        }
        if (row.getDate("aimfinishtime") != null) {
            this.settingParentPlanTime("aimfinishtime", curIndex);
        }
    }

    /**
     * 升级操作。
     *
     * @param selRows 行索引
     */
    protected void upgradeOperation(int[] selRows) {
        // The old parent is located before the row moves, since the upgrade changes the row's pid;
        // after the move that parent's dates are re-derived from its remaining children.
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。",
                    "MasterPlanEditPlugin_39", "pccs-placs-formplugin"));
            return;
        }
        // 存在前置任务时不能升级
        int curIndex = selRows[0];
        DynamicObjectCollection entries = this.getModel().getEntryEntity(TASKENTITY);
        DynamicObject task = entries.get(curIndex);
        DynamicObject preTask = task.getDynamicObject("pretask");
        if (preTask != null) {
            throw new KDBizException(ResManager.loadKDString("当前选中任务存在前置任务，无法升级。",
                    "MasterPlanEditPlugin_40", "pccs-placs-formplugin"));
        }
        String parentPk = task.getString("pid");
        // If the parent is not found above, parentIndex stays curIndex minus 1; for row 0 that is
        // -1, which settingTimeByChildren ignores.
        int parentIndex = curIndex - 1;
        for (int index = parentIndex; index >= 0; index--) {
            DynamicObject entry = entries.get(index);
            if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
                parentIndex = index;
                break;
            }
        }
        TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), selRows,
                MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), this.getAppId());
        this.settingTimeByChildren(parentIndex);
    }

    /**
     * 根据当前节点的下级节点进行开始、完成时间以及目标完成时间的设置
     *
     * @param rowIndex 行索引
     */
    private void settingTimeByChildren(int rowIndex) {
        // Sets a row's start to the earliest child start, its end to the latest child end and its
        // internal finish to the latest child value. Children without a value are skipped; a field
        // stays unchanged if no child has a value. Example: child starts on the 3rd and 1st give a
        // parent start of the 1st.
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity(TASKENTITY);
        DynamicObject row = this.getModel().getEntryRowEntity(TASKENTITY, rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
        // A row with pk 0 cannot be anyone's parent, so there is nothing to gather.
        if (id == 0) {
            return;
        }
        Date firstStartTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date planStartTime = entry.getDate("planstarttime");
                if (null == planStartTime) {
                    continue;
                }
                if (null == firstStartTime) {
                    firstStartTime = planStartTime;
                }
                firstStartTime = planStartTime.compareTo(firstStartTime) < 0 ? planStartTime : firstStartTime;
            }
        }
        if (null != firstStartTime) {
            this.getModel().setValue("planstarttime", firstStartTime, rowIndex);
        }
        Date lastEndTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date planEndTime = entry.getDate("planendtime");
                if (null == planEndTime) {
                    continue;
                }
                if (null == lastEndTime) {
                    lastEndTime = planEndTime;
                }
                lastEndTime = planEndTime.compareTo(lastEndTime) > 0 ? planEndTime : lastEndTime;

            }
        }
        if (null != lastEndTime) {
            this.getModel().setValue("planendtime", lastEndTime, rowIndex);
        }
        Date lastAimfinishtime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date planAimfinishTime = entry.getDate("aimfinishtime");
                if (null == planAimfinishTime) {
                    continue;
                }
                if (null == lastAimfinishtime) {
                    lastAimfinishtime = planAimfinishTime;
                }
                lastAimfinishtime = planAimfinishTime.compareTo(lastAimfinishtime) > 0 ? planAimfinishTime : lastAimfinishtime;

            }
        }
        if (null != lastAimfinishtime) {
            this.getModel().setValue("aimfinishtime", lastAimfinishtime, rowIndex);
        }
    }

    /**
     * 新增及插入行后设置树形结构级次、是否叶子节点以及前置任务
     */
    protected void settingTreeStructureAfterNew() {
        // Uses the first selected row as the new one. A root row becomes level 1 and a leaf. Under
        // a parent, the parent loses its predecessor and link and becomes a non-leaf, and the new
        // row gets the parent's level plus one and becomes a leaf. Example: parent at level 2
        // gives a new row at level 3.
        TreeEntryGrid grid = this.getControl(TASKENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        int index = selectRows[0];
        DynamicObject entry = this.getModel().getEntryRowEntity(TASKENTITY, index);
        long pid = entry.getLong("pid");
        int rows = this.getModel().getEntryRowCount(TASKENTITY);
        if (pid == 0L) {
            this.getModel().setValue(LEVEL, 1, index);
            this.getModel().setValue("isleaf", DefaultEnum.YES.getValue(), index);
        } else {
            for (int i = 0; i < rows; i++) {
                DynamicObject row = this.getModel().getEntryRowEntity(TASKENTITY, i);
                if (pid == Long.parseLong(row.getPkValue().toString())) {
                    this.getModel().setValue("pretask", null, i);
                    this.getModel().setValue("logical", null, i);
                    this.getModel().setValue("isleaf", DefaultEnum.NO.getValue(), i);
                    this.getModel().setValue(LEVEL, row.getInt(LEVEL) + 1, index);
                    this.getModel().setValue("isleaf", DefaultEnum.YES.getValue(), index);
                }
            }
        }
    }

    /**
     * 设置上一级任务的计划时间。
     *
     * @param changeField 当前更改的字段
     * @param rowIndex    行索引
     */
    protected void settingParentPlanTime(String changeField, int rowIndex) {
        // Finds the parent row by scanning for its primary key and sets the parent's field from
        // all siblings of the changed row (same pid, itself included): earliest start, latest end
        // or latest internal finish. Roots and empty values are skipped. Example: sibling ends on
        // the 5th, 7th and 9th give a parent end of the 9th.
        DynamicObjectCollection entries = this.getModel().getEntryEntity(TASKENTITY);
        if ("planstarttime".equalsIgnoreCase(changeField)) {
            Object planStartTime = this.getModel().getValue("planstarttime", rowIndex);
            DynamicObject currentTask = this.getModel().getEntryRowEntity(TASKENTITY, rowIndex);
            long pid = currentTask.getLong("pid");
            if (pid == 0 || planStartTime == null) {
                return;
            }

            // rowSeq counts the loop position so the parent row index can be passed to setValue.
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, currentTask);
                    this.getModel().setValue("planstarttime", firstPlanStartTime, rowSeq);
                    return;
                }
                rowSeq++;
            }

        } else if ("planendtime".equalsIgnoreCase(changeField)) {
            Object planEndTime = this.getModel().getValue("planendtime", rowIndex);
            DynamicObject row = this.getModel().getEntryRowEntity(TASKENTITY, rowIndex);
            long pid = row.getLong("pid");
            if (pid == 0 || planEndTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
                    this.getModel().setValue("planendtime", lastPlanEndTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        } else if ("aimfinishtime".equalsIgnoreCase(changeField)) {
            Object planAimTime = this.getModel().getValue("aimfinishtime", rowIndex);
            DynamicObject row = this.getModel().getEntryRowEntity(TASKENTITY, rowIndex);
            long pid = row.getLong("pid");
            if (pid == 0 || planAimTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    Date parentPlanAimTime = getAimFinishTimeBySameLevelTask(entries, row);
                    this.getModel().setValue("aimfinishtime", parentPlanAimTime, rowSeq);
                    return;
                }
                rowSeq++;
            }
        }
    }

    /**
     * 根据同级设置上级任务的计划开始时间。
     *
     * @param entries     任务
     * @param currentTask 当前任务的动态对象
     * @return 开始时间
     */
    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Starts from the current row's start, which the caller has checked is set, and keeps the
        // earliest non-null start among rows with the same pid.
        Date firstStartTime = currentTask.getDate("planstarttime");
        Date planStartTime;
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                planStartTime = entries.get(i).getDate("planstarttime");
                if (planStartTime != null && planStartTime.compareTo(firstStartTime) < 0) {
                    firstStartTime = planStartTime;
                }
            }
        }
        return firstStartTime;
    }

    /**
     * 根据同级设置上级任务的计划完成时间。
     *
     * @param entries     任务
     * @param currentTask 当前任务的动态对象
     * @return 完成时间
     */
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Starts from the current row's end and keeps the latest non-null end among rows with the
        // same pid.
        Date lastEndTime = currentTask.getDate("planendtime");
        Date planEndTime;
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                planEndTime = entries.get(i).getDate("planendtime");
                if (planEndTime != null && planEndTime.compareTo(lastEndTime) > 0) {
                    lastEndTime = planEndTime;
                }
            }
        }
        return lastEndTime;
    }

    /**
     * 根据同级设置目标完成时间
     *
     * @param entries     任务分录
     * @param currentTask 当前任务的动态对象
     * @return 目标完成时间
     */
    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        // Starts from the current row's internal finish and keeps the latest non-null value among
        // rows with the same pid.
        Date lastAimFinishTime = currentTask.getDate("aimfinishtime");
        Date aimFinishTime;
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                aimFinishTime = entries.get(i).getDate("aimfinishtime");
                if (aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0) {
                    lastAimFinishTime = aimFinishTime;
                }
            }
        }
        return lastAimFinishTime;
    }

    /**
     * 设置分录颜色字体。
     *
     * @param entryEntity 分录标识
     * @param fieldName   字段
     * @param curIndex    行索引
     */
    protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
        // Colors one cell by the sign of its number: positive, negative and zero each get a
        // different foreground color.
        BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue(fieldName, curIndex);
        EntryGrid grid = this.getView().getControl(entryEntity);
        List<CellStyle> statusStyles = new ArrayList<>();
        CellStyle statusStyle = new CellStyle();
        statusStyle.setRow(curIndex);
        statusStyle.setFieldKey(fieldName);
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            statusStyle.setForeColor("#FF0000");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            statusStyle.setForeColor("#00DD2C");
        } else {
            statusStyle.setForeColor("#666");
        }
        statusStyles.add(statusStyle);
        grid.setCellStyle(statusStyles);
    }

    /**
     * 根据绝对工期计算开始时间。
     *
     * @param rowIndex 行索引
     */
    protected void calculatePlanStartTimeByAbusoluteDuration(int rowIndex) {

        // A project is required because the date is computed through the project calendar; without
        // one this throws.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择项目。", "MasterPlanEditPlugin_1",
                    "pccs-placs-formplugin"));

        }
        Date planEndTime = (Date) this.getModel().getValue("planendtime", rowIndex);
        if (planEndTime == null) {
            return;
        }

        // 设置开始时间
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("absoluteduration", rowIndex);
        // A zero duration leaves the start unchanged. Otherwise the start is the end moved back by
        // the full duration, e.g. duration 5 passes -5 to getDateAfterAddDays.
        if (absoluteDuration.compareTo(BigDecimal.ZERO) != 0) {
            Date newPlanStartTime = getDateAfterAddDays(project.getPkValue(), planEndTime, absoluteDuration.intValue() * (-1),
                    getAppId());
            this.getModel().setValue("planstarttime", newPlanStartTime, rowIndex);
        }
    }

    /**
     * 根据绝对工期计算完成时间。
     *
     * @param rowIndex 行索引
     */
    protected void calculatePlanEndTimeByAbusoluteDuration(int rowIndex) {
        // Sets end = start + (duration - 1) through the project calendar, so a duration of 1 ends
        // on the start day and a duration of 5 adds 4. A zero duration leaves the end unchanged; a
        // missing project throws.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择项目。", "MasterPlanEditPlugin_1",
                    "pccs-placs-formplugin"));
        }
        Date planStartTime = (Date) this.getModel().getValue("planstarttime", rowIndex);
        if (planStartTime == null) {
            return;
        }

        // 设置完成时间
        BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("absoluteduration", rowIndex);
        if (absoluteDuration.compareTo(BigDecimal.ZERO) != 0) {
            Date newPlanEndTime = getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1,
                    getAppId());
            this.getModel().setValue("planendtime", newPlanEndTime, rowIndex);
        }
    }

    /**
     * Hook around TaskUtil's calendar-based day addition, used by both duration calculations.
     */
    protected Date getDateAfterAddDays(Object projectId, Date planStartTime, Integer relativeDuration, String appId) {
        return TaskUtil.getDateAfterAddDays(projectId, planStartTime, relativeDuration, appId);
    }

    /**
     * 根据计划开始时间和完成时间计算绝对工期。
     *
     * @param rowIndex 当前操作行号
     */
    protected void calculateAbusoluteDuration(int rowIndex) {
        // Writes the calendar day count between start and end into absoluteduration; a result of 0
        // is still written and an error names the 1-based row and both dates in the user's date
        // format.
        Date planStartTime = (Date) this.getModel().getValue("planstarttime", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("planendtime", rowIndex);
        if (planStartTime == null || planEndTime == null) {
            return;
        }
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择项目。", "MasterPlanEditPlugin_1",
                    "pccs-placs-formplugin"));
        }
        BigDecimal newAbsoluteDuration = getDaysBetweenTwoDate(project.getPkValue(), planStartTime, planEndTime, getAppId());
        this.getModel().setValue("absoluteduration", newAbsoluteDuration, rowIndex);
        if (newAbsoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
            String dateFormat = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId()).getDateFormat()
                    .getDateFormat();
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

            String msg = String
                    .format(ResManager.loadKDStringExt(
                            "第%1$s行，在获取时间%2$s与%3$s之间的相差天数时，发现两日期之间没有工作日，请重新选择。",
                            "MasterPlanEditPlugin_32", "pccs-placs-formplugin"), rowIndex + 1, sdf.format(planStartTime), sdf.format(planEndTime));
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * 计算完成时间偏差。
     *
     * @param curIndex 行索引
     */
    protected void calculateCompleteTimeDeviation(int curIndex) {
        // Sets the deviation to the day count from plan end to internal finish minus 1, then
        // colors the cell; if the project calendar helper throws, its message is shown and the
        // plain date difference is used. With either date missing the deviation is cleared.
        Date aimFinishTime = (Date) this.getModel().getValue("aimfinishtime", curIndex);
        Date planEndTime = (Date) this.getModel().getValue("planendtime", curIndex);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (aimFinishTime != null && planEndTime != null) {
            BigDecimal days;
            if (project != null) {
                try {
                    days = getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime, getAppId());
                } catch (KDBizException e) {
                    getView().showMessage(e.getMessage());
                    days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
                }
            } else {
                days = new BigDecimal(DateUtil.getDaysBetweenTwoDate(planEndTime, aimFinishTime));
            }
            days = days.subtract(BigDecimal.ONE);
            this.getModel().setValue("comptimedeviation", days, curIndex);
            settingEntryFieldTextColor("taskentity", "comptimedeviation", curIndex);
        } else {
            this.getModel().setValue("comptimedeviation", null, curIndex);
        }
    }

    /**
     * Hook around TaskUtil's calendar-based day count.
     */
    protected BigDecimal getDaysBetweenTwoDate(Object projectId, Date planStartTime, Date planEndTime, String appId) {
        return TaskUtil.getDaysBetweenTwoDate(projectId, planStartTime, planEndTime, appId);
    }

    /**
     * 展示项目列表。
     */
    protected void showProjectList() {
        // Opens the project list single-select with the same filter as the lookup; the choice
        // returns under switchProjectCallBack.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(getProjectFormId(), false);
        CloseCallBack closeCallBack = new CloseCallBack(this, "switchProjectCallBack");
        showListForm.setCloseCallBack(closeCallBack);
        showListForm.setListFilterParameter(this.setProjectListFilter());
        this.getView().showForm(showListForm);
    }

    /**
     * 设置项目的过滤条件。
     *
     * @return 过滤条件
     */
    protected ListFilterParameter setProjectListFilter() {
        // 设置计划类型为主项的，过滤本项目范围
        QFilter planType = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());
        DynamicObject majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[]{planType});
        QFilter majorTypeFilter = null;
        if (majorType != null) {
            majorTypeFilter = new QFilter("majortype", "=", majorType.getPkValue());
        } else {
            logger.error("未查询到相关的主项计划类型，可能导致相关查询过滤数据不准确，请排查。原因：可能是因为项目云公共服务云下计划管理的专业类型预置数据，未在继承方的数据表中存在。");
        }

        QFilter projectFilter = new QFilter("project", "!=", 0L);
        DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), "id,project",
                new QFilter[]{majorTypeFilter, projectFilter});
        List<Object> ids = Arrays.stream(plans)
                .filter(entry -> entry.getDynamicObject("project") != null)
                .map(entry -> entry.getDynamicObject("project").getPkValue()).collect(Collectors.toList());

        // The leaf flag is compared as the first character of DefaultEnum.YES's value.
        QFilter isLeafFilter = new QFilter("isleaf", "=", DefaultEnum.YES.getValue().charAt(0));
        DynamicObject[] projects = getAllProjects(isLeafFilter);
        List<Object> includeProjectIds = Arrays.stream(projects).map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

        includeProjectIds.removeAll(ids);
        ListFilterParameter filterParameter = new ListFilterParameter();
        QFilter filter = new QFilter("id", "in", includeProjectIds);
        filterParameter.setFilter(filter);
        return filterParameter;
    }

    /**
     * 获取所有的项目。
     *
     * @param isLeafFilter 是否为叶子节点的过滤
     * @return 项目对象集合
     */
    protected DynamicObject[] getAllProjects(QFilter isLeafFilter) {
        // Loads every project matching the filter with the fixed entity id bd_project.
        return BusinessDataServiceHelper.load("bd_project", "", new QFilter[]{isLeafFilter});
    }

    /**
     * 检查时间输入值。
     *
     * @param changeField 当前输入改变栏位
     * @param rowIndex    行索引
     */
    protected void checkInputTime(String changeField, int rowIndex) {
        // Checks only the rule for the changed field and throws KDBizException on failure, which
        // propertyChanged catches to restore the old value. Start must not be after end, end not
        // before start, and internal finish not before start; an empty changed field passes.
        Date planStartTime = (Date) this.getModel().getValue("planstarttime", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("planendtime", rowIndex);
        Date aimEndTime = (Date) this.getModel().getValue("aimfinishtime", rowIndex);
        if ("planstarttime".equals(changeField)) {
            if (planStartTime == null) {
                return;
            }
            if (planEndTime != null && planStartTime.after(planEndTime)) {
                throw new KDBizException(ResManager.loadKDString("开始时间不能晚于完成时间。",
                        "MasterPlanEditPlugin_11", "pccs-placs-formplugin"));
            }
        } else if ("planendtime".equals(changeField)) {
            if (planEndTime == null) {
                return;
            }
            if (planStartTime != null && planStartTime.after(planEndTime)) {
                throw new KDBizException(ResManager.loadKDString("完成时间不能早于开始时间。",
                        "MasterPlanEditPlugin_12", "pccs-placs-formplugin"));
            }
        } else if ("aimfinishtime".equals(changeField)) {
            if (aimEndTime == null) {
                return;
            }
            if (planStartTime != null && planStartTime.after(aimEndTime)) {
                throw new KDBizException(ResManager.loadKDString("内控完成时间不能早于开始时间。",
                        "MasterPlanEditPlugin_13", "pccs-placs-formplugin"));
            }
        }
    }

    /**
     * 删除前置任务关系。
     *
     * @param deleteTasks 被删任务
     */
    protected void deletePreTask(Set<String> deleteTasks) {
        // Clears predecessor and link type on every row whose predecessor's key is in deleteTasks,
        // writing straight to the entry objects rather than through the model.
        DynamicObjectCollection taskEntity = this.getModel().getEntryEntity(TASKENTITY);
        for (DynamicObject task : taskEntity) {
            DynamicObject preTask = task.getDynamicObject("pretask");
            if (null == preTask) {
                continue;
            }
            String pretaskPk = preTask.getPkValue().toString();

            if (deleteTasks.contains(pretaskPk)) {
                task.set("pretask", null);
                task.set("logical", null);
            }

        }
    }

    /**
     * 删除操作前校验数据是否允许删除
     *
     * @param args       参数
     */
    protected void deleteTaskEntry(BeforeDoOperationEventArgs args) {
        // Runs before the platform delete and always cancels it: a row at 100 percent completion
        // stops the delete, otherwise a confirm is shown whose Yes deletes in confirmCallBack. The
        // wording warns about children when any selected row is not a leaf.
        TreeEntryGrid ctr = this.getControl(TASKENTITY);
        int[] selRows = ctr.getSelectRows();
        if (null != selRows && selRows.length > 0) {
            boolean hasSub = false;
            for (int selRow : selRows) {
                // 任务完成度为100%时，不可删除
                BigDecimal percent = (BigDecimal) getModel().getValue("percent", selRow);
                if (percent.compareTo(new BigDecimal(100)) == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("任务完成度为100%时，不可删除。", "MasterPlanEditPlugin_42", "pccs-placs-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 删除前的校验
                boolean isLeaf = (boolean) getModel().getValue("isleaf", selRow);
                if (!isLeaf) {
                    hasSub = true;
                }
            }
            if (!hasSub) {
                this.getView().showConfirm(ResManager.loadKDString("确认删除？",
                                "MasterPlanEditPlugin_15", "pccs-placs-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
                args.setCancel(true);
            } else {
                this.getView().showConfirm(ResManager.loadKDString("删除该任务的同时将删除子任务，是否继续？",
                                "MasterPlanEditPlugin_43", "pccs-placs-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
                args.setCancel(true);
            }
        } else {
            this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。",
                    "MasterPlanEditPlugin_41", "pccs-placs-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 删除任务时的特殊要求验证
     *
     * @param selectRowsIndex 选择行索引
     */
    protected void deleteTaskCheck(int[] selectRowsIndex) {
        // For each row with a previous-change task, collects all tasks sharing that task's source
        // task and throws if any task names one of them as relationtask.
        for (int selectRowIndex : selectRowsIndex) {
            DynamicObject entry = this.getModel().getEntryRowEntity(TASKENTITY, selectRowIndex);
            // 任务在别的计划中被引用的情况下不能删除，判断依据是同来源任务是否被其他任务的关联任务字段引用
            DynamicObject prechangetask = entry.getDynamicObject("prechangetask");
            if (prechangetask != null) {
                Set<Object> relationIds = this.getSameSourceTaskIds(prechangetask.getPkValue());
                QFilter[] qFilters = new QFilter[]{
                        new QFilter("relationtask", "in", relationIds)
                };

                DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", qFilters);
                if (tasks != null && tasks.length != 0) {
                    throw new KDBizException(ResManager.loadKDString("该任务已被其他计划引用，无法删除。", "MasterPlanEditPlugin_44", "pccs-placs-formplugin"));
                }
            }
        }
    }

    /**
     * 获取同来源任务
     *
     * @param pkValue 上期变更任务
     * @return 任务集合
     */
    private Set<Object> getSameSourceTaskIds(Object pkValue) {
        // Returns the ids of all tasks whose source task equals that of the given task; the set is
        // empty when the task has no source task.
        Set<Object> idSet = new HashSet<>();
        DynamicObject preChangeTask = BusinessDataServiceHelper.loadSingle(pkValue, MetaDataUtil.getEntityId(this.getAppId(), "task"));
        DynamicObject sourceTask = preChangeTask.getDynamicObject("sourcetask");
        if (sourceTask != null) {
            QFilter filter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            DynamicObject[] relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id", new QFilter[]{filter});
            for (DynamicObject task : relationTasks) {
                idSet.add(task.getPkValue());
            }
        }
        return idSet;
    }

    /**
     * 删除后重新构建树结构，设置是否叶子节点。
     */
    protected void rebuildTreeStructure() {
        // Marks a row as a non-leaf when some row's pid equals its key, otherwise as a leaf with
        // isGroupNode false.
        DynamicObjectCollection entries = this.getModel().getEntryEntity(TASKENTITY);
        if (entries.isEmpty()) {
            return;
        }
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid != null) {
                pidSet.add(pid);
            }
        }
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            if (pidSet.contains(id)) {
                entry.set("isleaf", false);
            } else {
                entry.set("isleaf", true);
                entry.set("isGroupNode", false);
            }
        }
    }

    /**
     * 创建计划名称。
     *
     * @param project 项目
     * @param version 版本号
     * @return 计划名称
     */
    protected String createPlanName(DynamicObject project, BigDecimal version) {
        // Builds the name from the project name, today's date as yyyyMMdd and the version with one
        // decimal, e.g. version 2 shows as 2.0. A name longer than the billname field's maximum is
        // cut to that length and the user is told.
        String name = project.getString("name");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        String billName = String.format(
                ResManager.loadKDString("%1$s（%2$s）主项计划%3$s", "MasterPlanEditPlugin_30", "pccs-placs-formplugin"), name, formatDate,
                version.setScale(1, RoundingMode.HALF_UP));

        // 获取计划名称字段的最大长度
        IDataEntityProperty billNameProperty = this.getView().getModel().getDataEntityType().findProperty("billname");
        int limitLength = ((TextProp) billNameProperty).getMaxLenth();
        if (billName.length() > limitLength) {
            billName = billName.substring(0, limitLength);
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("计划名称超出了最大长度%s，已自动截取。",
                            "MasterPlanEditPlugin_19", "pccs-placs-formplugin"), limitLength));
        }
        return billName;
    }

    /**
     * 切换项目。
     *
     * @param projectPk 项目
     */
    protected void switchProject(Object projectPk) {
        // Sets the project, empties the task entry and renames the bill; if the project has no
        // work calendar setting, a tip says the default calendar is used.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectPk, getProjectFormId());
        if (project == null) {
            return;
        }
        this.getModel().setValue("project", project);
        getModel().deleteEntryData(TASKENTITY);

        BigDecimal version = (BigDecimal) getModel().getValue("version");
        getModel().setValue("billname", this.createPlanName(project, version));
        QFilter projectFilter = new QFilter("project", "=", projectPk);
        DynamicObject[] calendarArr = BusinessDataServiceHelper
                .load(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"), "version", new QFilter[]{projectFilter});
        if (calendarArr.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("项目未设置日历，将使用默认日历。",
                    "MasterPlanEditPlugin_45", "pccs-placs-formplugin"));
        }
    }

    /**
     * 设置调整信息分录、专项分录页签的显示。
     */
    protected void setShowTab() {
        // 调整信息
        Object preChangePlan = this.getModel().getValue("prechangeplan");
        // The adjustment tab is shown only when there is a previous-change plan and the status is
        // not "C"; the special tab only when the status is "C" and some special plan refers to
        // this plan.
        String status = this.getModel().getDataEntity().getString("billstatus");
        if (preChangePlan != null && !"C".equals(status)) {
            this.getView().setVisible(Boolean.TRUE, "adjusttab");
        } else {
            this.getView().setVisible(Boolean.FALSE, "adjusttab");
        }
        // 专项分录
        Object proPlanId = this.getModel().getDataEntity().getPkValue();
        QFilter proPlanFilter = new QFilter("masterplan", "=", proPlanId);
        if (!QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "specialplan"), proPlanFilter.toArray()) || !"C".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, "spectab");
        } else {
            this.getView().setVisible(Boolean.TRUE, "spectab");
        }
    }

    /**
     * 设置专项分录的下拉框。
     */
    protected void setSpecTypeCombo() {
        // Fills the special type combo from the tasks' special types, one item per distinct name,
        // and selects the first item when there is one.
        List<ComboItem> comboList = new ArrayList<>(16);
        List<String> specNameList = new ArrayList<>(16);
        int rowCount = this.getModel().getEntryRowCount(TASKENTITY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject specObj = (DynamicObject) this.getModel().getValue("specialtype", i);
            if (specObj != null) {
                String specId = specObj.getString("id");
                String specName = specObj.getString("name");
                if (!specNameList.contains(specName)) {
                    specNameList.add(specName);
                    comboList.add(new ComboItem(new LocaleString(specName), specId));
                }
            }
        }

        ComboEdit specCombo = this.getControl("spectypecombo");
        specCombo.setComboItems(comboList);
        if (comboList.size() > 0) {
            ComboItem comboItem = comboList.get(0);
            this.getModel().setValue("spectypecombo", comboItem.getValue());
        }
    }

    /**
     * 设置完成日期和开始日期的范围。
     */
    protected void setDateEditRange() {
        // With a project set, limits the three date pickers to the project's first and last day
        // from TaskUtil; without one the pickers keep their limits.
        DateEdit planStartTime = this.getControl("planstarttime");
        DateEdit planEndTime = this.getControl("planendtime");
        DateEdit aimFinishTime = this.getControl("aimfinishtime");
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        if (project != null) {
            Object projecId = project.getPkValue();
            Date firstDay = TaskUtil.getFirstDayByProject(projecId, getAppId()).getTime();
            Date endDay = TaskUtil.getEndDayByProject(projecId, getAppId()).getTime();
            planStartTime.setMinDate(firstDay);
            planStartTime.setMaxDate(endDay);
            planEndTime.setMinDate(firstDay);
            planEndTime.setMaxDate(endDay);
            aimFinishTime.setMinDate(firstDay);
            aimFinishTime.setMaxDate(endDay);
        }
    }

    /**
     * 向上查找父行索引。
     *
     * @param row 当前操作行号
     * @return 父行号
     */
    protected int getParentRowIndex(int row) {
        // Scans upward for the row whose id equals the row's parent key. Returns 0 when there is
        // no parent or it is not found, which cannot be told apart from row 0.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("pid", row);
        if (parent != null) {
            Object parentId = parent.getPkValue();
            // 向上循环查找
            for (int i = row - 1; i >= 0; i--) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(TASKENTITY, i);
                Object taskId = rowEntity.get("id");
                if (taskId != null && parentId.toString().equals(taskId.toString())) {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * 向上查找兄弟行索引。
     *
     * @param row 当前操作行号
     * @return 兄弟行号
     */
    protected int getOlderBrotherIndex(int row) {
        // Returns the nearest earlier row with the same parent, or with no parent for a root row;
        // 0 when none is found.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("pid", row);
        if (parent != null) {
            Object parentId = parent.getPkValue();
            // 向上循环查找
            for (int i = row - 1; i >= 0; i--) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(TASKENTITY, i);
                DynamicObject rowParent = (DynamicObject) rowEntity.get("pid");
                if (rowParent != null && parentId.equals(rowParent.getPkValue())) {
                    return i;
                }
            }
            return 0;
        }

        // 没有父行
        for (int i = row - 1; i >= 0; i--) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(TASKENTITY, i);
            DynamicObject rowParent = (DynamicObject) rowEntity.get("pid");
            if (rowParent == null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 向下查找兄弟行索引。
     *
     * @param row 当前操作行号
     * @return 下一兄弟节点的索引行号
     */
    protected int getYoungerBrotherIndex(int row) {
        // Finds the first and second later siblings. With both, nextCount is their distance; with
        // one, it is rowCount minus the first one's index. The result is row + nextCount. Example:
        // 6 rows, roots at 0, 2 and 4, row 0 gives nextIndex 2, then 4, so 0 + 2 = 2.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("pid", row);
        int rowCount = this.getModel().getEntryRowCount(TASKENTITY);
        if (parent != null) {
            Object parentId = parent.getPkValue();
            int nextIndex = 0;
            int nextCount = 0;
            // 向下循环查找
            for (int i = row + 1; i < rowCount; i++) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(TASKENTITY, i);
                DynamicObject rowParent = (DynamicObject) rowEntity.get("pid");
                if (rowParent != null && parentId.equals(rowParent.getPkValue())) {
                    if (nextIndex == 0) {
                        nextIndex = i;
                    } else {
                        nextCount = i - nextIndex;
                        break;
                    }
                }
            }
            if (nextCount == 0) {
                nextCount = rowCount - nextIndex;
            }
            return row + nextCount;
        }

        // 没有父行
        int nextIndex = 0;
        int nextCount = 0;
        for (int i = row + 1; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(TASKENTITY, i);
            DynamicObject rowParent = (DynamicObject) rowEntity.get("pid");
            if (rowParent == null) {
                if (nextIndex == 0) {
                    nextIndex = i;
                } else {
                    nextCount = i - nextIndex;
                    break;
                }
            }
        }
        if (nextCount == 0) {
            nextCount = rowCount - nextIndex;
        }
        return row + nextCount;
    }

    /**
     * 查看任务详情操作逻辑。
     *
     * @param grid 任务树分录控件
     */
    protected void viewTaskDetailOperation(TreeEntryGrid grid) {
        // Needs exactly one selected row, then opens its report view in a new tab if the task
        // exists there.
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。",
                    "MasterPlanEditPlugin_46", "pccs-placs-formplugin"));
            return;
        }
        if (selRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。",
                    "MasterPlanEditPlugin_47", "pccs-placs-formplugin"));
            return;
        }
        int rowIndex = selRows[0];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASKENTITY);
        DynamicObject task = entryEntity.get(rowIndex);
        Map<String, Object> paramMap = new HashMap<>(16);
        if (task != null) {
            // 查询该任务是否在重点任务台账汇报中存在
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
            if (!exists) {
                getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "MasterPlanEditPlugin_34", "pccs-placs-formplugin"));
                return;
            }
            paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            paramMap.put("pkId", task.getPkValue().toString());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 导入任务数据
     */
    protected void importTaskOperation() {
        // Opens the import dialog as a modal; its result is handled in closedCallBack under the
        // dialog's entity id.
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        // 设置表单标识
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(
                new CloseCallBack(this, MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog")));
        // 导入按钮触发弹出弹出框，设置属性后弹出
        this.getView().showForm(importExcelFormParameter);
    }

    /**
     * 加载任务信息。
     */
    protected void loadTask() {
        // Loads each task by its id and copies it into the row through PlanEntryUtil, then
        // recolors the deviation column.
        int rowCount = this.getModel().getEntryRowCount(TASKENTITY);
        for (int i = 0; i < rowCount; i++) {
            String taskId = (String) this.getModel().getValue("id", i);
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId,
                    MetaDataUtil.getEntityId(this.getAppId(), "task"));
            PlanEntryUtil.setRowTaskObj(this.getView(), this.getModel(), task, i);
        }
        PlanEntryUtil.updateTaskEntryComTimeDeviationColor(this.getView(), this.getModel());
    }

    /**
     * 打开任务界面
     *
     * @param customMap 自定义参数
     * @param pkId      任务内码ID
     */
    protected void openTaskPage(Map<Object, Object> customMap, String pkId) {
        // With a pk the task opens for edit; without one, the plan id and project id are put into
        // customMap, which is the caller's map. Its close returns under task to CallBackStrategy.
        Map<String, Object> map = new HashMap<>(16);
        map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "task"));
        map.put("customParams", customMap);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        if (pkId != null) {
            ((BillShowParameter) parameter).setPkId(pkId);
        } else {
            customMap.put("masterplanid", this.getModel().getDataEntity().getPkValue());
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project != null) {
                customMap.put("projectid", project.getString("id"));
            }
        }
        parameter.setAppId(this.getAppId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(this, "task"));
        this.getView().showForm(parameter);
    }

    /**
     * 行锁定设置的扩展点，当前仅读取上期变更计划。
     */
    protected void setAllParentRowLocked() {
        // Only reads prechangeplan; subclasses can override it to lock rows.
        this.getModel().getValue("prechangeplan");
    }

    /**
     * 设置调整信息分录的锁定样式。
     */
    protected void setAdjustLocked() {
        // Disables the rowNames fields on rows whose task is completed on time or overdue, loading
        // each task's completion status.
        int rowCount = this.getModel().getEntryRowCount(TASKENTITY);
        for (int i = 0; i < rowCount; i++) {
            String taskId = (String) this.getModel().getValue("id", i);
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId,
                    MetaDataUtil.getEntityId(this.getAppId(), "task"), "completionstatus,prechangetask");
            if (CompletionStatusEnum.ONTIMECOMPLETE.getValue().equals(task.get("completionstatus")) || CompletionStatusEnum.OVERDUECOMPLETE.getValue().equals(task.get("completionstatus"))) {
                this.getView().setEnable(Boolean.FALSE, i, this.rowNames);
            }
        }
    }

    /**
     * 判断当前项目类型分类是否存在专业类型。
     *
     * @param projectId 项目ID
     */
    protected void isNoExistMajorType(String projectId) {
        // Hides specialtype when the project has no group or its group has no enabled major type,
        // otherwise shows it.
        DynamicObject project = BusinessDataServiceHelper
                .loadSingle(projectId, getProjectFormId(), "group");
        DynamicObject projectKind = this.getProjectKind(project);
        if (projectKind == null) {
            this.getView().setVisible(Boolean.FALSE, "specialtype");
        } else {
            String kindId = projectKind.getString("id");
            QFilter groupFilter = new QFilter("group", "=", kindId);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            DynamicObject[] majorTypes = BusinessDataServiceHelper
                    .load(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id", new QFilter[]{groupFilter, enableFilter});
            if (majorTypes.length == 0) {
                this.getView().setVisible(Boolean.FALSE, "specialtype");
            } else {
                this.getView().setVisible(Boolean.TRUE, "specialtype");
            }
        }
    }

    /**
     * 获取项目类型分类。
     *
     * @param project 项目对象
     * @return 项目类型分类
     */
    protected DynamicObject getProjectKind(DynamicObject project) {
        // The project's group serves as its kind.
        return project.getDynamicObject("group");
    }

    /**
     * 查询当前项目最新日历
     *
     * @param projectId 项目ID
     * @return 最新日历实体
     */
    protected DynamicObject[] getProCal(Object projectId) {
        // Returns the project's calendar settings newest first, or the default-version settings
        // when the project has none.
        QFilter projectFilter = new QFilter("project", "=", projectId);
        DynamicObject[] projectCalendarArr = BusinessDataServiceHelper.load(this.getAppId() + "_projworkcalendarset",
                "id,project,modifytime,version", new QFilter[]{projectFilter}, "modifytime desc");
        if (projectCalendarArr.length == 0) {
            QFilter defaultVersionFilter = new QFilter("version", "=", "default");
            DynamicObject[] defCalendarArr = BusinessDataServiceHelper.load(this.getAppId() + "_projworkcalendarset",
                    "id,project,modifytime,version", new QFilter[]{defaultVersionFilter}, "modifytime desc");
            return defCalendarArr;
        }
        return projectCalendarArr;
    }

    /**
     * 日历是否在计划审核后被修改
     *
     * @param projectId 项目ID
     * @param prePlanId 计划ID
     * @return 日历修改时间晚于计划审核时间
     */
    protected boolean isBeforePlanAudit(Object projectId, Object prePlanId) {
        // True only when the newest calendar was modified after the plan's audit date; false when
        // either date is missing or no calendar is found.
        boolean flag = false;
        DynamicObject[] proCalArr = getProCal(projectId);
        if (proCalArr != null && proCalArr.length > 0) {
            DynamicObject lastProCal = proCalArr[0];
            Date modifyTime = lastProCal.getDate("modifytime");
            DynamicObject prePlanObj = BusinessDataServiceHelper.loadSingle(prePlanId,
                    MetaDataUtil.getEntityId(getAppId(), "masterplan"));
            Date auditTime = prePlanObj.getDate("auditdate");
            if (modifyTime != null && auditTime != null) {
                if (modifyTime.after(auditTime)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    // 在多层数据删除后需要更新上级层的时间
    // 此处更新为删除后整体更新，不更新具体位置数据。
    protected void afterDeleteTask() {
        // Runs from the last row to the first, so a nested parent is recomputed before its
        // ancestor reads its dates.
        DynamicObjectCollection rowCount = this.getModel().getEntryEntity(TASKENTITY);
        for (int i = rowCount.size() - 1; i >= 0; i--) {
            this.settingTimeByChildren(i);
        }
    }

    /**
     * Hook that supplies the export helper for exportmodel.
     */
    protected PlanTaskImpAndExpUtil getUtil() {
        return new PlanTaskImpAndExpUtil(this.getView());
    }

    protected void verifyTaskIsPre(BeforeDoOperationEventArgs args) {
        // Cancels the insert when no row is selected. If the selected row is a predecessor of any
        // task, a confirm is shown but the insert is not cancelled; the answer is handled under
        // NEW_TASK_CONFIRM.
        TreeEntryGrid grid = this.getControl(TASKENTITY);
        int[] selRows = grid.getSelectRows();
        if (null == selRows || selRows.length == 0) {
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection taskEntrys = this.getModel().getEntryEntity(TASKENTITY);
        Set<String> preTaskId = taskEntrys.stream().filter(task -> task.get("pretask") != null)
                .map(task -> task.getDynamicObject("pretask").getPkValue().toString())
                .collect(Collectors.toSet());
        if (preTaskId.isEmpty()) {
            return;
        }
        DynamicObject currentEntry = this.getModel().getEntryRowEntity(TASKENTITY, selRows[0]);
        if (preTaskId.contains(currentEntry.getPkValue().toString())) {
            this.getView().showConfirm(
                    ResManager.loadKDString("此任务作为其他任务的前置任务，若新增子级，会清除其他任务的前置任务关系，是否继续？",
                            "MasterPlanEditPlugin_48", "pccs-placs-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(NEW_TASK_CONFIRM));
        }
    }

}
