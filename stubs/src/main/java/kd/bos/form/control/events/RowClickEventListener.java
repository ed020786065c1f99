// Stand-in for the Kingdee Cosmic platform's RowClickEventListener: told when a user clicks an entry grid row.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
