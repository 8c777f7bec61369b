// Stand-in for the host program (i-net server API): a notification for a user, stored as JSON by the dispatchers.
package com.inet.notification;

import com.inet.id.GUID;

/**
 * A notification: title, message, optional link, group, and its state (unread, critical, permanent).
 */
public class Notification
{
    private GUID    id;

    private String  title;

    private String  message;

    private String  targetUrl;

    private String  groupingKey;

    private long    created;

    private boolean unread;

    private boolean critical;

    private boolean permanent;

    private boolean fromGenerator;

    /**
     * For JSON.
     */
    public Notification()
    {
    }

    /**
     * A new unread notification with a new id, created now.
     * @param title the title
     * @param message the message
     */
    public Notification( String title, String message )
    {
        this.id = GUID.generateNew();
        this.created = System.currentTimeMillis();
        this.unread = true;
        this.title = title;
        this.message = message;
    }

    public GUID getId()
    {
        return id;
    }

    public void setId( GUID id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public String getTargetUrl()
    {
        return targetUrl;
    }

    public void setTargetUrl( String targetUrl )
    {
        this.targetUrl = targetUrl;
    }

    public String getGroupingKey()
    {
        return groupingKey;
    }

    public void setGroupingKey( String groupingKey )
    {
        this.groupingKey = groupingKey;
    }

    /**
     * @return the creation time in milliseconds since the epoch
     */
    public long getCreated()
    {
        return created;
    }

    public boolean isUnread()
    {
        return unread;
    }

    public void setUnread( boolean unread )
    {
        this.unread = unread;
    }

    public boolean isCritical()
    {
        return critical;
    }

    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    public boolean isPermanent()
    {
        return permanent;
    }

    public void setPermanent( boolean permanent )
    {
        this.permanent = permanent;
    }

    /**
     * @return true if a NotificationGenerator created it
     */
    public boolean isFromGenerator()
    {
        return fromGenerator;
    }

    public void setFromGenerator( boolean fromGenerator )
    {
        this.fromGenerator = fromGenerator;
    }
}
