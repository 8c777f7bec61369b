package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetUnreadNotificationCountRequestData
{

    /**
     * Being a primitive, this reads 0 when never set. DeleteAllNotificationsRequestData carries
     * the same field.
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
     * Sets the creation time of the last notification known to the client.
     *
     * @param lastKnownCreated the lastKnownCreated
     */
    public void setLastKnownCreated( long lastKnownCreated )
    {
        this.lastKnownCreated = lastKnownCreated;
    }

}
