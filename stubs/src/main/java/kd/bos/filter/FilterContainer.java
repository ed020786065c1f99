// Stand-in for the Kingdee Cosmic platform's FilterContainer: a list's filter panel ("filtercontainerap"); its
// items are the scheme bar (0) and the common filters' grid view (1).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final List<Control> items = new ArrayList<>();

    public FilterContainer() {
        items.add(new Control());
        items.add(new FilterGridView());
    }

    public List<Control> getItems() {
        return items;
    }

    /** 过滤面板的上下文：常用过滤与快速过滤当前的条件 */
    public FilterContainerContext getContext() {
        kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) getView();
        return new FilterContainerContext(list.clientQueryFilters(), list.fastQueryFilters());
    }

    /** 常用过滤的各列 */
    public List<Control> getColumns() {
        return ((FilterGridView) items.get(1)).getItems();
    }
}
