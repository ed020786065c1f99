// Stand-in for the Kingdee Cosmic platform's VectorAp: an icon (font class) made at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    public VectorAp() {
        super("vector");
    }

    public void setfontClass(String fontClass) {
        properties.put("fontClass", fontClass);
    }
}
