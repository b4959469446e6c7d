// Stand-in for the host platform: sends notifications to users' clients (kept in NotificationClientCache) and records every send (user ids, sessions, language) and every dismissal.
package kd.bos.servicehelper.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.notification.NotificationClientCache;
import kd.bos.notification.NotificationFormInfo;

public class NotificationServiceHelper {
    private static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<>());
    private static final List<String[]> IGNORED = Collections.synchronizedList(new ArrayList<>());

    /** One send: to a user, over the listed sessions (empty: all), in a language (null: the user's). */
    public static class Sent {
        public final String userId;
        public final List<String> sessions;
        public final String lang;
        public final NotificationFormInfo info;

        Sent(String userId, List<String> sessions, String lang, NotificationFormInfo info) {
            this.userId = userId;
            this.sessions = sessions;
            this.lang = lang;
            this.info = info;
        }
    }

    public static void sendNotification(List<String> userIds, NotificationFormInfo info) {
        for (String userId : userIds) {
            NotificationClientCache.addNotification(userId, info);
            SENT.add(new Sent(userId, Collections.emptyList(), null, info));
        }
    }

    public static void sendNotificationByLang(Map<String, List<String>> userSessions, NotificationFormInfo info, String lang) {
        for (Map.Entry<String, List<String>> user : userSessions.entrySet()) {
            NotificationClientCache.addNotification(user.getKey(), info);
            SENT.add(new Sent(user.getKey(), user.getValue(), lang, info));
        }
    }

    /** Dismisses the notification on the user's clients. */
    public static void sendIgnoreNotification(String userId, String notificationId) {
        NotificationClientCache.removeNotification(userId, notificationId);
        IGNORED.add(new String[] {userId, notificationId});
    }

    public static List<Sent> getSent() {
        return new ArrayList<>(SENT);
    }

    public static List<String[]> getIgnored() {
        return new ArrayList<>(IGNORED);
    }

    public static void clear() {
        SENT.clear();
        IGNORED.clear();
        NotificationClientCache.clear();
    }
}
