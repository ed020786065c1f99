// Stand-in for the Kingdee Cosmic platform's IDataModelChangeListener: told before and after a field value changes.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    void propertyChanged(PropertyChangedArgs e);
}
