/*
 * Resolves which organization IDs a user may act on for one operation of an entity. It finds the
 * permission item bound to the operation in the entity metadata, then asks the permission service
 * for the user's organizations. A full-access result is expanded into the root organization and
 * all its subordinates.
 */
package kd.pccs.placs.common.utils.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermServiceHelper {

    /**
     * 按操作获取用户有权限的组织：操作（如 view）对应的权限项，有全部组织权限时为根组织及其下级组织
     *
     * @param orgViewType  组织视图类型
     * @param userId       用户
     * @param appNumber    应用编码
     * @param entityNumber 实体编码
     * @param operateKey   操作
     * @return 有权限的组织ID
     */
    public static List<Long> getAllPermOrgsByOperate(String orgViewType, String userId, String appNumber, String entityNumber, String operateKey) {
        String permItemId = null;
        for (Map<String, Object> operate : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            // When several operations share the key, the last one that has a permission item wins.
            if (operateKey.equals(operate.get("key")) && operate.get("permission") != null) {
                permItemId = operate.get("permission").toString();
            }
        }
        // An operation with no permission item gives an empty list.
        if (permItemId == null) {
            return new ArrayList<>(10);
        }
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgViewType, appId, entityNumber, permItemId);
        if (result.hasAllOrgPerm()) {
            List<Long> orgList = new ArrayList<>(10);
            orgList.add(OrgUnitServiceHelper.getRootOrgId());
            // In this branch Long.valueOf requires orgViewType to be numeric text, just as userId
            // is parsed with Long.parseLong above.
            return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(orgViewType), orgList, true);
        }
        return result.getHasPermOrgs();
    }
}
