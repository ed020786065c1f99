/*
 * Runs a dialog for picking tasks. When data is bound, it reads the "deptid" custom parameter,
 * builds an organization and project navigation tree in "treeview", and fills the tree entry grid
 * with tasks that match a serialized filter supplied by the caller. Clicking a project node, or
 * searching in "searchap", reloads the grid with tasks from that project's published master plans;
 * other nodes reload it with the base filter alone. The built tree is serialized into the page
 * cache for the tree search box. The OK button returns the ids of the selected tasks to the parent
 * view and closes the dialog.
 */
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.TaskConstant;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.utils.SerializeHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.tree.DynamicObjectTreeNode;
import kd.pccs.placs.common.utils.tree.Hierarchy;
import kd.pccs.placs.common.utils.tree.Hierarchyable;
import kd.pccs.placs.common.utils.tree.OrgProjectTreeHelper;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as a listener for node clicks in the navigation tree, for Enter in both search boxes
 * (search tells them apart by control key) and for clicks on the OK button.
 */
public class TaskImportListPlugin extends AbstractPlacsFormPlugin implements TreeNodeClickListener, SearchEnterListener, ClickListener {

    private static final Log logger = LogFactory.getLog(TaskImportListPlugin.class);
    public static final String TREE_ENTRYENTITY = "treeentryentity";
    private static final String OKBTN = "okbtn";
    
    private static final String KEY_SEARCHAP = "searchap";
    public static final String BOS_ORG = "bos_org";
    
    /**
     * Both project loading and project-node detection use this entity id, so overriding it changes
     * what counts as a project everywhere in this class.
     */
    protected String getProjectFormId() {
        return "bd_project";
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);
        
        Search search = this.getView().getControl("treesearchap");
        search.addEnterListener(this);
        
        Search searchap = this.getView().getControl("searchap");
        searchap.addEnterListener(this);
        
