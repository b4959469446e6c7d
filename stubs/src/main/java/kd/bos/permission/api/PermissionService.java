// Stand-in for the host platform: the permission service interface; the registry hands in PermissionServiceImpl.
package kd.bos.permission.api;

import kd.bos.permission.model.PermResult;

public interface PermissionService {
    /** Whether the user holds a permission item of an entity in an app. */
    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);

    /** The user's special data-permission filter of an entity for an operation type; the filter is the result's data. */
    PermResult getSpecialDataPermFilter(long userId, String appId, String entityNum, String permItemId);
}
