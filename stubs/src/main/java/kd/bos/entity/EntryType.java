/* Stand-in for the Kingdee Cosmic platform's EntryType: the row type of an entry (pk "id", "seq", and "pid"/"level"/"isleaf" on a tree entry).
 * A sub-entry may have default rows: a new row of its owning entry comes with that many of them. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private int defaultRows;

    public EntryType(String name, String alias) {
        super(name, alias);
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }
}
