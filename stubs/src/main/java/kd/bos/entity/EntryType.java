/* Stand-in for the Kingdee Cosmic platform's EntryType: the row type of an entry (pk "id", "seq", and "pid"/"level"/"isleaf" on a tree entry).
 * A sub-entry may have default rows: a new row of its owning entry comes with that many of them.
 * An entry whose rows are another entity's records (metadata "records") names that entity, and the row fields that
 * the record calls otherwise ("recordFields": {rowField: recordField}). */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private int defaultRows;
    private String records;
    private final Map<String, String> recordFields = new HashMap<>();

    public EntryType(String name, String alias) {
        super(name, alias);
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    public String getRecords() {
        return records;
    }

    public void setRecords(String records) {
        this.records = records;
    }

    public Map<String, String> getRecordFields() {
        return recordFields;
    }
}
