// Stand-in for the Kingdee Cosmic platform's HyperLinkClickArgs: a hyperlink click on a list's row, told to the
// list plug-ins (billListHyperLinkClick); a cancel stops the list's own link (opening the row's bill).
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
