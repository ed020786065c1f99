// Stand-in for the Kingdee Cosmic platform's BarSeries: a bar series of a histogram chart.
package kd.bos.form.chart;

public class BarSeries extends Series {

    public BarSeries(String name) {
        super(name);
    }

    public void setBarWidth(String barWidth) {
    }

    public void setStack(String stack) {
    }

    /**
     * Ignored here; the platform colours the bars.
     */
    public void setColor(String color) {
    }

    public void setLabel(Label label) {
    }
}
