// Stand-in for the Kingdee Cosmic platform's FilterContainerInitArgs: told to list plug-ins when a list opens and
// prepares its filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent event) {
        super(source);
        this.event = event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
