/*
 * Tests the task warn condition form by loading fixture records before each test and driving the
 * form through one Host with text commands. Each test then reads the form's model back, mainly its
 * entryentity rows of task types and their subentryentity rows of warn settings, through two
 * helpers. It also reads the output that the commands return.
 */
package kd.pccs.placs.formplugin.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

/**
 * 任务预警方案的条件：缺省与已存的条件、预警范围、预警天数、加任务类型、校验与交给预警引擎的参数
 */
class TaskWarnConditionPlugInTest {

    private final Host host = new Host();

    /**
     * Runs before every test, so each test starts from the same five task types regardless of what
     * earlier tests changed.
     */
    @BeforeEach
    void data() {
        // 启用的系统类型 201、202（202 是项目任务），非系统的 203 交办、204 项目任务，停用的 205
        host.data("{\"bos_user\": [{\"id\": 1002}], \"bd_project\": [{\"id\": 500}], \"bos_org\": [{\"id\": 100}],"
                + "\"placs_tasktype\": [{\"id\": 201, \"enable\": \"1\", \"checkboxissys\": true, \"checkboxisprojecttask\": \"0\"},"
                + "{\"id\": 202, \"enable\": \"1\", \"checkboxissys\": true, \"checkboxisprojecttask\": \"1\"},"
                + "{\"id\": 203, \"number\": \"ASSIGNTASK_S\", \"enable\": \"1\", \"checkboxisprojecttask\": \"0\"},"
                + "{\"id\": 204, \"enable\": \"1\", \"checkboxisprojecttask\": \"1\"},"
                + "{\"id\": 205, \"enable\": \"0\", \"checkboxissys\": true, \"checkboxisprojecttask\": \"1\"}]}");
    }

    /**
     * Returns the task type ids in row order, so assertions compare both the set of types and
     * their sequence.
     */
    private List<Object> taskTypes() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : host.model().getEntryEntity("entryentity")) {
            ids.add(row.getDynamicObject("tasktype").getPkValue());
        }
        return ids;
    }

    /**
     * Throws IndexOutOfBoundsException when either row is missing, so a wrong row count fails the
     * test.
     */
    private DynamicObject sub(int row, int subRow) {
        return host.model().getEntryEntity("entryentity").get(row).getDynamicObjectCollection("subentryentity").get(subRow);
    }

    @Test
    void newSchemeHasSystemTaskTypesWithDefaultMessages() {
        host.exec("open placs_taskwarncondition");
        // Only the enabled system types appear: 205 is disabled and 203 and 204 are not system
        // types.
        assertEquals(Arrays.asList(201L, 202L), taskTypes());
        assertEquals("任务已逾期，请注意。", sub(1, 3).getString("warnmsg"));
        assertEquals("4", sub(1, 3).getString("warntype"));
    }

    @Test
    void savedSchemeReopensAsSaved() {
        String subRow = "{\"warnmsg\":\"M\",\"startday\":5,\"endday\":2,\"responsibleperson\":true,\"cooperationperson\":false,"
                + "\"appointor\":[{\"fbasedataid\":{\"id\":1002}}]}";
        // The saved scheme has one row of type 204 with four identical sub rows, none of which
        // carries a warntype.
        host.exec("open placs_taskwarncondition param.warnscope=2 param.project=[500] param.entryentity=[{\"tasktype\":{\"id\":204},"
                + "\"subentryentity\":[" + subRow + "," + subRow + "," + subRow + "," + subRow + "]}]");
        assertEquals(Arrays.asList(204L), taskTypes());
        assertEquals(5, sub(0, 2).getInt("startday"));
        // The warntype is "3" although the input set none, just as sub row 3 of a new scheme reads
        // "4".
        assertEquals("3", sub(0, 2).getString("warntype"));
        // The appointor is a multi-basedata field, so its user id is read from its first row
        // through fbasedataid_id.
        assertEquals(1002L, sub(0, 0).getDynamicObjectCollection("appointor").get(0).get("fbasedataid_id"));
    }

    @Test
    void projectScopeKeepsProjectTaskTypes() {
        host.exec("open placs_taskwarncondition");
        host.exec("set org 100");
        // Switching to project scope clears the chosen org and keeps only 202, the one row whose
        // type is a project task.
        host.exec("set warnscope 2");
        assertEquals(Arrays.asList(202L), taskTypes());
        assertEquals("[]", Host.text(host.model().getValue("org")));
    }

    @Test
    void startDayCannotFallBelowEndDay() {
        host.exec("open placs_taskwarncondition");
        host.exec("row entryentity 0");
        // Setting an end day of 3 on sub row 1 also raises that row's start day to 3.
        assertEquals("value endday[1]: 3\nvalue startday[1]: 3", host.exec("set endday 3 1"));
        // A start day of 1 is below the end day of 3, so it is put back to 3 and a tip is shown.
        assertEquals("value startday[1]: 1\nvalue startday[1]: 3\ntip: 预警开始前时间天数不能小于预警结束时间天数。",
                host.exec("set startday 1 1"));
    }

    @Test
    void addedTaskTypesComeFromUnusedEnabledOnes() {
        host.exec("open placs_taskwarncondition");
        host.exec("set warnscope 2");
        host.exec("op addentry");
        // The regex keeps each line only up to its first comma, leaving just the ids: only 203 and
        // 204 are offered, and 205 is disabled.
        assertEquals("row 0: id=203\nrow 1: id=204", host.exec("show").replaceAll(",.*", ""));
        host.exec("return [204]");
        assertEquals(Arrays.asList(202L, 204L), taskTypes());
        assertEquals("任务即将开始，请注意。", sub(1, 0).getString("warnmsg"));
    }

    @Test
    void checkNeedsScopeAndItsOrgsOrProjects() {
        host.exec("open placs_taskwarncondition");
        // The checks run in order: the scope first, then the org for scope 1 or the project for
        // scope 2.
        assertEquals("check: failure 请填写预警范围。", host.exec("warn"));
        host.exec("set warnscope 1");
        assertEquals("check: failure 请填写组织。", host.exec("warn"));
        host.exec("set warnscope 2");
        assertEquals("check: failure 请填写项目。", host.exec("warn"));
    }

    @Test
    void conditionsGoToTheEngineByTaskTypeAndWarnType() {
        host.exec("open placs_taskwarncondition");
        host.exec("set warnscope 1");
        host.exec("set org 100");
        String out = host.exec("warn");
        assertTrue(out.startsWith("check: success\ncustomParams: "));
        // The parameters are parsed from the first brace onward; warnset is keyed by task type id
        // and then by warn type.
        JSONObject params = JSON.parseObject(out.substring(out.indexOf('{')));
        assertEquals("1", params.getString("warnscope"));
        assertEquals("[100]", params.getString("org"));
        assertEquals("任务已进行到中期，请及时汇报。", params.getJSONObject("warnset").getJSONObject("202").getJSONObject("2").getString("warnmsg"));
    }
}
