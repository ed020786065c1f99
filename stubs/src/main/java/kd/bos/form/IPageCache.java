// Stand-in for the Kingdee Cosmic platform's IPageCache: a per-form String cache kept while the form is open.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}
