// Stand-in for the Kingdee Cosmic platform's chart Label (labels on a series' items).
package kd.bos.form.chart;

public class Label {

    /**
     * Empty body: no label setting takes effect here, unlike the platform.
     */
    public void setShow(boolean show) {
    }

    public void setFontSize(String fontSize) {
    }

    public void setPosition(Position position) {
    }
}
