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
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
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
import kd.bos.form.events.BeforeClosedEvent;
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
    /** 页面标识：每个打开的表单一个 */
    private final String pageId = java.util.UUID.randomUUID().toString();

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

    /** 表单的元数据 */
    public JSONObject getMeta() {
        return meta;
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
        if (kind.startsWith("billlist:")) {
            return new kd.bos.list.BillList(kind);
        }
        switch (kind) {
            case "html":
                return new Html();
            case "customcontrol":
                return new kd.bos.ext.form.control.CustomControl();
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "treeview":
                return new TreeView();
            case "filtercontainer":
                return new kd.bos.filter.FilterContainer();
            case "tab":
                return new Tab();
            case "tabpage":
                return new kd.bos.form.container.TabPage();
            case "container":
                return new kd.bos.form.container.Container();
            case "search":
                return new Search();
            case "workcalendar":
                return new WorkCalendar();
            case "piechart":
                return new kd.bos.form.chart.PieChart();
            case "histogramchart":
                return new kd.bos.form.chart.HistogramChart();
            case "attachmentpanel":
                return new kd.bos.form.control.AttachmentPanel();
            case "image":
                return new kd.bos.form.control.Image();
            case "slider":
                return new kd.bos.form.control.Slider();
            case "video":
                return new kd.bos.ext.form.control.Video();
            case "daterange":
                return new kd.bos.form.field.DateRangeEdit();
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
    public String getPageId() {
        return pageId;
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

    /** 操作本身的效果：单据/基础资料的 save 保存数据，单据的 submit/audit 把单据状态置为 B/C 并保存，close 关闭表单；其余操作只有插件的效果 */
    protected void doOperation(String operateKey) {
        if ("save".equals(operateKey) && ("bill".equals(getKind()) || "base".equals(getKind()))) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        } else if (("submit".equals(operateKey) || "audit".equals(operateKey)) && "bill".equals(getKind())) {
            // 提交：单据状态为 B（已提交）并保存；审核：为 C（已审核）并保存
            String statusField = model.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
            model.getDataEntity().set(statusField, "submit".equals(operateKey) ? "B" : "C");
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        } else if ("close".equals(operateKey)) {
            close();
        } else if (meta.getJSONObject("saveops") != null && meta.getJSONObject("saveops").containsKey(operateKey)) {
            saveAs(meta.getJSONObject("saveops").getString(operateKey));
        } else if (meta.getJSONObject("entryops") != null && meta.getJSONObject("entryops").containsKey(operateKey)) {
            entryOperation(meta.getJSONObject("entryops").getString(operateKey));
        }
    }

    /**
     * 保存为另一实体的记录（元数据 saveops 给操作与实体，如移动端表单的数据存为单据）：新记录取表单数据里同名的字段
     * （基础资料按 id，分录逐行），创建人、修改人为当前用户，创建时间、修改时间为此刻
     */
    private void saveAs(String entity) {
        DynamicObject record = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        copyFields(model.getDataEntity(), record);
        java.util.Date now = new java.util.Date();
        for (String field : new String[]{"creator", "modifier", "createtime", "modifytime"}) {
            if (record.getDynamicObjectType().getProperty(field) != null) {
                record.set(field, field.endsWith("time") ? now : kd.bos.context.RequestContext.get().getCurrUserId());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (from.getDynamicObjectType().getProperty(name) == null || p == to.getDynamicObjectType().getPrimaryKey()) {
                continue;
            }
            if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                from.getDynamicObjectCollection(name).forEach(row -> ids.add(row.get("fbasedataid_id")));
                to.set(name, ids);
            } else if (p instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    copyFields(row, to.getDynamicObjectCollection(name).addNew());
                }
            } else if (p instanceof kd.bos.entity.property.BasedataProp) {
                to.set(name, from.get(name + "_id"));
            } else {
                to.set(name, from.get(name));
            }
        }
    }

    /**
     * 分录操作（元数据 entryops 给操作的类别与分录，"newentry:ENTRY"）：newentry 在末尾新增一行，insertentry 在选中行下
     * 插入一个下级行，两者都选中并聚焦新行；deleteentry 删除选中行；moveup/movedown 把树形分录的选中行（连同下级）与同级行换位
     */
    private void entryOperation(String spec) {
        String entryKey = spec.split(":")[1];
        EntryGrid grid = getControl(entryKey);
        int[] selected = grid.getSelectRows();
        int row;
        if (spec.startsWith("newentry")) {
            row = model.createNewEntryRow(entryKey);
        } else if (spec.startsWith("insertentry")) {
            row = model.insertEntryRow(entryKey, selected[0]);
        } else if (spec.startsWith("moveup") || spec.startsWith("movedown")) {
            row = moveEntryRow(entryKey, selected[0], spec.startsWith("moveup"));
        } else {
            model.deleteEntryRows(entryKey, selected);
            grid.selectRows();
            return;
        }
        grid.selectRows(row);
        model.setEntryCurrentRowIndex(entryKey, row);
    }

    /** 树形分录的行连同其下级与上一个（下一个）同级行连同其下级交换位置，返回行的新位置；没有同级行时不动 */
    private int moveEntryRow(String entryKey, int row, boolean up) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Object pid = rows.get(row).get("pid");
        int brother = -1;
        for (int i = row + (up ? -1 : 1); i >= 0 && i < rows.size() && brother < 0; i += up ? -1 : 1) {
            brother = String.valueOf(rows.get(i).get("pid")).equals(String.valueOf(pid)) ? i : -1;
        }
        if (brother < 0) {
            return row;
        }
        int first = Math.min(row, brother);
        int second = Math.max(row, brother);
        List<DynamicObject> upper = new ArrayList<>(rows.subList(first, second));
        List<DynamicObject> lower = new ArrayList<>(rows.subList(second, second + subTreeSize(rows, second)));
        rows.subList(first, second + lower.size()).clear();
        rows.addAll(first, upper);
        rows.addAll(first, lower);
        return up ? first : first + lower.size();
    }

    private static int subTreeSize(kd.bos.dataentity.entity.DynamicObjectCollection rows, int row) {
        List<String> ids = new ArrayList<>();
        ids.add(String.valueOf(rows.get(row).getPkValue()));
        int i = row + 1;
        while (i < rows.size() && ids.contains(String.valueOf(rows.get(i).get("pid")))) {
            ids.add(String.valueOf(rows.get(i++).getPkValue()));
        }
        return ids.size();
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
        // 自定义参数经页面的 JSON 传给打开的表单：日期成为其文字 yyyy-MM-dd HH:mm:ss
        for (Map.Entry<String, Object> param : showParameter.getCustomParams().entrySet()) {
            if (param.getValue() instanceof java.util.Date) {
                param.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(param.getValue()));
            }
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

    /** 关闭：本表单的插件收到 pageRelease，回到父表单，父表单上 CloseCallBack 指定的插件收到 closedCallBack 与返回的数据 */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(beforeClosed);
        }
        closed = true;
        record("close: " + getEntityId() + (beforeClosed.isCheckDataChange() ? "" : " (no change check)"));
        host.closed(this);
        java.util.EventObject release = new java.util.EventObject(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.pageRelease(release);
        }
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

    /**
     * Here the delay is ignored, so this records the same line as the one-argument form; the
     * platform uses the delay to set how long the tip stays on screen.
     */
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

    /**
     * Here the delay is ignored, as with the tip above; the platform uses it to set how long the
     * success notice stays shown.
     */
    @Override
    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    /**
     * Here only the message is recorded; the platform shows the detail text in the message box and
     * uses the message type for the kind of box, and both are dropped here.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        showMessage(message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
        record("detail: " + detail);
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

    /** 下载：记下文件的 url */
    @Override
    public void download(String url) {
        record("download: " + url);
    }

    /** 控件可用与否，记为 "enable KEY[ROW]: true|false" */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record("enable " + key + ": " + enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            record("enable " + key + "[" + row + "]: " + enable);
        }
    }

    /** 控件显示与否，记为 "visible KEY: true|false" */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record("visible " + key + ": " + visible);
        }
    }

    /** 数据都在模型里，刷新界面没有别的效果 */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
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
