/*
 * Stand-in for the Kingdee Cosmic platform's DynamicObjectType: an entity (or entry) type built from metadata,
 * holding its properties in order (the order gives the ordinals of DynamicObject.getDynamicObject(int)).
 * Its name is the entity number, also answered by toString(); alias is the SQL table. Property names are looked
 * up ignoring case, as the platform's (code reads "STARTTIME" of a field keyed starttime).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String alias;
    private final List<IDataEntityProperty> properties = new ArrayList<>();
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /** SQL table of the type (t_<number> unless the metadata names another). */
    public String getAlias() {
        return alias;
    }

    /** DB.query runs every route on the one embedded database: the route is the app part of the number. */
    public String getDBRouteKey() {
        int i = name.indexOf('_');
        return i > 0 ? name.substring(0, i) : name;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
        addProperty(primaryKey);
    }

    public void addProperty(IDataEntityProperty property) {
        if (byName.putIfAbsent(property.getName().toLowerCase(), property) == null) {
            properties.add(property);
        }
    }

    /** The property of this name, or null. */
    public IDataEntityProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public List<IDataEntityProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    @Override
    public String toString() {
        return name;
    }
}
