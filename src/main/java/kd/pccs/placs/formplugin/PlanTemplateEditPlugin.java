/*
 * Drives the edit form of a plan template whose "taskentry" tree grid holds tasks linked by id and
 * pid, each with an optional predecessor (the pretask name plus the pretaskid key), a leaf flag,
 * durations, transaction types and result-document rows. Form events route into helpers:
 * beforeDoOperation restructures or validates rows and opens dialogs, afterDoOperation and
 * confirmCallBack finish actions that need the user's answer, and closedCallBack takes rows back
 * from dialogs (Excel file, project plan, other template, predecessor picker, entry import) and
 * writes them in with newly generated ids. The page cache carries the previous project kind and
 * the current row index between events. Many helpers end by pushing the changed collection into
 * the entry cache and refreshing the "taskentry" view, so the grid shows what the model holds.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.PlanTaskPOIHelper;
import kd.pccs.placs.business.utils.task.PlanTemplateImpAndExpUtil;
import kd.pccs.placs.business.utils.task.PlanTplUtil;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.LogicalEnum;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.poi.POIHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 计划模板表单插件
 */
public class PlanTemplateEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Callback id of the prompt that verifyTaskIsPre raises when a child is added under a task
     * that other tasks use as their predecessor; confirmCallBack matches it with equalsIgnoreCase.
     */
    private static final String NEW_TASK_CONFIRM = "newTaskConfirm";
    /**
     * Holds the same key that beforeDoOperation matches as a literal for the delete operation.
     */
    private static final String DELETE_TASK_ENTRY = "deletetaskentry";
    /**
     * Callback id of the delete prompt; rows are removed only when confirmCallBack sees this id
     * together with a Yes answer.
     */
    private static final String DELETE_TASK_CONFIRM = "deletetaskconfirm";
    /**
     * Name of the multi-valued transaction type field on a task row; each element points at a
     * transaction type whose number is compared with TransactionTypeEnum.RESULT.
     */
    private static final String TASK_ENTRY_TRANSACTION_TYPE = "transactiontype";
    private static final String TASK_ENTRY_TRANSACTION_TYPE_NUMBER = "number";
    /**
     * setIsLeaf and setEntryCurrentRowIsNotLeaf write this flag as the strings "1" and "0", and
     * sumToParent reads it with getBoolean to decide which rows get their duration zeroed.
     */
    private static final String IS_LEAF = "isleaf";
    /**
     * Plan type values excluded from the spectype F7 list through a "not in" filter in
     * beforeSpectypeF7Select.
     */
    private static String[] PLANTYPEARRAY = {PlanTypeEnum.MAINPLAN.getValue(), PlanTypeEnum.DEPTPLAN.getValue(), PlanTypeEnum.PRIVATEPLAN.getValue(), PlanTypeEnum.DEPTFENJIEPLAN.getValue()};

    /**
     * Hooks the row click of the task grid (it drives the result-document panel), the button of
     * the pretask text field (handled in click by its key) and the F7 lookups of spectype and
     * projectkind.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加行点击事件监听
        EntryGrid taskEntryGrid = this.getControl("taskentry");
        taskEntryGrid.addRowClickListener(this);
        // 前置任务，选择按钮点击事件
        TextEdit payeebanknum = (TextEdit) this.getView().getControl("pretask");
        payeebanknum.addButtonClickListener(this);
        // 专业类型添加过滤
        BasedataEdit specTypeEdit = this.getControl("spectype");
        specTypeEdit.addBeforeF7SelectListener(this);
        // Protected so a subclass can change how the projectkind lookup is hooked without
        // overriding the whole registration.
        projectKindAddBerforeF7SelectListener();
    }

    protected void projectKindAddBerforeF7SelectListener() {
        BasedataEdit projectKindEdit = this.getControl("projectkind");
        projectKindEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Runs before the platform executes an operation and dispatches on its key. For upgrade and
     * downgrade the pid is changed first, then setIsLeaf recomputes leaf flags, then sumToParent
     * rebuilds durations; sumToParent zeroes and refills only the rows that are not leaves, so the
     * flags must be current before it runs. upGrade or downGrade may show a tip and change
     * nothing, yet both follow-up steps still run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 升级|降级，执行完操作后需要设置是否叶子节点，并且汇总相关数据到上级节点{绝对耗时}
        if (StringUtils.equals("upgrade", operateKey)) { // 升级
            upGrade();
            setIsLeaf();
            sumToParent();
        } else if (StringUtils.equals("downgrade", operateKey)) {// 降级
            downGrade();
            setIsLeaf();
            sumToParent();
        } else if (StringUtils.equals("insertplantpentry", operateKey)) {// 新增子级任务
            // 检查之前的前置任务
            verifyTaskIsPre(args);
        } else if (StringUtils.equals("inserttaskentry", operateKey)) {
            // 添加叶子节点，设置当前行为非叶子节点
            setEntryCurrentRowIsNotLeaf();
        } else if (StringUtils.equals("excelimport", operateKey)) {// excel导入
            excelImport();
        } else if (StringUtils.equals("importprotask", operateKey)) { // 从项目计划中引入任务
            importProTask("proplan");
        } else if (StringUtils.equals("importothertemp", operateKey)) { // 从相同项目分类下的其他模板中引入任务
            importProTask("othertpl");
        } else if (StringUtils.equals("deletetaskentry", operateKey)) { // 删除
            // Deletion is cancelled here in every case; with a selection the user is asked first,
            // and the rows are removed later in confirmCallBack under DELETE_TASK_CONFIRM.
            TreeEntryGrid grid = this.getControl("taskentry");
            int[] selRows = grid.getSelectRows();
            // 判断是否选中行
            if (null == selRows || selRows.length <= 0) {
                this.getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "PlanTemplateEditPlugin_22", "pccs-placs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("确认删除？", "PlanTemplateEditPlugin_23", "pccs-placs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
            args.setCancel(true);
        }else if(StringUtils.equals("submit",operateKey)){
            // Submit is stopped when a result-type task has no result-document rows;
            // checkExistResultDoc has already shown the reason.
            if (!checkExistResultDoc()){
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 模板提交的时候检查下，如果模板中的任务"业务类型"中包含"成果类型"，要录入对应的"成果文档"明细
     * @return
     */
    protected boolean checkExistResultDoc(){
        // Walks the tasks in grid order and stops at the first result-type task whose
        // taskresultdocdetail collection is empty, reporting its 1-based row number (index 2 is
        // shown as row 3) and returning false. An empty or absent task list passes.
        DynamicObjectCollection tasks = this.getModel().getEntryEntity("taskentry");
        if (CollectionUtils.isEmpty(tasks)){
            return true;
        }
        for (int i=0;i<tasks.size();i++){
            DynamicObject task = tasks.get(i);
            // 判断当前任务是否为成果类型
            if (isAchievementNode(task)){
                DynamicObjectCollection resultDocCollection = task.getDynamicObjectCollection("taskresultdocdetail");
                if(CollectionUtils.isEmpty(resultDocCollection)){
                    getView().showTipNotification(String.format(ResManager.loadKDString("当前计划第%s行：业务类型包含“成果类型”，未录入对应的“成果明细”。",
                            "PlanTemplateEditPlugin_24", "pccs-placs-formplugin", new Object[0]
                    ),i+1));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True as soon as one element of the task's transaction types references, at property index 1,
     * an object whose number equals the RESULT value; null elements and null references are
     * skipped, and an empty collection gives false.
     */
    protected boolean isAchievementNode(DynamicObject task){
        boolean achievementNode = false;
        DynamicObjectCollection transactionTypeList = task.getDynamicObjectCollection(TASK_ENTRY_TRANSACTION_TYPE);
        for (DynamicObject txType : transactionTypeList) {
            if (txType != null && txType.getDynamicObject(1) != null &&
                    Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.getDynamicObject(1).getString(TASK_ENTRY_TRANSACTION_TYPE_NUMBER))) {
                achievementNode = true;
                break;
            }
        }
        return achievementNode;
    }

    /**
     * Runs after the operation has executed. A new child row gets its leaf flags set, exportmodel
     * writes the grid through the helper from getUtil, and importtask opens the entry import
     * dialog, asking first when the grid already holds rows because the import replaces them.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        PlanTemplateImpAndExpUtil util = getUtil();
        switch (operateKey) {
            case "insertplantpentry":// 新增子级任务后重建树结构
                this.rebuildTreeStructure();
                break;
            case "exportmodel": // 导出excel
                util.exportDeptModel(this.getView(), true, "taskentry");
                break;
            case "importtask": // 任务清单导入
                Long id = (Long) this.getModel().getDataEntity().get("id");
                // An id of 0 means the bill has never been saved; the import is refused with an
                // exception because later steps save and rely on a stored bill.
                if (id == 0L) {
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。", "PlanTemplateEditPlugin_15", "pccs-placs-formplugin", new Object[0]));
                }
                int rowCount = this.getModel().getEntryRowCount("taskentry");
                if (rowCount > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("任务清单导入将会删除现有任务，是否继续？", "PlanTemplateEditPlugin_16", "pccs-placs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importtask"));
                    break;
                } else {
                    this.importTaskOperation();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Builds a new helper bound to the current view on each call; protected so a subclass can
     * supply its own.
     */
    protected PlanTemplateImpAndExpUtil getUtil() {
        PlanTemplateImpAndExpUtil util = new PlanTemplateImpAndExpUtil(this.getView());
        return util;
    }

    /**
     * Runs before inserttaskentry adds a child under the current row, so that row is marked as a
     * parent ("0") ahead of the insert.
     */
    protected void setEntryCurrentRowIsNotLeaf() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
        this.getModel().setValue(IS_LEAF, "0", rowIndex);
    }

    protected void newTaskEntry(BeforeDoOperationEventArgs args) {

    }

    /**
     * For spectype the list gets extra filters; for projectkind the pick is routed through the
     * "selectProjectKind" close callback, so the leaf check in selectProjectKindCloseCallBack runs
     * before the value is written.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if (StringUtils.equals("spectype", propName)) {
            beforeSpectypeF7Select(event);
        } else if (StringUtils.equals("projectkind", propName)) {
            event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "selectProjectKind"));
        }
    }

    /**
     * Adds the project kind filter first and then drops every entry whose plan type is in
     * PLANTYPEARRAY; both filters go into the list parameter's own filter list.
     */
    protected void beforeSpectypeF7Select(BeforeF7SelectEvent event) {
        QFilter notSysFilter = new QFilter("plantype", "not in", PLANTYPEARRAY);
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        projectKindBySpectypeF7Select(qFilters);
        qFilters.add(notSysFilter);
    }

    /**
     * Lists entries whose group is the form's current project kind or group 0, so group-0 entries
     * are offered under any kind; importFromExcel builds the same filter when it resolves spectype
     * by name.
     */
    protected void projectKindBySpectypeF7Select(List<QFilter> qFilters) {
        Object projectKindId = this.getModel().getValue("projectkind_id");
        QFilter kindFilter = (new QFilter("group", "=", projectKindId)).or(new QFilter("group", "=", 0L));
        qFilters.add(kindFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Before data binds, a form opened for a new version (custom parameter prePlanTempId) gets its
     * predecessor keys remapped and its previous-template, version and name fields set; the tree
     * is then shown expanded.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        updateTaskEntryPreTaskId();
        setPreAndVersionAndName();
        // 模板实体展开
        EntryGrid grid = this.getControl("taskentry");
        grid.setCollapse(false);
    }

    /**
     * 选择版本进行升版的时候，更新前置任务主键ID
     */
    protected void updateTaskEntryPreTaskId() {
        // Builds a map from each row key of the previous template to its position, then, for each
        // current row with a non-zero pretaskid, reads the position of that old key and takes the
        // key of the current row at the same position. This relies on the current rows being in
        // the same order as the previous template's. Example: old row 3 had key P; a current row
        // whose pretaskid is P now points at the key of current row 3.
        Object prePlanTempId = this.getView().getFormShowParameter().getCustomParam("prePlanTempId");
        if (prePlanTempId != null) {
            // 前一个版本计划模板
            DynamicObject prePlanTpl = BusinessDataServiceHelper.loadSingle(prePlanTempId, MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"));
            DynamicObjectCollection preTaskEntryCol = prePlanTpl.getDynamicObjectCollection("taskentry");
            if (preTaskEntryCol.isEmpty()) {
                return;
            }
            // 任务实体ID，以及所在序号
            Map<Long, Integer> idSeqMap = new HashMap<>(16);
            for (int seq = 0; seq < preTaskEntryCol.size(); seq++) {
                idSeqMap.put((Long) preTaskEntryCol.get(seq).getPkValue(), seq);
            }
            // 任务实体数据集
            DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
            for (DynamicObject taskEntry : taskEntryCol) {
                long preTaskId = taskEntry.getLong("pretaskid");
                if (preTaskId != 0L) {
                    DynamicObject newTask = taskEntryCol.get(idSeqMap.get(preTaskId));
                    taskEntry.set("pretaskid", newTask.getPkValue());
                }
            }
            // The rows were changed in place, so the collection is pushed back into the entry
            // cache for the grid to use the new keys.
            this.getModel().updateEntryCache(taskEntryCol);
        }
    }

    /**
     * Sets the previous template, raises the version by one and derives the new name. Example:
     * version 1 named "Plan" becomes version 2 and, since 2 is not above 2, "Plan(2.0)"; version 2
     * named "Plan(2.0)" becomes 3 and, because the name ends with "(2.0)", the digit is replaced
     * to give "Plan(3.0)".
     */
    protected void setPreAndVersionAndName() {
        Object prePlanTempId = this.getView().getFormShowParameter().getCustomParam("prePlanTempId");
        if (prePlanTempId != null) {
            this.getModel().setValue("pretemplate", prePlanTempId);
            DynamicObject preTemplate = this.getModel().getDataEntity().getDynamicObject("pretemplate");
            BigDecimal vision = preTemplate.getBigDecimal("version");
            BigDecimal newVersion = vision.add(BigDecimal.ONE);
            this.getModel().setValue("version", newVersion);
            String name = preTemplate.getString("name");
            StringBuilder newName = new StringBuilder(name);
            int newVerValue = newVersion.intValue();
            // The suffix is replaced only when the name already ends with "(<old version>.0)";
            // otherwise a new suffix is appended, so a renamed template gains a second suffix.
            if (newVerValue > 2 && name.endsWith("(" + vision.intValue() + ".0)")) {
                int length = newName.length();
                // Replaces the old version digits, which sit just before the final ".0)" (three
                // characters). Example: "Plan(9.0)" of length 9 has "9" at offsets 5 to 6, giving
                // "Plan(10.0)".
                newName.replace(length - 3 - (vision.intValue() + "").length(), length - 3, newVerValue + "");
            } else {
                newName.append("(").append(newVerValue).append(".0)");
            }
            this.getModel().setValue("name", newName.toString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Panel visibility after binding follows the transaction types of row 0, the row the grid
        // has focused on open.
        super.afterBindData(e);
        // 控制成果文档按钮是否显示
        Object transactiontype = this.getModel().getValue(TASK_ENTRY_TRANSACTION_TYPE, 0);
        hideResultdocapByTransactionType(transactiontype);
    }

    /**
     * Reacts to field edits using only the first entry of the change set. A project kind must be a
     * leaf (checkProKindIsLeaf throws otherwise) before the clear-rows prompt runs; renaming a
     * task refreshes the predecessor text of rows that reference it; a duration change re-sums the
     * tree; the responsible and associate posts may not be the same post.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equals("projectkind", propName)) {// 项目分类
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                DynamicObject kind = (DynamicObject) newValue;
                Object kindPkValue = kind.getPkValue();
                checkProKindIsLeaf(kindPkValue);
            }
            projectKindChanged(e);
        } else if (StringUtils.equals(TASK_ENTRY_TRANSACTION_TYPE, propName)) { // 业务类型
            transactiontypeNodeChange(changeData);
        } else if (StringUtils.equals("taskname", propName)) {// 任务名称修改
            updateReferTaskPreTaskName(changeData);
        } else if (StringUtils.equals("absoluteduration", propName)) {// 绝对耗时变更
            sumToParent();
        } else if (StringUtils.equals("pretask", propName)) { // 前置任务
            preTaskChanged(changeData);
            // 责任岗位，协办岗位相互校验
        } else if (StringUtils.equals("responsiblepost", propName)) {
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject associatePost = (DynamicObject) this.getModel().getValue("associatepost");
            // Posts are compared by the string form of their keys; on a clash the changed field is
            // set back to its old value on the same row, so the other post keeps its value.
            if (associatePost != null && newValue != null && newValue.getPkValue().toString().equals(associatePost.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("责任岗位和协办岗位不可重复。", "PlanTemplateEditPlugin_25", "pccs-placs-formplugin", new Object[0]));
                this.getModel().setValue("responsiblepost", oldValue, rowIndex);
            }
        } else if (StringUtils.equals("associatepost", propName)) {
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject responsiblePost = (DynamicObject) this.getModel().getValue("responsiblepost");
            if (responsiblePost != null && newValue != null && newValue.getPkValue().toString().equals(responsiblePost.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("责任岗位和协办岗位不可重复。", "PlanTemplateEditPlugin_25", "pccs-placs-formplugin", new Object[0]));
                this.getModel().setValue("associatepost", oldValue, rowIndex);
            }
        }
    }
    /**
     * Loads each selected transaction type by its fbasedataid_id, one query per type, and shows
     * the result-document panel when any of them has the RESULT number. When none does, or the
     * value is null, the panel is hidden and any rows in taskresultdocdetail are deleted, so
     * switching a task away from the result type discards its result documents.
     */
    private void hideResultdocapByTransactionType(Object transactionType){
        //控制成果文档按钮是否显示
        boolean showResultDoc = false;
        if (null != transactionType) {
            DynamicObjectCollection transactionTypeCollections = (DynamicObjectCollection) transactionType;
            for (DynamicObject tx : transactionTypeCollections) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                if(Objects.equals(TransactionTypeEnum.RESULT.getValue(),txType.get(TASK_ENTRY_TRANSACTION_TYPE_NUMBER))){
                    showResultDoc = true;
                }
            }
        }


        if (showResultDoc) {
            this.getView().setVisible(Boolean.TRUE, "resultdocap");
        } else {
            this.getView().setVisible(Boolean.FALSE, "resultdocap");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskresultdocdetail");
            if (entryEntity != null) {
                if (!entryEntity.isEmpty()) {
                    this.getModel().deleteEntryData("taskresultdocdetail");
                }
            }
        }
    }

    /**
     * The new value of the transactiontype field is the selected-type collection, handed straight
     * to hideResultdocapByTransactionType.
     */
    protected void transactiontypeNodeChange(ChangeData changeData) {
        Object transactionType = changeData.getNewValue();
        hideResultdocapByTransactionType(transactionType);
    }

    /**
     * 前置任务
     *
     * @param changeData
     */
    protected void preTaskChanged(ChangeData changeData) {
        // A blank predecessor clears pretaskid to 0. Otherwise the typed name is matched against
        // task names after removing the row itself and the ids collected by the two PlanTplUtil
        // calls; the first remaining task in grid order with that exact name supplies pretaskid,
        // so with duplicate names the earlier row wins.
        String newValue = (String) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.isBlank(newValue)) {
            this.getModel().setValue("pretaskid", 0, rowIndex);
            return;
        }
        DynamicObject currentTask = this.getModel().getEntryRowEntity("taskentry", rowIndex);
        DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
        Set<Object> idSet = new HashSet<>();
        // 收集任务之后和所有父级任务的ID
        PlanTplUtil.getAfterTaskIdSet(taskEntryCol, idSet, currentTask);
        PlanTplUtil.getParentIdSet(taskEntryCol, idSet, currentTask);
        // 移除当前行，并过滤掉已收集ID的任务
        idSet.add(currentTask.getPkValue());
        // Streams over the grid collection with the excluded key set; keys are compared with the
        // values returned by getPkValue, as gathered above.
        List<DynamicObject> afterFilterTaskList = taskEntryCol.stream().filter(task -> !idSet.contains(task.getPkValue())).collect(Collectors.toList());
        for (int i = 0; i < afterFilterTaskList.size(); i++) {
            DynamicObject afterFilterTask = afterFilterTaskList.get(i);
            String taskName = afterFilterTask.getString("taskname");
            if (StringUtils.equals(newValue, taskName)) {
                this.getModel().setValue("pretaskid", afterFilterTask.get("id"), rowIndex);
                return;
            }
        }
        // No eligible task has the name, so the user is told and the predecessor text on that row
        // is cleared.
        this.getView().showTipNotification(ResManager.loadKDString("当前输入的前置任务不存在，或存在相互引用的关系。", "PlanTemplateEditPlugin_26", "pccs-placs-formplugin", new Object[0]));
        this.getModel().setValue("pretask", "", rowIndex);
    }

    /**
     * 成果节点
     *
     * @param changeData
     */
    protected void achievementNodeChange(ChangeData changeData) {
        // The new value is unboxed as a Boolean: false deletes the result-document rows and hides
        // their panel, true shows the panel.
        Object achieveNode = changeData.getNewValue();
        if (!(Boolean) achieveNode) {
            this.getModel().deleteEntryData("taskresultdocdetail");
            this.getView().setVisible(Boolean.FALSE, "resultdocap");
        } else {
            this.getView().setVisible(Boolean.TRUE, "resultdocap");
        }
    }

    /**
     * Stores the old project kind id (empty string when there was none) in the page cache under
     * oldProjectKindId so switchProjectKindConfirmCallBack can put it back. The prompt appears
     * only when the grid has rows; with no rows the new kind stays without a question.
     */
    protected void projectKindChanged(PropertyChangedArgs e) {
        ChangeData[] valueSet = e.getChangeSet();
        DynamicObject oldProjectKind = (DynamicObject) valueSet[0].getOldValue();
        String oldProjectKindId = "";
        if (oldProjectKind != null) {
            oldProjectKindId = oldProjectKind.getString("id");
        }
        this.getPageCache().put("oldProjectKindId", oldProjectKindId);
        int rowCount = this.getModel().getEntryRowCount("taskentry");
        if (rowCount > 0) {
            this.getView().showConfirm(ResManager.loadKDString("切换项目分类会清空模板内容，是否继续？", "PlanTemplateEditPlugin_1", "pccs-placs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchProjectKind"));
        }
    }

    /**
     * Dispatches on the prompt's callback id; each branch acts on the same rows the grid has
     * selected when the answer arrives.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("switchProjectKind", callBackId)) {// 切换项目分类
            this.switchProjectKindConfirmCallBack(result);
        } else if(NEW_TASK_CONFIRM.equalsIgnoreCase(callBackId))  {
            // For the add-child prompt, Yes collects the pid strings of the selected rows and
            // clears the predecessor link on tasks whose pretaskid matches one of them; any other
            // answer deletes the selected rows and recomputes leaf flags. Both paths then refresh
            // the cache, rebuild leaf flags around the selection and redraw the grid.
            TreeEntryGrid grid = this.getControl("taskentry");
            int[] selRows = grid.getSelectRows();
            if (MessageBoxResult.Yes.equals(result)) {
                Set<String> deletepks = new HashSet<>(selRows.length);
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("taskentry", selectRow);
                    String pidPkValue = entry.getString("pid");
                    deletepks.add(pidPkValue);
                }
                this.deletePreTask(deletepks);
            } else {
                this.getModel().deleteEntryRows("taskentry", selRows);
                setIsLeaf();
            }
            this.getModel().updateCache();
            this.rebuildTreeStructure();
            this.getView().updateView("taskentry");
        } else if (StringUtils.equals(DELETE_TASK_CONFIRM, callBackId)) {
            // Deletion order matters: rows go first, then group-node flags, then leaf flags, then
            // durations, because sumToParent depends on the leaf flags set just before it.
            if (MessageBoxResult.Yes.equals(result)) {
                TreeEntryGrid grid = this.getControl("taskentry");
                int[] selRows = grid.getSelectRows();
                this.getModel().deleteEntryRows("taskentry", selRows);
                //修改删除数据后是否分组节点
                this.setIsGroupNodeWhenDel();
                // 设置叶子节点
                setIsLeaf();
                // 绝对耗时汇总
                sumToParent();
                // 存在成果文档的业务类型
                Object value = this.getModel().getValue("achievementnode", 0);
                // The panel is shown only when row 0 holds a true achievementnode; null or false
                // hides it.
                Boolean visible;
                if (value == null) {
                    visible = Boolean.FALSE;
                } else {
                    if ((Boolean) value) {
                        visible = Boolean.TRUE;
                    } else {
                        visible = Boolean.FALSE;
                    }
                }
                this.getView().setVisible(visible, "resultdocap");
                this.getModel().updateCache();
            }
        } else if ("importtask".equalsIgnoreCase(callBackId)) {
            // Only a Yes answer opens the import dialog; any other answer leaves the grid as it
            // is.
            if (MessageBoxResult.Yes.equals(result)) {
                this.importTaskOperation();
            }
        }
    }

    /**
     * Opens the entry import dialog modally; its entity id doubles as the callback action id,
     * which closedCallBack compares with equalsIgnoreCase.
     */
    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "entryimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(this.getAppId(), "entryimpdialog")));
        this.getView().showForm(importExcelFormParameter);
    }


    /**
     * Clears pretask, pretaskid and logical on every task whose pretaskid, in string form, is in
     * the given set; rows with a null pretaskid are skipped and the given rows themselves are not
     * removed.
     */
    protected void deletePreTask(Set<String> deleteTasks) {
        DynamicObjectCollection taskEntity = this.getModel().getEntryEntity("taskentry");
        for (DynamicObject task : taskEntity) {
            Object preTaskid = task.get("pretaskid");
            if (null == preTaskid) {
                continue;
            }
            String pretaskid = preTaskid.toString();
            if (deleteTasks.contains(pretaskid)) {
                task.set("pretask", null);
                task.set("pretaskid", null);
                task.set("logical", null);
            }
        }
    }

    /**
     * Yes empties the task grid. Any other answer writes back the id saved by projectKindChanged
     * inside beginInit/endInit, then refreshes the projectkind field explicitly so the form shows
     * the restored kind.
     */
    protected void switchProjectKindConfirmCallBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            this.getModel().deleteEntryData("taskentry");
        } else {
            String oldProjectKindId = this.getPageCache().get("oldProjectKindId");
            this.getModel().beginInit();
            this.getModel().setValue("projectkind", oldProjectKindId);
            this.getModel().endInit();
            this.getView().updateView("projectkind");
        }
    }

    /**
     * Routes each dialog result by action id to its handler; after any action, including ones not
     * listed, sumToParent re-sums the durations.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("plantplpretask", actionId)) {// 前置任务关闭回调函数
            planTplPreTaskCloseCallBack(closedCallBackEvent);
        } else if (StringUtils.equals("excelimport", actionId)) {// excel导入关闭回调函数
            importFromExcel(closedCallBackEvent);
        } else if (StringUtils.equals("proplan", actionId)) {// 项目计划二开关闭回调
            proPlanCloseCallBack(closedCallBackEvent);
        } else if (StringUtils.equals("othertpl", actionId)) { // 其他模板二开关闭回调
            otherPlanCloseCallBack(closedCallBackEvent);
        } else if (StringUtils.equals("selectProjectKind", actionId)) {
            this.selectProjectKindCloseCallBack(closedCallBackEvent);
        } else if (MetaDataUtil.getEntityId(this.getAppId(), "entryimpdialog").equalsIgnoreCase(actionId)) {
            // Result of the entry import dialog: a collection of task rows to validate and then
            // use in place of the whole grid.
            Object returnData = closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(returnData)){
                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                boolean showResultDoc = false;
                for (DynamicObject task : tasks) {
                    DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
                    if (null != transactionType) {
                        for (DynamicObject tx : transactionType) {
                            Long baseDataId = tx.getLong("fbasedataid_id");
                            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                            // Checked only when a task has exactly one transaction type; with
                            // several, a row carrying result documents is accepted whatever its
                            // types are.
                            if (transactionType.size() < 2) { //当业务类型为多个的时候不判断
                                if (!Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get(TASK_ENTRY_TRANSACTION_TYPE_NUMBER))) { //不为成果类型
                                    if (task.getDynamicObjectCollection("taskresultdocdetail") != null &&//但是还有成果文档的不让导入
                                            task.getDynamicObjectCollection("taskresultdocdetail").size() > 0) {
                                        showResultDoc = true;
                                    }
                                }
                            }
                        }
                    } else { // 当导入文档中没有业务类型的时候
                        // A task with no transaction type collection may not carry result
                        // documents either.
                        if (transactionType == null) {
                            if (task.getDynamicObjectCollection("taskresultdocdetail") != null &&//但是还有成果文档的不让导入
                                    task.getDynamicObjectCollection("taskresultdocdetail").size() > 0) {
                                showResultDoc = true;

                            }
                        }

                    }
                }
                // One offending row rejects the whole import, before the grid is touched.
                if (showResultDoc) {
                    throw new KDBizException(ResManager.loadKDString("Excel文件中只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。",
                            "PlanTemplateEditPlugin_27", "pccs-placs-formplugin", new Object[0]
                    ));
                } else {
                    // Existing rows are dropped and the imported collection becomes the grid's
                    // data before predecessors are resolved by name.
                    this.getModel().deleteEntryData("taskentry");
                    this.getModel().updateCache();
                    this.getModel().updateEntryCache(tasks);
                    this.getView().updateView();

                    // 根据前置任务名称回填前置任务ID
                    List<String> pretaskNameList = new ArrayList<>();
                    // Each row's predecessor name is queued and then removed once for each task
                    // whose name matches, with pretaskid set to that task's id. Example: row 0
                    // with pretask "B" and row 1 named "B": "B" is queued, matched on row 1,
                    // removed, and row 0 gets row 1's id.
                    for (int i = 0; i < tasks.size(); i++) {
                        if (StringUtils.isNotBlank(tasks.get(i).getString("pretask"))) {
                            pretaskNameList.add(tasks.get(i).getString("pretask"));
                            for (DynamicObject task : tasks) {
                                if (tasks.get(i).get("pretask").equals(task.getString("taskname"))) {
                                    // Writes by position i, so the imported collection must be in
                                    // the same order as the grid rows it was loaded into.
                                    this.getModel().setValue("pretaskid", task.get("id"), i);
                                    pretaskNameList.remove(tasks.get(i).getString("pretask"));
                                }
                            }
                        }
                    }
                    // Names still queued had no matching task; the import ends with an exception
                    // that lists them, after the rows have already been loaded.
                    if (pretaskNameList.size() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("前置任务“%s”不存在，请重新上传文件。",
                                "PlanTemplateEditPlugin_28", "pccs-placs-formplugin", new Object[0]
                        ),pretaskNameList.toString()));
                    }
                    // Saves once every predecessor has been resolved, then expands the tree.
                    this.getView().invokeOperation("save");
                    //模板实体自动展开
                    TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentry");
                    entryTree.setCollapse(false);

                }
            }

        }

        this.sumToParent();
    }

    /**
     * Takes the first selected project kind only. The leaf check throws before anything is
     * written, so a kind that is not a leaf never reaches the field; an empty selection changes
     * nothing.
     */
    protected void selectProjectKindCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnDataCol = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnDataCol != null && returnDataCol.size() > 0) {
            Object primaryKeyValue = returnDataCol.get(0).getPrimaryKeyValue();
            this.checkProKindIsLeaf(primaryKeyValue);
            this.getModel().setValue("projectkind", primaryKeyValue);
        }
    }

    /**
     * Asks whether a bd_projectkind record exists with this id and isleaf "1"; if not, a business
     * exception stops the caller.
     */
    protected void checkProKindIsLeaf(Object primaryKeyValue) {
        QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
        qFilter.and(new QFilter("isleaf", "=", "1"));
        boolean isLeaf = QueryServiceHelper.exists("bd_projectkind", new QFilter[]{qFilter});
        if (!isLeaf) {
            throw new KDBizException(ResManager.loadKDString("请选择叶子节点。", "PlanTemplateEditPlugin_29", "pccs-placs-formplugin", new Object[0]));
        }
    }

    /**
     * 其他模板二开回调
     *
     * @param closedCallBackEvent
     */
    protected void otherPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The dialog returns a map holding entryRowList (the rows chosen from another template)
        // and billId (that template). The template is loaded so each chosen row can be read in
        // full through its key, and the new rows are appended after the existing ones.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof HashMap) {
            HashMap<String, Object> resultMap = (HashMap<String, Object>) returnData;
            List<DynamicObject> entryRowList = (ArrayList<DynamicObject>) resultMap.get("entryRowList");
            Object billId = resultMap.get("billId");
            DynamicObject planTpl = BusinessDataServiceHelper.loadSingle(billId, MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"));
            // 其他计划模板的项目分类
            Object otherPlanProjectKindId = planTpl.get("projectkind_id");
            // 本计划模板的项目分类
            Object thisPlanProjectKindId = this.getModel().getValue("projectkind_id");
            // spectype is copied only when both templates share a project kind, because spectype
            // choices are limited to the template's project kind.
            boolean kindEqual = otherPlanProjectKindId.equals(thisPlanProjectKindId);
            // 其他项目计划任务清单集合
            DynamicObjectCollection planTplTaskEntryCol = planTpl.getDynamicObjectCollection("taskentry");
            // 任务实体主键ID以及实体行对象
            Map<Object, DynamicObject> entryIdRowMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : planTplTaskEntryCol) {
                entryIdRowMap.put(dynamicObject.getPkValue(), dynamicObject);
            }
            // key 旧主键，value 新主键
            Map<Object, Object> entryIdMap = new HashMap<>(16);
            // 存在下级任务的任务ID
            Set<Object> pidSet = new HashSet<>(16);
            // New keys are generated in one batch, one per chosen row, and mapped from each old
            // key; pid and pretaskid are translated through the same map so the copied subtree
            // keeps its shape.
            ORM orm = ORM.create();
            DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
            DynamicObjectType taskEntryDt = taskEntryCol.getDynamicObjectType();
            long[] newEntryIds = orm.genLongIds(taskEntryDt, entryRowList.size());
            // 生成新主键并建立新旧主键映射
            int index = 0;
            for (DynamicObject entryRow : entryRowList) {
                Long newEntryId = newEntryIds[index++];
                entryIdMap.put(entryRow.getPkValue(), newEntryId);
            }
            // pidSet gathers the new key of each row's parent. Example: chosen rows 11 (pid 0) and
            // 12 (pid 11) with new keys n1 and n2 give the map {11: n1, 12: n2} and pidSet {null,
            // n1}, so n1 is marked as a parent and n2 gets pid n1.
            for (DynamicObject entryRow : entryRowList) {
                pidSet.add(entryIdMap.get(entryRow.get("pid")));
            }
            for (DynamicObject entryRow : entryRowList) {
                DynamicObject taskEntry = new DynamicObject(taskEntryDt);
                taskEntry.set("id", entryIdMap.get(entryRow.getPkValue()));
                // A parent that was not chosen is absent from the map, so such a row's pid becomes
                // null.
                taskEntry.set("pid", entryIdMap.get(entryRow.get("pid")));
                if (pidSet.contains(entryIdMap.get(entryRow.getPkValue()))) {
                    taskEntry.set("isleaf", "0");
                }
                DynamicObject entryRowEntity = entryIdRowMap.get(entryRow.getPkValue());
                taskEntry.set("taskname", entryRowEntity.get("taskname"));
                taskEntry.set("controllevel", entryRowEntity.get("controllevel"));
                if (kindEqual) {
                    taskEntry.set("spectype", entryRowEntity.get("spectype"));
                }
                taskEntry.set("tasktype", entryRowEntity.get("tasktype"));
                taskEntry.set("absoluteduration", entryRowEntity.get("absoluteduration"));
                taskEntry.set("logical", entryRowEntity.get("logical"));
                taskEntry.set("relativeduration", entryRowEntity.get("relativeduration"));
                // Transaction types, related documents and result documents are copied as new
                // child objects of the new row's own types; only the referenced base data and
                // field values are shared.
                DynamicObjectCollection oldCol = entryRowEntity.getDynamicObjectCollection("transactiontype");
                // 业务类型
                DynamicObjectCollection transactionTypeCol = taskEntry.getDynamicObjectCollection("transactiontype");
                DynamicObjectType type = transactionTypeCol.getDynamicObjectType();
                for (int i = 0; i < oldCol.size(); i++) {
                    DynamicObject tx = oldCol.get(i);
                    DynamicObject newtx = new DynamicObject(type);
                    newtx.set("fbasedataid", tx.get("fbasedataid"));
                    transactionTypeCol.add(newtx);
                }
                // 前置任务ID
                Object preTaskId = entryRowEntity.get("pretaskid");
                // The predecessor link is kept only when the predecessor row was chosen too;
                // otherwise pretask and pretaskid stay empty on the new row.
                if (preTaskId != null) {
                    boolean containsPreTask = entryIdMap.containsKey(preTaskId);
                    if (containsPreTask) {
                        taskEntry.set("pretaskid", entryIdMap.get(preTaskId));
                        taskEntry.set("pretask", entryRowEntity.get("pretask"));
                    }
                }
                // 关联文档
                DynamicObjectCollection relevantDocCol = taskEntry.getDynamicObjectCollection("relevantdoc");
                DynamicObjectType relevantDocDt = relevantDocCol.getDynamicObjectType();
                DynamicObjectCollection taskReferDocCol = entryRowEntity.getDynamicObjectCollection("relevantdoc");
                for (DynamicObject taskReferDoc : taskReferDocCol) {
                    DynamicObject attFile = new DynamicObject(relevantDocDt);
                    DynamicObject relevantFile = taskReferDoc.getDynamicObject("fbasedataid");
                    attFile.set("fbasedataid", relevantFile);
                    relevantDocCol.add(attFile);
                }
                // 成果文档
                DynamicObjectCollection taskResultCol = entryRowEntity.getDynamicObjectCollection("taskresultdocdetail");
                DynamicObjectCollection thisTaskResultCol = taskEntry.getDynamicObjectCollection("taskresultdocdetail");
                DynamicObjectType thisTaskResultDt = thisTaskResultCol.getDynamicObjectType();
                for (DynamicObject taskResult : taskResultCol) {
                    DynamicObject thisTaskResult = new DynamicObject(thisTaskResultDt);
                    thisTaskResult.set("resultname", taskResult.get("resultname"));
                    thisTaskResult.set("force", taskResult.get("force"));
                    thisTaskResult.set("frequency", taskResult.get("frequency"));
                    thisTaskResult.set("resultdescription", taskResult.get("resultdescription"));
                    thisTaskResultCol.add(thisTaskResult);
                }
                taskEntryCol.add(taskEntry);
            }
            // Pushes the grown collection into the entry cache and redraws the grid expanded;
            // panel visibility then follows row 0's achievementnode when it is set.
            this.getModel().updateEntryCache(taskEntryCol);
            this.getView().updateView("taskentry");
            EntryGrid taskEntry = this.getControl("taskentry");
            taskEntry.setCollapse(false);
            Object value = this.getModel().getValue("achievementnode", 0);
            if (value != null) {
                this.getView().setVisible((Boolean) value, "resultdocap");
            }
        }
    }

    /**
     * 项目计划二开关闭回调，以任务清单中的数据为主体灌进模板中
     *
     * @param closedCallBackEvent
     */
    protected void proPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Same key remapping as otherPlanCloseCallBack, but each chosen key is a project plan
        // task, loaded one per row, whose name, majortype and other fields fill the new template
        // row; the rows are appended to the existing ones.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof HashMap) {
            HashMap<String, Object> resultMap = (HashMap<String, Object>) returnData;
            List<DynamicObject> entryRowList = (ArrayList<DynamicObject>) resultMap.get("entryRowList");
            // key 旧主键，value 新主键
            Map<Object, Object> entryIdMap = new HashMap<>(16);
            // 存在下级任务的任务ID
            Set<Object> pidSet = new HashSet<>(16);
            ORM orm = ORM.create();
            DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
            DynamicObjectType taskEntryDt = taskEntryCol.getDynamicObjectType();
            long[] newEntryIds = orm.genLongIds(taskEntryDt, entryRowList.size());
            // 生成新主键并建立新旧主键映射
            int index = 0;
            for (DynamicObject entryRow : entryRowList) {
                Long newEntryId = newEntryIds[index++];
                entryIdMap.put(entryRow.getPkValue(), newEntryId);
            }
            for (DynamicObject entryRow : entryRowList) {
                pidSet.add(entryIdMap.get(entryRow.get("pid")));
            }
            for (DynamicObject entryRow : entryRowList) {
                DynamicObject taskEntry = new DynamicObject(taskEntryDt);
                taskEntry.set("id", entryIdMap.get(entryRow.getPkValue()));
                taskEntry.set("pid", entryIdMap.get(entryRow.get("pid")));
                // Rows whose new key appears as another chosen row's parent are marked as parents;
                // the other rows keep the default leaf value of the row type.
                if (pidSet.contains(entryIdMap.get(entryRow.getPkValue()))) {
                    taskEntry.set("isleaf", "0");
                }
                Object taskId = entryRow.getPkValue();
                DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(this.getAppId(), "task"));
                taskEntry.set("taskname", task.getString("name"));
                taskEntry.set("controllevel", task.get("controllevel"));
                taskEntry.set("spectype", task.get("majortype"));
                taskEntry.set("tasktype", task.get("tasktype"));
                taskEntry.set("absoluteduration", task.get("absoluteduration"));
                taskEntry.set("logical", task.get("logical"));
                taskEntry.set("relativeduration", task.get("relativeduration"));
                DynamicObjectCollection oldCol = task.getDynamicObjectCollection("transactiontype");
                // 业务类型
                DynamicObjectCollection transactionTypeCol = taskEntry.getDynamicObjectCollection("transactiontype");
                DynamicObjectType type = transactionTypeCol.getDynamicObjectType();
                for (int i = 0; i < oldCol.size(); i++) {
                    DynamicObject tx = oldCol.get(i);
                    DynamicObject newtx = new DynamicObject(type);
                    newtx.set("fbasedataid", tx.get("fbasedataid"));
                    transactionTypeCol.add(newtx);
                }
                // 前置任务ID
                DynamicObject preTask = task.getDynamicObject("pretask");
                if (preTask != null) {
                    boolean containsPreTask = entryIdMap.containsKey(preTask.getPkValue());
                    if (containsPreTask) {
                        taskEntry.set("pretaskid", entryIdMap.get(preTask.getPkValue()));
                        taskEntry.set("pretask", preTask.getString("name"));
                    }
                }
                // 关联文档
                DynamicObjectCollection relevantDocCol = taskEntry.getDynamicObjectCollection("relevantdoc");
                DynamicObjectType relevantDocDt = relevantDocCol.getDynamicObjectType();
                // Every attachment of every reference-document row becomes one related-document
                // row, so one reference row with two files yields two rows.
                DynamicObjectCollection taskReferDocCol = task.getDynamicObjectCollection("taskreferdocentry");
                for (DynamicObject taskReferDoc : taskReferDocCol) {
                    DynamicObjectCollection referDocCol = taskReferDoc.getDynamicObjectCollection("attachment");
                    for (DynamicObject referFile : referDocCol) {
                        DynamicObject attFile = new DynamicObject(relevantDocDt);
                        DynamicObject relevantFile = referFile.getDynamicObject("fbasedataid");
                        // The reference row's description is written onto the loaded file object
                        // before it is attached.
                        relevantFile.set("description", taskReferDoc.getString("description"));
                        attFile.set("fbasedataid", relevantFile);
                        relevantDocCol.add(attFile);
                    }
                }
                // 成果文档
                DynamicObjectCollection taskResultCol = task.getDynamicObjectCollection("taskresultdocentry");
                DynamicObjectCollection thisTaskResultCol = taskEntry.getDynamicObjectCollection("taskresultdocdetail");
                DynamicObjectType thisTaskResultDt = thisTaskResultCol.getDynamicObjectType();
                for (DynamicObject taskResult : taskResultCol) {
                    DynamicObject thisTaskResult = new DynamicObject(thisTaskResultDt);
                    thisTaskResult.set("resultname", taskResult.get("resultname"));
                    thisTaskResult.set("force", taskResult.get("force"));
                    thisTaskResult.set("frequency", taskResult.get("frequency"));
                    thisTaskResult.set("resultdescription", taskResult.get("resultdescription"));
                    thisTaskResultCol.add(thisTaskResult);
                }
                taskEntryCol.add(taskEntry);
            }
            this.getModel().updateEntryCache(taskEntryCol);
            this.getView().updateView("taskentry");
            EntryGrid taskEntry = this.getControl("taskentry");
            taskEntry.setCollapse(false);
        }
    }

    /**
     * 前置任务关闭回调函数
     *
     * @param closedCallBackEvent
     */
    protected void planTplPreTaskCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The picker returns one object whose taskentryid and taskname become the predecessor of
        // the grid's current row; any other return value, such as a closed dialog, changes
        // nothing.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof DynamicObject) {
            DynamicObject preTask = (DynamicObject) returnData;
            int rowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
            this.getModel().setValue("pretaskid", preTask.get("taskentryid"), rowIndex);
            this.getModel().setValue("pretask", preTask.get("taskname"), rowIndex);
        }
    }

    /**
     * importFromExcel turns this array into a hash with POIHelper.stringArrayToHash and hands it
     * to the Excel reader with the file; the switch there dispatches on these same keys, so the
     * entries and their order belong together with that code.
     */
    public static String[] getExcelColumnKey() {
        return new String[]{"taskname",
                "controllevel",
                "spectype",
                "tasktype",
                "absoluteduration",
                "achievementnode",
                "pretask",
                "logical",
                "parent",
                "relativeduration"
        };
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lowercased before comparison, so a button key differing only in case still
        // opens the predecessor picker.
        String key = c.getKey().toLowerCase();
        if (StringUtils.equals("pretask", key)) {
            showSelectPreTaskForm();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = ((EntryGrid) evt.getSource());
        String entryKey = entryGrid.getEntryKey();
        int rowIndex = evt.getRow();
        // A row index of -1 means the click was not on a row and is ignored.
        if (rowIndex == -1) {
            return;
        }
        // Clicking a task row shows or hides the result-document panel from that row's transaction
        // types, which may also delete the result-document rows.
        if (StringUtils.equals("taskentry", entryKey)) {
            Object transactiontype = this.getModel().getValue(TASK_ENTRY_TRANSACTION_TYPE, rowIndex);
            hideResultdocapByTransactionType(transactiontype);
        }
    }

    /**
     * Cancels the operation and shows a tip when no project kind is chosen; returns true
     * otherwise.
     */
    protected boolean checkProjectKindInput(BeforeDoOperationEventArgs args) {
        DynamicObject projectKind = this.getModel().getDataEntity().getDynamicObject("projectkind");
        if (projectKind == null) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择项目分类。", "PlanTemplateEditPlugin_21", "pccs-placs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Opens the template import dialog modally with the current project kind id; the file URL it
     * returns comes back through the "excelimport" action to importFromExcel.
     */
    protected void excelImport() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "plantemplateimport"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置项目分类Id
        Object projectKindId = this.getModel().getValue("projectkind_id");
        importExcelFormParameter.getCustomParams().put("projectKindId", projectKindId);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this.getCloseCallBackPluginName("thisplugin"), "excelimport"));
        this.getView().showForm(importExcelFormParameter);
    }

    /**
     * 引入项目计划中的任务
     */
    protected void importProTask(String importType) {
        // One dialog serves both sources; importType is passed both as a parameter and as the
        // callback action id, so the result reaches proPlanCloseCallBack for "proplan" or
        // otherPlanCloseCallBack for "othertpl".
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "plantplimporttask"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this.getCloseCallBackPluginName("thisplugin"), importType));
        // 设置插入类型
        importExcelFormParameter.getCustomParams().put("importType", importType);
        // 设置项目分类Id
        Object projectKindId = this.getModel().getValue("projectkind_id");
        importExcelFormParameter.getCustomParams().put("projectKindId", projectKindId);
        // 从其他模板中引入任务时，修改标题
        if (StringUtils.equals("othertpl", importType)) {
            importExcelFormParameter.setCaption(ResManager.loadKDString("引入其他模板任务", "PlanTemplateEditPlugin_14", "pccs-placs-formplugin", new Object[0]));
        }
        this.getView().showForm(importExcelFormParameter);
    }

    /**
     * 删除任务清单数据后是否分组节点
     */
    protected void setIsGroupNodeWhenDel(){
        // Flushes the cache, gathers every row's pid as a string, and sets isGroupNode to false on
        // each row whose key is not found in that set; the changed rows are then pushed back and
        // the grid redrawn.
        this.getModel().updateCache();
        DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
        Set<String> parentSet = new HashSet<>(16);
        for (DynamicObject taskEntry : taskEntryCol) {
            parentSet.add(taskEntry.getString("pid"));
        }
        for (DynamicObject taskEntry : taskEntryCol) {
            if (!parentSet.contains(taskEntry.getPkValue())) {
                taskEntry.set("isGroupNode", Boolean.FALSE);
            }
        }
        this.getModel().updateEntryCache(taskEntryCol);
        this.getView().updateView("taskentry");
    }

    /**
     * 前提任务校验
     */
    protected void verifyTaskIsPre(BeforeDoOperationEventArgs args) {
        // Without a selection the add-child operation is cancelled silently.
        TreeEntryGrid grid = this.getControl("taskentry");
        int[] selRows = grid.getSelectRows();
        if (null == selRows || selRows.length == 0) {
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection taskEntrys = this.getModel().getEntryEntity("taskentry");
        // Keys of every task used as a predecessor, taken from pretaskid of rows that have
        // predecessor text, in string form.
        Set<String> preTaskId = taskEntrys.stream().filter(task -> StringUtils.isNotBlank(task.get("pretask")))
                .map(task -> task.get("pretaskid").toString()).collect(Collectors.toSet());
        if (preTaskId.isEmpty()) {
            return;
        }
        DynamicObject currentEntry = this.getModel().getEntryRowEntity("taskentry", selRows[0]);
        // Only the first selected row is checked. The prompt does not cancel the operation; the
        // child is added, and the answer is handled later under NEW_TASK_CONFIRM.
        if (preTaskId.contains(currentEntry.getPkValue().toString())) {
            this.getView().showConfirm(ResManager.loadKDString("此任务作为其他任务的前置任务，若新增子级，会清除其他任务的前置任务关系，是否继续？",
                            "PlanTemplateEditPlugin_30", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(NEW_TASK_CONFIRM));
        }
    }

    /**
     * 绝对耗时汇总根据子节点汇总到过程节点（父节点）
     */
    protected void sumToParent() {
        // Rolls durations up the tree. Parent rows are zeroed, each row's depth is found by
        // walking its pid chain, rows are sorted deepest first, and each row's duration is added
        // to its parent, so a parent already holds its whole subtree when it adds itself to its
        // own parent. Example: A at the root over B and D(3), with C(5) under B: C gives B 5, then
        // B and D give A 5 and 3, so A is 8.
        int entryRowCount = this.getModel().getEntryRowCount("taskentry");
        if (entryRowCount <= 0) {
            return;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
        // The current row index is stored in the page cache under "rowIndex" before the data is
        // reshaped.
        this.getPageCache().put("rowIndex", rowIndex + "");
        this.getModel().updateCache();
        DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
        // The copy holds the same row objects, so sorting it leaves the grid order alone while
        // edits still land on the real rows.
        DynamicObjectCollection taskEntryCopy = new DynamicObjectCollection();
        taskEntryCopy.addAll(taskEntryCol);
        // 任务ID与层级、任务ID与任务实体的映射
        Map<String, Integer> idLevelMap = new HashMap<>(16);
        Map<String, DynamicObject> idDynamicObjectMap = new HashMap<>(16);
        for (DynamicObject taskEntry : taskEntryCopy) {
            idDynamicObjectMap.put(taskEntry.getString("id"), taskEntry);
            if (!taskEntry.getBoolean("isleaf")) {
                taskEntry.set("absoluteduration", BigDecimal.ZERO);
            }
        }
        for (DynamicObject taskEntry : taskEntryCopy) {
            int level = 1;
            String parentId = taskEntry.getString("pid");
            // A pid of "0" or null marks a root; the walk also stops at a parent that is not in
            // the grid, and the level cap at the row count ends it when pid links form a loop.
            while (!("0".equals(parentId) || parentId == null) && idDynamicObjectMap.containsKey(parentId) && level <= idDynamicObjectMap.size()) {
                level++;
                parentId = idDynamicObjectMap.get(parentId).getString("pid");
            }
            idLevelMap.put(taskEntry.getString("id"), level);
        }
        // Negated level gives descending depth; rows at equal depth keep no set order, which does
        // not change the sums.
        taskEntryCopy.sort(Comparator.comparingInt(o2 -> -idLevelMap.get(o2.getString("id"))));
        for (DynamicObject taskEntry : taskEntryCopy) {
            String parentId = taskEntry.getString("pid");
            if ("0".equals(parentId) || parentId == null) {
                continue;
            }
            DynamicObject parent = idDynamicObjectMap.get(parentId);
            if (parent == null) {
                continue;
            }
            parent.set("absoluteduration", parent.getBigDecimal("absoluteduration").add(taskEntry.getBigDecimal("absoluteduration")));
        }
        // The original collection's rows were changed in place through the copy, so it is what
        // gets pushed to the cache.
        this.getModel().updateEntryCache(taskEntryCol);
        this.getView().updateView("taskentry");
    }

    /**
     * 判断是否是叶子
     */
    protected void setIsLeaf() {
        // Marks every row as a leaf ("1"), then marks as "0" each row that some row names as its
        // pid. The view is not refreshed here; the callers shown follow with sumToParent or
        // updateView.
        this.getModel().updateCache();
        DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
        Map<Object, DynamicObject> taskIdMap = new HashMap<>(16);
        for (DynamicObject taskEntry : taskEntryCol) {
            taskEntry.set("isleaf", "1");
            taskIdMap.put(taskEntry.get("id"), taskEntry);
        }
        for (DynamicObject taskEntry : taskEntryCol) {
            DynamicObject parentTask = taskIdMap.get(taskEntry.get("pid"));
            if (parentTask != null) {
                parentTask.set("isleaf", "0");
            }
        }
    }

    /**
     * 升级
     */
    protected void upGrade() {
        // Moves the current row up one level by giving it its parent's pid, so it becomes its
        // former parent's sibling. Example: row 3 with pid P, where row 1 has key P and pid R,
        // ends with pid R. Row 0 and rows with pid 0 are refused as roots.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
        DynamicObject currentRowIndex = this.getModel().getEntryRowEntity("taskentry", rowIndex);
        if (currentRowIndex == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "PlanTemplateEditPlugin_31", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        String parentId = String.valueOf(this.getModel().getValue("pid", rowIndex));
        if (rowIndex == 0 || Long.parseLong(parentId) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前节点为根节点，无法升级。", "PlanTemplateEditPlugin_32", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        // 向上查找父节点
        for (int i = rowIndex - 1; i >= 0; i--) {
            String curRowId = this.getModel().getEntryRowEntity("taskentry", i).getString("id");
            if (parentId.equals(curRowId)) {
                String parentpId = String.valueOf(this.getModel().getValue("pid", i));
                this.getModel().getEntryRowEntity("taskentry", rowIndex).set("pid", parentpId);
                // 将原父节点设置成非分组节点
                this.getModel().getEntryRowEntity("taskentry", i).set("isGroupNode", Boolean.FALSE);
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("当前节点为根节点，无法升级。", "PlanTemplateEditPlugin_32", "pccs-placs-formplugin", new Object[0]));
    }

    /**
     * 降级
     */
    protected void downGrade() {
        // Moves the current row down one level under the nearest earlier row sharing its pid.
        // Example: A and B at pid 0 followed by C at pid 0 makes B the parent of C; with A, A1
        // under A, then C, the scan skips A1 and picks A.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
        DynamicObject currentRowIndex = this.getModel().getEntryRowEntity("taskentry", rowIndex);
        if (currentRowIndex == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "PlanTemplateEditPlugin_31", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        String parentId = String.valueOf(this.getModel().getValue("pid", rowIndex));
        int rowCount = this.getModel().getEntryRowCount("taskentry");
        if (rowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该节点是本级节点的第一个节点，不允许降级。", "PlanTemplateEditPlugin_5", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        // The search stops at the first match above; with no earlier row at the same level, a tip
        // says the row is the first of its level.
        for (int i = rowIndex - 1; i >= 0; i--) {
            String parentpId = String.valueOf(this.getModel().getValue("pid", i));
            if (StringUtils.equals(parentId, parentpId)) {
                String curRowId = this.getModel().getEntryRowEntity("taskentry", i).getString("id");
                this.getModel().getEntryRowEntity("taskentry", rowIndex).set("pid", curRowId);
                // 将变化后的父节点设置成非分组节点
                this.getModel().getEntryRowEntity("taskentry", i).set("isGroupNode", Boolean.FALSE);
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("该节点是本级节点的第一个节点，不允许降级。", "PlanTemplateEditPlugin_5", "pccs-placs-formplugin", new Object[0]));
    }

    /**
     * 更新引用当前任务作为前置任务的任务的前置任务名称
     *
     * @param changeData
     */
    protected void updateReferTaskPreTaskName(ChangeData changeData) {
        // When a task is renamed, every row whose pretaskid equals the renamed row's key gets the
        // new name in its pretask text; keys are compared as Long values.
        int rowIndex = changeData.getRowIndex();
        DynamicObject taskEntry = this.getModel().getEntryRowEntity("taskentry", rowIndex);
        DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
        for (int i = 0; i < taskEntryCol.size(); i++) {
            DynamicObject task = taskEntryCol.get(i);
            Long preTaskId = task.getLong("pretaskid");
            if (taskEntry.getPkValue().equals(preTaskId)) {
                this.getModel().setValue("pretask", taskEntry.getString("taskname"), i);
            }
        }
    }

    /**
     * The dialog returns the uploaded file's URL; a null or blank URL ends the import quietly.
     * Each parsed row becomes a new task row with a pre-generated key, and cells are dispatched on
     * columnKey: lookups by name for control level, task type and spectype, numbers for durations,
     * fixed words for achievementnode and logical, and names for parent and predecessor, which are
     * resolved in a second pass.
     */
    protected void importFromExcel(ClosedCallBackEvent closedCallBackEvent) {
        String url = (String) closedCallBackEvent.getReturnData();
        if (url == null || "".equals(url.trim())) {
            return;
        }
        String columnKeyHash = POIHelper.stringArrayToHash(getExcelColumnKey());
        PlanTaskPOIHelper helper = new PlanTaskPOIHelper();

        JSONArray jsonArray = helper.newInputExcelForTask(url, columnKeyHash);
        if (jsonArray == null || jsonArray.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("导入内容为空。请检查模板是否匹配，或者导入文件是否为空。", "PlanTemplateEditPlugin_33", "pccs-placs-formplugin", new Object[0]));
            return;
        }
        QFilter QueryFilter = null;
        HashMap<Long, String> parentMap = new HashMap<>(16);
        HashMap<Long, String> preMap = new HashMap<>(16);
        HashMap<String, Long> nameMap = new HashMap<>(16);
        HashSet<String> parentNameSet = new HashSet<>(16);
        //对象实体类型
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentry");
        DynamicObjectType entryDt = entries.getDynamicObjectType();
        List<DynamicObject> entryList = new ArrayList<>();
        ORM orm = ORM.create();
        // One key per parsed row, generated in a single batch before any row is built, so names
        // can be tied to keys as rows are read.
        long[] entryIds = orm.genLongIds(entryDt, jsonArray.size());
        int index = 0;
        for (Object json : jsonArray) {
            JSONArray jArray = JSONArray.parseArray(json.toString());
            DynamicObject entry = new DynamicObject(entryDt);
            Long entryId = entryIds[index++];
            entry.set("id", entryId);
            for (Object jsonObject : jArray) {
                JSONObject jObject = JSONObject.parseObject(jsonObject.toString());
                String columnKey = jObject.getString("columnKey");
                // A missing cell value is treated as an empty string, which the name lookups and
                // mappings below then receive.
                String value = jObject.get("cellValue") != null ? jObject.get("cellValue").toString() : "";
                DynamicObject controlLevel;
                DynamicObject taskType;
                DynamicObject spectType;
                QueryFilter = new QFilter("name", "=", value);
                Object o = jObject.get("cellValue");
                switch (columnKey) {
                    case "taskname":
                        entry.set("taskname", value);
                        // Later rows overwrite earlier ones in nameMap, so with duplicate task
                        // names a parent or predecessor by that name resolves to the last such
                        // row.
                        nameMap.put(value, entryId);
                        break;
                    case "controllevel":
                        controlLevel = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "controllevel"), "id,number,name", new QFilter[]{QueryFilter});
                        entry.set("controllevel", controlLevel);
                        break;
                    case "tasktype":
                        taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "id,number,name", new QFilter[]{QueryFilter});
                        entry.set("tasktype", taskType);
                        break;
                    case "spectype":
                        Object projectKindId = this.getModel().getValue("projectkind_id");
                        QFilter kindFilter = (new QFilter("group", "=", projectKindId)).or(new QFilter("group", "=", 0L));
                        // spectype is looked up by name within the current project kind or group
                        // 0, the same scope as the F7 list.
                        spectType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id,number,name", new QFilter[]{QueryFilter, kindFilter});
                        entry.set("spectype", spectType);
                        break;
                    case "absoluteduration":
                        // A blank cell sets the duration to zero; a non-blank cell is used only
                        // when the reader returned a BigDecimal, otherwise the field stays unset.
                        if (!StringUtils.equals("", value)) {
                            if (o instanceof BigDecimal) {
                                BigDecimal absoluteshedule = (BigDecimal) o;
                                entry.set("absoluteduration", absoluteshedule);
                            }
                        } else {
                            entry.set("absoluteduration", BigDecimal.ZERO);
                        }
                        break;
                    case "achievementnode":
                        // Only the words "是" and "否" set achievementnode; any other text leaves it
                        // unset.
                        switch (value) {
                            case "是":
                                entry.set("achievementnode", DefaultEnum.YES.getValue());
                                break;
                            case "否":
                                entry.set("achievementnode", DefaultEnum.NO.getValue());
                                break;
                            default:
                                break;
                        }
                        break;
                    case "pretask":
                        preMap.put(entryId, value);
                        break;
                    case "logical":
                        // Only the four named start and finish pairs set logical; any other text
                        // leaves it unset.
                        switch (value) {
                            case "开始-开始":
                                entry.set("logical", LogicalEnum.START_START.getValue());
                                break;
                            case "开始-完成":
                                entry.set("logical", LogicalEnum.START_FINISH.getValue());
                                break;
                            case "完成-开始":
                                entry.set("logical", LogicalEnum.FINISH_START.getValue());
                                break;
                            case "完成-完成":
                                entry.set("logical", LogicalEnum.FINISH_FINISH.getValue());
                                break;
                            default:
                                break;
                        }
                        break;
                    case "relativeduration":
                        if (!StringUtils.equals("", value)) {
                            if (o instanceof BigDecimal) {
                                BigDecimal relativeduration = (BigDecimal) o;
                                entry.set("relativeduration", relativeduration);
                            }
                        } else {
                            entry.set("relativeduration", BigDecimal.ZERO);
                        }
                        break;
                    // Every row records its parent name, blank included; non-blank names are also
                    // gathered so their rows can be marked as parents.
                    case "parent":
                        parentMap.put(entryId, value);
                        if (!StringUtils.equals("", value)) {
                            parentNameSet.add(value);
                        }
                        break;
                    default:
                        break;
                }

            }
            entryList.add(entry);
        }

        for (DynamicObject entry : entryList) {
            String taskName = entry.getString("taskname");
            if (parentNameSet.contains(taskName)) {
                entry.set("isleaf", Boolean.FALSE);
            }
            // Rows with no parent cell, or with a parent name not found among the imported task
            // names, keep an unset pid.
            String parentName = parentMap.get(entry.getLong("id"));
            if (!StringUtils.equals("", parentName)) {
                Long parentId = nameMap.get(parentName);
                if (parentId != null) {
                    entry.set("pid", parentId);
                }
            }
            String preName = preMap.get(entry.getLong("id"));
            if (!StringUtils.equals("", preName)) {
                // A predecessor name that matches an imported task sets both pretask and
                // pretaskid; an unknown name clears logical and sets relativeduration to zero,
                // leaving the row without a predecessor.
                Long preId = nameMap.get(preName);
                if (preId != null) {
                    entry.set("pretask", preName);
                    entry.set("pretaskid", preId);
                } else {
                    entry.set("logical", "");
                    entry.set("relativeduration", BigDecimal.ZERO);
                }

            }
        }
        // The grid is emptied, the cache flushed, the now empty collection read again and filled
        // with the new rows, then pushed back, expanded and redrawn.
        this.getModel().deleteEntryData("taskentry");
        this.getModel().updateCache();
        entries = this.getModel().getEntryEntity("taskentry");
        entries.addAll(entryList);
        this.getModel().updateEntryCache(entries);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("taskentry");//模板实体自动展开
        treeEntryGrid.setCollapse(false);
        this.getView().updateView("taskentry");
    }

    /**
     * Opens the predecessor picker modally; the chosen task comes back through the
     * "plantplpretask" action to planTplPreTaskCloseCallBack.
     */
    protected void showSelectPreTaskForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "plantplpretask"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("任务列表", "PlanTemplateEditPlugin_7", "pccs-placs-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this.getCloseCallBackPluginName("thisplugin"), "plantplpretask"));
        this.getView().showForm(showParameter);
    }

    /**
     * "thisplugin" resolves to this plugin's own name for close callbacks; any other value gives
     * an empty string.
     */
    protected String getCloseCallBackPluginName(String closeCallBackAction) {
        String pluginName = "";
        if (StringUtils.equals("thisplugin", closeCallBackAction)) {
            pluginName = this.getPluginName();
        }
        return pluginName;
    }

    /**
     * Sets leaf flags around the row just added, taken as the first selected row; with no
     * selection nothing happens.
     */
    protected void rebuildTreeStructure() {
        TreeEntryGrid grid = this.getControl("taskentry");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        int index = selectRows[0];
        DynamicObject entry = this.getModel().getEntryRowEntity("taskentry", index);
        // 获取当前行数据的pid
        long pid = entry.getLong("pid");
        // 再次获取现在子节点总数
        int rows = this.getModel().getEntryRowCount("taskentry");
        // 如果插入的行pid为0，则说明为根行，设置为叶子节点
        if (pid == 0) {
            this.getModel().setValue(IS_LEAF, DefaultEnum.YES.getValue(), index);
        } else {
            // Every row whose key equals the pid is flagged as a parent, and the new row as a
            // leaf.
            for (int i = 0; i < rows; i++) {
                DynamicObject row = this.getModel().getEntryRowEntity("taskentry", i);
                // 判断id是否与当前行的pid相等
                if (pid == Long.parseLong(row.getPkValue().toString())) {
                    // 父行设为非叶子节点，当前行设为叶子节点
                    this.getModel().setValue(IS_LEAF, DefaultEnum.NO.getValue(), i);
                    this.getModel().setValue(IS_LEAF, DefaultEnum.YES.getValue(), index);
                }
            }
        }
    }

}
