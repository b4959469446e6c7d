// Stand-in for the host platform: base of notification click classes; the host's part (buttonClick/close) finds the user's notification, creates its click class by name, hands it the notification and the user's view, and calls it.
package kd.bos.notification;

import kd.bos.form.IFormView;
import kd.bos.notification.events.ButtonClickEventArgs;

public abstract class AbstractNotificationClick {
    private NotificationFormInfo notificationFormInfo;
    private IFormView formView;

    public void buttonClick(ButtonClickEventArgs e) {
    }

    public void closeCallBack() {
    }

    public String getNotificationId() {
        return notificationFormInfo.getNotification().getNotificationId();
    }

    public NotificationFormInfo getNotificationFormInfo() {
        return notificationFormInfo;
    }

    public IFormView getFormView() {
        return formView;
    }

    private static AbstractNotificationClick create(IFormView view, String userId, String notificationId) {
        NotificationFormInfo info = NotificationClientCache.getNotificationFormInfo(userId, notificationId);
        if (info == null) {
            throw new IllegalStateException("no notification " + notificationId + " for user " + userId);
        }
        try {
            AbstractNotificationClick click = (AbstractNotificationClick)Class.forName(info.getNotification().getClickClassName())
                    .getDeclaredConstructor().newInstance();
            click.notificationFormInfo = info;
            click.formView = view;
            return click;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's part of a user's click on a button of a notification. */
    public static void fireButtonClick(IFormView view, String userId, String notificationId, String buttonKey) {
        AbstractNotificationClick click = create(view, userId, notificationId);
        click.buttonClick(new ButtonClickEventArgs(click, buttonKey));
    }

    /** The host's part of a user closing a notification. */
    public static void fireClose(IFormView view, String userId, String notificationId) {
        create(view, userId, notificationId).closeCallBack();
    }
}
