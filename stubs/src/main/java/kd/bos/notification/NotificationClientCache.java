// Stand-in for the host platform: the notifications each user's client holds (sent and not yet dismissed).
package kd.bos.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationClientCache {
    private static final Map<String, List<NotificationFormInfo>> USERS = new ConcurrentHashMap<>();

    public static List<NotificationFormInfo> getUserAllNotificationFormInfos(String userId) {
        return new ArrayList<>(USERS.getOrDefault(userId, new ArrayList<>()));
    }

    public static NotificationFormInfo getNotificationFormInfo(String userId, String notificationId) {
        for (NotificationFormInfo info : getUserAllNotificationFormInfos(userId)) {
            if (notificationId.equals(info.getNotification().getNotificationId())) {
                return info;
            }
        }
        return null;
    }

    public static void addNotification(String userId, NotificationFormInfo info) {
        USERS.computeIfAbsent(userId, k -> new ArrayList<>()).add(info);
    }

    public static void removeNotification(String userId, String notificationId) {
        List<NotificationFormInfo> infos = USERS.get(userId);
        if (infos != null) {
            infos.removeIf(info -> notificationId.equals(info.getNotification().getNotificationId()));
        }
    }

    public static void clear() {
        USERS.clear();
    }
}
