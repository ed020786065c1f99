// Stand-in for the Kingdee Cosmic platform's AfterF7SelectEvent: a user picked rows in a basedata field's lookup;
// its source is the field's edit control.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
