// Stand-in for the Kingdee Cosmic platform's BillList: a list of an entity's stored objects placed on a form
// (metadata "controls": {"KEY": "billlist:ENTITY[:ENTRY]"}; with an entry, one row per entry row). refreshData
// loads the objects that pass its filter parameter (a filter on "ENTRY.x" also keeps only the entry rows that pass)
// in its order and records "list KEY: [pk/entry pk, ...]"; cell colours are recorded as "list KEY: style ...".
// The runner's `link FIELD ROW` on it selects the row and tells the hyperlink listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final String entity;
    private final String entry;
    private final FilterParameter filterParameter = new FilterParameter();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private ListSelectedRow selectedRow;

    /** kind: billlist:ENTITY[:ENTRY] */
    public BillList(String kind) {
        String[] parts = kind.split(":");
        entity = parts[1];
        entry = parts.length > 2 ? parts[2] : null;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void refreshData() {
        List<QFilter> headFilters = new ArrayList<>();
        List<QFilter> rowFilters = new ArrayList<>();
        for (QFilter filter : filterParameter.getQFilters()) {
            if (filter != null && entry != null && filter.getProperty().startsWith(entry + ".")) {
                rowFilters.add(new QFilter(filter.getProperty().substring(entry.length() + 1), filter.getCP(), filter.getValue()));
            }
            headFilters.add(filter);
        }
        rows = new ListSelectedRowCollection();
        for (DynamicObject obj : ORM.load(entity, headFilters.toArray(new QFilter[0]), filterParameter.getOrderBy())) {
            if (entry == null) {
                rows.add(new ListSelectedRow(obj.getPkValue(), rows.size()));
                continue;
            }
            for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                if (ORM.matches(entryRow, rowFilters.toArray(new QFilter[0]))) {
                    ListSelectedRow row = new ListSelectedRow(obj.getPkValue(), rows.size());
                    row.setEntryPrimaryKeyValue(entryRow.getPkValue());
                    rows.add(row);
                }
            }
        }
        List<String> keys = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            keys.add(row.getPrimaryKeyValue() + (entry == null ? "" : "/" + row.getEntryPrimaryKeyValue()));
        }
        record("list " + getKey() + ": " + keys);
    }

    /** 列表当前的全部行 */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRow;
    }

    public void setCellStyle(List<CellStyle> styles) {
        record("list " + getKey() + ": style " + styles);
    }

    /** 用户点击第 row 行的超链接：选中该行，告诉超链接监听 */
    public void hyperLinkClick(String fieldName, int row) {
        selectedRow = rows.get(row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
