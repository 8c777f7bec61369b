package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * @see DeleteAllNotificationsRequestData
 */
@JsonData
public class DeleteNotificationRequestData
{
    /**
     * Stays null until set, so readers must handle a request that names no notification.
     */
    private GUID notificationToDelete;

    /**
     * Gets the ID of the notification which should be deleted.
     */
    public GUID getNotificationToDelete()
    {
        return notificationToDelete;
    }

    /**
     * @see #getNotificationToDelete()
     */
    public void setNotificationToDelete( GUID notificationToDelete )
    {
        this.notificationToDelete = notificationToDelete;
    }

}
