// Stand-in for the Kingdee Cosmic platform's Container: a panel of controls; collapsing it is recorded as
// "collapse KEY: true|false", controls it adds at run time as "controls KEY: [...]".
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    /** 插件在运行时加入的控件（ControlAp.createControl 的 map），记为 "controls KEY: [...]"；没有控件时无效果 */
    public void addControls(List<Map<String, Object>> controls) {
        if (!controls.isEmpty()) {
            record("controls " + getKey() + ": " + controls);
        }
    }

    public void setCollapse(boolean collapse) {
        record("collapse " + getKey() + ": " + collapse);
    }
}
