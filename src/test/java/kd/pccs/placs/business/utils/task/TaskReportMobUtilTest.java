package kd.pccs.placs.business.utils.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 移动端汇报的时间显示与附件分类，工时列表一周的日期与表头
 */
class TaskReportMobUtilTest {

    private static Date at(LocalDate day, int hour, int minute) {
        return Date.from(day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void reportTimeShowsTodayYesterdayThisYearOrFullDate() {
        LocalDate today = LocalDate.now();
        assertEquals("今天 09:05", TaskReportDateMobUtil.toShowName(at(today, 9, 5)));
        assertEquals("昨天 18:30", TaskReportDateMobUtil.toShowName(at(today.minusDays(1), 18, 30)));
        assertEquals("2020-02-03 07:00", TaskReportDateMobUtil.toShowName(at(LocalDate.of(2020, 2, 3), 7, 0)));
        assertEquals("", TaskReportDateMobUtil.toShowName(null));
        if (today.getDayOfYear() > 2) {
            assertEquals("01-01 08:00", TaskReportDateMobUtil.toShowName(at(today.withDayOfYear(1), 8, 0)));
        }
    }

    private static DynamicObject attachment(String name, String type) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachment.set("name", name);
        attachment.set("type", type);
        attachment.set("url", "/f/" + name);
        return attachment;
    }

    @Test
    void attachmentsSortedByTypeOrNameExtension() {
        AttachmentClassification classification = TaskReportAttachMobUtil.classifyAttachments(Arrays.asList(
                attachment("a.PNG", null), attachment("b", "mp4"), attachment("c.docx", ""), attachment("d.jpg", "jpg")));
        assertEquals("/f/a.PNG", classification.getImageUrls().get(0).getUrl());
        assertEquals("d.jpg", classification.getImageUrls().get(1).getName());
        assertEquals("b", classification.getVideoUrls().get(0).getName());
        assertEquals("c.docx", classification.getOtherUrls().get(0).getName());
    }

    @Test
    void weekDaysAndHeadersFromSundayToSaturday() {
        Map<String, List<String>> days = WorkHoursUtils.getDays(
                at(LocalDate.of(2026, 12, 6), 0, 0), at(LocalDate.of(2026, 12, 12), 23, 59));
        assertEquals(Arrays.asList("2026-12-06", "2026-12-07", "2026-12-08", "2026-12-09", "2026-12-10", "2026-12-11",
                "2026-12-12"), days.get("days"));
        assertEquals("12-06 周日", days.get("shortdays").get(0));
        assertEquals("12-12 周六", days.get("shortdays").get(6));
    }
}
