package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

/**
 * Helper class to group the result of getUnreadNotificationCount
 *
 */
@JsonData
public class GetUnreadNotificationCountResponseData
{
    /** Number of notifications. */
    private long count;
    /** Number of unread notifications. */
    private long unreadCount;
    /** Is there a critical event in the unread notifications. */
    private boolean unreadCritical;
    /** The timestamp of the latest known created notification. */
    private long lastKnownCreated;

    /** JsonData will use it. */
    @SuppressWarnings("unused")
    private GetUnreadNotificationCountResponseData()
    {
    }

    /**
     * Create a new {@link GetUnreadNotificationCountResponseData}
     *
     * @param count The number of notifications.
     * @param unreadCount The number of unread notifications.
     * @param unreadCritical Is there a critical event in the unread notifications.
     * @param lastKnownCreated The timestamp of the latest known created notification.
     */
    public GetUnreadNotificationCountResponseData( long count,
                                                   long unreadCount,
                                                   boolean unreadCritical,
                                                   long lastKnownCreated )
    {
        this.count = count;
        this.unreadCount = unreadCount;
        this.unreadCritical = unreadCritical;
        this.lastKnownCreated = lastKnownCreated;
    }

    /**
     * Returns the number of notifications.
     *
     * @return the count
     */
    public long getCount()
    {
        return count;
    }

    /**
     * Returns the number of unread notifications.
     *
     * @return the unread count
     */
    public long getUnreadCount()
    {
        return unreadCount;
    }

    /**
     * Returns true, if there is a critical event in the unread notifications.
     *
     * @return true, if there is a critical event in the unread notifications
     */
    public boolean isUnreadCritical()
    {
        return unreadCritical;
    }
}
