// Stand-in for the host program (i-net server API): creates a notification for each user it concerns, on demand.
package com.inet.notification;

import com.inet.id.GUID;

/**
 * A source of notifications evaluated per user when the user's notifications are read.
 */
public abstract class NotificationGenerator
{
    /**
     * @return the id of the generator, also the id of its notifications
     */
    public abstract GUID getId();

    /**
     * @return true if the current user should get a notification now
     */
    public abstract boolean isForCurrentUser();

    /**
     * @return a new notification for the current user
     */
    public abstract Notification createNotification();

    /**
     * @return the extension name of the notification group
     */
    public abstract String getGroupingKey();
}
