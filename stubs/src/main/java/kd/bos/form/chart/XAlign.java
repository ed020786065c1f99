// Stand-in for the Kingdee Cosmic platform's XAlign (chart horizontal alignments).
package kd.bos.form.chart;

public enum XAlign {
    left, right
}
