/*
 * Shows a selection dialog with plan templates in a left navigation tree and the chosen template's
 * tasks in a tree entry grid, and returns the ids of the picked tasks to the parent form. Before
 * binding, initNavTree loads valid, enabled templates for the parent's project kind or kind 0. It
 * builds a flat Hierarchy under a synthetic root with id 0, fills the tree view, and serializes
 * the hierarchy into the page cache. initTreeData then reads that cache to show the first
 * template's tasks. Clicking a tree node reloads the grid for that node's template id. The search
 * box hands its text to OrgProjectTreeHelper, and the OK button returns the selected rows' ids and
 * closes the dialog.
 */
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.utils.SerializeHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.tree.DynamicObjectTreeNode;
import kd.pccs.placs.common.utils.tree.Hierarchy;
import kd.pccs.placs.common.utils.tree.Hierarchyable;
import kd.pccs.placs.common.utils.tree.OrgProjectTreeHelper;
import kd.pccs.placs.formplugin.base.TreeSelectCtrlPlugin;

/**
 * 导入任务界面
 *
 */
public class PlanTemplateImportListPlugin extends TreeSelectCtrlPlugin
        implements TreeNodeClickListener, SearchEnterListener, ClickListener {

    private static final Log logger = LogFactory.getLog(PlanTemplateImportListPlugin.class);
    /**
     * 任务明细树形分录
     */
    public static final String TREE_ENTRYENTITY = "treeentryentity";
    /**
     * 确定按钮
     */
    private static final String OKBTN = "okbtn";
    /**
     * 导航树视图控件Key
     */
    public static final String KEY_TREEVIEWAP = "treeview";
    /**
     * 页面缓存key:导航树数据
     */
    public static final String TPLTASK_TREE_KEY = "orgproject_tree_key";

    protected String getProjectFormId() {
        return "bd_project";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView =
                this.getView().getControl(PlanTemplateImportListPlugin.KEY_TREEVIEWAP);

        // Three listeners are registered here: tree node clicks, Enter in the "treesearchap" box,
        // and the OK button; treeNodeClick, search and click each compare the source key against
        // these keys.
        treeView.addTreeNodeClickListener(this);

        Search search =
                this.getView().getControl("treesearchap");
        search.addEnterListener(this);

        addClickListeners(OKBTN);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // When no tree was built (no projectId parameter or no matching templates), the grid is
        // left empty, because the default load in initTreeData depends on the hierarchy that
        // initNavTree caches.
        boolean isInitSucess = this.initNavTree();
        if (!isInitSucess) {
            return;
        }

        // Null means "use the default", which is the first template in the cached tree.
        this.initTreeData(null);
    }

    /**
     * 加载左侧导航树数据(计划模板)
     */
    protected boolean initNavTree() {
        // 初始化导航树查询数据
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        // Templates load only when the dialog is opened with a projectId custom parameter; that
        // value is not used further, because the project comes from the parent view's data entity.
        if (customMap.get("projectId") != null) {
            // 查询条件：项目ID,未使用
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            // The parent model's "project" must be set, since getProjectKind dereferences it.
            DynamicObject project = parentModel.getDataEntity().getDynamicObject("project");
            // 项目类型
            QFilter projectKindFilter = new QFilter("projectkind", "=", 0L);
            DynamicObject projectKind = this.getProjectKind(project);
            if (projectKind != null) {
                projectKindFilter.or(new QFilter("projectkind", "=", projectKind.getPkValue()));
            }
            QFilter validFilter = new QFilter("validversion", "=", "1");
            // Only templates flagged as the valid version and enabled are offered; only id, name
            // and number are loaded, ordered by projectkind and then version, both descending.
            QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
            // 1.查询所有计划模板
            DynamicObject[] tplArr =
                    BusinessDataServiceHelper.load(MetaDataUtil
                                    .getEntityId(this.getAppId(), "plantemplate"),
                            "id,name,number", new QFilter[]{projectKindFilter, validFilter, enableFilter},
                            "projectkind desc,version desc");

            // Returning false leaves the page cache without a tree, and beforeBindData then skips
            // loading the grid.
            if (tplArr == null || tplArr.length == 0) {
                return false;
            }
            // 2.加载导航树控件的数据
            TreeView treeView =
                    this.getView().getControl(PlanTemplateImportListPlugin.KEY_TREEVIEWAP);
            // The returned hierarchy is serialized into the page cache under TPLTASK_TREE_KEY, so
            // initTreeData can pick the default template later without querying again.
            Hierarchy tree = this.initPlanTplNavTree(treeView, tplArr);
            // 3.将数据缓存
            this.getPageCache().put(PlanTemplateImportListPlugin.TPLTASK_TREE_KEY,
                    SerializeHelper.serialize(tree));
            return true;
        }
        return false;
    }

    /**
     * 获取项目类型
     *
     * @param project
     * @return
     */
    protected DynamicObject getProjectKind(DynamicObject project) {
        // The project kind is the project's "group" reference; when it is null, initNavTree
        // filters on kind 0 alone.
        return project.getDynamicObject("group");
    }

    /**
     * 加载计划模板导航树数据
     *
     * @param treeView
     * @param tplArr
     * @return
     */
    public Hierarchy initPlanTplNavTree(TreeView treeView, DynamicObject[] tplArr) {
        // Two structures are built side by side: a Hierarchy of DynamicObjectTreeNode that is
        // returned for caching, and the TreeNode objects added to the visible tree view.
        Hierarchy tree = new Hierarchy();
        // 构建 TreeNode
        TreeNode root = new TreeNode("", "0L",
                // 全部
                ResManager.loadKDString("全部",
                        "PlanTemplateImportListPlugin_0", "pccs-placs-formplugin", new Object[0]),
                true);
        DynamicObjectTreeNode rootnoode = new DynamicObjectTreeNode();
        // The hierarchy root has id 0, and every template node below gets parent id 0, so the tree
        // has a single level of templates.
        rootnoode.setId(0L);
        rootnoode.setName(
                // 全部
                ResManager.loadKDString("全部",
                        "PlanTemplateImportListPlugin_0", "pccs-placs-formplugin", new Object[0]));
        tree.setRootNode(rootnoode);
        tree.setSort(true);
        for (DynamicObject tpl : tplArr) {
            DynamicObjectTreeNode node = new DynamicObjectTreeNode();
            // id
            node.setId((Long) tpl.getPkValue());
            // 名称
            node.setName(tpl.getString("name"));
            // Each node carries a display-data map that sets its colour to black.
            Map<String, Object> data = new HashMap<>(16);
            data.put("color", "black");
            node.setData(data);
            // The node keeps the loaded template object, which holds only the id, name and number
            // fields.
            node.setValue(tpl);
            // 父id为根节点id
            node.setParentId(0L);
            node.setNumber(tpl.getString("number"));
            tree.addObject(node);
        }
        // Because every template's parent is the root, this is the full list of template nodes,
        // and it is reused below both to add nodes and to pick the one to focus.
        List<Hierarchyable> treeNodes = tree.getAllChildren(tree.getRootNode());
        // 重新加载树
        treeView.deleteAllNodes();
        root.setIsOpened(true);
        for (Hierarchyable hierarchyable : treeNodes) {
            DynamicObjectTreeNode treeNode = (DynamicObjectTreeNode) hierarchyable;
            TreeNode node = treeNode.getTreeNode();
            // Nodes whose parent id is 0 or 1 are shown expanded.
            if ((hierarchyable.getParentId() == 0L)
                    || (hierarchyable.getParentId() == 1L)) {
                node.setIsOpened(true);
            }
            treeView.addNode(node);
            // 将首行设置为选中
            if (treeNodes.get(0).equals(hierarchyable)) {
                treeView.focusNode(node);
            }
        }
        return tree;
    }

    @Override
    public void click(EventObject evt) {
        // Only the OK button is registered for clicks, so the source is cast to Button.
        Button source = (Button) evt.getSource();
        String btnKey = source.getKey();
        switch (btnKey) {
            case OKBTN: {
                TreeEntryGrid entryGrid =
                        this.getView().getControl(PlanTemplateImportListPlugin.TREE_ENTRYENTITY);
                // 获取选中行，未选中则提示
                int[] rows = entryGrid.getSelectRows();
                // With no rows selected, the tip is shown and nothing is returned, so the dialog
                // stays open.
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目任务。",
                            "PlanTemplateImportListPlugin_2", "pccs-placs-formplugin", new Object[0]));
                    return;
                }
                List<Long> list = new ArrayList<Long>(10);
                // 从单据中获取明细选中行数据
                for (int row : rows) {
                    // Grid row indexes are read back through the form model; each row's "id" was
                    // copied from the template task in fillShowTask, so the parent receives
                    // template task ids in the order of the selected rows.
                    DynamicObject rowObj = this.getModel()
                            .getEntryRowEntity(PlanTemplateImportListPlugin.TREE_ENTRYENTITY, row);
                    long pkId = rowObj.getLong("id");
                    list.add(pkId);
                }
                this.getView().returnDataToParent(list);
                this.getView().invokeOperation("close");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 计划模板任务明细数据加载
     *
     * @param conditionFilter 计划模板id，为空时加载导航树中的第一个模板
     */
    protected void initTreeData(Object conditionFilter) {
        TreeEntryGrid entryGrid =
                this.getView().getControl(PlanTemplateImportListPlugin.TREE_ENTRYENTITY);
        IDataModel model = entryGrid.getModel();
        // The entry is cleared first because fillShowTask appends to the model's live collection;
        // without this, rows from the previously shown template would remain.
        model.deleteEntryData(PlanTemplateImportListPlugin.TREE_ENTRYENTITY);

        DynamicObjectCollection tasks = null;
        DynamicObject[] showTasks = null;
        // The default branch relies on the hierarchy cached by initNavTree, and beforeBindData
        // calls this method only after that succeeded.
        if (conditionFilter == null) {
            // 读取缓存中的导航树数据
            String treeStr = this.getPageCache()
                    .get(PlanTemplateImportListPlugin.TPLTASK_TREE_KEY);
            Hierarchy tree =
                    (Hierarchy) SerializeHelper.unserialize(treeStr);
            List<Hierarchyable> treeNodes = tree.getAllChildren(tree.getRootNode());
            // 默认加载第一个计划模板
            long tplId = treeNodes.get(0).getId();
            DynamicObject planTemplate = BusinessDataServiceHelper.loadSingle(tplId,
                    MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"));
            tasks = planTemplate.getDynamicObjectCollection("taskentry");
            showTasks = tasks.toArray(new DynamicObject[tasks.size()]);
        } else {
            // Here conditionFilter is used directly as the template's primary key, as passed from
            // treeNodeClick through showData.
            DynamicObject planTemplate = BusinessDataServiceHelper.loadSingle(conditionFilter,
                    MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"));
            tasks = planTemplate.getDynamicObjectCollection("taskentry");
            showTasks = tasks.toArray(new DynamicObject[tasks.size()]);
        }
        // The primary keys of the template's task entries are collected as strings.
        Set<String> taskIdSet = Arrays.stream(showTasks).map(o -> o.getPkValue().toString())
                .collect(Collectors.toSet());
        // 数据绑定
        DynamicObjectCollection taskEntries = this.fillShowTask(showTasks, taskIdSet);
        // A template without tasks leaves the grid empty, as cleared above, and skips the cache
        // and view refresh.
        if (taskEntries == null || taskEntries.isEmpty()) {
            return;
        }
        TreeEntryGrid entryTree =
                this.getView().getControl(PlanTemplateImportListPlugin.TREE_ENTRYENTITY);
        // 设置下钻图标
        entryTree.setCollapse(false);
        // The filled collection is written to the entry cache, and the grid is then refreshed so
        // the client shows the new rows.
        this.getModel().updateEntryCache(taskEntries);
        this.getView().updateView(PlanTemplateImportListPlugin.TREE_ENTRYENTITY);
    }

    /**
     * 数据填充明细
     *
     * @param showTasks
     * @param taskIdSet
     * @return
     */
    protected DynamicObjectCollection fillShowTask(DynamicObject[] showTasks,
                                                   Set<String> taskIdSet) {
        // Null or empty input returns null, which initTreeData treats as nothing to show.
        if (showTasks == null || showTasks.length == 0) {
            return null;
        }
        // 获取明细数据
        DynamicObjectCollection taskEntries =
                this.getModel().getEntryEntity(PlanTemplateImportListPlugin.TREE_ENTRYENTITY);
        // 获取明细数据模型
        DynamicObjectType taskEntryDT = taskEntries.getDynamicObjectType();
        for (DynamicObject task : showTasks) {
            DynamicObject newEntry = new DynamicObject(taskEntryDT);
            // Fields are copied one by one: the task's "taskname" becomes the row's "name", and
            // the others, including id, seq and pid, keep the same names.
            newEntry.set("id", task.get("id"));
            newEntry.set("name", task.get("taskname"));
            newEntry.set("tasktype", task.get("tasktype"));
            newEntry.set("seq", task.get("seq"));
            newEntry.set("controllevel", task.get("controllevel"));
            newEntry.set("absoluteduration", task.get("absoluteduration"));
            newEntry.set("pretask", task.get("pretask"));
            newEntry.set("logical", task.get("logical"));
            newEntry.set("responsiblepost", task.get("responsiblepost"));
            newEntry.set("associatepost", task.get("associatepost"));
            newEntry.set("transactiontype", task.get("transactiontype"));
            newEntry.set("pid", task.get("pid"));
            taskEntries.add(newEntry);
        }
        return taskEntries;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // 获取搜素框输入值
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();
        // Only the "treesearchap" box is handled, and the text goes with the view and page cache
        // to OrgProjectTreeHelper.search.
        if ("treesearchap".equals(searchKey)) {
            OrgProjectTreeHelper.search(this.getView(), pageCache, searchText);
        }
    }

    protected void showData(Object conditionFilter, boolean isProjectNode) {
        // The isProjectNode flag is not used here; the grid is reloaded for the given template id.
        this.initTreeData(conditionFilter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only clicks from the navigation tree reload the grid; the node id is the template
        // primary key set in initPlanTplNavTree.
        if (PlanTemplateImportListPlugin.KEY_TREEVIEWAP.equals(key)) {
            Object nodeId = evt.getNodeId();
            this.showData(nodeId, true);
        }

    }

}
