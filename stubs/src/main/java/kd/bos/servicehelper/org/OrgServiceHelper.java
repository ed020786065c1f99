// Stand-in for the Kingdee Cosmic platform's OrgServiceHelper. Rule: an org's subordinates are the orgs below it,
// at any depth, in the bos_org_structure records (org, parent); every view type ("01", "15") names this one
// administrative structure.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgServiceHelper {

    public static List<Long> getAllSubordinateOrgs(long orgId, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        return getAllSubordinateOrgs("01", orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parentMap();
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (includeSelf && !result.contains(orgId)) {
                result.add(orgId);
            }
            addChildren(parents, orgId, result);
        }
        return result;
    }

    private static void addChildren(Map<Long, Long> parents, Long orgId, List<Long> result) {
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            if (orgId.equals(entry.getValue()) && !result.contains(entry.getKey())) {
                result.add(entry.getKey());
                addChildren(parents, entry.getKey(), result);
            }
        }
    }

    /** 组织结构：组织 id → 上级组织 id（顶级为 0） */
    static Map<Long, Long> parentMap() {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_org_structure", "org,parent", new QFilter[0])) {
            DynamicObject org = row.getDynamicObject("org");
            DynamicObject parent = row.getDynamicObject("parent");
            if (org != null) {
                parents.put((Long) org.getPkValue(), parent == null ? 0L : (Long) parent.getPkValue());
            }
        }
        return parents;
    }
}
