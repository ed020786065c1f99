/*
 * Builds a per-project report of key-node tasks and pushes it as JSON into the custom control
 * "customcontrolap". The project multi-select lookup is limited to the chosen organisations and is
 * refused until an organisation is set, and changing the organisation clears the chosen projects.
 * The report is rebuilt when the form is created, when the end date changes and after a project
 * lookup selection. Each rebuild goes through filterData, which reads the selected projects, the
 * key-node task type and the date range, groups matching tasks by project and caps each list at
 * ten. Other helpers load one project's tasks by page or with an averaged percent, list projects
 * of the current organisation, and open a detail tab.
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * description : pc关键节点执行情况表插件
 */
public class ProKeyNodeTaskPlugin extends AbstractPlacsFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log LOG = LogFactory.getLog(ProKeyNodeTaskPlugin.class);

    /**
     * Key of the project multi-select field; its selection drives the report, and its lookup is
     * filtered by organisation.
     */
    private static final String proF7 = "project_base";      // 项目
    /**
     * Key of the organisation multi-select field; its rows feed the useorg filter in
     * filterProject.
     */
    private static final String orgF7 = "org_base";      // 组织

    private static final String dateF7 = "daterange";      // 日期范围
    private static final String dateStart = "start_time";      // 开始日期
    /**
     * Key of the end-date field; propertyChanged reloads the report only when this field changes,
     * and filterDateRange reads the same key as a literal.
     */
    private static final String dateEnd = "end_time";      // 结束日期
    private static final String taskFormId = "placs_procriticalnodes";      // 任务清单表

    /**
     * Entity id used for project queries; the three id getters are protected and non-final, so a
     * subclass can point the plugin at other entities.
     */
    protected String getProjectFormId() {
        return "bd_project";
    }

    protected String getTaskTypeFormId() {
        return "placs_tasktype";
    }

    protected String getTaskFormId() {
        return "placs_task";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the project field is a multi-select base-data control; both lookup
        // hooks of this class are attached only to it.
        MulBasedataEdit prof7= (MulBasedataEdit) this.getControl(proF7);
        prof7.addBeforeF7SelectListener(this);
        prof7.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Renders the report once when the form opens; if the project field has no value,
        // filterData shows a tip and returns null, and that null is still passed to the control.
        setCustomData(filterData());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // Only the end date triggers a reload, so editing the start date alone leaves the
            // shown data unchanged until the end date or the projects change.
            case dateEnd:
                setCustomData(filterData());
                break;
            case orgF7:
                // Clearing the projects on an organisation change keeps the selection consistent
                // with the useorg filter applied when the project lookup opens.
                this.getModel().setValue(proF7, null);
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        FieldEdit fieldEdit = (FieldEdit) event.getSource();
        // Reloads only after a selection in the project lookup.
        if (StringUtils.equals(proF7, fieldEdit.getKey())) {
            this.setCustomData(this.filterData());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String name = args.getProperty().getName();
        if (proF7.equals(name)) {
            filterProject(args);
        }
    }


    /**
     * Wraps the report for the front-end control with a fixed first page of size 10; jsonData may
     * be null when no project is selected.
     */
    protected void setCustomData(Object jsonData) {
        CustomControl customControl = this.getControl("customcontrolap");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("pageIndex", 1);
        data.put("pageSize", 10);
        data.put("data", jsonData);
        customControl.setData(data);
    }

    protected void filterProject(BeforeF7SelectEvent args) {
        ListShowParameter lsp = (ListShowParameter) args.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        // Each row of the multi-select value holds the chosen organisation under fbasedataid;
        // their primary keys form an in filter on the project's useorg.
        DynamicObjectCollection orgList = (DynamicObjectCollection) this.getModel().getValue(orgF7);
        if (orgList != null && orgList.size() > 0) {
            List<Object> orgPks = new ArrayList<Object>();
            for (DynamicObject org : orgList) {
                DynamicObject orgInfo = (DynamicObject) org.get("fbasedataid");
                orgPks.add(orgInfo.getPkValue());
            }
            QFilter orgFilter = new QFilter("useorg", "in", orgPks);
            qFilters.add(orgFilter);
        } else {
            // With no organisation chosen, the lookup is cancelled after the tip, so projects
            // cannot be picked before an organisation.
            this.getView().showTipNotification(ResManager.loadKDString("请填写组织。", "ProKeyNodeTaskPlugin_2", "pccs-placs-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Returns the report array, or null when the project field has no value. It reads the selected
     * project ids, loads the projects, resolves the key-node task type, adds the date range, loads
     * matching tasks ordered by createtime, buckets them by project and emits one object per
     * project.
     */
    protected JSONArray filterData() {

        List<QFilter> qFilters = new ArrayList<>();
        // 项目过滤
        Object prof7 = this.getModel().getValue(proF7);
        if (prof7!=null){
            DynamicObjectCollection projectList = (DynamicObjectCollection) prof7;
            DynamicObjectType relaDT = projectList.getDynamicObjectType();
            ORM orm = ORM.create();
            // The multi-select rows store the referenced project id under fbasedataid_id; the long
            // array feeds the in filters, and the boxed list serves the index lookups below.
            long[] ids = projectList.stream().mapToLong(pro -> pro.getLong("fbasedataid_id")).toArray();

            List<Object> idList = java.util.Arrays.stream(ids).mapToObj(Long::valueOf).collect(java.util.stream.Collectors.toList());

            qFilters.add(new QFilter("project.id","in",ids));
            // Projects are sorted by id and then createtime descending, with 1 and 10 passed as
            // paging arguments, the same first-page-of-ten shape used by setCustomData.
            DynamicObject[] projects = BusinessDataServiceHelper.load(this.getProjectFormId(), "id,name",new QFilter[]{new QFilter("id","in",ids)},"id,createtime desc",1,10);

            // The task type is looked up by the key-node enum value; if none is found, no type
            // filter is added and tasks of every type for the projects are returned.
            DynamicObject taskType = BusinessDataServiceHelper.loadSingle(this.getTaskTypeFormId(),"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys",
                    new QFilter[]{new QFilter("number", "=", TaskTypeEnum.KEYNODE.getValue())});
            if (null != taskType){
                qFilters.add(new QFilter("tasktype","=",taskType.getPkValue()));
            }

            filterDateRange(qFilters);

            // This load has no paging arguments, so every matching task is read; the
            // ten-per-project cap is applied in memory below, and createtime order decides which
            // ten are kept.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(this.getTaskFormId(), "id,name,completionstatus,planstarttime,planendtime,absoluteduration,percent,expecttime,realendtime," +
                    "responsibleperson,responsibledept,majortype,project.id",qFilters.toArray(new QFilter[2]), "createtime");
            // 按项目分类
            Map<Object,JSONArray> map = new HashMap<>();
            for (DynamicObject task:tasks){
                // The map is keyed by the matching entry of idList, so its keys are the id values
                // read from the selection.
                int index = idList.indexOf(task.getDynamicObject("project").getPkValue());
                Object id = idList.get(index);
                if (id !=null){
                    if (map.get(id) != null){
                        JSONArray jsonArray = map.get(id);
                        // Worked example: 12 tasks for one project create a list with the first
                        // task, grow it to 10 with the next nine, and drop the last two because
                        // size is no longer below 10.
                        if (jsonArray.size() < 10) {
                            jsonArray.add(revertToJsonObject(task));
                        }
                        map.put(idList.get(index),jsonArray);
                    }else {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.add(revertToJsonObject(task));
                        map.put(idList.get(index),jsonArray);
                    }
                }

            }

            JSONArray proArray = new JSONArray();
            for (DynamicObject dynamicObject:projects){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id",dynamicObject.get("id"));

                jsonObject.put("name",dynamicObject.getString("name"));

                JSONArray taskList =  map.get(dynamicObject.get("id"));
                // A list of exactly 10 is marked as paged with page 1 of size 10, so a project
                // with exactly ten tasks is also flagged; a project with no tasks gets a null
                // taskList and isPage false.
                if (taskList!=null&&taskList.size()==10){
                    jsonObject.put("isPage",true);
                    jsonObject.put("taskPage",1);
                    jsonObject.put("taskPageSize",10);
                }else {
                    jsonObject.put("isPage",false);
                }
                jsonObject.put("taskList",taskList);
                proArray.add(jsonObject);
            }

            String data = JSON.toJSONString(proArray, SerializerFeature.WriteMapNullValue);
            LOG.info("data",data);
            return proArray;
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProKeyNodeTaskPlugin_3", "pccs-placs-formplugin"));
            // This null reaches setCustomData, which sends it as the control's data.
            return null;
        }

    }

    /**
     * Loads one page of a project's key-node tasks, without the date range that filterData
     * applies, and reports paging in the same shape. isPage compares against a literal 10, so with
     * pageIndex 2 and 10 rows returned, taskPage is 2 and isPage is true.
     */
    protected JSONObject nextProjectTask(String projectId,int pageIndex, int pageSize){
        List<QFilter> qFilters = new ArrayList<>();

        qFilters.add(new QFilter("project.id","=",projectId));

        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(this.getTaskTypeFormId(),"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys",
                new QFilter[]{new QFilter("number", "=",TaskTypeEnum.KEYNODE.getValue())});
        if (null != taskType){
            qFilters.add(new QFilter("tasktype","=",taskType.getPkValue()));
        }

        DynamicObject[] tasks = BusinessDataServiceHelper.load(this.getTaskFormId(), "id,name,completionstatus,planstarttime,planendtime,absoluteduration,percent,expecttime,realendtime," +
                    "responsibleperson,responsibledept,majortype,project.id",qFilters.toArray(new QFilter[2]),"createtime",pageIndex,pageSize);

        JSONArray taskList = new JSONArray();
        for (DynamicObject task:tasks){
            taskList.add(revertToJsonObject(task));
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",projectId);
        if (taskList.size()==10){
            jsonObject.put("isPage",true);
            jsonObject.put("taskPage",pageIndex);
            jsonObject.put("taskPageSize",pageSize);
        }else {
            jsonObject.put("isPage",false);
        }
        jsonObject.put("taskList",taskList);

        return jsonObject;
    }


    /**
     * Flattens a task to JSON: dates go through getDate, and the person, department and major type
     * references are reduced to their name, or to null when unset.
     */
    protected JSONObject revertToJsonObject(DynamicObject task){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",task.get("id"));
        jsonObject.put("name",task.getString("name"));

        jsonObject.put("completionstatus",task.get("completionstatus"));

        jsonObject.put("planstarttime",task.getDate("planstarttime"));
        jsonObject.put("planendtime",task.getDate("planendtime"));
        jsonObject.put("absoluteduration",task.get("absoluteduration"));
        jsonObject.put("percent",task.get("percent"));
        jsonObject.put("expecttime",task.get("expecttime"));

        jsonObject.put("realendtime",task.getDate("realendtime"));

        jsonObject.put("responsibleperson",task.getDynamicObject("responsibleperson") == null ? null : task.getDynamicObject("responsibleperson").getString("name"));
        jsonObject.put("responsibledept",task.getDynamicObject("responsibledept") == null ? null : task.getDynamicObject("responsibledept").getString("name"));
        jsonObject.put("majortype",task.getDynamicObject("majortype") == null ? null : task.getDynamicObject("majortype").getString("name"));

        return jsonObject;
    }




    /**
     * Loads projects whose org_base equals the organisation of the current request, newest
     * createtime first, with 1 and 10 passed as paging arguments.
     */
    protected DynamicObject[] getOrgProject() {
        // 根据当前组织查询项目
        List<QFilter> qFilters = new ArrayList<>();
        QFilter orgFilter = new QFilter("org_base", "=", RequestContext.get().getOrgId());
        qFilters.add(orgFilter);
        DynamicObject[] projects = BusinessDataServiceHelper.load(this.getProjectFormId(),
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid," +
                        "longnumber,level,fullname,isleaf,parent,createorg,org,useorg,ctrlstrategy,group,planbegindate,planenddate,prostatus,proaddress",
                qFilters.toArray(new QFilter[0]), "createtime desc", 1, 10);
        return projects;
    }



    /**
     * Loads all key-node tasks of one project, with no date range or paging, and attaches
     * projectPercent, the average of the tasks' percent values.
     */
    protected JSONObject taskData(String projectId) {
        List<QFilter> qFilters = new ArrayList<>();

        qFilters.add(new QFilter("project.id","=",projectId));

        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(this.getTaskTypeFormId(),"number, name, status, creator, modifier, enable, createtime, modifytime, masterid, checkboxisprojecttask, mulilangtextdescription, checkboxissys",
                new QFilter[]{new QFilter("number", "=",TaskTypeEnum.KEYNODE.getValue())});
        if (null != taskType){
            qFilters.add(new QFilter("tasktype","=",taskType.getPkValue()));
        }
        // 筛选项目的所有关键节点

        DynamicObject[] tasks = BusinessDataServiceHelper.load(this.getTaskFormId(), "id,name,completionstatus,planstarttime,planendtime,absoluteduration," +
                "percent,expecttime,realendtime,responsibleperson,responsibledept,majortype,project.id",qFilters.toArray(new QFilter[0]));

        JSONArray taskList = new JSONArray();
        BigDecimal bigDecimal = new BigDecimal("0");
        for (DynamicObject task:tasks){
            taskList.add(revertToJsonObject(task));

            // A null percent adds nothing to the sum but still counts in the divisor below.
            if (task.getBigDecimal("percent")!=null){
                bigDecimal = bigDecimal.add(task.getBigDecimal("percent"));
            }

        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",projectId);

        if (taskList.size()>0){
            // 保留两位小数的和的平均数
            bigDecimal=bigDecimal.divide(new BigDecimal(taskList.size()),2,0);
            jsonObject.put("projectPercent",bigDecimal);
        }
        jsonObject.put("taskList",taskList);

        LOG.info("data",jsonObject.toJSONString());
        return jsonObject;
    }

    /**
     * Adds an inclusive createtime window only when both dates are set; if either date is missing,
     * no date filter applies.
     */
    protected void filterDateRange(List<QFilter> qFilters){
        Date startTime = (Date) this.getModel().getValue("start_time");
        Date endTime = (Date) this.getModel().getValue("end_time");
        if (startTime != null && endTime != null) {
            qFilters.add(new QFilter("createtime", ">=", startTime));
            qFilters.add(new QFilter("createtime", "<=", endTime));
        }
    }

    /**
     * Opens a form in a new main-page tab, handing it the project id under the parameter key
     * proId.
     */
    protected void toProjectDetail(Long projectId) {
        Map<String,Object> map = new HashMap<>();
        map.put("proId",projectId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

}
