// Stand-in for the Kingdee Cosmic platform's HyperlinkAp: a hyperlink made at run time (its text is its name).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HyperlinkAp extends ControlAp {

    public HyperlinkAp() {
        super("hyperlink");
    }

    public void setLinkUrl(String linkUrl) {
        properties.put("linkUrl", linkUrl);
    }
}
