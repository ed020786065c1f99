// Stand-in for the Kingdee Cosmic platform's UploadListener: told when a user uploads files on a control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
