// Stand-in for the Kingdee Cosmic platform's Video control: the video it plays is recorded as "video KEY: URL".
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Video extends Control {

    public void setSrc(String src) {
        record("video " + getKey() + ": " + src);
    }
}
