/*
 * Stand-in for the Kingdee Cosmic platform's host: opens forms as the platform does and runs a user's actions
 * typed as commands, one a line ("#" starts a comment), from a script file or standard input. After each command
 * it prints what the plug-ins did, one line per effect (tip:, error:, success:, message:, confirm ID:, showForm,
 * returnData:, close:, cancelled:, done:, value FIELD:, html KEY:, exception: ...). A user's tree-node click and
 * expand, Enter in a search box, and day selection on a work calendar: `node KEY ID`, `expand KEY ID`,
 * `search KEY TEXT`, `calendar KEY DATETYPE DATE[,DATE...]`. `warn`: the platform saving a warning scheme asks its
 * condition form (IEarlyWarnConditionForm) to check the conditions, then takes them as the scheme's custom params.
 * `slide KEY LEFT RIGHT`: a user moves a slider.
 * Opening a form: the model from the metadata (new data, a copy of the stored object for a copy, or the stored
 * object of the pk, whatever the status), the view and the registered plug-ins, then initialize, registerListener, preOpenForm (a cancel keeps it
 * closed), afterCreateNewData (new data), beforeBindData, afterBindData. The opened form becomes the current one.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnConditionForm;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Host {

    private final List<String> out = new ArrayList<>();
    private FormView current;
    private FormView confirmView;
    private MessageBoxOptions confirmOptions;
    private ConfirmCallBackListener confirmListener;

    /** 空的存储，未设用户与组织 */
    public Host() {
        Store.clear();
        RequestContext.set(0L, 0L);
    }

    public static void main(String[] args) throws IOException {
        PrintStream print = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Host host = new Host();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            print.println("> " + line.trim());
            String output = host.exec(line);
            if (!output.isEmpty()) {
                print.println(output);
            }
        }
    }

    /** 运行一条命令，返回它打印的效果 */
    public String exec(String command) {
        out.clear();
        String line = command.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return "";
        }
        try {
            run(line);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null && e instanceof WrappedException ? e.getCause() : e;
            cause.printStackTrace();
            record("exception: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        return String.join("\n", out);
    }

    /** data 命令：载入 JSON 记录 */
    public void data(String json) {
        Store.load(json);
    }

    public IFormView view() {
        return current;
    }

    public IDataModel model() {
        return current.getModel();
    }

    public void record(String effect) {
        out.add(effect);
    }

    private void run(String line) {
        String[] t = line.split("\\s+");
        String rest = line.substring(t[0].length()).trim();
        if (current == null && !Arrays.asList("data", "user", "org", "open", "list").contains(t[0])) {
            throw new IllegalStateException("没有打开的表单");
        }
        switch (t[0]) {
            case "data":
                try {
                    data(new String(Files.readAllBytes(Paths.get(rest)), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new WrappedException(e);
                }
                break;
            case "user":
                RequestContext.set(Long.parseLong(t[1]), RequestContext.get().getOrgId());
                break;
            case "org":
                RequestContext.set(RequestContext.get().getCurrUserId(), Long.parseLong(t[1]));
                break;
            case "open":
                // over：作为当前表单的子表单打开（没有插件打开它时）
                open(showParameter(t), Arrays.asList(t).contains("over") ? current : null);
                break;
            case "list":
                open(listParameter(t[1], t), null);
                break;
            case "set":
                set(t[1], t.length > 2 ? unquote(t[2]) : "", t.length > 3 ? Integer.parseInt(t[3]) : 0);
                break;
            case "click":
                Control control = current.getControl(t[1]);
                if (control == null) {
                    throw new IllegalArgumentException("表单 " + current.getEntityId() + " 没有控件 " + t[1]);
                }
                control.click();
                break;
            case "op":
                current.invokeOperation(t[1]);
                break;
            case "node":
                ((TreeView) current.getControl(t[1])).clickNode(t[2]);
                break;
            case "expand":
                ((TreeView) current.getControl(t[1])).expandNode(t[2]);
                break;
            case "search":
                ((Search) current.getControl(t[1])).enter(rest.substring(t[1].length()).trim());
                break;
            case "chart":
                ((kd.bos.form.chart.Chart) current.getControl(t[1])).click(rest.substring(t[1].length() + t[2].length() + 1).trim(), t[2]);
                break;
            case "calendar":
                ((WorkCalendar) current.getControl(t[1])).select(t[2], Arrays.asList(t[3].split(",")));
                break;
            case "upload":
                upload(t[1], rest.substring(t[1].length()).trim());
                break;
            case "filter":
                ((ListView) current).search(t[1], t.length > 2 ? t[2] : "");
                break;
            case "row":
                row(t[1], t[2]);
                break;
            case "tab":
                tab(t[1]);
                break;
            case "link":
                link(t[1], t.length > 2 ? Integer.parseInt(t[2]) : 0);
                break;
            case "f7":
                if (current instanceof ListView) {
                    ((ListView) current).filterF7(t[1]);
                    break;
                }
                ((kd.bos.form.field.BasedataEdit) current.getControl(t[1])).f7(t.length > 2 ? Integer.parseInt(t[2]) : 0,
                        t.length > 3 ? t[3] : "click");
                break;
            case "detail":
                ((kd.bos.form.field.BasedataEdit) current.getControl(t[1])).viewDetail(t.length > 2 ? Integer.parseInt(t[2]) : 0);
                break;
            case "pick":
                pick(t[1], t[2], t.length > 3 ? Integer.parseInt(t[3]) : 0);
                break;
            case "fastfilter":
                ((ListView) current).fastSearch(t[1], t.length > 2 ? rest.substring(t[1].length()).trim() : "");
                break;
            case "select":
                ((ListView) current).select(Arrays.asList((Object[]) t[1].split(",")));
                break;
            case "show":
                show(t.length > 1 ? t[1] : null);
                break;
            case "warn":
                warn();
                break;
            case "slide":
                ((kd.bos.form.control.Slider) current.getControl(t[1])).slide(Integer.valueOf(t[2]), Integer.valueOf(t[3]));
                break;
            case "answer":
                answer(t[1]);
                break;
            case "return":
                returnData(rest);
                break;
            case "close":
                current.close();
                break;
            case "back":
                current = current.getParent();
                break;
            default:
                throw new IllegalArgumentException("未知命令 " + t[0]);
        }
    }

    /** row ENTRY N[,N...]：用户选中分录的行（焦点在第一行），并点击第一行 */
    private void row(String entry, String rows) {
        String[] parts = rows.split(",");
        int[] selected = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            selected[i] = Integer.parseInt(parts[i]);
        }
        current.getModel().setEntryCurrentRowIndex(entry, selected[0]);
        EntryGrid grid = current.getControl(entry);
        grid.rowClick(selected[0]);
        grid.selectRows(selected);
    }

    /** tab KEY：用户选中表单上页签控件（元数据 controls 的 "tab"）的页签 KEY */
    private void tab(String key) {
        JSONObject controls = current.getMeta().getJSONObject("controls");
        for (String name : controls == null ? new ArrayList<String>() : controls.keySet()) {
            if ("tab".equals(controls.getString(name))) {
                ((Tab) current.getControl(name)).select(key);
                return;
            }
        }
        throw new IllegalArgumentException("表单 " + current.getEntityId() + " 没有页签控件");
    }

    /** link FIELD [ROW]：用户点击分录（或列表）第 ROW 行 FIELD 的超链接 */
    private void link(String field, int row) {
        // 列表表单自身模型里的分录，表单上的列表控件
        String modelEntry = current.getModel() == null ? null : FormDataModel.entryOf(current.getModel().getDataEntityType(), field);
        if (modelEntry != null) {
            ((EntryGrid) current.getControl(modelEntry)).hyperLinkClick(field, row);
            return;
        }
        JSONObject controls = current.getMeta().getJSONObject("controls");
        for (String name : controls == null ? new ArrayList<String>() : controls.keySet()) {
            if (controls.getString(name).startsWith("billlist:")) {
                ((kd.bos.list.BillList) current.getControl(name)).hyperLinkClick(field, row);
                return;
            }
        }
        if (current instanceof ListView) {
            ((ListView) current).hyperLinkClick(field, row);
            return;
        }
        String entry = FormDataModel.entryOf(current.getModel().getDataEntityType(), field);
        if (entry == null) {
            throw new IllegalArgumentException("字段 " + field + " 不在分录里");
        }
        ((EntryGrid) current.getControl(entry)).hyperLinkClick(field, row);
    }

    /** open FORMID [status=addnew|edit|view] [pk=ID] [param.KEY=VALUE ...] */
    private FormShowParameter showParameter(String[] t) {
        JSONObject meta = metadata(t[1]);
        String kind = meta.getString("kind");
        if ("list".equals(kind)) {
            return listParameter(t[1], t);
        }
        FormShowParameter parameter = "base".equals(kind) ? new BaseShowParameter()
                : "bill".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(t[1]);
        String status = null;
        for (int i = 2; i < t.length; i++) {
            String value = t[i].substring(t[i].indexOf('=') + 1);
            if (t[i].startsWith("status=")) {
                status = value.toUpperCase();
            } else if ("over".equals(t[i])) {
                continue;
            } else if (t[i].startsWith("pk=")) {
                ((BillShowParameter) parameter).setPkId(Long.parseLong(value));
                status = status == null ? "EDIT" : status;
            } else {
                param(parameter, t[i]);
            }
        }
        if (status != null && parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.valueOf(status));
        } else if (status != null) {
            parameter.setStatus(OperationStatus.valueOf(status));
        }
        return parameter;
    }

    /** list ENTITY [param.KEY=VALUE ...] */
    private ListShowParameter listParameter(String entity, String[] t) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        parameter.setBillFormId(entity);
        // 列表表单（元数据 billFormId）列的是另一实体的对象
        if (Metadata.json(entity) != null && Metadata.json(entity).containsKey("billFormId")) {
            parameter.setBillFormId(Metadata.json(entity).getString("billFormId"));
        }
        for (int i = 2; i < t.length; i++) {
            param(parameter, t[i]);
        }
        return parameter;
    }

    /** param.KEY=VALUE：true/false 为布尔，数字后加 L（如 601L）为长整数，[...]/{...} 为 JSON，其余为文本 */
    private static void param(FormShowParameter parameter, String option) {
        if (!option.startsWith("param.") || !option.contains("=")) {
            throw new IllegalArgumentException("不认识的选项 " + option);
        }
        String key = option.substring("param.".length(), option.indexOf('='));
        String value = unquote(option.substring(option.indexOf('=') + 1));
        Object parsed = "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value)
                : value.matches("-?\\d+L") ? (Object) Long.valueOf(value.substring(0, value.length() - 1))
                : value.startsWith("[") || value.startsWith("{") ? JSON.parse(value) : value;
        parameter.setCustomParam(key, parsed);
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    private static JSONObject metadata(String formId) {
        JSONObject meta = Metadata.json(formId);
        if (meta == null) {
            throw new IllegalArgumentException("没有表单 " + formId + " 的元数据");
        }
        return meta;
    }

    /** 照平台打开表单，成为当前表单；preOpenForm 取消时不打开，返回 null */
    public FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        JSONObject meta = metadata(formId);
        FormView view;
        FormDataModel model = null;
        JSONArray plugins;
        boolean newData = false;
        if (parameter instanceof ListShowParameter) {
            view = new ListView(this, parent, (ListShowParameter) parameter, meta);
            plugins = meta.getJSONArray("listPlugins");
            if (meta.containsKey("billFormId")) {
                // 列表表单自身的字段（如日历、树形分录）：新的模型
                DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
                newDefaults(data);
                model = new FormDataModel(data);
                view.setModel(model);
            }
        } else {
            view = new FormView(this, parent, parameter, meta);
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            DynamicObject data;
            if (parameter.getStatus() == OperationStatus.ADDNEW && pk != null
                    && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
                data = copyAsNew(stored(formId, pk));
                // 复制出的新单：平台的默认值（创建人、创建时间、暂存）
                newDefaults(data, false);
            } else if (pk == null) {
                data = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
                newData = true;
                newDefaults(data);
            } else {
                data = stored(formId, pk);
            }
            model = new FormDataModel(data);
            view.setModel(model);
            FormView recorder = view;
            model.addDataModelChangeListener(e -> {
                if (recorder == current) {
                    int row = e.getChangeSet()[0].getRowIndex();
                    String key = e.getProperty().getName();
                    boolean header = FormDataModel.entryOf(recorder.getModel().getDataEntityType(), key) == null;
                    record("value " + key + (header ? "" : "[" + row + "]") + ": " + text(e.getChangeSet()[0].getNewValue()));
                }
            });
            plugins = meta.getJSONArray("plugins");
        }
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            IFormPlugin plugin = newPlugin(plugins.getString(i));
            plugin.setView(view);
            view.getPlugins().add(plugin);
            if (model != null && plugin instanceof IDataModelChangeListener) {
                model.addDataModelChangeListener((IDataModelChangeListener) plugin);
            }
        }
        List<IFormPlugin> all = new ArrayList<>(view.getPlugins());
        all.forEach(IFormPlugin::initialize);
        all.forEach(p -> p.registerListener(new EventObject(view)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view);
        all.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            record("cancelled: open " + formId + (preOpen.getCancelMessage() == null ? "" : ": " + preOpen.getCancelMessage()));
            return null;
        }
        current = null;
        try {
            if (newData) {
                all.forEach(p -> p.afterCreateNewData(new EventObject(view.getModel())));
            }
            all.forEach(p -> p.beforeBindData(new EventObject(view)));
            all.forEach(p -> p.afterBindData(new EventObject(view)));
            if (view instanceof ListView) {
                ((ListView) view).initFilter();
            }
            if (view instanceof ListView && meta.containsKey("billFormId")) {
                // 列表表单打开即按过滤面板的条件取数并绑定
                ((ListView) view).bindData();
            }
            // 表单上的列表控件随表单绑定数据
            JSONObject controls = meta.getJSONObject("controls");
            for (String name : controls == null ? new ArrayList<String>() : controls.keySet()) {
                if (controls.getString(name).startsWith("billlist:")) {
                    ((kd.bos.list.BillList) view.getControl(name)).refreshData();
                }
            }
        } finally {
            // 打开中不记值的改动；打开中插件又打开的子表单留作当前表单
            if (current == null) {
                current = view;
            }
        }
        return view;
    }

    /** 新数据的平台默认值（实体有这些字段时）：创建人为当前用户，创建时间为现在，单据状态为暂存 A；再是元数据 defaults 的值 */
    private static void newDefaults(DynamicObject data) {
        newDefaults(data, true);
    }

    private static void newDefaults(DynamicObject data, boolean withMetadataDefaults) {
        DynamicObjectType type = data.getDynamicObjectType();
        if (type.getProperty("creator") != null && RequestContext.get().getCurrUserId() != 0L) {
            data.set("creator", RequestContext.get().getCurrUserId());
        }
        if (type.getProperty("createtime") != null) {
            data.set("createtime", new Date());
        }
        if (type.getProperty("billstatus") != null) {
            data.set("billstatus", "A");
        }
        // 表单元数据 "defaults" 里字段的默认值（如版本号 1；日期 "today" 为当天）
        JSONObject defaults = !withMetadataDefaults || Metadata.json(type.getName()) == null ? null
                : Metadata.json(type.getName()).getJSONObject("defaults");
        for (String key : defaults == null ? new ArrayList<String>() : defaults.keySet()) {
            data.set(key, "today".equals(defaults.get(key)) ? new Date() : defaults.get(key));
        }
    }

    private static IFormPlugin newPlugin(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WrappedException(e);
        }
    }

    private static DynamicObject stored(String formId, Object pk) {
        DynamicObject data = Store.copyOf(formId, pk);
        if (data == null) {
            throw new IllegalArgumentException(formId + " 没有主键为 " + pk + " 的数据");
        }
        return data;
    }

    /** 复制：新的主键（0，保存时给）、分录行新的 id，树形分录的 pid 随之换 */
    private static DynamicObject copyAsNew(DynamicObject data) {
        data.set(data.getDynamicObjectType().getPrimaryKey().getName(), 0L);
        data.getDataEntityState().setFromDatabase(false);
        Map<Object, Object> ids = new HashMap<>();
        newRowIds(data, ids);
        return data;
    }

    private static void newRowIds(DynamicObject data, Map<Object, Object> ids) {
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : rows) {
                    Object id = Store.genLongIds(1)[0];
                    ids.put(row.getPkValue(), id);
                    row.set(row.getDynamicObjectType().getPrimaryKey().getName(), id);
                    newRowIds(row, ids);
                }
                for (DynamicObject row : rows) {
                    if (row.getDynamicObjectType().getProperty("pid") != null && ids.containsKey(row.get("pid"))) {
                        row.set("pid", ids.get(row.get("pid")));
                    }
                }
            }
        }
    }

    public void closed(FormView view) {
        if (current == view) {
            current = view.getParent();
        }
    }

    public void confirm(FormView view, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmOptions = options;
        confirmListener = listener;
    }

    /** answer yes|no：OKCancel 的 no 是 Cancel，YesNo 的 no 是 No */
    private void answer(String answer) {
        if (confirmListener == null) {
            throw new IllegalStateException("没有待回答的确认框");
        }
        FormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        MessageBoxResult result = "yes".equals(answer) ? MessageBoxResult.Yes
                : confirmOptions == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        confirmListener = null;
        view.answer(listener, result);
    }

    /** return [ACTION] JSON：当前（子）表单带数据关闭；列表的 [主键...] 是选中的行 */
    private void returnData(String rest) {
        String action = null;
        if (!rest.isEmpty() && "[{\"-0123456789".indexOf(rest.charAt(0)) < 0 && !rest.matches("(true|false|null)")) {
            action = rest.split("\\s+")[0];
            rest = rest.substring(action.length()).trim();
        }
        Object data = rest.isEmpty() ? null : JSON.parse(rest);
        if (current instanceof ListView && data instanceof JSONArray) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) data) {
                rows.add(new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk, rows.size()));
            }
            data = rows;
        } else if (current.getMeta().containsKey("returnObjects")) {
            data = objects(current.getMeta().getString("returnObjects"), data, true);
        } else if (current.getMeta().containsKey("returnsRows") && data instanceof JSONArray) {
            data = parentRows(returnsRowsEntry(), (JSONArray) data);
        } else {
            data = plain(data);
        }
        FormView view = current;
        view.returnDataToParent(data);
        view.setCloseActionId(action);
        view.close();
    }

    /** "returnsRows" 为一个分录标识，或几个（几种父表单各自的分录）时取父表单有的那个 */
    private String returnsRowsEntry() {
        Object spec = current.getMeta().get("returnsRows");
        if (spec instanceof JSONArray) {
            for (Object key : (JSONArray) spec) {
                if (current.getParent().getModel().getDataEntityType().getProperty(key.toString()) != null) {
                    return key.toString();
                }
            }
        }
        return current.getMeta().getString("returnsRows");
    }

    /**
     * 返回分录行的子表单（元数据 "returnsRows": 父表单的分录）：JSON 数组的每个对象成为该分录的一行（基础资料给 id，没有 id
     * 的行取新 id），整体为一个分录行集合
     */
    private DynamicObjectCollection parentRows(String entryKey, JSONArray rows) {
        EntryProp entry = (EntryProp) current.getParent().getModel().getDataEntityType().getProperty(entryKey);
        DynamicObjectCollection collection = new DynamicObjectCollection(entry.getItemType(), null);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = new DynamicObject(entry.getItemType());
            for (Map.Entry<String, Object> field : rows.getJSONObject(i).entrySet()) {
                IDataEntityProperty sub = entry.getItemType().getProperty(field.getKey());
                if (sub instanceof EntryProp && !(sub instanceof MulBasedataProp) && field.getValue() instanceof JSONArray) {
                    // 子分录的行
                    JSONArray subRows = (JSONArray) field.getValue();
                    for (int j = 0; j < subRows.size(); j++) {
                        DynamicObject subRow = row.getDynamicObjectCollection(field.getKey()).addNew();
                        subRows.getJSONObject(j).forEach(subRow::set);
                    }
                    continue;
                }
                row.set(field.getKey(), field.getValue());
            }
            if (row.getLong("id") == 0L) {
                row.set("id", Store.genLongIds(1)[0]);
            }
            collection.add(row);
        }
        return collection;
    }

    /**
     * 返回业务对象的子表单（元数据 "returnObjects": 本表单的分录，或 "" 为表单本身）：分录时数组里的 JSON 对象成为该分录的行，
     * 为 "" 时顶层 JSON 对象成为本表单的对象（字段照 JSON 设）；其余对象为 HashMap，数组为 ArrayList
     */
    private Object objects(String entryKey, Object data, boolean top) {
        if (data instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) data) {
                list.add(objects(entryKey, item, false));
            }
            return list;
        }
        if (!(data instanceof JSONObject)) {
            return data;
        }
        DynamicObjectType type = current.getModel().getDataEntityType();
        if (top == entryKey.isEmpty()) {
            DynamicObject obj = new DynamicObject(top ? type : ((EntryProp) type.getProperty(entryKey)).getItemType());
            ((JSONObject) data).forEach(obj::set);
            return obj;
        }
        Map<String, Object> map = new HashMap<>();
        ((JSONObject) data).forEach((k, v) -> map.put(k, objects(entryKey, v, false)));
        return map;
    }

    /** 子表单返回的 JSON 化为平台上插件返回的普通集合：数组为 ArrayList，对象为 HashMap */
    private static Object plain(Object data) {
        if (data instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) data) {
                list.add(plain(item));
            }
            return list;
        }
        if (data instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((JSONObject) data).entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        return data;
    }

    /** upload KEY FILE：文件（或下载得到的临时文件的 url）存入临时文件缓存，控件的上传监听收到其 url */
    private void upload(String key, String file) {
        java.nio.file.Path path = Files.exists(Paths.get(file)) ? Paths.get(file) : kd.bos.cache.TempFileCache.path(file);
        try (java.io.InputStream in = Files.newInputStream(path)) {
            String name = path.getFileName().toString();
            String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 7200);
            ((kd.bos.form.control.AttachmentPanel) current.getControl(key)).upload(url, name);
        } catch (IOException e) {
            throw new WrappedException(e);
        }
    }

    /** pick FIELD ID[,ID] [ROW]：用户在查找里选定（多选基础资料用 id,id），再告诉 afterF7Select */
    private void pick(String key, String value, int row) {
        DynamicObjectType type = current.getModel().getDataEntityType();
        String entry = FormDataModel.entryOf(type, key);
        IDataEntityProperty p = entry == null ? type.getProperty(key)
                : current.getModel().getEntryEntity(entry).getDynamicObjectType().getProperty(key);
        Object v = p instanceof MulBasedataProp ? Arrays.asList((Object[]) value.split(",")) : value;
        ((kd.bos.form.field.BasedataEdit) current.getControl(key)).pick(v, row);
    }

    /**
     * warn：保存预警方案时平台先校验条件（失败记为 "check: failure 消息"），通过后取条件作为方案的自定义参数，
     * 记为 "customParams: JSON"（基础资料为 {"id":..}，多选基础资料为 [{"fbasedataid":{"id":..}}]，分录为行的数组）
     */
    private void warn() {
        for (IFormPlugin plugin : current.getPlugins()) {
            if (plugin instanceof IEarlyWarnConditionForm) {
                IEarlyWarnConditionForm form = (IEarlyWarnConditionForm) plugin;
                EarlyWarnConditionCheckResult check = form.checkCustomParams();
                if (!check.isSuccess()) {
                    record("check: failure " + check.getMessage());
                    return;
                }
                record("check: success");
                record("customParams: " + JSON.toJSONString(toJson(form.getCustomParams())));
            }
        }
    }

    /** 平台存下的条件：对象与分录转为 JSON */
    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            JSONObject json = new JSONObject(true);
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                Object v = obj.get(p.getName());
                if (p instanceof kd.bos.entity.property.BasedataProp) {
                    JSONObject ref = new JSONObject(true);
                    ref.put("id", obj.get(p.getName() + "_id"));
                    v = ref;
                }
                json.put(p.getName(), toJson(v));
            }
            return json;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            ((Map<?, ?>) value).forEach((k, v) -> json.put(String.valueOf(k), toJson(v)));
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            ((Collection<?>) value).forEach(v -> json.add(toJson(v)));
            return json;
        }
        return value instanceof Date ? text(value) : value;
    }

    /** show [FIELD|ENTRY]：列表的行，或当前表单的字段/分录 */
    private void show(String key) {
        // 列表表单自身模型里的字段、分录照表单显示
        boolean ownField = key != null && current.getModel() != null
                && current.getModel().getDataEntityType().getProperty(key) != null;
        if (current instanceof ListView && !ownField) {
            List<DynamicObject> rows = ((ListView) current).getRows();
            for (int i = 0; i < rows.size(); i++) {
                record("row " + i + ": " + fields(rows.get(i)));
            }
            return;
        }
        DynamicObject data = current.getModel().getDataEntity();
        IDataEntityProperty p = key == null ? null : data.getDynamicObjectType().getProperty(key);
        if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
            for (int i = 0; i < rows.size(); i++) {
                record(key + "[" + i + "]: " + fields(rows.get(i)));
            }
        } else if (key != null) {
            record(key + " = " + text(current.getModel().getValue(key)));
        } else {
            for (IDataEntityProperty q : data.getDynamicObjectType().getProperties()) {
                boolean entry = q instanceof EntryProp && !(q instanceof MulBasedataProp);
                record(q.getName() + " = " + (entry ? data.getDynamicObjectCollection(q.getName()).size() + " rows"
                        : text(data.get(q.getName()))));
            }
        }
    }

    private static String fields(DynamicObject row) {
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty q : row.getDynamicObjectType().getProperties()) {
            if (!(q instanceof EntryProp) || q instanceof MulBasedataProp) {
                parts.add(q.getName() + "=" + text(row.get(q.getName())));
            }
        }
        return String.join(", ", parts);
    }

    /** set FIELD VALUE [ROW]：多选基础资料用 id,id */
    private void set(String key, String value, int row) {
        DynamicObjectType type = current.getModel().getDataEntityType();
        String entry = FormDataModel.entryOf(type, key);
        IDataEntityProperty p = entry == null ? type.getProperty(key)
                : current.getModel().getEntryEntity(entry).getDynamicObjectType().getProperty(key);
        Object v = value;
        if (p instanceof MulBasedataProp) {
            v = value.isEmpty() ? new ArrayList<>() : Arrays.asList((Object[]) value.split(","));
        }
        current.getModel().setValue(key, v, row);
    }

    /** 效果与 show 里值的文字：基础资料为其 id，多选基础资料为 id 列表，日期 yyyy-MM-dd[ HH:mm:ss] */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getDynamicObjectType().getProperty("fbasedataid") != null
                    ? String.valueOf(obj.get("fbasedataid_id")) : String.valueOf(obj.getPkValue());
        }
        if (value instanceof Collection && !(value instanceof JSONArray)) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(text(item));
            }
            return items.toString();
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /** 运行器自身的受检异常 */
    private static class WrappedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        WrappedException(Exception cause) {
            super(cause);
        }
    }
}
