// Stand-in for the Kingdee Cosmic platform's TextEdit: the edit control of a text field; a click on its button (the
// runner's `click KEY`) tells the button click listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
