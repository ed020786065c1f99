/*
 * Drives a read-mostly task view form: it registers tab and hyperlink listeners, fills the form's
 * entry grids from stored task, task report, duty transfer and assist transfer records when their
 * tab is selected, and opens related task or report forms from grid links. Tab selection goes
 * through tabSelected to one loader per tab. The meeting resolution and associated task loaders
 * set flags in the page cache so they query only once per page, while the report, transfer and
 * task detail tabs are rebuilt on every selection. afterBindData sets up visibility, the deviation
 * colour and the initially active tab. Before the taskreport toolbar operation runs, doTaskReport
 * checks workflow state and the current user's role, then opens the report form in edit or add-new
 * mode.
 */
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class TaskReportViewFormPlugin extends AbstractPlacsBillPlugin implements TabSelectListener, HyperLinkClickListener {

    /**
     * Used as the task report entity key, as the hidden report-id column on the report history
     * grid, and as the operation key in beforeDoOperation; that switch case needs it to stay a
     * compile-time constant.
     */
    private static final String TASKREPORT = "taskreport";

    /**
     * Passed to the report form under the custom param "person" when the current user is the
     * task's responsible person or sharer.
     */
    public final static int RESPONORSHARE_PEERSONTYPE = 1;

    /**
     * Passed under "person" when the current user is only among the task's cooperation persons.
     */
    public final static int COOPERATE_PERSONTYPE = 2;

    /**
     * Without these registrations, tabSelected and hyperLinkClick never fire; all three grids
     * share one hyperlink handler, which tells them apart by the clicked field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        EntryGrid entryGrid = this.getControl("associalentryentity");
        entryGrid.addHyperClickListener(this);

        EntryGrid hbentryGrid = this.getControl("reportentryentity");// 相关进度汇报实体历史添加超链接功能。
        hbentryGrid.addHyperClickListener(this);

        EntryGrid fileGrid = this.getView().getControl("taskreferdocentry");// 相关文档名称添加超链接
        fileGrid.addHyperClickListener(this);
    }

    /**
     * Branches on the clicked field: gltaskname comes from the associated task grid, resultdate
     * from the report history grid, and referdocname from the related document grid; clicks on any
     * other field are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        if (StringUtils.equals("gltaskname", fieldName)) {
            // 打开任务
            Map<String, Object> paramMap = new HashMap<>();
            // The cell holds the linked task object; an empty cell opens nothing.
            DynamicObject task = (DynamicObject) this.getModel().getValue("gltaskname", rowIndex);
            if (task != null) {
                // Opens the reporttaskview form of the current app for that task in a new main
                // tab, keyed by the task id as a string.
                paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
                paramMap.put("pkId", String.valueOf(task.getPkValue()));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                showParameter.setAppId(this.getAppId());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals("resultdate", fieldName)) {
            // Both ids come from hidden columns filled by setReportRecordEntryByRowIndex, so every
            // row built by this plugin carries them.
            Object taskreportId = this.getModel().getValue(TASKREPORT, rowIndex);
            Object taskId = this.getModel().getValue("historytask", rowIndex);
            String status = (String)this.getModel().getValue("resultstatus", rowIndex);
            HashMap<String, Object> map = new HashMap<>();
            map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), TASKREPORT));
            map.put("pkId", taskreportId);
            map.put("taskId", taskId);
            // The report form receives the row's task id under both "taskId" and "hyper".
            map.put("hyper",taskId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setAppId(this.getAppId());
            // A report whose status is not CHECKED (compared case-insensitively) can be opened
            // only by its last modifier, and then in edit mode; a CHECKED report always opens
            // read-only.
            if ((!StatusEnum.CHECKED.getValue().equalsIgnoreCase(status))) {
                String userId = RequestContext.get().getUserId();
                // The report id is reloaded from storage so the modifier check uses the stored
                // record rather than the grid copy.
                QFilter taskreportFilter = new QFilter("id", "=", Long.parseLong(taskreportId.toString()));
                QFilter[] filters = {taskreportFilter};
                DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), TASKREPORT),
                        ProgressReportConstant.AllProperty, filters);
                // An empty load result gets the same "not the reporter" message as a modifier
                // mismatch.
                if(null == taskReportObjs || taskReportObjs.length <= 0) {
                    this.getView().showMessage(ResManager.loadKDStringExt("不是当前任务的汇报人，不能汇报。", "TaskReportViewFormPlugin_0", "pccs-placs-formplugin", new Object[0]));
                    return;
                }
                DynamicObject modifier = taskReportObjs[0].getDynamicObject("modifier");
                // The check compares the current user id against the id string of the report's
                // modifier, not against the report person column shown in the grid.
                if (!StringUtils.equals(userId, modifier.getString("id"))) {
                    this.getView().showMessage(ResManager.loadKDStringExt("不是当前任务的汇报人，不能汇报。", "TaskReportViewFormPlugin_0", "pccs-placs-formplugin", new Object[0]));
                    return;
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);

        } else if (StringUtils.equals("referdocname", fieldName)) { //超链接下载附件
            // Each element of the row's attachment collection holds the actual attachment at
            // property index 1; elements without an attachment or url are skipped, so a row with
            // several files starts several downloads.
            DynamicObject taskref = getModel().getEntryRowEntity("taskreferdocentry", event.getRowIndex());
            DynamicObjectCollection taskDoc = taskref.getDynamicObjectCollection("attachment");
            for (DynamicObject referDoc : taskDoc) {
                DynamicObject attachment = referDoc.getDynamicObject(1);
                if (null == attachment || null == attachment.get("url")) {
                    continue;
                }
                this.getView().download(attachment.get("url").toString());
            }
        }
    }

    /**
     * The form's data entity is the task being viewed; taskDetailTab reads it itself, while the
     * other loaders receive it as an argument.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String key = event.getTabKey();
        DynamicObject task = getModel().getDataEntity();
        if (StringUtils.equals(key, "tasktab")) {
            taskDetailTab();
        } else if (StringUtils.equals(key, "reporttab")) {
            reportRecordTab(task);
        } else if (StringUtils.equals(key, "abouttask")) {
            associalTaskTab(task);
        } else if (StringUtils.equals(key, "transfertab")) {
            transferTaskTab(task);
        }else if (StringUtils.equals(key, "meetresolution")) {
            meetresolutionTab(task);
        }

    }

    /**
     * Lists the CHECKED tasks whose meettask points at the current task, building one
     * meetingentity row per task.
     */
    protected void meetresolutionTab(DynamicObject task){
        String isInitresolutionTab = this.getPageCache().get("meetresolutionTab");
        if(StringUtils.equals(isInitresolutionTab, "true")){
            return;
        }

        QFilter taskId = new QFilter("meettask","=",task.getPkValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = {taskId,statusFilter};
        DynamicObject[] meetingTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),"task"), TaskConstant.AllProperty, filters);

        DynamicObjectCollection meetingEntity=this.getModel().getEntryEntity("meetingentity");

        meetingEntity.clear(); //先清空分录，可能存在上一次的残留数据。
        for (DynamicObject meetingTask : meetingTasks) {
            DynamicObject newRow= meetingEntity.addNew();
            newRow.set("meettask",meetingTask);
        }
        // The grid is refreshed only when rows were added, but the cache flag is set either way,
        // so an empty result is not queried again on this page.
        if(meetingEntity.size()>0){
            this.getModel().updateEntryCache(meetingEntity);
            this.getView().updateView("meetingentity");
        }
        this.getPageCache().put("meetresolutionTab","true");
    }

    /**
     * Has no cache flag, so both transfer grids are rebuilt from storage each time the tab is
     * selected; only CHECKED duty transfers and CHECKED assist transfers of this task are shown.
     */
    protected void transferTaskTab(DynamicObject task) {
        QFilter taskId = new QFilter("task", "=", task.getPkValue());
        QFilter dstatus = new QFilter("dstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = {taskId,dstatus};
        DynamicObject[] dutys = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "dutytransfer"),
                "transferdate, presponsibleperson, aresponsibleperson, aresponsibledept, transferperson, remark, dstatus, islatestd", filters);
        DynamicObjectCollection dutyRecords = getModel().getEntryEntity("dutyentity");
        dutyRecords.clear();
        for (DynamicObject duty : dutys) {
            // Rows are built as new objects of the grid's own row type, and only the listed
            // display fields are copied across from each transfer record.
            DynamicObject dutyRecord = new DynamicObject(dutyRecords.getDynamicObjectType());
            dutyRecord.set("transferdate", duty.get("transferdate"));
            dutyRecord.set("presponsibleperson", duty.get("presponsibleperson"));
            dutyRecord.set("aresponsibleperson", duty.get("aresponsibleperson"));
            dutyRecord.set("aresponsibledept", duty.get("aresponsibledept"));
            dutyRecord.set("transferperson", duty.get("transferperson"));
            dutyRecord.set("remark", duty.get("remark"));
            dutyRecords.add(dutyRecord);
        }
        // The duty grid is refreshed even when no rows were added, so a cleared grid is redrawn
        // empty.
        getModel().updateEntryCache(dutyRecords);
        getView().updateView("dutyentity");

        QFilter ataskId = new QFilter("atask", "=", task.getPkValue());
        QFilter astatus = new QFilter("astatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] afilters = {ataskId,astatus};

        DynamicObject[] assists = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "assisttransfer"),
                "atransferdate, pmulticooperationperson, amulticooperationperson, amulticooperationdept, atransferperson, aremark, astatus, islatesta",
                afilters);
        DynamicObjectCollection assistRecords = getModel().getEntryEntity("assistentity");
        assistRecords.clear(); // 填充前清空记录。
        DynamicObject assistRecord = null;
        for(DynamicObject assist : assists){
            assistRecord = new DynamicObject(assistRecords.getDynamicObjectType());
            assistRecord.set("atransferdate", assist.get("atransferdate"));
            // Cooperation persons and departments are multi-valued, so whole collections are
            // copied instead of single values.
            assistRecord.set("pmulticooperationperson", assist.getDynamicObjectCollection("pmulticooperationperson"));
            assistRecord.set("amulticooperationperson", assist.getDynamicObjectCollection("amulticooperationperson"));
            assistRecord.set("amulticooperationdept", assist.getDynamicObjectCollection("amulticooperationdept"));
            assistRecord.set("atransferperson", assist.get("atransferperson"));
            assistRecord.set("aremark", assist.get("aremark"));
            assistRecords.add(assistRecord);
        }
        // The assist grid is only refreshed when at least one record was added.
        if(assistRecords.size()>0) {
            getModel().updateEntryCache(assistRecords);
            getView().updateView("assistentity");
        }
    }

    /**
     * Builds the associated task grid once per page, with glrefer marking each row's kind: 1 for
     * the predecessor, 2 for successors, 3 for decomposition tasks.
     */
    protected void associalTaskTab(DynamicObject task) {
        String isInitReferTaskTab = this.getPageCache().get("refertaskTab");
        if (StringUtils.equals(isInitReferTaskTab, "true")) {// 关联任务
            return;
        }
        this.getModel().deleteEntryData("associalentryentity");
        DynamicObject preTask = task.getDynamicObject("pretask");
        DynamicObjectCollection entries = this.getModel().getEntryEntity("associalentryentity");
        if (preTask != null) {// 紧前任务
            DynamicObject entry = entries.addNew();
            entry.set("gltaskname", preTask);
            entry.set("glrefer", "1");
            // For the predecessor row the dependency type is the current task's own logical value,
            // since that task stores its link to its predecessor; successor rows use the
            // successor's logical value instead.
            entry.set("gldjgx", task.getString("logical"));
        }
        // Successors are CHECKED tasks naming this task as pretask whose relationtask is 0,
        // meaning they are linked to no other task.
        QFilter relateTaskFilter = new QFilter("relationtask", "=", 0);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter preTaskFilter = new QFilter("pretask", "=", Long.valueOf(task.getPkValue().toString()));
        DynamicObject[] afterTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                "id,name,pretask,logical", new QFilter[]{preTaskFilter, relateTaskFilter, statusFilter});
        for (DynamicObject afterTask : afterTaskArr) {// 紧后任务
            DynamicObject entry = entries.addNew();
            entry.set("gltaskname", afterTask);
            entry.set("glrefer", "2");
            entry.set("gldjgx", afterTask.getString("logical"));
        }
        // The filter is reused for a second query: CHECKED tasks whose relationtask is the current
        // task, whose ids then act as parents of the decomposition tasks.
        relateTaskFilter = new QFilter("relationtask", "=", task.getPkValue());
        DynamicObject[] relateTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id",
                new QFilter[]{relateTaskFilter, statusFilter});
        Set<Object> relateTaskIdSet = Arrays.stream(relateTasks).map(o -> o.getPkValue()).collect(Collectors.toSet());
        // The decomposition query runs only when at least one related task exists, so no "in"
        // filter is built on an empty set.
        if (relateTaskIdSet != null && !relateTaskIdSet.isEmpty()) {
            QFilter parentFilter = new QFilter("parent", "in", relateTaskIdSet);
            // Only child tasks whose task source number is DECOMPOSITIONTASK_S and whose status is
            // CHECKED are listed.
            QFilter taskSourceFilter = new QFilter("tasksource.number", "=", "DECOMPOSITIONTASK_S");
            DynamicObject[] decomposeTaskArr = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id,name",
                    new QFilter[]{parentFilter, taskSourceFilter, statusFilter});
            for (DynamicObject decomposeTask : decomposeTaskArr) {// 分解任务
                DynamicObject entry = entries.addNew();
                entry.set("gltaskname", decomposeTask);
                entry.set("glrefer", "3");
            }
        }

        // The entry cache is updated before the view refresh so the new rows are what the grid
        // shows; the flag is set last.
        this.getModel().updateEntryCache(entries);
        this.getView().updateView("associalentryentity");
        this.getPageCache().put("refertaskTab", "true");
    }

    /**
     * When the task has a relation task, reports are read from that related task instead of this
     * one.
     */
    protected void reportRecordTab(DynamicObject task) {
        QFilter taskid = new QFilter("task", "=", task.getPkValue());
        DynamicObject relationTask = task.getDynamicObject("relationtask");
        if (relationTask != null) {
            taskid = new QFilter("task", "=", relationTask.getPkValue());
        }
        QFilter[] filters = {taskid};
        // Sorting by modifytime descending puts the newest report first; setAchievementAttachments
        // relies on index 0 being the latest report, and the extra achieveentity fields are loaded
        // for it.
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), TASKREPORT),
                ProgressReportConstant.AllProperty+",achieveentity.id,achieveentity.attachmentfield,achieveentity.resultname,achieveentity.desc,achieveentity.force,achieveentity.resultid,achieveentity.frequency",
                filters,"modifytime desc");

        setReportRecordEntry(task, taskReportObjs);
        setAchievementEntry(task,taskReportObjs);
    }

    /**
     * Clears the history grid, adds one row per report in the given order, appends older-version
     * reports, then refreshes the grid once at the end.
     */
    protected void setReportRecordEntry(DynamicObject task, DynamicObject[] taskReportObjs) {
        this.getModel().deleteEntryData("reportentryentity");
        for (DynamicObject taskreport : taskReportObjs) {
            int rowIndex = this.getModel().createNewEntryRow("reportentryentity");
            setReportRecordEntryByRowIndex(taskreport, rowIndex);
        }
        setHistoryReportRecordEntry(task);

        this.getView().updateView("reportentryentity");
    }

    /**
     * Runs only for the latest version of a changed task, meaning islatest is true and both
     * sourcetask and prechangetask are set; it appends the CHECKED reports of every non-latest
     * task sharing the same sourcetask.
     */
    protected void setHistoryReportRecordEntry(DynamicObject task){
        boolean isLatest = task.getBoolean("islatest");
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        DynamicObject precChangeTask = task.getDynamicObject("prechangetask");
        if (!isLatest || precChangeTask==null || sourceTask==null) {
            return;
        }

        QFilter sourceTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
        QFilter isLatestFilter = new QFilter("islatest","=",false);
        QFilter[] filters = {sourceTaskFilter,isLatestFilter};
        DynamicObject[] historyTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"),
                "id",
                filters);
        Set<Object> taskIds = new HashSet<>(historyTasks.length);
        for(DynamicObject historyTask : historyTasks){
            taskIds.add(historyTask.getPkValue());
        }

        QFilter taskid = new QFilter("task", "in", taskIds);
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        filters = new QFilter[]{taskid,taskreportStatus};
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), TASKREPORT),
                ProgressReportConstant.AllProperty,
                filters,"modifytime desc");
        // Collects the new row indices so only the appended history rows turn grey; for example,
        // with 3 current reports in rows 0 to 2 and 2 history reports, rows 3 and 4 are coloured.
        int[] oldTaskReportIndex = new int[taskReportObjs.length];
        int i=0;
        for (DynamicObject taskreport : taskReportObjs) {
            int rowIndex = this.getModel().createNewEntryRow("reportentryentity");
            oldTaskReportIndex[i++] = rowIndex;
            setReportRecordEntryByRowIndex(taskreport, rowIndex);
        }
        if(oldTaskReportIndex.length>0){
            EntryGrid reportEntry = this.getView().getControl("reportentryentity");
            reportEntry.setRowBackcolor("lightgrey",oldTaskReportIndex);
        }
    }

    /**
     * Copies one report into the given history row; the hidden taskreport and historytask columns
     * are what hyperLinkClick later reads, and the report's task reference must be set for the
     * historytask value.
     */
    protected void setReportRecordEntryByRowIndex(DynamicObject taskreport,int rowIndex){
        this.getModel().setValue("resultdate", taskreport.getDate("modifytime"), rowIndex);
        this.getModel().setValue("completeprocess", taskreport.getString("percent"), rowIndex);
        this.getModel().setValue("resultstatus", taskreport.get("billstatus"), rowIndex);
        this.getModel().setValue("reportperson", taskreport.get("huibaoperson"), rowIndex);
        this.getModel().setValue("completedesc", taskreport.get("reportdesc"), rowIndex);
        this.getModel().setValue(TASKREPORT, taskreport.getPkValue(), rowIndex);// 为当前行 汇报对象
        this.getModel().setValue("historytask", taskreport.getDynamicObject("task").getPkValue(), rowIndex);// 为当前行 汇报所属任务
        this.getModel().setValue("autocompleteentry",taskreport.getBoolean("autocomplete"),rowIndex);
    }

    protected void setAchievementEntry(DynamicObject task, DynamicObject[] taskReportObjs) {
        // The relation task is reloaded by id so its transaction types and result document entries
        // are read from the stored task.
        DynamicObject relationTask = task.getDynamicObject("relationtask"); //有关联任务时，以关联任务的成果要求为准
        if (null != relationTask) {
            relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(),
                    MetaDataUtil.getEntityId(getAppId(), "task"));
            task = relationTask;
        }
        // When any transaction type is the result type, the result document panel is shown and the
        // plain report attachment control is hidden; otherwise it is the other way round and the
        // grid is left unfilled.
        if (hideResultdocapByTransactionType(task.get("transactiontype"))) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
            this.getView().setVisible(Boolean.FALSE, "reportattach");
            // The task is loaded in full again here so taskresultdocentry is available even when
            // no relation task was loaded above.
            task = BusinessDataServiceHelper.loadSingle(task.getPkValue(),
                    MetaDataUtil.getEntityId(getAppId(), "task"));
            DynamicObjectCollection taskcg = task.getDynamicObjectCollection("taskresultdocentry");
            setAchievementAttachments(taskcg, taskReportObjs);
            this.getView().updateView("taskresultdocentry");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
            this.getView().setVisible(Boolean.TRUE, "reportattach");
        }
    }

    /**
     * Matches report achievement rows to the task's result requirements by resultid. Only the
     * newest report (index 0) supplies newattachment; all older reports are grouped per resultid
     * and their attachments merged into historyattachment. For example, with reports R1 (newest),
     * R2 and R3 each holding result 7, newattachment is R1's files and historyattachment is R2's
     * plus R3's.
     */
    protected void setAchievementAttachments(DynamicObjectCollection taskcg, DynamicObject[] taskReportObjs){
        Map<String, DynamicObject> newMap = new HashMap<>();
        Map<String, List<DynamicObject>> oldMap = new HashMap<>();
        for (int i=0;i<taskReportObjs.length;i++) {
            DynamicObjectCollection achievementEntrys = taskReportObjs[i].getDynamicObjectCollection("achieveentity");
            if(i==0){
                for (DynamicObject entry : achievementEntrys) {
                    // If the newest report has two rows with the same resultid, the later row
                    // replaces the earlier one in the map.
                    newMap.put(entry.get("resultid").toString(), entry);
                }
            }else{
                for (DynamicObject entry : achievementEntrys) {
                    String resultId = entry.get("resultid").toString();
                    List<DynamicObject> resultIds = oldMap.get(resultId);
                    if(null != resultIds){
                        resultIds.add(entry);
                        continue;
                    }
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(entry);
                    oldMap.put(resultId,list);
                }
            }
        }
        this.getModel().deleteEntryData("taskresultdocentry");
        // One grid row per result requirement of the task; a requirement with no matching
        // achievement rows keeps both attachment cells empty.
        for (DynamicObject cg : taskcg) {
            int rowIndex = this.getModel().createNewEntryRow("taskresultdocentry");
            // The row entity is fetched right after it is created; the attachment collections are
            // then set directly on that row object, while the scalar fields go through setValue.
            DynamicObject newEntry = this.getModel().getEntryRowEntity("taskresultdocentry", rowIndex);
            setTaskResultDocumentEntry(cg,rowIndex);
            if(null != newMap.get(cg.getPkValue().toString())){
                DynamicObject achieveObj = newMap.get(cg.getPkValue().toString());
                newEntry.set("newattachment", achieveObj.getDynamicObjectCollection("attachmentfield"));
            }
            if (null != oldMap.get(cg.getPkValue().toString())) {
                List<DynamicObject> huibaoentryS = oldMap.get(cg.getPkValue().toString());
                // A fresh collection gathers the attachments of every older report for this
                // requirement, in report order, newest first.
                DynamicObjectCollection historyC = new DynamicObjectCollection();
                for (DynamicObject huibaoentry : huibaoentryS) {
                    historyC.addAll(huibaoentry.getDynamicObjectCollection("attachmentfield"));
                }
                newEntry.set("historyattachment", historyC);
            }
        }
    }

    /**
     * resultid stores the requirement's own primary key, the same key setAchievementAttachments
     * uses to find matching achievement rows.
     */
    protected void setTaskResultDocumentEntry(DynamicObject cg, int rowIndex) {
        this.getModel().setValue("resultname", cg.get("resultname"), rowIndex);
        this.getModel().setValue("force", cg.get("force"), rowIndex);
        this.getModel().setValue("desc", cg.get("resultdescription"), rowIndex);
        this.getModel().setValue("frequency", cg.get("frequency"), rowIndex);
        this.getModel().setValue("resultid", cg.getPkValue(), rowIndex);
    }

    /**
     * Returns true when any of the task's transaction types has the RESULT number, and false for a
     * null or empty value; callers use true to show the result panels. Each type is loaded
     * separately by its fbasedataid_id.
     */
    private boolean hideResultdocapByTransactionType(Object transactionType) {
        boolean showResultDoc = false; // 默认不展示，只有当业务类型里有成果类 的才展示。
        if (null != transactionType) {
            DynamicObjectCollection transactionTypeCollections = (DynamicObjectCollection) transactionType;
            for (DynamicObject tx : transactionTypeCollections) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,
                        MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        return showResultDoc;
    }

    /**
     * Only ever makes the related document panel visible; when the task has no result transaction
     * type, the panel keeps whatever visibility it already had.
     */
    protected void taskDetailTab() {
        DynamicObject task = this.getModel().getDataEntity();
        if (hideResultdocapByTransactionType(task.get("transactiontype"))) {
            this.getView().setVisible(Boolean.TRUE, "relevantdocap");//相关文档面板
        }
    }

    /**
     * Runs the task detail visibility and deviation colouring first, then activates the tab the
     * caller asked for, then locks reporting for tasks that are not CHECKED.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.taskDetailTab();
        this.calCompTimeDeviation();
        // 显示指定的页签
        Object activedTab = this.getView().getFormShowParameter().getCustomParam("activedTab");
        if (StringUtils.isNotBlank(activedTab)) {
            Tab tabap = (Tab) this.getView().getControl("tabap");
            tabap.activeTab(String.valueOf(activedTab));
        }
        // The progressreport control is disabled unless the task status equals the CHECKED value.
        Object status = this.getModel().getValue("status");
        if (!StatusEnum.CHECKED.getValue().equals(status)) {
            this.getView().setEnable(false, new String[]{"progressreport"});
        }
    }

    /**
     * Colours the comptimedeviation field by sign: 2.5 sets the first "fc" colour, -1 the second,
     * and 0 leaves the map empty, so no font colour is set.
     */
    protected void calCompTimeDeviation() {
        BigDecimal comTimeDeviation = this.getModel().getDataEntity().getBigDecimal("comptimedeviation");
        Map<String, Object> propMap = new HashMap<String, Object>();
        // 大于零显示绿色，小于零显示红色
        if(comTimeDeviation.compareTo(BigDecimal.ZERO)> 0){
            propMap.put("fc", "#00DD2C");
        } else if(comTimeDeviation.compareTo(BigDecimal.ZERO)<0){
            propMap.put("fc", "#FF0000");
        }
        this.getView().updateControlMetadata("comptimedeviation", propMap);
    }

    /**
     * Closing never asks about unsaved changes, even though the tab loaders write rows into the
     * model.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * 执行工具栏操作前
     *
     * @see #doTaskReport(BeforeDoOperationEventArgs)
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the taskreport operation is intercepted; every other operation key passes through
        // unchanged.
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();

        switch (key) {
            case TASKREPORT:
                this.doTaskReport(args);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the operation when a report is already in approval or the user may not report;
     * otherwise it opens the report form itself, in edit mode for an existing draft or submitted
     * report, or in add-new mode.
     */
    protected void doTaskReport(BeforeDoOperationEventArgs args) {
        Object taskId = getModel().getDataEntity().getPkValue();
        // Picks the latest reports of this task that are neither CHECKED nor TEMPSAVE, meaning
        // reports that may be in approval.
        QFilter latestFilter = new QFilter("latest","=",Boolean.TRUE);
        QFilter taskIdFilter = new QFilter("task","=", taskId);
        QFilter statusFilter = new QFilter("billstatus","not in",new String[]{StatusEnum.CHECKED.getValue(),StatusEnum.TEMPSAVE.getValue()});
        DynamicObject[] noCheckedReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),TASKREPORT),
                "id,task,percent,autocomplete",
                new QFilter[]{latestFilter,taskIdFilter,statusFilter});
        List<String> noCReportIdList = Arrays.stream(noCheckedReports).map(o -> o.getPkValue().toString()).collect(Collectors.toList());
        String[] noCReportIds = new String[noCReportIdList.size()];
        noCReportIdList.toArray(noCReportIds);
        Map<String,List<BizProcessStatus>> bizProcessStatus =
                WorkflowServiceHelper.getBizProcessStatus(noCReportIds);
        // Any process status returned for those report ids means a report is in a workflow, so the
        // operation is cancelled with a tip.
        if(bizProcessStatus != null && !bizProcessStatus.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("当前任务已有进度汇报进入审批流，请审批通过后再进行汇报。",
                    "TaskReportViewFormPlugin_3",
                    "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // The same map is reused: later puts such as person, editreport and addreport still reach
        // the form because it is set again as custom params before showing.
        Map<String, Object> map = new HashMap<>();
        map.put("formId",  MetaDataUtil.getEntityId(this.getAppId(), TASKREPORT));
        map.put("taskId", taskId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);

        QFilter taskid = new QFilter("task", "=", taskId);
        // Existing reports count only when they are TEMPSAVE or UNCHECKED, and they are further
        // narrowed below by the person type that matches the user's role.
        QFilter taskreportStatus = new QFilter("billstatus", "=", StatusEnum.TEMPSAVE.getValue()).or("billstatus", "=", StatusEnum.UNCHECKED.getValue());
        QFilter[] filters = null;

        String userId = RequestContext.get().getUserId();
        DynamicObject responPerson = (DynamicObject) this.getModel().getValue("responsibleperson");
        DynamicObjectCollection cooperatePersons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson");
        List<Long> coopersonIds = new ArrayList<>();
        if(cooperatePersons != null && !cooperatePersons.isEmpty()) {
            // Cooperation person ids are read from the multi-select base data field
            // fbasedataid_id.
            coopersonIds = cooperatePersons.stream().map((o) -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        // 只有当前任务的责任人、协办人和共享人，能汇报当前任务。
        DynamicObject sharer = (DynamicObject) this.getModel().getValue("sharer");
        // Responsible person or sharer takes precedence: a user who is also a cooperation person
        // is still handled as responsible or sharer.
        if ((null != responPerson && StringUtils.equals(responPerson.getString("id"), userId)) || (null != sharer && StringUtils.equals(sharer.getString("id"), userId))) {
            map.put("person", RESPONORSHARE_PEERSONTYPE);
            QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.RESPONSIBLEPERSON.getValue())
                    .or("persontype", "=", PersonTypeEnum.SHARER.getValue());
            filters = new QFilter[]{taskid, taskreportStatus, taskReportPersonType};      //责任人 获取 其所有的暂存和提交 汇报单。
        } else if(coopersonIds.contains(Long.parseLong(userId))) {
            map.put("person", COOPERATE_PERSONTYPE);
            QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.COOPERATIONPERSON.getValue());
            filters = new QFilter[]{taskid, taskreportStatus, taskReportPersonType};//协办人 获取 其所有的暂存和提交 汇报单。
        } else {
            this.getView().showMessage(
                    ResManager.loadKDStringExt("只有任务的责任人、协办人和共享人，才能汇报该任务。", "TaskReportViewFormPlugin_4", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject[] taskReports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), TASKREPORT),
                ProgressReportConstant.AllProperty,
                filters);
        // When several matching reports exist, the first one returned is opened for editing.
        if (null != taskReports && taskReports.length > 0) {
            showParameter.setStatus(OperationStatus.EDIT);
            map.put("editreport", Boolean.TRUE);
            ((BillShowParameter) showParameter).setPkId(taskReports[0].getPkValue());
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            map.put("addreport", Boolean.TRUE);
        }
        showParameter.setCustomParams(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "multicooperationperson":
                DynamicObjectCollection coPersons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson");
                // The helper receives the new collection, the model and -1 as its index argument.
                MultiCooperationPersonUtils.writeCodeptsByCoPersons(coPersons, this.getModel(), -1);
                break;
            default:
                break;
        }
    }
}
