// Stand-in for the Kingdee Cosmic platform's ShowType: the ways a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
