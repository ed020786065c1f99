/*
 * Builds the shared fixture for the task report tests. It is one JSON dataset of orgs, users,
 * project 700, tasks 10 to 17, reports 200 to 203, plan and transaction types, permissions,
 * workflow instances and transfer records. host(user) is the only entry point. It creates a new
 * Host, loads that dataset, adds two generated work calendars, then sets the acting user and org
 * 100. Every test therefore starts from an already logged-in host.
 */
package kd.pccs.placs.formplugin;

import java.time.LocalDate;

import standin.Host;

/**
 * 任务汇报测试数据：用户 1 主责、2 协办、3 无关；任务 10（成果+会议，项目 700，计划完成 2026-12-01）有已审核汇报 200、201，
 * 协办人的暂存汇报 202；任务 15 的汇报 203 在审批流中；项目与默认日历 2026-10 至 2027-02，周末休息。
 */
final class TaskReportData {

    /**
     * The data is written with single quotes and turned into JSON by the trailing replace, so no
     * value may contain an apostrophe. Task 10 has user 1 as responsible person and user 2 as
     * cooperator, with audited reports 200 and 201 and user 2's draft 202. Task 15's report 203
     * has billstatus B and a running workflow instance under business key 203. Task 14 has status
     * A. Plan 801 is PUBLISHED and plan 802 is CREATEING. User 1 holds the item named 批量标注完成 only
     * in org 100, and user 2 holds no permission rows at all.
     */
    private static final String DATA = ("{'bos_org': [{'id': 100, 'name': '总部'}, {'id': 101, 'name': '工程部'}],"
        + "'bos_user': [{'id': 1, 'name': '张三', 'entryentity': [{'dpt': 101, 'isincharge': true}]},"
        + " {'id': 2, 'name': '李四', 'entryentity': [{'dpt': 100}]}, {'id': 3, 'name': '王五', 'entryentity': [{'dpt': 101}]}],"
        + "'bd_attachment': [{'id': 500, 'url': '/f/500.docx'}, {'id': 501, 'url': '/f/501.docx'}, {'id': 502, 'url': '/f/502.pdf'}],"
        + "'bd_project': [{'id': 700, 'name': '滨江项目', 'org': 100, 'status': 'C', 'enable': '1'}],"
        + "'placs_transactiontype': [{'id': 31, 'number': 'RESULT_S'}, {'id': 32, 'number': 'MEETING_S'}],"
        + "'placs_tasksource': [{'id': 42, 'number': 'DECOMPOSITIONTASK_S'}],"
        + "'placs_task': [{'id': 10, 'name': '施工方案', 'status': 'C', 'islatest': true, 'responsibleperson': 1,"
        + " 'multicooperationperson': [2], 'transactiontype': [31, 32], 'comptimedeviation': -2, 'pretask': 11, 'percent': 50,"
        + " 'responsibledept': 101, 'belongplantype': 51, 'planid': 801,"
        + " 'project': 700, 'planendtime': '2026-12-01', 'taskresultdocentry': [{'id': 601, 'resultname': '方案书', 'force': '1',"
        + " 'frequency': 'FINISH', 'resultdescription': '施工方案书'}], 'taskreferdocentry': [{'attachment': [500, 502]}]},"
        + " {'id': 11, 'name': '勘察', 'status': 'C', 'islatest': true, 'responsibledept': 101, 'belongplantype': 51, 'planid': 802,"
        + " 'logical': 'FS', 'comptimedeviation': 3},"
        + " {'id': 12, 'name': '基础', 'status': 'C', 'islatest': true, 'responsibledept': 100, 'responsibleperson': 3, 'pretask': 10, 'logical': 'FS'},"
        + " {'id': 13, 'name': '决议一', 'status': 'C', 'islatest': true, 'responsibledept': 100, 'responsibleperson': 1, 'meettask': 10, 'tasksource': 41, 'riskcolor': 'RED'},"
        + " {'id': 14, 'name': '未审核', 'status': 'A', 'islatest': true, 'responsibleperson': 1},"
        + " {'id': 15, 'name': '审批中', 'status': 'C', 'islatest': true, 'responsibleperson': 1, 'percent': 100,"
        + " 'responsibledept': 100, 'belongplantype': 52, 'completionstatus': 'ONTIMECOMPLETE'},"
        + " {'id': 16, 'name': '引用', 'status': 'C', 'islatest': true, 'relationtask': 10},"
        + " {'id': 17, 'name': '分解', 'status': 'C', 'islatest': true, 'parent': 16, 'tasksource': 42}],"
        + "'placs_taskreport': [{'id': 200, 'task': 10, 'billstatus': 'C', 'percent': 30, 'modifier': 1, 'modifytime': '2026-11-01',"
        + " 'huibaoperson': '张三（主责人）', 'persontype': 'RESPONSIBLEPERSON', 'achieveentity': [{'resultid': '601', 'attachmentfield': [501]}]},"
        + " {'id': 201, 'task': 10, 'billstatus': 'C', 'percent': 50, 'latest': true, 'modifier': 1, 'modifytime': '2026-11-10',"
        + " 'completetime': '2026-12-08',"
        + " 'huibaoperson': '张三（主责人）', 'persontype': 'RESPONSIBLEPERSON', 'achieveentity': [{'resultid': '601', 'attachmentfield': [500]}]},"
        + " {'id': 202, 'task': 10, 'billstatus': 'A', 'percent': 60, 'latest': true, 'modifier': 2, 'modifytime': '2026-11-12',"
        + " 'huibaoperson': '李四（协办人）', 'persontype': 'COOPERATIONPERSON'},"
        + " {'id': 203, 'task': 15, 'billstatus': 'B', 'percent': 70, 'latest': true, 'modifier': 1, 'persontype': 'RESPONSIBLEPERSON'}],"
        + "'placs_majortype': [{'id': 41, 'number': 'ASSIGNTASK_S', 'name': '交办任务', 'plantype': '6', 'plantypename': '交办任务', 'enable': '1'},"
        + " {'id': 51, 'number': 'MASTERPLAN_S', 'plantype': '1', 'plantypename': '主计划', 'enable': '1'},"
        + " {'id': 52, 'number': 'PERSONALPLAN_S', 'plantype': '4', 'plantypename': '个人计划', 'enable': '1'}],"
        + "'placs_masterplan': [{'id': 801, 'planstatus': 'PUBLISHED'}, {'id': 802, 'planstatus': 'CREATEING'}],"
        + "'bos_devportal_bizapp': [{'id': 9001, 'number': 'placs'}], 'perm_permitem': [{'id': '4715PLBZWC', 'name': '批量标注完成'}],"
        + "'perm_userperm': [{'user': 1, 'org': 100, 'app': 9001, 'entity': 'placs_reporttaskview', 'permitem': '47150e89000000ac'},"
        + " {'user': 1, 'org': 101, 'app': 9001, 'entity': 'placs_reporttaskview', 'permitem': '47150e89000000ac'},"
        + " {'user': 1, 'org': 100, 'app': 9001, 'entity': 'placs_reporttaskview', 'permitem': '4715PLBZWC'}],"
        + "'wf_processinstance': [{'businesskey': '203', 'state': 'running'}, {'businesskey': '202', 'state': 'completed'}],"
        + "'placs_dutytransfer': [{'task': 10, 'dstatus': 'C', 'transferdate': '2026-10-01', 'presponsibleperson': 3, 'aresponsibleperson': 1},"
        + " {'task': 10, 'dstatus': 'B', 'islatestd': true, 'transferdate': '2026-10-05', 'presponsibleperson': 1, 'aresponsibleperson': 3}],"
        + "'placs_dutytasktransfer': [{'id': 950, 'islatest': true, 'dutyentity': [{'task': 10}]}],"
        + "'placs_assisttasktransfer': [{'id': 960, 'islatest': true, 'assistentity': [{'atask': 10}]}],"
        + "'placs_assisttransfer': [{'atask': 10, 'astatus': 'C', 'islatesta': true, 'pmulticooperationperson': [3], 'amulticooperationperson': [2]}]}")
        .replace('\'', '"');

