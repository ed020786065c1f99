/*
 * Opens the daily work-hours sheet placs_workhours_list for user 1001. The sheet covers a week
 * starting on the Sunday of the current week. Every date is built relative to today through first
 * and day(offset), so the fixture holds on any run date. The setup loads the data, sets the user
 * and opens the sheet. tasks() reads the task ids of the entryentity rows in display order for
 * comparison. The tests cover which tasks appear, how filters and the next-week button change the
 * list, the 24-hour daily limit, saving of hours, and the bill operations.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/**
 * 每日工时列表：本周的任务（计划、拖期、提前汇报）、各过滤按钮、录入工时与 24 小时上限、工时单
 */
class WorkHoursListPluginTest {

    /**
     * JUnit creates a new instance per test, so each test gets an empty Host that openSheet then
     * fills.
     */
    private final Host host = new Host();

    /** 所示周的第一天（周日） */
    private final LocalDate first = LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue() % 7);

    /**
     * first subtracts getValue() % 7, which is 0 on Sunday, so on a Wednesday (3) it steps back
     * three days. day(offset) quotes that start date plus offset days as a JSON string.
     */
    private String day(int offset) {
        return "\"" + first.plusDays(offset) + "\"";
    }

    /**
     * Each record ends in "}," so records can be joined in sequence. The task 2 call replaces that
     * ending to insert a cooperator list, which works because the record has no other "},".
     */
    private String task(int id, int person, String status, int start, int end, int type) {
        return "{\"id\": " + id + ", \"name\": \"T" + id + "\", \"responsibleperson\": " + person + ", \"completionstatus\": \""
                + status + "\", \"planstarttime\": " + day(start) + ", \"planendtime\": " + day(end)
                + ", \"status\": \"C\", \"islatest\": true, \"belongplantype\": " + type + ", \"project\": 500},";
    }

    @BeforeEach
    void openSheet() {
        // 本人 1001：1 进行中、2 协办且逾期、3 已完成、4 下周、5 拖期未完、6 下周之后但已汇报；7 是别人的
        host.data("{\"bos_user\": [{\"id\": 1001}, {\"id\": 1002}], \"bd_project\": [{\"id\": 500}],"
                + "\"placs_majortype\": [{\"id\": 901, \"plantype\": \"1\"}, {\"id\": 902, \"plantype\": \"2\"}, {\"id\": 903, \"plantype\": \"3\"}],"
                + "\"placs_task\": [" + task(1, 1001, "PROGRESSING", -5, 10, 901)
                + task(2, 1002, "OVERDUE", 1, 2, 903).replace("},", ", \"multicooperationperson\": [1001]},")
                + task(3, 1001, "ONTIMECOMPLETE", 1, 3, 902) + task(4, 1001, "ESTIMATEDELAY", 8, 12, 902)
                + task(5, 1001, "OVERDUE", -15, -7, 902) + task(6, 1001, "PROGRESSING", 14, 20, 901)
                + task(7, 1002, "PROGRESSING", 1, 3, 901) + "],"
                + "\"placs_taskreport\": [{\"id\": 61, \"task\": 6, \"createtime\": " + day(1) + ", \"latest\": true}],"
                + "\"placs_workhours\": [{\"id\": 71, \"task\": 1, \"creator\": 1001, \"workdate\": " + day(2)
                + ", \"actualhour\": 8, \"effectivehour\": 6, \"status\": \"A\"},"
                + "{\"id\": 72, \"task\": 2, \"creator\": 1001, \"workdate\": " + day(2)
                + ", \"actualhour\": 10, \"effectivehour\": 10, \"status\": \"B\"}]}");
        host.exec("user 1001");
        host.exec("open placs_workhours_list");
    }

    private List<Object> tasks() {
        List<Object> ids = new ArrayList<>();
        // Each row's task reference supplies the id, so the list follows display order.
        for (DynamicObject row : host.model().getEntryEntity("entryentity")) {
            ids.add(row.getDynamicObject("task").getPkValue());
        }
        return ids;
    }

    private List<Object> ids(long... ids) {
        List<Object> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    @Test
    void opensThisWeekWithOwnPlannedDelayedAndReportedTasks() {
        // The expected order is 5, 1, 2, 6: task 5 is delayed from last week, tasks 1 and 2 fall
        // inside the week, and task 6 shows because report 61 was created this week. Task 3 is
        // complete, task 4 starts next week and task 7 belongs to user 1002. Record 71 sits on
        // day(2), which is column day_3 of row 1.
        assertEquals(ids(5, 1, 2, 6), tasks());
        assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) host.model().getValue("day_3_actual", 1)));
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) host.model().getValue("daysum_effective", 1)));
        // The header is the MM-dd part of the ISO date, taken by substring(5). Row 2 is task 2,
        // whose record 72 has status B.
        String refresh = host.exec("click buttonrefresh");
        assertTrue(refresh.contains("grid entryentity: column day_1_group header=" + first.toString().substring(5)));
        // 待审批的工时锁定并标绿
        assertTrue(refresh.contains("enable day_3_actual[2]: false\nenable day_3_effective[2]: false\n"
                + "grid entryentity: style [day_3_actual[2] fore=#70B603, day_3_effective[2] fore=#70B603]"));
    }

    @Test
    void nextWeekShowsItsTasks() {
        // Next week brings in task 4 (days 8 to 12) and drops task 2, which ends on day 2. Tasks 5
        // and 6 stay.
        assertTrue(host.exec("click buttonnextweek").startsWith("metadata buttonnextweek: {bc=#56aaff, fc=#ffffff}"));
        assertEquals(ids(5, 1, 4, 6), tasks());
    }

    @Test
    void statusAllAddsCompletedAndCannotBeSwitchedOff() {
        // "All" adds completed task 3. Clicking it again changes nothing, so it produces no
        // output. Status button 4 then leaves only task 3.
        host.exec("click btn_status_0");
        assertEquals(ids(5, 1, 2, 3, 6), tasks());
        assertEquals("", host.exec("click btn_status_0"));
        host.exec("click btn_status_4");
        assertEquals(ids(3), tasks());
    }

    @Test
    void planFinishRangeTurnsButtonsOff() {
        // The range first-20 to first-1 covers only task 5's end date (first-7). The date buttons
        // turn grey.
        host.exec("set daterangefield_startdate " + first.minusDays(20));
        String out = host.exec("set daterangefield_enddate " + first.minusDays(1));
        assertTrue(out.contains("metadata btn_planfinishdate_0: {bc=#F3F8FF, fc=#8d929f"));
        assertEquals(ids(5), tasks());
    }

    @Test
    void planFinishRangeKeepsDelayedTaskOnEitherBound() {
        // Task 5 ends exactly on first-7 and is kept both when that date is the start and when it
        // is the end, so both bounds are inclusive.
        host.exec("set daterangefield_startdate " + first.minusDays(7));
        host.exec("set daterangefield_enddate " + first.minusDays(1));
        assertEquals(ids(5), tasks());
        host.exec("set daterangefield_startdate " + first.minusDays(20));
        host.exec("set daterangefield_enddate " + first.minusDays(7));
        assertEquals(ids(5), tasks());
    }

    @Test
    void sourcePlanTypeFilter() {
        // Source button 3 keeps only task 2, whose type 903 has plantype 3. A second click turns
        // the filter off and restores the default list.
        host.exec("click btn_fromtype_3");
        assertEquals(ids(2), tasks());
        host.exec("click btn_fromtype_3");
        assertEquals(ids(5, 1, 2, 6), tasks());
    }

    @Test
    void hoursOverTwentyFourADayAreRefused() {
        // Task 2 already has 10 hours on day 3. Entering 15 for task 1 gives 25, over 24, so the
        // value reverts to 8. Entering 14 gives exactly 24, which is accepted and saved to record
        // 71 while effective hours stay 6.
        assertEquals("value day_3_actual[1]: 15\ntip: 当前天实际总工时为25.00小时，已超过24小时，请重新录入。\n"
                + "value day_3_actual[1]: 8", host.exec("set day_3_actual 15 1"));
        host.exec("set day_3_actual 14 1");
        DynamicObject saved = Store.find("placs_workhours", 71L);
        assertEquals(0, new BigDecimal(14).compareTo(saved.getBigDecimal("actualhour")));
        assertEquals(0, new BigDecimal(6).compareTo(saved.getBigDecimal("effectivehour")));
    }

    @Test
    void hoursOverTwentyFourOnADayWithoutOtherHoursAreRefused() {
        // Day 5 holds no other hours, yet 25 alone exceeds the limit, so the value reverts to 0.
        assertEquals("value day_5_actual[0]: 25\ntip: 当前天实际总工时为25.00小时，已超过24小时，请重新录入。\n"
                + "value day_5_actual[0]: 0", host.exec("set day_5_actual 25 0"));
    }

    @Test
    void newDayHoursAreSavedWithEffectiveCopied() {
        // Row 0 is task 5. Entering actual hours copies the same value to effective hours and
        // updates both day sums. After the refresh the value reloads from storage.
        assertEquals("value day_5_actual[0]: 3\nvalue daysum_actual[0]: 3\nvalue day_5_effective[0]: 3\n"
                + "value daysum_effective[0]: 3", host.exec("set day_5_actual 3 0"));
        host.exec("click buttonrefresh");
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) host.model().getValue("day_5_effective", 0)));
    }

    @Test
    void generateBillsRefreshesAndBillListOpens() {
        // Generating the bills runs a refresh before the success message.
        assertEquals("done: generateworkhoursbill\ndone: refresh\nsuccess: 提交成功。", host.exec("op generateworkhoursbill"));
        assertTrue(host.exec("op workhoursbilllist").contains("showForm placs_workhours_bill"));
    }
}
