package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Set;

@JsonData
public class UnreadNotificationCountResponseData
{

    /**
     * This is a long here but an int in GetNotificationResponseData.
     */
    private long count;
    private long unreadCount;
    /**
     * True if at least one unread notification is critical; the constructor takes it as given.
     */
    private boolean unreadCritical;
    private long lastKnownCreated;
    /**
     * ids and lastKnownCreated have no getters, and the set is stored by reference, not copied.
     */
    private Set<GUID> ids;

    private UnreadNotificationCountResponseData()
    {
        // for json
    }

    /**
     * Creates a JSON return value for the service. The service returns the count and unread count of the notifications that
     * the user is allowed to see.
     */
    public UnreadNotificationCountResponseData( long count, long unreadCount, boolean unreadCritical, long lastKnownCreated, Set<GUID> ids )
    {
        this.count = count;
        this.unreadCount = unreadCount;
        this.unreadCritical = unreadCritical;
        this.lastKnownCreated = lastKnownCreated;
        this.ids = ids;
    }

    /**
     * @return Gets the total amount of notifications.
     */
    public long getCount()
    {
        return count;
    }

    /**
     * @return Gets the total amount of unread notifications.
     */
    public long getUnreadCount()
    {
        return unreadCount;
    }

    /**
     * @return Gets true if at least one unread critical notification is found.
     */
    public boolean isUnreadCritical()
    {
        return unreadCritical;
    }

}
