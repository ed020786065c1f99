// Stand-in for the Kingdee Cosmic platform's DateEdit: the edit control of a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
