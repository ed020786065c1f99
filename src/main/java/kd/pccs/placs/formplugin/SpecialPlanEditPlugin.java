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

/**
 * 专项计划编辑页面插件
 */
public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {

    private static final String PARENTID = "parentBillId";
    private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";

    public static final int PERCENT_OK = 100;

    private static final String NEW_TASK_CONFIRM = "newTaskConfirm";

    private static final Long MAJORPLANID = 1102888764654624768L;

    private static final String SHOWRELATEDTASKCLICK_CACHE = "showRelatedTaskCache";

    private static final String ATTACHMENTPANEL = "attachmentpanel";

    protected Map<String, Integer> taskLevelMap = new HashMap<>();

    private static final int MAX_LEVEL = 6;

    private static final int TAB_SIZE = 2;

    private static final String LEVEL = "level";

    @Override
    protected String getProjectFormId() {

        return "bd_project";
    }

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

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();

        if (StringUtils.equals("taskentity", entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (int i = 0; i < rowDataEntities.length; i++) {
                // 设置新增首行的成果分录可用性
                int rowIndex = rowDataEntities[i].getRowIndex();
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
        if (parentBillId == null){
            parentBillId = this.getView().getFormShowParameter().getCustomParam(PARENTID);
        }

        if (isCopy != null && isCopy && null != parentBillId) {

            return true;
        }

        return false;
    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        Object parentBillId = this.getView().getFormShowParameter().getCustomParam(PARENTID);

        boolean isAdjust = isAdjust(parentBillId);
        if (isAdjust) {
            getView().setEnable(Boolean.FALSE, "masterplan");
            getView().setEnable(Boolean.FALSE, "majortype");
            getView().setEnable(Boolean.FALSE, "relatedmastertask");
            getView().setEnable(Boolean.FALSE, "billname");
            getView().setVisible(Boolean.FALSE, "generatefromtpl");// 禁用/隐藏按钮


            // 版本号增加
            BigDecimal version = (BigDecimal) getModel().getValue("version");
            BigDecimal newVersion = version.add(BigDecimal.ONE.divide(BigDecimal.TEN));
            getModel().setValue("version", newVersion);

            // 计划名称
            getModel().setValue("billname", createSpecialPlanName());
            // 变更前计划
            getModel().setValue("prechangeplan", parentBillId);
            // 来源计划
            DynamicObject parentPlan = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(getAppId(), "specialplan"));
            DynamicObject sourcePlan = (DynamicObject) parentPlan.getDynamicObject("sourceplan");
            if (null == sourcePlan) {
                getModel().setValue("sourceplan", parentPlan);
            } else {
                getModel().setValue("sourceplan", sourcePlan);
            }
            // 计划状态
            getModel().setValue("planstatus", PlanEnum.CREATEING.getValue());

            String sourceBillFormId = parentPlan.getDynamicObjectType().toString();
            Object sourceBillId = parentBillId;
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);

            DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
            if (entries == null || entries.isEmpty()) {
                return;
            }
            // 处理任务分录
            DynamicObjectCollection parentPlanEntries = parentPlan.getDynamicObjectCollection("taskentity");

            // 纪录任务id与索引位置关系，后续使用
            Map<Long, Integer> idSeqMap = new HashMap<>(16);
            for (int i = 0; i < parentPlanEntries.size(); i++) {
                idSeqMap.put((Long) parentPlanEntries.get(i).getPkValue(), i);
            }

            int seq = 0;
            for (DynamicObject entry : entries) {
                DynamicObject oldTask = parentPlanEntries.get(seq);
                entry.set("prechangetask", oldTask);
                // 该源任务如果已经有源任务，则继承；没有则把该任务另为源任务。
                DynamicObject sourceTask = oldTask.getDynamicObject("sourcetask");
                if (sourceTask == null) {
                    entry.set("sourcetask", oldTask);
                } else {
                    entry.set("sourcetask", sourceTask);
                }
                entry.set("status", StatusEnum.TEMPSAVE.getValue());
                entry.set("taskversion", BigDecimal.ONE.divide(BigDecimal.TEN).add(oldTask.getBigDecimal("taskversion")));
                entry.set("islatest", DefaultEnum.NO.getValue());

                seq++;
                // 前置任务处理
                long preTaskId = entry.getLong("pretask_id");
                if (preTaskId == 0) {
                    continue;
                }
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
             // 保存后更新model缓存
             this.getModel().updateCache();
        }
        // 项目部分分录赋值
        Object selectedPlan = this.getView().getFormShowParameter().getCustomParam("selectedPlan");
        if (selectedPlan != null) {
            switchMasterPlan(selectedPlan);
        }
        // 默认填充组织
        if (getModel().getValue("org") == null) {
            getModel().beginInit();
            getModel().setValue("org", Long.valueOf(RequestContext.get().getOrgId()));
            getModel().endInit();
        }
        // 填充任务分解的主任务
        Object relatedmastertaskid = this.getView().getFormShowParameter().getCustomParam("relatedmastertaskid");
        if (relatedmastertaskid != null) {
            getModel().setValue("relatedmastertask", relatedmastertaskid);
        }
        Object majortypeId = this.getView().getFormShowParameter().getCustomParam("majortypeId");
        if (majortypeId != null) {
            getModel().setValue("majortype", BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "id", new QFilter[]{new QFilter("id", "=", majortypeId)}));
        }
        //专项计划编辑页面,任务分录树形控件展开
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
    }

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
        if (relationNewTaskMap.isEmpty()) {
            return;
        }
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue()) || StringUtils.equals(billStatus, StatusEnum.UNCHECKED.getValue())) {
            int rowCount = getModel().getEntryRowCount("taskentity");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject relationTask = (DynamicObject) getModel().getValue("relationtask", i);
                // 源任务id
                if (relationTask == null) {
                    continue;
                }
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
            getView().updateView("taskresultdocentry");
            getView().updateView("taskreferdocentry");

            this.getView().showSuccessNotification(ResManager.loadKDString("任务调整已更新至最新版本。", "SpecialPlanEditPlugin_64", "pccs-placs-formplugin", new Object[0]), 3000);
        } else if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {

//             如果来源任务发生变更，通知更新;
//             1、计划状态为已发布
//             2、主项计划发生变更，即计划状态为历史状态。
            String planStatus = getModel().getValue("planstatus").toString();
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)) {
                DynamicObject masterPlan = (DynamicObject) this.getModel().getValue("masterplan");
                masterPlan = BusinessDataServiceHelper.loadSingle(masterPlan.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "masterplan"), "planstatus");
                String masterPlanStatus = masterPlan.getString("planstatus");
                if (StringUtils.equals(masterPlanStatus, PlanEnum.HISTORY.getValue())) {
                    List<Integer> changeRowIndexList = new ArrayList<Integer>(10);
                    int rowCount = getModel().getEntryRowCount("taskentity");
                    for (int i = 0; i < rowCount; i++) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("taskentity", i);
                        Date entryRowStartTime = entryRowEntity.getDate("planstarttime");
                        Date entryRowEndTime = entryRowEntity.getDate("planendtime");

                        DynamicObject relationTask = (DynamicObject) entryRowEntity.getDynamicObject("relationtask");
                        if (null != relationTask) {

                            DynamicObject newTask = relationNewTaskMap.get(relationTask.getPkValue().toString());
                            if (newTask != null) {
                                Date planstarttime = newTask.getDate("planstarttime");
                                Date planendtime = newTask.getDate("planendtime");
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

        ORM orm = ORM.create();
        // 更新交易类型
        DynamicObject newEntry = getModel().getEntryRowEntity("taskentity", rowIndex);
        setTx(relationTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);

        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", relationTask, "multicooperationperson");
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", relationTask, "multicooperationdept");

        getModel().setValue("comment", relationTask.getString("comment"), rowIndex);


        getModel().setValue("relationtask", relationTask.getPkValue(), rowIndex);

        //复制任务文档分录
        DynamicObject task = getModel().getEntryEntity("taskentity").get(rowIndex);
        copyTaskFile(relationTask, task);
    }

    /**
     * 通过交易类型隐藏/显示 鉴定书、测试报告成果文档
     *
     * @param transactionType 交易类型
     */
    private void hideResultdocapByTransactionType(Object transactionType) {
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
        Set<String> taskIds = new HashSet<>(map.keySet());
        taskLevelMap.clear();
        setTaskLevel(map, taskIds);
        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(level -> level));
        int maxLevel = max.isPresent() ? max.get() : 0;
        // 缓存每个任务的层级
        taskLevelMap.entrySet().stream()
                .forEach(entry -> getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue())));
        // 超出最大层级的层级标签隐藏
        for (int i = 1; i <= 6; i++) {
            for (int j = 0; j < 1; j++) {
                if (maxLevel < i) {
                    getView().setVisible(false, LEVEL + "_" + (i + 6 * j));
                } else {
                    getView().setVisible(true, LEVEL + "_" + (i + 6 * j));
                }
            }
        }
    }

    /**
     * 递归计算任务层级，已处理的任务从map中移除
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {

        if (null == map || map.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        Set<String> keys = taskLevelMap.keySet();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();

            if (next.getValue() == 0) {

                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            }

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
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
            }

        }

        setTaskLevel(map, taskIds);

    }

}
