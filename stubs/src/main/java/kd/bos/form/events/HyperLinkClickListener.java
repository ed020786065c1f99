// Stand-in for the Kingdee Cosmic platform's HyperLinkClickListener: told of a click on a hyperlink cell of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
