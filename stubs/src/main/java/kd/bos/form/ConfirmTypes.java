// Stand-in for the Kingdee Cosmic platform's ConfirmTypes: the kind of a confirm box (only its look differs).
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
