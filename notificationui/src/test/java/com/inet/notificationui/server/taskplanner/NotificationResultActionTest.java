/*
 * Exercises the task planner action factory registered as "result.notification": the fields it
 * offers, the validation in create, the summary text and the notifications that execute delivers.
 * The factory's answers depend on the current user (admin, alice or nobody), so each test logs in
 * before it asks. received switches the login to each reader in turn, so a test that creates
 * another action after reading must log in again. run builds the action, executes it on the given
 * job results and checks that progress ends at 100.
 */
package com.inet.notificationui.server.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.lib.json.Json;
import com.inet.notification.Notification;
import com.inet.notification.NotificationDispatcher;
import com.inet.notificationui.PluginHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.TextResult;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The task planner action "result.notification" as the task planner uses it, run as the logged-in user.
 */
public class NotificationResultActionTest
{
    private static final String TITLE = "notificationTitle", MESSAGE = "notificationMessage", RECEIVER = "notificationReceiver";

    private ResultActionFactory<?> factory;

    @BeforeEach
    public void start() throws Exception
    {
        PluginHost.start( new Properties() );
        factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, "result.notification", true );
    }

    @Test
    public void fieldsFollowThePermission()
    {
        PluginHost.login( "admin" );
        String info = new Json().toJson( factory.getInformation( null ) );
        for( String key : List.of( TITLE, MESSAGE, "notificationTargetURL", "notificationCritical" ) )
        {
            assertTrue( info.contains( "\"key\":\"" + key + "\"" ), key );
        }
        // The receiver selection is the fifth field, at index 4, after title, message, target URL
        // and critical.
        JsonObject receiver = JsonParser.parseString( info ).getAsJsonObject().getAsJsonArray( "fields" ).get( 4 ).getAsJsonObject();
        assertEquals( "USERANDGROUPSELECT", receiver.get( "type" ).getAsString() );
        // For admin the selection starts with only that user. Both sides are parsed, so key order
        // and spacing don't matter.
        assertEquals( JsonParser.parseString( "{\"user\":[\"admin\"],\"group\":[]}" ), JsonParser.parseString( receiver.get( "value" ).getAsString() ) );

        PluginHost.login( "alice" );
        // For alice the receiver is a fixed field that shows her own display name instead of a
        // selection; with nobody logged in it says the receiver is unknown.
        assertTrue( new Json().toJson( factory.getInformation( null ) ).contains( "\"key\":\"notificationReceiverRestricted\",\"label\":\"Receiver\",\"value\":\"Alice\"" ) );
        PluginHost.login( null );
        assertTrue( new Json().toJson( factory.getInformation( null ) ).contains( "\"value\":\"The receiver is unknown.\"" ) );
    }

    @Test
    public void validationNamesEachMissingValue() throws Exception
    {
        PluginHost.login( "admin" );
        // A title of one blank counts as empty. All three errors come back together, in field
        // order, rather than stopping at the first.
        ValidationException e = assertThrowsValidation( Map.of( TITLE, " ", MESSAGE, "", RECEIVER, "{\"user\":[],\"group\":[]}" ) );
        assertEquals( List.of( "The title must not be empty.", "The message must not be empty.", "No receiver is selected." ), e.getErrors() );
        // Leaving the receiver key out gives the same error as an empty selection.
        assertEquals( List.of( "No receiver is selected." ), assertThrowsValidation( Map.of( TITLE, "T", MESSAGE, "M" ) ).getErrors() );
        // A selection with only a "group" list is enough, and create returns without throwing.
        factory.create( new ResultActionDefinition( "result.notification", Map.of( TITLE, "T", MESSAGE, "M", RECEIVER, "{\"group\":[\"staff\"]}" ) ), null );

        PluginHost.login( "alice" );
        // Alice may leave out the receiver; as the last test shows, her actions reach only
        // herself.
        factory.create( new ResultActionDefinition( "result.notification", Map.of( TITLE, "T", MESSAGE, "M" ) ), null );
    }

    @Test
    public void summaryNamesTheReceivers()
    {
        PluginHost.login( "admin" );
        String summary = summary( Map.of( TITLE, "Report", MESSAGE, "Done", "notificationTargetURL", "/r", "notificationCritical", "true",
                                          RECEIVER, "{\"user\":[\"carol\",\"ghost\"],\"group\":[\"staff\",\"former\"]}" ) );
        // Ghost and former drop out of the receiver text, groups are named before users, and
        // "true" for critical shows as "Yes".
        assertTrue( summary.contains( "{\"label\":\"Title\",\"value\":\"Report\"},{\"label\":\"Message\",\"value\":\"Done\"},{\"label\":\"Target URL\",\"value\":\"/r\"},"
            + "{\"label\":\"Critical\",\"value\":\"Yes\"},{\"label\":\"Receiver\",\"value\":\"group Staff and user Carol\"}" ), summary );
        // With two users, one is named and the rest is only counted, giving "and one other user".
        assertTrue( summary( Map.of( TITLE, "T", MESSAGE, "M", RECEIVER, "{\"user\":[\"bob\",\"carol\"]}" ) ).contains( "and one other user\"" ) );

        PluginHost.login( "alice" );
        summary = summary( Map.of( TITLE, "T", MESSAGE, "M", RECEIVER, "{\"user\":[\"alice\",\"bob\"],\"group\":[\"staff\"]}" ) );
        // For alice the summary leaves out the target URL and critical rows entirely.
        assertFalse( summary.contains( "Target URL" ) || summary.contains( "Critical" ), summary );
        // Alice's own id is named, while receivers she may not send to are only counted: Staff as
        // one group and bob as one other user.
        assertTrue( summary.contains( "\"value\":\"user Alice; not allowed to send to one group and one other user\"" ), summary );
    }

    @Test
    public void runReachesUsersGroupsAndDescendantGroups() throws Exception
    {
        PluginHost.login( "admin" );
        // [name] is filled from the container's map and [jobresult] from its text result, in the
        // title, message and target URL alike.
        run( Map.of( TITLE, "Report [name]", MESSAGE, "[jobresult] in [name]", "notificationTargetURL", "/report/[name]", "notificationCritical", "true",
                     RECEIVER, "{\"user\":[\"dave\"],\"group\":[\"staff\",\"former\"]}" ),
             new JobResultContainer( Map.of( "name", "Sales" ), List.of( new TextResult( "42 rows" ) ) ) );

        // Dave is chosen directly, while alice, bob and carol are reached only through the
        // selected groups, including the groups below Staff.
        for( String user : List.of( "alice", "bob", "carol", "dave" ) )
        {
            Notification received = received( user ).get( 0 );
            assertEquals( "Report Sales", received.getTitle() );
            assertEquals( "42 rows in Sales", received.getMessage() );
            assertEquals( "/report/Sales", received.getTargetUrl() );
            assertTrue( received.isCritical() );
            assertEquals( "taskplanner.notification.action", received.getGroupingKey() );
        }
        // Nothing reaches admin, who ran the action, or temp.
        assertEquals( List.of(), received( "admin" ) );
        assertEquals( List.of(), received( "temp" ) );
    }

    @Test
    public void allUsersLeavesOutTemporaryAccountsNotSelectedOtherwise() throws Exception
    {
        PluginHost.login( "admin" );
        // The group "allusers" reaches each listed account, admin included, but not temp.
        run( Map.of( TITLE, "All", MESSAGE, "M", RECEIVER, "{\"group\":[\"allusers\"]}" ) );
        for( String user : List.of( "admin", "alice", "bob", "carol", "dave" ) )
        {
            assertEquals( 1, received( user ).size(), user );
        }
        assertEquals( List.of(), received( "temp" ) );

        // received logged in as each reader, so admin must log in again before the next action is
        // created.
        PluginHost.login( "admin" );
        run( Map.of( TITLE, "All and temp", MESSAGE, "M", RECEIVER, "{\"user\":[\"temp\"],\"group\":[\"allusers\"]}" ) );
        // Naming temp as a user adds it even though "allusers" alone leaves it out.
        assertEquals( 1, received( "temp" ).size() );
    }

    @Test
    public void withoutPermissionOnlyTheCurrentUserGetsTheCutTexts() throws Exception
    {
        PluginHost.login( "alice" );
        run( Map.of( TITLE, "t".repeat( 201 ), MESSAGE, "[jobresult]", RECEIVER, "{\"user\":[\"bob\"],\"group\":[\"staff\"]}" ),
             new JobResultContainer( null, List.of( new TextResult( "m".repeat( 2501 ) ) ) ) );

        Notification received = received( "alice" ).get( 0 );
        // A 201-character title is cut to 200: 197 characters kept plus three dots.
        assertEquals( "t".repeat( 197 ) + "...", received.getTitle() );
        // A 2501-character job result is cut to 2500: 2497 characters kept plus three dots.
        assertEquals( "m".repeat( 2497 ) + "...", received.getMessage() );
        // Bob and Staff are dropped, and only alice gets the notification.
        assertEquals( List.of(), received( "bob" ) );
    }

    private ValidationException assertThrowsValidation( Map<String, String> properties )
    {
        return assertThrows( ValidationException.class, () -> factory.create( new ResultActionDefinition( "result.notification", properties ), null ) );
    }

    private String summary( Map<String, String> properties )
    {
        return new Json().toJson( factory.getSummary( new ResultActionDefinition( "result.notification", properties ) ) );
    }

    private void run( Map<String, String> properties, JobResultContainer... results ) throws Exception
    {
        ResultAction action = factory.create( new ResultActionDefinition( "result.notification", properties ), null );
        action.execute( List.of( results ) );
        // execute must end with progress at 100.
        assertEquals( 100, action.getProgress() );
    }

    private static List<Notification> received( String userId )
    {
        PluginHost.login( userId );
        // The dispatcher returns the notifications of the current user, which is why the login
        // above is needed; that user stays logged in afterwards.
        return ServerPluginManager.getInstance().getSingleInstanceByName( NotificationDispatcher.class, "notificationdispatcher.web", true ).getNotificationsOfCurrentUser();
    }
}
