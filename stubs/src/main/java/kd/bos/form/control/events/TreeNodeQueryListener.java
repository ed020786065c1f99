// Stand-in for the Kingdee Cosmic platform's TreeNodeQueryListener: asked for a node's children when a user expands it.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent event);
}
