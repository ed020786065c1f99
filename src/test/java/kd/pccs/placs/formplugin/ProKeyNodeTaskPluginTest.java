/*
 * Drives the key-node execution form through Host text commands and checks the text each command
 * echoes back. Each test starts from the shared monitor-keynode.json fixture with
 * placs_keynodetask open. Picking projects draws one entry per project, each carrying its key-node
 * tasks. The start and end dates narrow those tasks by creation time, while the project lookup and
 * the project value both follow the chosen organisations.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/**
 * 关键节点执行情况表：所选项目的关键节点任务、项目查找按组织、改组织清空项目
 */
class ProKeyNodeTaskPluginTest {

    /**
     * A new Host per test instance, so fixture changes made through Store in one test stay out of
     * the others.
     */
    private final Host host = new Host();

    @BeforeEach
    void open() {
        // 项目 200 有关键节点 400、401 和日常工作 402，项目 201 有关键节点 403
        host.data(ProResultDocTrackListPluginTest.data("monitor-keynode.json"));
        // The custom control opens with no data and a first page of ten, which is the page size
        // the paging test relies on.
        assertTrue(host.exec("open placs_keynodetask").endsWith("custom customcontrolap: {\"data\":[],\"pageIndex\":1,\"pageSize\":10}"));
    }

    @Test
    void drawsKeyNodesOfChosenProjectsCreatedInRange() {
        String out = host.exec("pick project_base 200,201");
        // Project 200's entry is not paged because it has fewer than ten key nodes.
        assertTrue(out.contains("\"id\":200,\"isPage\":false,\"name\":\"滨江项目\",\"taskList\":[{\"absoluteduration\":122,"), out);
        assertTrue(out.contains("\"id\":401,\"majortype\":\"土建\",\"name\":\"竣工备案\""), out);
        // 周例会 is the daily-work task 402, so its absence shows that only key-node tasks are drawn.
        assertTrue(out.contains("\"id\":403,") && !out.contains("周例会"), out);
        host.exec("set start_time 2026-02-01");
        out = host.exec("set end_time 2026-04-30");
        // With creation limited to February through April, 主体封顶 stays and 竣工备案 drops out, and
        // project 201 is still listed, only without a taskList key.
        assertTrue(out.contains("\"name\":\"主体封顶\"") && !out.contains("竣工备案") && out.contains("{\"id\":201,\"isPage\":false,\"name\":\"南山项目\"}"), out);
    }

    /** 项目 200 另有 10 个更早建的关键节点：200 列前 10 条可翻页，项目 201 的 403 照样列出 */
    @Test
    void eachProjectListsItsOwnKeyNodes() {
        StringBuilder tasks = new StringBuilder();
        // Ten key nodes 410 to 419 for project 200, created 2025-11-10 to 2025-11-19 because the
        // loop index is appended after "2025-11-1".
        for (int i = 0; i < 10; i++) {
            tasks.append(i == 0 ? "" : ",").append("{\"id\": ").append(410 + i).append(", \"project\": 200, \"tasktype\": 700, \"createtime\": \"2025-11-1").append(i).append("\"}");
        }
        host.data("{\"placs_task\": [" + tasks + "]}");
        String out = host.exec("pick project_base 200,201");
        // Twelve key nodes exceed the page of ten, so 200 turns paged while 201, with its single
        // node, does not.
        assertTrue(out.contains("\"id\":200,\"isPage\":true,") && out.contains("\"id\":201,\"isPage\":false,\"name\":\"南山项目\",\"taskList\":[{\"absoluteduration\":1,"), out);
    }

    @Test
    void taskWithoutMajorTypePersonOrDeptIsDrawnWithThoseCellsEmpty() {
        Store.find("placs_task", 400L).set("majortype", null);
        Store.find("placs_task", 401L).set("responsibleperson", null);
        Store.find("placs_task", 401L).set("responsibledept", null);
        String out = host.exec("pick project_base 200");
        // Null fields are left out of the drawn task rather than written as null: 400 has no
        // majortype key and 401 has neither person nor dept.
        assertTrue(out.contains("\"id\":400,\"name\":\"主体封顶\",\"percent\":60,\"planendtime\":\"2026-06-30 00:00:00\","
                + "\"planstarttime\":\"2026-03-01 00:00:00\",\"responsibledept\":\"华东公司\",\"responsibleperson\":\"张三\"}"), out);
        assertTrue(out.contains("\"id\":401,\"majortype\":\"土建\",\"name\":\"竣工备案\",\"percent\":0,"
                + "\"planendtime\":\"2026-12-31 00:00:00\",\"planstarttime\":\"2026-10-01 00:00:00\"}"), out);
    }

    @Test
    void projectLookupNeedsOrgsAndKeepsToThem() {
        // With no organisation chosen, the lookup is refused with a tip.
        assertEquals("tip: 请填写组织。\ncancelled: f7 project_base", host.exec("f7 project_base"));
        host.exec("pick project_base 201");
        // Setting the organisation also empties the project picked before it.
        assertEquals("value org_base: [100]\nvalue project_base: []", host.exec("set org_base 100"));
        assertEquals("f7 project_base: [useorg in (100)] -> [200, 202]", host.exec("f7 project_base"));
    }
}
