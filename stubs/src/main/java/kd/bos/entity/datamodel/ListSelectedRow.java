// Stand-in for the Kingdee Cosmic platform's ListSelectedRow: a row selected in a list; its text is its primary key.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    private Object entryPrimaryKeyValue;
    private String name;

    /** 行的名称（列表对象的 name） */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 按分录行展开的列表里，该行分录行的主键 */
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
