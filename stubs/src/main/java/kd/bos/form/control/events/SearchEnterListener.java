// Stand-in for the Kingdee Cosmic platform's SearchEnterListener: told when a user presses Enter in a Search control;
// the two list hooks answer nothing unless a plug-in gives them.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);

    default List<String> getSearchList(SearchEnterEvent evt) {
        return null;
    }

    default List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        return null;
    }
}
