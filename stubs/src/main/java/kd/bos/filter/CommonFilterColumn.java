// Stand-in for the Kingdee Cosmic platform's CommonFilterColumn: a common filter of a list's filter panel, with its
// combo items and default values (the org filter defaults to the current org); items a plug-in sets are recorded.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        record("filter " + getFieldName() + ": items " + comboItems);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = new ArrayList<>(Collections.singletonList(defaultValue));
    }

    /**
     * The flag is ignored in this stub; the platform makes the filter required.
     */
    public void setMustInput(boolean mustInput) {
    }
}
