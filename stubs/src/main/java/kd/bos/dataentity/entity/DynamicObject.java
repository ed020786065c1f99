/*
 * Stand-in for the Kingdee Cosmic platform's DynamicObject: a data object of a DynamicObjectType, holding one value
 * per property. Fields hold converted values (FieldProp); a basedata field holds the referenced object and its id
 * ("<field>_id", 0 when empty), the object read from the store on first use when only the id is known; an entry or
 * multi-basedata field holds a DynamicObjectCollection (an untyped collection set on it gives its rows to a typed
 * one; ids set on a multi-basedata field become rows). Setting a basedata field with an id (or "<field>_id") sets
 * the reference by id; a text that is no id is kept as set (the platform keeps what is set). get("x.y") reads y of the object that basedata x references (null when empty).
 * An unknown property name is an error, as on the platform.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Store;

public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> refIds = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp) {
                values.put(p.getName(), ((FieldProp) p).getDefaultValue());
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set(type.getPrimaryKey().getName(), pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        name = p == null ? name : p.getName();
        if (p instanceof BasedataProp) {
            return reference((BasedataProp) p);
        }
        if (p instanceof EntryProp) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
        }
        if (p != null) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                long id = refIds.getOrDefault(head, 0L);
                return id == 0L ? null : id;
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        BasedataProp ref = idOf(name);
        return refIds.getOrDefault(ref.getName(), 0L);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        name = p == null ? name : p.getName();
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(name, value);
                refIds.put(name, FieldProp.toLong(((DynamicObject) value).getPkValue()));
            } else if (value instanceof String && !((String) value).trim().matches("-?\\d*")) {
                // 不是 id 的文字照原样存着（如导入时前置任务先放名称），get 原样取回
                values.put(name, value);
                refIds.put(name, 0L);
            } else {
                setRefId((BasedataProp) p, value);
            }
        } else if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() != null) {
                rows = (DynamicObjectCollection) value;
            } else if (value instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) value);
            } else if (value != null && p instanceof MulBasedataProp) {
                Collection<?> items = value instanceof Collection ? (Collection<?>) value
                        : value instanceof long[] ? Arrays.asList(Arrays.stream((long[]) value).boxed().toArray())
                        : Arrays.asList((Object[]) value);
                for (Object item : items) {
                    rows.addNew().set(item instanceof DynamicObject ? "fbasedataid" : "fbasedataid_id", item);
                }
            }
            values.put(name, rows);
        } else if (p != null) {
            values.put(name, ((FieldProp) p).convert(value));
        } else {
            setRefId(idOf(name), value);
        }
    }

    private void setRefId(BasedataProp p, Object id) {
        long refId = FieldProp.toLong(id);
        Object current = values.get(p.getName());
        if (current != null && (!(current instanceof DynamicObject) || FieldProp.toLong(((DynamicObject) current).getPkValue()) != refId)) {
            values.remove(p.getName());
        }
        refIds.put(p.getName(), refId);
    }

    /** The basedata field that "<field>_id" names. */
    private BasedataProp idOf(String name) {
        IDataEntityProperty ref = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (!(ref instanceof BasedataProp)) {
            throw new IllegalArgumentException("实体 " + type.getName() + " 没有属性 " + name);
        }
        return (BasedataProp) ref;
    }

    private Object reference(BasedataProp p) {
        Object v = values.get(p.getName());
        long id = refIds.getOrDefault(p.getName(), 0L);
        if (v == null && id != 0L) {
            v = Store.copyOf(p.getBaseEntityId(), id);
            if (v != null) {
                values.put(p.getName(), v);
            }
        }
        return v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** By property ordinal (a multi-basedata row: 0 = pkid, 1 = fbasedataid). */
    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return FieldProp.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) FieldProp.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return FieldProp.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : FieldProp.toDecimal(v);
    }

    public Date getDate(String name) {
        return FieldProp.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }
}
