// Stand-in for the Kingdee Cosmic platform's WorkflowServiceHelper. Rule: a bill is in a workflow while a
// wf_processinstance record with its id as "businesskey" has "state" = "running"; getBizProcessStatus answers, for
// the bills asked about that are in a workflow, bill id -> the statuses of their running processes (bills not in a
// workflow are left out, so an empty map means none is).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        if (businessKeys == null || businessKeys.length == 0) {
            return result;
        }
        QFilter[] filters = {new QFilter("businesskey", "in", businessKeys), new QFilter("state", "=", "running")};
        for (DynamicObject process : BusinessDataServiceHelper.load("wf_processinstance", "businesskey,state", filters)) {
            result.computeIfAbsent(process.getString("businesskey"), k -> new ArrayList<>())
                    .add(new BizProcessStatus());
        }
        return result;
    }
}
