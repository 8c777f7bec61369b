/*
 * Tests the plug-in end to end through PluginHost: a notification sent to a user comes back from
 * the notification_getnotifications service method, but only while that user is logged in. Each
 * test starts the host with empty start properties.
 */
package com.inet.notificationui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.http.ClientMessageException;
import com.inet.notification.Notification;
import com.inet.notificationui.server.data.GetNotificationResponseData;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The plug-in loads as the server loads it and hands notifications to the logged-in user.
 */
public class NotificationServerPluginTest
{
    @Test
    public void loadedPluginDeliversNotificationToUser() throws Exception
    {
        PluginHost.start( new Properties() );
        Notification sent = PluginHost.send( "alice", "Welcome", "notification.userdefined" );

        PluginHost.login( "alice" );
        // The request data is an empty createdMap and a targetSize of 10; the test expects the one
        // sent notification among both the ids and the changed list.
        GetNotificationResponseData answer = PluginHost.call( "notification_getnotifications", "{\"createdMap\":{},\"targetSize\":10}" );

        assertEquals( List.of( sent.getId() ), answer.getIds() );
        assertEquals( "Welcome", answer.getChanged().get( 0 ).getTitle() );
    }

    @Test
    public void notLoggedInIsRefused() throws Exception
    {
        PluginHost.start( new Properties() );
        PluginHost.send( "alice", "Welcome", "notification.userdefined" );

        // No login follows start, which logs out any user, so the call is expected to fail with
        // ClientMessageException.
        assertThrows( ClientMessageException.class, () -> PluginHost.call( "notification_getnotifications", "{\"createdMap\":{},\"targetSize\":10}" ) );
    }
}
