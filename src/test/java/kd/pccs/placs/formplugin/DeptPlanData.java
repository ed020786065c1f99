/*
 * Builds the shared fixture for the plan tests: work calendars 801 and 802 for YEAR, plus plan
 * types, users, task and activity types and project tasks, each added from JSON array text. data()
 * gathers all of it into a WorkCalendarData, and tests pass its json() to Host. task() renders one
 * project task record, which savedPlan also reuses. newPlan drives a Host through the usual steps
 * for starting a department plan.
 */
package kd.pccs.placs.formplugin;

import static kd.pccs.placs.formplugin.WorkCalendarData.YEAR;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/**
 * 部门计划测试数据：华南公司 101 的日历（周末休息），用户 1（负责 101）、2（101）、3（深圳 103），计划类型与专业类型
 * 31 部门计划、32 专项计划、35 部门分解计划，任务类型 41 常规 / 42 关键节点，业务活动 51 成果 / 52 会议；
 * 项目 500 的任务 601（101 负责）及其下级 602，任务 603 属华北 102。日期为 YEAR 年的 "MM-dd"。
 */
class DeptPlanData {

    /**
     * Prefixes YEAR, so "03-02" gives YEAR-03-02; a time part can follow, as in "12-31 23:59:59".
     */
    static String d(String monthDay) {
        return YEAR + "-" + monthDay;
    }

    static WorkCalendarData data() {
        WorkCalendarData data = new WorkCalendarData().calendar(801, "version", "default", YEAR).calendar(802, "org", 101, YEAR);
        // Plan types and major types get the same three records, so ids 31, 32 and 35 resolve in
        // either entity.
        for (String type : new String[]{"placs_plantype", "placs_majortype"}) {
            add(data, type, "[{id:31,number:'DEPTPLAN',name:'部门计划',plantype:'3'},{id:32,number:'MAJORPLAN',name:'专项计划',plantype:'2'},"
                    + "{id:35,number:'DEPTFENJIEPLAN',name:'部门分解计划',plantype:'5'}]");
        }
        add(data, "bos_user", "[{id:1,name:'张三',entryentity:[{dpt:101,isincharge:true}]},{id:2,name:'李四',entryentity:[{dpt:101}]},"
                + "{id:3,name:'王五',entryentity:[{dpt:103}]}]");
        add(data, "placs_tasktype", "[{id:41,number:'ROUTINEWORK_S',name:'常规工作',checkboxisprojecttask:'0'},"
                + "{id:42,number:'KEYNODE_S',name:'关键节点',checkboxisprojecttask:'1'}]");
        add(data, "placs_transactiontype", "[{id:51,number:'RESULT_S',name:'成果'},{id:52,number:'MEETING_S',name:'会议'}]");
        add(data, "placs_task", "[" + task(601, "主体结构施工", 101, "03-02", "03-20", null) + ","
                + task(602, "地下室浇筑", 101, "03-09", "03-13", 601) + "," + task(603, "华北任务", 102, "03-02", "03-20", null) + "]");
        return data;
    }

    /**
     * Top tasks get level 1; children get level 2, isleaf and a parent. The aim date equals the
     * end, and the output has exactly one closing brace.
     */
    static String task(long id, String name, long dept, String start, String end, Object parent) {
        return "{id:" + id + ",name:'" + name + "',project:500,belongplantype:32,tasksource:32,responsibledept:" + dept
                + ",responsibleperson:2,planstarttime:'" + d(start) + "',planendtime:'" + d(end) + "',aimfinishtime:'" + d(end)
                + "',status:'C',islatest:true,completionstatus:'PROGRESSING',version:1,tasktype:42,level:" + (parent == null ? 1 : 2)
                + (parent == null ? "" : ",isleaf:true,parent:" + parent) + "}";
    }

    static WorkCalendarData add(WorkCalendarData data, String entity, String records) {
        // Records must be a JSON array of objects; each element is cast to JSONObject, so any
        // other element fails with ClassCastException.
        for (Object record : JSONArray.parseArray(records)) {
            data.add(entity, (JSONObject) record);
        }
        return data;
    }

    /** 用户 1 在华南公司新建 YEAR 年的部门计划（周期 cycle，开始 start） */
    static Host newPlan(String cycle, String start) {
        Host host = new Host();
        host.data(data().json());
        host.exec("user 1");
        // The org is set on the session first and then on the form, and the cycle change's
        // confirmation is answered before the timerange is set.
        host.exec("org 101");
        host.exec("open placs_deptplan");
        host.exec("set org 101");
        host.exec("set planningcycle " + cycle);
        host.exec("answer yes");
        host.exec("set timerange " + d(start));
        return host;
    }
}
