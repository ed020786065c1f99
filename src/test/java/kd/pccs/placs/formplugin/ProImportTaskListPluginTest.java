/*
 * Checks the dialog that brings project tasks into a plan. It loads TaskImportListPluginTest.DATA,
 * then this file's rows: an org tree with 1 over 2 and 2 over 3 and 4, project 74 under org 1,
 * published master plan 501 of project 71, and permission rows for users 81 and 82. open switches
 * the user and opens the dialog for own project 72 with a serialized project filter. The tree then
 * holds only orgs the user has rows for, and clicking a node fills the grid with tasks.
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
 * 项目导入任务：有权组织与项目树、节点的任务、在树中找项目、搜索任务、专业类型变了刷新、带回选中的任务
 */
class ProImportTaskListPluginTest {

    /** 部门计划引入项目任务的数据之外：用户 81 在工程部 2、设计部 3 有主项计划的查看权，用户 82 在全部组织；项目 74 属集团 1；主项（plantype 1）专业类型 44 */
    static final String DATA = "{\"bos_devportal_bizapp\": [{\"id\": 9, \"number\": \"placs\"}],"
        + "\"bos_org_viewschema\": [{\"id\": 15, \"treetype\": \"15\"}],"
        + "\"bos_org_structure\": [{\"id\": 91, \"org\": 1, \"view\": 15}, {\"id\": 92, \"org\": 2, \"parent\": 1, \"view\": 15},"
        + " {\"id\": 93, \"org\": 3, \"parent\": 2, \"view\": 15}, {\"id\": 94, \"org\": 4, \"parent\": 2, \"view\": 15}],"
        + "\"bd_project\": [{\"id\": 74, \"name\": \"总部项目\", \"org\": 1, \"level\": 1}],"
        + "\"placs_majortype\": [{\"id\": 44, \"plantype\": \"1\"}, {\"id\": 41, \"plantype\": \"2\"}],"
        + "\"placs_masterplan\": [{\"id\": 501, \"project\": 71, \"planstatus\": \"PUBLISHED\", \"majortype\": 44, \"taskentity\": [{\"id\": 801}, {\"id\": 802}]}],"
        + "\"placs_task\": [" + TaskImportListPluginTest.task(801, "基础施工", 71, 21, 0) + "," + TaskImportListPluginTest.task(802, "主体施工", 71, 22, 801) + "],"
        + "\"perm_userperm\": [" + perm(95, 81, 2) + "," + perm(96, 81, 3) + ",{\"id\": 97, \"user\": 82, \"app\": 9, \"entity\": \"placs_masterplan\", "
        + "\"permitem\": \"47150e89000000ac\"}]}";

    private final Host host = new Host();

    /**
     * Builds a permission row of user for org, in app 9 and entity placs_masterplan.
     */
    static String perm(int id, int user, int org) {
        return "{\"id\": " + id + ", \"user\": " + user + ", \"org\": " + org + ", \"app\": 9, \"entity\": \"placs_masterplan\", \"permitem\": \"47150e89000000ac\"}";
    }

    private String open(int user) {
        host.exec("user " + user);
        // The QFilter travels serialized inside the open command.
        return host.exec("open placs_proimptask param.proId=72 param.filter=" + SerializeHelper.serialize(new QFilter("project", "<>", 0L)));
    }

    @BeforeEach
    void load() {
        host.data(TaskImportListPluginTest.DATA);
        host.data(DATA);
    }

    @Test
    void treeHoldsPermittedOrgsAndTheirProjectsButTheOwnProject() {
        String out = open(81);
        // User 81 gets a root -1 with org 2 under it and org 3 under 2; orgs 1 and 4 are absent.
        assertEquals("tree treeview: add -1 组织 under 0\ntree treeview: focus -1\ntree treeview: add 2 工程部 under -1 black\n"
            + "tree treeview: expand 2\ntree treeview: add 3 设计部 under 2 black\ntree treeview: expand 3", out);
        // A search for 二号项目 finds nothing for user 81.
        assertEquals("tip: 搜索已完成，未找到匹配项。", host.exec("search treesearchap 二号项目"));
        // User 82's row names no org, and that tree gets org 1 (集团).
        assertTrue(open(82).contains("tree treeview: add 1 集团 under -1 black"));
    }

