package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashMap;

/**
 * A client request that lists the notifications the client already holds, with their creation
 * times.
 */
@JsonData
public class GetNotificationsRequestData
{

    /** a map containing all known notification ids and their creation date for that client */
    private HashMap<GUID, Long> createdMap;

    /** the desired target list size */
    private int targetSize;

    /**
     * There is no setter, so this stays false unless the JSON mapping fills the field directly.
     */
    private boolean silentRequest = false;

    /**
     * @return the map containing all known notification ids and their creation date for that client
     */
    public HashMap<GUID, Long> getCreatedMap()
    {
        // This returns the map itself, not a copy, and it is null until set.
        return createdMap;
    }

    /**
     * @see #getCreatedMap()
     */
    public void setCreatedMap( HashMap<GUID, Long> createdMap )
    {
        this.createdMap = createdMap;
    }

    /**
     * @return the desired target list size
     */
    public int getTargetSize()
    {
        return targetSize;
    }

    /**
     * @see #getTargetSize()
     */
    public void setTargetSize( int targetSize )
    {
        // Any int is stored unchecked, including zero or negative values.
        this.targetSize = targetSize;
    }

    /**
     * @return if {@code true} the server will only increment the unread notification count but not send the notification
     *         details to the client. The client stays unaware of that request, but the server will perform the normal
     *         follow up requests (e.g. sending push notifications, notification logs)
     */
    public boolean isSilentRequest()
    {
        return silentRequest;
    }

}
