// Stand-in for the Kingdee Cosmic platform's BeforeClickEvent: told to click listeners before a click.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
