/*
 * Builds a picker dialog: a tree of organisations and their projects, a tree grid of tasks for the
 * clicked node, and a confirm button that returns the selected task ids to the calling view.
 * Before data binding, it loads the organisations the user has permission on and the projects of
 * those organisations. It then builds a Hierarchy with root -1 and an optional "other projects"
 * node -2, pushes it into the TreeView and caches it serialized in the page cache. Node clicks and
 * both search boxes rebuild the grid through showData, always ANDed with the serialized filter
 * passed in the custom parameter "filter".
 */
package kd.pccs.placs.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.utils.SerializeHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.tree.DynamicObjectTreeNode;
import kd.pccs.placs.common.utils.tree.Hierarchy;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目导入任务列表插件
 * 
 */
public class ProImportTaskListPlugin extends AbstractPlacsFormPlugin implements TreeNodeClickListener, SearchEnterListener, ClickListener {
    
    /**
     * Used only by isProjectNode, which logs a failed project lookup instead of letting it abort
     * the click.
     */
    private static final Log logger = LogFactory.getLog(ProImportTaskListPlugin.class);
    
    /**
     * Keys of controls on this form; treesearchap and the searchap key both route into search()
     * and are told apart there by key.
     */
    private static final String TREEVIEW = "treeview";
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String KEY_SEARCHAP = "searchap";
    private static final String TOTALTABPAGEAP = "totaltabpageap";
    private static final String ID_PLANTYPE_PLANTYPENAME = "id,plantype,plantypename";
    private static final String ZHUZETABPAGEAP = "zhuzetabpageap";
    private static final String XIEBANTABPAGEAP = "xiebantabpageap";
    private static final String OKBTN = "okbtn";
    private static final String CANCELBTN = "btnclose";
    private static final String PROJECT_SELECTPROS = "id,name,createorg";
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "majortype":
                TreeView tree = (TreeView) this.getView().getControl(TREEVIEW);
                Map<String, Object> focusNodeMap = tree.getTreeState().getFocusNode();
                // Replays a click on the focused node so treeNodeClick rebuilds the task grid with
                // the new value; the focus node map must carry both parentid and id.
                tree.treeNodeClick(focusNodeMap.get("parentid").toString(), focusNodeMap.get("id").toString());
                break;
            default:
                break;
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        
        // The tree search box locates nodes in the org/project tree, while the searchap box
        // filters the task grid.
        Search search = (Search) this.getView().getControl("treesearchap");
        search.addEnterListener(this);
        Search searchap = (Search) this.getView().getControl(KEY_SEARCHAP);
        searchap.addEnterListener(this);
        
        // Only the confirm button is registered, so click() handles no other button.
        this.addClickListeners(OKBTN);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeView treeview = (TreeView) this.getView().getControl(TREEVIEW);
        
