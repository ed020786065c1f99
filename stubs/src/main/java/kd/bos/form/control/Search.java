// Stand-in for the Kingdee Cosmic platform's Search: a search box; a user's Enter (the runner's `search KEY TEXT`)
// tells its enter listeners the text typed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** 用户在搜索框回车 */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(event);
        }
    }
}
