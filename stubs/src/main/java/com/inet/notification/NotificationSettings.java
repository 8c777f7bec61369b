// Stand-in for the host program (i-net server API): a user's notification settings, kept as JSON in a user field.
package com.inet.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per group the active state of each dispatcher, the grouping switch and the web push subscriptions.
 */
public class NotificationSettings
{
    private HashMap<String, Map<String, Boolean>> activeStates;

    private boolean                               grouping;

    private ArrayList<WebPushSubscription>        subscriptions;

    /**
     * @param activeStates per group extension name the state of each dispatcher, may be null
     * @param grouping whether notifications are grouped
     */
    public NotificationSettings( Map<String, Map<String, Boolean>> activeStates, boolean grouping )
    {
        this.activeStates = activeStates == null ? new HashMap<>() : new HashMap<>( activeStates );
        this.grouping = grouping;
    }

    /**
     * @return the mutable states: group extension name -> dispatcher extension name -> active
     */
    public Map<String, Map<String, Boolean>> getActiveStatesMap()
    {
        if( activeStates == null )
        {
            activeStates = new HashMap<>();
        }
        return activeStates;
    }

    public boolean isGrouping()
    {
        return grouping;
    }

    public void setGrouping( boolean grouping )
    {
        this.grouping = grouping;
    }

    /**
     * @return the mutable list of web push subscriptions
     */
    public List<WebPushSubscription> getSubscriptions()
    {
        if( subscriptions == null )
        {
            subscriptions = new ArrayList<>();
        }
        return subscriptions;
    }
}
