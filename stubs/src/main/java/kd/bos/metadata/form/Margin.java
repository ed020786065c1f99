// Stand-in for the Kingdee Cosmic platform's Margin: the four margins of a control's style.
package kd.bos.metadata.form;

public class Margin extends Border {
}
