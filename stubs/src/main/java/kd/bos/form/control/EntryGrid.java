// Stand-in for the Kingdee Cosmic platform's EntryGrid: the grid control of an entry field (its key is the entry's).
// It keeps the selected rows (set by the runner's `row ENTRY N`, which also focuses the row in the model and tells
// the row-click listeners); collapse and cell colours a plug-in sets are recorded as "grid KEY: ...".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public IDataModel getModel() {
        return getView().getModel();
    }

    /** 分录各字段的编辑控件 */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntryProp entry = (EntryProp) getModel().getDataEntityType().getProperty(getKey());
        for (IDataEntityProperty property : entry.getItemType().getProperties()) {
            Control control = getView().getControl(property.getName());
            if (control instanceof FieldEdit) {
                edits.add((FieldEdit) control);
            }
        }
        return edits;
    }

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** 用户点击一行：选中它，告诉行点击监听 */
    public void rowClick(int row) {
        selectRows = new int[]{row};
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** 用户点击一行的超链接单元格：告诉超链接监听 */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** 行的背景色，记为 "grid KEY: rows [..] backcolor COLOR" */
    public void setRowBackcolor(String color, int[] rows) {
        record("grid " + getKey() + ": rows " + Arrays.toString(rows) + " backcolor " + color);
    }

    /** 行锁定与否，记为 "grid KEY: rows [..] lock true|false" */
    public void setRowLock(boolean lock, int[] rows) {
        record("grid " + getKey() + ": rows " + Arrays.toString(rows) + " lock " + lock);
    }

    public void setCollapse(boolean collapse) {
        record("grid " + getKey() + ": " + (collapse ? "collapse" : "expand") + " all");
    }

    /** 列的属性（表头、背景色等），记为 "grid KEY: column FIELD NAME=VALUE" */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        record("grid " + getKey() + ": column " + fieldKey + " " + property + "=" + value);
    }

    public void setCellStyle(List<CellStyle> styles) {
        record("grid " + getKey() + ": style " + styles);
    }
}
