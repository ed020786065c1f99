// Stand-in for the Kingdee Cosmic platform's FilterColumn: a column of a list's filter panel (its field name).
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterColumn extends Control {

    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
        setKey(fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }
}