        String appId = BizAppServiceHelp.getAppIdByAppNumber(this.getAppId());
        String userId = RequestContext.get().getUserId();
        // Asks for the organisations where the user holds this permission item on the app's
        // masterplan entity; the item number is passed as given.
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userId), appId,
                MetaDataUtil.getEntityId(this.getAppId(), "masterplan"),
                "47150e89000000ac");
        List<Long> haspPermOrgIds = hasPermOrgs.getHasPermOrgs();
        
        DynamicObject[] orgs;
        // With all-organisation permission the id list can come back empty, so every bos_org is
        // loaded and its ids substituted; later queries then always get a concrete id list.
        if (hasPermOrgs.hasAllOrgPerm() && haspPermOrgIds.size() == 0) {
            orgs = BusinessDataServiceHelper.load("bos_org", "id,name,number", null);
            haspPermOrgIds = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
        } else {
            orgs = BusinessDataServiceHelper.load(haspPermOrgIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bos_org"));
        }
        
        // Built before the tree, because initTreeNodeOfOrg takes each organisation's parent from
        // this map.
        Map<Long, Long> orgRelationMap = this.setOrgRelationMap(haspPermOrgIds);
        
        Hierarchy tree = new Hierarchy();
        
        // Organisation nodes must be added to the hierarchy before initProjectTree runs, since
        // each project node finds its parent through tree.getObject.
        DynamicObject[] projects = getAllProjectOfOrgs(orgs);
        
        List<DynamicObject> orgHasProject = getOrgsOfHavingPros(projects, orgs);
        
        boolean hasOtherPro = beHavingOtherPros(orgHasProject, projects);
        
        initTreeNodeOfOrg(orgHasProject, orgRelationMap, tree, hasOtherPro);
        
        initProjectTree(tree, projects);
        
        // The root is the -1 node created in initTreeNodeOfOrg; it is added and focused first so
        // every descendant has a parent in the view.
        TreeNode root = ((DynamicObjectTreeNode) tree.getRootNode()).getTreeNode();
        root.setIsOpened(true);
        treeview.addNode(root);
        treeview.focusNode(root);
        
        // Each descendant is added with the colour stored in its data map (black for
        // organisations, blue for projects) and expanded, so the whole tree opens fully.
        tree.getAllChildren(tree.getRootNode()).forEach(entity -> {
            DynamicObjectTreeNode treeNode = (DynamicObjectTreeNode) entity;
            TreeNode node = treeNode.getTreeNode();
            String color = (String) treeNode.getData().get("color");
            node.setColor(color);
            treeview.addNode(node);
            treeview.expand(node.getId());
        });
        
        // search() unserializes this cached hierarchy to find matching nodes, rather than
        // reloading organisations and projects.
        getPageCache().put("orgproject_tree_key", SerializeHelper.serialize(tree));
    }
    
    /**
     * 是否含有其他项目
     * @param orgHasProject
     * @param projects
     * @return
     */
    protected boolean beHavingOtherPros(List<DynamicObject> orgHasProject, DynamicObject[] projects) {
        // Stops at the first project whose organisation is not among the displayed ones; for
        // example, displayed orgs {10, 20} and projects in orgs 10 and 30 give true, and an "other
        // projects" node is then created.
        boolean hasOtherPro = false;
        List<Long> displayOrgIds = orgHasProject.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        for (DynamicObject pro : projects) {
            long orgId = pro.getDynamicObject("org").getLong("id");
            if (!displayOrgIds.contains(orgId)) {
                hasOtherPro = true;
                break;
            }
        }
        return hasOtherPro;
    }
    
    /**
     * 根据组织获取含有项目的组织
     * @param projects
     * @param orgs
     * @return
     */
    protected List<DynamicObject> getOrgsOfHavingPros(DynamicObject[] projects, DynamicObject[] orgs) {
        // Distinct owning organisation ids; List.contains below makes the filter proportional to
        // projects times organisations.
        List<Long> orgIdHasProject = Arrays.stream(projects).map(project -> project.getDynamicObject("org").getLong("id"))
                .distinct().collect(Collectors.toList());
        // Keeps the order of the orgs array and drops organisations with no project, so empty
        // organisations never appear in the tree.
        List<DynamicObject> orgHasProject = Arrays.stream(orgs)
                .filter(org -> orgIdHasProject.contains(org.getLong("id"))).collect(Collectors.toList());
        return orgHasProject;
    }
    
    /**
     * 初始化项目树
     * @param tree
     * @param projects
     */
    protected void initProjectTree(Hierarchy tree, DynamicObject[] projects) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customMap = param.getCustomParams();
        // Excludes the project whose id equals the proId custom parameter; a missing or blank
        // proId leaves every project in.
        String proId = StringUtils.isNotBlank(customMap.get("proId")) == true
                ? customMap.get("proId").toString() : "";
        // Sorted by level ascending, but each node is inserted at index 0 of its parent, so
        // siblings end up reversed: levels 1, 2, 3 under one organisation display as 3, 2, 1.
        Arrays.stream(projects)
            .filter(project -> !StringUtils.equals(proId, project.getString("id")))
            .sorted(Comparator.comparing(project -> project.getInt("level")))
            .forEach(project -> {
                initTreeNodeByProject(tree, project);
            });
        
    }
    
    //获取组织下的全部项目
    protected DynamicObject[] getAllProjectOfOrgs(DynamicObject[] orgs) {
        // The cast assumes the org id property holds a Long.
        List<Long> orgIdList = Arrays.stream(orgs).map(entity -> (Long) entity.get("id"))
                .collect(Collectors.toList());
        // The first query returns ids only, matched by organisation; the second reloads those ids
        // with the full entity type, so name, org and level are available to the tree code.
        DynamicObject[] projs = BusinessDataServiceHelper.load(getProjectFormId(), "id",
                new QFilter[] { new QFilter("org", "in", orgIdList) });
        return BusinessDataServiceHelper.load(
                Arrays.stream(projs).map(proj -> proj.getPkValue()).toArray(),
                EntityMetadataCache.getDataEntityType(getProjectFormId()));
    }
    
    protected String getProjectFormId() {
        // Overridable hook; the tree build, isProjectNode and the organisation-node click all use
        // this entity for projects.
        return "bd_project";
    }

    /**
     * 根据项目生成树节点，设置节点属性
     * @param tree
     * @param project
     */
    protected void initTreeNodeByProject(Hierarchy tree, DynamicObject project) {
        DynamicObjectTreeNode node = new DynamicObjectTreeNode();
        node.setId((Long)project.getPkValue());
        node.setName(project.getString("name"));
        long parentId = getParentId(project);
        
        // A project whose parent id is not in the hierarchy falls back to the -2 "other projects"
        // node, which exists only when hasOtherPro was true.
        DynamicObjectTreeNode parent = (DynamicObjectTreeNode) tree.getObject(parentId);
        TreeNode parentNode ;
        if(parent == null) {
            parentNode = ((DynamicObjectTreeNode) tree.getObject(-2L)).getTreeNode();
        } else {
            parentNode = parent.getTreeNode();
        }
        node.setParentId(Long.parseLong(parentNode.getId()));
        
        Map<String, Object> data = new HashMap<>();
        data.put("color", "blue");
        node.setData(data);
        
        node.setValue(project);
        TreeNode projectNode = node.getTreeNode();
        projectNode.setColor("blue");
        // The project node is attached straight to the parent's TreeNode child list instead of
        // through tree.addObject, so it reaches the TreeView as a child of its organisation node
        // and is found by the tree search among TreeNode children.
        parentNode.addChild(0, node.getTreeNode());
    }
    
    /**
     * 项目对象的父节点
     * @param project
     * @return
     */
    protected long getParentId(DynamicObject project) {
        // The parent is the project's owning organisation, whose primary key is also the id of
        // that organisation's tree node.
        DynamicObject org = project.getDynamicObject("org");
        return Long.parseLong(org.getPkValue().toString());
    }
    
    /**
     * 初始化组织节点树
     * @param orgs
     * @param orgRelationMap
     * @param tree
     * @param hasOtherPro
     */
    protected void initTreeNodeOfOrg(List<DynamicObject> orgs, Map<Long, Long> orgRelationMap, Hierarchy tree, boolean hasOtherPro){
        DynamicObjectTreeNode rootNode = new DynamicObjectTreeNode();
        // The root uses -1 so that organisations whose relation maps to -1 hang directly under it.
        rootNode.setId(-1L);
        rootNode.setName(ResManager.loadKDString("组织", "ProImportTaskListPlugin_0", "pccs-placs-formplugin"));
        rootNode.setValue(null);
        tree.setRootNode(rootNode);
        
        for (DynamicObject org : orgs) {
            DynamicObjectTreeNode node = new DynamicObjectTreeNode();
            node.setId((Long)org.getPkValue());
            node.setName(org.getString("name"));
            // Organisations absent from the relation map get no parent id set.
            Long parentId = orgRelationMap.get(Long.valueOf(org.getPkValue().toString()));
            if(null != parentId) {
                node.setParentId(parentId);
            }
            
            Map<String, Object> data = new HashMap<>();
            data.put("color", "black");
            node.setData(data);
            
            node.setValue(org);
            tree.addObject(node);
        }
        
        // The -2 node sits under the root and collects projects whose organisation node is not in
        // the tree.
        if (hasOtherPro) {
            DynamicObjectTreeNode otherNode = new DynamicObjectTreeNode();
            otherNode.setId(-2L);
            otherNode.setName(ResManager.loadKDString("其他项目", "ProImportTaskListPlugin_3", "pccs-placs-formplugin"));
            otherNode.setParentId(-1L);
            Map<String, Object> data = new HashMap<>();
            data.put("color", "black");
            otherNode.setData(data);
            otherNode.setValue(null);
            tree.addObject(otherNode);
        }
        
    }
    
    /**
     * 设置组织节点父子关系map
     * @param haspPermOrgIds
     * @return
     */
    protected Map<Long, Long> setOrgRelationMap(List<Long> haspPermOrgIds){
        // Restricts the organisation structure to the permitted ids and to the view whose tree
        // type is "15".
        QFilter filterOrgId = new QFilter("org.id", "in", haspPermOrgIds);
        QFilter filterTreeType = new QFilter("view.treetype", "=", "15");
        QFilter[] filters = {filterOrgId, filterTreeType};
        Map<Object, DynamicObject> orgMapping = BusinessDataServiceHelper
                .loadFromCache(EntityMetadataCache.getDataEntityType("bos_org_structure"), filters);
        Map<Long, Long> orgRelationMap = new HashMap<>();
        for (Map.Entry<Object, DynamicObject> relation : orgMapping.entrySet()) {
            DynamicObject relationInfo = relation.getValue();
            // A parent is kept only if it is itself permitted; otherwise the organisation is
            // lifted to the root. For example, org 5 with parent 3 where 3 is not permitted maps
            // to 5 → -1.
            if (relationInfo.get("parent.id") != null && haspPermOrgIds.contains(relationInfo.get("parent.id"))) {
                orgRelationMap.put(relationInfo.getLong("org.id"), Long.valueOf(relationInfo.get("parent.id").toString()));
            } else {
                orgRelationMap.put(relationInfo.getLong("org.id"), -1L);//父节点为组织
            }
        }
        return orgRelationMap;
    }
    
    protected QFilter getBasicFilter() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String filterStr = (String) parameter.getCustomParam("filter");
        // Must be present: initTreeData calls and() on the result, and a fresh object is
        // unserialized on each call, so one load's conditions do not carry into the next.
        return (QFilter) SerializeHelper.unserialize(filterStr);
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (TREEVIEW.equals(key)) {
            Object nodeId = evt.getNodeId();
            // Any node id that fails to load as a project, including -1, -2 and organisation ids,
            // is handled as an organisation.
            if (nodeId != null && isProjectNode(nodeId)) { //项目节点
                //加载该项目已发布计划中的任务数据
                QFilter proNodeFilter = getProjectNodeFilter(nodeId); 
                showData(proNodeFilter, true);
            } else {// 组织节点
                //根据当前组织下的项目加载任务数据    
                Object[] projectIds = Arrays.stream(BusinessDataServiceHelper.load(getProjectFormId(), "id", new QFilter[] { getOrgFilter(nodeId) })).map(project -> project.getPkValue().toString()).toArray();//项目
                showData(new QFilter("project", "in", Arrays.stream(projectIds).filter(StringUtils::isNotBlank).map(String::valueOf).map(Long::valueOf).collect(Collectors.toList())), false);
            }
        }
    }
    
    /**
     * 根据树节点获取组织类型过滤条件
     * 
     * @param nodeId
     * @return
     */
    protected QFilter getOrgFilter(Object nodeId) {
        // Expects the node id as a String holding a numeric organisation id, as TreeView node ids
        // are.
        return  new QFilter("org", "in", Long.valueOf((String)nodeId));
    }
    
    /**
     * Overridable hook between the filter-building callers and the grid loader.
     */
    protected void showData(QFilter conditionFilter, boolean isProjectNode) {
        this.initTreeData(conditionFilter, isProjectNode);
    }

    /**
     * 初始化任务
     * 
     * @param conditionFilter
     */
    protected void initTreeData(QFilter conditionFilter, boolean isProjectNode) {
        TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl(TREEENTRYENTITY);
        IDataModel model = entryGrid.getModel();
        // Rows are cleared first, so a load that finds no task leaves the grid empty rather than
        // showing the previous node's tasks.
        model.deleteEntryData(TREEENTRYENTITY);
        
        QFilter basicFilter = getBasicFilter();
        if(conditionFilter != null) {
            basicFilter.and(conditionFilter);
        }

        String entityId =  MetaDataUtil.getEntityId(this.getAppId(), "task");
        DynamicObject[] showTasks;
        // Project nodes order tasks by plan type, then task sequence; organisation nodes group
        // them by project.
        if (isProjectNode) {
            showTasks = BusinessDataServiceHelper.load(entityId, TaskConstant.AllProperty, new QFilter[]{basicFilter}, "belongplantype, taskseq asc");      
        } else {
            showTasks = BusinessDataServiceHelper.load(entityId, TaskConstant.AllProperty, new QFilter[]{basicFilter}, "project asc");
        }
        // The id set of the loaded tasks lets fillShowTask decide which ancestors are visible in
        // this grid.
        Set<String> taskIdSet = Arrays.stream(showTasks).map(o -> o.getPkValue().toString()).collect(Collectors.toSet());
        
        DynamicObjectCollection taskEntries = fillShowTask(showTasks, taskIdSet);
        // Nothing to show; the grid stays empty from the earlier deleteEntryData.
        if (taskEntries == null || taskEntries.isEmpty()) {
            return;
        }
        TreeEntryGrid entryTree = (TreeEntryGrid) this.getView().getControl(TREEENTRYENTITY);
        // 展开树形结构
        entryTree.setCollapse(false);
        this.getModel().updateEntryCache(taskEntries);
        this.getView().updateView(TREEENTRYENTITY);
    }
    
    /**
     * 将任务信息记录到树形分录
     * @param showTasks
     * @param taskIdSet
     * @return
     */
    protected DynamicObjectCollection fillShowTask(DynamicObject[] showTasks, Set<String> taskIdSet) {
        // Returns null rather than an empty collection; initTreeData treats both as nothing to
        // show.
        if (showTasks == null || showTasks.length == 0) {
            return null;
        }
        //获取树形分录集合及其类型
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(TREEENTRYENTITY);
        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
        for (DynamicObject task : showTasks) {
             DynamicObject newEntry = new DynamicObject(taskEntryDT);
             newEntry.set("task", task);
             newEntry.set("id", task.get("id"));
             newEntry.set("name", task.get("name"));
             newEntry.set("project", task.get("project"));
             newEntry.set("belongplantype", task.get("belongplantype"));
             newEntry.set("tasktype", task.get("tasktype"));
             newEntry.set("pretask", task.get("pretask"));
             // The grid's seq column is filled from the task's taskseq.
             newEntry.set("seq", task.get("taskseq"));
             newEntry.set("controllevel", task.get("controllevel"));
             newEntry.set("planstarttime", task.get("planstarttime"));
             newEntry.set("planendtime", task.get("planendtime"));
             newEntry.set("absoluteduration", task.get("absoluteduration"));
             
             newEntry.set("responsibleperson", task.get("responsibleperson"));
             newEntry.set("responsibledept", task.get("responsibledept"));
             newEntry.set("multicooperationperson", task.get("multicooperationperson"));
             newEntry.set("multicooperationdept", task.get("multicooperationdept"));
             
             // 向上查找第一个在当前展示范围内的上级任务
             DynamicObject parent = task.getDynamicObject("parent");
             // Climbs the ancestor chain, loading each hidden parent from cache, until it meets a
             // task in the current result. For example, with C → B → A and only A and C loaded,
             // C's pid becomes A's id.
             while (parent != null && !taskIdSet.contains(parent.getPkValue().toString())) {
                 parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                 parent = parent.getDynamicObject("parent");
             }
             // A pid of 0 makes the row top-level, which happens when no ancestor is in the
             // result.
             long pid = (parent == null) ? 0L: (Long) parent.getPkValue();
             newEntry.set("pid", pid);
             taskEntries.add(newEntry);
        }
        return taskEntries;
    }
    
    /**
     * 项目专业计划过滤条件
     * @param nodeId
     * @return
     */
    private QFilter getProjectNodeFilter(Object nodeId) {
        
        List<Object> proIds = new ArrayList<Object>(32);
        proIds.add(nodeId);
        // Wraps the single node id in a list and converts it to Long for the "project in"
        // condition.
        QFilter proFilter = new QFilter("project", "in", proIds.stream().map(String::valueOf).filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList()));
        QFilter statusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        // Picks the major type whose plantype is "1"; only published master plans of that major
        // type and of this project contribute tasks.
        DynamicObject majorType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id,number", new QFilter[]{new QFilter("plantype", "=", "1")});
        QFilter majorTypeFilter = new QFilter("majortype", "=", majorType.getPkValue());
        DynamicObject[] projectPlans = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), "taskentity,taskid", new QFilter[]{proFilter, statusFilter, majorTypeFilter});
        
        List<Object> taskIds = new ArrayList<Object>(10); 
        // The task ids are the primary keys of the taskentity rows of every matching plan, so the
        // grid later loads task records by those same ids.
        for (DynamicObject projectPlan : projectPlans) {
            //主计划任务
            DynamicObjectCollection taskEntries = projectPlan.getDynamicObjectCollection("taskentity");
            for (DynamicObject taskEntry : taskEntries) {
                taskIds.add(taskEntry.getPkValue());
            }
        }
        return new QFilter("id", "in", taskIds);
    }

    /**
     * 判断是否为项目节点
     * @param nodeId
     * @return
     */
    private boolean isProjectNode(Object nodeId) {
        DynamicObject project = null;
        try {
            // Lookup by primary key against the project entity; an exception is logged and counted
            // as not a project.
            project = BusinessDataServiceHelper.loadSingle(nodeId, getProjectFormId());
        }catch (Exception e) {
            logger.error(e);
        }
        return project != null;
    }
    
    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        String btnKey = source.getKey();
        if (OKBTN.equals(btnKey)) {
            doOkBtnClick();
        }
    }
    
    private void doOkBtnClick() {
        TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl(TREEENTRYENTITY);
        // Rows are indexes into the tree grid entry; at least one must be selected.
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目任务。", "ProImportTaskListPlugin_4", "pccs-placs-formplugin"));
            return;   
        }
        List<Long> list = new ArrayList<Long>(10);
        for (int row : rows) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(TREEENTRYENTITY, row);
            // The entry's id was copied from the task id in fillShowTask, so the parent receives
            // task ids.
            long pkId = rowObj.getLong("id");
            list.add(pkId);
            
        }
        // Sends the id list to the parent before closing the dialog.
        this.getView().returnDataToParent(list);
        this.getView().invokeOperation("close");
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();
        if ("treesearchap".equals(searchKey)) {
            IFormView view = this.getView();
            TreeView treeView = (TreeView)view.getControl(TREEVIEW);
            String oldSearchText = pageCache.get("old_tree_search_text_key");
            List<TreeNode> treeNodes ;
            // Pressing Enter again with the same text steps through the remaining cached matches.
            // For example, "road" matching three nodes focuses the first, then the second, then
            // the third; that last step empties the list and clears the saved text, so the next
            // Enter searches afresh from the first.
            if (oldSearchText != null && oldSearchText.equals(searchText)) {
                treeNodes = JSONArray.parseArray(pageCache.get("search_tree_result_key"), TreeNode.class);
            } else {
                pageCache.put("old_tree_search_text_key", searchText);
                Hierarchy tree = (Hierarchy)SerializeHelper.unserialize(pageCache.get("orgproject_tree_key"));
                // Matches are drawn from the TreeNode child lists of every hierarchy node below
                // the root, comparing each child's text case-insensitively with the search text.
                treeNodes = (List<TreeNode>) tree.getAllChildren(tree.getRootNode()).stream().map(rootNode -> ((DynamicObjectTreeNode) rootNode).getTreeNode().getChildren()).filter(children -> children != null).flatMap(Collection::stream).filter(child -> StringUtils.containsIgnoreCase(child.getText(), searchText)).collect(Collectors.toList());
            }
            TreeNode result = getResultFromSearchResults(pageCache, treeNodes);
            if (result == null) {
                view.showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。", "ProImportTaskListPlugin_6", "pccs-placs-formplugin"), 2000);
            } else {
                String parentId = result.getParentid();
                String nodeId = result.getId();
                String name = result.getText();
                // A fresh TreeNode with the match's parent, id and text is enough for focusing;
                // treeNodeClick then reloads the grid for that node.
                TreeNode node = new TreeNode(parentId, nodeId, name);
                treeView.showNode(nodeId);
                treeView.focusNode(node);
                treeView.treeNodeClick(parentId, nodeId);
            }
        } else if (KEY_SEARCHAP.equals(searchKey)) {
            TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // Uses the node currently focused in the tree.
            if (nodeId != null && isProjectNode(nodeId)) { //项目节点
                //增加过滤条件
                QFilter proNodeFilter = getProjectNodeFilter(nodeId); 
                QFilter searchFilter = getSearchFilter(searchText);
                // Project node: only tasks of that project's published plans that also match the
                // text.
                QFilter conditionFilter = proNodeFilter.and(searchFilter);
                showData(conditionFilter, true);
            } else {// 非项目节点
                //仅按搜索条件过滤
                QFilter searchFilter = getSearchFilter(searchText);
                showData(searchFilter, false);
            }
        }

    }
    
    /**
     * 树的定位功能
     * @param pageCache
     * @param results
     * @return
     */
    private static TreeNode getResultFromSearchResults(IPageCache pageCache, List<TreeNode> results) {
        TreeNode result = null;
        if (CollectionUtils.isNotEmpty(results)) {
            // Takes the first match and caches the rest as JSON for the next Enter with the same
            // text; this changes the caller's list.
            result = results.get(0);
            results.remove(result);
            pageCache.put("search_tree_result_key", JSONArray.toJSONString(results));
        }
        // An exhausted or empty result clears the saved text, so the next search always rebuilds
        // the match list.
        if (CollectionUtils.isEmpty(results)) {
            pageCache.remove("old_tree_search_text_key");
        }
        return result;
    }

    protected QFilter getSearchFilter(String searchText) {
        StringBuilder sb = new StringBuilder();
        // Wraps the text in % so the LIKE conditions match it anywhere; % or _ typed by the user
        // act as wildcards too.
        sb.append('%').append(searchText).append('%');
        QFilter taskNameFilter = new QFilter("name", "like", sb.toString());
        QFilter controllevelFilter =  new QFilter("controllevel.name", "like", sb.toString());
        // A task matches if either its name or its control level's name contains the text.
        return taskNameFilter.or(controllevelFilter);
    }


    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        // No suggestion list is offered for either search box.
        return null;
    }

    @Override
    public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        // No complex search list is offered either.
        return null;
    }
    
}