    @Test
    void projectNodeShowsItsPublishedMasterPlanTasksAndOrgNodeItsProjectsTasks() {
        open(81);
        // Project 71's published plan 501 gives two rows, with 802 under 801.
        host.exec("node treeview 71");
        assertEquals(2, host.model().getEntryRowCount("treeentryentity"));
        assertEquals(801L, host.model().getValue("pid", 1));
        // Node 73 yields no rows.
        host.exec("node treeview 73");
        assertEquals(0, host.model().getEntryRowCount("treeentryentity"));
        // Org node 3 shows its projects' tasks, starting with 设计评审.
        host.exec("node treeview 3");
        assertEquals("设计评审", host.model().getValue("name", 0));
    }

    @Test
    void findProjectGoesThroughMatchesAndShowsItsTasks() {
        open(81);
        // Each search on 项目 shows the next matching project, focuses it and reloads the grid. The
        // third call comes back to 71.
        assertEquals("tree treeview: show 71\ntree treeview: focus 71\ngrid treeentryentity: expand all", host.exec("search treesearchap 项目"));
        assertTrue(host.exec("search treesearchap 项目").startsWith("tree treeview: show 73"));
        assertTrue(host.exec("search treesearchap 项目").startsWith("tree treeview: show 71"));
    }

    @Test
    void findProjectPassesAnOrgWhoseOnlyProjectIsTheOwn() {
        host.exec("user 81");
        // With 71 as the own project, a search on 二号 still reaches project 73.
        host.exec("open placs_proimptask param.proId=71 param.filter=" + SerializeHelper.serialize(new QFilter("project", "<>", 0L)));
        assertTrue(host.exec("search treesearchap 二号").startsWith("tree treeview: show 73\ntree treeview: focus 73"));
    }

    @Test
    void taskSearchWithinFocusedProjectAndRefreshOnSpecialtyType() {
        open(81);
        host.exec("node treeview 71");
        // A task search narrows project 71's grid to the single 主体 row.
        host.exec("search searchap 主体");
        assertEquals(1, host.model().getEntryRowCount("treeentryentity"));
        // Changing majortype reloads and expands the grid, which brings both rows back.
        assertEquals("value majortype: 41\ngrid treeentryentity: expand all", host.exec("set majortype 41"));
        assertEquals(2, host.model().getEntryRowCount("treeentryentity"));
    }

    @Test
    void masterPlanGetsTasksPickedFromAnotherProject() {
        // A separate host opens master plan 3002 and imports from project 501, found under org
        // 101, which belongs to user 1's permitted org 100.
        Host plan = new Host();
        plan.data(MasterPlanData.json());
        plan.data(("{'bos_devportal_bizapp': [{'id': 9, 'number': 'placs'}], 'bos_org_viewschema': [{'id': 15, 'treetype': '15'}],"
            + "'bos_org_structure': [{'id': 191, 'org': 100, 'view': 15}, {'id': 192, 'org': 101, 'parent': 100, 'view': 15}],"
            + "'bd_project': [{'id': 500, 'name': '深圳湾项目', 'group': 40, 'org': 100}, {'id': 501, 'name': '广州塔项目', 'group': 40, 'org': 101}],"
            + "'placs_task': [{'id': 4501, 'name': '广州塔基坑', 'project': 501, 'islatest': true},"
            + " {'id': 4502, 'name': '广州塔主体', 'project': 501, 'parent': 4501, 'islatest': true}, {'id': 4503, 'name': '旧版', 'project': 501}],"
            + "'perm_userperm': [{'id': 97, 'user': 1, 'app': 9, 'entity': 'placs_masterplan', 'permitem': '47150e89000000ac'}]}").replace('\'', '"'));
        plan.exec("user 1");
        plan.exec("open placs_masterplan pk=3002");
        plan.exec("op proimptask");
        plan.exec("node treeview 101");
        // Only 4501 and 4502 carry islatest, so 旧版 stays out of the grid.
        assertEquals(2, plan.model().getEntryRowCount("treeentryentity"));
        plan.exec("row treeentryentity 0,1");
        assertEquals("returnData: [4501, 4502]", plan.exec("click okbtn").split("\n")[0]);
        assertEquals("广州塔主体", plan.model().getValue("name", 4));
        // The returned tasks are appended at indexes 3 and 4, and the child is re-linked to its
        // parent row's new key.
        assertEquals(plan.model().getEntryRowEntity("taskentity", 3).getPkValue(), plan.model().getValue("pid", 4));
    }

    @Test
    void okReturnsChosenTasks() {
        open(81);
        // OK before any selection gives a tip.
        assertEquals("tip: 请选择项目任务。", host.exec("click okbtn"));
        host.exec("node treeview 71");
        host.exec("row treeentryentity 1");
        // Selecting row 1 returns only 802 and closes the dialog.
        assertEquals("returnData: [802]\nclose: placs_proimptask\ndone: close", host.exec("click okbtn"));
    }
}
