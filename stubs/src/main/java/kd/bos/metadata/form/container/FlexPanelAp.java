// Stand-in for the Kingdee Cosmic platform's FlexPanelAp: a flex panel made at run time, with the controls in it
// ("items" in its map).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public FlexPanelAp() {
        super("flexpanel");
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public void setAlignContent(String alignContent) {
        properties.put("alignContent", alignContent);
    }

    public void setAlignItems(String alignItems) {
        properties.put("alignItems", alignItems);
    }

    public void setWrap(boolean wrap) {
        properties.put("wrap", wrap);
    }

    public void setOverflow(String overflow) {
        properties.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
