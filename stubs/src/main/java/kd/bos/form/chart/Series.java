// Stand-in for the Kingdee Cosmic platform's chart Series: a named series of a chart with its data.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Series {

    private final String name;
    protected List<Object> data = new ArrayList<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setData(Object[] data) {
        this.data = new ArrayList<>(Arrays.asList(data));
    }

    /**
     * Empty body: properties are dropped here, unlike the platform.
     */
    public void setPropValue(String key, Map<String, Object> value) {
    }

    String getDataText() {
        return data.toString();
    }
}
