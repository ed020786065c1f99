// Stand-in for the Kingdee Cosmic platform's AbstractMobFormPlugin: the base of a mobile form's plug-ins; the
// platform calls it as it calls a form plug-in (AbstractFormPlugin).
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
