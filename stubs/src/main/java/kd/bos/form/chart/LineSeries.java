// Stand-in for the Kingdee Cosmic platform's LineSeries: a line series of a histogram chart.
package kd.bos.form.chart;

public class LineSeries extends Series {

    public LineSeries(String name) {
        super(name);
    }

    /**
     * Empty body: the axis index is dropped here, unlike the platform.
     */
    public void setYAxisIndex(int index) {
    }
}
