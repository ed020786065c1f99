/*
 * Drives the plan-compare analysis form through the host's text commands and checks either the
 * transcript that host.exec returns or the form model. Each test loads project 500 with three
 * master plans of versions 1, 2 and 3, and plans 802 and 803 name 801 as their source. The form is
 * then opened. chooseVersions sets the project, picks 801 as the base and 802 and 803 as compare
 * versions through the picker replies, so it can only run on an open form. search then builds a
 * tree whose end-date columns are coloured against the base.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 项目计划对比分析：计划类型选项、从主项计划打开、选基准版本与对比版本、对比、查询条件标题、改项目清空版本。
 */
class PlanCompareAnalysisListPluginTest {

    private final Host host = new Host();

    /** 项目 500 的主项计划 801（V1）、调整出的 802（V2：主体施工推迟、基础提前）、803（V3） */
    @BeforeEach
    void open() {
        // One call loads the user, two projects, three major types and three plans of project 500,
        // and each plan owns two task rows by id.
        host.data("{\"bos_user\": [{\"id\": 1}], \"bd_project\": [{\"id\": 500}, {\"id\": 501}],"
            + "\"placs_majortype\": [{\"id\": 21, \"plantype\": \"1\", \"plantypename\": \"主项计划\"}, {\"id\": 22, \"plantype\": \"2\", \"plantypename\": \"专项计划\"},"
            + " {\"id\": 23, \"plantype\": \"3\", \"plantypename\": \"部门计划\"}],"
            + "\"placs_masterplan\": [" + plan(801, 1, 0, 901, 902) + "," + plan(802, 2, 801, 911, 912) + "," + plan(803, 3, 801, 921, 922) + "]}");
        // Tasks pair with the base through sourcetask. In V2, 911 ends 01-15 against 901's 01-10,
        // and 912 ends 01-03 against 902's 01-05. V3's 921 and 922 repeat V1's dates, and the
        // search colours rest on these three cases.
        host.data("{\"placs_task\": [" + task(901, 0, 0, 1, "01-10", 8) + "," + task(902, 901, 0, 2, "01-05", 4) + ","
            + task(911, 0, 901, 1, "01-15", 11) + "," + task(912, 911, 902, 2, "01-03", 3) + ","
            + task(921, 0, 901, 1, "01-10", 8) + "," + task(922, 921, 902, 2, "01-05", 4) + "]}");
        host.exec("open placs_plancompareanalysis");
    }

    /**
     * Builds one master plan row of project 500, major type 21 and creator 1. Only tasks[0] and
     * tasks[1] are read, so at least two ids must be passed; 801 passes 0 as its source.
     */
    private static String plan(int id, int version, int source, int... tasks) {
        return "{\"id\": " + id + ", \"project\": 500, \"majortype\": 21, \"creator\": 1, \"version\": " + version + ", \"sourceplan\": " + source
            + ", \"billstatus\": \"C\", \"taskentity\": [{\"id\": " + tasks[0] + "}, {\"id\": " + tasks[1] + "}]}";
    }

    /**
     * Every task starts on 2025-01-01, and end is the month-day suffix, so "01-10" gives
     * 2025-01-10.
     */
    private static String task(int id, int parent, int source, int seq, String end, int duration) {
        return "{\"id\": " + id + ", \"parent\": " + parent + ", \"sourcetask\": " + source + ", \"taskseq\": " + seq
            + ", \"planstarttime\": \"2025-01-01\", \"planendtime\": \"2025-" + end + "\", \"absoluteduration\": " + duration + "}";
    }

    /**
     * Each click is answered by the following return. The base is picked before the compare
     * versions because compare refuses to open without a base.
     */
    private void chooseVersions() {
        host.exec("set project 500");
        host.exec("click baseversion");
        host.exec("return [801]");
        host.exec("click compareversions");
        host.exec("return [802,803]");
    }

    @Test
    void planTypesAreMainAndSpecialPlans() {
        // Only types 21 and 22 are offered, though 23 is loaded, and 21 is preselected.
        assertTrue(host.exec("open placs_plancompareanalysis").startsWith("combo plantype: [21=主项计划, 22=专项计划]"));
        assertEquals("21", host.model().getValue("plantype"));
    }

