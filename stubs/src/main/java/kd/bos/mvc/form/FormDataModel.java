// Stand-in for the Kingdee Cosmic platform's FormDataModel: the data of an open form, one DynamicObject of the
// form's entity type. setValue converts as the DynamicObject does (ids for basedata), and when the value really
// changes tells beforePropertyChanged/propertyChanged to the change listeners (the view's recorder, then the
// plug-ins), except between beginInit and endInit. A sub-entry's rows are those of its entry's current row.
// The form's metadata "formulas" ({"FIELD": "A + B" or "A / B"}) are its computed fields: a change of A or B sets
// FIELD on the same row, as a value set (a quotient to 4 places, 0 when B is 0).
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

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
import standin.Metadata;

public class FormDataModel implements IDataModel {

    private boolean dataChanged;

    private final DynamicObject data;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initLevel;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    public FormDataModel(DynamicObject data) {
        this.data = data;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public Object getValue(String key) {
        // 分录字段不带行号：分录的当前行（焦点行）
        String entry = entryOf(data.getDynamicObjectType(), key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(data.getDynamicObjectType(), key);
        if (entry != null && (row < 0 || row >= getEntryEntity(entry).size())) {
            // 没有这一行（如单据头字段改动时分录为空）：取不到值
            return null;
        }
        return entry == null ? data.get(key) : getEntryEntity(entry).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(data.getDynamicObjectType(), key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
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
        JSONObject formulas = Metadata.json(data.getDynamicObjectType().getName()).getJSONObject("formulas");
        if (formulas != null) {
            for (String field : formulas.keySet()) {
                String[] terms = formulas.getString(field).split(" ");
                if (key.equals(terms[0]) || key.equals(terms[2])) {
                    setValue(field, compute(owner, terms), row);
                }
            }
        }
    }

    private static BigDecimal compute(DynamicObject row, String[] terms) {
        BigDecimal a = row.getBigDecimal(terms[0]);
        BigDecimal b = row.getBigDecimal(terms[2]);
        if ("+".equals(terms[1])) {
            return a.add(b);
        }
        return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 4, RoundingMode.HALF_UP);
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
    /** 数据已改与否（关闭时的提示看它） */
    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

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
        // 子分录的字段：子分录
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                String sub = entryOf(((EntryProp) p).getItemType(), key);
                if (sub != null) {
                    return sub;
                }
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
        if (data.getDynamicObjectType().getProperty(entryKey) == null) {
            // 子分录：分录当前行的子分录
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(entryKey) != null) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                    if (rows.isEmpty()) {
                        return new DynamicObjectCollection(((EntryProp) ((EntryProp) p).getItemType().getProperty(entryKey)).getItemType(), null);
                    }
                    return rows.get(Math.min(getEntryCurrentRowIndex(p.getName()), rows.size() - 1)).getDynamicObjectCollection(entryKey);
                }
            }
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** 新增一行到分录末尾，行有新的 id，返回行号 */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        newRow(rows, rows.size());
        fireAfterAddRow(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** 新增行之后告诉变更监听（afterAddRow），beginInit 与 endInit 之间不告诉 */
    private void fireAfterAddRow(String entryKey, int row) {
        if (initLevel > 0) {
            return;
        }
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs args = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                (EntryProp) data.getDynamicObjectType().getProperty(entryKey),
                new kd.bos.entity.datamodel.RowDataEntity[]{new kd.bos.entity.datamodel.RowDataEntity(row)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    /** 新增 count 行到分录末尾，返回它们的行号 */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** 树形分录：在 parentRow 的下级末尾插入一行（pid 为上级行的 id），返回行号 */
    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Object parentId = rows.get(parentRow).getPkValue();
        int index = parentRow + 1;
        while (index < rows.size() && isUnder(rows, rows.get(index), parentId)) {
            index++;
        }
        newRow(rows, index).set("pid", parentId);
        fireAfterAddRow(entryKey, index);
        return index;
    }

    private static boolean isUnder(DynamicObjectCollection rows, DynamicObject row, Object ancestorId) {
        for (Object pid = row.get("pid"); pid != null && !"0".equals(String.valueOf(pid)); ) {
            if (String.valueOf(pid).equals(String.valueOf(ancestorId))) {
                return true;
            }
            Object id = pid;
            pid = rows.stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(id)))
                    .map(r -> r.get("pid")).findFirst().orElse(null);
        }
        return false;
    }

    private DynamicObject newRow(DynamicObjectCollection rows, int index) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.setParent(data);
        row.set(row.getDynamicObjectType().getPrimaryKey().getName(), standin.Store.genLongIds(1)[0]);
        rows.add(index, row);
        // 子分录的缺省行
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof kd.bos.entity.EntryType) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection(p.getName());
                for (int i = ((kd.bos.entity.EntryType) ((EntryProp) p).getItemType()).getDefaultRows(); i > 0; i--) {
                    DynamicObject subRow = subRows.addNew();
                    subRow.set(subRow.getDynamicObjectType().getPrimaryKey().getName(), standin.Store.genLongIds(1)[0]);
                }
            }
        }
        return row;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        // Unlike the platform's model, this stub tells the change listeners nothing when rows are
        // deleted. The platform tells them both before and after the rows go.
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** 数据都在模型里，缓存无事可做 */
    @Override
    public void updateCache() {
    }

    /** 以这些行替换分录（所属的分录由行的类型定） */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (rows.isEmpty()) {
            return;
        }
        String entryKey = rows.get(0).getDynamicObjectType().getName();
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> copy = new ArrayList<>(rows);
        entry.clear();
        for (DynamicObject row : copy) {
            row.setParent(data);
            entry.add(row);
        }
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
