/*
 * Checks the dialog that picks template tasks for master plan 500 of project 71, whose group is
 * 10. Opening it rebuilds the template tree from enabled templates of kind 10 or 0, focuses the
 * first, and fills the task grid from it. Clicking a node swaps the grid to that template's tasks,
 * and each repeated search steps to the next matching template. OK returns the ids of the selected
 * rows.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 从计划模板选任务：列出项目分类适用的模板、看模板任务、搜索模板树、带回选中的任务
 */
class PlanTemplateImportListPluginTest {

    /** 项目 71 属分类 10；模板 100（分类 10）、200（通用）可用，300 属别的分类，400 已禁用 */
    static final String DATA = "{\"bd_projectkind\": [{\"id\": 10, \"name\": \"住宅\"}], \"bd_project\": [{\"id\": 71, \"name\": \"一号项目\", \"group\": 10}],"
        + "\"placs_plantemplate\": [" + tpl(100, "住宅模板", 10, "1", "{\"id\": 1001, \"taskname\": \"设计\"}, {\"id\": 1002, \"pid\": 1001, \"taskname\": \"方案设计\"}")
        + "," + tpl(200, "通用模板", 0, "1", "{\"id\": 2001, \"taskname\": \"开工\"}") + "," + tpl(300, "商业模板", 12, "1", "")
        + "," + tpl(400, "停用模板", 10, "0", "") + "],"
        + "\"placs_masterplan\": [{\"id\": 500, \"project\": 71}]}";

    private final Host host = new Host();

    /**
     * Builds one template row. Setting enable to "0" gives the disabled case, and tasks is pasted
     * as-is into taskentry.
     */
    static String tpl(int id, String name, int kind, String enable, String tasks) {
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"projectkind\": " + kind + ", \"validversion\": \"1\", \"enable\": \""
            + enable + "\", \"taskentry\": [" + tasks + "]}";
    }

    @BeforeEach
    void open() {
        host.data(DATA);
        host.exec("open placs_masterplan pk=500");
        // The expected transcript leaves out 300 (kind 12) and 400 (enable "0").
        String out = host.exec("open placs_tplimporttask over param.projectId=71");
        assertEquals("tree treeview: delete all nodes\ntree treeview: add 100 住宅模板 under 0\ntree treeview: focus 100\n"
            + "tree treeview: add 200 通用模板 under 0\ngrid treeentryentity: expand all", out);
    }

    @Test
    void firstTemplatesTasksShown() {
        assertEquals(2, host.model().getEntryRowCount("treeentryentity"));
        assertEquals("方案设计", host.model().getValue("name", 1));
        // The parent key reads back as a long.
        assertEquals(1001L, host.model().getValue("pid", 1));
    }

    @Test
    void clickedTemplatesTasksShown() {
        host.exec("node treeview 200");
        assertEquals(1, host.model().getEntryRowCount("treeentryentity"));
        assertEquals("开工", host.model().getValue("name", 0));
    }

    @Test
    void searchGoesThroughMatchesThenReportsNone() {
        assertTrue(host.exec("search treesearchap 模板").startsWith("tree treeview: show 100"));
        // The second search on 模板 moves on to 200 and shows its single task.
        assertTrue(host.exec("search treesearchap 模板").startsWith("tree treeview: show 200"));
        assertEquals(1, host.model().getEntryRowCount("treeentryentity"));
        // 商业模板 is not in the tree, so the search reports no match.
        assertEquals("tip: 搜索已完成，未找到匹配项。", host.exec("search treesearchap 商业"));
    }

    @Test
    void okReturnsChosenTemplateTasks() {
        // OK with no selected row gives a tip instead of closing.
        assertEquals("tip: 请选择项目任务。", host.exec("click okbtn"));
        host.exec("row treeentryentity 1");
        assertEquals("returnData: [1002]\nclose: placs_tplimporttask\ndone: close", host.exec("click okbtn"));
    }
}
