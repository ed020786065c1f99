/*
 * Covers the template list's adjust and copy operations over four templates: 1 with later versions
 * 2 and 3 that both name it as pretemplate, and 4 with status A. Adjust is refused for a multi-row
 * selection and for status A. It is also refused for 1, which others name as pretemplate, and for
 * 2, whose sibling 3 has a higher version. Copy opens a new edit form seeded from the selected
 * row.
 */
package kd.pccs.placs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * 计划模板列表：调整的校验、复制带出前一版本
 */
class PlanTemplateListPluginTest {

    /**
     * Expected transcript shared by both not-newest cases.
     */
    private static final String NOT_NEWEST = "tip: 请在最新版本上进行调整和编辑。\ncancelled: adjust";

    private final Host host = new Host();

    @BeforeEach
    void openList() {
        // 1 的后续版本是 2、3（前置模板都是 1），4 未审核
        host.data("{\"placs_plantemplate\": ["
                + "{\"id\": 1, \"name\": \"T\", \"status\": \"C\", \"version\": 1},"
                + "{\"id\": 2, \"name\": \"T(2.0)\", \"status\": \"C\", \"version\": 2, \"pretemplate\": 1},"
                + "{\"id\": 3, \"name\": \"T(3.0)\", \"status\": \"C\", \"version\": 3, \"pretemplate\": 1},"
                + "{\"id\": 4, \"name\": \"D\", \"status\": \"A\", \"version\": 1}]}");
        host.exec("list placs_plantemplate");
    }

    /**
     * Selects the comma-separated ids and returns the output of the adjust op.
     */
    private String adjust(String rows) {
        host.exec("select " + rows);
        return host.exec("op adjust");
    }

    @Test
    void adjustGoesOnForNewestAuditedTemplate() {
        assertEquals("done: adjust", adjust("3"));
    }

    @Test
    void adjustRejectsMultipleRows() {
        assertEquals("tip: 调整操作不支持多选，请选中单条数据。\ncancelled: adjust", adjust("2,3"));
    }

    @Test
    void adjustRejectsUnauditedTemplate() {
        assertEquals("tip: 只有已审核的数据才能调整，请重新选择。\ncancelled: adjust", adjust("4"));
    }

    @Test
    void adjustRejectsFirstVersionThatIsAPretemplate() {
        assertEquals(NOT_NEWEST, adjust("1"));
    }

    @Test
    void adjustRejectsVersionWithHigherSibling() {
        assertEquals(NOT_NEWEST, adjust("2"));
    }

    @Test
    void copyOpensNewBillWithSourceAsPreviousTemplate() {
        host.exec("select 3");
        // Copying 3 opens an add-new form with pk 3 and prePlanTempId 3, and the edit plugin then
        // names it T(4.0) from version 3.
        assertEquals("showForm placs_plantemplate status=ADDNEW pk=3 params={iscopy=true, prePlanTempId=3}\ngrid taskentry: expand all\n"
                + "visible resultdocap: false\ndone: copy", host.exec("op copy"));
        // 计划模板插件据此升版
        assertEquals("T(4.0)", host.model().getValue("name"));
    }
}
