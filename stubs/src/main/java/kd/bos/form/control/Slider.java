// Stand-in for the Kingdee Cosmic platform's Slider: a range slider (left and right value). A plug-in's setting is
// recorded as "slider KEY: [LEFT, RIGHT]"; a user's move (the runner's `slide KEY LEFT RIGHT`) tells the slider
// listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.SliderEvent;
import kd.bos.form.control.events.SliderListener;

public class Slider extends Control {

    private final List<SliderListener> sliderListeners = new ArrayList<>();

    public void addSliderListener(SliderListener listener) {
        sliderListeners.add(listener);
    }

    public void setSliderValue(Number left, Number right) {
        record("slider " + getKey() + ": " + Arrays.asList(left, right));
    }

    /** 用户拖动滑块 */
    public void slide(Number left, Number right) {
        SliderEvent event = new SliderEvent(this, new Number[]{left, right});
        for (SliderListener listener : new ArrayList<>(sliderListeners)) {
            listener.update(event);
        }
    }
}
