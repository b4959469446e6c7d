// Stand-in for the host platform: the running tasks of each scene, by user and resource.
package kd.bos.limiter.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class ConcurrencyLimiter {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** A task of the current user on a resource starts in the scene (true) or ends (false). */
    public static void setLocking(String sceneCode, String resource, boolean locking) {
        String key = sceneCode + "|" + resource + "|" + RequestContext.get().getCurrUserId();
        if (locking) {
            LOCKS.add(key);
        } else {
            LOCKS.remove(key);
        }
    }

    /** Whether the current user runs a task on the resource in the scene. */
    public static boolean isLockingUser(String sceneCode, String resource) {
        return LOCKS.contains(sceneCode + "|" + resource + "|" + RequestContext.get().getCurrUserId());
    }
}
