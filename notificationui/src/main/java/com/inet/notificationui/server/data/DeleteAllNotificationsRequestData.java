package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

/**
 * @see DeleteNotificationRequestData
 *
 */
@JsonData
public class DeleteAllNotificationsRequestData
{

    /**
     * Being a primitive, this stays 0 when never set and can never be null.
     */
    private long lastKnownCreated;

    /**
     * Gets the creation time the last notification which was known to the client when sending this request.
     */
    public long getLastKnownCreated()
    {
        return lastKnownCreated;
    }

    /**
     * @see #getLastKnownCreated()
     */
    public void setLastKnownCreated( long lastKnownCreated )
    {
        this.lastKnownCreated = lastKnownCreated;
    }

}
