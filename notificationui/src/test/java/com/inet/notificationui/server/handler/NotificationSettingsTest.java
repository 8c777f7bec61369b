/*
 * Tests the notification_getsettings and notification_savesettings service methods through
 * PluginHost. The first test registers an extra group with web notifications off by default. It
 * then checks the default states, the group order, the grouping flag and each user's availability
 * of the web and e-mail dispatchers. The second test saves partial states twice, then checks that
 * they merge and that notifications of a group turned off for the web leave the list.
 */
package com.inet.notificationui.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGroup;
import com.inet.notificationui.PluginHost;
import com.inet.notificationui.server.data.GetNotificationResponseData;
import com.inet.notificationui.server.taskplanner.TaskPlannerActionGroup;
import com.inet.plugin.ServerPluginManager;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The notification settings of a user through notification_getsettings and notification_savesettings.
 */
public class NotificationSettingsTest
{
    private static final String USERDEFINED = "notification.userdefined";

    private static final String TASKS       = "taskplanner.notification.action";

    @Test
    public void settingsShowEveryGroupWithTheStateOfEveryDispatcher() throws Exception
    {
        PluginHost.start( new Properties() );
        // An SMTP host is set so that the e-mail dispatcher can be available at all.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPHOST, "127.0.0.1" );
        // a group of another plug-in whose web notifications are off by default
        ServerPluginManager.getInstance().register( NotificationGroup.class, new TaskPlannerActionGroup()
        {
            // Its own extension name makes it a third group next to the user-defined and task
            // planner groups.
            @Override
            public String getExtensionName()
            {
                return "quiet";
            }

            @Override
            public boolean isDefaultActiveForWebnotifications()
            {
                return false;
            }
        } );
        // start logs out any user, so reading settings before a login fails.
        assertThrows( ClientMessageException.class, () -> PluginHost.call( "notification_getsettings", "" ) );
        PluginHost.login( "alice" );

        JsonObject settings = settings();
        String off = "{\"notificationdispatcher.web\":false,\"notificationdispatcher.email\":false}";
        String web = "{\"notificationdispatcher.web\":true,\"notificationdispatcher.email\":false}";
        // Every group gets a state for both dispatchers; e-mail is off by default, and the web
        // state follows the group's default.
        assertEquals( JsonParser.parseString( "{\"" + USERDEFINED + "\":" + web + ",\"" + TASKS + "\":" + web + ",\"quiet\":" + off + "}" ), settings.get( "activeStates" ) );
        // Groups are expected in the order user-defined, task planner, then the registered one.
        assertEquals( List.of( USERDEFINED, TASKS, "quiet" ), settings.getAsJsonArray( "groups" ).asList().stream().map( g -> g.getAsJsonObject().get( "id" ).getAsString() ).toList() );
        assertTrue( settings.get( "grouping" ).getAsBoolean() );
        // Availability is listed as web first, then e-mail.
        assertEquals( "[true, true]", availability() );
        PluginHost.login( "dave" );
        // For this user the test expects e-mail to be unavailable while web stays available.
        assertEquals( "[true, false]", availability() );
    }

    @Test
    public void saveMergesStatesAndDropsNotificationsOfGroupsTurnedOffForWeb() throws Exception
    {
        PluginHost.start( new Properties() );
        Notification task = PluginHost.send( "alice", "Task", TASKS );
        PluginHost.send( "alice", "Template", USERDEFINED );
        PluginHost.login( "alice" );

        // Each save sends only one group with one dispatcher. The other states keep their earlier
        // or default values, as the expected states below show.
        save( "{\"" + TASKS + "\":{\"notificationdispatcher.email\":true}}" );
        save( "{\"" + USERDEFINED + "\":{\"notificationdispatcher.web\":false}}" );

        JsonObject settings = settings();
        String expected = "{\"" + USERDEFINED + "\":{\"notificationdispatcher.web\":false,\"notificationdispatcher.email\":false},\"" + TASKS
                          + "\":{\"notificationdispatcher.web\":true,\"notificationdispatcher.email\":true}}";
        assertEquals( JsonParser.parseString( expected ), settings.get( "activeStates" ) );
        // The save helper always sends grouping as false, so the flag is now off.
        assertFalse( settings.get( "grouping" ).getAsBoolean() );
        GetNotificationResponseData list = PluginHost.call( "notification_getnotifications", "{\"createdMap\":{},\"targetSize\":10}" );
        // Only the task notification remains, because web was turned off for the user-defined
        // group.
        assertEquals( List.of( task.getId() ), list.getIds() );
    }

    private static JsonObject settings() throws Exception
    {
        return JsonParser.parseString( new Json().toJson( PluginHost.call( "notification_getsettings", "" ) ) ).getAsJsonObject().getAsJsonObject( "settings" );
    }

    /**
     * @return whether the web and the e-mail dispatcher are available to the current user
     */
    private static String availability() throws Exception
    {
        // The flags are collected into a list and printed through its toString, giving texts such
        // as [true, false].
        return settings().getAsJsonArray( "dispatcher" ).asList().stream().map( d -> d.getAsJsonObject().get( "isAvailable" ).getAsBoolean() ).toList().toString();
    }

    private static void save( String activeStates ) throws Exception
    {
        PluginHost.call( "notification_savesettings", "{\"settings\":{\"activeStates\":" + activeStates + ",\"grouping\":false}}" );
    }
}
