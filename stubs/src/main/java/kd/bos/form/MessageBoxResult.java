// Stand-in for the Kingdee Cosmic platform's MessageBoxResult: the button a user pressed (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
