// Stand-in for the Kingdee Cosmic platform's PieChart.
package kd.bos.form.chart;

import java.util.Map;

public class PieChart extends Chart {

    public PieSeries createPieSeries(String name) {
        PieSeries one = new PieSeries(name);
        series.add(one);
        return one;
    }

    /**
     * Ignored here; the platform sets this title property.
     */
    public void setTitlePropValue(String key, String value) {
    }

    public void setTitlePropValue(String key, Map<String, Object> value) {
    }
}
