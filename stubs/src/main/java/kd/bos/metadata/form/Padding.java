// Stand-in for the Kingdee Cosmic platform's Padding: the four paddings of a control's style.
package kd.bos.metadata.form;

public class Padding extends Border {
}
