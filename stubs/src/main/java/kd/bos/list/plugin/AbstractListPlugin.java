// Stand-in for the Kingdee Cosmic platform's AbstractListPlugin: the base of list plug-ins; getView() is the
// list's view (kd.bos.mvc.list.ListView) and the list-only callbacks do nothing until overridden.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
