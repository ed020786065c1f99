/*
 * Builds the master-plan test fixture as one JSON string. It is written with single quotes and
 * every quote is turned into a double quote at the end, so no value may contain an apostrophe.
 * json() generates the 2024 working calendar in a loop and calls plan() for the two Shenzhen Bay
 * versions, each with the same three-task tree. Version 2.0 tasks point back to the 1.0 tasks
 * through prechangetask and sourcetask. Project 503 alone is a leaf project without a plan.
 */
package kd.pccs.placs.formplugin;

import java.time.DayOfWeek;
import java.time.LocalDate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 主项计划测试数据：两个部门三个人、四个项目（502 非末级）、主项/专项计划类型、2024 年的默认日历（周末休息），
 * 深圳湾（500）的 1.0 历史版本 3001 与 2.0 发布版本 3002（各三个任务：拿地下有方案设计与施工图，施工图完成-开始接在方案设计后），
 * 广州塔（501）暂存的 3003，深圳湾的建筑专项 3101（在计划列表里也有一行）。
 */
final class MasterPlanData {

    /**
     * Only static members; never instantiated.
     */
    private MasterPlanData() {
    }

    static String json() {
        // One row per day of 2024, a leap year, so 366 rows. The loop stops once the date reaches
        // 2025.
        JSONArray days = new JSONArray();
        for (LocalDate day = LocalDate.of(2024, 1, 1); day.getYear() == 2024; day = day.plusDays(1)) {
            // Saturdays and Sundays get datetype "4" and all other days "1". Tests that count
            // working days rely on this.
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            days.add(new JSONObject().fluentPut("workdate", day.toString()).fluentPut("datetype", weekend ? "4" : "1"));
        }
        // The calendar array is serialised with double quotes and spliced in before the quote
        // replacement, which leaves it unchanged.
        return ("{'bos_org': [{'id': 100, 'name': '集团'}, {'id': 101, 'name': '华南公司'}, {'id': 110, 'name': '工程部'}, {'id': 111, 'name': '设计部'}],"
                + "'bos_user': [{'id': 1, 'name': '张三', 'entryentity': [{'dpt': 110}]},"
                + " {'id': 2, 'name': '李四', 'entryentity': [{'dpt': 111}, {'dpt': 110, 'ispartjob': true}]}, {'id': 3, 'name': '王五', 'entryentity': [{'dpt': 111}]}],"
                + "'bd_projectkind': [{'id': 40, 'name': '住宅'}],"
                + "'bd_project': [{'id': 500, 'number': 'P500', 'name': '深圳湾项目', 'group': 40, 'isleaf': true}, {'id': 501, 'number': 'P501', 'name': '广州塔项目', 'group': 40, 'isleaf': true},"
                + " {'id': 502, 'number': 'P502', 'name': '珠海总项目', 'isleaf': false}, {'id': 503, 'number': 'P503', 'name': '东莞项目', 'isleaf': true}],"
                + "'placs_majortype': [{'id': 1, 'name': '主项计划', 'plantypename': '主项计划', 'plantype': '1', 'issysfield': '1', 'enable': '1'},"
                + " {'id': 2, 'name': '建筑专项', 'plantype': '2', 'group': 40, 'enable': '1'}, {'id': 3, 'name': '机电专项', 'plantype': '2', 'group': 40, 'enable': '1'}],"
                + "'placs_plantype': [{'id': 1, 'number': 'ZX', 'name': '主项计划', 'plantype': '1', 'enable': '1'}, {'id': 2, 'number': 'JZ', 'name': '建筑专项', 'plantype': '2', 'group': 40, 'enable': '1'},"
                + " {'id': 3, 'number': 'JD', 'name': '机电专项', 'plantype': '2', 'enable': '0'}, {'id': 4, 'number': 'SZ', 'name': '市政专项', 'plantype': '2', 'group': 41, 'enable': '1'}],"
                + "'placs_transactiontype': [{'id': 60, 'number': 'RESULT_S', 'name': '成果'}, {'id': 61, 'number': 'MEETING_S', 'name': '会议'}],"
                + "'placs_projworkcalendarset': [{'id': 900, 'version': 'default', 'isindividuation': false, 'dateentry': " + days + "}],"
                + "'placs_masterplan': [" + plan(3001, 1, "HISTORY", "'creator': 1, 'createtime': '2024-01-05'", 4001, "")
                + plan(3002, 2, "PUBLISHED", "'prechangeplan': 3001, 'sourceplan': 3001, 'creator': 2, 'createtime': '2024-02-05'", 4011, ", 'prechangetask': %d, 'sourcetask': %d")
                + "{'id': 3003, 'billname': '广州塔项目主项计划1.0', 'project': 501, 'org': 101, 'majortype': 1, 'version': 1, 'billstatus': 'A', 'planstatus': 'CREATEING', 'creator': 1, 'createtime': '2024-03-05'},"
                + "{'id': 3101, 'billname': '深圳湾建筑专项', 'project': 500, 'org': 100, 'majortype': 2, 'version': 1, 'billstatus': 'C', 'planstatus': 'PUBLISHED', 'creator': 3, 'createtime': '2024-01-20'}],"
                + "'placs_specialplan': [{'id': 3101, 'billname': '深圳湾建筑专项', 'project': 500, 'org': 100, 'masterplan': 3001, 'majortype': 2, 'version': 1, 'billstatus': 'C', 'relatedmastertask': 4001},"
                + " {'id': 3103, 'masterplan': 3002, 'majortype': 2, 'version': 1, 'billstatus': 'C', 'taskentity': [{'id': 4601, 'name': '旧版结构'}]},"
                + " {'id': 3104, 'masterplan': 3002, 'majortype': 2, 'version': 2, 'billstatus': 'C', 'taskentity': [{'id': 4611, 'name': '结构'}, {'id': 4612, 'pid': 4611, 'name': '桩基'}]}],"
                + "'placs_task': [{'id': 4001, 'name': '拿地', 'sourcetask': 4001}, {'id': 4011, 'name': '拿地', 'sourcetask': 4001, 'islatest': true}, {'id': 4701, 'name': '专项结构', 'relationtask': 4011},"
                + " {'id': 4501, 'name': '广州塔基坑', 'project': 501, 'planstarttime': '2024-04-01'}, {'id': 4502, 'name': '广州塔主体', 'project': 501, 'parent': 4501}]}")
                .replace('\'', '"');
    }

