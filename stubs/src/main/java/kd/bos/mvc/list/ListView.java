// Stand-in for the Kingdee Cosmic platform's ListView: the list of an entity's stored objects, with the rows a user
// selected. Its operations new, copy and edit open the bill (BillShowParameter: ADDNEW, ADDNEW with custom param
// iscopy=true and the selected pk, EDIT with the selected pk), telling beforeShowBill to the list plug-ins first, as
// before the bill a row's hyperlink opens (the hyperlink focuses its row, not selecting it). Before it loads its rows
// it asks the list plug-ins for their order (setFilter). Its filter panel ("filtercontainerap") has the common
// filters the metadata lists under "filters" (the org filter defaults to the current org; items plug-ins add to a
// column are recorded as "combo FIELD: [...]"); the main orgs selected are that filter's values. `filter FIELD VALUE`
// is a user's search on it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** 超链接点过的行：焦点在它上，但它不算选中 */
    private ListSelectedRow focusRow;

    public ListView(Host host, FormView parent, ListShowParameter parameter, JSONObject meta) {
        super(host, parent, parameter, meta);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** 列表的行：存储中该实体的对象，按列表插件 setFilter 给的排序 */
    public List<DynamicObject> getRows() {
        SetFilterEvent event = new SetFilterEvent(this);
        if (meta.containsKey("billFormId")) {
            // 列表表单：过滤面板的条件随 setFilter 交给插件
            event.getQFilters().addAll(clientQueryFilters());
        }
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        // 打开列表时给的过滤条件（ListFilterParameter）：只列出通过的对象
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        filters.addAll(event.getQFilters());
        // 列表插件没给排序时，用打开列表时给的排序
        String orderBy = event.getOrderBy() != null ? event.getOrderBy()
                : ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getOrderBy();
        return orderBy == null && filters.isEmpty() ? Store.all(getBillFormId())
                : ORM.load(getBillFormId(), filters.toArray(new QFilter[0]), orderBy);
    }

    /** 用户点击第 row 行 field 的超链接：聚焦该行（不选中），告诉列表插件；没有插件取消时照 beforeShowBill 打开该行的单据（查看） */
    public void hyperLinkClick(String field, int row) {
        DynamicObject data = getRows().get(row);
        focusRow = new ListSelectedRow(data.getPkValue(), row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, field, row));
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getBillFormId());
            parameter.setPkId(data.getPkValue());
            parameter.setBillStatus(BillOperationStatus.VIEW);
            showBill(parameter);
        }
    }

    /** 用户打开过滤面板一列的选择框（f7 FIELD）：告诉列表插件，记下它们加的过滤 "f7 FIELD: FILTER" */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
            }
        }
        record("f7 " + fieldName + ": " + event.getCustomQFilters());
    }

    /** 焦点行（最先选中的行）的主键 */
    public Object getFocusRowPkId() {
        return getCurrentSelectedRowInfo() == null ? null : getCurrentSelectedRowInfo().getPrimaryKeyValue();
    }

    /** 刷新列表，记为 "refresh: ENTITY" */
    public void refresh() {
        // Only records the refresh in this stub; the platform's list refresh reloads the list's
        // rows.
        record("refresh: " + getBillFormId());
    }

    public void clearSelection() {
        selectedRows.clear();
        focusRow = null;
    }

    /** 过滤面板里选的主组织（组织过滤的值），没有过滤面板时为当前组织 */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        CommonFilterColumn org = filterColumn("org.name");
        if (org == null) {
            orgIds.add(RequestContext.get().getOrgId());
            return orgIds;
        }
        for (Object id : org.getDefaultValues()) {
            orgIds.add(Long.valueOf(String.valueOf(id)));
        }
        return orgIds;
    }

    private final Map<String, List<Object>> filterValues = new HashMap<>();

    private CommonFilterColumn filterColumn(String fieldName) {
        FilterContainer container = getControl("filtercontainerap");
        for (Control column : container == null ? new ArrayList<Control>() : container.getColumns()) {
            if (((FilterColumn) column).getFieldName().equals(fieldName)) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }

    /** 打开列表时准备过滤面板：元数据 filters 的各列，组织过滤默认当前组织，然后 filterContainerInit */
    public void initFilter() {
        FilterContainer container = getControl("filtercontainerap");
        if (container == null || meta.getJSONArray("filters") == null) {
            return;
        }
        List<FilterColumn> columns = new ArrayList<>();
        for (Object field : meta.getJSONArray("filters")) {
            CommonFilterColumn column = new CommonFilterColumn(field.toString());
            column.setView(this);
            if ("org.name".equals(field)) {
                column.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
            }
            if (meta.containsKey("billFormId")) {
                column.getComboItems().addAll(storedItems(field.toString()));
            }
            container.getColumns().add(column);
            columns.add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, new FilterContainerInitEvent(columns));
        List<List<kd.bos.form.field.ComboItem>> lists = new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (FilterColumn column : columns) {
            lists.add(((CommonFilterColumn) column).getComboItems());
            items.add(((CommonFilterColumn) column).getComboItems().toString());
        }
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        // 插件在原有选项上改过的列（setComboItems 另有记录），记为 "combo FIELD: [...]"
        for (int i = 0; i < columns.size(); i++) {
            if (lists.get(i) == ((CommonFilterColumn) columns.get(i)).getComboItems() && !items.get(i).equals(lists.get(i).toString())) {
                record("combo " + columns.get(i).getFieldName() + ": " + lists.get(i));
            }
        }
    }

    /** 基础资料列（x.name，x 为列表实体的基础资料字段）的选项：所引用实体存储的全部记录 */
    private List<kd.bos.form.field.ComboItem> storedItems(String fieldName) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        kd.bos.dataentity.metadata.IDataEntityProperty p = kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId())
                .getProperty(fieldName.split("\\.")[0]);
        if (fieldName.endsWith(".name") && p instanceof kd.bos.entity.property.BasedataProp) {
            for (DynamicObject obj : ORM.load(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), null, null)) {
                kd.bos.form.field.ComboItem item = new kd.bos.form.field.ComboItem(
                        new kd.bos.dataentity.entity.LocaleString(obj.getString("name")), String.valueOf(obj.getPkValue()));
                item.setId(item.getValue());
                items.add(item);
            }
        }
        return items;
    }

    /** 用户在过滤面板改一个过滤（FIELD 为 org.id、project.id 等，VALUE 空为清空）并搜索 */
    public void search(String fieldName, String value) {
        List<Object> values = value.isEmpty() ? new ArrayList<>() : new ArrayList<>(java.util.Arrays.asList((Object[]) value.split(",")));
        filterValues.put(fieldName, values);
        Map<String, List<Object>> current = new HashMap<>();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : filterValues.entrySet()) {
            Map<String, List<Object>> filter = new HashMap<>();
            filter.put("FieldName", new ArrayList<>(Collections.singletonList(entry.getKey())));
            filter.put("Value", entry.getValue());
            custom.add(filter);
            if (entry.getKey().equals(fieldName)) {
                current = filter;
            }
        }
        CommonFilterColumn column = filterColumn(fieldName.replace(".id", ".name"));
        if (column != null) {
            column.setDefaultValues(values);
        }
        Map<String, List<Map<String, List<Object>>>> all = new HashMap<>();
        all.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, current, all);
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(args);
            }
        }
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerAfterSearchClick(args);
            }
        }
        for (Map<String, List<Object>> filter : custom) {
            filterValues.put(String.valueOf(filter.get("FieldName").get(0)), filter.get("Value"));
        }
        // 搜索后列表按新的条件重新取数（列表表单再绑定数据）
        if (meta.containsKey("billFormId")) {
            bindData();
        } else {
            getRows();
        }
    }

    private final List<QFilter> fastFilters = new ArrayList<>();

    /** 用户在快速过滤里按 FIELD 搜 TEXT（条件 "1" = "FIELD#TEXT"；TEXT 空为清除），列表再取数 */
    public void fastSearch(String fieldName, String text) {
        fastFilters.clear();
        if (!text.isEmpty()) {
            fastFilters.add(new QFilter("1", "=", fieldName + "#" + text));
        }
        if (meta.containsKey("billFormId")) {
            bindData();
        } else {
            getRows();
        }
    }

    /** 快速过滤当前的条件 */
    public List<QFilter> fastQueryFilters() {
        return new ArrayList<>(fastFilters);
    }

    /** 列表表单取数并绑定：setFilter 取数，再 beforeBindData、afterBindData */
    public void bindData() {
        getRows();
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            plugin.beforeBindData(new java.util.EventObject(this));
        }
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            plugin.afterBindData(new java.util.EventObject(this));
        }
    }

    /**
     * 过滤面板当前的条件：各列的值（用户搜索过的值，否则列的默认值），x.name 列按 x.id 过滤；一个值为 =，
     * 多个为 in；x.id 的值为长整数；日期列的值 FROM~TO 为 FROM 起、TO 次日前。
     */
    public List<QFilter> clientQueryFilters() {
        Map<String, List<Object>> values = new java.util.LinkedHashMap<>();
        FilterContainer container = getControl("filtercontainerap");
        for (Control column : container == null ? new ArrayList<Control>() : container.getColumns()) {
            values.put(((FilterColumn) column).getFieldName().replaceAll("\\.name$", ".id"), ((CommonFilterColumn) column).getDefaultValues());
        }
        values.putAll(filterValues);
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : values.entrySet()) {
            String field = entry.getKey();
            List<Object> items = new ArrayList<>();
            for (Object item : entry.getValue()) {
                if (item != null && !item.toString().isEmpty()) {
                    items.add(field.endsWith(".id") ? (Object) Long.valueOf(item.toString()) : item);
                }
            }
            if (items.size() == 1 && items.get(0).toString().contains("~")) {
                String[] range = items.get(0).toString().split("~");
                java.util.Date to = kd.bos.entity.property.FieldProp.toDate(range[1]);
                filters.add(new QFilter(field, ">=", kd.bos.entity.property.FieldProp.toDate(range[0]))
                        .and(field, "<", new java.util.Date(to.getTime() + 24L * 3600 * 1000)));
            } else if (items.size() == 1) {
                filters.add(new QFilter(field, "=", items.get(0)));
            } else if (!items.isEmpty()) {
                filters.add(new QFilter(field, "in", items));
            }
        }
        return filters;
    }

    /** 用户按主键选中行 */
    public void select(List<Object> pks) {
        selectedRows.clear();
        focusRow = null;
        List<DynamicObject> rows = getRows();
        for (Object pk : pks) {
            int rowKey = -1;
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    rowKey = i;
                    pk = rows.get(i).getPkValue();
                }
            }
            if (rowKey < 0) {
                throw new IllegalArgumentException("列表 " + getBillFormId() + " 没有主键为 " + pk + " 的行");
            }
            ListSelectedRow selected = new ListSelectedRow(pk, rowKey);
            if (rows.get(rowKey).getDynamicObjectType().getProperty("name") != null) {
                selected.setName(rows.get(rowKey).getString("name"));
            }
            selectedRows.add(selected);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow != null ? focusRow : selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    protected ListSelectedRowCollection getSelectedData() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    protected void doOperation(String operateKey) {
        if (!"new".equals(operateKey) && !"copy".equals(operateKey) && !"edit".equals(operateKey)) {
            super.doOperation(operateKey);
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setBillStatus("edit".equals(operateKey) ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW);
        if (!"new".equals(operateKey)) {
            if (selectedRows.isEmpty()) {
                throw new IllegalStateException("操作 " + operateKey + " 需要先选中一行");
            }
            parameter.setPkId(selectedRows.get(0).getPrimaryKeyValue());
        }
        if ("copy".equals(operateKey)) {
            parameter.setCustomParam("iscopy", Boolean.TRUE);
        }
        showBill(parameter);
    }

    /** 打开单据前先告诉列表插件 beforeShowBill，它们取消时不打开 */
    private void showBill(BillShowParameter parameter) {
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(event);
            }
        }
        if (event.isCancel()) {
            record("cancelled: showBill " + getBillFormId());
            return;
        }
        showForm(parameter);
    }
}
