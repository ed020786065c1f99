// Stand-in for the Kingdee Cosmic platform's SearchEnterEvent: a user pressed Enter in a Search control; the source
// is the Search control, with the text typed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
