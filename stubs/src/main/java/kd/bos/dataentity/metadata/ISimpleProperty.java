/* Stand-in for the Kingdee Cosmic platform's ISimpleProperty: a plain-valued property; setValueFast writes the value straight into an object. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISimpleProperty extends IDataEntityProperty {

    void setValueFast(DynamicObject dataEntity, Object value);
}
