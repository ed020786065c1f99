// Stand-in for the Kingdee Cosmic platform's FilterGridView: the common filters of a list's filter panel, in the
// order the list's metadata ("filters") gives them.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
