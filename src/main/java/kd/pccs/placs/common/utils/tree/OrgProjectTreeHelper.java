/*
 * Builds and searches an organisation tree for the navigation control. setOrgRelationMap collects
 * each subordinate organisation and its parent, and setTreeNodeByRelationMap turns that map into a
 * Hierarchy under the given root. removeNodeWithNoProject prunes branches without projects, and
 * addNodeToTreeView hands nodes to the control. search reads the tree that callers store
 * serialized in the page cache under TREE_KEY, and keeps the last search text and the remaining
 * matches in the page cache between calls.
 */
package kd.pccs.placs.common.utils.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.pccs.placs.common.utils.SerializeHelper;

/**
 * 组织与项目树
 */
public class OrgProjectTreeHelper {

    /**
     * 页面缓存key:导航树数据
     */
    public static final String TREE_KEY = "orgproject_tree_key";
    /**
     * The text of the last search and the matches not yet shown, kept so that repeating the same
     * text steps to the next match.
     */
    private static final String OLD_SEARCH_TEXT_KEY = "old_tree_search_text_key";
    private static final String SEARCH_RESULT_KEY = "search_tree_result_key";

    /**
     * 收集组织的全部下级组织及其上级（组织ID → 上级组织ID），下级组织ID加入 orgIds
     */
    public static void setOrgRelationMap(DynamicObject org, List<Long> orgIds, Map<Long, Long> relationMap) {
        Long orgId = (Long) org.getPkValue();
        List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(orgId, false);
        // With no subordinates the query is skipped and both collections are left unchanged.
        if (subOrgIds.isEmpty()) {
            return;
        }
        DynamicObject[] structures = BusinessDataServiceHelper.load("bos_org_structure", "org,parent",
                new QFilter[]{new QFilter("org", "in", subOrgIds)});
        for (DynamicObject structure : structures) {
            Long subOrgId = structure.getLong("org.id");
            // Each structure row gives an org and its parent; an org that appears twice keeps the
            // parent of its last row.
            relationMap.put(subOrgId, structure.getLong("parent.id"));
            // The contains check keeps orgIds free of duplicates when the caller passes in ids it
            // already holds.
            if (!orgIds.contains(subOrgId)) {
                orgIds.add(subOrgId);
            }
        }
    }

    /**
     * 以组织为根节点建树，按关系图挂上下级组织节点
     */
    public static void setTreeNodeByRelationMap(DynamicObject org, DynamicObject[] orgs, Map<Long, Long> relationMap,
                                                Hierarchy tree, DynamicObjectTreeNode rootNode) {
        rootNode.setId((Long) org.getPkValue());
        rootNode.setName(org.getString("name"));
        rootNode.setNumber(org.getString("number"));
        rootNode.setValue(org);
        tree.setRootNode(rootNode);
        // Preloaded orgs are keyed by primary key, so the loop below loads one by one only the
        // orgs missing from the array.
        Map<Object, DynamicObject> orgMap = new HashMap<>(16);
        for (DynamicObject obj : orgs) {
            orgMap.put(obj.getPkValue(), obj);
        }
        for (Map.Entry<Long, Long> relation : relationMap.entrySet()) {
            DynamicObject subOrg = orgMap.get(relation.getKey());
            if (subOrg == null) {
                subOrg = BusinessDataServiceHelper.loadSingle(relation.getKey(), "bos_org");
            }
            DynamicObjectTreeNode node = new DynamicObjectTreeNode();
            node.setId(relation.getKey());
            // Parent ids come from the relation map, so a node whose parent is neither the root
            // nor another entry is not reachable from the root.
            node.setParentId(relation.getValue());
            node.setName(subOrg.getString("name"));
            node.setNumber(subOrg.getString("number"));
            node.setValue(subOrg);
            Map<String, Object> data = new HashMap<>(16);
            // Every org node starts black, and addNodeToTreeView copies this colour into the
            // control's node.
            data.put("color", "black");
            node.setData(data);
            tree.addObject(node);
        }
    }

    /**
     * 移除其下（含下级）没有项目的组织节点
     */
    public static void removeNodeWithNoProject(Hierarchy tree, DynamicObjectTreeNode root, Map<Object, DynamicObject> projectMap) {
        // getAllChildren returns a separate list, so removing nodes inside the loop is allowed. A
        // node stays when its own id or any descendant id is a key of projectMap, looked up as a
        // boxed Long. If org 30 has child 10 and only 10 is a key, both stay. The descendants of a
        // removed node remain in the map but are cut off from the root.
        for (Hierarchyable node : tree.getAllChildren(root)) {
            boolean hasProject = projectMap.containsKey(node.getId())
                    || tree.getAllChildren(node).stream().anyMatch(child -> projectMap.containsKey(child.getId()));
            if (!hasProject) {
                tree.removeObject(node.getId());
            }
        }
    }

    /**
     * 把节点加到树控件，节点颜色取自节点数据
     *
     * @param isOpened 是否展开
     */
    public static void addNodeToTreeView(TreeView treeView, DynamicObjectTreeNode node, boolean isOpened) {
        TreeNode treeNode = node.getTreeNode();
        // A node without a "color" entry passes null.
        treeNode.setColor((String) node.getData().get("color"));
        treeNode.setIsOpened(isOpened);
        treeView.addNode(treeNode);
    }

    /**
     * 在缓存的导航树中按名称（不区分大小写）查找节点，再次回车定位下一个匹配项；找到则定位并点击该节点
     */
    public static void search(IFormView view, IPageCache pageCache, String searchText) {
        List<TreeNode> results;
        // When the text matches the previous call, the stored remaining matches are used instead
        // of searching again.
        if (searchText != null && searchText.equals(pageCache.get(OLD_SEARCH_TEXT_KEY))) {
            results = JSONArray.parseArray(pageCache.get(SEARCH_RESULT_KEY), TreeNode.class);
        } else {
            pageCache.put(OLD_SEARCH_TEXT_KEY, searchText);
            Hierarchy tree = (Hierarchy) SerializeHelper.unserialize(pageCache.get(TREE_KEY));
            results = new ArrayList<>(16);
            if (tree != null && tree.getRootNode() != null) {
                // Matches come in pre-order and are compared without case against each node's
                // text, which is the name it had when its TreeNode was first built.
                results = tree.getAllChildren(tree.getRootNode()).stream()
                        .map(node -> ((DynamicObjectTreeNode) node).getTreeNode())
                        .filter(node -> StringUtils.containsIgnoreCase(node.getText(), searchText))
                        .collect(Collectors.toList());
            }
        }
        // The first match is shown and the rest are stored. With three matches, the first call
        // shows match 1 and stores two, and the second shows match 2. The third shows match 3 and
        // stores none, which clears the stored text, so a fourth call searches afresh and starts
        // at match 1 again.
        TreeNode result = results.isEmpty() ? null : results.remove(0);
        pageCache.put(SEARCH_RESULT_KEY, JSONArray.toJSONString(results));
        if (results.isEmpty()) {
            pageCache.remove(OLD_SEARCH_TEXT_KEY);
        }
        if (result == null) {
            view.showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。", "OrgProjectTreeHelper_0",
                    "pccs-placs-common", new Object[0]), 2000);
            return;
        }
        // The control's node is shown, focused and clicked, so its click handler runs as if the
        // user chose it.
        TreeView treeView = view.getControl("treeview");
        treeView.showNode(result.getId());
        treeView.focusNode(new TreeNode(result.getParentid(), result.getId(), result.getText()));
        treeView.treeNodeClick(result.getParentid(), result.getId());
    }
}
