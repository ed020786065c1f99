package kd.pccs.placs.formplugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;

public class SpecialPlanEditPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener {
    //任务层级，用于按层级展开任务树
    protected Map<String, Integer> taskLevelMap = new HashMap<>();

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("switchMasterPlanCallBack".equalsIgnoreCase(actionId)) {
            //切换项目（主项目计划）
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                //如果返回空，则表示取消，取原值即可
                DynamicObject masterPlan = (DynamicObject) this.getModel().getValue("masterplan");
                this.getModel().setValue("masterplan", masterPlan);
                this.getView().updateView("masterplan");
                return;
            }

            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            this.switchMasterPlan(listSelectedRow.getPrimaryKeyValue());

        } else if ("batchmodify".equalsIgnoreCase(actionId)) {
            Map<String, Object> dataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            MultiCooperationPersonUtils.dealBatchModifyPersons(this.getView(), dataMap);

        }else if ("showTaskF7".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                int curRow = this.getModel().getEntryCurrentRowIndex("taskentity");
                this.getModel().setValue("pretask", rows.get(0).getPrimaryKeyValue(), curRow);
            }
        } else if (MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog").equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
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
            if (returnData != null) {
                this.getModel().setValue("relatedmastertask", returnData);
            }
            this.getPageCache().remove("showRelatedTaskCache");
        }
    }

    protected void dealErrorBuilding(Object returnData) {
        //Hook for subclasses; does nothing here
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String propName = arg.getProperty().getName();
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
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
            this.getModel().updateCache();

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
            String wasClick = this.getPageCache().get("showRelatedTaskCache");
            if (wasClick != null && StringUtils.equals("true", wasClick)) {
                arg.setCancel(true);
                return;
            }
            Object majorType = this.getModel().getValue("majortype");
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

        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
        Object projectKindId = projectObj.get("group_id");
        QFilter kindFilter = new QFilter("group", "=", projectKindId);
        QFilter specialFilter = new QFilter("plantype", "=", PlanTypeEnum.MAJORPLAN.getValue());
        qFilters.add(specialFilter);
        qFilters.add(kindFilter);
    }

    protected String getCloseCallBackPluginName(String closeCallBackAction) {
        String pluginName = "";
        if (StringUtils.equals("thisplugin", closeCallBackAction)) {
            pluginName = this.getPluginName();
        }
        return pluginName;
    }


    private void showTaskF7(BeforeF7SelectEvent arg) {
        arg.setCancel(true);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(this.getAppId() + "_" + "task", false, 2);
        settingPreTaskFilter(parameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "showTaskF7"));
        this.getView().showForm(parameter);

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
        if (relatedmastertask != null) {
            relatedmastertask.addBeforeF7SelectListener(this);
        }
        BasedataEdit specialTypeEdit = this.getControl("specialtype");
        specialTypeEdit.addBeforeF7SelectListener(this);
        levelLableAddListener(6, 2);
        TreeEntryGrid entryGrid = this.getControl("taskentity");
        entryGrid.addHyperClickListener(this);

    }

    protected int getOriginLevel(int level) {
        while (level > 6) {
            level = level - 6;
        }
        return level;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String treeEntityKey = "";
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
            Map<String, String> all = this.getPageCache().getAll();
            all.entrySet().stream().filter((entry) -> entry.getKey().endsWith("@taskId")).forEach((entry) -> {
                Integer integer = this.taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
            });

            if (StringUtils.equals("tabpageap", currentTab)) {
                TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, this.taskLevelMap);
            }
            if (StringUtils.equals("adjusttab", currentTab)) {
                TreeEntryGridHelper.expandNodes(treeEntryGrid, "task", level, this.taskLevelMap);
            }
        }

    }

    protected BillShowParameter viewDetail(String formBillId, Object pkId) {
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
        e.setCheckDataChange(false);
    }

    protected void setEntryTaskBelongTypeAndTaskSource() {
        DynamicObjectCollection taskEntrys = this.getModel().getEntryEntity("taskentity");
        for (int i = 0; i < taskEntrys.size(); i++) {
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
                deleteTaskEntry(args);
                break;
            case "upgrade":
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
                checkCanInsertTaskEntry(selectRows, args);
                verifyTaskIsPre(args);
                break;
            case "submit":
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
}
