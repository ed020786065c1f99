// Stand-in for the Kingdee Cosmic platform's Tab: the tab control; the runner's `tab PAGE` (a user) or a plug-in's
// activeTab selects a page and tells the tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** 插件激活一页：记下，并如平台的客户端切换后那样告诉监听 */
    public void activeTab(String tabKey) {
        record("tab " + getKey() + ": " + tabKey);
        select(tabKey);
    }

    /** 用户选中一页：告诉监听 */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
