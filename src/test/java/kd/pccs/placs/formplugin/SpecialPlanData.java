/*
 * Returns every record the special plan tests load as one JSON string keyed by entity name, where
 * each key holds an array of records linked by plain ids. The plans' task entries reappear as flat
 * placs_task rows in which pid becomes parent, and versions are tied together by prechangetask,
 * sourcetask and relationtask. json() takes no input, so each call yields the same text.
 */
package kd.pccs.placs.formplugin;

import java.time.DayOfWeek;
import java.time.LocalDate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 专项计划测试数据：深圳湾项目（21，类别 11，有给排水 102、电气 103 两个专业）与没有专业的项目 22；
 * 主项计划 1.0（301，历史）任务 401 下有给排水主干 402、电气安装 403、给排水支管 404（非明细，下有 405），
 * 2.0（302，已发布）里 402 调整为 412（时间后移）；项目 22 的主项计划 303；
 * 已发布的给排水专项 501（引入 402 的 601，自有下级 602、603）与暂存的电气专项 502（引入 402 的 611）；
 * 2026 年一季度的默认日历（周末休息）。
 */
final class SpecialPlanData {

    /**
     * Only the static json() is used, and no instances are made.
     */
    private SpecialPlanData() {
    }

    static String json() {
        // Holds one entry per calendar day, in date order.
        JSONArray days = new JSONArray();
        // Runs from 2026-01-01 while the month is below 4, that is through 03-31: 31 + 28 + 31 =
        // 90 days.
        for (LocalDate day = LocalDate.of(2026, 1, 1); day.getMonthValue() < 4; day = day.plusDays(1)) {
            // Saturday and Sunday get datetype 4, and every other day gets 1.
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            // LocalDate.toString writes ISO yyyy-MM-dd, the same form as the other dates in the
            // string.
            days.add(new JSONObject().fluentPut("workdate", day.toString()).fluentPut("datetype", weekend ? "4" : "1"));
        }
        // The string is written with single quotes so the Java literal needs no escaping, and each
        // single quote then becomes a double quote, so no value may contain an apostrophe. Links
        // worth knowing: master task 412 in plan 302 points back to 402 and both starts and ends
        // one week later. In placs_task, 402 is no longer latest while 412 is. Tasks 601 and 611
        // both relate to 402. Special plan task rows carry an aimfinishtime equal to their
        // planendtime. Project 22 belongs to kind 13, which no major type uses.
        return ("{'placs_projworkcalendarset': [{'id': 90, 'version': 'default', 'isindividuation': false, 'dateentry': " + days + "}],"
                + "'bos_user': [{'id': 1, 'number': 'zhang', 'name': '张三', 'entryentity': [{'dpt': 101}]}, {"
                + "'id': 2, 'number': 'li', 'name': '李四', 'entryentity': [{'dpt': 100}]}],"
                + "'bos_org': [{'id': 100, 'number': '01', 'name': '集团', 'status': 'C', 'enable': '1'}, {"
                + "'id': 101, 'number': '0101', 'name': '华南公司', 'status': 'C', 'enable': '1'}],"
                + "'bd_projectkind': [{'id': 11, 'number': 'K11', 'name': '住宅'}, {'id': 13, 'number': 'K13', 'name': '商业'}],"
                + "'bd_project': [{'id': 21, 'number': 'P21', 'name': '深圳湾项目', 'group': 11, 'status': 'C', 'enable': '1'}, {"
                + "'id': 22, 'number': 'P22', 'name': '空类别项目', 'group': 13, 'status': 'C', 'enable': '1'}],"
                + "'placs_majortype': [{'id': 101, 'number': 'ZX', 'name': '主项计划', 'plantype': '1', 'plantypename': '主项计划', 'enable': '1', 'group': 0}, {"
                + "'id': 1102888764654624768, 'number': 'ZXDEF', 'name': '默认专项', 'plantype': '2', 'plantypename': '专项计划', 'enable': '1', 'group': 11}, {"
                + "'id': 102, 'number': 'GPS', 'name': '给排水', 'plantype': '2', 'plantypename': '给排水专项', 'enable': '1', 'group': 11}, {"
                + "'id': 103, 'number': 'DQ', 'name': '电气', 'plantype': '2', 'plantypename': '电气专项', 'enable': '1', 'group': 11}],"
                + "'placs_transactiontype': [{'id': 201, 'number': 'RESULT_S', 'name': '成果'}, {'id': 202, 'number': 'MEETING_S', 'name': '会议'}],"
                + "'placs_masterplan': [{'id': 301, 'billname': '深圳湾主项计划', 'project': 21, 'org': 101, 'majortype': 101, 'version': 1.0, 'planstatus': 'HISTORY', 'billstatus': 'C', 'createtime': '2026-01-01', 'taskentity': [{'id': 401, 'name': '主体施工', 'planstarttime': '2026-01-05', 'planendtime': '2026-02-27', 'level': 1, 'isleaf': false, 'islatest': true, 'status': 'C', 'pid': 0, 'specialtype': null}, {"
                + "'id': 402, 'name': '给排水主干', 'planstarttime': '2026-01-12', 'planendtime': '2026-01-30', 'level': 2, 'isleaf': true, 'islatest': true, 'status': 'C', 'pid': 401, 'specialtype': 102}, {"
                + "'id': 403, 'name': '电气安装', 'planstarttime': '2026-02-02', 'planendtime': '2026-02-20', 'level': 2, 'isleaf': true, 'islatest': true, 'status': 'C', 'pid': 401, 'specialtype': 103}, {"
                + "'id': 404, 'name': '给排水支管', 'planstarttime': '2026-02-02', 'planendtime': '2026-02-13', 'level': 2, 'isleaf': false, 'islatest': true, 'status': 'C', 'pid': 401, 'specialtype': 102}, {"
                + "'id': 405, 'name': '支管试压', 'pid': 404, 'planstarttime': '2026-02-09', 'planendtime': '2026-02-13', 'level': 3, 'isleaf': true, 'islatest': true, 'status': 'C'}]}, {"
                + "'id': 302, 'billname': '深圳湾主项计划2.0', 'project': 21, 'org': 101, 'majortype': 101, 'version': 2.0, 'planstatus': 'PUBLISHED', 'billstatus': 'C', 'prechangeplan': 301, 'sourceplan': 301, 'createtime': '2026-01-08', 'taskentity': [{'id': 412, 'name': '给排水主干', 'pid': 0, 'specialtype': 102, 'planstarttime': '2026-01-19', 'planendtime': '2026-02-06', 'level': 1, 'isleaf': true, 'islatest': true, 'status': 'C', 'prechangetask': 402, 'sourcetask': 402}]}, {"
                + "'id': 303, 'billname': '空类别主项计划', 'project': 22, 'org': 101, 'majortype': 101, 'version': 1.0, 'planstatus': 'PUBLISHED', 'billstatus': 'C', 'createtime': '2026-01-09'}],"
                + "'placs_specialplan': [{'id': 501, 'billname': '深圳湾项目给排水专项1.1', 'masterplan': 301, 'project': 21, 'org': 101, 'majortype': 102, 'version': 1.1, 'planstatus': 'PUBLISHED', 'billstatus': 'C', 'taskentity': [{'id': 601, 'name': '给排水主干', 'pid': 0, 'specialtype': 102, 'planstarttime': '2026-01-12', 'planendtime': '2026-02-02', 'aimfinishtime': '2026-02-02', 'absoluteduration': 5, 'level': 1, 'isleaf': false, 'status': 'C', 'taskversion': 1, 'relationtask': 402}, {"
                + "'id': 602, 'name': '管道预埋', 'pid': 601, 'specialtype': 102, 'planstarttime': '2026-01-13', 'planendtime': '2026-01-19', 'aimfinishtime': '2026-01-19', 'absoluteduration': 5, 'level': 2, 'isleaf': true, 'status': 'C', 'taskversion': 1}, {"
                + "'id': 603, 'name': '管道安装', 'pid': 601, 'specialtype': 102, 'planstarttime': '2026-01-20', 'planendtime': '2026-02-03', 'aimfinishtime': '2026-02-03', 'absoluteduration': 5, 'level': 2, 'isleaf': true, 'status': 'C', 'taskversion': 1}]}, {"
                + "'id': 502, 'billname': '深圳湾项目电气专项1.1', 'masterplan': 301, 'project': 21, 'org': 101, 'majortype': 103, 'version': 1.1, 'planstatus': 'CREATEING', 'billstatus': 'A', 'taskentity': [{'id': 611, 'name': '给排水主干', 'pid': 0, 'specialtype': 103, 'planstarttime': '2026-01-12', 'planendtime': '2026-01-30', 'aimfinishtime': '2026-01-30', 'absoluteduration': 5, 'level': 1, 'isleaf': false, 'status': 'C', 'taskversion': 1, 'relationtask': 402}]}],"
                + "'placs_task': [{'id': 401, 'name': '主体施工', 'project': 21, 'majortype': null, 'planstarttime': '2026-01-05', 'planendtime': '2026-02-27', 'taskseq': 1, 'level': 1, 'isleaf': false, 'islatest': true, 'status': 'C'}, {"
                + "'id': 402, 'name': '给排水主干', 'project': 21, 'majortype': 102, 'planstarttime': '2026-01-12', 'planendtime': '2026-01-30', 'taskseq': 2, 'level': 2, 'isleaf': true, 'islatest': false, 'status': 'C', 'parent': 401, 'sourcetask': 402}, {"
                + "'id': 403, 'name': '电气安装', 'project': 21, 'majortype': 103, 'planstarttime': '2026-02-02', 'planendtime': '2026-02-20', 'taskseq': 3, 'level': 2, 'isleaf': true, 'islatest': true, 'status': 'C', 'parent': 401, 'transactiontype': [201]}, {"
                + "'id': 404, 'name': '给排水支管', 'project': 21, 'majortype': 102, 'planstarttime': '2026-02-02', 'planendtime': '2026-02-13', 'taskseq': 4, 'level': 2, 'isleaf': false, 'islatest': true, 'status': 'C', 'parent': 401}, {"
                + "'id': 405, 'name': '支管试压', 'project': 21, 'parent': 404, 'planstarttime': '2026-02-09', 'planendtime': '2026-02-13', 'taskseq': 5, 'level': 3, 'isleaf': true, 'islatest': true, 'status': 'C'}, {"
                + "'id': 412, 'name': '给排水主干', 'project': 21, 'majortype': 102, 'planstarttime': '2026-01-19', 'planendtime': '2026-02-06', 'absoluteduration': 15, 'relativeduration': 2, 'taskseq': 1, 'level': 1, 'isleaf': true, 'islatest': true, 'status': 'C', 'prechangetask': 402, 'sourcetask': 402}, {"
                + "'id': 601, 'name': '给排水主干', 'planstarttime': '2026-01-12', 'planendtime': '2026-02-02', 'aimfinishtime': '2026-02-02', 'absoluteduration': 5, 'level': 1, 'isleaf': false, 'status': 'C', 'relationtask': 402, 'project': 21, 'majortype': 102, 'islatest': false, 'taskseq': 1}, {"
                + "'id': 602, 'name': '管道预埋', 'planstarttime': '2026-01-13', 'planendtime': '2026-01-19', 'aimfinishtime': '2026-01-19', 'absoluteduration': 5, 'level': 2, 'isleaf': true, 'status': 'C', 'project': 21, 'majortype': 102, 'islatest': false, 'taskseq': 2, 'parent': 601}, {"
                + "'id': 603, 'name': '管道安装', 'planstarttime': '2026-01-20', 'planendtime': '2026-02-03', 'aimfinishtime': '2026-02-03', 'absoluteduration': 5, 'relativeduration': 1, 'level': 2, 'isleaf': true, 'status': 'C', 'project': 21, 'majortype': 102, 'islatest': false, 'taskseq': 3, 'parent': 601}, {"
                + "'id': 611, 'name': '给排水主干', 'planstarttime': '2026-01-12', 'planendtime': '2026-01-30', 'aimfinishtime': '2026-01-30', 'absoluteduration': 5, 'level': 1, 'isleaf': false, 'status': 'C', 'relationtask': 402, 'project': 21, 'majortype': 103, 'islatest': false, 'taskseq': 11}]"
                + "}").replace('\'', '"');
    }
}
