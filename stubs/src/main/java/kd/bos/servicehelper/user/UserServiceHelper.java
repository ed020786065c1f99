// Stand-in for the Kingdee Cosmic platform's UserServiceHelper. Rule: answers from the bos_user records' positions
// (entryentity: dpt, isincharge, ispartjob). A user's departments are the dpt of its positions (only those it heads,
// isincharge, when asked for the departments in charge); its main org is the dpt of its first position that is not a
// part-time job (else of its first position; 0 when none); an org's users are the users with a position in that org
// (or, with sub-orgs, in any org below it in bos_org_structure).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import standin.Store;

public class UserServiceHelper {

    /** 用户所在部门；isInCharge 为 true 时只取其负责（主持）的部门 */
    public static List<Long> getUserDepartment(long userId, boolean isInCharge) {
        List<Long> deptIds = new ArrayList<>();
        for (DynamicObject position : positions(userId)) {
            long deptId = position.getLong("dpt_id");
            if (deptId != 0L && (!isInCharge || position.getBoolean("isincharge")) && !deptIds.contains(deptId)) {
                deptIds.add(deptId);
            }
        }
        return deptIds;
    }

    public static Long getUserMainOrgId(long userId) {
        List<DynamicObject> positions = positions(userId);
        for (DynamicObject position : positions) {
            if (!position.getBoolean("ispartjob") && position.getLong("dpt_id") != 0L) {
                return position.getLong("dpt_id");
            }
        }
        return positions.isEmpty() ? 0L : positions.get(0).getLong("dpt_id");
    }

    public static List<Long> getUserMainOrgIds(List<Long> userIds) {
        List<Long> orgIds = new ArrayList<>();
        for (Long userId : userIds) {
            orgIds.add(getUserMainOrgId(userId));
        }
        return orgIds;
    }

    public static List<Long> getAllUsersOfOrg(long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        return getAllUsersOfOrg(orgIds, false);
    }

    public static List<Long> getAllUsersOfOrg(List<Long> orgIds) {
        return getAllUsersOfOrg(orgIds, false);
    }

    public static List<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSubOrg) {
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        if (includeSubOrg) {
            orgs.addAll(OrgServiceHelper.getAllSubordinateOrgs(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), orgIds, true));
        }
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,entryentity", new QFilter[0])) {
            for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
                if (orgs.contains(position.getLong("dpt_id")) && !userIds.contains((Long) user.getPkValue())) {
                    userIds.add((Long) user.getPkValue());
                }
            }
        }
        return userIds;
    }

    /** 用户的任职：每个用户一个 map，"entryentity" 为其任职行（"dpt" 部门、"isincharge" 是否负责人） */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long userId : userIds) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject position : positions(userId)) {
                Map<String, Object> row = new HashMap<>();
                row.put("dpt", position.getDynamicObject("dpt"));
                row.put("isincharge", position.getBoolean("isincharge"));
                rows.add(row);
            }
            Map<String, Object> user = new HashMap<>();
            user.put("id", userId);
            user.put("entryentity", rows);
            result.add(user);
        }
        return result;
    }

    private static List<DynamicObject> positions(long userId) {
        DynamicObject user = Store.copyOf("bos_user", userId);
        return user == null ? new ArrayList<>() : user.getDynamicObjectCollection("entryentity");
    }
}
