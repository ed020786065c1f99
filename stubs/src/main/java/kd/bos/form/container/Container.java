// Stand-in for the Kingdee Cosmic platform's Container: a panel of controls; collapsing it is recorded as
// "collapse KEY: true|false".
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        record("collapse " + getKey() + ": " + collapse);
    }
}
