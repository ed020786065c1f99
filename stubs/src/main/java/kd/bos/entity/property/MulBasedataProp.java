/*
 * Stand-in for the Kingdee Cosmic platform's MulBasedataProp: a multi-basedata field (metadata
 * "mulbasedata:<entity>[:<table>]"), a collection of rows with pk "pkid" and the reference "fbasedataid"
 * (ordinal 1; its id is "fbasedataid_id").
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
