/*
 * Checks the calendar-change tips dialog. Opening it shows the impact warning, priority 1 or 2
 * ticks the duration or end-time flag, save hands back the chosen priority and closes, and any
 * other op just closes.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 修改日历的提示界面：提示、选优先级、确定返回、取消
 */
class ProjChangeCalendarPluginTest {

    private final Host host = new Host();

    @Test
    void openShowsImpactWarning() {
        assertEquals("html htmlap: <html><body><span style=\"padding-top:50px;line-height:10px;text-align:center;"
                + "font-size:large;\">修改日历会影响项目任务的计划时间和工期，是否确定要修改？</span><br></body></html>",
                host.exec("open placs_changecalendartips"));
    }

    @Test
    void priorityValueTicksItsFlag() {
        host.exec("open placs_changecalendartips");
        // Priority 1 sets durationpriority and 2 sets endtimepriority; save then returns 1 or 2
        // according to which flag is ticked.
        host.exec("set priority 1");
        assertEquals(true, host.model().getValue("durationpriority"));
        assertEquals(false, host.model().getValue("endtimepriority"));
        host.exec("set priority 2");
        assertEquals(true, host.model().getValue("endtimepriority"));
    }

    @Test
    void saveReturnsPriorityWithDatesAndCloses() {
        host.exec("open placs_changecalendartips param.dateList=[\"2024-05-01\",\"2024-05-02\"] param.dateType=4");
        host.exec("set durationpriority true");
        // The return value joins the priority code, the dateList JSON and dateType 4 with no
        // separators, and it is sent before the form closes. Without those params only the code is
        // returned.
        assertEquals("returnData: 1[\"2024-05-01\",\"2024-05-02\"]4\nclose: placs_changecalendartips\ndone: save",
                host.exec("op save"));
    }

    @Test
    void saveReturnsOnlyPriorityWithoutDates() {
        host.exec("open placs_changecalendartips");
        host.exec("set endtimepriority true");
        assertEquals("returnData: 2\nclose: placs_changecalendartips\ndone: save", host.exec("op save"));
    }

    @Test
    void saveWithoutPriorityShowsError() {
        host.exec("open placs_changecalendartips");
        assertEquals("error: 请选择优先级。\ncancelled: save", host.exec("op save"));
    }

    @Test
    void otherOperationCloses() {
        host.exec("open placs_changecalendartips");
        assertEquals("close: placs_changecalendartips\ndone: cancel", host.exec("op cancel"));
    }
}
