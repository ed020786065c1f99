// Stand-in for the Kingdee Cosmic platform's YAlign (chart vertical alignments).
package kd.bos.form.chart;

public enum YAlign {
    top
}
