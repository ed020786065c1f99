// Stand-in for the Kingdee Cosmic platform's TreeNode: a plain bean for one node of a TreeView (id, parent id,
// text, colour, opened flag, children; null children = a leaf, an empty list = children not loaded yet).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private String color;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentId, String id, String text, boolean isOpened) {
        this(parentId, id, text);
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(int index, TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, child);
    }
}
