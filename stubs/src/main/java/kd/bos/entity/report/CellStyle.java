// Stand-in for the Kingdee Cosmic platform's CellStyle: the colours of one cell (row, field) of an entry grid.
package kd.bos.entity.report;

public class CellStyle {

    private int row;
    private String fieldKey;
    private String foreColor;
    private String backColor;

    public void setRow(int row) {
        this.row = row;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "]" + (foreColor == null ? "" : " fore=" + foreColor) + (backColor == null ? "" : " back=" + backColor);
    }
}
