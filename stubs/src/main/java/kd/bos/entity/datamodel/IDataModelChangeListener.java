// Stand-in for the Kingdee Cosmic platform's IDataModelChangeListener: told before and after a field value changes, and after rows are added to an entry.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    void propertyChanged(PropertyChangedArgs e);

    /** 分录新增行之后 */
    default void afterAddRow(AfterAddRowEventArgs e) {
    }
}
