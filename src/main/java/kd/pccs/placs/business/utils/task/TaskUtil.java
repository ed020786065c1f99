/*
 * Computes plan dates and durations in working days against a work calendar resolved for a
 * project, an organization or the default. Callers pass an id, and getCalendar resolves the
 * calendar record by falling back through owners. getDateTypeMap turns that record into a sorted
 * day-to-type map with marked days applied, and addDays, addRelativeDays and daysBetween walk the
 * map. The update methods load the latest tasks that use a changed calendar and let updateTaskTime
 * recompute their dates and save them. Map keys are yyyy-MM-dd strings, whose text order equals
 * date order, so tailMap, headMap and subMap select date ranges.
 */
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * 任务时间计算：按工作日历（projworkcalendarset）计算工作日。
 * <p>
 * 日历为 isindividuation=0 的日历记录，其 dateentry 逐日记录日期类型（1 工作日、2 半工作日、4 休息日；1、2 为工作日），
 * 同一对象 isindividuation=1 的标注记录覆盖相应日期的类型。对象用树节点 id 表示："&lt;项目id&gt;proj" 为项目，
 * 组织 id 为组织，空为默认日历（version=default）。项目用项目日历，没有时用默认日历；组织用本组织日历，
 * 没有时逐级用上级组织的日历，最后用默认日历。没有可用的日历、或日期超出日历的有效期间时抛出 KDBizException。
 * </p>
 */
public class TaskUtil {

    private static final String CALENDAR = "projworkcalendarset";

    private static final String TASK = "task";

    private static final String PROJ = "proj";

    private static final String DEFAULT_VERSION = "default";

    /**
     * updateTaskTime reads planstarttime, planendtime, absoluteduration and aimfinishtime, and
     * writes planendtime, absoluteduration and comptimedeviation; loadOrgTasks also needs
     * responsibledept to find each task's calendar.
     */
    private static final String TASK_FIELDS = "id,project,responsibledept,planstarttime,planendtime,absoluteduration,aimfinishtime,comptimedeviation";

    /**
     * 按项目日历，从 date 起加 days 个工作日：days&gt;=0 时为从 date（含）起的第 days+1 个工作日，
     * days&lt;0 时为从 date（含）往前的第 -days 个工作日。
     */
    public static Date getDateAfterAddDays(Object projectId, Date date, int days, String appId) {
        // The project id may be given with or without its proj suffix; see projectNodeId. The
        // calendar is resolved and rebuilt into a map on every call.
        return addDays(getDateTypeMap(getCalendarByProject(projectId, appId), appId), date, days);
    }

    /**
     * 按组织日历加工作日，规则同 getDateAfterAddDays。
     */
    public static Date getDateAfterAddDaysByOrg(Object orgId, Date date, int days, String appId) {
        return addDays(getDateTypeMapByOrg(orgId, appId), date, days);
    }

    /**
     * 按项目日历，从 date 起移动 relativeDays 个工作日（不含 date 本身，负数往前，0 为 date 本身）。
     */
    public static Date getDateAfterAddRelativeDays(Object projectId, Date date, int relativeDays, String appId) {
        return addRelativeDays(getDateTypeMap(getCalendarByProject(projectId, appId), appId), date, relativeDays);
    }

    /**
     * 同上，项目没有日历时用组织日历。
     */
    public static Date getDateAfterAddRelativeDays(Object projectId, Object orgId, Date date, int relativeDays, String appId) {
        // Only the project's own calendar is tried first, skipping getCalendar's default fallback,
        // so the organization chain is tried before the default calendar.
        DynamicObject calendar = getOwnCalendar(projectNodeId(projectId), appId);
        if (calendar == null) {
            calendar = getCalendar(orgNodeId(orgId), appId);
        }
        return addRelativeDays(getDateTypeMap(calendar, appId), date, relativeDays);
    }

