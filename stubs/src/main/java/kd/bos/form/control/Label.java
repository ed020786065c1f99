// Stand-in for the Kingdee Cosmic platform's Label: shows the text a plug-in sets (recorded as "label KEY: ...").
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        record("label " + getKey() + ": " + text);
    }
}
