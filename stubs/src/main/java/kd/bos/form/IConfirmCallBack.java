// Stand-in for the Kingdee Cosmic platform's IConfirmCallBack: receives the user's answer to a confirm.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent event);
}
