// Stand-in for the Kingdee Cosmic platform's BeforeF7ViewDetailEvent: the detail of a basedata value (its pk)
// about to be shown; a plug-in may cancel the platform's own view.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
