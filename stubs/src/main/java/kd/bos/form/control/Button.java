// Stand-in for the Kingdee Cosmic platform's Button: a clickable control.
package kd.bos.form.control;

public class Button extends Control {

    /** 上传按钮：记下上传监听（上传由 upload 命令给附件面板） */
    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
    }
}
