package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.common.enums.PlanTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;
import kd.pccs.placs.formplugin.helper.TreeEntryGridHelper;

/**
 * <code>DeptPlanBillPlugin</code>
 * 部门计划表单插件
 */
public class DeptPlanBillPlugin extends AbstractPlacsBillPlugin implements BeforeF7SelectListener, TabSelectListener,
        RowClickEventListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(DeptPlanBillPlugin.class);
    private static final String TREEENTRY_PID = "pid";
    private static final String BOS_ATTACHMENT = "bos_attachment";
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    private static final String FORM_ID = "formId";
    private static final String XIEBANTABPAGEAP = "xiebantabpageap";
    private static final String ID_PLANTYPE_PLANTYPENAME = "id,plantype,plantypename";
    private static final String TOTALTABPAGEAP = "totaltabpageap";
    private static final String VERSION = "version";
    private static final String IMPORTPROJECTTASK = "importprojecttask";
    private static final String SWITCH_PLANNINGCYCLE = "switchPlanningcycle";
    private static final String BROTHER_INDEX = "brotherIndex";
    private static final String PARENT_INDEX = "parentIndex";
    private static final String SWITCH_ORG = "switchOrg";
    private static final String SWITCH_TIMERANGE = "switchTimerange";
    private static final String ZHUZETABPAGEAP = "zhuzetabpageap";
    private static final String UPDATEENTRY = "updateentry";
    private static final String PARENTID = "parentBillId";
    private static final String INVOKEOPER = "invokeOper";
    private static final String ISPROPERTYCHANGED = "isPropertyChanged";
    private static final String MAIN = "ma";
    private static final String ASS = "ass";
    /**
     * 任务层级的最大值
     */
    private static final int MAX_LEVEL = 6;
    /**
     * 标签的倍数，主要用于标签的ID的特殊设计
     */
    private static final int TAB_SIZE = 1;
    private static final String LEVEL = "level";
    protected Map<String, Integer> taskLevelMap = new HashMap<>();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        modifyPerson();
    }

    protected void modifyPerson() {
        if (null != this.getModel().getValue("creator")) {
            this.getModel().setValue("modifier", this.getModel().getValue("creator"));
        }
        if (null != this.getModel().getValue("createtime")) {
            this.getModel().setValue("modifytime", this.getModel().getValue("createtime"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        BasedataEdit responsiblePerson = this.getControl("respersontx");
        responsiblePerson.addBeforeF7SelectListener(this);
        BasedataEdit responsibleDept = this.getControl("resdepttx");
        responsibleDept.addBeforeF7SelectListener(this);

        MulBasedataEdit cooperationPerson = this.getControl("multicooperationperson");
        cooperationPerson.addBeforeF7SelectListener(this);

        MulBasedataEdit cooperationDept = this.getControl("multicooperationdept");
        cooperationDept.addBeforeF7SelectListener(this);

        EntryGrid taskEntryGrid = this.getControl("taskentity");
        taskEntryGrid.addRowClickListener(this);

        BasedataEdit tasktype = this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);
        //为层级标签添加事件监听
        levelLableAddListener(MAX_LEVEL, TAB_SIZE);

        TreeEntryGrid entryGrid = this.getControl("taskentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        // 获取被选中的行的数据对象
        DynamicObject task = entryEntity.get(rowIndex);
        // 点击的是跟踪交流会议落实超链接
        if (StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            // 被选中的任务尚未保存时不能打开跟踪交流会议分配页面
            boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"), task.getPkValue());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。",
                        "DeptPlanBillPlugin_95",
                        "pccs-placs-formplugin", new Object[0]));
                return;
            }
            //获取任务ID
            Object taskId = this.getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue();
            HashMap<String, Object> map = new HashMap<>();
            map.put(FORM_ID, MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            map.put("pkId", taskId.toString());

            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setAppId(this.getAppId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //此处参数为 跟踪交流会议落实页面 的 标签 key, 以便于自动跳转到该页面
            parameter.setCustomParam("activedTab", "meetresolution");
            this.getView().showForm(parameter);
        }
    }

    protected void levelLableAddListener(int maxLevel, int tabSize) {
        for (int i = 1; i <= maxLevel * tabSize; i++) {
            Label level = this.getControl(LEVEL + "_" + i);
            level.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String treeEntityKey = "";
        // 点击的标签是层级标签,展开或者收起到指定级别
        if (key.contains(LEVEL)) {
            int level = Integer.parseInt(key.split("_")[1]);
            if (level <= MAX_LEVEL && level > 0) {
                treeEntityKey = "taskentity";
            }
            TreeEntryGrid treeEntryGrid = getView().getControl(treeEntityKey);
            // 从页面缓存中获取任务的层级
            Map<String, String> all = this.getPageCache().getAll();
            all.entrySet().stream().filter(entry -> entry.getKey().endsWith("@taskId")).forEach(entry -> {
                Integer integer = taskLevelMap.put(entry.getKey().substring(0, entry.getKey().indexOf("@taskId")), Integer.valueOf(entry.getValue()));
            });
            level = this.getOriginLevel(level);
            TreeEntryGridHelper.expandNodes(treeEntryGrid, "id", level, taskLevelMap);
        }

    }


    @Override
    public void tabSelected(TabSelectEvent event) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            this.getView().showMessage(ResManager.loadKDStringExt("请选择所属组织。",
                    "DeptPlanBillPlugin_74",
                    "pccs-placs-formplugin", new Object[0]));
            return;
        }

        String key = event.getTabKey();
        if (StringUtils.equals(key, "zhuzetabpageap")) {
            // 在主责人页签下
            mainDutyTabSelected(org);
        } else if (StringUtils.equals(key, "xiebantabpageap")) {
            // 在协办人页签下
            assistantTaskTabSelected(org);
        }
    }


    protected void assistantTaskTabSelected(DynamicObject org) {
        //如果以现在的行操作 需要先清除改分录数据
        this.getModel().deleteEntryData("entryentity2");
        // 获取任务列表
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject taskEntry : entries) {
            DynamicObjectCollection cooDepts = taskEntry.getDynamicObjectCollection("multicooperationdept");
            List<Long> cooDeptIds = new ArrayList<>();
            //获取所有部门的id，用于判断是否包含当前部门
            cooDepts.forEach(o -> cooDeptIds.add(Long.valueOf(o.getLong("fbasedataid_id"))));
            //判断当前部门是否是协办人
            if (cooDepts.size() > 0 && cooDeptIds.contains(org.getPkValue())) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity2");
                setTaskTabByEntry(taskEntry, rowIndex, ASS);
                // 根据时间偏差显示颜色，大于0显示红色，小于0显示绿色
                updateTimeDeviationColor("asstasktimepctx", "entryentity2", rowIndex);
            }
        }
        // 并且在切换了之后将页签的名字做个处理
        modifyTabName(XIEBANTABPAGEAP, "entryentity2");
    }

    protected void mainDutyTabSelected(DynamicObject org) {
        //如果以现在的行操作 需要先清除改分录数据
        this.getModel().deleteEntryData("entryentity1");
        // 获取任务列表
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject taskEntry : entries) {
            DynamicObject resDept = taskEntry.getDynamicObject("resdepttx");
            if (resDept != null && org.getPkValue().toString().equalsIgnoreCase(resDept.getPkValue().toString())) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity1");
                setTaskTabByEntry(taskEntry, rowIndex, MAIN);
                // 根据时间偏差显示颜色，大于0显示红色，小于0显示绿色
                updateTimeDeviationColor("matasktimepctx", "entryentity1", rowIndex);
            }
        }
        // 并且在切换了之后将页签的名字做个处理
        modifyTabName(ZHUZETABPAGEAP, "entryentity1");
    }

    protected void setTaskTabByEntry(DynamicObject taskEntry, int rowIndex, String prefix) {
        //给行标签页标赋值
        if (taskEntry.getDynamicObject("tasksource") != null) this.getModel().
                setValue(prefix + "belongplantype", taskEntry.getDynamicObject("tasksource").getPkValue(), rowIndex);
        if (taskEntry.getDynamicObject("taskprojecttx") != null) this.getModel().
                setValue(prefix + "taskprojecttx", taskEntry.getDynamicObject("taskprojecttx").getPkValue(), rowIndex);
        if (taskEntry.getDynamicObject("taskcontrolleveltx") != null) this.getModel().
                setValue(prefix + "taskcontrolleveltx", taskEntry.getDynamicObject("taskcontrolleveltx").getPkValue(), rowIndex);
        if (taskEntry.getDynamicObject("respersontx") != null) this.getModel().
                setValue(prefix + "respersontx", taskEntry.getDynamicObject("respersontx").getPkValue(), rowIndex);
        if (taskEntry.getDynamicObject("resdepttx") != null) this.getModel().
                setValue(prefix + "resdepttx", taskEntry.getDynamicObject("resdepttx").getPkValue(), rowIndex);

        DynamicObjectCollection cooPerson = taskEntry.getDynamicObjectCollection("multicooperationperson");
        if (cooPerson != null && cooPerson.size() > 0) this.getModel().
                setValue(prefix + "multicooperationperson", cooPerson, rowIndex);

        DynamicObjectCollection cooDept = taskEntry.getDynamicObjectCollection("multicooperationdept");
        if (cooDept != null && cooDept.size() > 0) this.getModel().
                setValue(prefix + "multicooperationdept", cooDept, rowIndex);

        this.getModel().setValue(prefix + "tasknametx", taskEntry.get("tasknametx"), rowIndex);
        this.getModel().setValue(prefix + "taskstarttimetx", taskEntry.get("taskstarttimetx"), rowIndex);
        this.getModel().setValue(prefix + "taskendtimetx", taskEntry.get("taskendtimetx"), rowIndex);
        this.getModel().setValue(prefix + "taskmubiaotx", taskEntry.get("taskmubiaotx"), rowIndex);
        this.getModel().setValue(prefix + "tasktimepctx", taskEntry.get("tasktimepctx"), rowIndex);
        this.getModel().setValue(prefix + "taskjdgqtx", taskEntry.get("taskjdgqtx"), rowIndex);
    }

    protected void modifyTabName(String tabName, String entryName) {
        int rowCount = this.getModel().getEntryRowCount(entryName);

        TabPage tabPage = getView().getControl(tabName);
        if (StringUtils.equalsIgnoreCase(tabName, ZHUZETABPAGEAP)) {
            // 主责人的
            if (rowCount == 0) {
                LocaleString text = new LocaleString(ResManager.loadKDString("主责",
                        "DeptPlanBillPlugin_1",
                        "pccs-placs-formplugin", new Object[0]));
                tabPage.setText(text);
            } else {
                LocaleString text = new LocaleString(String.format(ResManager.loadKDString("主责[%s]",
                        "DeptPlanBillPlugin_2",
                        "pccs-placs-formplugin", new Object[0]), rowCount));
                tabPage.setText(text);
            }
        } else if (StringUtils.equalsIgnoreCase(tabName, XIEBANTABPAGEAP)) {
            if (rowCount == 0) {
                LocaleString text = new LocaleString(ResManager.loadKDString("协办",
                        "DeptPlanBillPlugin_3",
                        "pccs-placs-formplugin", new Object[0]));
                tabPage.setText(text);
            } else {
                LocaleString text = new LocaleString(String.format(ResManager.loadKDString("协办[%s]",
                        "DeptPlanBillPlugin_4",
                        "pccs-placs-formplugin", new Object[0]), rowCount));
                tabPage.setText(text);
            }
        } else if (StringUtils.equalsIgnoreCase(tabName, TOTALTABPAGEAP)) {
            if (rowCount == 0) {
                LocaleString text = new LocaleString(ResManager.loadKDString("全部",
                        "DeptPlanBillPlugin_5",
                        "pccs-placs-formplugin", new Object[0]));
                tabPage.setText(text);
            } else {
                LocaleString text = new LocaleString(String.format(ResManager.loadKDString("全部[%s]",
                        "DeptPlanBillPlugin_6",
                        "pccs-placs-formplugin", new Object[0]), rowCount));
                tabPage.setText(text);
            }
        }
    }

    protected void updateTimeDeviationColor(int rowIndex) {
        // 获取时间偏差
        BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue("tasktimepctx", rowIndex);
        List<CellStyle> list = new ArrayList<>(10);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey("tasktimepctx");
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            cellStyle.setForeColor("#00DD2C");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            cellStyle.setForeColor("#FF0000");
        }
        list.add(cellStyle);

        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("taskentity");
        treeEntryGrid.setCellStyle(list);
    }

    protected void updateTimeDeviationColor(String cellName, String entryName, int rowIndex) {
        // 获取时间偏差
        BigDecimal comTimeDeviation = (BigDecimal) this.getModel().getValue(cellName, rowIndex);
        List<CellStyle> list = new ArrayList<>(10);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(cellName);
        if (comTimeDeviation.compareTo(BigDecimal.ZERO) > 0) {
            cellStyle.setForeColor("#FF0000");
        } else if (comTimeDeviation.compareTo(BigDecimal.ZERO) < 0) {
            cellStyle.setForeColor("#00DD2C");
        }
        list.add(cellStyle);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryName);
        entryGrid.setCellStyle(list);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        int row = event.getRow();
        String propertyName = event.getProperty().getName();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

        // 任务分解单负责人过滤
        if (StringUtils.equals(propertyName, "respersontx")) {
            beforeRespersontxSelected(event, row, org);
        }
        // 任务分解部门责任过滤
        else if (StringUtils.equals(propertyName, "resdepttx")) {
            beforeResdepttxSelected(event, row, org);
        }
        // 任务分解单协作人过滤
        else if (StringUtils.equals(propertyName, "multicooperationperson")) {
            beforeCooperontxSelected(event, row);
        }
        // 任务分解协作部门
        else if (StringUtils.equals(propertyName, "multicooperationdept")) {
            beforeCoodepttxSelected(event, row);
        }
        //选择任务类型的时候 过滤选择列表
        else if (StringUtils.equals(propertyName, "tasktype")) {
            beforeTaskTypeSelected(event, row);
        }

    }


    protected void beforeCoodepttxSelected(BeforeF7SelectEvent event, int row) {
        // 获取协作人信息
        DynamicObjectCollection taskCooperson = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", row);
        //根据所属计划类型加载计划类型数据
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
        if (null != plantype) {
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(),
                    MetaDataUtil.getEntityId(this.getAppId(), "majortype"));
        }
        if (null != plantype &&
                (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue()) ||
                        StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue()) ||
                        StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue()))
        ) {
            if (taskCooperson != null && taskCooperson.size() > 0) {
                //依次获取可操作人员的部门 可操作人员的部门包括他所负责和任职的部门
                List<Long> allDeptIds = new ArrayList<>();
                for (DynamicObject taskCoper : taskCooperson) {
                    String userId = taskCoper.get("fbasedataid_id").toString();//获取用户ID
                    // 所负责的部门
                    List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                    List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);

                    List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
                    // 删除重复的部门
                    deptIds.removeAll(subordinateOrgs);
                    // 添加所负责的部门及子部门
                    deptIds.addAll(subordinateOrgs);
                    allDeptIds.addAll(deptIds);
                }
                // 协作部门，只能选择协作人任职的部门及其所负责的部门和下属组织
                QFilter orgFilter = new QFilter("id", "in", allDeptIds);

                ListShowParameter showParameter = (ListShowParameter) (event.getFormShowParameter());
                showParameter.getListFilterParameter().setFilter(orgFilter);
            }
        }
        //其他计划类型只能选择协作人任职的部门
        else {
            if (taskCooperson != null && taskCooperson.size() > 0) {
                List<Long> deptIds = new ArrayList<>();
                taskCooperson.forEach(o -> deptIds.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)));
                QFilter orgFilter = new QFilter("id", "in", deptIds);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(orgFilter);
            }
        }
    }

}
