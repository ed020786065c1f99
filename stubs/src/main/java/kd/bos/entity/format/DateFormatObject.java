// Stand-in for the Kingdee Cosmic platform's DateFormatObject: a user's date format pattern.
package kd.bos.entity.format;

public class DateFormatObject {

    private final String dateFormat;

    public DateFormatObject(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
