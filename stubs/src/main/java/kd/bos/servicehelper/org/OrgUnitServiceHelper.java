// Stand-in for the Kingdee Cosmic platform's OrgUnitServiceHelper. Rule: answers from the bos_org_structure records
// (org, parent) like OrgServiceHelper: the root org is the one with no parent, an org's superior is its parent.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrgUnitServiceHelper {

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return OrgServiceHelper.getAllSubordinateOrgs(String.valueOf(viewId), orgIds, includeSelf);
    }

    public static long getRootOrgId() {
        for (Map.Entry<Long, Long> entry : OrgServiceHelper.parentMap().entrySet()) {
            if (entry.getValue() == 0L) {
                return entry.getKey();
            }
        }
        return 0L;
    }

    public static List<Long> getSuperiorOrgs(String viewType, long orgId) {
        List<Long> superiors = new ArrayList<>();
        Long parent = OrgServiceHelper.parentMap().get(orgId);
        if (parent != null && parent != 0L) {
            superiors.add(parent);
        }
        return superiors;
    }
}
