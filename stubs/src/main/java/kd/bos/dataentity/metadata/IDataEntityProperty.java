/* Stand-in for the Kingdee Cosmic platform's IDataEntityProperty: a property (field, reference or entry) of an entity type, known by its name. */
package kd.bos.dataentity.metadata;

import java.io.Serializable;

public interface IDataEntityProperty extends Serializable {

    String getName();
}
