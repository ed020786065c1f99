/* Stand-in for the Kingdee Cosmic platform's MainEntityType: the type of an entity (bill, basedata, form); findProperty also looks into its entries. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** The property of this name on the entity or any of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        for (int i = 0; p == null && i < type.getProperties().size(); i++) {
            IDataEntityProperty q = type.getProperties().get(i);
            if (q instanceof EntryProp) {
                p = find(((EntryProp) q).getItemType(), name);
            }
        }
        return p;
    }
}
