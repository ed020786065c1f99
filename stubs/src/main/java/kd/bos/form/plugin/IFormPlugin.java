// Stand-in for the Kingdee Cosmic platform's IFormPlugin: what the host calls on every form plug-in, in the
// order of a form's life (see standin.Host), and where callbacks of child forms and confirms arrive.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {

    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);

    void afterCreateNewData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);

    void pageRelease(EventObject e);
}
