/*
 * Checks the project plan monitor for user 10, who may view projects 202 and 200 in org 100.
 * Opening the form offers the permitted projects and the enabled filter items. Filtering by
 * project fills a task tree of published plans and assigned tasks, and further filters and the
 * fast filter narrow it. The level buttons, export and the task and resolution links are checked
 * against that tree.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 项目计划监控：过滤面板、按项目查询任务树及各过滤、项目查找、按层级展开、导出、打开任务与会议决议
 */
class ProPlanMonitorListPluginTest {

    private final Host host = new Host();

    /**
     * Output of the open command, kept for the filter-panel assertions.
     */
    private String opened;

    @BeforeEach
    void open() {
        // 用户 10 在组织 100 有查看权：项目 202（最新）、200；项目 200 的主计划 430 > 431、土建计划 432 和引用 430 的 433、指派任务 434
        host.data(ProResultDocTrackListPluginTest.data("monitor-plan.json"));
        host.exec("user 10");
        opened = host.exec("open placs_proplanmonitor");
    }

    /** 任务树各行的任务与上级 */
    private String tree() {
        // Each row is reduced to "id<pid" and the rows are joined by spaces; pid 0 marks a root
        // row.
        return host.exec("show taskentity").replaceAll("taskentity\\[\\d+\\]: id=(\\d+), seq=0, pid=(\\d+).*", "$1<$2").replace("\n", " ");
    }

    @Test
    void filterPanelOffersPermittedProjectsAndEnabledItems() {
        assertTrue(opened.contains("filter project.name: items [202=西湖项目, 200=滨江项目]\n"
                + "filter belongplantype.name: items [812=指派任务, 810=项目主计划, 811=土建专业计划]\n"
                + "filter controllevel.name: items [960=一级, 961=二级]\nfilter tasktype.name: items [702=指派, 700=关键节点]"), opened);
        assertTrue(opened.contains("visible advconap: false"), opened);
        // The project lookup is limited to the two permitted projects.
        assertEquals("f7 project.id: [id in (202,200)]", host.exec("f7 project.id"));
    }

    @Test
    void searchFillsTreeOfPublishedPlansAndAssignTasks() {
        String out = host.exec("filter project.id 200");
        assertTrue(out.contains("grid taskentity: style [overduedays[0], taskname[0] back=yellow, overduedays[1] fore=red, "
                + "taskname[1] back=#FD6C6A, overduedays[2], taskname[2], overduedays[3], taskname[3]]"), out);
        // The tree is two levels deep, so the level_2 button is shown and level_3 is hidden.
        assertTrue(out.contains("visible level_2: true\nvisible level_3: false"), out);
        assertEquals("430<0 431<430 432<0 434<0", tree());
        // Under plan type 811 the rows are 432 and 433, and row 1, which is 433, is locked and
        // shaded grey.
        assertTrue(host.exec("filter belongplantype.id 811").contains("grid taskentity: rows [1] lock true\ngrid taskentity: rows [1] backcolor lightgrey"));
        assertEquals("432<0 433<0", tree());
        // Several ids are separated by commas; a filter command with no value clears that filter.
        host.exec("filter belongplantype.id 810,812");
        assertEquals("430<0 431<430 434<0", tree());
        host.exec("filter controllevel.id 961");
        assertEquals("431<430", tree());
        host.exec("filter controllevel.id");
        host.exec("filter riskcolor NOCOLOR");
        assertEquals("434<0", tree());
        host.exec("filter riskcolor");
        host.exec("filter planstarttime 2026-11-01~2026-11-10");
        assertEquals("430<0 431<430", tree());
        // The fast filter matches on name, so 431 drops out and 430 remains.
        host.exec("fastfilter name 结构");
        assertEquals("430<0", tree());
    }

    @Test
    void projectNoLongerPermittedFallsBackToFirst() {
        host.exec("filter project.id 200");
        // 201 is not permitted, so the project filter falls back, the panel is hidden again, the
        // tree is empty and export finds nothing.
        assertTrue(host.exec("filter project.id 201").contains("visible advconap: false"));
        assertEquals("", host.exec("show taskentity"));
        assertEquals("tip: 暂无相关数据。\ndone: export", host.exec("op export"));
    }

    @Test
    void expandsLevelsExportsAndOpensTasks() {
        host.exec("filter project.id 200");
        assertEquals("grid taskentity: expand 0\ngrid taskentity: collapse 1\ngrid taskentity: expand 2\ngrid taskentity: expand 3",
                host.exec("click level_2"));
        assertTrue(host.exec("op export").matches("download: tempfile/\\d+/项目计划监控\\.xlsx\ndone: export"));
        // 431 has no meeting resolutions and only gets a message, while 430 opens on its
        // meetresolution tab.
        assertEquals("message: 该任务无会议决议。", host.exec("link meetassigncount 1"));
        assertTrue(host.exec("link meetassigncount 0").startsWith("showForm placs_reporttaskview status=VIEW pk=430 params={activedTab=meetresolution}"));
        host.exec("back");
        assertTrue(host.exec("link taskname 1").startsWith("showForm placs_reporttaskview status=EDIT pk=431"));
    }
}
