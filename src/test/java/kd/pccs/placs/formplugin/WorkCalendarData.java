/*
 * Builds JSON test data for the work calendar tests. The constructor parses a base set of the app,
 * user 1, four orgs in structure view 15 and two projects, then marks every org and project status
 * C and enabled. calendar, perm and add append records and return this for chaining. json()
 * serializes the accumulated object for loading into a host. The static helpers give year length
 * and the first Friday of June.
 */
package kd.pccs.placs.formplugin;

import java.time.LocalDate;
import java.time.Year;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 工作日历测试数据：集团 100 下华南 101（其下深圳 103）、华北 102；项目 500 属深圳、501 属华北；用户 1，应用 placs。
 */
public class WorkCalendarData {

    /**
     * This is read from the system clock when the class loads, so the tests that use it follow the
     * current year.
     */
    public static final int YEAR = LocalDate.now().getYear();

    public static final String SET = "0=O4D47MAXJ=";

    public static final String SET_DEFAULT = "0=O4NDUXIQPR";

    /**
     * Org 100 is the root, 101 and 102 sit under it, and 103 sits under 101. Only 102 and 103
     * carry isleaf. Project 500 is created by 103 and project 501 by 102.
     */
    private final JSONObject data = JSON.parseObject("{\"bos_devportal_bizapp\": [{\"id\": 9001, \"number\": \"placs\"}],"
        + "\"bos_user\": [{\"id\": 1, \"number\": \"zhang\"}],"
        + "\"bos_org\": [{\"id\": 100, \"name\": \"集团\"}, {\"id\": 101, \"name\": \"华南公司\"}, {\"id\": 102, \"name\": \"华北公司\"},"
        + " {\"id\": 103, \"name\": \"深圳分公司\"}],"
        + "\"bos_org_structure\": [{\"view\": 15, \"org\": 100}, {\"view\": 15, \"org\": 101, \"parent\": 100},"
        + " {\"view\": 15, \"org\": 102, \"parent\": 100, \"isleaf\": true}, {\"view\": 15, \"org\": 103, \"parent\": 101, \"isleaf\": true}],"
        + "\"bd_project\": [{\"id\": 500, \"name\": \"深圳湾项目\", \"createorg\": 103}, {\"id\": 501, \"name\": \"华北项目\", \"createorg\": 102}]}");

    public WorkCalendarData() {
        // The flags are added after parsing so the base JSON stays short. fluentPut overwrites any
        // existing value.
        for (Object org : data.getJSONArray("bos_org")) {
            ((JSONObject) org).fluentPut("status", "C").fluentPut("enable", "1");
        }
        for (Object project : data.getJSONArray("bd_project")) {
            ((JSONObject) project).fluentPut("status", "C").fluentPut("enable", "1");
        }
    }

    /** 日历：owner 为 "version"（默认日历）、"org" 或 "project"；各年逐日，周六、周日休息（4），其余为工作日（1） */
    public WorkCalendarData calendar(long id, String owner, Object ownerId, int... years) {
        JSONArray days = new JSONArray();
        for (int year : years) {
            // The loop stops when the date rolls into the next year, so each year adds
            // daysOf(year) entries. All years share one dateentry array.
            for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
                days.add(new JSONObject().fluentPut("workdate", day.toString()).fluentPut("datetype", day.getDayOfWeek().getValue() > 5 ? "4" : "1"));
            }
        }
        // The owner string becomes the key, so owner "project" with ownerId 500 stores {"project":
        // 500}. The rest flags are true, which matches the weekend days generated as type 4.
        return add("placs_projworkcalendarset", new JSONObject().fluentPut("id", id).fluentPut(owner, ownerId)
            .fluentPut("issatrest", true).fluentPut("issunrest", true).fluentPut("dateentry", days));
    }

    /** 用户 1 在组织上（null 为全部组织）有日历表单的权限项 */
    public WorkCalendarData perm(Long org, String permItem) {
        // The user (1), app (9001) and form (placs_projworkcalender) are fixed, so only org and
        // permission item vary.
        return add("perm_userperm", new JSONObject().fluentPut("user", 1).fluentPut("org", org).fluentPut("app", 9001)
            .fluentPut("entity", "placs_projworkcalender").fluentPut("permitem", permItem));
    }

    public WorkCalendarData add(String entity, JSONObject record) {
        // The array is created on first use, so entities missing from the base data, such as
        // placs_projworkcalendarset, can be added.
        if (!data.containsKey(entity)) {
            data.put(entity, new JSONArray());
        }
        data.getJSONArray(entity).add(record);
        return this;
    }

    public String json() {
        return data.toJSONString();
    }

    public static int daysOf(int year) {
        // Returns 366 for leap years (for example 2028) and 365 otherwise.
        return Year.of(year).length();
    }

    /** year 年 6 月的第一个星期五 */
    public static LocalDate firstJuneFriday(int year) {
        // Steps forward from June 1 until the day-of-week value is 5. For example, 2026-06-01 is a
        // Monday, so the result is 2026-06-05.
        LocalDate day = LocalDate.of(year, 6, 1);
        while (day.getDayOfWeek().getValue() != 5) {
            day = day.plusDays(1);
        }
        return day;
    }
}
