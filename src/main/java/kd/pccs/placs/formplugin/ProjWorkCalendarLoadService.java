/*
 * Produces day-by-day calendar data and marked dates for the calendar form, choosing the calendar
 * through TaskUtil. The load methods write back into the caller's orgMap the id of the calendar
 * they used, and loadWorkCalendar also writes its owner. getWorkDataList turns a calendar's date
 * types between two dates into a list of maps with workDate and dateType entries.
 */
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 工作日历加载：为日历控件取组织、项目或默认日历的逐日数据和标注。
 * <p>
 * 组织 id 为树节点 id："&lt;项目id&gt;proj" 为项目，组织 id 为组织，空为默认日历。日期为 "yyyy-MM-dd"，
 * 日期类型 1 工作日、2 半工作日、4 休息日。日历的取法见 TaskUtil。
 * </p>
 */
public class ProjWorkCalendarLoadService {

    /**
     * 该组织或项目本身在期间内是否未设置日历。
     *
     * @return true：未设置；false：已设置
     */
    public static boolean queryCalendarFlag(String orgId, String dateFrom, String dateTo, String appId) {
        DynamicObject calendar = TaskUtil.getOwnCalendar(orgId, appId);
        // A calendar that exists but has no days in the period also counts as not set.
        return calendar == null || getWorkDataList(calendar, dateFrom, dateTo, appId).isEmpty();
    }

    /**
     * 项目是否有任务。
     *
     * @param projectNodeId "&lt;项目id&gt;proj"
     */
    public static boolean queryProjectTask(String appId, String projectNodeId) {
        // The part before "proj" is parsed as the project id, so "123proj" gives 123; text without
        // "proj" is parsed whole, and non-numeric text throws NumberFormatException.
        QFilter projectFilter = new QFilter("project", "=", Long.valueOf(projectNodeId.split("proj")[0]));
        return QueryServiceHelper.exists(MetaDataUtil.getEntityId(appId, "task"), new QFilter[] { projectFilter });
    }

    /**
     * 树节点适用的日历（本身的，或上级组织、默认的）在该年的逐日数据。
     * orgMap 中 "org" 为树节点 id；放入 "dataorg"：日历所属的节点 id（没有日历时为空串），"id"：日历 id。
     */
    public static List<Map<String, String>> loadWorkCalendar(Map<String, String> orgMap, int year, String appId) {
        DynamicObject calendar = TaskUtil.getCalendar(orgMap.get("org"), appId);
        if (calendar == null) {
            // An empty dataorg tells the caller that no calendar applies, and id is not written in
            // that case.
            orgMap.put("dataorg", "");
            return new ArrayList<>(0);
        }
        orgMap.put("dataorg", TaskUtil.getCalendarOwner(calendar));
        orgMap.put("id", calendar.getPkValue().toString());
        // For year 2024 the range is 2024-01-01 to 2024-12-31, with both ends included.
        return getWorkDataList(calendar, year + "-01-01", year + "-12-31", appId);
    }

    /**
     * 树节点本身的日历在该年的逐日数据；放入 "id"：日历 id。
     */
    public static List<Map<String, String>> loadForCurrCalender(Map<String, String> orgMap, int year, String appId) {
        DynamicObject calendar = TaskUtil.getOwnCalendar(orgMap.get("org"), appId);
        if (calendar == null) {
            return new ArrayList<>(0);
        }
        orgMap.put("id", calendar.getPkValue().toString());
        return getWorkDataList(calendar, year + "-01-01", year + "-12-31", appId);
    }

    /**
     * 默认日历在期间内的逐日数据；放入 "id"：日历 id。
     */
    public static List<Map<String, String>> loadWorkCalendarForDefualt(Map<String, String> orgMap, String dateFrom, String dateTo,
        String appId) {
        DynamicObject calendar = TaskUtil.getOwnCalendar("", appId);
        if (calendar == null) {
            return new ArrayList<>(0);
        }
        orgMap.put("id", calendar.getPkValue().toString());
        return getWorkDataList(calendar, dateFrom, dateTo, appId);
    }

    /**
     * 期间内的标注日期（日期 → 日期类型）。
     *
     * @param flag "1"：该节点本身未设置日历，取其适用日历所属节点的标注；"0"：取该节点本身的标注
     */
    public static Map<String, Object> getMarkDateMap(String orgId, String sDate, String eDate, String flag, String appId) {
        String owner = orgId;
        if ("1".equals(flag)) {
            DynamicObject calendar = TaskUtil.getCalendar(orgId, appId);
            // Without any applicable calendar, the node's own marks are used.
            owner = calendar == null ? orgId : TaskUtil.getCalendarOwner(calendar);
        }
        // A blank owner falls back to the default calendar's key "". The range is copied into a
        // HashMap, so the result has no date order.
        return new HashMap<>(TaskUtil.getMarkDateTypeMap(StringUtils.isBlank(owner) ? "" : owner, appId).subMap(sDate, true, eDate, true));
    }

    /**
     * 默认日历在期间内的标注日期（日期 → 日期类型）。
     */
    public static Map<String, Object> getMarkDateMapForDefaultNoProjId(String dateFrom, String dateTo, String appId) {
        return new HashMap<>(TaskUtil.getMarkDateTypeMap("", appId).subMap(dateFrom, true, dateTo, true));
    }

    /** 日历在期间内的逐日数据，按日期排序 */
    private static List<Map<String, String>> getWorkDataList(DynamicObject calendar, String dateFrom, String dateTo, String appId) {
        List<Map<String, String>> workDataList = new ArrayList<>();
        // A calendar with no date entries returns an empty list without asking TaskUtil.
        if (calendar.getDynamicObjectCollection("dateentry").isEmpty()) {
            return workDataList;
        }
        // subMap works on the date strings, and yyyy-MM-dd text sorts the same way as the dates,
        // so both ends are included and results come in date order.
        for (Map.Entry<String, String> day : TaskUtil.getDateTypeMap(calendar, appId).subMap(dateFrom, true, dateTo, true).entrySet()) {
            Map<String, String> data = new HashMap<>(2);
            data.put("workDate", day.getKey());
            data.put("dateType", day.getValue());
            workDataList.add(data);
        }
        return workDataList;
    }
}
