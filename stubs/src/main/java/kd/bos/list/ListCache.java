// Stand-in for the Kingdee Cosmic platform's ListCache: what a list keeps in its page cache; the list filter it
// was opened with is not kept across requests here, so its filter parameter is an empty one.
package kd.bos.list;

import kd.bos.form.IPageCache;

public class ListCache {

    public ListCache(IPageCache pageCache) {
    }

    public ListFilterParameter getListViewFilterParameter() {
        return new ListFilterParameter();
    }
}
