/*
 * Stand-in for the Kingdee Cosmic platform's BasedataProp: a reference to a record of another entity
 * (metadata "basedata:<entity>"). The object holds the referenced DynamicObject and its id ("<name>_id",
 * 0 when empty); alias is the SQL column holding the id (f<name>id).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {

    private final String name;
    private final String baseEntityId;
    private final String alias;

    public BasedataProp(String name, String baseEntityId, String alias) {
        this.name = name;
        this.baseEntityId = baseEntityId;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getAlias() {
        return alias;
    }
}
