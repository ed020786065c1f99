// Stand-in for the Kingdee Cosmic platform's OpenStyle: how a form is shown (tab, modal); kept, not acted on.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;
    private StyleCss styleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss styleCss) {
        this.styleCss = styleCss;
    }
}
