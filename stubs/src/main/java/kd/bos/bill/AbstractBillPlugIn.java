// Stand-in for the Kingdee Cosmic platform's AbstractBillPlugIn: the base of bill edit-form plug-ins; its
// callbacks are those of AbstractFormPlugin.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
