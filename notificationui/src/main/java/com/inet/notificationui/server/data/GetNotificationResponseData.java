package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.notification.Notification;

import java.util.List;

/**
 * @see MarkAsReadRequestData
 */
@JsonData
public class GetNotificationResponseData
{

    /** the IDs of notifications that should be removed */
    private List<GUID> ids;

    /** the notifications that have been added or changed */
    private List<Notification> changed;

    /** the total amount of notifications */
    private int count;

    /** the oldest reported creation time */
    private long lastKnownCreated;

    /** the total amount of unread notifications */
    private long unreadCount;

    /**
     * An instance created this way has null lists and zero counts until the JSON mapping fills
     * them.
     */
    private GetNotificationResponseData()
    {
        // for json
    }

    /**
     * @param ids notifications that should be removed
     * @param unreadCount the total amount of unread notifications
     * @param changed list of notifications which was added or changed to the given ID set
     * @param count the total amount of notifications
     * @param lastKnownCreated the oldest reported creation time
     */
    public GetNotificationResponseData( List<GUID> ids, long unreadCount, List<Notification> changed, int count, long lastKnownCreated )
    {
        // The lists are stored by reference, not copied, so later changes by the caller show in
        // this response.
        this.unreadCount = unreadCount;
        this.changed = changed;
        this.ids = ids;
        this.count = count;
        // There is no getter for lastKnownCreated, so it is set only through this constructor.
        this.lastKnownCreated = lastKnownCreated;
    }

    /**
     * @return Gets the IDs of notifications that should not be rendered in the UI
     */
    public List<GUID> getIds()
    {
        // This may be null when the instance came from the private constructor and the payload had
        // no ids.
        return ids;
    }

    /**
     * @return Gets the total amount of unread notifications.
     */
    public long getUnreadCount()
    {
        return unreadCount;
    }

    /**
     * @return Gets the total amount of notifications.
     */
    public int getCount()
    {
        return count;
    }

    /**
     * @return Gets a possibly empty list of changed or added notifications that are not part of the {@link #getIds()}
     *         set.
     */
    public List<Notification> getChanged()
    {
        return changed;
    }

}
