// Stand-in for the Kingdee Cosmic platform's FieldEdit: an edit control of a field (its key is the field key).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormDataModel;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return getKey();
    }

    /** 字段的属性：单据头的，或所在分录的 */
    public IDataEntityProperty getProperty() {
        DynamicObjectType type = getView().getModel().getDataEntityType();
        String entry = FormDataModel.entryOf(type, getKey());
        return entry == null ? type.getProperty(getKey()) : ((EntryProp) type.getProperty(entry)).getItemType().getProperty(getKey());
    }

    /** 字段的标题，记为 "caption KEY: TEXT" */
    public void setCaption(LocaleString caption) {
        record("caption " + getKey() + ": " + caption.getLocaleValue());
    }

    /** 必录与否，记为 "mustInput KEY: true|false" */
    public void setMustInput(boolean mustInput) {
        record("mustInput " + getKey() + ": " + mustInput);
    }
}
