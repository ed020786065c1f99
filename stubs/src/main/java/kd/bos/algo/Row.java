/* Stand-in for the Kingdee Cosmic platform's Row: one row of a DataSet, its values keyed by the select names (e.g. "org.id"). */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("DataSet 没有字段 " + name);
        }
        return values.get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }
}
