// Stand-in for the host platform: a notification as sent to a client.
package kd.bos.notification;

public class NotificationFormInfo {
    private NotificationBody notification;

    public NotificationBody getNotification() {
        return notification;
    }

    public void setNotification(NotificationBody notification) {
        this.notification = notification;
    }
}
