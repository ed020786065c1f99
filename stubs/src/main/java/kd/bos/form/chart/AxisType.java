// Stand-in for the Kingdee Cosmic platform's AxisType (chart axis types).
package kd.bos.form.chart;

public enum AxisType {
    value
}
