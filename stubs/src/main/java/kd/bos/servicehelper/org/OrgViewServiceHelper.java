// Stand-in for the Kingdee Cosmic platform's OrgViewServiceHelper. Rule: an org's subordinates in a view are the
// orgs directly below it in the bos_org_structure records (org, parent), the one administrative structure.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrgViewServiceHelper {

    public static List<Long> getOVSubordinateOrgs(String viewType, long orgId) {
        List<Long> children = new ArrayList<>();
        for (Map.Entry<Long, Long> entry : OrgServiceHelper.parentMap().entrySet()) {
            if (entry.getValue() == orgId) {
                children.add(entry.getKey());
            }
        }
        return children;
    }
}