        // Only the OK button is registered, so click only has to handle OKBTN.
        this.addClickListeners(OKBTN);
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean isInitSucess = this.initNavTree();
        // Without a "deptid" parameter, initTreeData is skipped and the grid stays empty until a
        // node click or a search.
        if (!isInitSucess) {
            return;
        }
        // A null condition with false loads every task matching the base filter, ordered by
        // project.
        this.initTreeData(null, false);
    }

    protected boolean initNavTree() {
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        if(customMap.get("deptid") != null) {
            Long deptId = Long.valueOf(customMap.get("deptid").toString());
            //获取项目数据
            DynamicObject[] projs = BusinessDataServiceHelper.load(this.getProjectFormId(), "id", new QFilter[] { new QFilter("org", "=", deptId) });
            // Project ids are collected as strings, presized to the number of loaded projects.
            List<String> proIds = new ArrayList<>(projs.length);
            for (DynamicObject proj : projs) {
                proIds.add(proj.getPkValue().toString());
            }
            TreeView treeView = this.getView().getControl("treeview");
            Hierarchy tree = this.initProjectNavTree(treeView, deptId, false, proIds);
            if (tree != null) {
                DynamicObjectTreeNode node = (DynamicObjectTreeNode) tree.getRootNode();
                TreeNode root = node.getTreeNode();
                treeView.addNode(root);
                treeView.focusNode(root);
                // Fires a click on the root node so the tree's click handling runs once for the
                // freshly built root.
                treeView.treeNodeClick(null, root.getId());
                
            }
            // The page cache passed to OrgProjectTreeHelper.search on the "treesearchap" box comes
            // from this page, so the tree is stored here under the key that search reads.
            this.getPageCache().put("orgproject_tree_key", SerializeHelper.serialize(tree));
            return true;
        }
        return false;
    }
    
    /**
     * Builds the tree view in several steps: it creates the organization hierarchy, hangs projects
     * under it, prunes organizations that have no projects, and then pushes every node below the
     * root into treeView.
     */
    public Hierarchy initProjectNavTree(TreeView treeView, Long orgId, boolean isShowUnitProject, List<String> chargeProjIds) {
        // 初始化树
        DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, BOS_ORG);
        // The visible root uses the organization id as its node id. isProjectNode therefore
        // returns false for it, and clicking it shows the unfiltered task list.
        TreeNode root = new TreeNode("", orgObject.getString("id"),orgObject.getString("name"), true);
        
        List<Long> orgIds=new ArrayList<>(10);
        orgIds.add(orgId);
        
        // 获取组织
        DynamicObject[] orgs = this.getOrgObjs(orgIds);
        // 通过组织构建关系图
        Map<Long, Long> orgrelationsMap = new HashMap<>(16);
        OrgProjectTreeHelper.setOrgRelationMap(orgObject, orgIds, orgrelationsMap);
        
        // 通过组织信息构建树
        Hierarchy tree = new Hierarchy();
        DynamicObjectTreeNode rootnode = new DynamicObjectTreeNode();
        OrgProjectTreeHelper.setTreeNodeByRelationMap(orgObject, orgs, orgrelationsMap, tree, rootnode);
 
        QFilter orgIdFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = {orgIdFilter};
        List<String> projectIds = new ArrayList<>(10);
        // loadFromCache returns projects keyed by primary key; removeNodeWithNoProject reads this
        // map to decide which organization nodes to drop.
        Map<Object, DynamicObject> projectMap = this.getProjectMap(filters );
        this.initTreeNodeByProjects(tree, projectIds, projectMap);
        
        // 移除不存在项目的分部
        OrgProjectTreeHelper.removeNodeWithNoProject(tree, rootnode, projectMap );
        
        // 组装节点
        root.setIsOpened(true);
        treeView.addNode(root);
        treeView.focusNode(root);
        // Only descendants of the hierarchy root are added here; the root itself was added to the
        // view just above.
        List<Hierarchyable> treeNodes = tree.getAllChildren(tree.getRootNode());
        for (Hierarchyable hierarchyable : treeNodes) {
            DynamicObjectTreeNode treeNode = (DynamicObjectTreeNode) hierarchyable;
            OrgProjectTreeHelper.addNodeToTreeView(treeView, treeNode, false);
        }
        return tree;
    }
    
    /**
     * Turns each project into a blue "project" node and adds it to the hierarchy. Projects are
     * sorted by ascending "level", so lower levels are added before higher ones.
     */
    public void initTreeNodeByProjects(Hierarchy tree, List<String> projectIds, Map<Object, DynamicObject> projectMap ) {
        // 项目树节点信息收集
        projectMap.values().stream().sorted(Comparator.comparing(project -> project.getInt("level"))).forEach(project ->{
            DynamicObjectTreeNode node = new DynamicObjectTreeNode();
            node.setId((Long) project.getPkValue());
            // Also appends every project id to the caller's list, as a string.
            projectIds.add(project.getPkValue().toString());
            node.setName(project.getString("name"));
            Map<String, Object> data= new HashMap<>(16);
            data.put("color", "blue");
            node.setData(data);
            node.setValue(project);
            node.setType("project");
            // A project with a parent project hangs under that project. Otherwise it hangs under
            // its organization; for example, a project with no parent in org 100 gets parentId
            // 100.
            DynamicObject parentpro = project.getDynamicObject("parent");
            long parentId;
            if(parentpro == null) {
                parentId= project.getLong("org.id");
            } else {
                parentId= parentpro.getLong("id");
            }
            node.setParentId(parentId);
            tree.addObject(node);
        });
    }
    
    protected DynamicObject[] getOrgObjs(List<Long> orgIds) {
        return BusinessDataServiceHelper.load(orgIds.toArray() , EntityMetadataCache.getDataEntityType(BOS_ORG));
    }
    
    /**
     * Uses the cached loader; the result maps each project's primary key to its object.
     */
    protected Map<Object, DynamicObject> getProjectMap(QFilter[] filters ) {
        return BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType(this.getProjectFormId()), filters);
    }
    
    
    
    @Override
    public void click(EventObject evt) {
        // The cast assumes the event source is a Button, which holds for the only registered click
        // source.
        Button source = (Button)evt.getSource();
        String btnKey = source.getKey();
        switch (btnKey) {
            case OKBTN:
                //选中的任务
                TreeEntryGrid entryGrid = this.getView().getControl(TREE_ENTRYENTITY);
                int[] rows = entryGrid.getSelectRows();   
                // With no selected rows, a tip is shown and the dialog stays open.
                if(rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目任务。", "TaskImportListPlugin_1", "pccs-placs-formplugin", new Object[0]));
                    return;
                }
                List<Long> list=new ArrayList<>(10);
                // Row indexes are mapped back to entry rows; each row's "id" was copied from a
                // task's id in fillShowTask, so the returned list holds task ids in selected-row
                // order.
                for (int row : rows) {
                    DynamicObject rowObj = getModel().getEntryRowEntity(TREE_ENTRYENTITY, row);
                    long pkId = rowObj.getLong("id");
                    list.add(pkId);
                }
                this.getView().returnDataToParent(list);
                // Closing happens only after the ids are handed to the parent.
                this.getView().invokeOperation("close");
                break;

            default:
                break;
        }
    }
    
    /**
     * Clears the grid first, so a query that finds nothing leaves the grid empty rather than
     * showing the previous rows.
     */
    protected void initTreeData(QFilter conditionFilter, boolean isProjectNode) {
        TreeEntryGrid entryGrid = this.getView().getControl(TREE_ENTRYENTITY);
        IDataModel model = entryGrid.getModel();
        model.deleteEntryData(TREE_ENTRYENTITY);
        QFilter basicFilter = this.getBasicFilter();
        if (conditionFilter != null) {
            // Extra conditions from a node click or a search are combined with the caller's filter
            // via and.
            basicFilter.and(conditionFilter);
        }
        DynamicObject[] showTasks = null;
        // Project nodes list tasks by plan type and then task sequence; organization-level lists
        // are grouped by project.
        if (isProjectNode) {
            showTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), TaskConstant.AllProperty,
                    new QFilter[] { basicFilter }, "belongplantype, taskseq asc");
        } else {
            showTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(), "task"), TaskConstant.AllProperty,
                    new QFilter[] { basicFilter }, "project asc");
        }
        // Ids of the loaded tasks; fillShowTask uses them to decide which ancestor rows are
        // visible.
        Set<String> taskIdSet = Arrays.stream(showTasks).map(o -> o.getPkValue().toString()).collect(Collectors.toSet());
        DynamicObjectCollection taskEntries = this.fillShowTask(showTasks, taskIdSet);
        if (taskEntries != null && !taskEntries.isEmpty()) {
            TreeEntryGrid entryTree = this.getView().getControl(TREE_ENTRYENTITY);
            // Expands the tree grid so nested tasks are visible at once.
            entryTree.setCollapse(false);
            this.getModel().updateEntryCache(taskEntries);
            this.getView().updateView(TREE_ENTRYENTITY);
        }
    }
    
    /**
     * Builds one grid row per task and links it to its nearest ancestor that is also in the
     * result. Returns null when there are no tasks, which initTreeData treats as nothing to show.
     */
    protected DynamicObjectCollection fillShowTask(DynamicObject[] showTasks, Set<String> taskIdSet) {
        if (showTasks == null || showTasks.length == 0) {
            return null;
        }
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
        // 填充行
        for (DynamicObject task : showTasks) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            newEntry.set("id", task.get("id"));
            newEntry.set("name", task.get("name"));

            newEntry.set("project", task.get("project"));
            newEntry.set("belongplantype", task.get("belongplantype"));
            newEntry.set("tasktype", task.get("tasktype") );
            // The grid's "seq" column takes the task's "taskseq" value.
            newEntry.set("seq", task.get("taskseq"));
            newEntry.set("controllevel", task.get("controllevel"));
            
            newEntry.set("planstarttime", task.get("planstarttime"));
            newEntry.set("planendtime", task.get("planendtime"));
            newEntry.set("absoluteduration", task.get("absoluteduration"));
            
            newEntry.set("responsibleperson", task.get("responsibleperson"));
            newEntry.set("responsibledept", task.get("responsibledept"));
            
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts(newEntry, "multicooperationperson", task, "multicooperationperson");
            MultiCooperationPersonUtils.importMultiCooPersonOrDepts( newEntry, "multicooperationdept", task, "multicooperationdept");
            
            // 向上查找第一个在当前结果集中的父任务
            DynamicObject parent = task.getDynamicObject("parent");
            // Climbs the parent chain until an ancestor that is in the shown set is reached.
            // Example: C's parent is B and B's parent is A; if only A and C were loaded, B is
            // skipped and C's row points to A. Each skipped ancestor costs one cache load.
            while (parent != null && !taskIdSet.contains((parent.getPkValue().toString()))) {
                // Reloads the skipped ancestor from cache to read its own parent reference.
                parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), MetaDataUtil.getDT(getAppId(), "task"));
                parent = parent.getDynamicObject("parent");
            }
            // A pid of 0 marks a top-level row in the tree grid.
            long pid = parent == null ? 0L : (long)parent.getPkValue();
            newEntry.set("pid", pid);
            taskEntries.add(newEntry);
        }
        return taskEntries;
    }

    protected QFilter getBasicFilter() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The caller passes the base task filter as a serialized string in the "filter" custom
        // parameter; it is deserialized again on each load.
        String filterStr = (String)parameter.getCustomParam("filter");
        QFilter basecFilter = (QFilter)SerializeHelper.unserialize(filterStr);
        return basecFilter;
    }

    /**
     * Treats a node as a project when it loads as the project entity. Any exception is logged and
     * yields false, so the node falls back to the organization-level view.
     */
    protected boolean isProjectNode(Object nodeId) {
        DynamicObject project = null;
        try {
            project = BusinessDataServiceHelper.loadSingle(nodeId, this.getProjectFormId());
        } catch (Exception e) {
            logger.error(e);
        }
        return project != null;
    }
    
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();
        // The tree search box filters the navigation tree; the task search box reloads the grid.
        if("treesearchap".equals(searchKey)) {
            OrgProjectTreeHelper.search(this.getView(), pageCache, searchText);
        } else if(KEY_SEARCHAP.equals(searchKey)) {
         // 任务树搜索
            TreeView treeView = this.getView().getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // With no focused node, or a focused organization node, the text search runs over all
            // tasks in the base filter.
            if (nodeId == null || !this.isProjectNode(nodeId)) {
                // 搜索组织下的任务
                QFilter searchFilter = this.getSearchFilter(searchText);
                this.showData(searchFilter, false);
            } else {
                QFilter proNodeFilter = this.getProjectNodeFilter(nodeId);
                QFilter searchFilter = this.getSearchFilter(searchText);
                // A focused project narrows the search to that project's published plan tasks and
                // uses the project ordering.
                QFilter conditionFilter = proNodeFilter.and(searchFilter);
                this.showData(conditionFilter, true);
            }
        }
    }
    
    protected QFilter getSearchFilter(String searchText) {
        StringBuilder sb = new StringBuilder();
        // Wraps the text for a contains match; for example, "base" becomes "%base%" and matches on
        // task name or control level name.
        sb.append('%').append(searchText).append('%');
        QFilter taskNameFilter = new QFilter("name", "like", sb.toString());
        QFilter controllevelFilter = new QFilter("controllevel.name", "like", sb.toString());
        return taskNameFilter.or(controllevelFilter);
    }
    
    protected QFilter getProjectNodeFilter(Object nodeId) {
     // 项目下已发布计划的任务
        List<Object> proIds = new ArrayList<>();
        proIds.add(nodeId);
        // The single node id is wrapped in a list, turned into a string, dropped if blank and
        // parsed as a Long, so a non-numeric id would fail at parse.
        QFilter qFilter = new QFilter("project", "in", proIds.stream()
                .map(String::valueOf)
                .filter(proId -> StringUtils.isNoneBlank(proId))
                .map(Long::valueOf)
                .collect(Collectors.toList()));
        QFilter statusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        // Loads only published master plans of the application for that project, reading just
        // their task entry rows.
        DynamicObject[] projectPlans = BusinessDataServiceHelper.load(this.getAppId() + "_" + "masterplan", "taskentity,taskid", new QFilter[] { qFilter, statusFilter });
        List<Object> taskIds = new ArrayList<>(10);
        for (DynamicObject projectPlan : projectPlans) {
            DynamicObjectCollection taskEntrys = projectPlan.getDynamicObjectCollection("taskentity");
            for (DynamicObject taskEntry : taskEntrys) {
                // Collects the primary keys of the plan's task entry rows; the grid filter below
                // matches them against task "id".
                taskIds.add(taskEntry.getPkValue());
            }
        }
        QFilter proNodeFilter = new QFilter("id", "in", taskIds);
        return proNodeFilter;
    }
    
    /**
     * Extension point for subclasses; by default it just reloads the grid.
     */
    protected void showData(QFilter conditionFilter, boolean isProjectNode) {
        this.initTreeData(conditionFilter, isProjectNode);
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control)evt.getSource();

        String key = source.getKey();
        // Only clicks from the navigation tree are handled.
        if ("treeview".equals(key)) {
            Object nodeId = evt.getNodeId();
            // Project nodes show their published plan tasks; organization nodes and a null id show
            // the base-filter list ordered by project.
            if (nodeId != null && this.isProjectNode(nodeId)) {
                QFilter proNodeFilter = this.getProjectNodeFilter(nodeId);
                this.showData(proNodeFilter, true);
            } else {
                this.showData(null, false);
            }
        }
    }
}
