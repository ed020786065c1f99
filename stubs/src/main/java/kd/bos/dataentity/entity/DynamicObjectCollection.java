/* Stand-in for the Kingdee Cosmic platform's DynamicObjectCollection: a list of objects of one type (entry rows, multi-basedata rows, query rows) with its owner. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public int getRowCount() {
        return size();
    }

    /** Adds a new row of the collection's type (owned by the collection's owner) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (parent instanceof DynamicObject) {
            row.setParent((DynamicObject) parent);
        }
        add(row);
        return row;
    }
}
