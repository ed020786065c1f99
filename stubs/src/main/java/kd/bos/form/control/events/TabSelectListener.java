// Stand-in for the Kingdee Cosmic platform's TabSelectListener: told when a user selects a tab page.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
