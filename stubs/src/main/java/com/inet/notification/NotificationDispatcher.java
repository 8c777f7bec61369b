// Stand-in for the host program (i-net server API): the extension that delivers notifications to a user.
package com.inet.notification;

import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;

/**
 * Delivers notifications (web, e-mail, ...); registered as an extension.
 */
public interface NotificationDispatcher
{
    /**
     * @return the unique name of the dispatcher
     */
    String getExtensionName();

    /**
     * @return the name shown to the user
     */
    String getDisplayName();

    /**
     * @return true if the current user can use this dispatcher
     */
    boolean isAvailable();

    /**
     * Delivers a notification.
     * @param userId the receiver
     * @param notification the notification
     */
    void dispatchNotification( GUID userId, Notification notification );

    /**
     * @return true if it shows the notifications in the web interface
     */
    default boolean isForWebNotifications()
    {
        return false;
    }

    /**
     * @return the stored notifications of the current user
     */
    default List<Notification> getNotificationsOfCurrentUser()
    {
        return new ArrayList<>();
    }

    /**
     * Deletes stored notifications.
     * @param userId the owner
     * @param ids the ids of the notifications
     */
    default void deleteNotifications( GUID userId, List<GUID> ids )
    {
    }
}
