// Stand-in for the Kingdee Cosmic platform's TreeView: holds the nodes a plug-in adds (each under its parentid, or at
// the top) and the focused node; what a plug-in does to the tree is recorded as "tree KEY: ...". A user's click on
// a node focuses it and tells the click listeners; a user's expand of a node asks the query listeners for its
// children (the runner's `node` and `expand` commands).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /**
     * Keeps the node and its children by id and records a line, where the platform's TreeView
     * shows the node in the client's tree.
     */
    public void addNode(TreeNode node) {
        put(node);
        record("tree " + getKey() + ": add " + describe(node));
    }

    public void addNodes(List<TreeNode> nodeList) {
        StringBuilder text = new StringBuilder();
        for (TreeNode node : nodeList) {
            put(node);
            text.append(text.length() == 0 ? "" : ", ").append(describe(node));
        }
        record("tree " + getKey() + ": add " + (text.length() == 0 ? "nothing" : text.toString()));
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focus = null;
        record("tree " + getKey() + ": delete all nodes");
    }

    public void focusNode(TreeNode node) {
        treeState.focus = node;
        record("tree " + getKey() + ": focus " + (node == null ? "none" : node.getId()));
    }

    public void showNode(String nodeId) {
        record("tree " + getKey() + ": show " + nodeId);
    }

    /**
     * Only records the id here and tells no query listener, unlike expandNode; the platform's
     * TreeView expands the node on the client.
     */
    public void expand(String nodeId) {
        record("tree " + getKey() + ": expand " + nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** 插件触发节点点击：通知点击监听 */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /** 用户点击节点：焦点移到该节点，再通知点击监听 */
    public void clickNode(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("树 " + getKey() + " 没有节点 " + nodeId);
        }
        treeState.focus = node;
        treeNodeClick(node.getParentid(), nodeId);
    }

    /** 用户展开节点：向查询监听要下级节点 */
    public void expandNode(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(event);
        }
    }

    private void put(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                put(child);
            }
        }
    }

    private static String describe(TreeNode node) {
        String parent = node.getParentid() == null || node.getParentid().isEmpty() ? "" : " under " + node.getParentid();
        String color = node.getColor() == null ? "" : " " + node.getColor();
        return node.getId() + " " + node.getText() + parent + color;
    }

    /** 树的状态：当前焦点节点 */
    public static class TreeState {

        private TreeNode focus;

        public Map<String, Object> getFocusNode() {
            Map<String, Object> map = new HashMap<>();
            if (focus != null) {
                map.put("id", focus.getId());
                map.put("parentid", focus.getParentid());
                map.put("text", focus.getText());
            }
            return map;
        }

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }
    }
}
