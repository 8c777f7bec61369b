package com.inet.notificationui.server.dispatcher;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginListener;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.Notification;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationGenerator;
import com.inet.notification.NotificationGeneratorCache;
import com.inet.notification.NotificationGroup;
import com.inet.notification.NotificationManager;
import com.inet.notification.NotificationSettings;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.webpush.WebPushLoginListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Dispatcher which stores the notifications as user binary data.
 *
 */
@InternalApi
public class WebNotificationDispatcher implements NotificationDispatcher
{
    /**
     * The key by which notifications are stored as binary data.
     */
    private final BinaryDataKey binaryDataKey = new BinaryDataKey("notifications", false);

    /**
     * Registers the listener that removes the Web Push subscription of a session at logout.
     */
    public void init()
    {
        ServerPluginManager.getInstance().register( LoginListener.class, new WebPushLoginListener() );
    }

    @Override
    public String getExtensionName()
    {
        return "notificationdispatcher.web";
    }

    @Override
    public String getDisplayName()
    {
        return NotificationServerPlugin.MSG.getMsg("notificationdispatcher.web");
    }

    @Override
    public boolean isForWebNotifications()
    {
        return true;
    }

    /**
     * Always available, because storage is per-user binary data and no external service is needed.
     */
    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public void dispatchNotification( GUID userId, Notification notification )
    {
        // Every read-modify-write of the stored list runs under the per-user semaphore. Otherwise
        // two concurrent updates could both load the old list, and one would overwrite the other.
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( userId ))
        {
            //only one call per user id is allowed
            synchronized( semaphore )
            {
                List<Notification> notifications = loadNotifications( userId );
                //remove potential other event from this generator
                notifications.removeIf( n -> n.getId().equals( notification.getId() ) );
                notifications.add( notification );
                // Trims only the group of the new notification, before the list is stored.
                trimNotifications( notifications, notification.getGroupingKey() );
                // Stored as a UTF-8 JSON array. loadNotifications reads it back with the same
                // charset.
                UserManager.getInstance()
                        .storeBinaryData( userId, binaryDataKey, new FastByteArrayInputStream(
                                                                                               new Json().toJson( notifications ).getBytes( StandardCharsets.UTF_8 ) ) );
            }
        }
    }

    /**
     * Cleanup the notifications for a single group.
     *
     * @param notifications the notifications of the current user
     * @param groupingKey the group key of the notification so we can collect and test the correct
     *        notifications
     */
    private void trimNotifications( List<Notification> notifications, String groupingKey )
    {
        // The threshold applies to the whole list: nothing is trimmed while the user has at most
        // 100 notifications in total. Past that, the group is capped at 100.
        if( notifications.size() <= 100 )
        {
            return;
        }
        AtomicInteger normalCount = new AtomicInteger( 0 );
        AtomicInteger criticalCount = new AtomicInteger( 0 );
        AtomicInteger permanentCount = new AtomicInteger( 0 );
        // Objects.equals lets a null grouping key match other null keys. An entry that is both
        // permanent and critical counts as permanent, which matches the filters below.
        List<Notification> groupNotifications = notifications.stream().filter( n -> {
            if( Objects.equals( groupingKey, n.getGroupingKey() ) )
            {
                if( n.isPermanent() )
                {
                    permanentCount.incrementAndGet();
                }
                else if( n.isCritical() )
                {
                    criticalCount.incrementAndGet();
                }
                else
                {
                    normalCount.incrementAndGet();
                }
                return true;
            }
            return false;
        } ).collect( Collectors.toList() );
        // For example, 103 entries in the group give 3 removals. A group of 100 or fewer gives
        // zero or less, and the loop does not run.
        int toRemove = groupNotifications.size() - 100;
        while( toRemove > 0 )
        {
            Notification toDelete;
            // Each round removes the oldest entry of the largest category. Ties go to normal
            // first, then critical, so permanent entries are removed last. For example, 40 normal,
            // 62 critical and 3 permanent entries with 5 to remove drop the 5 oldest critical
            // ones.
            int maxCount = Math.max( permanentCount.get(), Math.max( criticalCount.get(), normalCount.get() ) );
            //we delete from the list with most entries
            if( normalCount.get() == maxCount )
            {
                //normal entries have the smallest priority
                toDelete = groupNotifications.stream().filter( n -> !n.isCritical() && !n.isPermanent() )
                        .min( Comparator.comparing( Notification::getCreated ) ).orElse( null );
                if( toDelete != null )
                {
                    normalCount.decrementAndGet();
                }
            }
            else if( criticalCount.get() == maxCount )
            {
                //volatile critical have a priority above normal entries
                toDelete = groupNotifications.stream().filter( n -> n.isCritical() && !n.isPermanent() )
                        .min( Comparator.comparing( Notification::getCreated ) ).orElse( null );
                if( toDelete != null )
                {
                    criticalCount.decrementAndGet();
                }
            }
            else
            {
                //permanent entries have the highest priority
                toDelete = groupNotifications.stream().filter( Notification::isPermanent )
                        .min( Comparator.comparing( Notification::getCreated ) ).orElse( null );
                if( toDelete != null )
                {
                    permanentCount.decrementAndGet();
                }
            }
            // Without a candidate nothing would change, so the loop must stop here.
            if( toDelete == null )
            {
                break;
            }
            notifications.remove( toDelete );
            groupNotifications.remove( toDelete );
            toRemove--;
        }
    }


    /**
     * Get all notifications of the current user
     *
     * @return the notifications of the currently logged-in user.
     */
    @Nonnull
    @Override
    public List<Notification> getNotificationsOfCurrentUser()
    {
        // With no logged-in user, an empty list is returned and no generators are consulted.
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        if( userId == null )
        {
            return Collections.emptyList();
        }
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( userId ))
        {
            //only one call per user id is allowed
            synchronized( semaphore )
            {
                List<Notification> notifications = loadNotifications( userId );
                // Reading also writes: stale generator notifications are deleted and new ones are
                // created and stored before the list is returned.
                synchronizeGenerators( userId, notifications );
                return notifications;
            }
        }
    }

    /**
     * Delete a notification.
     *
     * @param userId the owner of the notification
     * @param notificationId the identifier of the notification
     */
    public void deleteNotification( GUID userId, GUID notificationId )
    {
        // Wraps the single ID so it shares the locked bulk delete path.
        List<GUID> ids = new ArrayList<>();
        ids.add( notificationId );
        deleteNotifications( userId, ids );
    }

    /**
     * Delete a list of notifications.
     *
     * @param userId the owner of the notification
     * @param toBeDeleted the identifiers of the notifications
     */
    @Override
    public void deleteNotifications( GUID userId, List<GUID> toBeDeleted )
    {
        UserManager userManager = UserManager.getInstance();
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( userId ))
        {
            //only one call per user id is allowed
            synchronized( semaphore )
            {
                List<Notification> notifications = loadNotifications( userId );
                if( notifications.isEmpty() )
                {
                    //no notification to delete, nothing to do
                    return;
                }
                // Unknown IDs are ignored.
                notifications.removeIf( n -> toBeDeleted.contains( n.getId() ) );

                // An empty result deletes the binary data instead of storing an empty JSON array.
                if( notifications.isEmpty() )
                {
                    //notifications are now empty
                    userManager.deleteBinaryData( userId, binaryDataKey );
                }
                else
                {
                    //save new list
                    userManager
                            .storeBinaryData( userId, binaryDataKey, new FastByteArrayInputStream(
                                                                                                   new Json().toJson( notifications ).getBytes( StandardCharsets.UTF_8 ) ) );
                }
            }
        }
    }

    /**
     * Mark the notification as read.
     *
     * @param notificationId the identifier of the notification
     */
    public void markAsRead( GUID notificationId )
    {
        UserManager userManager = UserManager.getInstance();
        GUID userId = userManager.getCurrentUserAccountID();
        if( userId == null )
        {
            // no user no work
            return;
        }
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( userId ))
        {
            //only one call per user id is allowed
            synchronized( semaphore )
            {
                List<Notification> notifications = loadNotifications( userId );
                // Unknown IDs and notifications that are already read cause no write.
                notifications.stream().filter( n -> n.getId().equals( notificationId ) ).findFirst().ifPresent( n -> {
                    if( n.isUnread() )
                    {
                        //mark as read
                        n.setUnread( false );
                        //save new notifications
                        userManager.storeBinaryData( userId, binaryDataKey, new FastByteArrayInputStream(
                                                                                                         new Json().toJson( notifications ).getBytes(
                                                                                                                                                      StandardCharsets.UTF_8 ) ) );
                    }
                } );
            }
        }
    }

    /**
     * Marks all notifications as read that were created until the given time.
     *
     * @param until the time in milliseconds; notifications created later stay unread
     */
    public void markAllAsRead( long until )
    {
        UserManager userManager = UserManager.getInstance();
        GUID userId = userManager.getCurrentUserAccountID();
        if( userId == null )
        {
            // no user no work
            return;
        }
        try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( userId ))
        {
            //only one call per user id is allowed
            synchronized( semaphore )
            {
                List<Notification> notifications = loadNotifications( userId );
                AtomicLong unreadCount = new AtomicLong( 0 );
                notifications.stream().forEach( n -> {
                    // The bound is inclusive: a notification created exactly at until is marked
                    // too. The counter ensures a store happens only when something changed.
                    if( n.isUnread() && n.getCreated() <= until )
                    {
                        //mark as read
                        n.setUnread( false );
                        unreadCount.incrementAndGet();
                    }
                } );
                if( unreadCount.get() > 0 )
                {
                    //save new notifications
                    userManager
                            .storeBinaryData( userId, binaryDataKey, new FastByteArrayInputStream(
                                                                                                   new Json().toJson( notifications ).getBytes( StandardCharsets.UTF_8 ) ) );
                }
            }
        }
    }

    /**
     * Load all notifications of an user.
     *
     * @param userId the identifier of the user.
     * @return all notifications or an empty list, if no notifications were found.
     */
    @Nonnull
    private List<Notification> loadNotifications( GUID userId )
    {
        UserManager userManager = UserManager.getInstance();
        // null means the user has no stored notifications.
        InputStream binaryData = userManager.getBinaryData( userId, binaryDataKey );
        if( binaryData != null )
        {
            try( InputStreamReader reader = new InputStreamReader( binaryData, StandardCharsets.UTF_8 ) )
            {
                //noinspection unchecked
                return new Json().fromJson( reader,
                                            new JsonParameterizedType( ArrayList.class, new Type[]{ Notification.class } ),
                                            new HashMap<>() );
            }
            catch( Throwable e )
            {
                // Unreadable data is logged and treated as empty, so the next store overwrites it.
                LogManager.getApplicationLogger().warn( e );
            }
        }
        // Returns a mutable list, because callers add and remove entries.
        return new ArrayList<>();
    }

    /**
     * For known notifications we need to evaluate if it is still active and needs to be deleted.
     * Beside this the method evaluates for all types of generators, if it is necessary to create a
     * new notification for the user.
     *
     * @param userId The identifier of the user for which the notifications are desired.
     * @param notifications the current notifications of the user.
     */
    private void synchronizeGenerators( GUID userId, List<Notification> notifications )
    {
        NotificationManager notificationManager = NotificationManager.getInstance();
        NotificationGeneratorCache generatorCache = notificationManager.getNotificationGeneratorCache();
        Set<GUID> activeGeneratorIds = notificationManager.getActiveGeneratorIds();
        //test if we have an outdated event in the list
        notifications.stream().filter( Notification::isFromGenerator ).map( Notification::getId ).collect( Collectors.toSet() ).forEach( id -> {
            // A notification is dropped only when its generator is inactive and the web cache has
            // not marked this user as evaluated for that ID.
            if( !activeGeneratorIds.contains( id ) && !generatorCache.isUserEvaluatedForGeneratorId( id, userId,
                                                                                                     NotificationGeneratorCache.DispatcherType.web ) )
            {
                //generator is no longer active, but the user still has an event => so request the delete.
                //we do not need to set the cache, because the generator no longer exist
                deleteNotification( userId, id );
                // Keeps the returned list in step with the storage.
                notifications.removeIf( n -> n.getId().equals( id ) );
            }
        } );
        //ask all active generators if they have a notification for the user.
        activeGeneratorIds.stream().forEach( id -> {
            NotificationGenerator generator = notificationManager.getGenerator( id );
            if( generator == null )
            {
                //no generator for this identifier
                return;
            }
            Set<GUID> forUser = new HashSet<>();
            // Each generator is asked at most once per user for the web dispatcher.
            if( generatorCache.isEvaluated( generator, userId, NotificationGeneratorCache.DispatcherType.web ) )
            {
                return;
            }
            // Marks the user as evaluated at the end whether or not a notification results. The
            // return for a disabled group skips that marking, so such a generator is asked again
            // on the next read.
            forUser.add( userId );
            if( generator.isForCurrentUser() )
            {
                Notification notification = generator.createNotification();
                notification.setFromGenerator( true );
                // The generator ID becomes the notification ID. That lets later events replace
                // this one and lets the stale check above find it.
                notification.setId( id );
                notification.setGroupingKey( generator.getGroupingKey() );
                String groupingKey = notification.getGroupingKey();
                if( !StringFunctions.isEmpty( groupingKey ) )
                {
                    //we have an group grouping key, so check if this groups is active for this user.
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
                    String notificationSettings = userAccount.getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS );
                    // These defaults apply when the user has no settings or the stored settings
                    // fail to parse.
                    NotificationSettings settings = new NotificationSettings( null, true );
                    if( !StringFunctions.isEmpty( notificationSettings ) )
                    {
                        try
                        {
                            settings = new Json().fromJson( notificationSettings, NotificationSettings.class );
                        }
                        catch( JsonException e )
                        {
                            //reset the settings
                        }
                    }
                    Map<String, Map<String, Boolean>> activeStatesMap = settings.getActiveStatesMap();
                    if( activeStatesMap == null )
                    {
                        activeStatesMap = new HashMap<>();
                    }
                    Map<String, Boolean> extensionActiveState = activeStatesMap.get( groupingKey );
                    if( extensionActiveState == null )
                    {
                        extensionActiveState = new HashMap<>();
                    }
                    // The active flag is stored per group and keyed by this dispatcher's extension
                    // name.
                    Boolean active = extensionActiveState.get( getExtensionName() );
                    if( active == null )
                    {
                        //not set, take default
                        NotificationGroup notificationGroup = null;
                        try
                        {
                            notificationGroup = ServerPluginManager.getInstance().getSingleInstanceByName( NotificationGroup.class, groupingKey,
                                                                                                           false );
                        }
                        catch( IllegalStateException ex )
                        {
                            //group is missing, take default = true
                        }
                        // An unset flag takes the group's web default, and an unknown group counts
                        // as active.
                        if( notificationGroup != null )
                        {
                            active = notificationGroup.isDefaultActiveForWebnotifications();
                        }
                        else
                        {
                            //no group found so always default
                            active = Boolean.TRUE;
                        }
                    }
                    if( !active )
                    {
                        //group is disabled, so no more work
                        return;
                    }
                }
                //remove potential other event from this generator
                notifications.removeIf( n -> n.getId().equals( id ) );
                notifications.add( notification );
                dispatchNotification( userId, notification );
            }
            if( !forUser.isEmpty() )
            {
                //set generator to evaluated for all
                generatorCache.setGeneratorEvaluated( id, forUser, NotificationGeneratorCache.DispatcherType.web );
            }
        } );
    }
}
