// Stand-in for the Kingdee Cosmic platform's FilterContainerSearchClickArgs: a user's search on the list's filter
// panel. The current common filter is the one the user just changed ({"FieldName": [field], "Value": [values]});
// the filter values hold every common filter set so far under "customfilter", in the same form.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient Map<String, List<Object>> currentCommonFilter;
    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter,
            Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    /** 某一过滤字段的第一个值，没有时为 null */
    public Object getFilterValue(String fieldName) {
        for (Map<String, List<Object>> filter : filterValues.get("customfilter")) {
            if (fieldName.equals(filter.get("FieldName").get(0))) {
                List<Object> values = filter.get("Value");
                return values == null || values.isEmpty() || "".equals(values.get(0)) ? null : values.get(0);
            }
        }
        return null;
    }
}