    /** 计划及其三个任务（任务 id 从 first 起）；source 为空，或带出上一版本任务的格式 */
    private static String plan(long id, int version, String status, String more, long first, String source) {
        // Row 0 is the level-1 parent and is not a leaf. Rows 1 and 2 hang under it through pid
        // first. Row 2 depends on row 1 (pretask first+1) finish-to-start with a lag of 1. Only
        // version 2 marks row 1 as 100 percent complete. For plan 3002, first=4011 gives tasks
        // 4011–4013, and 4013 depends on 4012.
        String[] rows = {"'name': '拿地', 'level': 1, 'isleaf': false, 'planstarttime': '2024-03-01', 'planendtime': '2024-03-20', 'absoluteduration': 14",
            "'pid': " + first + ", 'name': '方案设计', 'level': 2, 'planstarttime': '2024-03-01', 'planendtime': '2024-03-08', 'absoluteduration': 6, 'specialtype': 2, 'percent': " + (version == 2 ? 100 : 0),
            "'pid': " + first + ", 'name': '施工图', 'level': 2, 'specialtype': 3, 'pretask': " + (first + 1) + ", 'logical': 'FINISH_START', 'relativeduration': 1,"
                + " 'planstarttime': '2024-03-11', 'planendtime': '2024-03-20', 'absoluteduration': 8"};
        StringBuilder tasks = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            // The comma goes only between rows. String.format with the empty source adds nothing.
            // With the 3002 format, row i gains prechangetask and sourcetask equal to 4001+i, so
            // 4012 links to 4002.
            tasks.append(i == 0 ? "" : ",").append("{'id': ").append(first + i).append(", ").append(rows[i])
                    .append(", 'taskversion': ").append(version).append(String.format(source, 4001 + i, 4001 + i)).append("}");
        }
        // The trailing comma lets the next plan follow directly in the array; the version number
        // also appears in billname, so 2 gives "…主项计划2.0".
        return "{'id': " + id + ", 'billname': '深圳湾项目主项计划" + version + ".0', 'project': 500, 'org': 100, 'majortype': 1, 'version': " + version
                + ", 'billstatus': 'C', 'planstatus': '" + status + "', " + more + ", 'taskentity': [" + tasks + "]},";
    }
}
