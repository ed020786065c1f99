// Stand-in for the Kingdee Cosmic platform's ChartClickEvent: a click on a chart's series item (series name and item name).
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.chart.Chart;

public class ChartClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String seriesName;
    private final String name;

    public ChartClickEvent(Chart source, String seriesName, String name) {
        super(source);
        this.seriesName = seriesName;
        this.name = name;
    }

    @Override
    public Chart getSource() {
        return (Chart) super.getSource();
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getName() {
        return name;
    }
}
