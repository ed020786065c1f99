// Stand-in for the Kingdee Cosmic platform's Control: a control of an open form, made by the view from the
// form's metadata (field type or "controls" kind); what a plug-in changes on it is recorded by the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** 用户点击：先 beforeClick 再 click，发给注册的监听 */
    public void click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(new BeforeClickEvent(this));
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }

    /** 记下插件对控件的改动（运行器在命令后打印） */
    protected void record(String change) {
        ((FormView) view).record(change);
    }
}
