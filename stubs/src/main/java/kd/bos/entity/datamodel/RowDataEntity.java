// Stand-in for the Kingdee Cosmic platform's RowDataEntity: a row just added to an entry (its index).
package kd.bos.entity.datamodel;

public class RowDataEntity {

    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
