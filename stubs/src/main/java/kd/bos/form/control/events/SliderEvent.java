// Stand-in for the Kingdee Cosmic platform's SliderEvent: a slider moved, with its values (left, right).
package kd.bos.form.control.events;

import java.util.EventObject;

public class SliderEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Number[] value;

    public SliderEvent(Object source, Number[] value) {
        super(source);
        this.value = value;
    }

    public Number[] getValue() {
        return value;
    }
}
