/*
 * Checks the department plan dialog that picks project tasks: the form opens for department 2 with
 * a serialized QFilter keeping only project tasks, builds an org-and-project tree, and lists tasks
 * in the treeentryentity grid. Clicking a node, searching the tree or the list, and pressing OK
 * each act on that same grid, and the returned data holds the chosen task ids.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.pccs.placs.common.utils.SerializeHelper;
import standin.Host;

/**
 * 部门计划引入项目任务：部门与项目树、节点的任务、搜索树、搜索任务、带回选中的任务
 */
class TaskImportListPluginTest {

    /** 工程部 2 下设计部 3、采购部 4（无项目）；项目 71（工程部，计划已发布）、72（设计部，计划编制中）、73（72 的子项目） */
    static final String DATA = "{\"bos_org\": [{\"id\": 1, \"name\": \"集团\"}, {\"id\": 2, \"name\": \"工程部\"}, {\"id\": 3, \"name\": \"设计部\"},"
        + " {\"id\": 4, \"name\": \"采购部\"}],"
        + "\"bos_org_structure\": [{\"id\": 92, \"org\": 2, \"parent\": 1}, {\"id\": 93, \"org\": 3, \"parent\": 2}, {\"id\": 94, \"org\": 4, \"parent\": 2}],"
        + "\"placs_controllevel\": [{\"id\": 21, \"name\": \"一级\"}, {\"id\": 22, \"name\": \"二级\"}],"
        + "\"bd_project\": [{\"id\": 71, \"name\": \"一号项目\", \"org\": 2, \"level\": 1}, {\"id\": 72, \"name\": \"二号项目\", \"org\": 3, \"level\": 1},"
        + " {\"id\": 73, \"name\": \"二号子项目\", \"org\": 3, \"level\": 2, \"parent\": 72}],"
        + "\"placs_masterplan\": [{\"id\": 501, \"project\": 71, \"planstatus\": \"PUBLISHED\", \"taskentity\": [{\"id\": 801}, {\"id\": 802}]},"
        + " {\"id\": 502, \"project\": 72, \"planstatus\": \"CREATEING\", \"taskentity\": [{\"id\": 803}]}],"
        + "\"placs_task\": [" + task(801, "基础施工", 71, 21, 0) + "," + task(802, "主体施工", 71, 22, 801) + "," + task(803, "设计评审", 72, 22, 0) + ","
        + task(804, "图纸会审", 0, 21, 0) + "]}";

    private final Host host = new Host();

    /**
     * Builds one placs_task fixture; project 0 marks a task outside any project, as 804.
     */
    static String task(int id, String name, int project, int level, int parent) {
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"project\": " + project + ", \"controllevel\": " + level + ", \"parent\": " + parent + "}";
    }

    @BeforeEach
    void open() {
        host.data(DATA);
        // 只要项目任务
        String filter = SerializeHelper.serialize(new QFilter("project", "<>", 0L));
        // The filter travels as a serialized string param, so task 804 never shows.
        String out = host.exec("open placs_taskimportf7 param.deptid=2 param.filter=" + filter);
        // Departments show black and projects blue, the sub-project sits under its parent project,
        // and department 4 without projects is left out.
        assertTrue(out.contains("tree treeview: add 3 设计部 under 2 black\ntree treeview: add 72 二号项目 under 3 blue\n"
            + "tree treeview: add 73 二号子项目 under 72 blue\ntree treeview: add 71 一号项目 under 2 blue"), out);
        assertTrue(!out.contains("采购部"), out);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < host.model().getEntryRowCount("treeentryentity"); i++) {
            // A trailing "^" marks a row with a parent, as 主体施工 under 801.
            names.append(host.model().getValue("name", i)).append(host.model().getValue("pid", i).equals(0L) ? " " : "^ ");
        }
        return names.toString().trim();
    }

    @Test
    void openListsAllProjectTasks() {
        assertEquals("基础施工 主体施工^ 设计评审", names());
    }

    @Test
    void projectNodeShowsTasksOfItsPublishedPlan() {
        host.exec("node treeview 71");
        assertEquals("基础施工 主体施工^", names());
        // Project 72's plan is still being edited, so its node lists nothing; department node 3
        // lists every task again.
        host.exec("node treeview 72");
        assertEquals("", names());
        host.exec("node treeview 3");
        assertEquals("基础施工 主体施工^ 设计评审", names());
    }

    @Test
    void treeSearchGoesThroughMatchingNodes() {
        assertTrue(host.exec("search treesearchap 二号").startsWith("tree treeview: show 72"));
        // Repeating a tree search moves to the next matching node; with no match a tip is shown.
        assertTrue(host.exec("search treesearchap 二号").startsWith("tree treeview: show 73"));
        assertEquals("tip: 搜索已完成，未找到匹配项。", host.exec("search treesearchap 三号"));
    }

    @Test
    void taskSearchByNameOrControlLevelWithinFocusedProject() {
        host.exec("search searchap 评审");
        assertEquals("设计评审", names());
        host.exec("node treeview 71");
        // Once project 71 is focused the search stays inside it and also matches the control level
        // name.
        host.exec("search searchap 二级");
        assertEquals("主体施工", names());
    }

    @Test
    void okReturnsChosenTasks() {
        assertEquals("tip: 请选择项目任务。", host.exec("click okbtn"));
        host.exec("row treeentryentity 2");
        // OK needs a selected row, then returns its task id and closes the form.
        assertEquals("returnData: [803]\nclose: placs_taskimportf7\ndone: close", host.exec("click okbtn"));
    }
}
