// Stand-in for the Kingdee Cosmic platform's BasedataEdit: the edit control of a basedata field. Its lookup (F7)
// is the list of the referenced entity: the runner's `f7 FIELD [ROW]` tells beforeF7Select to the listeners and,
// unless one cancels, records "f7 FIELD: <list filters and custom filters> -> [ids of the records that pass]" (and,
// when a listener gave the lookup a close callback, opens it as list bos_listf7 for the runner's `return [ID]`);
// `pick FIELD ID[,ID] [ROW]` sets the picked value and tells afterF7Select; `detail FIELD [ROW]` tells the
// view-detail listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** 用户查看字段值的详情（运行器的 `detail FIELD [ROW]`）：告诉监听，未取消时记下 "detail FIELD: 值的 id" */
    public void viewDetail(int row) {
        Object value = getView().getModel().getValue(getKey(), row);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
        kd.bos.form.field.events.BeforeF7ViewDetailEvent event = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this, pk);
        for (kd.bos.form.field.events.BeforeF7ViewDetailListener listener : new ArrayList<>(viewDetailListeners)) {
            listener.beforeF7ViewDetail(event);
        }
        if (!event.isCancel()) {
            record("detail " + getKey() + ": " + pk);
        }
    }

    /** 查找（F7）列表固定的过滤，f7 时与列表的过滤一起用 */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** 用户打开查找：sourceMethod 为 "click"（点选按钮）或 "lookUpList"（输入后查找） */
    public void f7(int row, String sourceMethod) {
        IDataEntityProperty property = property();
        if (property instanceof EntryProp) {
            property = ((EntryProp) property).getItemType().getProperty("fbasedataid");
        }
        String entity = ((BasedataProp) property).getBaseEntityId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property(), row, parameter);
        event.setSourceMethod(sourceMethod);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            record("cancelled: f7 " + getKey());
            return;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (qFilter != null) {
            filters.add(qFilter);
        }
        filters.addAll(event.getCustomQFilters());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : ORM.load(entity, filters.toArray(new QFilter[0]), null)) {
            ids.add(obj.getPkValue());
        }
        record("f7 " + getKey() + ": " + filters + " -> " + ids);
        if (parameter.getCloseCallBack() != null) {
            // 插件给查找设了关闭回调：打开查找列表，用户的选择（运行器的 return [主键]）回到该回调
            getView().showForm(parameter);
        }
    }

    /** 用户在查找里选定：设值，再告诉 afterF7Select */
    public void pick(Object value, int row) {
        getView().getModel().setValue(getKey(), value, row);
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(new AfterF7SelectEvent(this));
        }
    }

    private IDataEntityProperty property() {
        DynamicObjectType type = getView().getModel().getDataEntityType();
        String entry = FormDataModel.entryOf(type, getKey());
        return entry == null ? type.getProperty(getKey()) : ((EntryProp) type.getProperty(entry)).getItemType().getProperty(getKey());
    }
}
