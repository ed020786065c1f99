// Stand-in for the Kingdee Cosmic platform's WorkCalendar: a year calendar whose days each have a type ("1" work
// day, "2" half day, "4" rest day). It holds the year and day list a plug-in sets and, on setData, records the
// year's days as "calendar KEY YEAR: N days, TYPE=COUNT ..."; a user's selection of days and of the type to give
// them (the runner's `calendar KEY TYPE DATES`) is read back with getDateList/getDateType before the click; the
// selected dates come as the client sends them, a JSON array of "yyyy-MM-dd" strings.
package kd.bos.form.control;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;

public class WorkCalendar extends Control {

    private boolean passDayLocked = true;
    private int year;
    private List<Map<String, String>> workDataList = new ArrayList<>();
    private List<String> dateList = new ArrayList<>();
    private String dateType;

    public void setPassDayLocked(boolean passDayLocked) {
        this.passDayLocked = passDayLocked;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList;
    }

    /** 把年份和日期数据发给前端：记下该年的天数和各类型天数 */
    public void setData() {
        Map<String, Integer> counts = new TreeMap<>();
        int days = 0;
        for (Map<String, String> day : workDataList) {
            if (String.valueOf(day.get("workDate")).startsWith(year + "-")) {
                days++;
                counts.merge(day.get("dateType"), 1, Integer::sum);
            }
        }
        StringBuilder text = new StringBuilder("calendar " + getKey() + " " + year + ": " + days + " days");
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            text.append(", ").append(count.getKey()).append('=').append(count.getValue());
        }
        record(text.toString());
    }

    public List<String> getDateList() {
        return dateList;
    }

    public void setDateList(List<String> dateList) {
        this.dateList = dateList;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    /** 标注成功后让前端把这些日期改为该类型 */
    public void setDateTypeCallBack(List<String> dates, String type) {
        for (Map<String, String> day : workDataList) {
            if (dates.contains(day.get("workDate"))) {
                day.put("dateType", type);
            }
        }
        record("calendar " + getKey() + ": " + String.join(",", dates) + " set to " + type);
    }

    /** 用户选中日期并选择日期类型后点击（已过去的日期被锁定时不可选） */
    @SuppressWarnings("unchecked")
    public void select(String type, List<String> dates) {
        JSONArray selected = new JSONArray();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (String date : dates) {
            if (!passDayLocked || date.compareTo(today) >= 0) {
                selected.add(date);
            }
        }
        this.dateList = (List<String>) (List<?>) selected;
        this.dateType = type;
        click();
    }
}