    /**
     * No instances are needed, because the only member is the static host method.
     */
    private TaskReportData() {
    }

    /** 载入数据，加上默认日历与项目日历；当前用户 user，组织 100 */
    static Host host(long user) {
        Host host = new Host();
        host.data(DATA);
        StringBuilder days = new StringBuilder();
        // The loop runs from 2026-10-01 up to but not including 2027-03-01, so the last generated
        // day is 2027-02-28. Day-of-week values 6 and 7 (Saturday, Sunday) give datetype 4 and all
        // other days give 1. For example, 2026-10-01 is a Thursday and gets 1, while 2026-10-03 is
        // a Saturday and gets 4.
        for (LocalDate day = LocalDate.of(2026, 10, 1); day.isBefore(LocalDate.of(2027, 3, 1)); day = day.plusDays(1)) {
            // A comma is written only when the buffer already holds an entry, so the first object
            // has no leading separator.
            days.append(days.length() == 0 ? "" : ",").append("{\"workdate\": \"").append(day)
                .append("\", \"datetype\": \"").append(day.getDayOfWeek().getValue() > 5 ? "4" : "1").append("\"}");
        }
        // The same day list fills both the default-version calendar 900 and project 700's calendar
        // 901, so the two calendars agree day for day.
        host.data("{\"placs_projworkcalendarset\": [{\"id\": 900, \"version\": \"default\", \"dateentry\": [" + days + "]},"
            + " {\"id\": 901, \"project\": 700, \"dateentry\": [" + days + "]}]}");
        // The user is taken from the argument while the org is fixed to 100, the org where user 1
        // holds both report-view permission rows.
        host.exec("user " + user);
        host.exec("org 100");
        return host;
    }
}
