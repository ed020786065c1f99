// Stand-in for the Kingdee Cosmic platform's MessageTypes: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
