/* Stand-in for the Kingdee Cosmic platform's EntryType: the row type of an entry (pk "id", "seq", and "pid"/"level"/"isleaf" on a tree entry). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType(String name, String alias) {
        super(name, alias);
    }
}
