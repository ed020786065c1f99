/*
 * Formats a report creation time as a short relative label for mobile display.
 */
package kd.pccs.placs.business.utils.task;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 移动端汇报日期
 */
public class TaskReportDateMobUtil {

    /**
     * 汇报时间的显示：今天、昨天为 "今天 HH:mm"、"昨天 HH:mm"，今年的为 "MM-dd HH:mm"，更早的为 "yyyy-MM-dd HH:mm"；
     * 没有时间时为空串
     */
    public static String toShowName(Date createTime) {
        if (createTime == null) {
            return "";
        }
        // The day and the clock time are both taken in the system default time zone, the same zone
        // SimpleDateFormat uses by default.
        LocalDate day = createTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        String time = new SimpleDateFormat("HH:mm").format(createTime);
        if (day.equals(today)) {
            return "今天 " + time;
        }
        // The yesterday check runs before the year check, so on the first day of a year a time
        // from the day before still shows as yesterday.
        if (day.equals(today.minusDays(1))) {
            return "昨天 " + time;
        }
        if (day.getYear() == today.getYear()) {
            return new SimpleDateFormat("MM-dd HH:mm").format(createTime);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(createTime);
    }
}
