// Stand-in for the Kingdee Cosmic platform's FormDataModel: the data of an open form, one DynamicObject of the
// form's entity type. setValue converts as the DynamicObject does (ids for basedata), and when the value really
// changes tells beforePropertyChanged/propertyChanged to the change listeners (the view's recorder, then the
// plug-ins), except between beginInit and endInit.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class FormDataModel implements IDataModel {

    private final DynamicObject data;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initLevel;

    public FormDataModel(DynamicObject data) {
        this.data = data;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(data.getDynamicObjectType(), key);
        return entry == null ? data.get(key) : getEntryEntity(entry).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(data.getDynamicObjectType(), key);
        DynamicObject owner = entry == null ? data : getEntryEntity(entry).get(row);
        Object oldValue = owner.get(key);
        IDataEntityProperty property = owner.getDynamicObjectType().getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[]{new ChangeData(entry == null ? 0 : row, oldValue, value)});
        if (initLevel == 0) {
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.beforePropertyChanged(args);
            }
        }
        owner.set(key, value);
        Object newValue = owner.get(key);
        if (initLevel > 0 || same(oldValue, newValue)) {
            return;
        }
        args = new PropertyChangedArgs(property,
                new ChangeData[]{new ChangeData(entry == null ? 0 : row, oldValue, newValue)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return !(a instanceof Collection) && Objects.equals(a, b);
    }

    /** 字段所在的分录（单据头字段为 null），只找一层分录 */
    public static String entryOf(DynamicObjectType type, String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)
                    && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDynamicObjectType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
