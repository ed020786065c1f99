// Stand-in for the Kingdee Cosmic platform's ListView: the list of an entity's stored objects, with the rows a
// user selected. Its operations new, copy and edit open the bill (BillShowParameter: ADDNEW, ADDNEW with custom
// param iscopy=true and the selected pk, EDIT with the selected pk), telling beforeShowBill to the list plug-ins
// first.
package kd.bos.mvc.list;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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

    /** 列表的行：存储中该实体的对象 */
    public List<DynamicObject> getRows() {
        // 打开列表时给的过滤条件（ListFilterParameter）：只列出通过的对象
        List<QFilter> filters = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters();
        return filters.isEmpty() ? Store.all(getBillFormId()) : ORM.load(getBillFormId(), filters.toArray(new QFilter[0]), null);
    }

    /** 用户按主键选中行 */
    public void select(List<Object> pks) {
        selectedRows.clear();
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
            selectedRows.add(new ListSelectedRow(pk, rowKey));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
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
