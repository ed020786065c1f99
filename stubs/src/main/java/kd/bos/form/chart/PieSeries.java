// Stand-in for the Kingdee Cosmic platform's PieSeries: the slices of a pie chart, each a name and a value.
package kd.bos.form.chart;

import java.math.BigDecimal;

public class PieSeries extends Series {

    public PieSeries(String name) {
        super(name);
    }

    /**
     * The colour is ignored here; only "name=value" is kept.
     */
    public void addData(String itemName, BigDecimal value, String color) {
        data.add(itemName + "=" + (value == null ? null : value.stripTrailingZeros().toPlainString()));
    }

    public void setCenter(String x, String y) {
    }

    public void setRadius(String radius) {
    }
}
