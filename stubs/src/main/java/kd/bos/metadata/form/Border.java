// Stand-in for the Kingdee Cosmic platform's Border: the four borders of a control's style ("1px_solid_#COLOR").
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Border {

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setRight(String right) {
        sides.put("r", right);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    public void setLeft(String left) {
        sides.put("l", left);
    }

    Map<String, Object> getSides() {
        return sides;
    }
}
