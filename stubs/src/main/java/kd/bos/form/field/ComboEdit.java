// Stand-in for the Kingdee Cosmic platform's ComboEdit: the edit control of a combo field; the items a plug-in
// sets are recorded as "combo KEY: [value=caption, ...]".
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        record("combo " + getKey() + ": " + items);
    }
}
