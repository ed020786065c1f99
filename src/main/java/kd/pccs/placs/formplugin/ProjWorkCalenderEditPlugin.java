/*
 * Backs a form for editing organization and project work calendars: a lazily loaded tree of
 * administrative organizations and their checked, enabled projects, beside a year view of a work
 * calendar control. Tree node ids are organization keys, or project keys with the suffix "proj",
 * and most handlers split on that suffix to choose between organization and project logic.
 * Clicking a node or the year buttons loads that node's calendar through
 * ProjWorkCalendarLoadService. Marking dates in the control stores them in a calendar-set record
 * with isindividuation 1, apart from the base record with isindividuation 0. Tree nodes and search
 * hits are cached per page id in static maps that initialize reads and pageRelease clears, and
 * permission checks plus confirm and close callbacks gate each change.
 */
package kd.pccs.placs.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.EnableEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.TimeUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsFormPlugin;

/**
 * Registers itself as the listener for the tree, the search box, button clicks and confirm
 * dialogs, so every UI event arrives at a method of this class. Instance fields hold only
 * references to the page-keyed static maps, which initialize rebinds.
 */
public class ProjWorkCalenderEditPlugin extends AbstractPlacsFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, IConfirmCallBack, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(ProjWorkCalenderEditPlugin.class);

    /**
     * Callback id of the confirm dialog that offers to initialize the default calendar;
     * confirmCallBack compares against it with equals.
     */
    private static final String IS_INIT_CALLBACK = "isInitCallBack";

    /**
     * Callback id of the confirm dialog that offers to copy the shown year into the next one;
     * confirmCallBack matches it ignoring case.
     */
    private static final String IS_COPY_LASTYEAR_CALLBACK = "isCopyLastyearCallBack";

    /**
     * Entity holding organization structure rows (org, parent, isleaf) that the tree-building
     * queries read.
     */
    private static final String ENTITY_ORG_StRUCTURE = "bos_org_structure";

    /**
     * Permission item id passed to the permission service for the set-calendar checks on
     * organizations and projects, and for the organization-list check before opening the default
     * calendar.
     */
    private static final String PERMISSIONSET = "0=O4D47MAXJ=";

    /**
     * Permission item id used for the default-calendar checks, both when no default calendar
     * exists on load and in the specific-permission check before editing the default calendar.
     */
    private static final String PERMISSIONSETDEFAULT = "0=O4NDUXIQPR";

    /**
     * Shared formatter for date strings exchanged with the calendar control and used as keys of
     * the mark-date map. SimpleDateFormat keeps mutable parse state, so it must not become static
     * without synchronization.
     */
    private final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");

    /**
     * Node id to TreeNode, filled by changeMapToTreeNode. initialize replaces this with the page's
     * map from PAGE_TREE_NODE_MAP, so nodes built in one request can be found by search and focus
     * in later ones.
     */
    private Map<String, TreeNode> treeNodeMap = new HashMap<>();

    /**
     * Node ids of the current search hits, in the order they are stepped through; restored from
     * PAGE_SEARCH_RESULT in initialize.
     */
    private List<String> searchResult = new ArrayList<String>();

    /**
     * Page id to that page's node map. Entries live until pageRelease removes them.
     */
    private static final Map<String, Map<String, TreeNode>> PAGE_TREE_NODE_MAP = new ConcurrentHashMap<>();

    /**
     * Page id to that page's search hits. search is the only writer.
     */
    private static final Map<String, List<String>> PAGE_SEARCH_RESULT = new ConcurrentHashMap<>();

    /**
     * Page-cache key holding the index of the next search hit to focus, stored as a string.
     */
    private static final String SEARCH_RESULT_LIST_POSITION = "search_result_list_position";

    /**
     * 项目单据id
     *
     * @return
     */
    protected String getProjectFormId() {
        // Entity number of the project form, used by every project query here; subclasses can
        // override it to point at another project entity.
        return "bd_project";
    }

    @Override
    public void initialize() {
        // Must run before any handler touches treeNodeMap. computeIfAbsent stores the new map in
        // the static cache, so nodes added later persist for the page; getOrDefault does not
        // store, so a search list is persisted only when search puts it.
        String pageId = this.getView().getPageId();
        treeNodeMap = PAGE_TREE_NODE_MAP.computeIfAbsent(pageId, k -> new HashMap<>());
        searchResult = PAGE_SEARCH_RESULT.getOrDefault(pageId, new ArrayList<String>());
        TreeView orgtree = (TreeView) this.getControl("orgtree");
        orgtree.addTreeNodeQueryListener(this);
        orgtree.addTreeNodeClickListener(this);

        // All four keys dispatch to click, which tells the year buttons apart by key prefix and
        // treats the calendar control separately.
        this.addClickListeners(new String[] { "setdefoultworkcalendar", "setworkcalendar", "preyear", "nextyear" });

        WorkCalendar workCalendar = this.getView().getControl("workcalendarap");
        // Date selections in the calendar also arrive in click, where the check against dates
        // before today is made.
        workCalendar.addClickListener(this);
        // 允许选择已过去的日期，早于当前日期的选择在点击时校验
        workCalendar.setPassDayLocked(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Search search = this.getView().getControl("treesearchap");
        // Pressing enter in the tree search box calls search below.
        search.addEnterListener(this);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Drops this page's nodes and search hits from the static maps; without this they would
        // stay for the life of the process.
        PAGE_TREE_NODE_MAP.remove(this.getView().getPageId());
        PAGE_SEARCH_RESULT.remove(this.getView().getPageId());
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening is cancelled with a message when no administrative organization exists; the null
        // filter makes the existence check match any row.
        if (!QueryServiceHelper.exists("bos_org", null)) {
            e.setCancelMessage(ResManager.loadKDString("当前无行政组织，请先在基础服务创建行政组织。",
                "ProjWorkCalenderEditPlugin_0", "pccs-placs-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Defaults the year to the current one when the model has no year or only blank text,
        // since later code parses the model year with Integer.parseInt.
        if (getModel().getValue("year") == null || String.valueOf(getModel().getDataEntity().get("year")).trim().length() == 0) {
            this.setCurYear(Calendar.getInstance().get(Calendar.YEAR));
        }

        // The tree is built and its root focused first, because loadWorkCalendar reads the focused
        // node through getFocusOrgId.
        this.initOrgTree();

        // A default calendar exists: the model year's calendar of the focused node is shown.
        if (this.isExistCalendar() == true) {
            int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
            this.loadWorkCalendar(year);
        } else {
            /**
             * 如果没有默认日历数据，则需要判断用户是否具有設置默认日历的权限。
             */
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appId = BizAppServiceHelp.getAppIdByAppNumber(this.getAppId());

            long orgId = RequestContext.get().getOrgId();
            // No default calendar: the user needs both the current organization in the permitted
            // organizations for the default-calendar item and the specific permission; failing
            // either shows a message and closes the form.
            List<Long> permissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId,
                MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"), PERMISSIONSETDEFAULT);

            if (!permissionOrgs.contains(orgId)) {
                this.getView().showMessage(ResManager.loadKDStringExt("没有默认日历数据且无“设置默认日历”修改权限，请联系管理员。",
                    "ProjWorkCalenderEditPlugin_1", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                this.getView().close();
                return;
            }
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, appId,
                MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"), PERMISSIONSETDEFAULT);
            if (!hasPerm) {
                this.getView().showMessage(ResManager.loadKDStringExt("没有默认日历数据且无“设置默认日历”修改权限，请联系管理员。",
                    "ProjWorkCalenderEditPlugin_1", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                this.getView().close();
                return;
            }
            // With both permissions the user is asked to initialize; the answer comes back in
            // confirmCallBack under IS_INIT_CALLBACK.
            getView().showConfirm(ResManager.loadKDString("没有默认日历数据，是否现在开始初始化？",
                "ProjWorkCalenderEditPlugin_2", "pccs-placs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(ProjWorkCalenderEditPlugin.IS_INIT_CALLBACK, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);

        String callBackId = mbce.getCallBackId();
        // The model year is parsed up front for both branches, so it must hold a number whenever a
        // confirm dialog closes.
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
        if (callBackId.equals(ProjWorkCalenderEditPlugin.IS_INIT_CALLBACK)) {// 初始化
            // On Yes, opens the calendar-set form for the default version with empty id and orgId;
            // an empty orgId makes showForm take its branch without the edit-status lookup. Cancel
            // closes the whole form.
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                Map<String, Object> params = new HashMap<>();
                params.put("id", "");
                params.put("orgId", "");
                params.put("year", this.getModel().getValue("year"));
                params.put("version", "default");

                // Any close of a child form ends in closedCallBack, which reloads the current year
                // whatever the action id.
                CloseCallBack closeCallBack = new CloseCallBack(this, "reload");
                this.showForm(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"), params, closeCallBack, ShowType.Modal);
            } else if (mbce.getResult().equals(MessageBoxResult.Cancel)) {
                this.getView().close();
            }
        } else if (ProjWorkCalenderEditPlugin.IS_COPY_LASTYEAR_CALLBACK.equalsIgnoreCase(callBackId)) {
            // The copy dialog was raised while year Y was shown, so Y is copied into Y+1 and the
            // view then switches to Y+1.
            int nextyear = year + 1;
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                this.generateNextYearEntry(nextyear);
                this.setCurYear(nextyear);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // A node click always jumps back to the current year; when the node has no calendar for
        // it, an empty calendar for that year is shown instead.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        this.setCurYear(year);
        if (this.loadWorkCalendar(year) == false) {
            this.loadEmptyWorkCalendar(year);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        List<TreeNode> nodes = new ArrayList<TreeNode>(10);
        Object parentNodeId = nodeEvent.getParentNodeId();
        TreeView tv = (TreeView) nodeEvent.getSource();

        // Placeholder parents named noOrg or outOrg never get children.
        if ("noOrg".equals(parentNodeId) || "outOrg".equals(parentNodeId)) {// 不存在的组织，去除该节点
            return;
        }
        // The node id must parse as a long. Project nodes are built with isleaf "1" and no
        // children list, so organization ids are the ones expected here.
        long nodeId = Long.parseLong(nodeEvent.getNodeId().toString());
        // 查询当前组织的项目
        List<Map<String, String>> prosOfOrg = this.querySubProjectOfOrg(nodeId + "");
        // 查询有权限的项目
        DynamicObject[] permProjectByStatus = getPermProjectByStatus(nodeId, true, this.getView().getEntityId(), "view");
        // Keys of the projects that getPermProjectByStatus returns for this organization; projects
        // outside this list are removed below.
        List<Long> permProjectIds = new ArrayList<>(permProjectByStatus.length);
        for (DynamicObject permProject : permProjectByStatus) {
            permProjectIds.add(Long.valueOf(permProject.getPkValue().toString()));
        }
        // 移除无权限的项目
        Iterator<Map<String, String>> prosOfOrgIter = prosOfOrg.iterator();
        while (prosOfOrgIter.hasNext()) {
            Map<String, String> next = prosOfOrgIter.next();
            // Project map ids are "<key>proj"; splitting on "proj" yields the key, e.g. "1001proj"
            // gives "1001".
            String id = next.get("id").split("proj")[0];
            if (!permProjectIds.contains(Long.valueOf(id))) {
                prosOfOrgIter.remove();
            }
        }
        // Projects are added before subordinate organizations, so they come first among this
        // node's children.
        for (Map<String, String> map : prosOfOrg) {
            // 处理数据
            nodes.add(ProjWorkCalenderEditPlugin.this.changeMapToTreeNode(map));
        }

        // 查询下级组织的节点
        List<Map<String, String>> orgTreeData = this.getOVSubordinateOrgs(nodeId);
        for (Map<String, String> map : orgTreeData) {
            String orgId = map.get("id");
            // 查询是否包含下级组织的项目
            List<Map<String, String>> proj = this.querySubProjectOfOrg(orgId);

            // A subordinate organization without projects is added as is, and its subtree is
            // loaded unless its id is "0".
            if (CollectionUtils.isEmpty(proj)) {
                TreeNode curNode = ProjWorkCalenderEditPlugin.this.changeMapToTreeNode(map);
                nodes.add(curNode);
                if (!"0".equals(orgId.trim())) {
                    this.loadTreeNode(curNode, nodes);
                }
                continue;
            }
            // 画树节点
            DynamicObject[] permProjectSubs = getPermProjectByStatus(Long.valueOf(orgId), false, this.getView().getEntityId(), "view");
            // The list from the parent's projects is cleared and refilled with this organization's
            // permitted project keys.
            permProjectIds.clear();
            for (DynamicObject permProjectSub : permProjectSubs) {
                permProjectIds.add(Long.valueOf(permProjectSub.getPkValue().toString()));
            }

            Iterator<Map<String, String>> proIterSub = proj.iterator();
            while (proIterSub.hasNext()) {
                Map<String, String> next = proIterSub.next();
                String id = next.get("id").split("proj")[0];
                if (!permProjectIds.contains(Long.valueOf(id))) {
                    proIterSub.remove();
                }
            }
            // If any permitted project remains and the structure row marked the organization as a
            // leaf, it is turned into a non-leaf so changeMapToTreeNode gives it a children list.
            // The projects themselves are added by the recursive loadTreeNode call, which queries
            // them again.
            if (!CollectionUtils.isEmpty(proj)) {
                String isleaf = map.get("isleaf");
                if (isleaf.equals("1")) {
                    map.put("isleaf", "0");
                }
            }
            TreeNode curNode = ProjWorkCalenderEditPlugin.this.changeMapToTreeNode(map);
            nodes.add(curNode);
            if (!"0".equals(orgId.trim())) {
                this.loadTreeNode(curNode, nodes);
            }
        }
        // Focus returns to the expanded node when it has a parent; getCurTreeNode finds it in
        // treeNodeMap only if it was built earlier on this page.
        tv.addNodes(nodes);
        if (parentNodeId != null && !"".equals(parentNodeId)) {
            tv.focusNode(this.getCurTreeNode(nodeEvent.getNodeId().toString()));
        }
    }

    /**
     * 根據指定的組織ID，查詢其下一級的所有組織
     *
     * @param orgId 父組織
     * @return 子組織
     */
    protected List<Map<String, String>> getOVSubordinateOrgs(long orgId) {
        // Id 0 yields an empty list without calling the organization service.
        if (orgId == 0) {
            return new ArrayList<Map<String, String>>(0);
        }
        // Subordinate organization ids come from OrgViewServiceHelper for view "01"; each one is
        // then looked up in the structure entity for its leaf flag and parent.
        List<Long> orgs = OrgViewServiceHelper.getOVSubordinateOrgs("01", orgId);
        List<Map<String, String>> subOrgs = new ArrayList<Map<String, String>>(orgs.size());
        for (Long org : orgs) {
            if (org == 0) {
                continue;
            }
            // One query per subordinate organization, so the cost grows with the number of
            // subordinates.
            DynamicObject orgStruct = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_StRUCTURE, "isleaf,org,parent", new QFilter[] {
                new QFilter("org", "=", org) });
            if (orgStruct != null) {
                Map<String, String> map = new HashMap<String, String>(1);
                DynamicObject orgDO = orgStruct.getDynamicObject("org");
                DynamicObject parentOrg = orgStruct.getDynamicObject("parent");
                // An organization is kept only when both its org and parent references load and
                // the parent key is not "0"; the returned maps carry id, name, parentid and the
                // structure row's isleaf text.
                if (orgDO != null && parentOrg != null) {
                    if (!"0".equals(parentOrg.getPkValue().toString())) {
                        map.put("id", orgDO.getPkValue().toString());
                        map.put("name", orgDO.getString("name"));
                        map.put("parentid", parentOrg.getPkValue().toString());
                        map.put("isleaf", orgStruct.getString("isleaf"));
                        subOrgs.add(map);
                    }
                }
            }
        }
        return subOrgs;
    }

    /**
     * 加載下级节点。
     *
     * @param node 当前节点
     * @param nodes 下级节点
     */
    public void loadTreeNode(TreeNode node, List<TreeNode> nodes) {
        // Same filtering as queryTreeNodeChildren, but it appends to the caller's list and calls
        // itself for each subordinate organization, so recursion depth equals the depth of the
        // organization hierarchy. Changes to one of the two methods need to be made in both.
        Object parentNodeId = node.getParentid();
        if ("noOrg".equals(parentNodeId) || "outOrg".equals(parentNodeId)) {// 不存在的组织，去除该节点
            return;
        }
        // node.getId() is an organization key here; project nodes are never passed in, since both
        // callers pass only organization maps.
        long nodeId = Long.parseLong(node.getId());
        // 查询当前组织的项目
        List<Map<String, String>> prosOfOrg = this.querySubProjectOfOrg(nodeId + "");
        // 查询有权限的项目
        DynamicObject[] permProjectByStatus = getPermProjectByStatus(nodeId, true, this.getView().getEntityId(), "view");
        List<Long> permProjectIds = new ArrayList<>(permProjectByStatus.length);
        for (DynamicObject permProject : permProjectByStatus) {
            permProjectIds.add(Long.valueOf(permProject.getPkValue().toString()));
        }
        // 移除无权限的项目
        Iterator<Map<String, String>> prosOfOrgIter = prosOfOrg.iterator();
        while (prosOfOrgIter.hasNext()) {
            Map<String, String> next = prosOfOrgIter.next();
            String id = next.get("id").split("proj")[0];
            if (!permProjectIds.contains(Long.valueOf(id))) {
                prosOfOrgIter.remove();
            }
        }
        for (Map<String, String> map : prosOfOrg) {
            // 处理数据
            nodes.add(ProjWorkCalenderEditPlugin.this.changeMapToTreeNode(map));
        }

        // 查询下级组织的节点
        List<Map<String, String>> orgTreeData = this.getOVSubordinateOrgs(nodeId);

        for (Map<String, String> map : orgTreeData) {
            String orgId = map.get("id");
            // 查询是否包含下级组织的项目
            List<Map<String, String>> proj = this.querySubProjectOfOrg(orgId);
            // Subordinate organization with no projects: added and recursed into, except for id
            // "0".
            if (CollectionUtils.isEmpty(proj)) {
                TreeNode curNode = ProjWorkCalenderEditPlugin.this.changeMapToTreeNode(map);
                nodes.add(curNode);
                if (!"0".equals(orgId.trim())) {
                    this.loadTreeNode(curNode, nodes);
                }
                continue;
            }
            DynamicObject[] permProjectSubs = getPermProjectByStatus(Long.valueOf(orgId), false, this.getView().getEntityId(), "view");
            permProjectIds.clear();
            for (DynamicObject permProjectSub : permProjectSubs) {
                permProjectIds.add(Long.valueOf(permProjectSub.getPkValue().toString()));
            }

            Iterator<Map<String, String>> proIterSub = proj.iterator();
            while (proIterSub.hasNext()) {
                Map<String, String> next = proIterSub.next();
                String id = next.get("id").split("proj")[0];
                if (!permProjectIds.contains(Long.valueOf(id))) {
                    proIterSub.remove();
                }
            }
            // As in queryTreeNodeChildren, a leaf organization that still has permitted projects
            // is made expandable before its node is built.
            if (!CollectionUtils.isEmpty(proj)) {
                String isleaf = map.get("isleaf");
                if (isleaf.equals("1")) {
                    map.put("isleaf", "0");
                }
            }
            TreeNode curNode = ProjWorkCalenderEditPlugin.this.changeMapToTreeNode(map);
            nodes.add(curNode);
            if (!"0".equals(orgId.trim())) {
                this.loadTreeNode(curNode, nodes);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();
        // Null or empty text does nothing and keeps the stored position.
        if (null == searchText || searchText.length() == 0) {
            return;
        }

        if ("treesearchap".equals(searchKey)) {
            IFormView view = this.getView();
            TreeView treeView = (TreeView) view.getControl("orgtree");

            // 判断是否为新查询内容
            String oldSearchText = pageCache.get("old_tree_search_text_key");
            String searchPos = null;
            if (oldSearchText != null && oldSearchText.equals(searchText)) {
                searchPos = pageCache.get(SEARCH_RESULT_LIST_POSITION);
            } else {
                pageCache.put("old_tree_search_text_key", searchText);
                // A new hit list is stored under the page id, so later requests of this page get
                // it back through initialize.
                searchResult = getProjectAndOrgByKey(searchText);
                PAGE_SEARCH_RESULT.put(this.getView().getPageId(), searchResult);
                searchPos = "0";
                pageCache.put(SEARCH_RESULT_LIST_POSITION, searchPos);
            }

            // An empty hit list shows a tip and leaves the tree as it is.
            if (searchResult == null || searchResult.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。",
                    "ProjWorkCalenderEditPlugin_22", "pccs-placs-formplugin", new Object[0]));
                return;
            }

            // 确保searchpos没有越界
            if (Integer.parseInt(searchPos) < searchResult.size()) {
                String resPk = searchResult.get(Integer.parseInt(searchPos));
                // Hits are node ids and getProjectAndOrgByKey keeps only ids already in
                // treeNodeMap, so only nodes loaded into the tree can be found.
                TreeNode node = treeNodeMap.get(resPk);
                if (node != null) {
                    treeView.showNode(node.getId());
                    treeView.focusNode(node);
                    // Expands every loaded ancestor so the focused node is visible.
                    this.expandParentNode(node, treeView);
                }
            }

            Integer res_index = Integer.parseInt(searchPos);
            // The position wraps: with 3 hits the stored index goes 0 to 1, 1 to 2, then 2 back to
            // 0.
            if (res_index + 1 >= searchResult.size()) {
                pageCache.put(SEARCH_RESULT_LIST_POSITION, "0");
            } else {
                pageCache.put(SEARCH_RESULT_LIST_POSITION, res_index + 1 + "");
            }
        }
    }

    /**
     * Walks up through parent ids in treeNodeMap, expanding each parent found. The root's parentid
     * is "", which has no entry, so the recursion stops there.
     */
    protected void expandParentNode(TreeNode node, TreeView treeView) {
        TreeNode parentNode = treeNodeMap.get(node.getParentid());
        if (parentNode != null) {
            treeView.expand(parentNode.getId());
            this.expandParentNode(parentNode, treeView);
        }
    }

    protected List<String> getProjectAndOrgByKey(String searchText) {
        // Organization query: name contains the text, status checked, enabled, and id within the
        // subordinates that OrgServiceHelper returns for the current organization.
        List<QFilter> qFilters = new ArrayList<QFilter>(4);
        // 模糊搜索组织
        QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
        qFilters.add(nameFilter);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        qFilters.add(enableFilter);

        Long curUserOrg = RequestContext.get().getOrgId();
        List<Long> subOrgs = OrgServiceHelper.getAllSubordinateOrgs(curUserOrg, true);
        QFilter orgFilter = new QFilter(this.getProjectorg(), "in", subOrgs);
        QFilter subOrgFilter = new QFilter("id", "in", subOrgs);
        qFilters.add(subOrgFilter);
        // Loads the matching organizations with no selected fields; only their keys are used
        // below.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "", qFilters.toArray(new QFilter[qFilters.size()]));
        // The same filter list is reused for projects: the id filter is swapped for a filter on
        // the project's organization field, so projects of those organizations are matched by
        // name, status and enable.
        qFilters.remove(subOrgFilter);
        qFilters.add(orgFilter);
        // Subclasses can add project filters through handleSearchQFilter before the project query
        // runs.
        qFilters = this.handleSearchQFilter(qFilters);
        DynamicObject[] projects = BusinessDataServiceHelper.load(this.getProjectFormId(), "", qFilters.toArray(new QFilter[qFilters.size()]));
        List<String> projectAndOrg = new ArrayList<>(projects.length + orgs.length);
        // Project keys get the "proj" suffix to match tree node ids, and they come before
        // organization keys in the hit order.
        List<String> projectPks = Arrays.stream(projects).map(DataEntityBase::getPkValue).map(pk -> pk.toString() + "proj").collect(Collectors.toList());
        List<String> orgPks = Arrays.stream(orgs).map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
        projectAndOrg.addAll(projectPks);
        projectAndOrg.addAll(orgPks);

        // Keeps only ids of nodes already built in the tree; collect on an ordered parallel stream
        // keeps the list order.
        projectAndOrg = projectAndOrg.parallelStream().filter(obj -> treeNodeMap.containsKey(obj)).collect(Collectors.toList());
        return projectAndOrg;
    }

    /**
     * 子类根据需求增加qFilter
     *
     * @param qFilters
     * @return
     */
    protected List<QFilter> handleSearchQFilter(List<QFilter> qFilters) {
        // Hook for subclasses; gets the project filter list (name, status, enable, organization
        // field) and by default returns it unchanged.
        return qFilters;
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        TreeView orgtree = (TreeView) this.getControl("orgtree");
        Map<String, Object> node = orgtree.getTreeState().getFocusNode();

        // 未选择业务组织，直接返回。
        if (node == null || node.isEmpty()) {
            return;
        }

        // The focused id is "<key>" for an organization or "<key>proj" for a project; fourceNodeId
        // is the numeric key in both cases.
        String fourceOrgId = node.get("id").toString();
        Object parentid = node.get("parentid");
        String fourceNode = fourceOrgId.split("proj")[0];
        long fourceNodeId = Long.parseLong(fourceNode);

        String orgId = String.valueOf(this.getModel().getValue("dataorg"));
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));

        // Buttons are matched by lower-cased key prefix. A true result means a message was shown
        // and handling stops; otherwise the code below runs but acts only when the calendar
        // control was clicked.
        if (ctl.getKey().toLowerCase().startsWith("preyear")) {// 上一年
            if (this.preYearClick(year)) {
                return;
            }
        } else if (ctl.getKey().toLowerCase().startsWith("nextyear")) {// 下一年
            if (this.nextYearClick(fourceOrgId, parentid, fourceNodeId, orgId, year)) {
                return;
            }
        }

        WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
        if (workCalendar.equals(ctl)) {
            // Midnight today; any selected date before it is rejected with a message. A date that
            // cannot be parsed is logged and skipped.
            Calendar curDatefor = Calendar.getInstance();
            curDatefor.set(curDatefor.get(Calendar.YEAR), curDatefor.get(Calendar.MONTH),
                curDatefor.get(Calendar.DATE), 0, 0, 0);
            curDatefor.set(Calendar.MILLISECOND, 0);
            Date time = curDatefor.getTime();
            // 设置工作日历的时候，不允许选择当前日期前面的日期。
            List<String> dateList = workCalendar.getDateList();
            for (String date : dateList) {
                try {
                    Date parse = SDF.parse(date);
                    if (parse.before(time)) {
                        this.getView().showMessage(ResManager.loadKDStringExt("无法设置早于当前日期的日期。",
                            "ProjWorkCalenderEditPlugin_23", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                        return;
                    }
                } catch (ParseException e) {
                    ProjWorkCalenderEditPlugin.logger.error(e);
                }
            }

            String dateFromCurr = year + "-01-01";
            String dateToCurr = year + "-12-31";
            // queryCalendarFlag is true when the node has no calendar for the year. Permission is
            // checked before that flag is acted on, so a user without rights sees the permission
            // message first.
            boolean flag = ProjWorkCalendarLoadService.queryCalendarFlag(fourceOrgId, dateFromCurr, dateToCurr, this.getAppId());
            if (!this.isHasPermOfCalendarOper(fourceOrgId, parentid, fourceNodeId)) {
                return;
            }

            if (flag == true) {
                this.getView().showMessage(ResManager.loadKDStringExt("请先给组织或者项目设置日历。",
                    "ProjWorkCalenderEditPlugin_18", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                return;
            }
            boolean taskflag = false;
            // Task check: a project node asks the load service about its tasks, an organization
            // node counts the task ids TaskUtil finds for it.
            if (fourceOrgId.contains("proj")) {
                taskflag = ProjWorkCalendarLoadService.queryProjectTask(this.getAppId(), fourceOrgId);
            } else {
                Set<Object> taskIdSetByOrgId = TaskUtil.getTaskIdSetByOrgId(fourceOrgId, this.getAppId());
                if (taskIdSetByOrgId != null && taskIdSetByOrgId.size() > 0) { // 有任务时
                    taskflag = true;
                }
            }

            // With tasks, the change-tips form opens with the selected dates and type; its return
            // data, including a priority, is handled in closedCallBack under closesetcalendartip.
            // Without tasks the dates are marked at once.
            if (taskflag) {
                Map<String, Object> params = new HashMap<String, Object>();
                CloseCallBack closeCallBack = new CloseCallBack(this, "closesetcalendartip");// 在这个关闭弹窗的监听事件中拿到设置优先级的值
                // showForm,打开弹窗
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "changecalendartips"));
                param.setCloseCallBack(closeCallBack);
                params.put("dateList", workCalendar.getDateList());
                params.put("dateType", workCalendar.getDateType());
                param.setCustomParams(params);
                this.getView().showForm(param);
            } else {
                this.markWorkCalendar(workCalendar, this.getFocusOrgId());
            }
        }
    }

    /**
     * Moves to year+1. The flag decides which loader is used: loadWorkCalendar when the node has
     * no calendar for the shown year, loadWorkCalendarForCurrOrg when it has one. Returns true
     * only when the permission check fails.
     */
    protected boolean nextYearClick(String fourceOrgId, Object parentid, long fourceNodeId, String orgId, int year) {
        int nextyear = year + 1;

        String dateFromCurr = year + "-01-01";
        String dateToCurr = year + "-12-31";
        Object curId = this.getModel().getValue("id");
        // 当前年份工作日历是否已设置？
        boolean flag = ProjWorkCalendarLoadService.queryCalendarFlag(fourceOrgId, dateFromCurr, dateToCurr, this.getAppId());
        // The flag reads false when the year is set and true when it is not.
        if (flag == true) { // false:已设置；true:未设置
            if (this.loadWorkCalendar(nextyear) == false) {
                // A blank id means there is no calendar record to copy from, so only the shown
                // year number moves forward.
                if (StringUtils.isBlank(curId)) {
                    this.setCurYear(nextyear);
                    return false;
                }
                if (!this.isHasPermOfCalendarOper(fourceOrgId, parentid, fourceNodeId)) {
                    return true;
                }
                // 弹出是否复制上一工作日历？
                this.getModel().setValue("id", curId);
                this.getModel().setValue("dataorg", orgId);
                String msg = ResManager.loadKDString("%s年工作日历不存在，是否复制上一年工作日历？",
                    "ProjWorkCalenderEditPlugin_5", "pccs-placs-formplugin", new Object[0]);
                // The message is formatted with the year to be created; Yes leads to
                // generateNextYearEntry via confirmCallBack.
                this.getView().showConfirm(String.format(msg, nextyear), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(ProjWorkCalenderEditPlugin.IS_COPY_LASTYEAR_CALLBACK, this));
            } else {
                this.setCurYear(nextyear);
            }
        } else {
            if (this.loadWorkCalendarForCurrOrg(nextyear) == false) {
                if (StringUtils.isBlank(curId)) {
                    this.setCurYear(nextyear);
                    return false;
                }
                if (!this.isHasPermOfCalendarOper(fourceOrgId, parentid, fourceNodeId)) {
                    return true;
                }

                // 弹出是否复制上一工作日历？
                this.getModel().setValue("id", curId);
                this.getModel().setValue("dataorg", orgId);
                this.getView().showConfirm(
                    String.format(ResManager.loadKDString("%s年工作日历不存在，是否复制上一年工作日历？",
                        "ProjWorkCalenderEditPlugin_5", "pccs-placs-formplugin", new Object[0]), nextyear),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(ProjWorkCalenderEditPlugin.IS_COPY_LASTYEAR_CALLBACK, this));
            } else {
                this.setCurYear(nextyear);
            }
        }
        return false;
    }

    /**
     * Moves to year-1 if that year has a calendar. If not, moving back is allowed only from years
     * after the current one: with the current year C, going from C+2 to an unset C+1 shows an
     * empty C+1, while going back from C stops with a tip. Returns true when stopped.
     */
    protected boolean preYearClick(int year) {
        int lastyear = year - 1;
        // 只能查看已经初始化的年份。
        Object curId = this.getModel().getValue("id");
        if (this.loadWorkCalendar(lastyear) == true) {
            this.setCurYear(lastyear);
        } else {
            // Calendar.get(1) reads Calendar.YEAR.
            int curYear = Calendar.getInstance().get(1);
            if (year <= curYear) {
                // The failed load cleared id; it is restored because the view keeps showing the
                // previous year.
                this.getModel().setValue("id", curId);
                String msg = ResManager.loadKDString("未设置%s年的工作日历。", "ProjWorkCalenderEditPlugin_24",
                    "pccs-placs-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(msg, year - 1));
                return true;
            }
            this.loadEmptyWorkCalendar(lastyear);
        }
        return false;
    }

    /**
     * Organization node: the key must be among the organizations permitted for the set-calendar
     * item under org view "15", and the user must hold that item. Project node: the project key
     * must be in projectPermission of its parent organization. Any failure shows a message and
     * returns false.
     */
    protected boolean isHasPermOfCalendarOper(String fourceOrgId, Object parentid, long fourceNodeId) {
        // 判断用户是否有组织日历修改权限
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = BizAppServiceHelp.getAppIdByAppNumber(this.getAppId());

        if (!fourceOrgId.contains("proj")) {

            List<Long> permOrgList = ProjWorkCalenderEditPlugin.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(), appId,
                MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"), PERMISSIONSET);
            if (!permOrgList.contains(fourceNodeId)) {
                this.getView().showMessage(ResManager.loadKDStringExt("无“设置日历”修改权限，请联系管理员。",
                    "ProjWorkCalenderEditPlugin_8", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                return false;
            }
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, appId,
                MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"), PERMISSIONSET);
            if (!hasPerm) {
                this.getView().showMessage(ResManager.loadKDStringExt("无“设置日历”修改权限，请联系管理员。",
                    "ProjWorkCalenderEditPlugin_8", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                return false;
            }
        } else if (fourceOrgId.contains("proj")) {
            // 判断有无项目日历修改权限
            List<Long> permProjectIds = this.projectPermission(parentid);
            String proj = fourceOrgId.split("proj")[0];
            if (!permProjectIds.contains(Long.valueOf(proj))) {
                this.getView().showMessage(ResManager.loadKDStringExt("无“设置日历”修改权限，请联系管理员。",
                    "ProjWorkCalenderEditPlugin_8", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Long userId = Long.valueOf(RequestContext.get().getUserId());

        TreeView orgtree = (TreeView) this.getControl("orgtree");
        Map<String, Object> node = orgtree.getTreeState().getFocusNode();

        // 未选择业务组织，直接返回。
        if (node == null || node.isEmpty()) {
            return;
        }

        // For a project node the id carries the "proj" suffix and the key differs from the
        // business organization held in dataorg.
        String fourceOrgId = node.get("id").toString(); // 节点id和业务组织id不一致。
        Object parentid = node.get("parentid");
        String fourceNode = fourceOrgId.split("proj")[0];
        long fourceNodeId = Long.parseLong(fourceNode);

        String orgId = String.valueOf(this.getModel().getValue("dataorg"));
        String appId = BizAppServiceHelp.getAppIdByAppNumber(this.getAppId());

        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();

        if (StringUtils.equals("setworkcalendar", key)) {
            this.beforeSetCalender(node, fourceOrgId, parentid, fourceNodeId, orgId);
        } else if (StringUtils.equals("setdefoultworkcalendar", key)) {
            this.beforeSetDefoulCalender(userId, fourceNodeId, appId);
        }
    }

    /**
     * Default calendar: the organization list check uses the set-calendar item while the specific
     * check uses the default item. With no default record the initialize prompt is shown;
     * otherwise the default-calendar form opens modally with that record's id.
     */
    protected void beforeSetDefoulCalender(Long userId, long fourceNodeId, String appId) {
        List<Long> permOrgList = ProjWorkCalenderEditPlugin.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(), appId,
            MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"), PERMISSIONSET);
        if (!permOrgList.contains(fourceNodeId)) {
            this.getView().showMessage(ResManager.loadKDStringExt("无“设置默认日历”修改权限，请联系管理员。",
                "ProjWorkCalenderEditPlugin_9", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
            return;
        }
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, appId,
            MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"), PERMISSIONSETDEFAULT);
        if (!hasPerm) {
            this.getView().showMessage(ResManager.loadKDStringExt("无“设置默认日历”修改权限，请联系管理员。",
                "ProjWorkCalenderEditPlugin_9", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
            return;
        }

        QFilter versionFilter = new QFilter("version", "=", "default"); // 版本
        QFilter[] qFilters = { versionFilter };
        DynamicObject dynamicObject = BusinessDataServiceHelper
            .loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"), "id", qFilters);
        Map<String, Object> params = new HashMap<>();
        if (dynamicObject == null) {
            this.getView().showConfirm(ResManager.loadKDString("没有默认日历数据，是否现在开始初始化？",
                "ProjWorkCalenderEditPlugin_2", "pccs-placs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(ProjWorkCalenderEditPlugin.IS_INIT_CALLBACK, this));
            return;
        }

        String id = dynamicObject.get("id").toString();
        params.put("id", id);

        // On close, closedCallBack sees "closesetcalendar", which only triggers the common reload
        // of the current year.
        CloseCallBack closeCallBack = new CloseCallBack(this, "closesetcalendar");
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "defaultcalendar"));
        param.setCloseCallBack(closeCallBack);
        param.setCustomParams(params);
        this.getView().showForm(param);
    }

    /**
     * After the permission check, finds the calendar-set id to edit and opens the calendar-set
     * form for the focused node and model year; on close, closedCallBack reloads the view.
     */
    protected void beforeSetCalender(Map<String, Object> node, String fourceOrgId, Object parentid, long fourceNodeId, String orgId) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (this.isHasPermOfCalendarOper(fourceOrgId, parentid, fourceNodeId) != true) {
            return;
        }

        String id = String.valueOf(this.getModel().getValue("id"));
        // When the model has no id, the base record (isindividuation 0) of dataorg is looked up
        // and its id and organization are put into the model.
        if (StringUtils.isBlank(id)) {
            ORM orm = ORM.create();
            QFilter[] qf = new QFilter[2];
            if (StringUtils.isNotBlank(orgId)) {
                qf[0] = new QFilter("org", "=", Long.valueOf(orgId));
            }
            qf[1] = new QFilter("isindividuation", "=", "0");
            DynamicObject col = orm.queryOne(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"), qf);
            if (col != null) {
                id = col.getString("id");
                this.getModel().setValue("id", id);
                this.getModel().setValue("dataorg", orgId);
            }
        }
        params.put("id", id);
        // The tree node id is passed for both organizations and projects, suffix included;
        // showForm uses it to decide between edit and new.
        params.put("orgId", fourceOrgId); // 树节点id，组织或项目都用这个id。
        params.put("year", this.getModel().getValue("year"));
        params.put("parentid", node.get("parentid").toString());

        // 监听子表单关闭事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "reload");

        this.showForm(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"), params, closeCallBack, ShowType.Modal);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if ("closesetcalendartip".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            String orgId = "";
            // Business key of the focused node, without the "proj" suffix for projects, used for
            // the duration recalculation.
            if (this.getFocusOrgId().contains("proj")) {
                orgId = this.getFocusOrgId().split("proj")[0];
            } else {
                orgId = this.getFocusOrgId();
            }
            WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
            ArrayList<String> arrayList = new ArrayList<>();
            // Return data is split as priority, then a bracketed quoted date list, then the date
            // type: for P["D1","D2"]T the priority is P, the dates D1 and D2, and the type T.
            String priority = closedCallBackEvent.getReturnData().toString().split("\\[\"")[0];
            String aftersplit = closedCallBackEvent.getReturnData().toString().split("\\[\"")[1];
            String date = aftersplit.split("\"\\]")[0];
            String all = date.replaceAll("\",\"", ",");
            String[] splitdate = all.split(",");
            for (String splitDateItem : splitdate) {
                arrayList.add(splitDateItem);
            }
            String dateType = aftersplit.split("\"\\]")[1];
            // The dates and type are written back into the control because markWorkCalendar reads
            // them from there.
            workCalendar.setDateList(arrayList);
            workCalendar.setDateType(dateType);
            // 调用日历标注
            this.markWorkCalendar(workCalendar, this.getFocusOrgId());
            // 调用任务工期重新计算
            if (this.getFocusOrgId().contains("proj")) { // 项目时
                TaskUtil.updateTimeWhenCalChange(orgId, Integer.parseInt(priority), this.getAppId());
            } else { // 组织时
                TaskUtil.updateTimeWhenOrgCalChange(orgId, Integer.parseInt(priority), this.getAppId());
            }
        }

        // The final reload also handles a cancelled initialization: with no default calendar the
        // whole form closes.
        if (this.isExistCalendar()) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            this.setCurYear(year);
            if (this.loadWorkCalendar(year) == false) {
                this.loadEmptyWorkCalendar(year);
            }
        } else {
            this.getView().close();
        }
    }

    /**
     * Keeps the model year and the year label in step; other methods read the year back from the
     * model.
     */
    protected void setCurYear(int year) {
        this.getModel().setValue("year", year);
        Label label = (Label) this.getControl("yearshow");
        label.setText(String.valueOf(year));
    }

    /**
     * Starts the tree with only the current organization's structure row as root; its children are
     * loaded lazily by queryTreeNodeChildren. With no row, no tree is built and nothing is
     * focused.
     */
    protected void initOrgTree() {
        TreeView orgtree = (TreeView) this.getControl("orgtree");
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        long orgId = RequestContext.get().getOrgId();
        List<Map<String, String>> orgTreeData = new ArrayList<Map<String, String>>();
        this.currUserOrg(orgTreeData, orgId);

        if (orgTreeData.size() == 0) {
            return;
        }
        TreeNode root = this.changeMapToTreeNode(orgTreeData.get(0));
        // Fallback root titled with the loaded "all" text, shown collapsed, used when the first
        // map is empty.
        if (root == null) {
            root = new TreeNode();
            root.setText(ResManager.loadKDString("全部", "ProjWorkCalenderEditPlugin_10", "pccs-placs-formplugin", new Object[0]));
            root.setParentid("");
            root.setIsOpened(false);
            nodes.add(root);
        } else {
            // An empty parentid ends the parent walk in expandParentNode, and the empty children
            // list makes the root expandable.
            root.setParentid("");
            root.setChildren(new ArrayList<TreeNode>());
            root.setIsOpened(true);
            nodes.add(root);
        }

        orgtree.addNodes(nodes);
        // Focusing the root is required because the calendar loaders read the focused node.
        orgtree.focusNode(root);
    }

    /**
     * Empty map gives null. A missing or "0" isleaf gives the node a children list so it can
     * expand, project ids are colored blue, and every node is registered in treeNodeMap, with a
     * later node of the same id replacing the earlier one.
     */
    protected TreeNode changeMapToTreeNode(Map<String, String> map) {
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        String isleaf = map.get("isleaf");
        if (isleaf == null) {
            isleaf = "0";
        }
        if ("0".equals(isleaf)) {
            node.setChildren(new ArrayList<TreeNode>());
        }
        String nodeid = map.get("id");
        if (nodeid.contains("proj")) { // 项目的颜色
            node.setColor("blue");
        }
        treeNodeMap.put(map.get("id"), node);
        return node;
    }

    protected TreeNode getCurTreeNode(String nodeId) {
        return treeNodeMap.get(nodeId);
    }

    /**
     * 判断是否存在日历
     *
     * @return
     */
    protected boolean isExistCalendar() {
        // True when a base calendar-set record (isindividuation 0) of the default version exists;
        // decides between loading, initializing and closing.
        QFilter[] qf = new QFilter[2];
        qf[0] = new QFilter("isindividuation", "=", "0");
        qf[1] = new QFilter("version", "=", "default");
        return QueryServiceHelper.exists(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"), qf);
    }

    /**
     * Loads the focused node's calendar for the year into the model and the control. The load
     * service is expected to put "dataorg" and "id" into orgMap, which are read back below.
     * Returns false when there are no work days.
     */
    protected boolean loadWorkCalendar(int year) {
        boolean isLoaded = false;
        String orgId = this.getFocusOrgId();
        Map<String, String> orgMap = new HashMap<String, String>();
        orgMap.put("org", orgId);
        List<Map<String, String>> workDataList = ProjWorkCalendarLoadService.loadWorkCalendar(orgMap, year, this.getAppId());

        // dataorg keeps only the key part, so a project node stores its numeric key.
        this.getModel().setValue("dataorg", orgMap.get("dataorg").split("proj")[0]);
        if (workDataList != null && workDataList.size() > 0) {
            isLoaded = true;
            this.getModel().setValue("id", orgMap.get("id"));
            // The validity range is taken from the first and last work day, so the list is
            // expected in date order; markDateValidate checks marks against this range.
            this.getModel().setValue("startvaliddate", workDataList.get(0).get("workDate"));
            this.getModel().setValue("endvaliddate", workDataList.get(workDataList.size() - 1).get("workDate"));

            WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
            workCalendar.setYear(year);
            workCalendar.setWorkDataList(workDataList); // 组织或项目的日历
            workCalendar.setData();
        } else {
            // An empty id marks no calendar for this year; the year handlers restore the earlier
            // id where needed.
            this.getModel().setValue("id", "");
        }
        return isLoaded;
    }

    /**
     * Same as loadWorkCalendar but uses the service's loadForCurrCalender, writes the model org
     * field from orgMap's "org", and clears id to null on a miss.
     */
    protected boolean loadWorkCalendarForCurrOrg(int year) {
        boolean isLoaded = false;
        String orgId = this.getFocusOrgId();
        Map<String, String> orgMap = new HashMap<String, String>();
        orgMap.put("org", orgId);
        List<Map<String, String>> workDataList = ProjWorkCalendarLoadService.loadForCurrCalender(orgMap, year, this.getAppId());

        this.getModel().setValue("org", orgMap.get("org").split("proj")[0]); // 组织或项目的id
        if (workDataList != null && workDataList.size() > 0) {
            isLoaded = true;
            this.getModel().setValue("id", orgMap.get("id"));
            this.getModel().setValue("startvaliddate", workDataList.get(0).get("workDate"));
            this.getModel().setValue("endvaliddate", workDataList.get(workDataList.size() - 1).get("workDate"));

            WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
            workCalendar.setYear(year);
            workCalendar.setWorkDataList(workDataList); // 组织或项目的日历
            workCalendar.setData();
        } else {
            this.getModel().setValue("id", null);
        }
        return isLoaded;
    }

    /**
     * Returns the focused node id, suffix included, and as a side effect sets the model project
     * key or org id. With no focus it shows a tip and returns "", which callers pass on unchanged.
     */
    protected String getFocusOrgId() {
        TreeView orgtree = (TreeView) this.getControl("orgtree");
        Map<String, Object> map = orgtree.getTreeState().getFocusNode();
        if (map != null && !map.isEmpty()) {
            String orgId = (String) map.get("id");
            if (orgId.contains("proj")) {
                this.getModel().setValue("project", orgId.split("proj")[0]);
            } else {
                this.getModel().setValue("org", orgId);
            }
            return orgId;
        }
        // 没找到直接提示返回。
        this.getView()
            .showTipNotification(ResManager.loadKDString("找不到当前业务组织，请切换组织重新进来。",
            "ProjWorkCalenderEditPlugin_16", "pccs-placs-formplugin", new Object[0]));
        return "";
    }

    /**
     * Opens a child form. params must hold non-null "orgId" and "year"; with a non-empty orgId
     * whose year already has a calendar, the form opens in edit status on the model id.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        String orgId = params.get("orgId").toString();
        String year = params.get("year").toString();
        String dateFrom = year + "-01-01", dateTo = year + "-12-31";

        // 该年已设置日历时，以修改状态打开。
        if (StringUtils.isNotEmpty(orgId)) {
            boolean flag = ProjWorkCalendarLoadService.queryCalendarFlag(orgId, dateFrom, dateTo, this.getAppId());
            // A false flag means the calendar for the year is already set, so the existing record
            // is edited.
            if (flag == false) {
                param.setBillStatus(BillOperationStatus.EDIT); // 修改状态
                if (this.getModel().getValue("id") != null && String.valueOf(this.getModel().getValue("id")).trim().length() != 0) {
                    param.setPkId(this.getModel().getValue("id"));
                }
            }
            param.setCustomParams(params);
            if (closeCallBack != null) {
                param.setCloseCallBack(closeCallBack);
            }
            this.getView().showForm(param);
        } else {
            // Empty orgId, as in the initialize path: only the custom params are set before
            // showing.
            param.setCustomParams(params);
            this.getView().showForm(param);
        }
    }

    /**
     * 复制上一年的工作日历。
     *
     * @param nextyear 下一年的年份
     */
    protected void generateNextYearEntry(int nextyear) {
        // Extends the current calendar record to the end of nextyear. The record for nextyear-1
        // must exist for the focused node, and the model id must be non-null, since it is
        // converted with toString.
        int nextyear1 = nextyear - 1;
        String id = this.getModel().getValue("id").toString(); // 当前工作日历id
        TreeView treeView = (TreeView) this.getControl("orgtree");
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        String orgId = node.get("id").toString();

        String dateFrom = nextyear1 + "-01-01";
        String dateTo = nextyear1 + "-12-31";
        boolean flag = ProjWorkCalendarLoadService.queryCalendarFlag(orgId, dateFrom, dateTo, this.getAppId());
        if (flag) {
            String msg = ResManager.loadKDStringExt("请先给当前组织或者项目设置日历（年份：%s）再复制下一年日历。",
                "ProjWorkCalenderEditPlugin_11", "pccs-placs-formplugin", new Object[0]);
            this.getView().showErrorNotification(String.format(msg, nextyear1));
            return;
        }

        MainEntityType type = EntityMetadataCache.getDataEntityType(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"));
        // The record is loaded by the model id with full entity metadata so its date entries can
        // be extended and saved.
        DynamicObject[] curWorkCalendarArr = BusinessDataServiceHelper.load(new Object[] { id }, type);
        if (curWorkCalendarArr == null || curWorkCalendarArr.length == 0) {
            String msg = ResManager.loadKDStringExt("请先给当前组织或者项目设置日历（年份：%s）再复制下一年日历。",
                "ProjWorkCalenderEditPlugin_11", "pccs-placs-formplugin", new Object[0]);
            this.getView().showErrorNotification(String.format(msg, nextyear1));
            return;
        }
        DynamicObject curWorkCalendar = curWorkCalendarArr[0];
        // Expiry is moved to December of the new year.
        curWorkCalendar.set("expiringyearto", nextyear);
        int month = 12;
        curWorkCalendar.set("expiringmonthto", month); // 失效月份
        DynamicObjectCollection dateentry = curWorkCalendar.getDynamicObjectCollection("dateentry");
        if (dateentry != null && dateentry.size() > 0) {
            int seq = dateentry.size();
            DynamicObject lastObj = dateentry.get(seq - 1);
            Date lastWorkDate = lastObj.getDate("workdate");

            // Copying starts the day after the last stored work date.
            Calendar smallDate = Calendar.getInstance();
            smallDate.setTime(lastWorkDate);
            smallDate.add(Calendar.DATE, 1);

            Calendar bigDate = Calendar.getInstance();
            // Day 1 is set first so getActualMaximum measures December of nextyear, giving 31,
            // then the date is moved to that day at midnight.
            bigDate.set(nextyear, month - 1, 1, 0, 0, 0);
            bigDate.set(nextyear, month - 1, bigDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);

            int days = TimeUtils.daysBetween(smallDate, bigDate);
            // New rows are numbered from the entry count plus one.
            this.genCurWorkCalendarEntity(curWorkCalendar, dateentry, days, seq + 1, smallDate);
        }
        // Saves the extended record; with no entries only the expiry fields change.
        SaveServiceHelper.save(new DynamicObject[] { curWorkCalendar });
    }

    /**
     * Adds days rows from smallDate on. Marked dates of the copied year keep their type, other
     * days get a type from the weekly rest and half-rest flags, and only the rows in the new year
     * are shown in the control. smallDate is advanced in place.
     */
    protected void genCurWorkCalendarEntity(DynamicObject curWorkCalendar, DynamicObjectCollection dateentry, int days, int seq,
        Calendar smallDate) {
        Object[] isRestDay = this.getRestDays(curWorkCalendar);
        Object[] isHalfWorkDay = this.getHalfWorkDays(curWorkCalendar);

        String orgId = String.valueOf(this.getModel().getValue("dataorg"));
        // The copied year is taken as the year of the first new day minus one, assuming the copy
        // starts in the new year.
        int year = smallDate.get(Calendar.YEAR) - 1;

        int nextYear = year + 1;
        Calendar nextYearCal = Calendar.getInstance();
        nextYearCal.set(Calendar.YEAR, nextYear);
        int nextYearDays = nextYearCal.getActualMaximum(Calendar.DAY_OF_YEAR);

        // Index of the first row in the new year: with days 400 and a 365-day year, rows 35 onward
        // go to the control.
        int newxYearStart = days - nextYearDays; // 下一年的开始。

        // 查询已标注的日期
        Map<String, Object> markDateMap = getMarkDateMap(orgId, year, days);

        Calendar curCal = Calendar.getInstance();

        // 提交到日历控件显示。
        List<String> dateList = new ArrayList<String>(markDateMap.size());
        List<Map<String, String>> workDataList = new ArrayList<Map<String, String>>();

        for (int i = 0; i < days; i++) {
            DynamicObject row = new DynamicObject(dateentry.getDynamicObjectType());
            row.set("seq", i + seq);
            Date workDate = smallDate.getTime();
            String workDateStr = SDF.format(workDate); // 日期字符串格式化
            row.set("workdate", workDate);
            // 将年份设为标注所在年份，用于匹配markDateMap中的日期。
            curCal.setTime(workDate);
            // The row date is moved to the copied year so the mark for the same month and day of
            // that year is found.
            curCal.set(Calendar.YEAR, year);
            String workDateKey = SDF.format(curCal.getTime());
            Object dateTypeObj = markDateMap.get(workDateKey); // 已标注的日期类型
            if (dateTypeObj != null) {// 已标注的

                String dateType = String.valueOf(dateTypeObj);
                row.set("datetype", dateType);
                dateList.add(workDateStr);
                // Each inherited mark is also recorded for the new date, one
                // recordMarkWorkCalendar call per marked day, and dateList is cleared because it
                // is reused.
                this.recordMarkWorkCalendar(orgId, dateList, dateType);
                dateList.clear();
            } else {
                // DAY_OF_WEEK runs 1 (Sunday) to 7, so minus one indexes the Sunday-first arrays
                // of getRestDays and getHalfWorkDays. A rest flag wins over a half-rest flag;
                // types are "4" rest, "2" half, "1" work. The flags must be non-null booleans for
                // the cast.
                int curDate = smallDate.get(Calendar.DAY_OF_WEEK) - 1;
                if ((boolean) isRestDay[curDate]) {// 休息
                    dateTypeObj = "4";
                } else if ((boolean) isHalfWorkDay[curDate]) {// 半休
                    dateTypeObj = "2";
                } else {
                    dateTypeObj = "1"; // 工作日
                }
                row.set("datetype", dateTypeObj);
            }

            dateentry.add(row);
            smallDate.add(Calendar.DATE, 1);

            // Only rows of the new year are sent to the control.
            if (i >= newxYearStart) {
                Map<String, String> data = new HashMap<String, String>();

                data.put("workDate", workDateStr);
                data.put("dateType", dateTypeObj == null ? "1" : dateTypeObj.toString());
                workDataList.add(data);
            }
        }

        WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
        workCalendar.setYear(nextYear);
        workCalendar.setWorkDataList(workDataList); // 组织或项目的日历
        workCalendar.setData();
    }

    /**
     * Rest flags ordered Sunday to Saturday, matching DAY_OF_WEEK minus one.
     */
    protected Object[] getRestDays(DynamicObject obj) {
        Object[] isRestDay = new Object[] { obj.get("issunrest"), obj.get("ismonrest"), obj.get("istuerest"), obj.get("iswedrest"),
            obj.get("isthurest"), obj.get("isfrirest"), obj.get("issatrest") };
        return isRestDay;
    }

    /**
     * Half-rest flags in the same Sunday-first order as getRestDays.
     */
    protected Object[] getHalfWorkDays(DynamicObject obj) {
        Object[] isHalfWorkDay = new Object[] { obj.get("ishalfsunrest"), obj.get("ishalfmonrest"), obj.get("ishalftuerest"),
            obj.get("ishalfwedrest"), obj.get("ishalfthurest"), obj.get("ishalffrirest"), obj.get("ishalfsatrest") };
        return isHalfWorkDay;
    }

    /**
     * Asks the load service for the marks of orgId between the first and last day of the year. The
     * flag passed is "1" when the organization has no calendar for the year and "0" when it has
     * one.
     */
    protected Map<String, Object> getMarkDateMap(String orgId, int year, int days) {
        Calendar startDate = Calendar.getInstance();
        startDate.set(year, 0, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.DATE, days);
        endDate.set(year, 11, 31);
        String sDate = SDF.format(startDate.getTime());
        String eDate = SDF.format(endDate.getTime());

        String flag;
        boolean calendarFlag = ProjWorkCalendarLoadService.queryCalendarFlag(orgId, sDate, eDate, this.getAppId());
        if (calendarFlag) {
            flag = "1";
        } else {
            flag = "0";
        }
        Map<String, Object> markDateMap = ProjWorkCalendarLoadService.getMarkDateMap(orgId, sDate, eDate, flag, this.getAppId());
        return markDateMap;
    }

    /**
     * 标注日历。已存在标注记录时，移除重复的标注日期后重新写入；否则新建标注记录。
     *
     * @param orgId 业务组织
     * @param dateList 标注日期对应的日期list
     * @param dateType 日期类型
     */
    protected void recordMarkWorkCalendar(String orgId, List<String> dateList, String dateType) {
        TreeView orgtree = (TreeView) this.getControl("orgtree");
        Map<String, Object> node = orgtree.getTreeState().getFocusNode();

        QFilter[] filters = new QFilter[2];
        if (StringUtils.isBlank(orgId)) {
            filters[0] = new QFilter("version", "=", "default");
        } else if (orgId.contains("proj")) { // 项目
            filters[0] = new QFilter("project", "=", Long.valueOf(orgId.split("proj")[0]));
        } else if (!orgId.contains("proj")) {
            filters[0] = new QFilter("org", "=", Long.valueOf(orgId));
        }
        filters[1] = new QFilter("isindividuation", "=", "1");
        ORM orm = ORM.create();
        List<DynamicObject> workCalendarObjs = new ArrayList<DynamicObject>(10);
        // Reads all matching records with their date entries.
        DynamicObjectCollection workCalendarDb = orm.query(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"),
            "id, dateentry.*", filters);
        if (workCalendarDb != null && workCalendarDb.size() != 0) { // 已存在标注记录
            MainEntityType met = EntityMetadataCache.getDataEntityType(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"));
            EntryProp entryProp = (EntryProp) met.getProperty("dateentry");
            EntryType entryType = (EntryType) entryProp.getItemType();
            for (DynamicObject obj : workCalendarDb) {
                DynamicObjectCollection dateentry = obj.getDynamicObjectCollection("dateentry");
                if (dateentry == null) {
                    continue;
                }
                // 移除重复日期，将移除的重复的日期，重新添加标注版本中
                List<Map<String, Object>> recordDateList = this.removeDuplicateMarkRecord(dateentry, dateList, dateType);

                int index = 1;
                for (Map<String, Object> dateMap : recordDateList) {
                    DynamicObject newObj = new DynamicObject(entryType, null);
                    newObj.set("seq", index++);
                    newObj.set("workdate", dateMap.get("workdate"));
                    newObj.set("datetype", dateMap.get("datetype"));
                    dateentry.add(newObj);
                }
                workCalendarObjs.add(obj);
            }
            // Existing records are updated in one ORM call.
            orm.update(workCalendarObjs);
        } else {// 新建标注记录
            DynamicObject obj = orm.newDynamicObject(MetaDataUtil.getEntityId(this.getAppId(), "projworkcalendarset"));
            // dateList must be non-empty here; markWorkCalendar validates it and
            // genCurWorkCalendarEntity passes one date. A parse failure leaves the start at the
            // current time.
            String smallDateStr = dateList.get(0);// 日期字符串
            Date smallDate = new Date();
            try {
                smallDate = SDF.parse(smallDateStr);
            } catch (ParseException e1) {}
            // 转为Calendar类型
            Calendar cal = Calendar.getInstance();
            cal.setTime(smallDate);
            // A project record gets the parent organization of the focused node and the project
            // key, so the focused node must be that project.
            if (!StringUtils.isBlank(orgId) && orgId.contains("proj")) { // 项目时
                obj.set("org", node.get("parentid").toString());
                obj.set("project", orgId.split("proj")[0]);
            } else if (!StringUtils.isBlank(orgId) && !orgId.contains("proj")) {
                obj.set("org", orgId);
            }
            obj.set("isindividuation", 1);
            genEntityCommon(obj, orgId.contains("proj") ? node.get("parentid").toString() : orgId);
            // The new record is saved first, then its entries are generated from the saved copy
            // and saved again.
            DynamicObject[] insertedObjs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] { obj });
            for (DynamicObject newObj : insertedObjs) {
                DynamicObjectCollection dateentry = newObj.getDynamicObjectCollection("dateentry");
                // Entries are consecutive days from the first date for dateList.size() days, not
                // the listed dates themselves.
                this.genMarkWorkCalendarEntity(newObj, dateentry, dateList.size(), dateType, cal);
                SaveServiceHelper.save(new DynamicObject[] { newObj });
            }
        }
    }

    /**
     * 设置标注日历的公共字段。
     *
     * @param obj
     * @param orgId
     */
    protected void genEntityCommon(DynamicObject obj, String orgId) {
        // Fills audit and status fields of a new mark record; a blank orgId takes createorg from
        // the current context organization. All eight time fields are set to 0.
        obj.set("org", orgId);
        if (StringUtils.isBlank(orgId)) {
            obj.set("createorg", RequestContext.get().getOrgId());
        } else {
            obj.set("createorg", orgId);
        }
        obj.set("enable", "1");
        obj.set("status", "A");
        obj.set("creator", RequestContext.get().getUserId());
        Date date = new Date();
        obj.set("createtime", date);
        obj.set("modifier", RequestContext.get().getUserId());
        obj.set("modifytime", date);

        obj.set("minofendtimepm", 0);// 完成时间（下午）的结束分钟。
        obj.set("hourofendtimepm", 0);// 完成时间（下午）的结束小时。
        obj.set("minofbegintimepm", 0);
        obj.set("hourofbegintimepm", 0);
        obj.set("minofendtimeam", 0);
        obj.set("hourofendtimeam", 0);
        obj.set("minofbegintimeam", 0);
        obj.set("hourofbegintimeam", 0);
    }

    /**
     * 生成标注日程实体数据
     *
     * @param curWorkCalendar 标注日程
     * @param dateentry 标注日程明细
     * @param days dateList的大小
     * @param dateType 日期类型
     * @param smallDate 初始日期，标注日程明细中的第一个日期。
     */
    protected void genMarkWorkCalendarEntity(DynamicObject curWorkCalendar, DynamicObjectCollection dateentry, int days,
        String dateType, Calendar smallDate) {
        // Every row gets seq 0 and the same date type; starting at D with days 3 gives D, D+1 and
        // D+2. smallDate is advanced in place.
        for (int i = 0; i < days; i++) {
            DynamicObject row = new DynamicObject(dateentry.getDynamicObjectType());
            row.set("seq", 0);
            row.set("workdate", smallDate.getTime());
            row.set("datetype", dateType);
            dateentry.add(row);
            smallDate.add(Calendar.DATE, 1);
        }
    }

    /**
     * 移除重复的日期，标注日期重复时覆盖。清空标注子表，返回需重新写入的标注日期。
     *
     * @param dateentry 标注子表
     * @param dateList 日历控件中选择的日期
     * @param dateType 选择的日期类型
     * @return 去重的新标注日历。
     */
    protected List<Map<String, Object>> removeDuplicateMarkRecord(DynamicObjectCollection dateentry, List<String> dateList,
        String dateType) {
        // Merges new marks over old ones: the new dates come first with dateType, then old entries
        // whose date is not re-marked, scanned from the end. Every old entry is removed, so
        // dateentry is empty afterwards. Old {a:1, b:4} with new [b] and type 2 gives [b:2, a:1].
        int oldCount = 0;
        if (dateentry != null) {
            oldCount = dateentry.size();
        }
        int newDateCount = dateList.size();
        List<Map<String, Object>> recordDateList = new ArrayList<Map<String, Object>>(oldCount + newDateCount);
        Map<String, String> newDateMap = new HashMap<String, String>(newDateCount);
        try {
            for (String date : dateList) {
                Map<String, Object> oldDateMap = new HashMap<String, Object>(2);
                oldDateMap.put("datetype", dateType);
                oldDateMap.put("workdate", SDF.parse(date));
                recordDateList.add(oldDateMap);
                newDateMap.put(date, dateType);
            }
        } catch (ParseException e) {}
        if (dateentry != null) {
            for (int i = oldCount - 1; i >= 0; i--) {
                DynamicObject newObj = dateentry.get(i);
                // Old entries are compared as formatted date strings against the new dates.
                if (newDateMap.get(SDF.format(newObj.getDate("workdate"))) != null) {
                    dateentry.remove(i);
                } else {
                    Map<String, Object> oldDateMap = new HashMap<String, Object>(2);
                    oldDateMap.put("workdate", newObj.getDate("workdate"));
                    oldDateMap.put("datetype", newObj.get("datetype"));
                    recordDateList.add(oldDateMap);
                    dateentry.remove(i);
                }
            }
        }
        return recordDateList;
    }

    /**
     * 加载空的工作日历
     *
     * @param year
     */
    protected void loadEmptyWorkCalendar(int year) {
        // Shows the year with no work data list set from here, after updating the model year and
        // label.
        this.setCurYear(year);
        WorkCalendar workCalendar = (WorkCalendar) this.getControl("workcalendarap");
        workCalendar.setYear(year);
        workCalendar.setData();
    }

    /**
     * 标注日历
     *
     * @param workCalendar
     * @param orgId
     */
    protected void markWorkCalendar(WorkCalendar workCalendar, String orgId) {
        // Validates the selected dates, saves them as marks for orgId, then tells the control the
        // new type for those dates; invalid selections change nothing.
        List<String> dateList = workCalendar.getDateList();
        // 标注日期校验不通过，则不让标注。
        if (!this.markDateValidate(dateList)) {
            return;
        }
        String dateType = workCalendar.getDateType();

        this.recordMarkWorkCalendar(orgId, dateList, dateType);
        workCalendar.setDateTypeCallBack(dateList, dateType);
    }

    /**
     * 标注日历时，时间校验。
     *
     * @param dateList
     * @return
     */
    protected boolean markDateValidate(List<String> dateList) {
        // Null or empty selections are rejected without a message. The first date must not be
        // before today, and the first and last dates must lie within the model's startvaliddate to
        // endvaliddate. The list is taken as ordered, first earliest and last latest.
        if (dateList == null || dateList.size() == 0) {
            return false;
        }
        boolean isSucess = true;
        String startDateStr = dateList.get(0);
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);
        try {
            Date startDate = SDF.parse(startDateStr);
            if (today.getTime().getTime() > startDate.getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("不能标注当前日期之前的日历。",
                    "ProjWorkCalenderEditPlugin_20", "pccs-placs-formplugin", new Object[0]));
                isSucess = false;
                return isSucess;
            }

            String endDateStr = dateList.get(dateList.size() - 1);
            Date endDate = SDF.parse(endDateStr);
            Date startvaliddate = (Date) this.getModel().getValue("startvaliddate");
            Date endvaliddate = (Date) this.getModel().getValue("endvaliddate");

            // 校验当前日期，不能标注当前有效期之外的日历，
            if (startvaliddate != null && endvaliddate != null) {
                // 有效期之内，可修改标注
                if (startvaliddate.getTime() <= startDate.getTime() && endvaliddate.getTime() >= endDate.getTime()) {
                    return isSucess;
                }
                this.getView().showTipNotification(ResManager.loadKDString("不能标注当前组织设置的有效期间之外的日历。",
                    "ProjWorkCalenderEditPlugin_21", "pccs-placs-formplugin", new Object[0]));
                isSucess = false;
                return isSucess;
            } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("无法获取当前组织工作日历的有效期间，请重新保存工作日历。",
                        "ProjWorkCalenderEditPlugin_25", "pccs-placs-formplugin", new Object[0]));
                return false;
            }

        } catch (Exception e) {
            ProjWorkCalenderEditPlugin.logger.error("日期校验发生异常", e);
            isSucess = false;
            return isSucess;
        }
    }

    /**
     * 查询当前登录用户组织的行政组织结构，结果加入orgTreeData。
     *
     * @param orgTreeData 组织数据
     * @param orgId 当前组织
     */
    protected void currUserOrg(List<Map<String, String>> orgTreeData, long orgId) {
        // Adds the current organization's structure rows for org view "15" to orgTreeData, enabled
        // organizations only, sorted by number. Missing values default: parentid "0", name, number
        // and comment empty, isleaf "1". Rows with a null or empty org id are skipped.
        ORM orm = ORM.create();
        QFilter fftreetypefilter = new QFilter("view", "=", Long.parseLong("15"));
        QFilter fIsEnable = new QFilter("org.enable", "=", '1');
        // 只显示当前组织
        QFilter fpidfilter = new QFilter("org", "=", orgId);
        QFilter[] filters2 = new QFilter[] { fftreetypefilter, fpidfilter, fIsEnable };
        DataSet ds = orm.queryDataSet(OrgViewServiceHelper.class.getName(), ENTITY_ORG_StRUCTURE,
            "org.id,org.name,org.number,org.fcomment,parent.id,isleaf", filters2, "org.number asc");
        try {
            Row row = null;
            Map<String, String> map = null;
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                row = iterator.next();
                if (row.get("org.id") != null) {
                    if (row.get("org.id") == null || StringUtils.isEmpty(row.getString("org.id")) != true) {
                        map = new HashMap<String, String>();
                        map.put("id", row.get("org.id") == null ? "0" : row.getString("org.id"));
                        map.put("name", row.get("org.name") == null ? "" : row.getString("org.name"));
                        map.put("number", row.get("org.number") == null ? "" : row.getString("org.number"));
                        map.put("comment", row.get("org.fcomment") == null ? "" : row.getString("org.fcomment"));
                        map.put("parentid", row.get("parent.id") == null ? "0" : row.getString("parent.id"));
                        if (row.get("isleaf") == null) {
                            map.put("isleaf", "1");
                        } else {
                            map.put("isleaf", row.getBoolean("isleaf").booleanValue() ? "1" : "0");
                        }
                        orgTreeData.add(map);
                    }
                }
            }
        } finally {
            // The DataSet is closed in finally, so it is released even if mapping a row throws.
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 查询组织的项目
     *
     * @param orgId
     * @return
     */
    protected List<Map<String, String>> querySubProjectOfOrg(String orgId) {
        // orgId must parse as a long. Each project of that organization becomes a leaf map with id
        // "<key>proj" and parentid set to the organization.
        List<QFilter> projectFilters = getProjectFilters(Long.parseLong(orgId));
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load(this.getProjectFormId(), "id,name", projectFilters.toArray(new QFilter[projectFilters.size()]));
        List<Map<String, String>> projList = new ArrayList<Map<String, String>>(dynamicObjects.length);
        for (int i = 0; i < dynamicObjects.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            String id = dynamicObjects[i].getPkValue().toString();
            String projName = getProjectName(dynamicObjects[i]);
            map.put("id", id + "proj");
            map.put("name", projName);
            map.put("parentid", orgId);
            map.put("isleaf", "1");
            projList.add(map);
        }
        return projList;
    }

    /**
     * Hook for the displayed project name; the default reads the name field, which must be
     * non-null.
     */
    protected String getProjectName(DynamicObject dynamicObject) {
        return dynamicObject.get("name").toString();
    }

    /**
     * 项目权限
     *
     * @param parentid
     * @return
     */
    protected List<Long> projectPermission(Object parentid) {
        // Project keys the user may set calendars for under parent organization parentid. An empty
        // list is returned when that organization is not permitted for the set-calendar item.
        List<Long> permOrgList = ProjWorkCalenderEditPlugin.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(),
            BizAppServiceHelp.getAppIdByAppNumber(this.getAppId()), MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"), PERMISSIONSET);
        if (!permOrgList.contains(Long.valueOf(parentid.toString()))) {
            return new ArrayList<>();
        }
        DynamicObject[] permProjectByStatus =
            getPermProjectByStatus(Long.valueOf(parentid.toString()), false, MetaDataUtil.getEntityId(this.getAppId(), "projworkcalender"),
                "setworkcalendar");
        List<Long> permProjectIds = new ArrayList<>(permProjectByStatus.length);
        for (DynamicObject permProject : permProjectByStatus) {
            permProjectIds.add(Long.valueOf(permProject.getPkValue().toString()));
        }
        return permProjectIds;
    }

    /**
     * 通过权限项获取有权限的组织
     *
     * @param orgViewType
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    protected static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNum, String permItemId) {
        // With permission on all organizations, the list becomes the root organization plus the
        // subordinates OrgUnitServiceHelper returns for view "15"; otherwise it is the explicit
        // list the permission service returns.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgViewType, appId, entityNum, permItemId);
        if (result.hasAllOrgPerm()) {
            List<Long> orgList = new ArrayList<>(10);
            orgList.add(OrgUnitServiceHelper.getRootOrgId());
            return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        }
        return result.getHasPermOrgs();
    }

    /**
     * 获取组织下已审核且可用的项目
     *
     * @param orgId 组织
     * @param isSubordinate
     * @param entityNum
     * @param operateNum
     * @return
     */
    protected DynamicObject[] getPermProjectByStatus(Long orgId, boolean isSubordinate, String entityNum, String operateNum) {
        // Returns id and name of the projects matching getProjectFilters for orgId.
        List<QFilter> qFilters = this.getProjectFilters(orgId);
        DynamicObject[] projects =
            BusinessDataServiceHelper.load(this.getProjectFormId(), "id,name", qFilters.toArray(new QFilter[qFilters.size()]));
        return projects;
    }

    /**
     * Checked, enabled projects whose organization field equals orgId; projects of subordinate
     * organizations are not included.
     */
    protected List<QFilter> getProjectFilters(Long orgId) {
        List<QFilter> qFilters = new ArrayList<>();
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        qFilters.add(statusFilter);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        qFilters.add(enableFilter);

        QFilter orgFilter = new QFilter(this.getProjectorg(), "=", orgId);
        qFilters.add(orgFilter);
        return qFilters;
    }

    /**
     * Field of the project entity holding its organization, used in the project filters and the
     * search; subclasses can override it.
     */
    protected String getProjectorg() {
        return "createorg";
    }

}
