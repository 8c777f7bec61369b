package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * @see GetNotificationsRequestData
 */
@JsonData
public class MarkAsReadRequestData
{

    /**
     * Set from the client's JSON request. Nothing here checks it, so it stays null if the request
     * omits it.
     */
    private GUID notificationToMarkAsRead;

    /**
     * Gets the ID of the notification which should be marked as read on the server.
     */
    public GUID getNotificationToMarkAsRead()
    {
        return notificationToMarkAsRead;
    }

    /**
     * @see #getNotificationToMarkAsRead()
     */
    public void setNotificationToMarkAsRead( GUID notificationToMarkAsRead )
    {
        this.notificationToMarkAsRead = notificationToMarkAsRead;
    }

}
