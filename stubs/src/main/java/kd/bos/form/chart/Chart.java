// Stand-in for the Kingdee Cosmic platform's Chart: a chart control holding the axes and series a plug-in gives it;
// refresh records "chart KEY [NAME]: x=[...]; SERIES=[...] ..." for the runner to print. A user's click on a
// series item (the runner's `chart KEY NAME SERIES`) reaches the click listeners as a ChartClickEvent.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Chart extends Control {

    private final List<ClickListener> chartListeners = new ArrayList<>();
    private String name;
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();

    @Override
    public void addClickListener(ClickListener listener) {
        chartListeners.add(listener);
    }

    public void clearData() {
        xAxes.clear();
        series.clear();
    }

    public void setName(LocaleString name) {
        this.name = name == null ? null : name.toString();
    }

    /**
     * Ignored in this stub; the platform shows or hides the chart's tooltips.
     */
    public void setShowTooltip(boolean showTooltip) {
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }

    /** 把图表发给前端：记下名称、横轴与各系列的数据 */
    public void refresh() {
        StringBuilder text = new StringBuilder("chart " + getKey() + (name == null ? "" : " " + name) + ":");
        for (Axis axis : xAxes) {
            text.append(" x=").append(axis.getCategories()).append(';');
        }
        for (Series one : series) {
            text.append(' ').append(one.getName()).append('=').append(one.getDataText()).append(';');
        }
        record(text.substring(0, text.length() - (text.charAt(text.length() - 1) == ';' ? 1 : 0)));
    }

    /** 用户点击某系列的某项 */
    public void click(String seriesName, String itemName) {
        for (ClickListener listener : new ArrayList<>(chartListeners)) {
            listener.click(new ChartClickEvent(this, seriesName, itemName));
        }
    }
}
