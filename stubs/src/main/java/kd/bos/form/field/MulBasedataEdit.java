// Stand-in for the Kingdee Cosmic platform's MulBasedataEdit: the edit control of a multi-basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
