package com.inet.notificationui;

import com.inet.example.ExampleHost;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Properties;

/**
 * Loads the plug-in through the example host as the server does and uses it as the server's parts and users do.
 */
public class PluginHost
{
    /**
     * Starts an empty host with the example users and groups and loads the plug-in.
     * @param startProperties the start properties of the server
     * @return the plug-in manager
     * @throws Exception if the plug-in can not be loaded
     */
    public static ServerPluginManager start( Properties startProperties ) throws Exception
    {
        ServerPluginManager spm = ExampleHost.start( startProperties, ExampleHost.class.getResourceAsStream( "users.json" ) );
        // Logs out after the start, so every test begins without a current user and must call
        // login itself before acting as one.
        login( null );
        return spm;
    }

    /**
     * @param userId the id of the user of the running request, null for none
     */
    public static void login( String userId )
    {
        UserManager.getInstance().setCurrentUserAccountID( GUID.valueOf( userId ) );
    }

    /**
     * Calls a registered service method as the remote GUI does.
     * @param method the method name
     * @param json the request data
     * @return the answer
     * @throws IOException if the method fails
     */
    @SuppressWarnings( "unchecked" )
    public static <T> T call( String method, String json ) throws IOException
    {
        // The cast is unchecked: T must match the real answer type of the method, or the caller's
        // assignment throws a ClassCastException.
        return (T)ExampleHost.callServiceMethod( method, json, null, null );
    }

    /**
     * Sends a notification as other plug-ins do.
     * @param userId the receiver
     * @param title the title
     * @param groupingKey the group
     * @return the notification
     */
    public static Notification send( String userId, String title, String groupingKey )
    {
        // The message is derived from the title, so "Backup done" gives "Message of Backup done",
        // which the e-mail test expects as mail body.
        Notification notification = new Notification( title, "Message of " + title );
        notification.setGroupingKey( groupingKey );
        NotificationManager.getInstance().sendNotification( GUID.valueOf( userId ), notification );
        return notification;
    }
}
