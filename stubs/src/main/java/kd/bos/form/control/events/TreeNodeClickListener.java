// Stand-in for the Kingdee Cosmic platform's TreeNodeClickListener: told when a user clicks a tree node.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent event);
}
