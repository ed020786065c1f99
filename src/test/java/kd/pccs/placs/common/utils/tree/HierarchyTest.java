/*
 * Checks Hierarchy's child ordering, lookup and serialization on a small tree of
 * DynamicObjectTreeNode nodes built by tree().
 */
package kd.pccs.placs.common.utils.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.pccs.placs.common.utils.SerializeHelper;

class HierarchyTest {

    private static DynamicObjectTreeNode node(long id, long parentId, String name) {
        DynamicObjectTreeNode node = new DynamicObjectTreeNode();
        node.setId(id);
        node.setParentId(parentId);
        node.setName(name);
        return node;
    }

    /**
     * 根 -1 下：组织 30（下级 10）、组织 20；40 的父节点不在树中
     */
    private static Hierarchy tree() {
        Hierarchy tree = new Hierarchy();
        tree.setRootNode(node(-1L, 0L, "组织"));
        tree.addObject(node(30L, -1L, "总部"));
        tree.addObject(node(10L, 30L, "分部"));
        tree.addObject(node(20L, -1L, "子公司"));
        // Node 40 points at parent 99, which is not in the tree, so no walk from the root reaches
        // it.
        tree.addObject(node(40L, 99L, "孤立"));
        return tree;
    }

    private static String ids(List<Hierarchyable> nodes) {
        return nodes.stream().map(n -> String.valueOf(n.getId())).collect(Collectors.joining(","));
    }

    @Test
    void allChildrenAreDescendantsInPreOrderOfAdding() {
        Hierarchy tree = tree();
        // Pre-order in adding order gives 30, then its child 10, then 20; node 40 is absent.
        assertEquals("30,10,20", ids(tree.getAllChildren(tree.getRootNode())));
        assertEquals("10", ids(tree.getAllChildren(tree.getObject(30L))));
    }

    @Test
    void sortOrdersSiblingsById() {
        Hierarchy tree = tree();
        tree.setSort(true);
        // Sorting by id puts 20 before 30 among the root's children, and 10 still follows its
        // parent 30.
        assertEquals("20,30,10", ids(tree.getAllChildren(tree.getRootNode())));
    }

    @Test
    void getObjectFindsRootAndNodesAndNullOtherwise() {
        Hierarchy tree = tree();
        assertSame(tree.getRootNode(), tree.getObject(-1L));
        assertEquals(20L, tree.getObject(20L).getId());
        // 99 is only used as a parent id and was never added, so the lookup gives null.
        assertNull(tree.getObject(99L));
    }

    @Test
    void serializedTreeKeepsNodesAndTheChildrenAddedToTheirTreeNodes() {
        Hierarchy tree = tree();
        DynamicObjectTreeNode org = (DynamicObjectTreeNode) tree.getObject(20L);
        // A project child is added to the control node of org 20 before serializing, to show that
        // it survives the round trip.
        org.getTreeNode().addChild(0, new TreeNode("20", "500", "项目A"));

        Hierarchy copy = (Hierarchy) SerializeHelper.unserialize(SerializeHelper.serialize(tree));
        assertEquals("30,10,20", ids(copy.getAllChildren(copy.getRootNode())));
        TreeNode copied = ((DynamicObjectTreeNode) copy.getObject(20L)).getTreeNode();
        // The copied TreeNode keeps parent id -1, id 20, its name and the added child.
        assertEquals("-1 20 子公司 项目A", copied.getParentid() + " " + copied.getId() + " " + copied.getText() + " "
                + copied.getChildren().get(0).getText());
    }
}
