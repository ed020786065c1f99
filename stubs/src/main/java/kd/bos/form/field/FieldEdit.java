// Stand-in for the Kingdee Cosmic platform's FieldEdit: an edit control of a field (its key is the field key).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
