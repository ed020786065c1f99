// Stand-in for the Kingdee Cosmic platform's DateRangeEdit: a date range control over two date fields, named
// <key>_startdate and <key>_enddate.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }
}
