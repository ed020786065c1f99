// Stand-in for the Kingdee Cosmic platform's ShowFormHelper: the show parameter of an entity's list (single or
// multi select; the F7 style and the last flag only change how the platform draws it).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(formId, isMultiSelect);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean option) {
        return createShowListForm(formId, isMultiSelect);
    }
}
