// Stand-in for the Kingdee Cosmic platform's ClickListener: told before and when a control is clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
