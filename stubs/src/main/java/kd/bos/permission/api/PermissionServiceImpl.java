// Stand-in for the host platform: the permission service (also dispatched as "PermissionService"), answered from plain
// maps a caller fills: the permission items granted to a user per entity (a user holds none unless granted; the app is
// not looked at), special data-permission filters per user, entity and operation type (none: no filter; each call gets
// its own copy), admin users.
package kd.bos.permission.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;

public class PermissionServiceImpl implements PermissionService {
    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();
    private static final Map<String, PermResult> DATA_FILTERS = new ConcurrentHashMap<>();
    private static final Set<Long> ADMIN_USERS = ConcurrentHashMap.newKeySet();

    private static String key(long userId, String entityNum, String permItemId) {
        return userId + "/" + entityNum + "/" + permItemId;
    }

    public static void grant(long userId, String entityNum, String permItemId) {
        GRANTS.add(key(userId, entityNum, permItemId));
    }

    /** The user's data of an entity for an operation type is limited to the filter; msg is the host's refusal text. */
    public static void setSpecialDataPermFilter(long userId, String entityNum, String permItemId, QFilter filter, String msg) {
        DATA_FILTERS.put(key(userId, entityNum, permItemId), new PermResult(true, msg, filter));
    }

    public static void addAdminUser(long userId) {
        ADMIN_USERS.add(userId);
    }

    public static void clear() {
        GRANTS.clear();
        DATA_FILTERS.clear();
        ADMIN_USERS.clear();
    }

    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return GRANTS.contains(key(userId, entityNum, permItemId));
    }

    public PermResult getSpecialDataPermFilter(long userId, String appId, String entityNum, String permItemId) {
        PermResult stored = DATA_FILTERS.get(key(userId, entityNum, permItemId));
        return stored == null ? new PermResult(false, "", null)
                : new PermResult(stored.isOk(), stored.getMsg(), ((QFilter) stored.getData()).copy());
    }

    public PermResult checkPermission(CheckPermissionReq req) {
        return new PermResult(hasSpecificPerm(req.getUserId(), null, req.getEntityNum(), req.getPermItemId()), "", null);
    }

    public Boolean isAdminUser(Long userId) {
        return ADMIN_USERS.contains(userId);
    }
}