    @Test
    void openFromMasterPlanTakesItAsBase() {
        // Opening with source masterplan and planId 802 takes that plan as the base: version 2
        // shows as "2.0", and the id field holds an id/version pair.
        host.exec("open placs_plancompareanalysis param.source=masterplan param.planId=802");
        assertEquals("2.0", host.model().getValue("baseversion"));
        assertEquals("{\"id\":802,\"version\":\"2.0\"}", String.valueOf(host.model().getValue("baseversionid")));
    }

    @Test
    void baseVersionNeedsProjectAndPlanType() {
        // Preconditions are checked in order (project, then plan type), and only when both are set
        // does the picker open with callback baseversioncallback.
        assertEquals("tip: 请选择项目", host.exec("click baseversion"));
        host.exec("set project 500");
        host.exec("set plantype \"\"");
        assertEquals("tip: 请选择计划类型。", host.exec("click baseversion"));
        host.exec("set plantype 21");
        assertTrue(host.exec("click baseversion").startsWith("showForm placs_masterplan status=ADDNEW callback=baseversioncallback"));
        assertTrue(host.exec("return [801]").endsWith("value baseversion: 1.0\nvalue baseversionid: {\"id\":801,\"version\":\"1.0\"}"));
    }

    @Test
    void compareVersionsAtMostFour() {
        host.exec("set project 500");
        assertEquals("tip: 请选择计划基准版本。", host.exec("click compareversions"));
        chooseVersions();
        assertEquals("2.0,3.0", host.model().getValue("compareversions"));
        host.exec("click compareversions");
        // Five ids exceed the limit of four, so the return ends in a tip.
        assertTrue(host.exec("return [801,802,803,1,2]").endsWith("tip: 最多支持勾选四个对比版本。"));
    }

    @Test
    void searchBuildsTreeAndColoursChanges() {
        assertTrue(host.exec("op search").startsWith("tip: 请选择项目。"));
        chooseVersions();
        String out = host.exec("op search");
        assertTrue(out.contains("grid treeentryentity: column planendtime2 header=V2.0"), out);
        // Row 0 sets 911's 01-15 against 901's 01-10 and shows red. Row 1 sets 912's 01-03 against
        // 902's 01-05 and shows green. V3's equal row 1 stays black.
        assertTrue(out.contains("style [planendtime2[0] fore=red]") && out.contains("style [planendtime2[1] fore=green]")
            && out.contains("style [planendtime3[1] fore=black]"), out);
        assertEquals(901L, ((kd.bos.dataentity.entity.DynamicObject) host.model().getValue("task", 0)).getPkValue());
        // The second tree row's pid is the first row's key, so 902's counterpart sits under 901's.
        assertEquals(host.model().getEntryEntity("treeentryentity").get(0).getPkValue(), host.model().getEntryEntity("treeentryentity").get(1).get("pid"));
    }

    /** 先勾 V3 再勾 V2（版本列表的顺序）：每列是其表头的版本 */
    @Test
    void columnsFollowPickedVersionOrder() {
        // Picking 803 before 802 puts V3.0 and its 01-10 date in planendtime2, and V2's 01-15 in
        // planendtime3.
        chooseVersions();
        host.exec("click compareversions");
        host.exec("return [803,802]");
        String out = host.exec("op search");
        assertTrue(out.contains("column planendtime2 header=V3.0") && out.contains("value planendtime2[0]: 2025-01-10")
            && out.contains("value planendtime3[0]: 2025-01-15"), out);
    }

    @Test
    void queryClickTogglesCaption() {
        host.exec("set textfield false");
        // With textfield false the query click sets the label to the expand caption.
        assertTrue(host.exec("op queryclick").startsWith("label labelap: 展开查询条件"));
    }

    @Test
    void projectChangeClearsVersions() {
        chooseVersions();
        // Changing the project to 501 clears both the base version and the compare id list.
        host.exec("set project 501");
        assertEquals(null, host.model().getValue("baseversion"));
        assertEquals(null, host.model().getValue("compareversionsidlist"));
    }
}
