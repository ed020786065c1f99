/*
 * Stand-in for the Kingdee Cosmic platform's LocaleString: a text per language (a map lang -> text).
 * The current language is always zh_CN; toString() is the current text ("" when none).
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
    static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANG, value);
    }

    /** value is a text, or another LocaleString whose current text is taken. */
    public LocaleString(String lang, Object value) {
        put(lang, value == null ? null : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString());
    }

    public String getLocaleValue() {
        return get(LANG);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
