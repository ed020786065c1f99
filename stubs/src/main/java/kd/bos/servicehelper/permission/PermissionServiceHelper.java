// Stand-in for the Kingdee Cosmic platform's PermissionServiceHelper. Rule: a user holds a permission item of an
// entity of an app on an org when a perm_userperm record (user, org, app, entity, permitem) says so; a record with
// no org gives the item on every org. The app may be named by its id or its number (bos_devportal_bizapp).
// An entity's permission items are the perm_permitem records its operations name (metadata "operations").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    private static final String PERM_ENTITY = "perm_userperm";

    public static boolean hasSpecificPerm(Long userId, String appId, String entityNum, String permItemId) {
        return !grants(userId, appId, entityNum, permItemId).isEmpty();
    }

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[0])) {
            orgIds.add((Long) org.getPkValue());
        }
        return orgIds;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : grants(userId, appId, entityNum, permItemId)) {
            DynamicObject org = grant.getDynamicObject("org");
            if (org == null) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            if (!orgIds.contains((Long) org.getPkValue())) {
                orgIds.add((Long) org.getPkValue());
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /** 按组织视图取有权组织：视图只有一个行政组织结构 */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        // The orgViewType argument is ignored here, so every view gives the same orgs as the
        // four-argument overload, taken from perm_userperm alone. The platform method uses the
        // view type, taking the orgs from that view's own org structure.
        return getAllPermOrgs(Long.valueOf(userId), appId, entityNum, permItemId);
    }

    public static List<Map<String, String>> getPermObjectsByNumber(String entityNum) {
        List<Map<String, String>> permObjects = new ArrayList<>();
        for (Map<String, Object> operate : EntityMetadataCache.getDataEntityOperate(entityNum)) {
            Object permItemId = operate.get("permission");
            DynamicObject permItem = permItemId == null ? null : BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
            if (permItem != null) {
                Map<String, String> permObject = new HashMap<>();
                permObject.put("permItemId", permItemId.toString());
                permObject.put("permItemName", permItem.getString("name"));
                permObjects.add(permObject);
            }
        }
        return permObjects;
    }

    private static List<DynamicObject> grants(Long userId, String appId, String entityNum, String permItemId) {
        QFilter[] filters = new QFilter[] { new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum),
            new QFilter("permitem", "=", permItemId) };
        List<DynamicObject> grants = new ArrayList<>();
        for (DynamicObject grant : BusinessDataServiceHelper.load(PERM_ENTITY, "user,org,app,entity,permitem", filters)) {
            DynamicObject app = grant.getDynamicObject("app");
            if (app != null && (app.getPkValue().toString().equals(appId) || app.getString("number").equals(appId))) {
                grants.add(grant);
            }
        }
        return grants;
    }
}