    /**
     * 按项目日历计算两个日期之间的工作日数（含首尾）；from 晚于 to 时为 1 减去 (to, from] 之间的工作日数。
     */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Date from, Date to, String appId) {
        return daysBetween(getDateTypeMap(getCalendarByProject(projectId, appId), appId), from, to);
    }

    /**
     * 按组织日历计算两个日期之间的工作日数，规则同 getDaysBetweenTwoDate。
     */
    public static BigDecimal getDaysBetweenTwoDateByOrg(Object orgId, Date from, Date to, String appId) {
        return daysBetween(getDateTypeMapByOrg(orgId, appId), from, to);
    }

    /**
     * 按组织日历计算完成时间与开始时间相差的工作日数（不含开始当天，绝对工期=相差天数+1）。
     */
    public static BigDecimal getAbsDurationByOrgId(long orgId, Date start, Date end, String appId) {
        // Example: start and end on the same workday give 1 - 1 = 0, and Monday to Wednesday of a
        // normal week gives 3 - 1 = 2.
        return getDaysBetweenTwoDateByOrg(orgId, start, end, appId).subtract(BigDecimal.ONE);
    }

    /**
     * 日期在日历中是否为工作日。
     *
     * @param type 1：id 为项目；2：id 为组织
     */
    public static boolean checkDateIsWorkDay(Date date, Object id, int type, String appId) {
        // Type 1 resolves through the project and any other value through the organization; a date
        // outside the calendar gets null from the map and counts as not a workday instead of
        // throwing.
        DynamicObject calendar = type == 1 ? getCalendarByProject(id, appId) : getCalendarByOrg(id, appId);
        return isWorkDay(getDateTypeMap(calendar, appId).get(format(date)));
    }

    public static Calendar getFirstDayByOrg(Object orgId, String appId) {
        // firstKey and lastKey are the earliest and latest days of the base calendar, returned at
        // midnight in the default time zone.
        return toCalendar(getDateTypeMapByOrg(orgId, appId).firstKey());
    }

    public static Calendar getEndDayByOrg(Object orgId, String appId) {
        return toCalendar(getDateTypeMapByOrg(orgId, appId).lastKey());
    }

    public static Calendar getFirstDayByProject(Object projectId, String appId) {
        return toCalendar(getDateTypeMap(getCalendarByProject(projectId, appId), appId).firstKey());
    }

    public static Calendar getEndDayByProject(Object projectId, String appId) {
        return toCalendar(getDateTypeMap(getCalendarByProject(projectId, appId), appId).lastKey());
    }

    /**
     * 专项任务最近的属于主项计划的上级任务（有关联主项任务 relationtask 的上级）；没有时返回任务本身。
     */
    public static DynamicObject getNearestMainPlanParentTask(DynamicObject task, String appId) {
        String select = "id,parent,relationtask,planstarttime,planendtime";
        String entityId = MetaDataUtil.getEntityId(appId, TASK);
        // The task is reloaded with only the selected fields, and that reloaded copy, not the
        // argument, is returned when no ancestor qualifies.
        DynamicObject current = BusinessDataServiceHelper.loadSingle(task.getPkValue(), entityId, select);
        DynamicObject parent = current.getDynamicObject("parent");
        while (parent != null) {
            DynamicObject parentTask = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), entityId, select);
            // A parent that can no longer be loaded ends the climb.
            if (parentTask == null) {
                break;
            }
            if (parentTask.getDynamicObject("relationtask") != null) {
                return parentTask;
            }
            parent = parentTask.getDynamicObject("parent");
        }
        return current;
    }

    /**
     * 使用该组织日历的任务：最新版本、无项目、责任部门为该组织或其下级且其日历为该组织日历的任务 id。
     */
    public static Set<Object> getTaskIdSetByOrgId(String orgId, String appId) {
        Set<Object> taskIds = new HashSet<>();
        // Only id and responsibledept are loaded, which is enough for loadOrgTasks to check each
        // task's calendar.
        for (DynamicObject task : loadOrgTasks(orgId, "id,responsibledept", appId)) {
            taskIds.add(task.getPkValue());
        }
        return taskIds;
    }

    /**
     * 项目日历修改后重算项目任务的时间。
     *
     * @param priority 1：工期优先（保留工期，重算完成时间）；2：完成时间优先（保留完成时间，重算工期）
     */
    public static void updateTimeWhenCalChange(String projectId, int priority, String appId) {
        // The map is built before any task is loaded, so a project without a usable calendar
        // throws before any task is touched.
        NavigableMap<String, String> dateTypes = getDateTypeMap(getCalendarByProject(projectId, appId), appId);
        // Long.valueOf parses projectId directly, so it must be the plain numeric id here.
        QFilter filter = new QFilter("project", "=", Long.valueOf(projectId));
        filter.and(new QFilter("islatest", "=", Boolean.TRUE));
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, TASK), TASK_FIELDS, filter.toArray());
        updateTaskTime(tasks, dateTypes, priority);
    }

    /**
     * 组织日历修改后重算使用该组织日历的任务的时间，priority 同 updateTimeWhenCalChange。
     */
    public static void updateTimeWhenOrgCalChange(String orgId, int priority, String appId) {
        NavigableMap<String, String> dateTypes = getDateTypeMapByOrg(orgId, appId);
        updateTaskTime(loadOrgTasks(orgId, TASK_FIELDS, appId).toArray(new DynamicObject[0]), dateTypes, priority);
    }

    /**
     * 默认日历修改后重算使用默认日历的任务（项目或组织都没有自己日历的任务）的时间，priority 同 updateTimeWhenCalChange。
     */
    public static void updateTimeWhenDefaultCalChange(int priority, String appId) {
        // An empty node id selects the record whose version is default.
        NavigableMap<String, String> dateTypes = getDateTypeMap(getOwnCalendar("", appId), appId);
        QFilter filter = new QFilter("islatest", "=", Boolean.TRUE);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, TASK), TASK_FIELDS, filter.toArray());
        List<DynamicObject> defaultTasks = new ArrayList<>(tasks.length);
        // Each latest task's effective calendar is resolved one task at a time. Tasks with neither
        // a project nor a responsible department are skipped. A task is kept only when its
        // fallback chain ends at the default calendar, whose owner is the empty string.
        for (DynamicObject task : tasks) {
            DynamicObject project = task.getDynamicObject("project");
            DynamicObject dept = task.getDynamicObject("responsibledept");
            DynamicObject calendar;
            if (project != null) {
                calendar = getCalendarByProject(project.getPkValue(), appId);
            } else if (dept != null) {
                calendar = getCalendarByOrg(dept.getPkValue(), appId);
            } else {
                continue;
            }
            if ("".equals(getCalendarOwner(calendar))) {
                defaultTasks.add(task);
            }
        }
        updateTaskTime(defaultTasks.toArray(new DynamicObject[0]), dateTypes, priority);
    }

    /**
     * 树节点本身的日历（不取上级或默认日历），没有时返回 null。
     *
     * @param nodeId "&lt;项目id&gt;proj"、组织 id，空为默认日历
     */
    public static DynamicObject getOwnCalendar(String nodeId, String appId) {
        QFilter filter = ownerFilter(nodeId);
        filter.and(new QFilter("isindividuation", "=", "0"));
        // Records are ordered by id and the first is taken, so when several base records match,
        // the first in id order wins.
        DynamicObject[] calendars = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, CALENDAR), "", filter.toArray(), "id");
        return calendars.length == 0 ? null : calendars[0];
    }

    /**
     * 树节点适用的日历：本身的日历；没有时项目用默认日历，组织逐级用上级组织的日历，最后用默认日历。没有时返回 null。
     */
    public static DynamicObject getCalendar(String nodeId, String appId) {
        DynamicObject calendar = getOwnCalendar(nodeId, appId);
        // A blank node id has already asked for the default calendar, so there is nothing further
        // to fall back to.
        if (calendar != null || StringUtils.isBlank(nodeId)) {
            return calendar;
        }
        // Projects fall back straight to the default calendar and never to an organization.
        if (nodeId.contains(PROJ)) {
            return getOwnCalendar("", appId);
        }
        // nodeId must be numeric here. Only the first superior returned is followed, and the
        // recursion climbs one level per call until an organization has its own calendar or there
        // are no superiors.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs("15", Long.parseLong(nodeId));
        if (superiorOrgs == null || superiorOrgs.isEmpty()) {
            return getOwnCalendar("", appId);
        }
        return getCalendar(String.valueOf(superiorOrgs.get(0)), appId);
    }

    /**
     * 日历所属对象的树节点 id：项目为 "&lt;项目id&gt;proj"，组织为组织 id，默认日历为空串。
     */
    public static String getCalendarOwner(DynamicObject calendar) {
        // The default version is checked before project and org, so a default record always maps
        // to the empty string; example: a record with project 123 maps to 123proj.
        if (DEFAULT_VERSION.equals(calendar.getString("version"))) {
            return "";
        }
        DynamicObject project = calendar.getDynamicObject("project");
        if (project != null) {
            return project.getPkValue() + PROJ;
        }
        DynamicObject org = calendar.getDynamicObject("org");
        return org == null ? "" : org.getPkValue().toString();
    }

    /**
     * 日历的逐日日期类型（"yyyy-MM-dd" → 日期类型），已用所属对象的标注覆盖；日历为 null 或没有日期时抛出 KDBizException。
     */
    public static NavigableMap<String, String> getDateTypeMap(DynamicObject calendar, String appId) {
        NavigableMap<String, String> dateTypes = new TreeMap<>();
        // Rows without a workdate are skipped; a null calendar gives an empty map and therefore
        // the exception below.
        for (DynamicObject row : calendar == null ? new DynamicObjectCollection() : calendar.getDynamicObjectCollection("dateentry")) {
            if (row.getDate("workdate") != null) {
                dateTypes.put(format(row.getDate("workdate")), row.getString("datetype"));
            }
        }
        if (dateTypes.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到可用的工作日历，请先设置工作日历。", "TaskUtil_0",
                "pccs-placs-business", new Object[0]));
        }
        // Marks only replace days already in the base calendar, so the valid range reported by
        // firstKey and lastKey comes from the base record alone. For the default calendar the
        // owner is the empty string, so its marks are read with the version=default filter.
        for (Map.Entry<String, String> mark : getMarkDateTypeMap(getCalendarOwner(calendar), appId).entrySet()) {
            if (dateTypes.containsKey(mark.getKey())) {
                dateTypes.put(mark.getKey(), mark.getValue());
            }
        }
        return dateTypes;
    }

    /**
     * 树节点的标注日期（"yyyy-MM-dd" → 日期类型），来自该对象 isindividuation=1 的标注记录，后标注的覆盖先标注的。
     */
    public static NavigableMap<String, String> getMarkDateTypeMap(String nodeId, String appId) {
        QFilter filter = ownerFilter(nodeId);
        filter.and(new QFilter("isindividuation", "=", "1"));
        NavigableMap<String, String> marks = new TreeMap<>();
        // Records come in id order, and put lets a later row for the same day overwrite an earlier
        // one, across records and within a record.
        for (DynamicObject markRecord : BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, CALENDAR), "", filter.toArray(), "id")) {
            DynamicObjectCollection dateentry = markRecord.getDynamicObjectCollection("dateentry");
            for (DynamicObject row : dateentry) {
                if (row.getDate("workdate") != null) {
                    marks.put(format(row.getDate("workdate")), row.getString("datetype"));
                }
            }
        }
        return marks;
    }

    /**
     * 组织日历的逐日日期类型，没有可用日历时抛出 KDBizException。
     */
    static NavigableMap<String, String> getDateTypeMapByOrg(Object orgId, String appId) {
        return getDateTypeMap(getCalendarByOrg(orgId, appId), appId);
    }

    /**
     * 加工作日：days&gt;=0 时为从 date（含）起的第 days+1 个工作日，days&lt;0 时为从 date（含）往前的第 -days 个工作日。
     */
    static Date addDays(NavigableMap<String, String> dateTypes, Date date, int days) {
        String start = checkInCalendar(dateTypes, date);
        // Forward walks include the start through tailMap; backward walks run downward from the
        // start through a descending headMap. Example with weekends non-working: from a Friday
        // workday, days=1 needs 2 workdays, counting Friday and then Monday, and returns Monday.
        // days=0 returns the start day if it is a workday, otherwise the next workday. days=-1
        // returns the start day or the nearest earlier workday.
        NavigableMap<String, String> walk = days >= 0 ? dateTypes.tailMap(start, true) : dateTypes.headMap(start, true).descendingMap();
        int count = days >= 0 ? days + 1 : -days;
        for (Map.Entry<String, String> day : walk.entrySet()) {
            if (isWorkDay(day.getValue()) && --count == 0) {
                return parse(day.getKey());
            }
        }
        // Running off either end before the count reaches zero means the result lies outside the
        // calendar.
        throw outOfCalendar(dateTypes);
    }

    /**
     * 移动工作日：从 date（不含）起往后（负数往前）的第 |relativeDays| 个工作日，0 为 date 本身。
     */
    static Date addRelativeDays(NavigableMap<String, String> dateTypes, Date date, int relativeDays) {
        String start = checkInCalendar(dateTypes, date);
        // Zero returns the start day at midnight, even when it is not a workday.
        if (relativeDays == 0) {
            return parse(start);
        }
        // The start day is excluded in both directions. Example with weekends non-working:
        // relativeDays=1 from a Friday gives the next Monday, and -1 from a Monday gives the
        // previous Friday.
        NavigableMap<String, String> walk =
            relativeDays > 0 ? dateTypes.tailMap(start, false) : dateTypes.headMap(start, false).descendingMap();
        int count = Math.abs(relativeDays);
        for (Map.Entry<String, String> day : walk.entrySet()) {
            if (isWorkDay(day.getValue()) && --count == 0) {
                return parse(day.getKey());
            }
        }
        throw outOfCalendar(dateTypes);
    }

    /**
     * 工作日数：from 不晚于 to 时为 [from, to] 之间的工作日数，否则为 1 减去 (to, from] 之间的工作日数。
     */
    static BigDecimal daysBetween(NavigableMap<String, String> dateTypes, Date from, Date to) {
        String fromKey = checkInCalendar(dateTypes, from);
        String toKey = checkInCalendar(dateTypes, to);
        // Example with weekends non-working: Monday to Friday of one week gives 5, while from that
        // Friday back to that Monday gives 1 - 4 = -3, because Tuesday to Friday holds four
        // workdays.
        if (fromKey.compareTo(toKey) <= 0) {
            return new BigDecimal(countWorkDays(dateTypes.subMap(fromKey, true, toKey, true)));
        }
        return new BigDecimal(1 - countWorkDays(dateTypes.subMap(toKey, false, fromKey, true)));
    }

    private static int countWorkDays(Map<String, String> dateTypes) {
        int count = 0;
        for (String dateType : dateTypes.values()) {
            if (isWorkDay(dateType)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isWorkDay(String dateType) {
        // Type 4, and the null type of a day missing from the map, both count as non-working.
        return "1".equals(dateType) || "2".equals(dateType);
    }

    private static String checkInCalendar(NavigableMap<String, String> dateTypes, Date date) {
        // Keying by yyyy-MM-dd drops the time of day, so any time on a calendar day passes the
        // check.
        String key = format(date);
        if (!dateTypes.containsKey(key)) {
            throw outOfCalendar(dateTypes);
        }
        return key;
    }

    private static KDBizException outOfCalendar(NavigableMap<String, String> dateTypes) {
        String msg = ResManager.loadKDString("日期超出工作日历的有效期间（%s至%s），请先设置工作日历。", "TaskUtil_1", "pccs-placs-business",
            new Object[0]);
        // The two %s placeholders are filled with the first and last calendar day, which requires
        // a non-empty map.
        return new KDBizException(String.format(msg, dateTypes.firstKey(), dateTypes.lastKey()));
    }

    private static DynamicObject getCalendarByProject(Object projectId, String appId) {
        return getCalendar(projectNodeId(projectId), appId);
    }

    private static DynamicObject getCalendarByOrg(Object orgId, String appId) {
        return getCalendar(orgNodeId(orgId), appId);
    }

    /** 项目 id 对应的树节点 id，没有项目（null、0）时为默认日历 */
    private static String projectNodeId(Object projectId) {
        // A value already ending in proj is split back to its id first, so 123 and 123proj both
        // give 123proj; null, blank or 0 select the default calendar.
        if (StringUtils.isBlank(projectId) || "0".equals(projectId.toString())) {
            return "";
        }
        return projectId.toString().split(PROJ)[0] + PROJ;
    }

    private static String orgNodeId(Object orgId) {
        if (StringUtils.isBlank(orgId) || "0".equals(orgId.toString())) {
            return "";
        }
        return orgId.toString();
    }

    /** 日历或标注记录所属对象的过滤条件 */
    private static QFilter ownerFilter(String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            // Default records are found by version alone.
            return new QFilter("version", "=", DEFAULT_VERSION);
        }
        if (nodeId.contains(PROJ)) {
            // Project records are matched by project only, with no version condition.
            return new QFilter("project", "=", Long.valueOf(nodeId.split(PROJ)[0]));
        }
        // Organization records must have no project and a non-default version, so an
        // organization's own calendar never picks up project or default records.
        QFilter filter = new QFilter("org", "=", Long.valueOf(nodeId));
        filter.and(new QFilter("project", "=", 0L));
        filter.and(new QFilter("version", "!=", DEFAULT_VERSION));
        return filter;
    }

    /** 使用该组织日历的任务（见 getTaskIdSetByOrgId） */
    private static List<DynamicObject> loadOrgTasks(String orgId, String select, String appId) {
        // Tasks of orgId's subordinate orgs are loaded and kept only if their department's
        // resolved calendar is owned by orgId itself. Example: if org 10 and its child 11 both
        // have calendars and child 12 has none, tasks of 12 are kept and tasks of 11 are not.
        List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs(Long.parseLong(orgId), true);
        QFilter filter = new QFilter("responsibledept", "in", orgIds);
        filter.and(new QFilter("project", "=", 0L));
        filter.and(new QFilter("islatest", "=", Boolean.TRUE));
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject task : BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, TASK), select, filter.toArray())) {
            // The in filter on responsibledept means every loaded task has a department to
            // dereference.
            DynamicObject calendar = getCalendarByOrg(task.getDynamicObject("responsibledept").getPkValue(), appId);
            if (calendar != null && orgId.equals(getCalendarOwner(calendar))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * 按日历重算任务时间并保存：工期优先时完成时间=开始时间加工期，完成时间优先时工期=开始到完成的工作日数；
     * 有目标完成时间时重算完成时间偏差。没有开始时间、或日期超出日历有效期间的任务不变。
     */
    private static void updateTaskTime(DynamicObject[] tasks, NavigableMap<String, String> dateTypes, int priority) {
        for (DynamicObject task : tasks) {
            Date start = task.getDate("planstarttime");
            if (start == null) {
                continue;
            }
            try {
                Date end = task.getDate("planendtime");
                BigDecimal duration = task.getBigDecimal("absoluteduration");
                // Duration-first needs a positive duration; intValue drops any fraction, and the
                // start day counts as day 1. Example: duration 3 from a Monday workday gives
                // Wednesday in a normal week, and 2.5 is treated as 2.
                if (priority == 1 && duration != null && duration.compareTo(BigDecimal.ZERO) > 0) {
                    end = addDays(dateTypes, start, duration.intValue() - 1);
                } else if (priority == 2 && end != null) {
                    // Finish-first recounts workdays from start to end inclusive; any other
                    // priority leaves end and duration as loaded.
                    duration = daysBetween(dateTypes, start, end);
                }
                Date aimFinishTime = task.getDate("aimfinishtime");
                if (aimFinishTime != null && end != null) {
                    // Example with weekends non-working: end on a Monday with the aim on Wednesday
                    // gives 3 - 1 = 2, an aim equal to the end gives 0, and an aim on the Friday
                    // before gives (1 - 1) - 1 = -1.
                    task.set("comptimedeviation", daysBetween(dateTypes, end, aimFinishTime).subtract(BigDecimal.ONE));
                }
                // The set calls come after every call that can throw, so a task whose dates leave
                // the calendar keeps all its old values.
                task.set("planendtime", end);
                task.set("absoluteduration", duration);
            } catch (KDBizException e) {
                // 日期超出日历有效期间的任务不重算
            }
        }
        // All tasks are saved in one call, including those skipped or left unchanged.
        SaveServiceHelper.save(tasks);
    }

    private static String format(Date date) {
        // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one; it
        // formats in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            // Keys come from format, so they match this pattern; any parse failure is rethrown as
            // a KDBizException.
            throw new KDBizException(e.getMessage());
        }
    }

    private static Calendar toCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(date));
        return calendar;
    }
}
