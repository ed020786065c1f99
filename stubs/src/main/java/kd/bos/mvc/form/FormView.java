// Stand-in for the Kingdee Cosmic platform's form view: an open form (its show parameter, metadata, model, page
// cache, controls and plug-ins). What a plug-in shows a user through it is recorded as one line per effect
// (standin.Host prints them after each command); operations run beforeDoOperation, the operation's own effect,
// afterDoOperation; closing returns the form's data to the plug-in named by its CloseCallBack.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

public class FormView implements IFormView {

    protected final Host host;
    private final FormView parent;
    private final FormShowParameter parameter;
    protected final JSONObject meta;
    private FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private Object returnData;
    private String closeActionId;
    private boolean closed;

    public FormView(Host host, FormView parent, FormShowParameter parameter, JSONObject meta) {
        this.host = host;
        this.parent = parent;
        this.parameter = parameter;
        this.meta = meta;
    }

    /** 记下一条插件给用户的效果 */
    public void record(String effect) {
        host.record(effect);
    }

    public void setModel(FormDataModel model) {
        this.model = model;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public FormView getParent() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** 控件由元数据定：controls 里的类别，或字段的类型 */
    private Control createControl(String key) {
        JSONObject others = meta.getJSONObject("controls");
        String kind = others == null ? null : others.getString(key);
        if (kind == null) {
            kind = fieldKind(meta.getJSONObject("fields"), key);
        }
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "html":
                return new Html();
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "treeview":
                return new TreeView();
            case "search":
                return new Search();
            case "workcalendar":
                return new WorkCalendar();
            case "basedata":
                return new BasedataEdit();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "date":
                return new DateEdit();
            case "combo":
                return new ComboEdit();
            case "entry":
                return new EntryGrid();
            case "treeentry":
                return new TreeEntryGrid();
            case "field":
                return new TextEdit();
            default:
                return new Control();
        }
    }

    private static String fieldKind(JSONObject fields, String key) {
        if (fields == null) {
            return null;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object spec = field.getValue();
            JSONObject entry = spec instanceof JSONObject ? ((JSONObject) spec).getJSONObject("entry") : null;
            if (field.getKey().equals(key)) {
                if (entry != null) {
                    return entry.getBooleanValue("tree") ? "treeentry" : "entry";
                }
                String type = spec.toString().split(":")[0];
                return type.contains("basedata") || "date".equals(type) || "combo".equals(type) ? type : "field";
            }
            String inner = entry == null ? null : fieldKind(entry.getJSONObject("fields"), key);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    private String getKind() {
        return meta.getString("kind");
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** 操作：beforeDoOperation（可取消）、操作本身、afterDoOperation */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        ListSelectedRowCollection selected = getSelectedData();
        FormOperate operate = new FormOperate(operateKey, selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("cancelled: " + operateKey);
            return new OperationResult(false);
        }
        doOperation(operateKey);
        record("done: " + operateKey);
        OperationResult result = new OperationResult(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** 操作时选中的列表行（表单没有） */
    protected ListSelectedRowCollection getSelectedData() {
        return new ListSelectedRowCollection();
    }

    /** 操作本身的效果：单据/基础资料的 save 保存数据，close 关闭表单；其余操作只有插件的效果 */
    protected void doOperation(String operateKey) {
        if ("save".equals(operateKey) && ("bill".equals(getKind()) || "base".equals(getKind()))) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        } else if ("close".equals(operateKey)) {
            close();
        }
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        StringBuilder line = new StringBuilder("showForm " + showParameter.getFormId());
        line.append(" status=").append(showParameter.getStatus());
        if (showParameter instanceof BillShowParameter && ((BillShowParameter) showParameter).getPkId() != null) {
            line.append(" pk=").append(((BillShowParameter) showParameter).getPkId());
        }
        if (showParameter.getCloseCallBack() != null) {
            line.append(" callback=").append(showParameter.getCloseCallBack().getActionId());
        }
        line.append(" params=").append(showParameter.getCustomParams());
        record(line.toString());
        host.open(showParameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnData: " + Host.text(data));
    }

    /** 以此动作号关闭（运行器的 return 命令） */
    public void setCloseActionId(String actionId) {
        closeActionId = actionId;
    }

    /** 关闭：回到父表单，父表单上 CloseCallBack 指定的插件收到 closedCallBack 与返回的数据 */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        record("close: " + getEntityId());
        host.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack == null || parent == null) {
            return;
        }
        String actionId = closeActionId != null ? closeActionId : callBack.getActionId();
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, actionId, returnData);
        for (IFormPlugin plugin : new ArrayList<>(parent.plugins)) {
            if (plugin == callBack.getPlugin()
                    || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        showMessage(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("confirm " + listener.getCallBackId() + ": " + message);
        host.confirm(this, options, listener);
    }

    /** 控件元数据（样式、颜色、文字等）的改动，记为 "metadata KEY: {属性=值, ...}"（属性按名排序） */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        record("metadata " + key + ": " + new java.util.TreeMap<>(properties));
    }

    /** 用户回答确认框：给监听指定的插件，未指定时给表单的全部插件 */
    public void answer(ConfirmCallBackListener listener, MessageBoxResult result) {
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(event);
            }
        }
    }
}
