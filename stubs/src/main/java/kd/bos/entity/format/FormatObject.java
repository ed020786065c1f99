// Stand-in for the Kingdee Cosmic platform's FormatObject: a user's display formats (here the date format only).
package kd.bos.entity.format;

public class FormatObject {

    private final DateFormatObject dateFormat;

    public FormatObject(String dateFormat) {
        this.dateFormat = new DateFormatObject(dateFormat);
    }

    public DateFormatObject getDateFormat() {
        return dateFormat;
    }
}
