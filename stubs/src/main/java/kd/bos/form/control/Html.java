// Stand-in for the Kingdee Cosmic platform's Html: shows the HTML a plug-in sets (recorded as "html KEY: ...").
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String content) {
        record("html " + getKey() + ": " + content);
    }
}
