// Stand-in for the Kingdee Cosmic platform's TabPage: one page of a tab; its text is recorded as "text KEY: ...".
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public void setText(LocaleString text) {
        record("text " + getKey() + ": " + text.getLocaleValue());
    }
}
