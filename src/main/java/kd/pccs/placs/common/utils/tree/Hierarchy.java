/*
 * Keeps a root node and a map of the other nodes by id, and works out parent-child links at query
 * time by matching parentId to id, so nodes can be added in any order. getAllChildren walks these
 * links depth first from any node. Nodes whose parent is absent are kept but are never reached
 * from the root.
 */
package kd.pccs.placs.common.utils.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 树：一个根节点加若干按 parentId 挂接的节点（可序列化，放入页面缓存）
 */
public class Hierarchy implements Serializable {

    private static final long serialVersionUID = 1L;

    private Hierarchyable rootNode;

    /**
     * 为 true 时同级节点按 id 升序，否则按加入顺序
     */
    private boolean sort;

    /**
     * LinkedHashMap keeps insertion order, which is the sibling order when sort is false;
     * replacing a node with the same id keeps its first position.
     */
    private final Map<Long, Hierarchyable> objects = new LinkedHashMap<>(16);

    public Hierarchyable getRootNode() {
        return rootNode;
    }

    public void setRootNode(Hierarchyable rootNode) {
        this.rootNode = rootNode;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    /**
     * 加入节点，同 id 的节点被替换
     */
    public void addObject(Hierarchyable object) {
        objects.put(object.getId(), object);
    }

    /**
     * 移除节点（其下级仍按 parentId 挂在它下面，不再从根可达）
     */
    public void removeObject(long id) {
        objects.remove(id);
    }

    /**
     * 按 id 取节点（含根节点），没有时返回 null
     */
    public Hierarchyable getObject(long id) {
        // The root is not stored in the map, so it is checked first.
        if (rootNode != null && rootNode.getId() == id) {
            return rootNode;
        }
        return objects.get(id);
    }

    /**
     * parent 的全部下级节点，先序：每个子节点之后紧跟它的下级
     */
    public List<Hierarchyable> getAllChildren(Hierarchyable parent) {
        List<Hierarchyable> result = new ArrayList<>(objects.size());
        addChildren(parent, result);
        return result;
    }

    private void addChildren(Hierarchyable parent, List<Hierarchyable> result) {
        // Each call scans every node, and a node that names itself as its own parent is skipped so
        // it does not recurse into itself.
        List<Hierarchyable> children = objects.values().stream()
                .filter(o -> o.getParentId() == parent.getId() && o.getId() != parent.getId())
                .collect(Collectors.toList());
        if (sort) {
            children.sort(Comparator.comparingLong(Hierarchyable::getId));
        }
        for (Hierarchyable child : children) {
            result.add(child);
            addChildren(child, result);
        }
    }
}
