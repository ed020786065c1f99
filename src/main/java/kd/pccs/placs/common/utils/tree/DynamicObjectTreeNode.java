/*
 * A tree node for one business object that Hierarchy links by id and parentId. It also carries
 * display data and a lazily built TreeNode for the tree control.
 */
package kd.pccs.placs.common.utils.tree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * 以业务对象（组织、项目、计划模板）为内容的树节点，给树控件提供一个 TreeNode
 */
public class DynamicObjectTreeNode implements Hierarchyable {

    private static final long serialVersionUID = 1L;

    private long id;

    private long parentId;

    private String name;

    private String number;

    /**
     * 节点类型，如 "project"
     */
    private String type;

    /**
     * 节点对应的业务对象，不随树序列化
     */
    private transient DynamicObject value;

    /**
     * Extra display data; OrgProjectTreeHelper reads the "color" entry from it.
     */
    private Map<String, Object> data = new HashMap<>(16);

    private TreeNode treeNode;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(DynamicObject value) {
        this.value = value;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * 树控件节点，首次取时按 parentId、id、name 生成，此后总是同一个（调用方往里加子节点）
     */
    public TreeNode getTreeNode() {
        // The TreeNode is built once from the current parentId, id and name, and later setter
        // calls do not change it, so those must be set first. It is serialized with the node and
        // keeps any children added to it.
        if (treeNode == null) {
            treeNode = new TreeNode(String.valueOf(parentId), String.valueOf(id), name);
        }
        return treeNode;
    }
}
