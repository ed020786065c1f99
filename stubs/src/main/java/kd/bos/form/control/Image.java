// Stand-in for the Kingdee Cosmic platform's Image control: the picture it shows is recorded as "image KEY: URL".
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        record("image " + getKey() + ": " + url);
    }
}
