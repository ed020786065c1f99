/*
 * Builds the column dates for a weekly work-hours grid from a start and an end date, giving each
 * day's yyyy-MM-dd key and an MM-dd plus weekday header.
 */
package kd.pccs.placs.business.utils.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工时工具
 */
public class WorkHoursUtils {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, because Calendar numbers Sunday as 1.
     */
    private static final String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * 一周（首尾两天都含）的日期：
     * "days" 为各天的 yyyy-MM-dd，"shortdays" 为各天的表头，如 "12-06 周日"
     */
    public static Map<String, List<String>> getDays(Date weekStart, Date weekEnd) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat shortFormat = new SimpleDateFormat("MM-dd");
        List<String> days = new ArrayList<>(7);
        List<String> shortDays = new ArrayList<>(7);
        Calendar cal = Calendar.getInstance();
        cal.setTime(weekStart);
        String last = dayFormat.format(weekEnd);
        // Each day is added before the end check, so the end day is included, and a start later
        // than the end still yields just the start day; the fixed-width yyyy-MM-dd strings compare
        // in date order.
        while (true) {
            String day = dayFormat.format(cal.getTime());
            days.add(day);
            shortDays.add(shortFormat.format(cal.getTime()) + " " + WEEK_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]);
            if (day.compareTo(last) >= 0) {
                break;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        Map<String, List<String>> result = new HashMap<>(4);
        result.put("days", days);
        result.put("shortdays", shortDays);
        return result;
    }
}
