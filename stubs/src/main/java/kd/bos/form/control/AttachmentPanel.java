// Stand-in for the Kingdee Cosmic platform's AttachmentPanel: a user's upload (the runner's `upload KEY FILE`, the
// file kept by the temp file cache) tells the upload listeners the file's url and name.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** 用户上传文件 */
    public void upload(String url, String name) {
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("name", name);
        UploadEvent event = new UploadEvent(this, new Object[]{file});
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
    }
}
