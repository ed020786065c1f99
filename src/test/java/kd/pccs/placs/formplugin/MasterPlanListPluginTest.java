/*
 * Drives the master plan list through the Host's text commands and checks the printed transcripts
 * and the view state. Each test starts from the list that openList opens for user 1 in org 100
 * over the MasterPlanData rows. run reopens the list before it selects rows and issues an
 * operation, so no earlier selection or opened form carries into the next step. Assertions compare
 * transcript lines such as tips, cancellations and showForm with its status, pk, callback and
 * params, or they read the view, the model and the page cache directly.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/**
 * 主项计划列表：排序、新增、调整、专项计划行与新增专项计划、关闭后刷新、过滤面板、报表入口
 */
class MasterPlanListPluginTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * host.
     */
    private final Host host = new Host();

    @BeforeEach
    void openList() {
        // The data, user and org are set before the list opens, so the list's first load already
        // sees all three.
        host.data(MasterPlanData.json());
        host.exec("user 1");
        host.exec("org 100");
        host.exec("list placs_masterplan");
    }

    /**
     * Reopening the list first gives each call a fresh selection. rows is a comma-separated pk
     * list such as "3001,3002", and only the op command's transcript is returned.
     */
    private String run(String rows, String op) {
        host.exec("list placs_masterplan");
        host.exec("select " + rows);
        return host.exec("op " + op);
    }

    /**
     * index follows the container's column order; the tests read column 0 as the creator combo and
     * column 4 as the plan type combo.
     */
    private CommonFilterColumn column(int index) {
        FilterContainer container = host.view().getControl("filtercontainerap");
        return (CommonFilterColumn) container.getColumns().get(index);
    }

    @Test
    void rowsNewestFirst() {
        List<Object> ids = ((ListView) host.view()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // The list order puts 3003 first and 3001 last, with the special plan row 3101 placed
        // among the master plans.
        assertEquals("[3003, 3002, 3101, 3001]", ids.toString());
    }

    @Test
    void newNeedsDefaultCalendarAndTakesFilterProject() {
        // Filtering on project 503 before new lets the new form receive projectId=503 and put
        // project 503 into its model.
        host.exec("filter project.id 503");
        assertTrue(host.exec("op new").startsWith("showForm placs_masterplan status=ADDNEW params={projectId=503}"));
        assertEquals(503L, ((DynamicObject) host.model().getValue("project")).getPkValue());
        // With the store cleared and only an empty placs_masterplan set loaded, new reports the
        // missing default calendar and is cancelled.
        Store.clear();
        host.data("{\"placs_masterplan\": []}");
        host.exec("list placs_masterplan");
        assertEquals("error: 请先设置默认项目日历。\ncancelled: new", host.exec("op new"));
    }

    @Test
    void adjustOnlyNewestPublishedPlan() {
        // The checks apply in the order of the expected tips: two rows fail the single-record
        // rule, 3003 is not published, 3001 is not the newest version, and only 3002 opens a copy
        // whose parentBillId is itself.
        assertEquals("tip: 请选择一条记录进行调整。\ncancelled: doadjust", run("3001,3002", "doadjust"));
        assertEquals("tip: 只能调整已发布的计划。\ncancelled: doadjust", run("3003", "doadjust"));
        assertEquals("tip: 请选择最新的计划版本进行调整。\ncancelled: doadjust", run("3001", "doadjust"));
        assertTrue(run("3002", "doadjust").startsWith("done: doadjust\nshowForm placs_masterplan status=ADDNEW pk=3002 params={iscopy=true, parentBillId=3002}"));
    }

    @Test
    void adjustSpecialPlanOfHistoryMasterOpensNewSpecialPlan() {
        // Adjusting special plan row 3101 opens a new special plan with the specialplan callback,
        // its related master task, major type 2 and selectedPlan 3002.
        assertTrue(run("3101", "doadjust").startsWith("showForm placs_specialplan status=ADDNEW callback=specialplan"
                + " params={relatedmastertaskid=4011, majortypeId=2, selectedPlan=3002}"));
    }

    @Test
    void specialPlanRowOpensInItsOwnForm() {
        String out = run("3101", "edit");
        assertTrue(out.startsWith("showForm placs_specialplan status=ADDNEW pk=3101 callback=specialplan params={}"));
        // Edit on a special plan row cancels the master plan's own showBill, so that cancellation
        // is printed just before done: edit.
        assertTrue(out.endsWith("cancelled: showBill placs_masterplan\ndone: edit"));
    }

    @Test
    void specialPlanRowOpensWithItsDataByEditOrHyperlink() {
        run("3101", "edit");
        assertEquals("深圳湾建筑专项", host.model().getValue("billname"));
        host.exec("list placs_masterplan");
        // Index 2 in the row order 3003, 3002, 3101, 3001 is 3101, so the hyperlink must open the
        // same form and data that edit opens.
        String out = host.exec("link billname 2");
        assertTrue(out.startsWith("showForm placs_specialplan status=ADDNEW pk=3101 callback=specialplan params={}"), out);
        assertEquals("深圳湾建筑专项", host.model().getValue("billname"));
    }

    @Test
    void newSpecialPlanFromPublishedMasterPlanOfCurrentOrg() {
        // The refusals come in a fixed order: selection count, current org, plan type, then
        // history version.
        assertEquals("tip: 请选择一条记录进行操作。\ncancelled: newmajorplan", run("3001,3002", "newmajorplan"));
        assertEquals("tip: 请选择当前组织下的计划。\ncancelled: newmajorplan", run("3003", "newmajorplan"));
        assertEquals("tip: 请选择主项计划类型。\ncancelled: newmajorplan", run("3101", "newmajorplan"));
        assertEquals("tip: 此版本为历史版本，请选择有效版本。\ncancelled: newmajorplan", run("3001", "newmajorplan"));
        assertTrue(run("3002", "newmajorplan").startsWith("showForm placs_specialplan status=ADDNEW callback=specialplan"
                + " params={selectedPlan=3002, SELECT_ORG_ID=100}"));
        // Closing the special plan form opened from the list ends with a list refresh.
        assertTrue(host.exec("close").endsWith("done: refresh"));
    }

    @Test
    void filterPanelListsCreatorsAndPlanTypes() {
        // Creator items are sorted by value first, so the check does not depend on the combo's
        // order; plan type items are compared in their given order.
        assertEquals("[1=张三, 2=李四, 3=王五]", column(0).getComboItems().stream().sorted((a, b) -> a.getValue().compareTo(b.getValue()))
                .collect(Collectors.toList()).toString());
        assertEquals("[1=主项计划, 2=建筑专项, 4=市政专项]", column(4).getComboItems().toString());
        // The org ids are kept in the page cache as a JSON string array.
        assertEquals("[\"100\"]", host.view().getPageCache().get("orgIds"));
    }

    @Test
    void filterPanelItemsArePrinted() {
        assertEquals("combo creator.name: [1=张三, 2=李四, 3=王五]\ncombo majortype.name: [1=主项计划, 2=建筑专项, 4=市政专项]",
                host.exec("list placs_masterplan"));
    }

    @Test
    void projectSearchLimitsPlanTypesAndOrgSearchForgetsProject() {
        // Project 500 narrows the plan type combo to types 1 and 2 and is cached as projectId.
        assertEquals("filter majortype.name: items [1=主项计划, 2=建筑专项]", host.exec("filter project.id 500"));
        assertEquals("500", host.view().getPageCache().get("projectId"));
        // Changing the org filter clears the cached projectId and replaces orgIds with the new
        // org.
        host.exec("filter org.id 101");
        assertEquals("", host.view().getPageCache().get("projectId"));
        assertEquals("[\"101\"]", host.view().getPageCache().get("orgIds"));
    }

    @Test
    void reportLaunchersOpenWithSelectedPlansProject() {
        // A multi-row selection for taskreport prints its tip after done: taskreport instead of
        // cancelling, unlike adjust and newmajorplan.
        assertEquals("done: taskreport\ntip: 请选择一条记录进行操作。", run("3001,3002", "taskreport"));
        // The launchers pass the selected plan's project, 500 for 3001; some of them also pass org
        // 100 or source=masterplan.
        assertTrue(run("3001", "taskreport").contains("showForm placs_reporttaskview status=ADDNEW params={project=500}"));
        assertTrue(run("3001", "workhours").contains("showForm placs_workhours_list status=ADDNEW params={project=500, source=masterplan}"));
        assertTrue(run("3001", "prooperationreport").contains("showForm placs_prooperationreport status=ADDNEW params={project=500, org=100}"));
        assertTrue(run("3001", "proplanmonitor").contains("showForm placs_proplanmonitor status=ADDNEW params={project=500}"));
        assertTrue(run("3001", "proresulttrack").contains("showForm placs_proresulttrack status=ADDNEW params={proId=500, source=masterplan, orgId=100}"));
        // proplanreachrate accepts several rows: 3001 and 3003 give the project list [500, 501]
        // and the orgId list [100].
        assertTrue(run("3001,3003", "proplanreachrate").contains("showForm placs_proplanreachrate status=ADDNEW params={proId=[500, 501], source=masterplan, orgId=[100]}"));
        // plancompareanalysis passes the plan id itself rather than its project.
        assertTrue(run("3002", "plancompareanalysis").contains("showForm placs_plancompareanalysis status=ADDNEW params={planId=3002, source=masterplan}"));
        assertTrue(run("3001", "promeettaskmonitor").contains("showForm placs_promeettaskmonitor status=ADDNEW params={project=500, org=100}"));
    }
}
