// Stand-in for the host platform: data locks held in memory. A lock group is configured per entity and operation; a
// lock on an object is held by one user; another user's require fails with a text naming the holder.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.session.SystemPropertyUtils;

public class MutexHelper {
    private static final Map<String, String> GROUPS = new ConcurrentHashMap<>();
    /** entity|object -> {user id, operation key, bill number} of the holder. */
    private static final Map<String, String[]> LOCKS = new ConcurrentHashMap<>();

    /** The configuration: the lock group of an entity's operation (null removes it). */
    public static void setMutexGroupId(String entityKey, String operationKey, String groupId) {
        if (groupId == null) {
            GROUPS.remove(entityKey + "|" + operationKey);
        } else {
            GROUPS.put(entityKey + "|" + operationKey, groupId);
        }
    }

    public static String getMutexGroupId(String entityKey, String operationKey) {
        return GROUPS.get(entityKey + "|" + operationKey);
    }

    public static boolean isOpenIntentLocks() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("mutex.intentlocks", RequestContext.get().getTenantId()));
    }

    public static boolean enableReentrant(String entityKey, Object pkValue, String operationKey) {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("mutex.reentrant", RequestContext.get().getTenantId()));
    }

    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder failInfo) {
        String user = RequestContext.get().getUserId();
        String[] holder = LOCKS.putIfAbsent(info.getEntityKey() + "|" + info.getObjId(),
                new String[] {user, info.getOperationKey(), info.getBillNo()});
        if (holder == null || holder[0].equals(user)) {
            return true;
        }
        failInfo.append(holder[2]).append(" is locked by user ").append(holder[0]).append(" (").append(holder[1]).append(')');
        return false;
    }

    public static void release(String entityKey, String operationKey, String objId) {
        String[] holder = LOCKS.get(entityKey + "|" + objId);
        if (holder != null && holder[1].equals(operationKey)) {
            LOCKS.remove(entityKey + "|" + objId);
        }
    }

    /** Releases the lock the page holds, as its page cache names it (MUTEX_ENTITY_KEY, MUTEX_OPER_KEY, MUTEX_OBJ_ID). */
    public static void release(IFormView view) {
        String entityKey = view.getPageCache().get("MUTEX_ENTITY_KEY");
        String objId = view.getPageCache().get("MUTEX_OBJ_ID");
        if (entityKey != null && objId != null) {
            release(entityKey, view.getPageCache().get("MUTEX_OPER_KEY"), objId);
        }
    }

    public static void clear() {
        GROUPS.clear();
        LOCKS.clear();
    }
}
