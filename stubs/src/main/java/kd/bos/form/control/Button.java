// Stand-in for the Kingdee Cosmic platform's Button: a clickable control.
package kd.bos.form.control;

public class Button extends Control {
}
