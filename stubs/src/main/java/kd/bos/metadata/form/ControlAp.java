// Stand-in for the Kingdee Cosmic platform's ControlAp: the metadata of a control made by a plug-in at run time;
// createControl() gives it to the client as a map ("key", "type" and each property set, in the order set).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    protected final Map<String, Object> properties = new LinkedHashMap<>();

    protected ControlAp(String type) {
        properties.put("key", null);
        properties.put("type", type);
    }

    public void setKey(String key) {
        properties.put("key", key);
    }

    public void setName(LocaleString name) {
        properties.put("name", name == null ? null : name.toString());
    }

    public void setWidth(LocaleString width) {
        properties.put("width", width.toString());
    }

    public void setHeight(LocaleString height) {
        properties.put("height", height.toString());
    }

    public void setFontSize(int fontSize) {
        properties.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        properties.put("foreColor", foreColor);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        properties.put("autoTextWrap", autoTextWrap);
    }

    public void setTextAlign(String textAlign) {
        properties.put("textAlign", textAlign);
    }

    public void setAlignSelf(String alignSelf) {
        properties.put("alignSelf", alignSelf);
    }

    public void setStyle(Style style) {
        properties.put("style", style.getStyle());
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(properties);
    }
}
