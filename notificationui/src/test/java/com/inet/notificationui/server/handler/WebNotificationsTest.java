package com.inet.notificationui.server.handler;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.cache.shutdown.ShutdownManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notificationui.PluginHost;
import com.inet.notificationui.server.data.GetNotificationResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The web notifications of a user: delivery, list, unread count, mark as read and delete, through the service methods.
 */
public class WebNotificationsTest
{
    private static final String USERDEFINED = "notification.userdefined";

    private static final String TASKS       = "taskplanner.notification.action";

    @Test
    public void webDispatcherStoresWhatTheSettingsAllow() throws Exception
    {
        PluginHost.start( new Properties() );
        PluginHost.login( "alice" );
        // Web is turned off for the task group for Alice only. Bob keeps the default.
        PluginHost.call( "notification_savesettings", "{\"settings\":{\"activeStates\":{\"" + TASKS + "\":{\"notificationdispatcher.web\":false}},\"grouping\":true}}" );
        // Sent after the save, so delivery follows the new settings.
        Notification shown = PluginHost.send( "alice", "Shown", USERDEFINED );
        PluginHost.send( "alice", "Muted", TASKS );
        Notification byDefault = PluginHost.send( "bob", "Default", TASKS );

        assertEquals( List.of( shown.getId() ), list( true ).getIds() );
        PluginHost.login( "bob" );
        assertEquals( List.of( byDefault.getId() ), list( true ).getIds() );
    }

    @Test
    public void moreThanHundredInOneGroupDropTheOldestNormalOnes() throws Exception
    {
        PluginHost.start( new Properties() );
        Notification critical = send( "Critical", true, false );
        List<GUID> normal = new ArrayList<>();
        // The critical one plus 100 normal ones make 101 in one group, which is over the limit.
        // The oldest normal one is dropped and the critical one stays.
        for( int i = 0; i < 100; i++ )
        {
            normal.add( PluginHost.send( "alice", "Normal " + i, USERDEFINED ).getId() );
        }
        PluginHost.send( "alice", "Other group", TASKS );
        PluginHost.login( "alice" );

        List<GUID> ids = list( true ).getIds();
        // 99 normal ones, the critical one and the one of the other group make 101.
        assertEquals( 101, ids.size() );
        assertTrue( ids.contains( critical.getId() ) && ids.containsAll( normal.subList( 1, 100 ) ) );
        // other plug-ins may send notifications without a group
        assertDoesNotThrow( () -> PluginHost.send( "alice", "No group", null ) );
    }

    @Test
    public void listPutsPermanentFirstThenNewestAndSendsOnlyWhatTheClientLacks() throws Exception
    {
        PluginHost.start( new Properties() );
        Notification permanent = send( "Permanent", false, true );
        send( "A", false, false );
        Notification b = send( "B", false, false );
        Notification c = send( "C", false, false );
        PluginHost.login( "alice" );

        // The client knows C with its exact creation time and B with an older one. So B counts as
        // changed, C does not, and the permanent one is new.
        String known = "{\"" + c.getId() + "\":" + c.getCreated() + ",\"" + b.getId() + "\":" + ( b.getCreated() - 1 ) + "}";
        GetNotificationResponseData answer = PluginHost.call( "notification_getnotifications", "{\"createdMap\":" + known + ",\"targetSize\":3,\"silentRequest\":true}" );
        // Permanent first, then newest first. A is cut by targetSize 3.
        assertEquals( List.of( permanent.getId(), c.getId(), b.getId() ), answer.getIds() );
        assertEquals( List.of( permanent.getId(), b.getId() ), answer.getChanged().stream().map( Notification::getId ).toList() );
        // The counts cover all four notifications despite the size limit.
        assertEquals( 4, answer.getCount() );
        assertEquals( 4, answer.getUnreadCount() );

        // A silent request changes no read state. The non-silent one marks all as read, and the
        // next silent call shows 0.
        assertEquals( 4, list( false ).getUnreadCount() );
        assertEquals( 0, list( true ).getUnreadCount() );

        // created after the request began (e.g. by another server): stays unread
        String later = "{\"id\":\"later\",\"unread\":true,\"created\":" + ( System.currentTimeMillis() + 60000 ) + "}";
        // Created a minute ahead of now.
        NotificationManager.getInstance().sendNotification( GUID.valueOf( "alice" ), new Json().fromJson( later, Notification.class ) );
        list( false );
        assertEquals( 1, list( true ).getUnreadCount() );

        ShutdownManager.setShutDownInProgress( true );
        try
        {
            // During shutdown the list answer is null.
            assertNull( list( true ) );
        }
        finally
        {
            ShutdownManager.setShutDownInProgress( false );
        }
    }

