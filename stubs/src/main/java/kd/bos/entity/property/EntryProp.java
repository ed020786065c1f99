/* Stand-in for the Kingdee Cosmic platform's EntryProp: an entry (a collection of rows) of an entity; getItemType() is the row type. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
