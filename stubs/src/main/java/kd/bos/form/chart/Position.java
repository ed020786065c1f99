// Stand-in for the Kingdee Cosmic platform's Position (chart positions).
package kd.bos.form.chart;

public enum Position {
    top, inside
}
