// Stand-in for the Kingdee Cosmic platform's AfterF7SelectListener: told after a user picked in a field's lookup.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}
