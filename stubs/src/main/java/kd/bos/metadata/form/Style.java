// Stand-in for the Kingdee Cosmic platform's Style: a control's border ("b"), padding ("p") and margin ("m"), given
// to the client as a map (getStyle) of the sides set ("t", "r", "b", "l").
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private final Map<String, Object> style = new LinkedHashMap<>();

    public void setBorder(Border border) {
        style.put("b", border.getSides());
    }

    public void setPadding(Padding padding) {
        style.put("p", padding.getSides());
    }

    public void setMargin(Margin margin) {
        style.put("m", margin.getSides());
    }

    public Map<String, Object> getStyle() {
        return style;
    }

    @Override
    public String toString() {
        return style.toString();
    }
}
