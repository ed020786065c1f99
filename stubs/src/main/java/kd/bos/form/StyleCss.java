// Stand-in for the Kingdee Cosmic platform's StyleCss: the size a form is shown with.
package kd.bos.form;

public class StyleCss {

    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