    @Test
    public void unreadCountTellsTotalUnreadCriticalAndNewest() throws Exception
    {
        PluginHost.start( new Properties() );
        // With no logged-in user the unread count answers null instead of throwing.
        assertNull( PluginHost.call( "notification_getunreadcount", "{}" ) );
        send( "Normal", false, false );
        Notification critical = send( "Critical", true, false );
        PluginHost.login( "alice" );

        // lastKnownCreated is the creation time of the newest notification.
        String expected = "{\"count\":2,\"unreadCount\":%d,\"unreadCritical\":%b,\"lastKnownCreated\":" + critical.getCreated() + "}";
        assertEquals( String.format( expected, 2, true ), new Json().toJson( PluginHost.call( "notification_getunreadcount", "{}" ) ) );
        PluginHost.call( "notification_markasread", "{\"notificationToMarkAsRead\":\"" + critical.getId() + "\"}" );
        assertEquals( String.format( expected, 1, false ), new Json().toJson( PluginHost.call( "notification_getunreadcount", "{}" ) ) );
    }

    @Test
    public void deleteAllKeepsPermanentAndNewerOnesAndUnknownIdsChangeNothing() throws Exception
    {
        PluginHost.start( new Properties() );
        Notification permanent = send( "Permanent", false, true );
        Notification old = send( "Old", false, false );
        Notification known = send( "Known", false, false );
        Notification newer = send( "Newer", false, false );
        for( String method : List.of( "notification_markasread", "notification_deletenotification", "notification_deleteallnotifications" ) )
        {
            // Without a logged-in user, each of these methods is refused.
            assertThrows( ClientMessageException.class, () -> PluginHost.call( method, "{}" ), method );
        }
        PluginHost.login( "alice" );

        // Unknown ids are ignored and change nothing.
        PluginHost.call( "notification_markasread", "{\"notificationToMarkAsRead\":\"unknown\"}" );
        PluginHost.call( "notification_deletenotification", "{\"notificationToDelete\":\"unknown\"}" );
        assertEquals( 4, list( true ).getUnreadCount() );
        PluginHost.call( "notification_deletenotification", "{\"notificationToDelete\":\"" + old.getId() + "\"}" );
        assertEquals( List.of( permanent.getId(), newer.getId(), known.getId() ), list( true ).getIds() );
        // Deletes the non-permanent ones created up to "Known", including it. "Newer" stays.
        PluginHost.call( "notification_deleteallnotifications", "{\"lastKnownCreated\":" + known.getCreated() + "}" );
        assertEquals( List.of( permanent.getId(), newer.getId() ), list( true ).getIds() );
    }

    /** Sends a notification of the user-defined group to Alice, a little later than the one before. */
    private static Notification send( String title, boolean critical, boolean permanent ) throws InterruptedException
    {
        // The 2 ms pause keeps creation times apart, so the newest-first order is fixed.
        Thread.sleep( 2 );
        Notification notification = new Notification( title, title );
        notification.setGroupingKey( USERDEFINED );
        notification.setCritical( critical );
        notification.setPermanent( permanent );
        NotificationManager.getInstance().sendNotification( GUID.valueOf( "alice" ), notification );
        return notification;
    }

    private static GetNotificationResponseData list( boolean silent ) throws Exception
    {
        // targetSize 200 is above any count used here, so nothing is cut.
        return PluginHost.call( "notification_getnotifications", "{\"createdMap\":{},\"targetSize\":200,\"silentRequest\":" + silent + "}" );
    }
}
