// Stand-in for the host program (i-net server API): sends notifications to the dispatchers and keeps the generators.
package com.inet.notification;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Hands notifications to the dispatchers a user has switched on, and keeps the registered generators.
 */
public class NotificationManager
{
    private static final NotificationManager       INSTANCE   = new NotificationManager();

    private final Map<GUID, NotificationGenerator> generators = new LinkedHashMap<>();

    private final NotificationGeneratorCache       cache      = new NotificationGeneratorCache();

    private NotificationManager()
    {
    }

    /**
     * @return the manager
     */
    public static NotificationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Hands the notification to each registered dispatcher that is active for the user and the notification's group.
     * @param userId the receiver
     * @param notification the notification
     */
    public void sendNotification( GUID userId, Notification notification )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( userId );
        if( account == null )
        {
            return;
        }
        String groupingKey = notification.getGroupingKey();
        NotificationSettings settings = readSettings( account );
        Map<String, Boolean> states = settings == null ? null : settings.getActiveStatesMap().get( groupingKey );
        for( NotificationDispatcher dispatcher : ServerPluginManager.getInstance().get( NotificationDispatcher.class ) )
        {
            if( isActive( dispatcher, states, groupingKey ) )
            {
                dispatcher.dispatchNotification( userId, notification );
            }
        }
    }

    /**
     * @param account a user
     * @return the user's saved settings, null if none or invalid
     */
    private static NotificationSettings readSettings( UserAccount account )
    {
        String text = account.getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS );
        if( text == null || text.isEmpty() )
        {
            return null;
        }
        try
        {
            return new Json().fromJson( text, NotificationSettings.class );
        }
        catch( JsonException e )
        {
            return null;
        }
    }

    /**
     * The saved state; else web dispatchers follow the group's default (no group: on), others are off.
     * @param dispatcher the dispatcher
     * @param states the user's saved states of the group, may be null
     * @param groupingKey the group's extension name
     * @return true if the dispatcher is active
     */
    private static boolean isActive( NotificationDispatcher dispatcher, Map<String, Boolean> states, String groupingKey )
    {
        Boolean state = states == null ? null : states.get( dispatcher.getExtensionName() );
        if( state != null )
        {
            return state;
        }
        if( !dispatcher.isForWebNotifications() )
        {
            return false;
        }
        NotificationGroup group;
        try
        {
            group = ServerPluginManager.getInstance().getSingleInstanceByName( NotificationGroup.class, groupingKey, false );
        }
        catch( IllegalStateException e )
        {
            group = null;
        }
        return group == null || group.isDefaultActiveForWebnotifications();
    }

    /**
     * @return the evaluation cache of the generators
     */
    public NotificationGeneratorCache getNotificationGeneratorCache()
    {
        return cache;
    }

    /**
     * Registers a generator by its id.
     * @param generator the generator
     */
    public synchronized void registerGenerator( NotificationGenerator generator )
    {
        generators.put( generator.getId(), generator );
    }

    /**
     * @param generatorId the id of a registered generator
     */
    public synchronized void unregisterGenerator( GUID generatorId )
    {
        generators.remove( generatorId );
    }

    /**
     * @param generatorId a generator id
     * @return the registered generator, null if none
     */
    public synchronized NotificationGenerator getGenerator( GUID generatorId )
    {
        return generators.get( generatorId );
    }

    /**
     * @return a copy of the ids of the registered generators
     */
    public synchronized Set<GUID> getActiveGeneratorIds()
    {
        return new LinkedHashSet<>( generators.keySet() );
    }

    /**
     * host-side: drops the generators and the cache.
     */
    public synchronized void clear()
    {
        generators.clear();
        cache.clear();
    }
}
