// Stand-in for the Kingdee Cosmic platform's chart Axis: an axis with its categories (x) or none (y).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Axis {

    private final List<String> categories;

    Axis(List<String> categories) {
        this.categories = categories == null ? null : new ArrayList<>(categories);
    }

    List<String> getCategories() {
        return categories;
    }

    public void setInterval(int interval) {
    }

    /**
     * Ignored here; the platform sets the axis maximum.
     */
    public void setMax(Number max) {
    }

    public void setPropValue(String key, Map<String, Object> value) {
    }
}
