// Stand-in for the Kingdee Cosmic platform's SliderListener: told when a user moves a slider.
package kd.bos.form.control.events;

public interface SliderListener {

    void update(SliderEvent event);
}
