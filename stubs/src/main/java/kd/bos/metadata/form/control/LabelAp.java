// Stand-in for the Kingdee Cosmic platform's LabelAp: a label made at run time (its text is its name).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public LabelAp() {
        super("label");
    }
}
