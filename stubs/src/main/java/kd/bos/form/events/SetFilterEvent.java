// Stand-in for the Kingdee Cosmic platform's SetFilterEvent: told to list plug-ins before the list loads its rows;
// the filters a plug-in adds narrow them, the order a plug-in sets ("field [asc|desc], ...", dotted paths allowed) sorts the rows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private String orderBy;
    private final List<QFilter> qFilters = new ArrayList<>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    /** 列表的过滤条件：插件可增删，列表只列出通过全部条件的对象 */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
