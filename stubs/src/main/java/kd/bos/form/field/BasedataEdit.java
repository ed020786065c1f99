// Stand-in for the Kingdee Cosmic platform's BasedataEdit: the edit control of a basedata field.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
