// Stand-in for the Kingdee Cosmic platform's BeforeF7ViewDetailListener: told before a basedata field shows the
// detail of its value.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent event);
}
