// Stand-in for the Kingdee Cosmic platform's Tab: the tab control; the runner's `tab PAGE` (a user) or a plug-in's
// activeTab selects a page and tells the tab-select listeners. Until then the current page is the first one the
// form's metadata lists for it ("tabpages": {"TABKEY": ["page", ...]}), as the platform shows the first page.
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
        com.alibaba.fastjson.JSONObject pages = ((kd.bos.mvc.form.FormView) getView()).getMeta().getJSONObject("tabpages");
        if (currentTab == null && pages != null && pages.getJSONArray(getKey()) != null) {
            return pages.getJSONArray(getKey()).getString(0);
        }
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
