/*
 * Stand-in for the Kingdee Cosmic platform's RequestContext: the current user and org of the request, set by the
 * runner (set(userId, orgId); 0 = none); the user name is the "name" of the user's bos_user record.
 */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public static void set(long userId, long orgId) {
        CONTEXT.userId = userId;
        CONTEXT.orgId = orgId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? "" : user.getString("name");
    }
}
