/*
 * Checks the project result tracking list, which shows the tasks that must produce result
 * documents along with their result rows. Rows are coloured by reporting and upload state. A link
 * downloads the document or explains why it cannot. The list is searched explicitly or at once
 * when opened from the master plan. Org and project stay consistent with each other, and data()
 * loads the JSON fixtures that the other monitor tests share.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/**
 * 项目成果跟踪：查询必出成果的任务并着色、下载成果文档、打开任务、组织与项目联动
 */
class ProResultDocTrackListPluginTest {

    private final Host host = new Host();

    /** 同包下的测试数据文件 */
    static String data(String name) {
        // The "\\A" delimiter makes next() return the whole resource as one token, read as UTF-8
        // from this package; an empty resource would make next() throw NoSuchElementException.
        try (Scanner in = new Scanner(ProResultDocTrackListPluginTest.class.getResourceAsStream(name), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    @BeforeEach
    void open() {
        // 项目 200 的 400、401、404 有成果事务类型，400 已汇报并上传了图纸，404 已汇报完成未传文档；402 无成果类型，403 属项目 201
        host.data(data("monitor-result.json"));
        // The form opens with the query area expanded and an empty list.
        assertEquals("label labelap: 收起查询条件\nlist billlistap: []", host.exec("open placs_proresulttrack"));
    }

    @Test
    void searchListsForcedResultsAndColoursThoseWithoutDocuments() {
        // The search is refused first for a missing org and then for a missing project.
        assertEquals("tip: 请选择组织。\ncancelled: search", host.exec("op search"));
        host.exec("set org 100");
        assertEquals("tip: 请选择项目。\ncancelled: search", host.exec("op search"));
        host.exec("set project 200");
        // Each item is task/result; 402 has no result type and 403 is in project 201, so neither
        // is listed. 401 has not reported and is grey, and 404 reported completion without a
        // document and is green.
        assertEquals("list billlistap: [400/450, 401/452, 404/455]\nlist billlistap: style [resultname[0]]\n"
                + "list billlistap: style [resultname[1] back=lightgrey]\nlist billlistap: style [resultname[2] back=lightgreen]\n"
                + "done: search", host.exec("op search"));
    }

    @Test
    void openedFromMasterPlanSearchesAtOnce() {
        String out = host.exec("open placs_proresulttrack param.orgId=100 param.proId=200 param.source=masterplan");
        assertTrue(out.contains("list billlistap: [400/450, 401/452, 404/455]\n"), out);
        // 带计划类型打开：先列该计划的任务，随后的查询又换成项目的全部成果任务
        out = host.exec("open placs_proresulttrack param.orgId=100 param.planTypeId=811 param.proId=200");
        // The list for plan type 811 holds both results of 400 and is then replaced by the
        // project-wide search.
        assertTrue(out.contains("list billlistap: [400/450, 400/451]\nlist billlistap: [400/450, 401/452, 404/455]\n"), out);
    }

    @Test
    void firstVersionTasksWithoutSourceTaskAreColouredByOwnReports() {
        // Without a source task the colours stay the same, so they come from each task's own
        // reports.
        Store.find("placs_task", 400L).set("sourcetask", null);
        Store.find("placs_task", 404L).set("sourcetask", null);
        host.exec("set org 100");
        host.exec("set project 200");
        assertEquals("list billlistap: [400/450, 401/452, 404/455]\nlist billlistap: style [resultname[0]]\n"
                + "list billlistap: style [resultname[1] back=lightgrey]\nlist billlistap: style [resultname[2] back=lightgreen]\n"
                + "done: search", host.exec("op search"));
    }

    @Test
    void planTypeWithSeveralTasksListsThemByName() {
        // 同一计划类型的计划 911 又有 401、404；重载数据还原被计划行覆盖的任务
        host.data("{\"placs_masterplan\": [{\"id\": 911, \"project\": 200, \"majortype\": 811, \"planstatus\": \"PUBLISHED\", "
                + "\"taskentity\": [{\"id\": 401}, {\"id\": 404}]}]}");
        host.data(data("monitor-result.json"));
        String out = host.exec("open placs_proresulttrack param.orgId=100 param.planTypeId=811 param.proId=200");
        // With plan 911 added, the plan's tasks come in this order, with 404 before 401, unlike
        // the project search.
        assertTrue(out.contains("list billlistap: [400/450, 400/451, 404/455, 401/452]\n"), out);
    }

    @Test
    void downloadsUploadedResultOrTellsWhyNot() {
        host.exec("set org 100");
        host.exec("set project 200");
        host.exec("op search");
        // Row 0 downloads the uploaded file, row 1 has not started reporting, and row 2 has
        // reported without a document.
        assertTrue(host.exec("link resultname 0").matches("download: file:.*/docs/plan-a\\.pdf"));
        assertEquals("tip: 当前任务尚未开始汇报。", host.exec("link resultname 1"));
        assertEquals("tip: 当前任务未上传文档，下载失败。", host.exec("link resultname 2"));
        assertTrue(host.exec("link name 1").startsWith("showForm placs_reporttaskview status=EDIT pk=401"));
    }

    @Test
    void projectBringsItsOrgAndOrgClearsProject() {
        host.exec("set org 100");
        assertEquals("f7 project: [useorg = 100] -> [200]", host.exec("f7 project"));
        // Picking project 201 switches org to its org 101, and choosing org 100 again clears the
        // project.
        host.exec("set project 201");
        assertEquals("org = 101", host.exec("show org"));
        host.exec("set org 100");
        assertEquals("project = null", host.exec("show project"));
    }

    @Test
    void queryAreaCollapsesAndExpands() {
        // Each click toggles the caption, and textfield mirrors it.
        assertEquals("label labelap: 展开查询条件\nvalue textfield: 展开查询条件\ndone: queryclick", host.exec("op queryclick"));
        assertEquals("label labelap: 收起查询条件\nvalue textfield: 收起查询条件\ndone: queryclick", host.exec("op queryclick"));
    }
}
