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
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.form.container.Container;
import kd.pccs.placs.common.enums.PlanningCycleEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.CompletionStatusEnum;
import kd.pccs.placs.common.enums.DefaultEnum;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import java.util.Arrays;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import java.util.Objects;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.DateUtil;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.StyleCss;
import kd.pccs.placs.common.utils.SerializeHelper;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.DeptPlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.DeptTaskUtil;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.bos.form.control.events.RowClickEvent;

/**
 * <code>DeptPlanBillPlugin</code>
 * 部门计划表单插件
 * <p>主要功能</p>
 * 部门计划维护
 * <p>
 * Title:部门计划单据插件
 * </p>
 * 支队计划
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

    protected void beforeCooperontxSelected(BeforeF7SelectEvent event, int row) {
        DynamicObjectCollection taskCoodept = (DynamicObjectCollection) this.getModel().getValue("multicooperationdept", row);
        DynamicObject responsiblePreson = (DynamicObject) this.getModel().getValue("respersontx", row);
        QFilter notSamePeopleFilter = null;
        if (responsiblePreson != null) {
            notSamePeopleFilter = new QFilter("id", "!=", responsiblePreson.getPkValue());
        }
        if (taskCoodept != null && taskCoodept.size() > 0) {
            List<Long> taskCoodeptIds = new ArrayList<>();
            taskCoodept.stream().filter(o -> {
                Long ids = o.getLong("fbasedataid_id");
                return taskCoodeptIds.add(ids);
            }).count();
            // 提出协办部门的人员
            List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(taskCoodeptIds);
            QFilter userFilter = new QFilter("id", "in", userIds);

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(userFilter.and(notSamePeopleFilter));
        } else {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(notSamePeopleFilter);
        }
    }

    protected void beforeResdepttxSelected(BeforeF7SelectEvent event, int row, DynamicObject org) {
        DynamicObject taskResperson = (DynamicObject) this.getModel().getValue("respersontx", row);

        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
        if (null != plantype) {
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "majortype"));
        }
        if (null != plantype && (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue()))) {
            if (null != org) {
                Long orgId = Long.valueOf(org.getPkValue().toString());
                List<Long> orgIds = new ArrayList<>(10);
                orgIds.add(orgId);
                List<Long> orgIdList = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), orgIds, true);

                String userId = RequestContext.get().getUserId();
                if (taskResperson != null) userId = taskResperson.getPkValue().toString();
                List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);


                List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);

                QFilter orgFilter = null;
                if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
                    orgFilter = new QFilter("id", "in", orgIdList);
                } else {
                    List<Long> allDeptList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), false);
                    allDeptList.retainAll(orgIdList);
                    orgFilter = new QFilter("id", "in", allDeptList);
                }
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(orgFilter);
                showParameter.setMultiSelect(false);
            }
        } else {
            if (taskResperson != null) {
                // 提出人员的所有部门
                List<Long> deptIds = UserServiceHelper.getUserDepartment(Long.parseLong(taskResperson.getPkValue().toString()), false);
                QFilter orgFilter = new QFilter("id", "in", deptIds);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(orgFilter);
                showParameter.setMultiSelect(false);
            }
        }

    }

    protected void beforeRespersontxSelected(BeforeF7SelectEvent event, int row, DynamicObject org) {
        DynamicObject taskDept = (DynamicObject) this.getModel().getValue("resdepttx", row);
        // 协作人员
        DynamicObjectCollection cooperationPresons = (DynamicObjectCollection) this.getModel().getValue("multicooperationperson", row);
        QFilter notSameCooperationPresonFilter = null;
        if (cooperationPresons != null && cooperationPresons.size() > 0) {
            List<Long> coperIds = new ArrayList<>();
            cooperationPresons.stream().filter(o -> {
                Long ids = o.getLong("fbasedataid_id");
                return coperIds.add(ids);
            }).count();
            notSameCooperationPresonFilter = new QFilter("id", "not in", coperIds);
        }
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
        if (null != plantype && !plantype.get("number").equals(TaskTypeEnum.ASSIGNTASK.getValue())) {
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "majortype"));
        }
        if (null != plantype && (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())
                || StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue()))) {
            if (null != org) {
                Long orgId = Long.valueOf(org.getPkValue().toString());
                if (null != taskDept) {
                    orgId = Long.valueOf(taskDept.getPkValue().toString());
                }
                List<Long> orgIds = new ArrayList<>(10);
                orgIds.add(orgId);
                String userId = RequestContext.get().getUserId();
                List<Long> deptChargeList = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
                List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), deptChargeList, true);
                List<Long> userIds = null;
                if (null != subordinateOrgs && subordinateOrgs.contains(orgId)) {
                    userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, true);
                } else {
                    userIds = UserServiceHelper.getAllUsersOfOrg(orgIds, false);
                }
                QFilter userFilter = new QFilter("id", "in", userIds);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
                showParameter.setMultiSelect(false);
            }
        } else {
            if (taskDept != null) {
                List<Long> userIds = UserServiceHelper.getAllUsersOfOrg(Long.parseLong(taskDept.getPkValue().toString()));

                QFilter userFilter = new QFilter("id", "in", userIds);

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(userFilter.and(notSameCooperationPresonFilter));
                showParameter.setMultiSelect(false);
            } else {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(notSameCooperationPresonFilter);
                showParameter.setMultiSelect(false);
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String isInit = this.getPageCache().get("isInit");
        if (StringUtils.equals(isInit, "true")) return;
        String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper");
        Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId");
        if (null != key && key.equalsIgnoreCase("copy") && null != parentbill) {
            // 设置版本
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            BigDecimal newVersion = version.add(new BigDecimal(1));
            this.getModel().setValue("version", newVersion);
            // 隐藏导入部门任务按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"importdepttask"});
            String billId = String.valueOf(parentbill);
            this.getModel().setValue("prechangeplan", StringUtils.isNotBlank(billId) ? Long.parseLong(billId) : 0L);
            int intnewVersion = newVersion.intValue();
            if (intnewVersion == 2) {
                this.getModel().setValue("sourceplan", String.valueOf(parentbill));
            } else {
                DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentbill, MetaDataUtil.getEntityId(getAppId(), "deptplan"), "id, sourceplan");
                if (null != parentBill) {
                    this.getModel().setValue("sourceplan", parentBill.getString("sourceplan"));
                }
            }
            // 设置人员
            modifyPerson();
            // 设置字段不可编辑
            this.getView().setEnable(Boolean.FALSE, new String[]{"org", "planningcycle", "timerange", "plantimetange"});
            // 更新属性
            this.getView().updateView("modifier");
            this.getView().updateView("modifytime");
            this.getView().updateView("version");
            this.getView().updateView("prechangeplan");

        }
        TreeEntryGrid treeEntryGrid = this.getView().getControl("taskentity");
        treeEntryGrid.setCollapse(false);
    }

    protected void autoName() {
        String planningcycle = (String) this.getModel().getValue("planningcycle");
        Date startTime = (Date) this.getModel().getValue("STARTTIME");
        if (planningcycle == null || startTime == null) return;

        int year = startTime.getYear() % 100;
        int month = startTime.getMonth();
        int date = startTime.getDate();

        String periodName = null;

        switch (planningcycle) {
            case "YEAR":
                periodName = String.format(ResManager.loadKDString("%s年度计划", "DeptPlanBillPlugin_56", "pccs-placs-formplugin", new Object[0]), year); // 年度
                break;
            case "HALFYEAR":
                if (month < 6) {
                    periodName = String.format(ResManager.loadKDString("%s年上半年度计划", "DeptPlanBillPlugin_57", "pccs-placs-formplugin", new Object[0]), year); // 上半年
                } else {
                    periodName = String.format(ResManager.loadKDString("%s年下半年度计划", "DeptPlanBillPlugin_58", "pccs-placs-formplugin", new Object[0]), year); // 下半年
                }
                break;
            case "QUART":
                switch (month / 3 + 1) {
                    case 1:
                        periodName = String.format(ResManager.loadKDString("%s年第一季度计划", "DeptPlanBillPlugin_59", "pccs-placs-formplugin", new Object[0]), year); // 第一季度
                        break;
                    case 2:
                        periodName = String.format(ResManager.loadKDString("%s年第二季度计划", "DeptPlanBillPlugin_60", "pccs-placs-formplugin", new Object[0]), year); // 第二季度
                        break;
                    case 3:
                        periodName = String.format(ResManager.loadKDString("%s年第三季度计划", "DeptPlanBillPlugin_61", "pccs-placs-formplugin", new Object[0]), year); // 第三季度
                        break;
                    case 4:
                        periodName = String.format(ResManager.loadKDString("%s年第四季度计划", "DeptPlanBillPlugin_62", "pccs-placs-formplugin", new Object[0]), year); // 第四季度
                        break;
                }
                break;
            case "MONTH":
                periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度计划", "DeptPlanBillPlugin_71", "pccs-placs-formplugin", new Object[0]), year, month + 1); // 月度
                break;
            case "WEEK":
                int week;
                if (date % 7 <= 1) week = date / 7 + 1;
                else week = date / 7 + 2;
                periodName = String.format(ResManager.loadKDString("%1$s年%2$s月度第%3$s周计划", "DeptPlanBillPlugin_72", "pccs-placs-formplugin", new Object[0]), year, month + 1, week); // 周度
                break;
        }
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        int intVsrsion = version.intValue();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String name = org.getString("name") + periodName + intVsrsion + ".0";
        this.getModel().setValue("name", name);

    }

    /**
     * 根据层级获取显示层级（按6级循环）
     */
    protected int getOriginLevel(int level) {
        while (level > MAX_LEVEL) {
            level -= MAX_LEVEL;
        }

        return level;
    }

    /**
     * 递归获取每个节点的层级
     */
    protected void setTaskLevel(Map<String, Long> map, Set<String> taskIds) {
        if (null == map || map.size() == 0) return;
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        Set<String> keys = taskLevelMap.keySet();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            if (next.getValue() == 0) {
                taskLevelMap.put(next.getKey(), 1);
                iterator.remove();
                continue;
            }
            if (!taskIds.contains(String.valueOf(next.getValue()))) {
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
     * 隐藏层级
     */
    protected void hideLevelNum() {
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        Map<String, Long> map = new HashMap<>();
        int maxLevel = 0;
        for (DynamicObject taskEnetity : taskEntries) {
            map.put(taskEnetity.getString("id"), taskEnetity.getLong("pid"));
        }
        // 重新计算每行的层级
        Set<String> taskIds = new HashSet<>(map.keySet());
        taskLevelMap.clear();
        setTaskLevel(map, taskIds);
        // 取最大层级并缓存每行的层级
        Collection<Integer> values = taskLevelMap.values();
        Optional<Integer> max = values.stream().max(Comparator.comparingInt(o -> (int) o));
        maxLevel = max.isPresent() ? max.get() : 0;
        taskLevelMap.entrySet().stream().forEach(entry -> {
            getPageCache().put(entry.getKey() + "@taskId", String.valueOf(entry.getValue()));
        });

        for (int i = 1; i <= MAX_LEVEL; i++) {
            for (int j = 0; j < TAB_SIZE; j++) {
                if (maxLevel < i)
                    this.getView().setVisible(false, new String[]{"level_" + (i + MAX_LEVEL * j)});
                else this.getView().setVisible(true, new String[]{"level_" + (i + MAX_LEVEL * j)});
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.autoName();
        String isInit = this.getPageCache().get("isInit");
        if (StringUtils.equals(isInit, "true")) return;

        // 设置基本信息
        this.setBaseInfoCollapse();
        this.hideLevelNum();

        String key = (String) this.getView().getFormShowParameter().getCustomParam("invokeOper");
        Object parentbill = this.getView().getFormShowParameter().getCustomParam("parentBillId");
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        int intVsrsion = version.intValue();
        if (intVsrsion > 1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"org", "planningcycle", "timerange", "plantimetange", "assigner"});
            if (null != key && key.equalsIgnoreCase("copy") && null != parentbill) {
                // 调整计划
                adjustPlan(parentbill);
            }
        }
        String planningcycle = (String) this.getModel().getValue("planningcycle");
        if (null != planningcycle && (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())
                || StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())))
            this.getView().setVisible(Boolean.FALSE, new String[]{"importprojecttask"});
        // 刷新任务导入修改内容
        updateImportTask();
        this.modifyTabName("totaltabpageap", "taskentity");
        this.lockEntry();
        this.setDateEditRange();

        this.setTransactionEntryEnable(0);
        this.getPageCache().put("isInit", "true");
    }

    /**
     * 设置基本信息伸缩面板展开状态
     */
    protected void setBaseInfoCollapse() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        boolean isCopy = (formShowParameter.getCustomParam("iscopy") != null);
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (OperationStatus.VIEW.equals(status) || isCopy
                || !StringUtils.endsWithIgnoreCase("A", billStatus)) {
            Container baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(true);
        } else {
            Container baseinfo = this.getControl("fs_baseinfo");
            baseinfo.setCollapse(false);
        }
    }

    protected void adjustPlan(Object parentbill) {
        adjustTasks(parentbill);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (null != org) {
            boolean isBefore = this.isBeforePlanAudit(org.getPkValue(), parentbill);
            if (isBefore) {
                this.getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u90e8\u95e8\u65e5\u5386\u5df2\u4fee\u6539\uff0c\u662f\u5426\u9700\u8981\u91cd\u65b0\u8ba1\u7b97\u65f6\u95f4\uff1f", "DeptPlanBillPlugin_96", "pccs-placs-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("calmodify"));
            }
        }
    }

    protected void copyAttachments() {
        QFilter filter = new QFilter("finterid", "=", String.valueOf(this.getModel().getValue("prechangeplan")));
        filter.and(new QFilter("fbilltype", "=", MetaDataUtil.getEntityId(this.getAppId(), "deptplan")));
        filter.and(new QFilter("fattachmentpanel", "=", "attachmentpanel"));
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "ffileid,fattachmentname", new QFilter[]{filter});
        long[] newIds = ORM.create().genLongIds("bos_attachment", attachments.length);
        int index = 0;

        for (DynamicObject attachment : attachments) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String attachmentName = attachment.getString("fattachmentname");
            String attachmentUrl = attachment.getString("ffileid");
            InputStream inputStream = service.getInputStream(attachmentUrl);
            String utf8Name = "";

            try {
                utf8Name = URLEncoder.encode(attachmentName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }

            String path = "/deptplanattachment_" + System.currentTimeMillis() + '/' + attachmentName;
            int fileSize = 0;

            try {
                fileSize = inputStream.available();
            } catch (IOException e) {
                logger.error(e);
            }

            FileItem fileItem = new FileItem(utf8Name, path, inputStream);
            fileItem.setCreateNewFileWhenExists(true);
            String copyUrl = service.upload(fileItem);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            long id = newIds[index++];
            dynamicObject.set("id", id);
            dynamicObject.set("fnumber", UUID.randomUUID().toString());
            dynamicObject.set("fbilltype", MetaDataUtil.getEntityId(this.getAppId(), "deptplan"));
            dynamicObject.set("fattachmentpanel", "attachmentpanel");
            dynamicObject.set("finterid", this.getModel().getDataEntity().getPkValue());
            dynamicObject.set("fmodifytime", new Date());
            dynamicObject.set("fcreatetime", new Date());
            dynamicObject.set("faliasfilename", attachmentName);
            dynamicObject.set("fattachmentname", attachmentName);
            dynamicObject.set("fextname", attachmentName.substring(attachmentName.lastIndexOf(46) + 1));
            dynamicObject.set("fattachmentsize", fileSize);
            dynamicObject.set("fcreatemen", RequestContext.get().getUserId());
            dynamicObject.set("fdescription", ResManager.loadKDString("\u90e8\u95e8\u4efb\u52a1\u9644\u4ef6", "DeptPlanBillPlugin_8", "pccs-placs-formplugin"));
            dynamicObject.set("ffileid", copyUrl);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

        this.getView().updateView("attachmentpanel");
    }

    protected void adjustTasks(Object parentBillId) {
        IDataModel model = this.getModel();
        DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentBillId, MetaDataUtil.getEntityId(this.getAppId(), "deptplan"));
        DynamicObjectCollection parentTaskEntries = parentBill.getDynamicObjectCollection("taskentity");
        int rowCount = model.getEntryRowCount("taskentity");
        for(int i = 0; i < rowCount; ++i) {
            DynamicObject parentEntry = parentTaskEntries.get(i);
            if (model.getValue("sourcetask", i) == null) {
                model.setValue("sourcetask", parentEntry.getPkValue(), i);
            }
            model.setValue("prechangetask", parentEntry.getPkValue(), i);
            model.setValue("taskversion", parentEntry.getInt("taskversion") + 1, i);
            model.setValue("status", StatusEnum.TEMPSAVE.getValue(), i);
            model.setValue("islatest", DefaultEnum.NO.getValue(), i);
        }

    }

    protected void setDateEditRange() {
        DateEdit planStartTime = (DateEdit) this.getControl("taskstarttimetx");
        DateEdit planEndTime = (DateEdit) this.getControl("taskendtimetx");
        DateEdit aimFinishTime = (DateEdit) this.getControl("taskmubiaotx");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null != org) {
            Object taskResDeptId = org.getPkValue();
            Date firstDay = TaskUtil.getFirstDayByOrg(taskResDeptId, this.getAppId()).getTime();
            Date endDay = TaskUtil.getEndDayByOrg(taskResDeptId, this.getAppId()).getTime();
            planStartTime.setMinDate(firstDay);
            planStartTime.setMaxDate(endDay);
            planEndTime.setMinDate(firstDay);
            planEndTime.setMaxDate(endDay);
            aimFinishTime.setMinDate(firstDay);
            aimFinishTime.setMaxDate(endDay);
        }

    }

    protected void lockEntry() {
        int rowCount = this.getModel().getEntryRowCount("taskentity");
        for(int i = 0; i < rowCount; ++i) {
            DynamicObject taskEntry = this.getModel().getEntryRowEntity("taskentity", i);
            int percent = taskEntry.getInt("percent");
            if (percent == 100) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"tasknametx", "taskstarttimetx", "taskendtimetx", "taskmubiaotx", "taskjdgqtx", "respersontx", "resdepttx", "multicooperationperson", "multicooperationdept", "achievementnode", "transactiontype"});
            } else {
                DynamicObject planType = taskEntry.getDynamicObject("belongplantype");
                if (null != planType && !StringUtils.equalsIgnoreCase(planType.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue()) && !StringUtils.equalsIgnoreCase(planType.getString("plantype"), PlanTypeEnum.PRIVATEPLAN.getValue())
                        && !StringUtils.equalsIgnoreCase(planType.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue()) || taskEntry.getDynamicObject("relationtask") != null) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"tasknametx", "taskstarttimetx", "taskendtimetx", "taskmubiaotx", "taskjdgqtx", "achievementnode", "transactiontype", "tasktype"});
                }

                if (null != planType && PlanTypeEnum.DEPTFENJIEPLAN.getValue().equals(planType.getString("plantype"))) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"achievementnode"});
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"transactiontype"});
                } else if (null != planType && PlanTypeEnum.DEPTPLAN.getValue().equals(planType.getString("plantype"))) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"achievementnode"});
                }
            }
        }

    }

    protected void updateImportTask() {
        String billStatus = (String) (getModel().getValue("billstatus"));
        Map<String, DynamicObject> relationNewTaskMap = checkRelationNewTasks();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("taskentity");
        Set<Object> entryRelateTaskSet = getExcludeTaskSet(relationNewTaskMap, entryEntity);
        DynamicObject[] increaseTasks = null;
        if (!entryRelateTaskSet.isEmpty()) {
            QFilter excludeTaskFilter = new QFilter("id", "not in", entryRelateTaskSet);
            increaseTasks =  getMonthOrWeekTask(excludeTaskFilter);
        }else{
            increaseTasks =  getMonthOrWeekTask(null);//属于包月包周的周月任务
        }


        if (relationNewTaskMap.isEmpty() && (increaseTasks==null || increaseTasks.length == 0)) {
            return;
        }
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
            if (increaseTasks != null && increaseTasks.length != 0) {
                DynamicObjectCollection deptTaskEntries = new DynamicObjectCollection();
                if (entryEntity != null && !entryEntity.isEmpty()) {
                    updateDeptRelateTask(relationNewTaskMap, entryEntity);

                    for (DynamicObject task : entryEntity) {
                        deptTaskEntries.add(task);
                    }
                }

                convertToDeptTaskEntry(deptTaskEntries, increaseTasks, relationNewTaskMap);
            } else if (entryEntity != null && !entryEntity.isEmpty()) {
                updateDeptRelateTask(relationNewTaskMap, entryEntity);
            }

            getModel().updateCache();
            getView().updateView("taskentity");
            getView().showTipNotification(ResManager.loadKDString("\u5f15\u5165\u7684\u4efb\u52a1\u6709\u8c03\u6574\uff0c\u5df2\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c\u3002", "DeptPlanBillPlugin_9", "pccs-placs-formplugin"), 3000);
        } else if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue()) || StringUtils.equals(billStatus, StatusEnum.UNCHECKED.getValue())) {
            String planStatus = (String) getModel().getValue("planstatus");
            if (PlanEnum.PUBLISHED.getValue().equalsIgnoreCase(planStatus)) {
                List<Integer> linesOfChanging = getLinesOfChanging(relationNewTaskMap, entryEntity);
                if (linesOfChanging.size() > 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u4efb\u52a1\u5f15\u5165\u65f6\u95f4\u5df2\u8c03\u6574\u3002\u5982\u9700\u540c\u6b65\uff0c\u8bf7\u9009\u62e9\u6700\u65b0\u7684\u90e8\u95e8\u8ba1\u5212\u7248\u672c\u8fdb\u884c\u8c03\u6574\u3002", "DeptPlanBillPlugin_97", "pccs-placs-formplugin"), linesOfChanging), 3000);
                }
            }
        }

    }

    protected List<Integer> getLinesOfChanging(Map<String, DynamicObject> relationNewTaskMap, DynamicObjectCollection entryEntity) {
        List<Integer> lines = new ArrayList<>();
        Set<String> keySet = relationNewTaskMap.keySet();

        for(int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject row = entryEntity.get(i);
            DynamicObject relationTask = row.getDynamicObject("relationtask");
            if (relationTask != null) {
                String relationTaskId = relationTask.getPkValue().toString();
                if (keySet.contains(relationTaskId)) {
                    Date rowStartTime = row.getDate("taskstarttimetx");
                    Date rowEndTime = row.getDate("taskendtimetx");
                    DynamicObject newTask = relationNewTaskMap.get(relationTaskId);
                    if (newTask != null) {
                        Date newStartTime = newTask.getDate("planstarttime");
                        Date newEndTime = newTask.getDate("planendtime");
                        if (newStartTime.compareTo(rowStartTime) != 0) {
                            lines.add(i + 1);
                        } else if (newEndTime.compareTo(rowEndTime) != 0) {
                            lines.add(i + 1);
                        }
                    }
                }
            }
        }

        return lines;
    }

    protected Set<Object> getExcludeTaskSet(Map<String, DynamicObject> relationNewTaskMap, DynamicObjectCollection entryEntity) {
        Set<Object> excludeTaskSet = new HashSet<>(entryEntity.size());

        for (DynamicObject entryTask : entryEntity) {
            DynamicObject relateTask = entryTask.getDynamicObject("relationtask");
            if (relateTask != null) {
                excludeTaskSet.add(relateTask.getPkValue());
            } else {
                DynamicObject preChangeTask = entryTask.getDynamicObject("prechangetask");
                if (preChangeTask != null) {
                    excludeTaskSet.add(preChangeTask.getPkValue());
                    excludeTaskSet.add(entryTask.getPkValue());
                } else {
                    excludeTaskSet.add(entryTask.getPkValue());
                }
            }
        }

        Set<String> oldRelateTaskSet = new HashSet<>(relationNewTaskMap.size());

        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            oldRelateTaskSet.add(entry.getKey());
            excludeTaskSet.add(entry.getValue().getPkValue());
        }

        excludeTaskSet.removeAll(oldRelateTaskSet);
        return excludeTaskSet;
    }

    protected DynamicObject[] getMonthOrWeekTask(QFilter conditionFilter) {
        Object planningcycle = this.getModel().getValue("planningcycle");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Object startTime = this.getModel().getValue("STARTTIME");
        Object endTime = this.getModel().getValue("ENDTIME");
        if (null != planningcycle) {
            String planCycle = planningcycle.toString();
            if (!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue()) && !planCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
                return null;
            } else {
                if (null != startTime && null != endTime && null != org) {
                    Object orgId = org.getPkValue();
                    QFilter deptFilter = (new QFilter("responsibledept", "=", orgId)).or("multicooperationdept.fbasedataid.id", "=", orgId);
                    QFilter time1 = (new QFilter("planstarttime", ">=", startTime)).and(new QFilter("planstarttime", "<=", endTime));
                    QFilter time2 = (new QFilter("planendtime", ">=", startTime)).and(new QFilter("planendtime", "<=", endTime));
                    QFilter time3 = (new QFilter("planstarttime", "<=", startTime)).and(new QFilter("planendtime", ">=", endTime));
                    QFilter jJtime = time1.or(time2).or(time3);
                    QFilter beginTime=new QFilter("planendtime", "<=", startTime);
                    QFilter timeFilter=jJtime.or(beginTime);
                    QFilter completionStatus = (new QFilter("completionstatus", "<>", CompletionStatusEnum.ONTIMECOMPLETE.getValue())).and("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                    QFilter latestTaskFilter = (new QFilter("islatest", "=", "1")).and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
                    QFilter projectTaskFilter = this.getProjectTaskFilter();
                    QFilter[] filters;
                    if (conditionFilter == null) {
                        filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter};
                    } else {
                        filters = new QFilter[]{projectTaskFilter, completionStatus, timeFilter, deptFilter, latestTaskFilter, conditionFilter};
                    }


                    DynamicObject[] importTasks =  BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(),"task"), TaskConstant.AllProperty, filters);
                    return importTasks;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /*
     * 将 新增的任务 处理成 支队任务计划分录 
     */
    protected void convertToDeptTaskEntry(DynamicObjectCollection deptTaskEntries, DynamicObject[] increaseTasks,
                                         Map<String, DynamicObject> relationNewTaskMap) {
        if ((deptTaskEntries == null || deptTaskEntries.isEmpty()) && (increaseTasks == null || increaseTasks.length == 0)) {
            return;
        }
        Object[] deptPks = new Object[0];
        if (deptTaskEntries != null && !deptTaskEntries.isEmpty()) {
            deptPks = deptTaskEntries.stream().map(DataEntityBase::getPkValue).toArray();
        }
        Object[] increTaskPks = new Object[0];
        Set<Object> taskIdSet = new HashSet<>(0);
        if (increaseTasks != null && increaseTasks.length > 0) {
            increTaskPks = Arrays.stream(increaseTasks).map(DataEntityBase::getPkValue).toArray();
            taskIdSet = Arrays.stream(increaseTasks).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        if (deptPks.length == 0 && increTaskPks.length == 0) {
            return;
        }
        for (Map.Entry<String, DynamicObject> entry : relationNewTaskMap.entrySet()) {
            taskIdSet.add(entry.getValue().getPkValue());
        }
        
        Map<Object, Object> latestRelateToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
        Map<Object, Object> preChangeToDeptTaskMap = new HashMap<>(relationNewTaskMap.size());
        if (deptTaskEntries != null) {
            for (DynamicObject deptTask : deptTaskEntries) {
                DynamicObject newRelateTask = deptTask.getDynamicObject("relationtask");
                if (newRelateTask != null) {
                    latestRelateToDeptTaskMap.put(newRelateTask.getPkValue(), deptTask.getPkValue());
                } else {
                    DynamicObject preChangeTask = deptTask.getDynamicObject("prechangetask");
                    if (preChangeTask != null) {
                        taskIdSet.add(preChangeTask.getPkValue());
                        preChangeToDeptTaskMap.put(preChangeTask.getPkValue(), deptTask.getPkValue());
                    }
                }
            }
        }
        
        /* 加载项目任务计划 */
        DynamicObject[] tasksFromOtherPlan = BusinessDataServiceHelper.load(increTaskPks, MetaDataUtil.getDT(getAppId(), "task"));
        /*
         * 项目任务id与支队任务计划分录id的映射，当子级任务在支队计划上的父级任务不存在时，需要从该变量中取出父级的id，在子级任务还在循环时，父级已经在该变量中
         * 主要给本次新增的任务加的，但是映射关系不是一对一，这个直接把原taskPk作为value
         */
        Map<Object, Object> refMap = new HashMap<>(16);
        
        //将原有的支队任务id放入引用中(一级一级向上遍历时，需要该数据支撑)
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        addRefMapFromTaskEntry(taskEntries, refMap);
        
        fillTaskEntryFromOtherPlan(taskEntries, tasksFromOtherPlan, refMap, taskIdSet);
        
        /*
         * 分录的pid之前会赋值为项目任务的id，这里需要重新处理为支队计划任务的id
         * 无论是新增的任务ID，还是最新任务在应用表上的pid，
         * 都应该可以从refMap中取得在分录的任务Id（这里是任务id对应其pk）
         */
        for (DynamicObject taskEntry : taskEntries) {
            /*
             * 判断是否是顶级，换言之就是判断parent_id 是否大于0，也就是该节点是否有父节点
             */
            Object pid =  taskEntry.get("pid");
            if(pid == null || (long)pid == 0){
                continue;
            }
            if (refMap.containsKey(pid)) {
                taskEntry.set("pid",refMap.get(pid));
            } else {
                DynamicObject relateTask = taskEntry.getDynamicObject("relationtask");
                if (relateTask != null) {
                    Object deptTaskId = latestRelateToDeptTaskMap.get(pid);
                    if (deptTaskId == null) {
                        deptTaskId = preChangeToDeptTaskMap.get(pid);
                    }
                    taskEntry.set("pid", refMap.get(deptTaskId));
                }
            }
        }
        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if(childList != null && !childList.isEmpty()){
                continue;
            }
            childList = new ArrayList<>();
            for (DynamicObject sonTask : taskEntries) {
                if(StringUtils.equals(sonTask.getString("pid"),parentId.toString())){
                    childList.add(sonTask);
                }
            }
            parentToChildMap.put(parentId,childList);
        }
        
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1;
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }
        /*
         * 按层级顺序重新写入分录缓存并刷新分录
         */
        TreeEntryGrid entryTree = this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        this.getModel().updateEntryCache(newEntries);
        this.getView().updateView("taskentity");
    }
    
    
    private void addChildTask(DynamicObjectCollection newEntries, Map<Object, List<DynamicObject>> parentToChildMap, DynamicObject parentTask,
                              int level) {
        List<DynamicObject> childList = parentToChildMap.get(parentTask.getPkValue());
        if (!childList.isEmpty()) {
            parentTask.set("level", level);
            parentTask.set("isleaf", EnableEnum.DISABLE.getValue());
            newEntries.add(parentTask);
            level += 1;
            for (DynamicObject child : childList) {
                addChildTask(newEntries, parentToChildMap, child, level);
            }
        } else {
            parentTask.set("isleaf", EnableEnum.ENABLE.getValue());
            parentTask.set("level", level);
            newEntries.add(parentTask);

        }
    }
    
    private void updateDeptRelateTask(Map<String, DynamicObject> relationNewTaskMap, DynamicObjectCollection taskEntries) {
        if (relationNewTaskMap == null || relationNewTaskMap.isEmpty()) {
            return;
        }
        for (DynamicObject task : taskEntries) {
            DynamicObject relateTask = task.getDynamicObject("relationtask");
            if (relateTask != null) {
                DynamicObject newTask = relationNewTaskMap.get(relateTask.getPkValue().toString());
                if (newTask != null) {
                    newTask = BusinessDataServiceHelper.loadSingle(newTask.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    task.set("tasknametx", newTask.get("name"));
                    task.set("taskprojecttx", newTask.getDynamicObject("project"));
                    task.set("taskcontrolleveltx", newTask.get("controllevel"));
                    task.set("achievementnode", newTask.get("achievementnode"));
                    setTx(newTask.getDynamicObjectCollection("transactiontype"), task, ORM.create());
                    task.set("taskstarttimetx", newTask.get("planstarttime"));
                    task.set("taskendtimetx", newTask.get("planendtime"));
                    task.set("taskmubiaotx", newTask.get("aimfinishtime"));
                    task.set("tasktimepctx", newTask.get("comptimedeviation"));
                    task.set("taskjdgqtx", newTask.get("absoluteduration"));
                    task.set("respersontx", newTask.getDynamicObject("responsibleperson"));
                    task.set("resdepttx", newTask.getDynamicObject("responsibledept"));
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask, "multicooperationperson");
                    MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask, "multicooperationdept");
                    task.set("majortype", newTask.getDynamicObject("majortype"));
                    task.set("tasksource", newTask.getDynamicObject("tasksource"));
                    task.set("belongplantype", newTask.getDynamicObject("belongplantype"));
                    task.set("relationtask", newTask);
                    task.set("status", StatusEnum.TEMPSAVE.getValue());
                    task.set("percent", newTask.get("percent"));
                    task.set("completionstatus", newTask.get("completionstatus"));
                    task.set("taskversion", this.getModel().getValue("version"));
                    task.set("tasktype", newTask.getDynamicObject("tasktype"));
                    task.set("level", newTask.get("level"));
                    task.set("isleaf", newTask.get("isleaf"));
                    task.set("islatest", DefaultEnum.NO.getValue());
                    /* 重新拷贝最新任务的附件 */
                    this.copyTaskFile(newTask, task);
                }
            }
        }
    }
    
    private void fillTaskEntry(DynamicObject task, DynamicObject newTask) {
        task.set("tasknametx", newTask.get("name"));
        task.set("taskprojecttx", newTask.getDynamicObject("project"));
        task.set("taskcontrolleveltx", newTask.get("controllevel"));
        task.set("achievementnode", newTask.get("achievementnode"));
        setTx(newTask.getDynamicObjectCollection("transactiontype"), task, ORM.create());
        task.set("taskstarttimetx", newTask.get("planstarttime"));
        task.set("taskendtimetx", newTask.get("planendtime"));
        task.set("taskmubiaotx", newTask.get("aimfinishtime"));
        task.set("tasktimepctx", newTask.get("comptimedeviation"));
        task.set("taskjdgqtx", newTask.get("absoluteduration"));
        task.set("respersontx", newTask.getDynamicObject("responsibleperson"));
        task.set("resdepttx", newTask.getDynamicObject("responsibledept"));
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationperson", newTask, "multicooperationperson");
        MultiCooperationPersonUtils.importMultiCooPersonOrDepts(task, "multicooperationdept", newTask, "multicooperationdept");
        task.set("majortype", newTask.getDynamicObject("majortype"));
        task.set("tasksource", newTask.getDynamicObject("tasksource"));
        task.set("belongplantype", newTask.getDynamicObject("belongplantype"));
        task.set("status", newTask.getString("status"));
        task.set("percent", newTask.get("percent"));
        task.set("completionstatus", newTask.get("completionstatus"));
        task.set("taskversion", newTask.getString("version"));
        task.set("tasktype", newTask.getDynamicObject("tasktype"));
        task.set("level", newTask.get("level"));
        task.set("isleaf", newTask.get("isleaf"));
        task.set("islatest", newTask.getString("islatest"));
    }
    
    
    /**
     * 填充任务分录 
     *
     * @param taskEntries
     * @param tasksFromOtherPlan 要被填充到任务分录的任务
     * @param refMap 项目任务与任务分录的引用map
     * @param taskIdSet
     */
    protected void fillTaskEntryFromOtherPlan(DynamicObjectCollection taskEntries, DynamicObject[] tasksFromOtherPlan,
                                           Map<Object, Object> refMap, Set<Object> taskIdSet) {
        IDataModel model = this.getModel();
        DynamicObjectType taskEntryDT = MetaDataUtil.getEntryDT(getAppId(), "deptplan","taskentity");
        ORM orm = ORM.create();
        long[] newEntryIds = orm.genLongIds(taskEntryDT, tasksFromOtherPlan.length);
        int index = 0;
        QFilter statusFilter =  new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        for (DynamicObject otherTask : tasksFromOtherPlan) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            Object pk = newEntryIds[index++];
            refMap.put(otherTask.getPkValue(), pk);
            newEntry.set("id", pk);
            newEntry.set("tasknametx", otherTask.get("name"));
            newEntry.set("taskprojecttx", otherTask.getDynamicObject("project"));
            newEntry.set("taskcontrolleveltx", otherTask.get("controllevel"));
            newEntry.set("achievementnode", otherTask.get("achievementnode"));
            setTx(otherTask.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            newEntry.set("taskstarttimetx", otherTask.get("planstarttime"));
            newEntry.set("taskendtimetx", otherTask.get("planendtime"));
            newEntry.set("taskmubiaotx", otherTask.get("aimfinishtime"));
            newEntry.set("tasktimepctx", otherTask.get("comptimedeviation"));
            newEntry.set("taskjdgqtx", otherTask.get("absoluteduration"));
            newEntry.set("respersontx", otherTask.getDynamicObject("responsibleperson"));
            newEntry.set("resdepttx", otherTask.getDynamicObject("responsibledept"));
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", otherTask, "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", otherTask, "multicooperationdept");
            newEntry.set("majortype", otherTask.getDynamicObject("majortype"));
            newEntry.set("tasksource", otherTask.getDynamicObject("tasksource"));
            newEntry.set("belongplantype", otherTask.getDynamicObject("belongplantype"));
            newEntry.set("relationtask", otherTask);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("percent", otherTask.get("percent"));
            newEntry.set("completionstatus", otherTask.get("completionstatus"));
            newEntry.set("taskversion", model.getValue("version"));
            newEntry.set("majortype", otherTask.getDynamicObject("majortype"));
            newEntry.set("tasktype", otherTask.getDynamicObject("tasktype"));
            newEntry.set("level", otherTask.get("level"));
            newEntry.set("isleaf", otherTask.get("isleaf"));
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            
            /*
             * 向上寻找父级任务：父级在任务集合中则作为分录的父级，否则继续向上查找；
             * 父级有关联任务时，取其关联任务的最新（已审核）版本
             */
            DynamicObject parent = otherTask.getDynamicObject("parent");
            while (parent != null) {
                parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
                if (parentRelaTaskObj == null) {
                    if (!taskIdSet.contains(parent.getPkValue())) {
                        parent = parent.getDynamicObject("parent");
                        continue;
                    }

                } else {
                    parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(parentRelaTaskObj.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
                    if (isLatest) {
                        if (!taskIdSet.contains(parentRelaTaskObj.getPkValue())) {
                            parent = parentRelaTaskObj.getDynamicObject("parent");
                            continue;
                        }
                        parent = parentRelaTaskObj;
                    } else {
                        DynamicObject sourceTask = parentRelaTaskObj.getDynamicObject("sourcetask");
                        QFilter latestTaskFilter;
                        if (sourceTask == null) {
                            latestTaskFilter = new QFilter("sourcetask", "=", parentRelaTaskObj.getPkValue());
                        } else {
                            latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
                        }
                        QFilter islatestFilter = new QFilter("islatest", "=", "1");
                        DynamicObject latestTask =
                            BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "id,parent",
                                                                 new QFilter[] {latestTaskFilter, islatestFilter, statusFilter});
                        if (latestTask == null) {
                            parent = null;
                            continue;
                        }
                        if (!taskIdSet.contains(latestTask.getPkValue())) {
                            parent = latestTask.getDynamicObject("parent");
                            continue;
                        }
                        parent = latestTask;
                    }
                    
                }
                break;
            }
            long pid = (parent == null) ? 0 : (long)parent.getPkValue();
            newEntry.set("pid", pid);
            taskEntries.add(newEntry);
            this.copyTaskFile(otherTask, newEntry);
        }
    }
    
    
    /**
     * 扩展字段赋值，子类需要扩展字段时重写
     *
     * @param newEntry 被赋值的分录数据
     * @param masterTask 用来赋值的主表任务数据
     */
    protected void dealTaskEntryExtField(DynamicObject newEntry, DynamicObject masterTask){
    
    }
    
    protected void addRefMapFromTaskEntry(DynamicObjectCollection taskEntries, Map<Object, Object> refMap) {
        for (DynamicObject deptTask : taskEntries) {
            Object pkValue = deptTask.getPkValue();
            refMap.put(pkValue, pkValue);
        }
    }
    
    protected void setEntryByRelationTask(Object taskId, int rowIndex, boolean isUpdate, DynamicObject deptPlanType) {
        DynamicObject relationTask =
            BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(getAppId(), "task"));
        IDataModel model = this.getModel();
        model.setValue("relationtask", relationTask.getPkValue(), rowIndex);
        model.setValue("tasknametx", relationTask.get("name"), rowIndex);
        model.setValue("taskcontrolleveltx", relationTask.get("controllevel"), rowIndex);
        model.setValue("taskstarttimetx", relationTask.get("planstarttime"), rowIndex);
        model.setValue("taskendtimetx", relationTask.get("planendtime"), rowIndex);
        model.setValue("taskmubiaotx", relationTask.get("aimfinishtime"), rowIndex);
        model.setValue("tasktimepctx", relationTask.get("comptimedeviation"), rowIndex);
        model.setValue("taskjdgqtx", relationTask.get("absoluteduration"), rowIndex);
        model.setValue("taskversion", model.getValue("version"), rowIndex);
        model.setValue("status", relationTask.get("status"), rowIndex);
        model.setValue("percent", relationTask.get("percent"), rowIndex);
        model.setValue("completionstatus", relationTask.get("completionstatus"), rowIndex);
        model.setValue("achievementnode", relationTask.get("achievementnode"), rowIndex);
        if (relationTask.getDynamicObject("project") != null) {
            model.setValue("taskprojecttx", relationTask.getDynamicObject("project").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("controllevel") != null) {
            model.setValue("taskcontrolleveltx", relationTask.getDynamicObject("controllevel").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("responsibleperson") != null) {
            model.setValue("respersontx", relationTask.getDynamicObject("responsibleperson").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("responsibledept") != null) {
            model.setValue("resdepttx", relationTask.getDynamicObject("responsibledept").getPkValue(), rowIndex);
        }
        DynamicObject currentTask = model.getEntryRowEntity("taskentity", rowIndex);
        if (relationTask.getDynamicObject("multicooperationperson") != null) {
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationperson", relationTask, "multicooperationperson");
        }
        if (relationTask.getDynamicObject("multicooperationdept") != null) {
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(currentTask, "multicooperationdept", relationTask, "multicooperationdept");
        }
        if (relationTask.getDynamicObject("belongplantype") != null) {
            model.setValue("tasksource", relationTask.getDynamicObject("belongplantype").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("majortype") != null) {
            model.setValue("majortype", relationTask.getDynamicObject("majortype").getPkValue(), rowIndex);
        }
        if (relationTask.getDynamicObject("tasktype") != null) {
            model.setValue("tasktype", relationTask.getDynamicObject("tasktype").getPkValue(), rowIndex);
        }
        if (!isUpdate) {
            if (deptPlanType != null) {
                model.setValue("belongplantype", deptPlanType.getPkValue(), rowIndex);
            }
        }
        this.copyTaskFile(relationTask, currentTask);
    }

    protected static void setTx(DynamicObjectCollection transactiontype, DynamicObject newTask, ORM orm) {

        DynamicObjectType type = transactiontype.getDynamicObjectType();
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
     * 根据关联任务填充分录信息
     */
    protected void fillEntryByRelationTask(DynamicObject[] importTasks) {
        IDataModel model = this.getModel();

        Set<Object> taskIdSet = Arrays.stream(importTasks).map(o1 -> o1.getPkValue()).collect(Collectors.toSet());


        DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");

        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();

        ORM orm = ORM.create();

        long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(getAppId(), "task"), importTasks.length);
        int idIndex = 0;

        Map<Object, Object> refMap = new HashMap<>(importTasks.length);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());

        for (DynamicObject tempTask : importTasks) {

            DynamicObject task = BusinessDataServiceHelper.loadSingle(tempTask.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
            DynamicObject newEntry = new DynamicObject(taskEntryDT);

            Object pk = ids[idIndex++];
            refMap.put(task.getPkValue(), pk);

            DynamicObject taskSource = task.getDynamicObject("tasksource");
            DynamicObject belongPlanType = task.getDynamicObject("belongplantype");


            newEntry.set("id", pk);
            newEntry.set("tasknametx", task.get("name"));

            newEntry.set("taskprojecttx", task.getDynamicObject("project"));
            //任务控制级别
            newEntry.set("taskcontrolleveltx", task.get("controllevel"));
            //成果节点取值非法时默认为否
            String achievementnode = task.getString("achievementnode");
            if (DefaultEnum.NO.getValue().equals(achievementnode) || DefaultEnum.YES.getValue().equals(achievementnode)) {
                newEntry.set("achievementnode", task.get("achievementnode"));
            } else
                newEntry.set("achievementnode", DefaultEnum.NO.getValue());
            setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);


            newEntry.set("taskstarttimetx", task.get("planstarttime"));
            newEntry.set("taskendtimetx", task.get("planendtime"));
            newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
            newEntry.set("tasktimepctx", task.get("comptimedeviation"));
            newEntry.set("taskjdgqtx", task.get("absoluteduration"));
            newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));//负责人
            newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));//负责部门


            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task, "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", task, "multicooperationdept");


            newEntry.set("tasksource", taskSource);
            newEntry.set("majortype", task.getDynamicObject("majortype"));
            newEntry.set("belongplantype", belongPlanType);
            newEntry.set("relationtask", task);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("percent", task.get("percent"));
            newEntry.set("completionstatus", task.get("completionstatus"));
            newEntry.set("taskversion", model.getValue("version"));
            newEntry.set("tasktype", task.getDynamicObject("tasktype"));

            newEntry.set("level", task.get("level"));
            newEntry.set("isleaf", task.get("isleaf"));
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            String planType = null;
            DynamicObject parent = task.getDynamicObject("parent");

            if (null != belongPlanType) {
                belongPlanType = BusinessDataServiceHelper.loadSingleFromCache(belongPlanType.getPkValue(), MetaDataUtil.getDT(getAppId(), "plantype"));
                planType = belongPlanType.getString("plantype");
            }

            if (StringUtils.equals(planType, PlanTypeEnum.MAJORPLAN.getValue()) ||
                    StringUtils.equals(planType, PlanTypeEnum.DEPTPLAN.getValue()) ||
                    StringUtils.equals(planType, PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
                while (parent != null) {
                    parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    DynamicObject parentRelaTaskObj = parent.getDynamicObject("relationtask");
                    if (parentRelaTaskObj == null) {
                        if (taskIdSet.contains(parent.getPkValue()))
                            break;
                        else {
                            parent = parent.getDynamicObject("parent");
                        }
                    } else {
                        parentRelaTaskObj = BusinessDataServiceHelper.loadSingle(parentRelaTaskObj.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                        boolean isLatest = parentRelaTaskObj.getBoolean("islatest");
                        if (isLatest) {//上级任务的最新版

                            if (taskIdSet.contains(parentRelaTaskObj.getPkValue())) {//上级的最新版已经导入了
                                parent = parentRelaTaskObj;//视其parent为parent
                                break;
                            }
                            parent = parentRelaTaskObj.getDynamicObject("parent");
                            continue;
                        }

                        DynamicObject sourceTask = parentRelaTaskObj.getDynamicObject("sourcetask");//获取最初版本的任务
                        QFilter latestTaskFilter = null;
                        if (sourceTask == null) {
                            latestTaskFilter = new QFilter("sourcetask", "=", parentRelaTaskObj.getPkValue());
                        } else {
                            latestTaskFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
                        }
                        QFilter islatestFilter = new QFilter("islatest", "=", "1");
                        DynamicObject latestTask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"), "id,parent", new QFilter[]{latestTaskFilter, islatestFilter, statusFilter});
                        if (latestTask != null) {//获取到上级任务的最新版
                            if (taskIdSet.contains(latestTask.getPkValue())) {//上级的最新版已经导入了
                                parent = latestTask;//视其parent为parent
                                break;
                            }
                            parent = latestTask.getDynamicObject("parent");
                            continue;
                        }

                        //无最新任务
                        parent = null;
                    }
                }
            } else {
                while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
                    parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    parent = parent.getDynamicObject("parent");
                }
            }

            long pid = parent == null ? 0 : (long) parent.getPkValue();
            newEntry.set("pid", pid);
            taskEntries.add(newEntry);
            copyTaskFile(task, newEntry);
        }

        for (DynamicObject task : taskEntries) {
            Long pid = task.getLong("pid");
            if (pid == 0 || !refMap.containsKey(pid))
                continue;
            task.set("pid", refMap.get(pid));
        }

        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {//建立父任务与子任务的对应关系
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if (childList == null || childList.isEmpty()) {
                childList = new ArrayList<>();
                for (DynamicObject sonTask : taskEntries) {
                    if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                        childList.add(sonTask);
                    }
                }
                parentToChildMap.put(parentId, childList);
            }
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1;
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }
        TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        if (!newEntries.isEmpty()) {
            model.updateEntryCache(newEntries);
        }
        this.getModel().updateCache();
        this.getView().updateView("taskentity");

    }

    /**
     * 根据项目任务填充分录信息
     */
    protected void fillEntryByProjectTask(DynamicObject[] importTasks) {
        IDataModel model = this.getModel();

        Set<Object> taskIdSet = Arrays.stream(importTasks).map(o1 -> o1.getPkValue()).collect(Collectors.toSet());


        DynamicObjectCollection taskEntries = model.getEntryEntity("taskentity");

        for (DynamicObject taskEntry : taskEntries) {
            Object relationTaskId = taskEntry.get("relationtask_id");
            taskIdSet.add(relationTaskId);
        }

        Map<Long, Long> relationTaskIdMap = new HashMap<>(16);
        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();

        ORM orm = ORM.create();

        long[] ids = ORM.create().genLongIds(MetaDataUtil.getEntityId(getAppId(), "task"), importTasks.length);
        int idIndex = 0;

        Map<Object, Object> refMap = new HashMap<>(importTasks.length);
        addRefMapFromTaskEntry(taskEntries, refMap);

        for (DynamicObject tempTask : importTasks) {

            DynamicObject task = BusinessDataServiceHelper.loadSingle(tempTask.getPkValue(), MetaDataUtil.getEntityId(getAppId(), "task"));
            DynamicObject newEntry = new DynamicObject(taskEntryDT);

            Object pk = ids[idIndex++];
            refMap.put(task.getPkValue(), pk);

            newEntry.set("id", pk);
            newEntry.set("tasknametx", task.get("name"));
            newEntry.set("taskprojecttx", task.getDynamicObject("project"));
            //任务控制级别
            newEntry.set("taskcontrolleveltx", task.get("controllevel"));
            //成果节点取值非法时默认为否
            String achievementnode = task.getString("achievementnode");
            if (DefaultEnum.NO.getValue().equals(achievementnode) || DefaultEnum.YES.getValue().equals(achievementnode)) {
                newEntry.set("achievementnode", task.get("achievementnode"));
            } else
                newEntry.set("achievementnode", DefaultEnum.NO.getValue());
            setTx(task.getDynamicObjectCollection("transactiontype"), newEntry, orm);
            newEntry.set("taskstarttimetx", task.get("planstarttime"));
            newEntry.set("taskendtimetx", task.get("planendtime"));
            newEntry.set("taskmubiaotx", task.get("aimfinishtime"));
            newEntry.set("tasktimepctx", task.get("comptimedeviation"));
            newEntry.set("taskjdgqtx", task.get("absoluteduration"));
            newEntry.set("respersontx", task.getDynamicObject("responsibleperson"));//负责人
            newEntry.set("resdepttx", task.getDynamicObject("responsibledept"));//负责部门


            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task, "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationdept", task, "multicooperationdept");


            newEntry.set("tasksource", task.getDynamicObject("tasksource"));
            newEntry.set("majortype", task.getDynamicObject("majortype"));
            newEntry.set("belongplantype", task.getDynamicObject("belongplantype"));
            newEntry.set("relationtask", task);
            newEntry.set("status", StatusEnum.TEMPSAVE.getValue());
            newEntry.set("percent", task.get("percent"));
            newEntry.set("completionstatus", task.get("completionstatus"));
            newEntry.set("taskversion", model.getValue("version"));
            newEntry.set("tasktype", task.getDynamicObject("tasktype"));

            newEntry.set("level", task.get("level"));
            newEntry.set("isleaf", task.get("isleaf"));
            newEntry.set("islatest", DefaultEnum.NO.getValue());
            DynamicObject parent = task.getDynamicObject("parent");
            long pid = parent == null ? 0 : (long) parent.getPkValue();
            newEntry.set("pid", pid);
            taskEntries.add(newEntry);

            copyTaskFile(task, newEntry);
        }


        for (DynamicObject taskEntry : taskEntries) {
            Long relationTaskId = taskEntry.getLong("relationtask_id");
            Long pkValue = (Long) taskEntry.getPkValue();
            relationTaskIdMap.put(relationTaskId, pkValue);
        }

        for (DynamicObject task : taskEntries) {
            DynamicObject relationTask = task.getDynamicObject("relationtask");
            if (relationTask != null) {
                DynamicObject parent = relationTask.getDynamicObject("parent");

                //向上查找已在分录中的最近上级任务
                while (parent != null && !taskIdSet.contains(parent.getPkValue())) {
                    parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                    parent = parent.getDynamicObject("parent");
                }

                long parentId = parent == null ? 0 : parent.getLong("id");
                if (parentId != 0 && relationTaskIdMap.containsKey(parentId)) {
                    task.set("pid", relationTaskIdMap.get(parentId));
                    continue;
                }
            }

            //将原父任务id映射为新分录id，找不到则置为根节点
            Long pid = task.getLong("pid");

            if (pid == 0)
                continue;

            if (refMap.containsKey(pid)) {
                task.set("pid", refMap.get(pid));
                continue;
            }
            task.set("pid", 0);
        }


        Map<Object, List<DynamicObject>> parentToChildMap = new HashMap<>();
        for (DynamicObject taskEntry : taskEntries) {//建立父任务与子任务的对应关系
            Object parentId = taskEntry.getPkValue();
            List<DynamicObject> childList = parentToChildMap.get(parentId);
            if (childList == null || childList.isEmpty()) {
                childList = new ArrayList<>();
                for (DynamicObject sonTask : taskEntries) {
                    if (StringUtils.equals(sonTask.getString("pid"), parentId.toString())) {
                        childList.add(sonTask);
                    }
                }
                parentToChildMap.put(parentId, childList);
            }
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject taskEntry : taskEntries) {
            Long pid = taskEntry.getLong("pid");
            int level = 1;
            if (pid == 0) {
                addChildTask(newEntries, parentToChildMap, taskEntry, level);
            }
        }
        TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
        entryTree.setCollapse(false);
        if (!newEntries.isEmpty()) {
            this.getModel().deleteEntryData("taskentity");
            model.updateEntryCache(newEntries);
        }
        model.updateCache();

        this.getView().updateView();
    }

    /**
     * 查找分录中已过期且未完成的关联任务对应的最新版本任务
     *
     * @return 关联任务id -> 最新版本任务
     */
    protected Map<String, DynamicObject> checkRelationNewTasks() {
        Map<String, DynamicObject> relationNewTaskMap = new HashMap<>(16);
        Map<String, String> sourceTaskIdMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        for (DynamicObject entry : entryEntity) {
            DynamicObject relationTask = entry.getDynamicObject("relationtask");
            if (relationTask == null)
                continue;
            relationTask = BusinessDataServiceHelper.loadSingle(relationTask.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
            int percent = entry.getInt("percent");
            if (percent == 100)//完成度为100直接忽略
                continue;
            boolean islatest = relationTask.getBoolean("islatest");//关联任务是否最新
            if (!islatest) {//已过期
                DynamicObject sourceTask = relationTask.getDynamicObject("sourcetask");//获取最原始版本任务
                if (sourceTask == null)
                    continue;
                sourceTaskIdMap.put(sourceTask.getPkValue().toString(), relationTask.getPkValue().toString());
            }
        }
        List<Long> collect = sourceTaskIdMap.keySet().stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("sourcetask", "in", collect);
        filter.and(new QFilter("islatest", "=", EnableEnum.ENABLE.getValue()));
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id,sourcetask,planstarttime,planendtime", new QFilter[]{filter});
        for (DynamicObject latest : latestTasks) {
            String latestSourceId = latest.getDynamicObject("sourcetask").getPkValue().toString();
            relationNewTaskMap.put(sourceTaskIdMap.get(latestSourceId), latest);
        }
        return relationNewTaskMap;
    }


    /***判定预计划审核时间是否早于项目日历的最新修改时间
     * @param orgId 组织的主键
     * @param prePlanId 预计划的主键
     * @return boolean：返回true，代表项目日历在预计划审核后被修改过；
     * 为false，代表项目日历未在预计划审核后修改，或缺少日期  */
    protected boolean isBeforePlanAudit(Object orgId, Object prePlanId) {
        boolean flag = false;
        DynamicObject prePlanObj = BusinessDataServiceHelper.loadSingle(prePlanId, MetaDataUtil.getEntityId(getAppId(), "deptplan"));
        /*id: 参照对象id，即实体的id，可取: getPrimaryKeyString()
        org: 负责组织
        modifytime：最后修改日期，准确到时分秒*/
        Date auditTime = prePlanObj.getDate("auditdate");
        DynamicObject[] proCalArr = getProCalendar(orgId);
        if (proCalArr != null && proCalArr.length > 0) {
            DynamicObject lastProCal = proCalArr[0];
            Date modifyTime = lastProCal.getDate("modifytime");
            if (modifyTime != null && auditTime != null && modifyTime.after(auditTime)) {
                flag = true;
            }
        }
        return flag;
    }

    //获取项目日历
    protected DynamicObject[] getProCalendar(Object orgId) {
        QFilter projectFilter = new QFilter("org", "=", orgId);
        DynamicObject[] projectCalendarArr = BusinessDataServiceHelper.load(getAppId() + "_projworkcalendarset", "id,org,modifytime,version",
                new QFilter[]{projectFilter}, "modifytime desc");
        if (projectCalendarArr.length == 0) {//若无当前组织的项目日历，取组织上级的项目日历，直到项目日历不为空或org为默认组织时，结束
            //通过组织获取其上级组织
            List<Long> supOrg = OrgUnitServiceHelper.getSuperiorOrgs("15", Long.parseLong(String.valueOf(orgId)));
            if (supOrg == null || supOrg.isEmpty() || supOrg.get(0) == 0) {
                //上级组织为0，即为最顶级目录，当前org为默认组织，取默认项目日历
                QFilter defaultVersionFilter = new QFilter("version", "=", "default");
                projectCalendarArr = BusinessDataServiceHelper.load(getAppId() + "_projworkcalendarset", "id,org,modifytime,version",
                        new QFilter[]{defaultVersionFilter}, "modifytime desc");
                return projectCalendarArr;
            }
            projectCalendarArr = getProCalendar(supOrg.get(0));//递归
        }
        return projectCalendarArr;
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// 当前操作行索引
		int curRowIndex = valueSet[0].getRowIndex();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = null;
		if (null != org) {
			taskResDeptId = org.getPkValue();
		}
		String flag = this.getPageCache().get("isPropertyChanged");
		if (flag != null && Boolean.parseBoolean(flag)) {
			this.getPageCache().put("isPropertyChanged", "false");
			return;
		}
		// 是否导入任务标识
		boolean isImport = getModel().getValue("relationtask", curRowIndex) != null;
		if(StringUtils.equals(propertyName, "org")){
			//组织切换
			orgValueChange(valueSet[0]);
		}else if(StringUtils.equals(propertyName, "planningcycle")){
			//规划周期切换
			planningCycleChange(valueSet[0]);
		}else if(StringUtils.equals(propertyName, "timerange")){
			//- 切换时间范围
			timeRangeChange(valueSet[0]);
		}else if(StringUtils.equals(propertyName, "taskstarttimetx") && !isImport) {
			//开始时间
			taskStartTimetxChange(curRowIndex);
		}else if(StringUtils.equals(propertyName, "taskendtimetx") && !isImport){
			// 结束时间
			taskEndTimetxChange(curRowIndex, taskResDeptId);
		}else if(StringUtils.equals(propertyName, "taskmubiaotx")  && !isImport){
			//部门期望完成日期
			calCompTimeDeviation(curRowIndex,taskResDeptId);
		}else if(StringUtils.equals(propertyName, "taskjdgqtx") && !isImport){
			// 任务工期
			taskAbsolutetxChange(valueSet[0],curRowIndex);
		}else if(StringUtils.equals(propertyName, "respersontx")){
			//修改责任人，同步修改责任部门
			DynamicObject resPersontx = (DynamicObject) getModel().getValue("respersontx", curRowIndex);
			if (resPersontx == null){
				return;
			}
			DynamicObjectCollection cooPersontx = (DynamicObjectCollection) getModel().getValue("multicooperationperson", curRowIndex);
			//复合检验
			MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx, cooPersontx);
			long resDeptId = UserServiceHelper.getUserMainOrgId((Long)resPersontx.getPkValue());
			this.getModel().setValue("resdepttx", resDeptId, curRowIndex);
		}else if(StringUtils.equals(propertyName, "multicooperationperson")) {
			DynamicObject resPersontx = (DynamicObject) getModel().getValue("respersontx", curRowIndex);
			DynamicObjectCollection cooPersontx = (DynamicObjectCollection) getModel().getValue("multicooperationperson", curRowIndex);
			if (cooPersontx == null || cooPersontx.size() <= 0){
				return;
			}
			//复合检验
			MultiCooperationPersonUtils.hostAndCoMustBeDiffer(resPersontx, cooPersontx);
			MultiCooperationPersonUtils.writeCodeptsByCoPersons(cooPersontx, getModel(), curRowIndex);
		}else if(StringUtils.equals(propertyName, "transactiontype")) {
			//修改业务活动类型时判断成果是否应该删除
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
			Object trans =  getModel().getValue("transactiontype", entryCurrentRowIndex);
			boolean deleteEntry = true;
			if(null != trans) {
				DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
				for (DynamicObject tx : transactionType) {
					Long baseDataId = tx.getLong("fbasedataid_id");
					DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
					if(Objects.equals(TransactionTypeEnum.RESULT.getValue() ,txType.get("number"))) {
						deleteEntry = false;
					}
				}
			}
			if(deleteEntry) {
				getModel().deleteEntryData("taskresultdocentry");
			}
			setTransactionEntryEnable(entryCurrentRowIndex);
		}
	}
	/**绝对工期修改*/
	protected void  taskAbsolutetxChange(ChangeData changeData,int rowIndex) {
		BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
		BigDecimal newValue = (BigDecimal) changeData.getNewValue();
		//绝对工期不能为0和负数，后台程序根据开始时间和绝对工期计算出结束时间，结束时间=开始时间+绝对工期-1
		if(newValue == null || newValue.compareTo(BigDecimal.ONE)<0){
			this.getModel().setValue("taskjdgqtx", oldValue,rowIndex);
			this.getView().showTipNotification(ResManager.loadKDString("绝对工期需要大于0。", "DeptPlanBillPlugin_12", "pccs-placs-formplugin"));
		}
		//绝对工期
		calPlanTime("taskjdgqtx",rowIndex);
		//任务时间需与部门计划时间范围有交集
		boolean timeFlag = isPlanTimeIncludeTaskTime(rowIndex);
		if(!timeFlag) {
			String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
			this.getView().showErrorNotification(msg);
			this.getModel().setValue("taskendtimetx", null, rowIndex);
		}
	}
	
	 protected String getTimeNotMatchTips() {
		 return ResManager.loadKDString("“任务清单”第%s行：任务的时间跨度与部门计划的时间范围不存在交集，请修改任务的时间跨度。",
				 		"DeptPlanBillPlugin_98", "pccs-placs-formplugin");
	 }
	 
	/** 判断任务时间是否在部门计划范围内--true代表在*/
	protected boolean isPlanTimeIncludeTaskTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("STARTTIME");
		Date planEndTime = (Date) this.getModel().getValue("ENDTIME");
		Date taskStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		Date taskEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		if(null != planStartTime && null != planEndTime && null!= taskStartTime && null != taskEndTime) {
			//开始时间和结束时间一样,两者在任务期间都是同一天
			if(taskStartTime.equals(planStartTime) && taskEndTime.equals(planEndTime)) {
				return true;
			}
			if(taskEndTime.before(planStartTime) || taskStartTime.after(planEndTime)) {
				//不在同一个时间内，开始时间晚于结束时间，或者结束时间早于计划开始时间，均返回false
				return false;
			}
		}else if(null == planStartTime || null == planEndTime || null== taskStartTime || null == taskEndTime) {
			return true;
		}
		return true;
	}
	
	/** 计算计划时间 */
	protected void calPlanTime(String changeField,int rowIndex) {
		switch (changeField) {
			case "taskjdgqtx":
				taskAbsoluteTime(rowIndex);
				break;
			case "taskendtimetx":
				settingParentPlanTime("taskendtimetx", rowIndex);
				taskEndTime(rowIndex);
				break;
			case "taskstarttimetx":
				settingParentPlanTime("taskstarttimetx", rowIndex);
				taskStartTime(rowIndex);
				break;
			default:
				break;
		}
	}

	/** 任务开始时间 */
	protected void taskStartTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = org.getPkValue();
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if (null != absoluteDuration && BigDecimal.ZERO.compareTo(absoluteDuration) == 0) {
			//绝对工期--为0
			if (null != planEndTime) {
				//计算绝对工期 根据组织责任部门 解析工作日历 
				try {
					BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime,this.getAppId());
					if(null != project){
						newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),planStartTime, planEndTime,this.getAppId());
					}
					this.getModel().setValue("taskjdgqtx", newAbsoluteDuration, rowIndex);
				} catch (KDBizException e) {
					this.getView().showTipNotification(e.getMessage());
				}
				this.getView().updateView("taskjdgqtx", rowIndex);
			}
		} else if(null != absoluteDuration && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
			//计算结束时间
			try {
				Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				if(null != project){
					newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				}
				this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			calCompTimeDeviation(rowIndex, taskResDeptId);
			this.getView().updateView("taskendtimetx", rowIndex);
			deptFenjie("taskendtimetx",rowIndex);
		}
	}

	/** 任务结束时间 */
	protected void taskEndTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = org.getPkValue();
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if (null != planStartTime) {
			//计算工期
			try {
				BigDecimal newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planStartTime, planEndTime,this.getAppId());
				if(null != project){
					newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),planStartTime, planEndTime,this.getAppId());
				}
				this.getModel().setValue("taskjdgqtx", newAbsoluteDuration, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			this.getView().updateView("taskjdgqtx", rowIndex);
		} else if(null != absoluteDuration && absoluteDuration.compareTo(BigDecimal.ZERO) > 0) {
			//计算开始时间
			try {
				Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(),this.getAppId());
				if(null != project){
					newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime, -absoluteDuration.intValue(),this.getAppId());
				}
				this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			this.getView().updateView("taskstarttimetx",rowIndex);
			deptFenjie("taskstarttimetx",rowIndex);
		}
	}
	
	/** 任务绝对工期 */
	protected void taskAbsoluteTime(int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		BigDecimal absoluteDuration = (BigDecimal) this.getModel().getValue("taskjdgqtx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Object taskResDeptId = org.getPkValue();
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if(null != planStartTime) {
			try {
				//计算结束时间
				Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				if(null != project){
					newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planStartTime, absoluteDuration.intValue() - 1,this.getAppId());
				}
				this.getModel().setValue("taskendtimetx", newPlanEndTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
				//工期重置为1
				this.getModel().setValue("taskjdgqtx", 1, rowIndex);
			}
			//计算偏差
			calCompTimeDeviation(rowIndex,taskResDeptId);
			/*
			 * 结束初始化状态
			 */
			this.getModel().endInit();
			this.getView().updateView("taskendtimetx", rowIndex);
			deptFenjie("taskendtimetx", rowIndex);
		} else if(null != planEndTime) {
			//只有结束时间
			/*
			 * 开始初始化状态---修改值不触发值改变事件
			 */
			this.getModel().beginInit();
			try {
				Date newPlanStartTime = TaskUtil.getDateAfterAddDaysByOrg(taskResDeptId, planEndTime, -absoluteDuration.intValue(),this.getAppId());
				if(null != project){
					newPlanStartTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), planEndTime, -absoluteDuration.intValue(),this.getAppId());
				}
				this.getModel().setValue("taskstarttimetx", newPlanStartTime, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			/*
			 * 结束初始化状态
			 */
			this.getModel().endInit();
			this.getView().updateView("taskstarttimetx",rowIndex);
			deptFenjie("taskstarttimetx",rowIndex);
		}
	}
	
	/** 获取上级任务所在行，找不到时取上一行 */
	private int getParentRowIndexByPid(long pid, int rowIndex) {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		for (int i = 0; i < entries.size(); i++) {
			if (pid == Long.parseLong(entries.get(i).getPkValue().toString())) {
				return i;
			}
		}
		return rowIndex - 1;
	}

	/** 部门分解计划：任务不能超出所属任务的时间范围 */
	protected void deptFenjie(String changeField,int rowIndex) {
		Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject plantype = (DynamicObject)getModel().getValue("belongplantype",rowIndex);
		long pid = getModel().getEntryRowEntity("taskentity",rowIndex).getLong("pid");
		switch (changeField) {
		case "taskstarttimetx":
			//修改开始时间——要与上级任务开始时间对比
			if(null != planStartTime && pid != 0 && null!=plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"),PlanTypeEnum.DEPTFENJIEPLAN.getValue())){
				Date parentStart = (Date)getModel().getValue("taskstarttimetx",getParentRowIndexByPid(pid, rowIndex));
				if(null == parentStart){
					this.getModel().beginInit();
					this.getModel().setValue("taskstarttimetx", null, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskstarttimetx",rowIndex);
					String msg = String.format(ResManager.loadKDStringExt("请填写“任务清单”第%s行：“开始时间”。", "DeptPlanBillPlugin_99", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
					break;
				}
				//比较天数
				if(DateUtil.compareByDay(planStartTime, parentStart) < 0 ){
					String msg = String.format(ResManager.loadKDStringExt("“任务清单”第%s行：任务开始时间早于上级任务的开始时间。", "DeptPlanBillPlugin_100", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
				}
			}
			break;
		case "taskendtimetx":
			//修改结束时间——要与上级任务结束时间对比
			if(null != planEndTime && pid != 0 && null !=plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"),PlanTypeEnum.DEPTFENJIEPLAN.getValue())){
				Date parentEnd = (Date)getModel().getValue("taskendtimetx",getParentRowIndexByPid(pid, rowIndex));
				if(null == parentEnd){
					this.getModel().beginInit();
					this.getModel().setValue("taskendtimetx", null, rowIndex);
					this.getModel().endInit();
					this.getView().updateView("taskendtimetx",rowIndex);
					String msg = String.format(ResManager.loadKDStringExt("请填写“任务清单”第%s行：“结束时间”。", "DeptPlanBillPlugin_101", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
					break;
				}
				if(DateUtil.compareByDay(planEndTime, parentEnd) > 0 ){
					String msg = String.format(ResManager.loadKDStringExt("“任务清单”第%s行：任务结束时间晚于任务结束时间。", "DeptPlanBillPlugin_102", "pccs-placs-formplugin", new Object[0]), rowIndex+1);
					this.getView().showMessage(msg);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 计算部门期望完成时间的偏差
	 * <br/> 注：传入 任务责任部门用来解析日历
	 */
	protected void calCompTimeDeviation(int rowIndex,Object taskResDeptId) {
		Date aimFinishTime = (Date)this.getModel().getValue("taskmubiaotx", rowIndex);
		Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
		DynamicObject project = (DynamicObject)getModel().getValue("taskprojecttx",rowIndex);
		if(aimFinishTime != null && planEndTime !=null){
			try {
				BigDecimal days = TaskUtil.getDaysBetweenTwoDateByOrg(taskResDeptId, planEndTime, aimFinishTime,this.getAppId());
				if(null != project){
					days = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), planEndTime, aimFinishTime,this.getAppId());
				}
				days= days.subtract(BigDecimal.ONE);
				// 偏差=期望完成时间-计划结束时间
				this.getModel().setValue("tasktimepctx", days, rowIndex);
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			//超过部门计划结束时间的标红
			settingParentPlanTime("taskmubiaotx",rowIndex);
			this.getView().updateView("tasktimepctx",rowIndex);
			settingEntryFieldTextColor("taskentity","tasktimepctx",rowIndex);
		}
	}

    protected void settingEntryFieldTextColor(String entryEntity, String fieldName, int curIndex) {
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

    protected void taskEndTimetxChange(int rowIndex, Object orgId) {

        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        Date taskStartTime = (Date) this.getModel().getValue("STARTTIME");
        Date taskEndTime = (Date) this.getModel().getValue("ENDTIME");
        if (planStartTime != null && planEndTime != null && DateUtil.compareByDay(planEndTime, planStartTime) < 0) {
            this.getView().showMessage(ResManager.loadKDStringExt(
                    "任务计划完成时间应晚于或等于任务计划开始时间。", "DeptPlanBillPlugin_103",
                    "pccs-placs-formplugin", new Object[0]));

            this.getModel().beginInit();
            this.getModel().setValue("taskendtimetx", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("taskendtimetx", rowIndex);

            return;
        }

        if (null != taskStartTime && null != taskEndTime && planStartTime != null && planEndTime != null) {
            boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
            if (!isPlanTimeIncludeTaskTime) {
                String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
                this.getView().showErrorNotification(msg);
                this.getModel().setValue("taskendtimetx", null, rowIndex);
                return;
            }
        }
        if (planEndTime != null) {
            calPlanTime("taskendtimetx", rowIndex);
            //按部门分解
            deptFenjie("taskendtimetx", rowIndex);
            //任务完成偏差时间处理
            calCompTimeDeviation(rowIndex, orgId);
        }
    }

    protected void taskStartTimetxChange(int rowIndex) {
        Date planStartTime = (Date) this.getModel().getValue("taskstarttimetx", rowIndex);
        Date planEndTime = (Date) this.getModel().getValue("taskendtimetx", rowIndex);
        Date taskStartTime = (Date) this.getModel().getValue("STARTTIME");
        Date taskEndTime = (Date) this.getModel().getValue("ENDTIME");
        if (null != taskStartTime && null != taskEndTime && planStartTime != null && planEndTime != null) {
            boolean isPlanTimeIncludeTaskTime = isPlanTimeIncludeTaskTime(rowIndex);
            if (!isPlanTimeIncludeTaskTime) {
                String msg = String.format(getTimeNotMatchTips(), rowIndex + 1);
                this.getView().showErrorNotification(msg);
                this.getModel().setValue("taskstarttimetx", null, rowIndex);
                return;
            }
        }
        if (planStartTime != null) {
            calPlanTime("taskstarttimetx", rowIndex);
            //按部门分解
            deptFenjie("taskstarttimetx", rowIndex);
        }
    }

    protected void timeRangeChange(ChangeData changeData) {
        setStartEndTime();
        Date oldTimeRange = (Date) changeData.getOldValue();
        boolean isPlanConflict = justOnePlan("timerange", oldTimeRange);
        if (isPlanConflict) {
            this.getView().showMessage(getDeptPlanExistTips());
            return;
        }

        if (null != oldTimeRange) {
            this.getPageCache().put("oldTimeRange", DateUtil.formatShortDate(oldTimeRange));
            this.getView().showConfirm(ResManager.loadKDString("改变开始时间范围会清空分录所有任务，是否继续？",
                    "DeptPlanBillPlugin_20", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchTimerange"));
        } else {
            this.monthOrWeekInsertTask();
            autoName();
        }
    }

    protected String getDeptPlanExistTips() {
        return ResManager.loadKDString("该组织在该时间段已存在部门计划，无法重复制定。",
                "DeptPlanBillPlugin_104", "pccs-placs-formplugin", new Object[0]);
    }

    protected void monthOrWeekInsertTask() {
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        final Object planningcycle = this.getModel().getValue("planningcycle");
        final Object startTime = this.getModel().getValue("STARTTIME");
        final Object endTime = this.getModel().getValue("ENDTIME");
        if (null != planningcycle) {
            final String planCycle = planningcycle.toString();
            if (!planCycle.equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
                    && !planCycle.equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue())) {
                this.getView().setVisible(true, new String[]{"importprojecttask"});
            } else if (null != startTime && null != endTime && null != org) {
                this.getView().setVisible(false, new String[]{"importprojecttask"});
                Object orgId = org.getPkValue();
                QFilter filterDept = new QFilter("responsibledept", "=", orgId).or(
                        "multicooperationdept.fbasedataid.id", "=", orgId);
                QFilter time1 = new QFilter("planstarttime", ">=", startTime).and(new QFilter("planstarttime", "<=", endTime));
                QFilter time2 = new QFilter("planendtime", ">=", startTime).and(new QFilter("planendtime", "<=", endTime));
                QFilter time3 = new QFilter("planstarttime", "<=", startTime).and(new QFilter("planendtime", ">=", endTime));
                QFilter jJtime = time1.or(time2).or(time3);

                //任务插入时 时间范围，没时间限制，当前状态不是已完成（按时／延期），这种类型任务提取进来
                QFilter beginTime = new QFilter("planendtime", "<=", startTime);
                QFilter time = jJtime.or(beginTime);
                QFilter completionStatus = new QFilter("completionstatus", "<>",
                        CompletionStatusEnum.ONTIMECOMPLETE.getValue())
                        .and("completionstatus", "<>",
                                CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                QFilter latestTaskFilter = new QFilter("islatest", "=", "1").
                        and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
                QFilter projectTaskFilter = getProjectTaskFilter();
                final QFilter[] filters = new QFilter[]{projectTaskFilter, completionStatus, time,
                        filterDept, latestTaskFilter};

                getDeptTaskSource();
                DynamicObject[] importTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), TaskConstant.AllProperty, filters);
                fillEntryByRelationTask(importTasks);
                final TreeEntryGrid treeEntryGrid = getView().getControl("taskentity");
                modifyTabName("totaltabpageap", "taskentity");
                treeEntryGrid.setCollapse(false);
            }
        } else {
            this.getView().setVisible(true, new String[]{"importprojecttask"});
            this.getModel().updateCache();
            modifyTabName("totaltabpageap", "taskentity");
        }

        lockEntry();

    }

    //增加规则：一个组织一个时间范围只能有一个计划
    protected boolean justOnePlan(String fieldName, Object oldValue) {
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        int intVsrsion = version.intValue();
        if (1 == intVsrsion) {
            final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            final Object planningcycle = this.getModel().getValue("planningcycle");
            final Object startTime = this.getModel().getValue("STARTTIME");
            final Object endTime = this.getModel().getValue("ENDTIME");
            if (null != planningcycle && null != org && null != startTime && null != endTime) {
                QFilter time1 = new QFilter("STARTTIME", "<=", startTime).and(new QFilter("ENDTIME", ">=", startTime));
                QFilter time2 = new QFilter("STARTTIME", "<=", endTime).and(new QFilter("ENDTIME", ">=", endTime));
                QFilter time3 = new QFilter("STARTTIME", ">=", startTime).and(new QFilter("ENDTIME", "<=", endTime));
                QFilter timeFilter = time1.or(time2).or(time3);
                QFilter[] filters = new QFilter[]{new QFilter("org",
                        "=", org.getPkValue()), new QFilter("planningcycle", "=", planningcycle),
                        new QFilter("version", "=", version), timeFilter};

                DynamicObject[] plans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "deptplan"), "id", filters);
                if (null != plans && plans.length == 1 && !StringUtils.equalsIgnoreCase(plans[0].getPkValue().toString(), this.getModel().getDataEntity().get("id").toString())) {
                    this.getModel().beginInit();
                    this.getPageCache().put("isPropertyChanged", "true");
                    this.getModel().setValue(fieldName, oldValue);
                    setDateEditRange();
                    this.getModel().endInit();
                    this.getView().updateView(fieldName);
                    setStartEndTime();
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    protected void setStartEndTime() {
        String planningcycle = (String) this.getModel().getValue("planningcycle");
        Date timeRange = (Date) this.getModel().getValue("timerange");
        Date start = null;
        Date end = null;
        if (null != timeRange) {
            if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.YEAR.getValue())) {
                start = DateUtil.getYearFirst(timeRange);
                end = DateUtil.getYearLast(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.HALFYEAR.getValue())) {
                start = DateUtil.getHalfYearStartTime(timeRange);
                end = DateUtil.getHalfYearEndTime(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.QUART.getValue())) {
                start = DateUtil.getQuarterStartTime(timeRange);
                end = DateUtil.getQuarterEndTime(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.MONTH.getValue())) {
                start = DateUtil.getFirstDayOfThisMonth(timeRange);
                end = DateUtil.getLastDayOfThisMonth(timeRange);
            } else if (StringUtils.equalsIgnoreCase(planningcycle, PlanningCycleEnum.WEEK.getValue())) {
                start = DateUtil.getThisWeekMonday(timeRange);
                end = DateUtil.getThisWeekSunDay(timeRange);
            }
        }
        this.getModel().setValue("STARTTIME", start);
        this.getModel().setValue("ENDTIME", end);

    }

    protected void planningCycleChange(ChangeData changeData) {
        String oldPlanningcycle = (String) changeData.getOldValue();
        setStartEndTime();
        boolean isPlanConflict = justOnePlan("planningcycle", oldPlanningcycle);
        if (isPlanConflict) {
            this.getView().showMessage(getDeptPlanExistTips());
            return;
        }

        if (null != oldPlanningcycle) {
            this.getPageCache().put("oldPlanningcycle", oldPlanningcycle);
            this.getView().showConfirm(ResManager.loadKDString("改变计划周期会清空分录所有任务，是否继续？",
                    "DeptPlanBillPlugin_22", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchPlanningcycle"));
        } else {
            this.monthOrWeekInsertTask();
            this.autoName();
        }
    }

    protected void orgValueChange(ChangeData changeData) {
        String oldOrgId = null;
        DynamicObject oldOrg = (DynamicObject) changeData.getOldValue();
        if (oldOrg != null) {
            oldOrgId = oldOrg.getPkValue().toString();
        }

        boolean isPlanConflict = justOnePlan("org", oldOrgId);
        if (isPlanConflict) {
            this.getView().showMessage(getDeptPlanExistTips());
            return;
        }

        if (oldOrg != null) {
            oldOrgId = oldOrg.getPkValue().toString();
            this.getPageCache().put("oldOrgId", oldOrgId);
            this.getView().showConfirm(ResManager.loadKDString("改变所属组织会清空分录所有任务，是否继续？",
                    "DeptPlanBillPlugin_23", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchOrg"));
        } else {
            this.monthOrWeekInsertTask();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        //项目任务
        if (StringUtils.equals("projecttask", key)) {
            importProjectTask(args);
            // 修改明细数据
        } else if (StringUtils.equals("updateentry", key)) {
            updateEntry(args, selRows);
            //保存，提交
        } else if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
            this.beforeDoSaveAndSubmit(args);
            // 新建明细文本
        } else if (StringUtils.equals("newentrytext", key)) {
            this.newEntryText(args, grid);
            // 新增下级任务
        } else if (StringUtils.equals("inserttaskentry", key)) {
            this.newLowerEntryText(args, grid, selRows);
        } else if (StringUtils.equalsIgnoreCase("viewtaskdetail", key)) {
            doViewTaskDetail(selRows);
        } else if (StringUtils.equals("upgrade", key)) {
            doUpgrade(args, grid, selRows);
        } else if (StringUtils.equals("downgrade", key)) {
            doDowngrade(args, grid, selRows);
        } else if (StringUtils.equals("moveentryup", key)) {
            doMoveEntryUp(selRows);
        } else if (StringUtils.equals("moveentrydown", key)) {
            doMoveEntryDown(selRows);
        } else if (StringUtils.equals("deleteentry", key)) {
            beforeDeleteEntry(args);
        }

    }

    protected void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selectRowsIndex = grid.getSelectRows();

        for (int selectRowIndex : selectRowsIndex) {
            DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRowIndex);
            DynamicObject prechangetask = entry.getDynamicObject("prechangetask");
            if (prechangetask == null) {
                continue;
            }

            Set<Object> relationIds = getSameSourceTaskIds(prechangetask.getPkValue());

            QFilter[] qFilters = {new QFilter("relationtask", "in", relationIds)};
            DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", qFilters);

            if (tasks == null || tasks.length == 0) {
                continue;
            }

            this.getView().showTipNotification(ResManager.loadKDString("该任务已被个人计划引用，无法删除。",
                    "DeptPlanBillPlugin_105", "pccs-placs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    private Set<Object> getSameSourceTaskIds(Object pkValue) {
        Set<Object> idSet = new HashSet<>(10);
        idSet.add(pkValue);
        DynamicObject preTask = BusinessDataServiceHelper.loadSingle(pkValue, MetaDataUtil.getEntityId(this.getAppId(), "task"));
        DynamicObject sourceTask = preTask.getDynamicObject("sourcetask");
        if (sourceTask != null) {
            idSet.add(sourceTask.getPkValue());

            QFilter qFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
            qFilter.and(new QFilter("id", "!=", pkValue));
            DynamicObject[] relationTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), "id", new QFilter[]{qFilter});
            for (DynamicObject task : relationTasks) {
                idSet.add(task.getPkValue());
            }
        }
        return idSet;
    }

    protected void doMoveEntryDown(int[] selRows) {
        if (null != selRows && selRows.length != 0) {
            if (!TreeEntryUtils.isAllowMoveDown(this.getModel(), selRows, "taskentity")) {
                return;
            }

            final int pIndex = getParentRowIndex(selRows[0]);
            final int bIndex = getYoungerBrotherIndex(selRows[0]);
            this.getPageCache().put("parentIndex", String.valueOf(pIndex));
            this.getPageCache().put("brotherIndex", String.valueOf(bIndex));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需移动的数据。",
                    "DeptPlanBillPlugin_25", "pccs-placs-formplugin", new Object[0]));
        }
    }

	protected int getYoungerBrotherIndex(int row) {
		DynamicObject parentRowEntity = this.getModel().getEntryRowEntity("taskentity", row);
		String parentEntryId = String.valueOf(parentRowEntity.get("pid"));
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		if (!StringUtils.equalsIgnoreCase(parentEntryId, "0")) {
			int nextIndex = 0;
			int nextCount = 0;
			for (int i = row + 1; i < rowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = String.valueOf(rowEntity.get("pid"));
				if (StringUtils.equalsIgnoreCase(pid, parentEntryId)) {
					if (nextIndex != 0) {
						nextCount = i - nextIndex;
						break;
					}
					nextIndex = i;
				}
			}
			if (nextCount == 0) {
				nextCount = rowCount - nextIndex;
			}
			return row + nextCount;
		}
		int nextIndex = 0;
		int nextCount = 0;
		for (int i = row + 1; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			String pid = String.valueOf(rowEntity.get("pid"));
			if (StringUtils.equalsIgnoreCase(pid, "0")) {
				if (nextIndex != 0) {
					nextCount = i - nextIndex;
					break;
				}
				nextIndex = i;
			}
		}
		if (nextCount == 0) {
			nextCount = rowCount - nextIndex;
		}
		return row + nextCount;
	}

	protected int getParentRowIndex(int row) {
		DynamicObject currentRow = getModel().getEntryRowEntity("taskentity", row);
		long currentPid = currentRow.getLong("pid");
		boolean isImport = getModel().getValue("relationtask", row) != null;
		if (currentPid == 0 || isImport) {
			return 0;
		}
		for (int i = row - 1; i >= 0; i--) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			if (Long.parseLong(rowEntity.getPkValue().toString()) == currentPid) {
				return i;
			}
		}
		return 0;
	}

	// 上移
	protected void doMoveEntryUp(int[] selRows) {
		if (selRows == null || selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需移动的数据。", "DeptPlanBillPlugin_25", "pccs-placs-formplugin"));
			return;
		}
		boolean canMoveUp = TreeEntryUtils.isAllowMoveUp(this.getModel(), selRows, "taskentity");
		if (!canMoveUp) return;
		int parentIndex = getParentRowIndex(selRows[0]);
		int brotherIndex = getOlderBrotherIndex(selRows[0]);
		getPageCache().put("parentIndex", String.valueOf(parentIndex));
		getPageCache().put("brotherIndex", String.valueOf(brotherIndex));
	}


	protected int getOlderBrotherIndex(int row) {
		DynamicObject currentRow = this.getModel().getEntryRowEntity("taskentity", row);
		String currentPid = currentRow.getString("pid");
		// 兄长任务pid相同
		if (!StringUtils.equalsIgnoreCase(currentPid, "0")) {
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = rowEntity.getString("pid");
				if (StringUtils.equalsIgnoreCase(pid, currentPid)) return i;
			}
		} else {
			for (int i = row - 1; i >= 0; i--) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
				String pid = rowEntity.getString("pid");
				if (StringUtils.equalsIgnoreCase(pid, "0")) return i;
			}
		}
		return 0;
	}

	// 降级
	protected void doDowngrade(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (selRows == null || selRows.length == 0) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选择要降级的行。", "DeptPlanBillPlugin_106", "pccs-placs-formplugin"));
			return;
		}

		if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("降级任务只能选择一行。", "DeptPlanBillPlugin_107", "pccs-placs-formplugin"));
			return;
		}

		boolean isImport = isImportTask(selRows);
		if (isImport) {
			this.getView().showMessage(ResManager.loadKDStringExt("引入的任务不允许降级。", "DeptPlanBillPlugin_27", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPorject = isProjectTask(selRows);
		if (isPorject) {
			this.getView().showMessage(ResManager.loadKDStringExt("项目不为空，不允许降级。", "DeptPlanBillPlugin_108", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPercent = isPercentTask(selRows);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务或任务包含的子级任务的状态为已完成，不允许降级。", "DeptPlanBillPlugin_109", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		TreeEntryUtils.downgradeRow(getView(), getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "deptplan"), this.getAppId());
		int curIndex = selRows[0];
		DynamicObject row = this.getModel().getEntryRowEntity("taskentity", curIndex);
		if (row.getDate("taskstarttimetx") != null) {
			settingParentPlanTime("taskstarttimetx", curIndex);
		}
		if (row.getDate("taskendtimetx") != null) {
			settingParentPlanTime("taskendtimetx", curIndex);
		}
		grid.setCollapse(false);
		lockEntry();
	}

	protected boolean isPercentTask(int[] selRows) {
		for (int row : selRows) {
			if (isTaskPercentCompleted(row)) return true;
			int lastChildIndex = getLastChildIndex(row);
			for (int i = row + 1; i <= lastChildIndex; i++) {
				if (isTaskPercentCompleted(i)) return true;
			}
		}
		return false;
	}

	protected boolean isTaskPercentCompleted(int rowIndex) {
		BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", rowIndex);
		return percent.compareTo(BigDecimal.valueOf(100)) == 0;
	}

	protected int getLastChildIndex(int seq) {
		DynamicObject parentTask = this.getModel().getEntryRowEntity("taskentity", seq);
		int lastChildIndex = seq;
		Set<String> parentIdSet = new HashSet<>();
		parentIdSet.add(parentTask.getPkValue().toString());
		int rowCount = this.getModel().getEntryRowCount("taskentity");
		for (int i = seq + 1; i < rowCount; i++) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("taskentity", i);
			String curParentId = rowEntity.getString("pid");
			if (parentIdSet.contains(curParentId)) {
				parentIdSet.add(rowEntity.getPkValue().toString());
				lastChildIndex++;
			} else {
				break;
			}
		}
		return lastChildIndex;
	}

	protected boolean isProjectTask(int[] selRows) {
		for (int row : selRows) {
			if (null != this.getModel().getValue("taskprojecttx", row)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isImportTask(int[] selRows) {
		for (int row : selRows) {
			boolean isimport = this.getModel().getValue("relationtask", row) != null;
			if (isimport) {
				return true;
			}
		}
		return false;
	}

	// 升级
	protected void doUpgrade(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (selRows == null || selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要升级的行。", "DeptPlanBillPlugin_110", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("升级任务不允许多选行。", "DeptPlanBillPlugin_80", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isImport = isImportTask(selRows);
		if (isImport) {
			this.getView().showMessage(ResManager.loadKDStringExt("引入的任务不允许升级。", "DeptPlanBillPlugin_81", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPorject = isProjectTask(selRows);
		if (isPorject) {
			this.getView().showMessage(ResManager.loadKDStringExt("项目不为空，不允许升级。", "DeptPlanBillPlugin_111", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		boolean isPercent = isPercentTask(selRows);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务或任务包含的子级任务的状态为已完成，不允许升级。", "DeptPlanBillPlugin_112", "pccs-placs-formplugin"));
			args.setCancel(true);
			return;
		}

		int curIndex = selRows[0];
		DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
		DynamicObject task = entries.get(curIndex);
		String parentPk = task.getString("pid");
		int parentIndex = curIndex - 1;
		for (int index = parentIndex; index >= 0; index--) {
			DynamicObject entry = entries.get(index);
			if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
				parentIndex = index;
				break;
			}
		}

		TreeEntryUtils.upgradeRow(getView(), getModel(), selRows, MetaDataUtil.getEntityId(getAppId(), "deptplan"), this.getAppId());
		settingTimeByChildren(parentIndex);
		grid.setCollapse(false);
		lockEntry();
	}

	protected void doViewTaskDetail(int[] selRows) {
		if (selRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务行。", "DeptPlanBillPlugin_113", "pccs-placs-formplugin"));
			return;
		}
		if (selRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请选择一行数据。", "DeptPlanBillPlugin_114", "pccs-placs-formplugin"));
			return;
		}

		int rowIndex = selRows[0];
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
		DynamicObject task = entryEntity.get(rowIndex);
		Map<String, Object> paramMap = new HashMap<>(16);
		if (task != null) {
			boolean exists = QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
			if (!exists) {
				this.getView().showTipNotification(ResManager.loadKDString("任务尚未保存。", "DeptPlanBillPlugin_95", "pccs-placs-formplugin"));
				return;
			}
			paramMap.put("formId", MetaDataUtil.getEntityId(getAppId(), "reporttaskview"));
			paramMap.put("pkId", task.getPkValue().toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setAppId(this.getAppId());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		}
	}

	protected void openUpdateParameter(String operRation, int rowIndex) {
		if (((long) getModel().getDataEntity().get("id")) == 0) {
			return;
		}

		String id = getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
		Map<String, Object> map = new HashMap<>(16);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (null != org) {
			map.put("deptId", org.getPkValue().toString());
		}
		Object starttime = getModel().getValue("STARTTIME");
		if (null != starttime) {
			map.put("starttime", starttime);
		}
		Object endtime = getModel().getValue("ENDTIME");
		if (null != endtime) {
			map.put("endtime", endtime);
		}
		boolean isImport = getModel().getValue("relationtask", rowIndex) != null;
		map.put("isImport", isImport);

		DynamicObject plantype = (DynamicObject) getModel().getValue("belongplantype", rowIndex);
		if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAINPLAN.getValue())
				|| StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.MAJORPLAN.getValue())) {
			map.put("formId", MetaDataUtil.getEntityId(getAppId(), "deptprojecttasktk"));
		} else if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
			map.put("formId", MetaDataUtil.getEntityId(getAppId(), "depttask"));
		} else if (StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTFENJIEPLAN.getValue())) {
			if (null != getModel().getValue("taskprojecttx", rowIndex)) {
				map.put("formId", MetaDataUtil.getEntityId(getAppId(), "task"));
			} else {
				map.put("formId", MetaDataUtil.getEntityId(getAppId(), "depttasktk"));
			}
		}
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.setAppId(this.getAppId());
		if (StringUtils.equals(operRation, "view")) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		} else if (StringUtils.equals(operRation, "edit")) {
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			if (null != map.get("formId") && StringUtils.equalsIgnoreCase(map.get("formId").toString(), MetaDataUtil.getEntityId(getAppId(), "depttasktk"))) {
				StyleCss css = new StyleCss();
				css.setHeight("610px");
				css.setWidth("1050px");
				parameter.getOpenStyle().setInlineStyleCss(css);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
			}
			parameter.setCloseCallBack(new CloseCallBack(this, "updateentry"));
		}

		boolean isPercent = isTaskPercentCompleted(rowIndex);
		if (isPercent) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		}
		((BillShowParameter) parameter).setPkId(id);
		this.getView().showForm(parameter);
	}


	protected String getUnsaveTips() {
		return ResManager.loadKDString("单据尚未保存，请先保存单据。", "DeptPlanBillPlugin_35", "pccs-placs-formplugin");
	}

	protected void newEntryText(BeforeDoOperationEventArgs args, TreeEntryGrid grid) {
		if (!checkNull()) {
			args.setCancel(true);
			return;
		}
		int index = getModel().createNewEntryRow("taskentity");
		createTaskAndSave(index, PlanTypeEnum.DEPTPLAN.getValue(), false, 0);
		grid.setCollapse(false);
	}

	/**
	 * 新增下级
	 */
	protected void newLowerEntryText(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (!checkNull()) {
			args.setCancel(true);
			return;
		}
		//判断列表记录是否存在
		if (selRows.length != 0) {
			int index = selRows[0];
			//获取Entity行
			DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", index);
			//获取分录
			DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
			if (taskEntries == null || taskEntries.isEmpty()) {
				return;
			}
			String entryId = entry.getPkValue().toString();
			DynamicObject relateTask = entry.getDynamicObject("relationtask");
			if (relateTask != null && !relateTask.getBoolean("isleaf")) {
				this.getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "DeptPlanBillPlugin_36", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			for(int i = index + 1; i < taskEntries.size(); ++i) {
				String parentId = taskEntries.get(i).get("pid").toString();
				if (parentId != null && entryId.equals(parentId) && taskEntries.get(i).getDynamicObject("relationtask") != null) {
					this.getView().showTipNotification(ResManager.loadKDString("当前节点在对应计划编制中为非明细节点，无法新增下级任务。", "DeptPlanBillPlugin_36", "pccs-placs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			//有分录新建子类
			this.newChildTaskWithTaskEntry(args, grid, selRows);
		}
	}

	/**
	 * 新增子类
	 */
	protected void newChildTaskWithTaskEntry(BeforeDoOperationEventArgs args, TreeEntryGrid grid, int[] selRows) {
		if (selRows.length > 1) {
			this.getView().showMessage(ResManager.loadKDStringExt("请选取一条记录进行新增子级。", "DeptPlanBillPlugin_85", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		boolean isPercent = this.isTaskPercentCompleted(selRows[0]);
		if (isPercent) {
			this.getView().showMessage(ResManager.loadKDStringExt("任务为已完成的任务，不允许新增子级。", "DeptPlanBillPlugin_38", "pccs-placs-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		int parentLevel = ((Integer)this.getModel().getValue("level", selRows[0])).intValue();
		int curRowLevel = parentLevel + 1;
		int index = this.getModel().insertEntryRow("taskentity", selRows[0]);
		this.getModel().setValue("level", curRowLevel, index);
		this.getModel().setValue("isleaf", false, selRows[0]);
		DynamicObject taskSource = (DynamicObject)this.getModel().getValue("tasksource", selRows[0]);
		QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue());
		DynamicObject majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[] {filter});
		DynamicObject parentRelationTask = (DynamicObject)this.getModel().getValue("relationtask", selRows[0]);
		if (parentRelationTask != null) {
			if (this.getModel().getValue("taskprojecttx", selRows[0]) != null) {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selRows[0]);
			}else {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selRows[0]);
			}
		}else if (null != taskSource && taskSource.getPkValue().toString().equals(majorType.getPkValue().toString())) {
			if (this.getModel().getValue("taskprojecttx", selRows[0]) != null) {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), true, selRows[0]);
			}else {
				this.createTaskAndSave(index, PlanTypeEnum.DEPTFENJIEPLAN.getValue(), false, selRows[0]);
			}
		}else {
			this.createTaskAndSave(index, PlanTypeEnum.DEPTPLAN.getValue(), false, selRows[0]);
		}
		grid.setCollapse(false);
	}

	protected void createTaskAndSave(int index, String type, boolean isproject, int parentIndex) {
		BigDecimal version = (BigDecimal)this.getModel().getValue("version");
		this.getModel().setValue("taskversion", version, index);
		if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTPLAN.getValue(), type)) {
			this.initDeptTask(index);
		}else if (isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
			this.initProjectSplitTask(index, parentIndex);
		}else if (!isproject && StringUtils.equalsIgnoreCase(PlanTypeEnum.DEPTFENJIEPLAN.getValue(), type)) {
			this.initDeptSplitTask(index);
		}
		//Tab页签设置
		this.modifyTabName("totaltabpageap", "taskentity");
		this.lockEntry();
	}

	/**
	 * 新增子级时，非分解计划顺序下加入的分解计划任务处理
	 */
	protected void initDeptSplitTask(int index) {
		DynamicObject taskSource = getDeptSplitTaskSource();
		this.getModel().setValue("belongplantype", getDeptPlanType(), index);
		this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[] {new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
		this.getModel().setValue("tasktype", taskType.getPkValue(), index);
	}

	/**
	 * 新增子级时，非分解计划顺序下加入的任务处理
	 */
	protected void initDeptTask(int index) {
		DynamicObject taskSource = this.getDeptTaskSource();
		this.getModel().setValue("belongplantype", this.getDeptPlanType(), index);
		this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
		DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "tasktype"), "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys", new QFilter[] {new QFilter("number", "=", TaskTypeEnum.ROUTINEWORK.getValue())});
		this.getModel().setValue("tasktype", taskType.getPkValue(), index);
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (null != org) {
			this.getModel().setValue("resdepttx", org.getPkValue(), index);
		}
	}

	/**
	 * 新增子级时，从分解计划导入的项目任务处理
	 */
	protected void initProjectSplitTask(int index, int parentIndex) {
		DynamicObject taskSource = getDeptSplitTaskSource();
		this.getModel().setValue("belongplantype", getDeptPlanType(), index);
		this.getModel().setValue("tasksource", taskSource.getPkValue(), index);
		DynamicObject parent = this.getModel().getEntryRowEntity("taskentity", parentIndex);
		if (parent.get("taskcontrolleveltx") != null) {
			this.getModel().setValue("taskcontrolleveltx", parent.getDynamicObject("taskcontrolleveltx").getPkValue(), index);
		}
		if (parent.get("majortype") != null) {
			this.getModel().setValue("majortype", parent.getDynamicObject("majortype").getPkValue(), index);
		}
		if (parent.get("tasktype") != null) {
			this.getModel().setValue("tasktype", parent.getDynamicObject("tasktype").getPkValue(), index);
		}
		if (parent.get("taskprojecttx") != null) {
			this.getModel().setValue("taskprojecttx", parent.getDynamicObject("taskprojecttx").getPkValue(), index);
		}
		this.getModel().setValue("tasktimepctx", parent.get("tasktimepctx"), index);
	}

	/**
	 * 非分解计划顺序 分解计划类型任务来源
	 */
	protected DynamicObject getDeptSplitTaskSource() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[] {new QFilter("plantype", "=", PlanTypeEnum.DEPTFENJIEPLAN.getValue())});
	}

	/**
	 * 任务来源 部门计划类型
	 */
	protected DynamicObject getDeptTaskSource() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "", new QFilter[] {new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
	}

	/**
	 * 所属计划类型 部门计划
	 */
	protected DynamicObject getDeptPlanType() {
		return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "plantype"), "", new QFilter[] {new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
	}

	protected boolean checkNull() {
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (null == org) {
			this.getView().showMessage(ResManager.loadKDStringExt("请先选择所属组织。", "DeptPlanBillPlugin_86", "pccs-placs-formplugin", new Object[0]));
			return false;
		}else {
			Object planningcycle = this.getModel().getValue("planningcycle");
			if (null == planningcycle) {
				this.getView().showMessage(ResManager.loadKDStringExt("请先选择计划周期。", "DeptPlanBillPlugin_87", "pccs-placs-formplugin", new Object[0]));
				return false;
			}else {
				Object timerange = this.getModel().getValue("timerange");
				if (null == timerange) {
					this.getView().showMessage(ResManager.loadKDStringExt("请先选择开始时间。", "DeptPlanBillPlugin_88", "pccs-placs-formplugin", new Object[0]));
					return false;
				}else {
					Object startTime = this.getModel().getValue("STARTTIME");
					Object endTime = this.getModel().getValue("ENDTIME");
					if (null != startTime && null != endTime) {
						Object name = this.getModel().getValue("name");
						if (null != name && !StringUtils.equalsIgnoreCase("", name.toString())) {
							return true;
						}else {
							this.getView().showMessage(ResManager.loadKDStringExt("请填写计划名称。", "DeptPlanBillPlugin_90", "pccs-placs-formplugin", new Object[0]));
							return false;
						}
					}else {
						this.getView().showMessage(ResManager.loadKDStringExt("请先选择时间范围。", "DeptPlanBillPlugin_89", "pccs-placs-formplugin", new Object[0]));
						return false;
					}
				}
			}
		}
	}

	/**
	 * 单据保存
	 */
	protected void beforeDoSaveAndSubmit(BeforeDoOperationEventArgs args) {
		if (!checkNull()) {
			args.setCancel(true);
		}else {
			boolean isPlanConflict = justOnePlan("timerange", null);
			if (isPlanConflict) {
				this.getView().showMessage(this.getDeptPlanExistTips());
				args.setCancel(true);
			}
		}
	}

	/**
	 * 修改任务
	 */
	protected void updateEntry(BeforeDoOperationEventArgs args, int[] selRows) {
		if (selRows != null && selRows.length == 1) {
			boolean isPercent = this.isTaskPercentCompleted(selRows[0]);
			if (isPercent) {
				this.getView().showMessage(ResManager.loadKDStringExt("任务为已完成的任务，不允许修改。", "DeptPlanBillPlugin_45", "pccs-placs-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			this.openUpdateParameter("edit", selRows[0]);
		}else {
			this.getView().showMessage(ResManager.loadKDStringExt("请选择要修改的记录。", "DeptPlanBillPlugin_115", "pccs-placs-formplugin", new Object[0]));
		}
	}

	/**
	 * 引入项目任务
	 */
	protected void importProjectTask(BeforeDoOperationEventArgs args) {
		if (!checkNull()) {
			args.setCancel(true);
		}else {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			Object startTime = this.getModel().getValue("STARTTIME");
			Object endTime = this.getModel().getValue("ENDTIME");
			//完成情况不为已按时完成,已逾期完成
			QFilter completionstatus1 = new QFilter("completionstatus", "<>", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
			QFilter completionstatus2 = new QFilter("completionstatus", "<>", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
			//所属计划类型不为私人计划，或任务来源为指派，或为会议任务
			QFilter projectTaskFilter = this.getProjectTaskFilter();
			//项目任务
			QFilter filterProject = new QFilter("project", "<>", 0L);
			//是最新版本
			QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue()).and("relationtask", "=", 0);
			//时间
			QFilter time1 = new QFilter("planstarttime", ">=", startTime).and(new QFilter("planstarttime", "<=", endTime));
			QFilter time2 = new QFilter("planendtime", ">=", startTime).and(new QFilter("planendtime", "<=", endTime));
			QFilter time3 = new QFilter("planstarttime", "<=", startTime).and(new QFilter("planendtime", ">=", endTime));
			QFilter jJtime = time1.or(time2).or(time3);
			QFilter beginTime = new QFilter("planendtime", "<=", startTime);
			QFilter timeFilter = jJtime.or(beginTime);
			//处理组织
			Object orgId = org.getPkValue();
			OrgServiceHelper.getAllSubordinateOrgs(((Long) orgId).longValue(), true);
			QFilter deptFilter = new QFilter("responsibledept", "=", orgId).or("multicooperationdept.fbasedataid.id", "=", orgId);
			List<Object> importTaskIds = new ArrayList<Object>(10);
			//获取已引入的任务
			int rowCount = this.getModel().getEntryRowCount("taskentity");
			for (int i = 0; i < rowCount; i++) {
				if (this.getModel().getValue("relationtask", i) != null) {
					DynamicObject task = (DynamicObject)this.getModel().getValue("relationtask", i);
					importTaskIds.add(task.getPkValue());
				}
			}
			//屏蔽掉已引入的任务
			QFilter taskFilter = new QFilter("id", "not in", importTaskIds);
			QFilter filter = completionstatus1.and(completionstatus2).and(projectTaskFilter).and(latestTaskFilter).and(filterProject).and(timeFilter).and(deptFilter).and(taskFilter);
			Map<String, Object> map = new HashMap<>();
			map.put("formId", this.getAppId() + "_taskimportf7");
			map.put("deptid", orgId);
			//filter序列化
			map.put("filter", SerializeHelper.serialize(filter));
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
			showParameter.setCaption(ResManager.loadKDString("引入项目计划", "DeptPlanBillPlugin_46", "pccs-placs-formplugin", new Object[0]));
			StyleCss css = new StyleCss();
			css.setHeight("800px");
			css.setWidth("1500px");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.setCloseCallBack(new CloseCallBack(this, "importprojecttask"));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 获取项目计划的过滤条件
	 */
	protected QFilter getProjectTaskFilter() {
		QFilter filter = new QFilter("belongplantype.plantype", "<>", PlanTypeEnum.PRIVATEPLAN.getValue());
		filter.or(new QFilter("tasksource.number", "=", TaskTypeEnum.ASSIGNTASK.getValue()));
		filter.or(new QFilter("meettask", "is not null", null));
		return filter;
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("updateentry".equals(actionId) && null != e.getReturnData()) {
            Integer entityRowIndex = Integer.parseInt(((Map) e.getReturnData()).get("seq").toString()) - 1;
            DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity("taskentity");
            DynamicObject oldNewDataEntry = entryEntityCollection.get(entityRowIndex);
            String taskId = oldNewDataEntry.getString("id");
            DynamicObject newDataEntry = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getDT(getAppId(), "task"));
            fillTaskEntry(oldNewDataEntry, newDataEntry);
            entryEntityCollection.set(entityRowIndex, oldNewDataEntry);
            getModel().setValue("taskentity", entryEntityCollection);
            getView().updateView("taskentity");
        } else if ("importprojecttask".equals(actionId) && null != e.getReturnData()) {
            afterImportProjectTaskCallBack(e);
        } else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(actionId)) {
            Object returnData = e.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                DealWithEntryDataUtils.updateEntryLevelData(tasks);
                getModel().deleteEntryData("taskentity");
                getModel().updateCache();
                getModel().updateEntryCache(tasks);
                getView().updateView("taskentity");
                getView().invokeOperation("save");
                modifyTabName("totaltabpageap", "taskentity");
                // 设置叶子节点
                setTaskLeaf();
                getView().invokeOperation("refresh");
                DynamicObject deptPlan = getPersonPlanType();
                for (int i = 0; i < tasks.size(); i++) {
                    getView().getModel().setValue("tasksource", deptPlan, i);
                    getView().setEnable(Boolean.FALSE, i, new String[]{"transactiontype"});
                }
                TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl("taskentity");
                entryTree.setCollapse(false);
            }
        }
        lockEntry();
    }

    protected DynamicObject getPersonPlanType() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"),"id,plantype,plantypename",
                new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.DEPTPLAN.getValue())});
    }

    protected void afterImportProjectTaskCallBack(ClosedCallBackEvent e) {
        List<Long> taskIds = (List<Long>) e.getReturnData();
        DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIds.toArray(), MetaDataUtil.getDT(getAppId(), "task"));
        fillEntryByProjectTask(importTasks);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("taskentity");
        modifyTabName("totaltabpageap", "taskentity");
        treeEntryGrid.setCollapse(false);
        getModel().updateCache();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "deleteentry":
                doDeleteEntry();
                break;
            case "moveentryup":
            case "moveentrydown":
                afterMoveEntry();
                break;
            case "upgrade":
                rebuildTreeStructure();
                this.getView().updateView("taskentity");
                break;
            case "importdepttask":
                if (getModel().getDataEntity().getPkValue().equals(0L)) {
                    throw new KDBizException(ResManager.loadKDString("单据尚未保存，请先保存单据。",
                            "DeptPlanBillPlugin_35", "pccs-placs-formplugin", new Object[0]));
                }
                this.getView().showConfirm(ResManager.loadKDString("导入任务将覆盖现有非引入任务，是否继续？",  "DeptPlanBillPlugin_116", "pccs-placs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdepttask"));
                break;
            case "exportexcel":
                DeptPlanTaskImpAndExpUtil deptUtil = new DeptPlanTaskImpAndExpUtil(this.getView());
                deptUtil.exportDeptModel(this.getView(), true, "taskentity");
                break;
            case "save":
            case "submit":
                if (this.getView().getFormShowParameter().getCustomParams().remove(INVOKEOPER) != null) {
                    copyAttachments();
                }
                break;
            case "audit":
                this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                this.getView().updateView("assigner");
                break;
            default:
        }
    }

    protected PlanTaskImpAndExpUtil getUtil() {
        return new PlanTaskImpAndExpUtil(this.getView());
    }

    /**
     * 重建任务树形结构和叶子节点标识
     * 根据任务ID与子任务的pid关系，准确判断哪些是父节点，哪些是叶子节点
     * 用于升级操作后重新计算整个树结构
     */
    protected void rebuildTreeStructure() {
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        // 第一步：收集所有存在子任务的父节点ID
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid != null) {
                pidSet.add(pid);
            }
        }
        // 第二步：遍历所有任务，准确判断每个任务是否为父节点或叶子节点
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            // 判断当前任务ID是否在父节点集合中
            if (pidSet.contains(id)) {
                getModel().setValue("isleaf", Boolean.FALSE, index);
            } else {
                getModel().setValue("isleaf", Boolean.TRUE, index);
                // 叶子节点同时取消分组节点标识
                getModel().getEntryRowEntity("taskentity", index).set("isGroupNode", false);
            }
        }
    }

    protected void afterMoveEntry() {
        getModel().updateCache();
        String parentIndex = getPageCache().get("parentIndex");
        String brotherIndex = getPageCache().get("brotherIndex");
        if (parentIndex != null && brotherIndex != null) {
            TreeEntryGrid grid = (TreeEntryGrid) getControl("taskentity");
            grid.selectRows(Integer.parseInt(brotherIndex));
            grid.focus(Integer.parseInt(parentIndex), Integer.parseInt(brotherIndex));
            grid.setCollapse(false);
            getPageCache().remove("parentIndex");
            getPageCache().remove("brotherIndex");
        }
        lockEntry();
    }

    protected void doDeleteEntry() {
        TreeEntryGrid grid = (TreeEntryGrid) getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        if (null != selRows && selRows.length > 0) {
            int rowCount = getModel().getEntryRowCount("taskentity");
            for (int i = 0; i < selRows.length; i++) {
                int rowIndex = selRows[i];
                boolean isPercnet = isTaskPercentCompleted(rowIndex);
                if (isPercnet) {
                    getView().showMessage(ResManager.loadKDStringExt("已完成的任务不允许删除。",
                            "DeptPlanBillPlugin_93","pccs-placs-formplugin", new Object[0]));
                    return;
                } else if (rowCount > (rowIndex + 1)) {
                    String currentTaskId = getModel().getEntryRowEntity("taskentity", rowIndex).getPkValue().toString();
                    String nextRowParentId = getModel().getEntryRowEntity("taskentity", rowIndex + 1).getString("pid");
                    if (StringUtils.equalsIgnoreCase(currentTaskId, nextRowParentId)) {
                        String msg = String.format(ResManager.loadKDStringExt("请先删除第%s行节点的子级任务。",
                                "DeptPlanBillPlugin_94","pccs-placs-formplugin",new Object[0]), rowIndex + 1);
                        getView().showMessage(msg);
                        return;
                    }
                }
            }
            Object planningcycle = getModel().getValue("planningcycle");
            if (null != planningcycle
                    && (planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.MONTH.getValue())
                    || planningcycle.toString().equalsIgnoreCase(PlanningCycleEnum.WEEK.getValue()))) {

                for (int i = 0; i < selRows.length; i++) {
                    int rowIndex = selRows[i];
                    if (getModel().getValue("relationtask", rowIndex) != null) {
                        getView().showMessage(ResManager.loadKDStringExt("编制月度或周计划时，不允许删除自动引入的任务。",
                                "DeptPlanBillPlugin_50","pccs-placs-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            getView().showConfirm(ResManager.loadKDString("确认删除任务？", "DeptPlanBillPlugin_118", "pccs-placs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTaskConfirm"));
            return;
        } else {
            getView().showMessage(ResManager.loadKDStringExt("请选择要删除的行。", "DeptPlanBillPlugin_117", "pccs-placs-formplugin", new Object[0]));
            return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mesce) {
        super.confirmCallBack(mesce);
        MessageBoxResult result = mesce.getResult();

        if (StringUtils.equals("deleteTaskConfirm", mesce.getCallBackId())
                && mesce.getResult().equals(MessageBoxResult.Yes)) {
            afterDeleteTaskConfirm();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            afterSwitchOrgConfirm();
        } else if ("switchOrg".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchOrgCancel();
        } else if (("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))
                || ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult()))) {
            afterSwitchTimeConfirm();
            autoName();
        } else if ("switchPlanningcycle".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchPlanCycleCancel();
        } else if ("switchTimerange".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Cancel.equals(mesce.getResult())) {
            afterSwitchTimeRangeCancel();
        } else if ("calmodify".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(mesce.getResult())) {
            afterRecalTimeConfirm();
        } else if ("importdepttask".equalsIgnoreCase(mesce.getCallBackId()) && MessageBoxResult.Yes.equals(result)) {
            importTaskOperation();
        }
        lockEntry();
    }

    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(getAppId(), "taskimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, MetaDataUtil.getEntityId(getAppId(), "taskimpdialog")));
        this.getView().showForm(importExcelFormParameter);
    }

    protected void afterRecalTimeConfirm() {
        int rowCount = getModel().getEntryRowCount("taskentity");
        Map<Integer, DynamicObject> taskIndexMap = new HashMap<>(16);
        // 遍历所有任务行
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("taskentity", i);
            boolean isImport = rowEntity.get("relationtask") != null;
            Integer percent = rowEntity.getInt("percent");
            //引用项目任务 则不更改进度时间
            boolean hasProject = rowEntity.get("taskprojecttx") != null ;
            if (!isImport && percent != 100 && !hasProject) {
                taskIndexMap.put(i, rowEntity);
            }
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (!taskIndexMap.isEmpty() && null != org) {
            java.lang.Long orgId = java.lang.Long.valueOf(org.getPkValue().toString());
            DeptTaskUtil.updateDeptTaskTime(taskIndexMap, 1, orgId, getAppId());
        }
        for (Map.Entry<Integer, DynamicObject> entry : taskIndexMap.entrySet()) {
            Integer key = entry.getKey();
            DynamicObject task = entry.getValue();
            getModel().setValue("taskjdgqtx", task.get("taskjdgqtx"), key);
            getModel().setValue("taskendtimetx", task.get("taskendtimetx"), key);
            getModel().setValue("tasktimepctx", task.get("tasktimepctx"), key);
        }
    }

    protected void afterSwitchTimeRangeCancel() {
        String oldTimeRange = getPageCache().get("oldTimeRange");
        getModel().beginInit();
        getModel().setValue("timerange", oldTimeRange);
        getModel().endInit();
        this.getView().updateView("timerange");
        setStartEndTime();
    }

    protected void afterSwitchPlanCycleCancel() {
        String oldPlanningcycle = getPageCache().get("oldPlanningcycle");
        getModel().beginInit();
        getModel().setValue("planningcycle", oldPlanningcycle);
        getModel().endInit();
        this.getView().updateView("planningcycle");
        setStartEndTime();
    }

    protected void afterSwitchTimeConfirm() {
        getModel().deleteEntryData("taskentity");
        getModel().deleteEntryData("taskresultdocentry");
        getModel().deleteEntryData("taskreferdocentry");
        monthOrWeekInsertTask();
    }

    protected void afterSwitchOrgCancel() {
        String oldOrgId = getPageCache().get("oldOrgId");
        getModel().beginInit();
        getModel().setValue("org", oldOrgId);
        getModel().endInit();
        this.getView().updateView("org");
        setDateEditRange();
    }

    protected void afterSwitchOrgConfirm() {
        afterSwitchTimeConfirm();
        setDateEditRange();
    }

    protected void afterDeleteTaskConfirm() {
        TreeEntryGrid entryGrid = (TreeEntryGrid) getControl("taskentity");
        int[] selRows = entryGrid.getEntryState().getSelectedRows();
        getModel().deleteEntryRows("taskentity", selRows);
        getModel().updateCache();
        setTaskLeaf();
        // 更新页签名称
        modifyTabName("totaltabpageap", "taskentity");
        this.getView().updateView("taskentity");
    }

    /**
     * 更新任务的叶子标识
     * 根据任务ID与子任务的pid关系，准确判断哪些是父节点，哪些是叶子节点
     */
    protected void setTaskLeaf() {
        DynamicObjectCollection entries = getModel().getEntryEntity("taskentity");
        if (entries.isEmpty()) {
            return;
        }
        // 第一步：收集所有存在子任务的父节点ID
        Set<String> pidSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            if (pid != null) {
                pidSet.add(pid);
            }
        }
        // 第二步：遍历所有任务，准确判断每个任务是否为父节点或叶子节点
        for (int index = 0; index < entries.size(); index++) {
            DynamicObject entry = entries.get(index);
            String id = entry.getPkValue().toString();
            // 判断当前任务ID是否在父节点集合中
            if (pidSet.contains(id)) {
                entry.set("isleaf", Boolean.FALSE);
            } else {
                entry.set("isleaf", Boolean.TRUE);
                // 叶子节点同时取消分组节点标识
                entry.set("isGroupNode", Boolean.FALSE);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String billStatus = (String) getModel().getValue("billstatus");
        if (OperationStatus.VIEW.equals(status) || StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())
                || StringUtils.equals(billStatus, StatusEnum.UNCHECKED.getValue())) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * 复制关联任务、任务附件
     * @param relationTask
     * @param currentTask
     */
    protected void copyTaskFile(DynamicObject relationTask, DynamicObject currentTask) {
        //完成依据/成果节点
        currentTask.get("achievementnode").toString();
        //任务成果条目
        DynamicObjectType resultDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "deptplan", "taskentity",
                "taskresultdocentry");
        //任务资料条目
        DynamicObjectType referDocEntryDT = MetaDataUtil.getSubEntryDT(getAppId(), "deptplan", "taskentity",
                "taskreferdocentry");
        ORM orm = ORM.create();
        DynamicObjectCollection taskResultDocEntries = relationTask.getDynamicObjectCollection("taskresultdocentry");
        //当任务成果不为空时
        if (!taskResultDocEntries.isEmpty()) {
            DynamicObjectCollection resultDocEntries = new DynamicObjectCollection();
            //产生任务成果条目主键
            long[] resultDocEntryPks = orm.genLongIds(resultDocEntryDT, taskResultDocEntries.size());
            int resultDocEntryindex = 0;
            //遍历任务成果条目赋值
            for (DynamicObject resultDocEntry : taskResultDocEntries) {
                Object resultDocEntryPk = resultDocEntryPks[resultDocEntryindex++];
                DynamicObject newResultDoc = new DynamicObject(resultDocEntryDT);
                newResultDoc.set("id", resultDocEntryPk);
                newResultDoc.setParent(currentTask);
                //成果名称
                newResultDoc.set("resultname", resultDocEntry.get("resultname"));
                //定/滚且须
                newResultDoc.set("force", resultDocEntry.get("force"));
                //频度
                newResultDoc.set("frequency", resultDocEntry.get("frequency"));
                //描述
                newResultDoc.set("resultdescription", resultDocEntry.get("resultdescription"));
                //条目填入成果单据体
                resultDocEntries.add(newResultDoc);
            }
            //父级赋值
            currentTask.set("taskresultdocentry", resultDocEntries);
        }
        //关联任务资料条目
        DynamicObjectCollection taskReferDocEntries = relationTask.getDynamicObjectCollection("taskreferdocentry");
        //任务资料条目不为空时
        if (!taskReferDocEntries.isEmpty()) {
            DynamicObjectCollection referDocEntries = new DynamicObjectCollection();
            //当前任务资料条目
            long[] referDocEntryPks = orm.genLongIds(referDocEntryDT, taskReferDocEntries.size());
            int taskReferDocIndex = 0;
            for (DynamicObject referDocEntry : taskReferDocEntries) {
                Object referDocEntryPk = referDocEntryPks[taskReferDocIndex++];
                DynamicObject newReferDoc = new DynamicObject(referDocEntryDT);
                newReferDoc.setParent(currentTask);
                newReferDoc.set("id", referDocEntryPk);
                //资料名称
                newReferDoc.set("referdocname", referDocEntry.get("referdocname"));
                //附件
                DynamicObjectCollection doces = referDocEntry.getDynamicObjectCollection("attachment");
                if (doces != null && !doces.isEmpty()) {
                    DynamicObjectCollection newDoces = new DynamicObjectCollection();
                    DynamicObjectType docDT = doces.getDynamicObjectType();
                    for (DynamicObject doc : doces) {
                        DynamicObject newDoc = new DynamicObject(docDT);
                        docDT.getPrimaryKey().setValueFast(newDoc, orm.genLongId(docDT));
                        //资料附件赋值
                        newDoc.set("fbasedataid", doc.getDynamicObject("fbasedataid"));
                        newDoces.add(newDoc);
                    }
                    newReferDoc.set("attachment", newDoces);
                }
                //描述
                newReferDoc.set("description", referDocEntry.get("description"));
                //条目加入资料条目集合
                referDocEntries.add(newReferDoc);
            }
            //当前任务资料条目赋值
            currentTask.set("taskreferdocentry", referDocEntries);
        }
    }


    /**
     * 行点击赋值逻辑
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("taskentity", evt.getRow());
        if (entryRowEntity == null) {
            return;
        }
        String entryKey = entryGrid.getEntryKey();
        if (StringUtils.equals("taskentity", entryKey)) {
            //设置事务型条目可编辑
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
            this.setTransactionEntryEnable(entryCurrentRowIndex);
        }
    }

    /**
     * 设置事务型条目可编辑
     *
     * @param rowIndex
     */
    protected void setTransactionEntryEnable(int rowIndex) {
        //获取条目行数
        int count = this.getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            //条目行数为0时
            return;
        }
        boolean showResultDoc = false;
        //事务类型
        Object trans = this.getModel().getValue("transactiontype", rowIndex);
        if (null != trans) {
            DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
            for (DynamicObject tx : transactionType) {
                Long baseDataId = tx.getLong("fbasedataid_id");
                //获取到一条事务类型的数据
                DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));

                //成果资料
                if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                    showResultDoc = true;
                }
            }
        }
        //当前行分录实体的关联任务
        DynamicObject relationTask = this.getModel().getEntryEntity("taskentity").get(rowIndex).getDynamicObject("relationtask");
        if (relationTask != null) {
            if (showResultDoc) {
                //禁用成果文档
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
                //禁用任务成果条目
                this.getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }

            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});
            //禁用任务资料条目
            this.getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});
        } else {
            if (showResultDoc) {
                //启用成果文档
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});
                //启用任务成果条目
                this.getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }

            //启用任务资料条目
            this.getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});

            this.getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});
        }
    }

    /**
     * 设置完成依据可编辑
     *
     * @param rowIndex
     */
    protected void setAchievementEntryEnable(int rowIndex) {
        //获取条目行数
        int count = this.getModel().getEntryRowCount("taskentity");
        if (count == 0) {
            //条目行数为0时
            return;
        }
        String achievementNode = (String) this.getModel().getValue("achievementnode", rowIndex);
        DynamicObject relationTask = this.getModel().getEntryEntity("taskentity").get(rowIndex).getDynamicObject("relationtask");
        if (relationTask != null) {
            if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"taskresultdocentry"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"advconap2"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"taskreferdocentry"});
        } else {
            if (StringUtils.equals(DefaultEnum.YES.getValue(), achievementNode)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"advconap1"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"taskresultdocentry"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconap1"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconap1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{"taskreferdocentry"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"advconap2"});
        }
    }

    /**
     * 选择分录行<任务> F7 前，判断分录行上的计划类型，如果是部门计划，则过滤掉项目任务
     *
     * @param event
     * @param row
     */
    protected void beforeTaskTypeSelected(BeforeF7SelectEvent event, int row) {
        //<计划类型>
        DynamicObject plantype = (DynamicObject) this.getModel().getValue("belongplantype", row);
        if (null != plantype) {
            plantype = BusinessDataServiceHelper.loadSingle(plantype.getPkValue(), MetaDataUtil.getEntityId(this.getAppId(), "majortype"));
        }
        if (null != plantype && StringUtils.equalsIgnoreCase(plantype.getString("plantype"), PlanTypeEnum.DEPTPLAN.getValue())) {
            QFilter qFilter = new QFilter("checkboxisprojecttask", "=", "0");
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 设置父级计划时间
     *
     * @param changeField
     * @param rowIndex
     */
    protected void settingParentPlanTime(String changeField, int rowIndex) {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        //是否子级,修改父级计划开始时间
        if ("taskstarttimetx".equalsIgnoreCase(changeField)) {
            DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
            //计划开始时间
            Date planStartTime = row.getDate("taskstarttimetx");
            long pid = row.getLong("pid");
            if (pid == 0L || planStartTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        if (planStartTime.before(entry.getDate("taskstarttimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u7684\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u65e9\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_119", "pccs-placs-formplugin", new Object[0]));
                        }
                        if (planStartTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u7684\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_120", "pccs-placs-formplugin", new Object[0]));
                        }
                        return;
                    } else {
                        Date firstPlanStartTime = getBeginTimeBySameLevelTask(entries, row);
                        getModel().setValue("taskstarttimetx", firstPlanStartTime, rowSeq);
                        return;
                    }
                }
                rowSeq++;
            }
            //是否子级,修改父级计划完成时间
        } else if ("taskendtimetx".equalsIgnoreCase(changeField)) {
            DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
            Date planEndTime = row.getDate("taskendtimetx");
            long pid = row.getLong("pid");
            if (pid == 0L || planEndTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null) {
                        if (planEndTime.after(entry.getDate("taskendtimetx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u7684\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_120", "pccs-placs-formplugin", new Object[0]));
                        }
                        return;
                    } else {
                        Date lastPlanEndTime = getEndTimeBySameLevelTask(entries, row);
                        getModel().setValue("taskendtimetx", lastPlanEndTime, rowSeq);
                        return;
                    }
                }
                rowSeq++;
            }
            //是否子级,修改父级计划内控完成时间
        }else if ("taskmubiaotx".equalsIgnoreCase(changeField)) {
            DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
            //内控完成时间
            Date planAimTime = row.getDate("taskmubiaotx");
            long pid = row.getLong("pid");
            if (pid == 0L || planAimTime == null) {
                return;
            }
            int rowSeq = 0;
            for (DynamicObject entry : entries) {
                if (pid == Long.parseLong(entry.getPkValue().toString())) {
                    DynamicObject relationTask = entry.getDynamicObject("relationtask");
                    if (relationTask != null && entry.getDate("taskmubiaotx") != null) {
                        if (planAimTime.after(entry.getDate("taskmubiaotx"))) {
                            throw new KDBizException(ResManager.loadKDString("\u5b50\u7ea7\u4efb\u52a1\u65f6\u95f4\u4e0d\u80fd\u665a\u4e8e\u5f15\u5165\u4efb\u52a1\u7684\u5185\u63a7\u5b8c\u6210\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u3002",
                                    "DeptPlanBillPlugin_55", "pccs-placs-formplugin", new Object[0]));
                        }
                        return;
                    } else {
                        Date parentPlanAimTime = this.getAimFinishTimeBySameLevelTask(entries, row);
                        this.getModel().setValue("taskmubiaotx", parentPlanAimTime, rowSeq);
                        return;
                    }
                }
                rowSeq++;
            }
        }
    }

    //<计划开始时间>取同级任务中最早的一个
    protected Date getBeginTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date firstStartTime = currentTask.getDate("taskstarttimetx");
        long pid = currentTask.getLong("pid");
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");
            if (entryPid == pid) {
                Date planStartTime = entry.getDate("taskstarttimetx");
                if (planStartTime != null && planStartTime.compareTo(firstStartTime) < 0) {
                    firstStartTime = planStartTime;
                }
            }
        }
        return firstStartTime;
    }

    //<计划完成时间>取同级任务中最晚的一个
    protected Date getEndTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date lastEndTime = currentTask.getDate("taskendtimetx");
        long pid = currentTask.getLong("pid");
        for (DynamicObject entry : entries) {
            long entryPid = entry.getLong("pid");
            if (entryPid == pid) {
                Date planEndTime = entry.getDate("taskendtimetx");
                if (planEndTime != null && planEndTime.compareTo(lastEndTime) > 0) {
                    lastEndTime = planEndTime;
                }
            }
        }
        return lastEndTime;
    }

    /****
     * 按子级修改父级时间
     * <计划开始时间>取所有子级任务中最早的一个
     * <计划完成时间>取所有子级任务中最晚的一个
     * <内控完成时间>取所有子级任务中最晚的一个
     */
    protected void settingTimeByChildren(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        // <任务条目>分录实体
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        //当前行分录实体
        DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
        //当前行分录实体pk
        long id = Long.parseLong(row.getPkValue().toString());
        // 主键为0时直接结束
        if (id == 0L) {
            return;
        }
        //父级计划开始时间
        Date firstStartTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                //子级计划开始时间
                Date planStartTime = entry.getDate("taskstarttimetx");
                if(null == planStartTime) {
                    continue;
                }
                if (null == firstStartTime) {
                    firstStartTime = planStartTime;
                }
                firstStartTime = (planStartTime.compareTo(firstStartTime) < 0) ? planStartTime : firstStartTime;
            }
        }
        if (null != firstStartTime) {
            // 回写<计划开始时间>(父)
            this.getModel().setValue("taskstarttimetx", firstStartTime, rowIndex);
        }
        //与子级比较，得到最大时间
        Date lastEndTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                Date planEndTime = entry.getDate("taskendtimetx");
                if(null == planEndTime) {
                    continue;
                }
                if (null == lastEndTime) {
                    lastEndTime = planEndTime;
                }
                lastEndTime = (planEndTime.compareTo(lastEndTime) > 0) ? planEndTime : lastEndTime;
            }
        }
        if (null != lastEndTime) {
            // 回写<计划完成时间>(父)
            this.getModel().setValue("taskendtimetx", lastEndTime, rowIndex);
        }
        //与子级比较，得到最大时间
        Date lastAimfinishtime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0L && id == parentId) {
                Date planAimfinishTime = entry.getDate("taskmubiaotx");
                if(null == planAimfinishTime) {
                    continue;
                }
                if (null == lastAimfinishtime) {
                    lastAimfinishtime = planAimfinishTime;
                }
                lastAimfinishtime = (planAimfinishTime.compareTo(lastAimfinishtime) > 0) ? planAimfinishTime : lastAimfinishtime;
            }
        }
        if (null != lastAimfinishtime) {
            // 回写<内控完成时间> (父)
            this.getModel().setValue("taskmubiaotx", lastAimfinishtime, rowIndex);
        }
    }


    //<内控完成时间>取同级任务中最晚的一个
    protected Date getAimFinishTimeBySameLevelTask(DynamicObjectCollection entries, DynamicObject currentTask) {
        Date lastAimFinishTime = currentTask.getDate("taskmubiaotx");
        long pid = currentTask.getLong("pid");
        for (int i = 0; i < entries.size(); i++) {
            long entryPid = entries.get(i).getLong("pid");
            if (entryPid == pid) {
                Date aimFinishTime = entries.get(i).getDate("taskmubiaotx");
                if (aimFinishTime != null && aimFinishTime.compareTo(lastAimFinishTime) > 0) {
                    lastAimFinishTime = aimFinishTime;
                }
            }
        }
        return lastAimFinishTime;
    }

}
