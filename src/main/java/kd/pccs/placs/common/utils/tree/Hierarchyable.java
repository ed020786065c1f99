package kd.pccs.placs.common.utils.tree;

import java.io.Serializable;

/**
 * 可放入 Hierarchy 的树节点：以 id 标识，以 parentId 指向父节点
 */
public interface Hierarchyable extends Serializable {

    /**
     * Must be unique within one Hierarchy; a node with an equal id replaces the earlier one.
     */
    long getId();

    long getParentId();
}
