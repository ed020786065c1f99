// Stand-in for the Kingdee Cosmic platform's DateEdit: the edit control of a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    /** 可选日期的下限，记为 "minDate KEY: yyyy-MM-dd" */
    public void setMinDate(java.util.Date date) {
        record("minDate " + getKey() + ": " + standin.Host.text(date));
    }

    public void setMaxDate(java.util.Date date) {
        record("maxDate " + getKey() + ": " + standin.Host.text(date));
    }
}
