// Stand-in for the Kingdee Cosmic platform's HistogramChart: a bar/line chart with category x axes.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

public class HistogramChart extends Chart {

    public Axis createXAxis(String name, List<String> categories) {
        Axis axis = new Axis(categories);
        xAxes.add(axis);
        return axis;
    }

    public Axis createXAxis(String name, String[] categories) {
        return createXAxis(name, Arrays.asList(categories));
    }

    /**
     * The y axis is built but kept nowhere, so refresh prints none of it, while the platform's
     * chart draws it.
     */
    public Axis createYAxis(String name, AxisType type) {
        return new Axis(null);
    }

    public BarSeries createBarSeries(String name) {
        BarSeries one = new BarSeries(name);
        series.add(one);
        return one;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries one = new LineSeries(name);
        series.add(one);
        return one;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setMargin(Position position, String value) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setShowTitle(boolean showTitle) {
    }
}
