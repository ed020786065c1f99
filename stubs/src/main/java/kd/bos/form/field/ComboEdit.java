// Stand-in for the Kingdee Cosmic platform's ComboEdit: the edit control of a combo field.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
