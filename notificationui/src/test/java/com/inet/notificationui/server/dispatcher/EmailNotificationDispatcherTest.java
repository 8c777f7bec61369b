/*
 * Tests the e-mail dispatcher against a local GreenMail SMTP server on a dynamic port. Before each
 * test the host starts with a server URL, and the SMTP host, port and sender are put into the
 * current configuration; after each test the mail server stops. A user turns e-mail on for the
 * task planner group through notification_savesettings. The tests then check which notifications
 * are mailed, and how the subject, body, sender and recipients look.
 */
package com.inet.notificationui.server.dispatcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notificationui.PluginHost;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The e-mail dispatcher mails the notifications of the groups a user turned e-mail on for, over SMTP.
 */
public class EmailNotificationDispatcherTest
{
    /**
     * Server URL passed as the UrlString start property; the mails use it in target links and in
     * the footer.
     */
    private static final String URL  = "http://notes.example.com:8080";

    /**
     * Grouping key of the task planner group; e-mail is turned on only for this group.
     */
    private static final String TASK = "taskplanner.notification.action";

    private GreenMail           greenMail;

    @BeforeEach
    public void start() throws Exception
    {
        Properties startProperties = new Properties();
        startProperties.setProperty( "UrlString", URL );
        PluginHost.start( startProperties );
        // A dynamic port avoids clashing with a port already in use; the chosen port is written to
        // the configuration below.
        greenMail = new GreenMail( ServerSetupTest.SMTP.dynamicPort() );
        greenMail.start();
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPHOST, "127.0.0.1" );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPPORT, String.valueOf( greenMail.getSmtp().getPort() ) );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_FROM, "server@example.com" );
    }

    @AfterEach
    public void stop()
    {
        greenMail.stop();
    }

    @Test
    public void mailsNotificationsOfGroupTurnedOn() throws Exception
    {
        turnEmailOn( "bob" );
        // This goes to the user-defined group, for which e-mail stays off, so it must not be
        // mailed.
        PluginHost.send( "bob", "Other group", "notification.userdefined" );
        Notification linked = new Notification( "Report ready", "42 rows" );
        linked.setGroupingKey( TASK );
        linked.setTargetUrl( "reports/42" );
        NotificationManager.getInstance().sendNotification( GUID.valueOf( "bob" ), linked );
        PluginHost.send( "bob", "Backup done", TASK );

        // Two mails are awaited for the two task notifications. Waiting for a third must time out,
        // which shows the other group was not mailed.
        assertTrue( greenMail.waitForIncomingEmail( 10000, 2 ) );
        assertFalse( greenMail.waitForIncomingEmail( 1000, 3 ) );
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // The tests do not rely on delivery order, so the mails are told apart by subject.
        MimeMessage report = mails[0].getSubject().equals( "Report ready" ) ? mails[0] : mails[1];
        MimeMessage backup = report == mails[0] ? mails[1] : mails[0];
        String footer = "____________\r\n\r\nExample Host\r\n" + URL;
        // The expected body is the message, then the target URL joined to the server URL, then a
        // footer of a separator line, the host name and the server URL, with the parts separated
        // by blank lines.
        assertEquals( "42 rows\r\n\r\n" + URL + "/reports/42\r\n\r\n" + footer, report.getContent() );
        assertEquals( "Backup done", backup.getSubject() );
        assertEquals( "Message of Backup done\r\n\r\n" + footer, backup.getContent() );
        for( MimeMessage mail : mails )
        {
            // Each mail comes from the configured sender with a display name made of the group and
            // host names, and goes only to the user's address.
            assertEquals( "server@example.com", ( (InternetAddress)mail.getFrom()[0] ).getAddress() );
            assertEquals( "Task notifications - Example Host", ( (InternetAddress)mail.getFrom()[0] ).getPersonal() );
            assertArrayEquals( new Address[] { new InternetAddress( "bob@example.com" ) }, mail.getAllRecipients() );
        }
    }

    @Test
    public void offeredAndMailedOnlyWithAddressAndSmtpHost() throws Exception
    {
        // E-mail is offered while an SMTP host is configured and the user has an address; clearing
        // the host withdraws it.
        PluginHost.login( "bob" );
        assertTrue( emailAvailable() );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPHOST, "" );
        assertFalse( emailAvailable() );

        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPHOST, "127.0.0.1" );
        // The test expects this user to have no e-mail address, so even with e-mail turned on, it
        // is neither offered nor sent.
        turnEmailOn( "dave" );
        assertFalse( emailAvailable() );
        PluginHost.send( "dave", "Backup done", TASK );
        assertFalse( greenMail.waitForIncomingEmail( 1000, 1 ) );
    }

    /**
     * Turns e-mail on for the task group as the user does on the settings page.
     * @param userId the user
     */
    private static void turnEmailOn( String userId ) throws Exception
    {
        PluginHost.login( userId );
        // grouping is sent as true together with the single active state.
        PluginHost.call( "notification_savesettings", "{\"settings\":{\"activeStates\":{\"" + TASK + "\":{\"notificationdispatcher.email\":true}},\"grouping\":true}}" );
    }

    /**
     * @return whether notification_getsettings offers the e-mail dispatcher to the current user
     */
    private static boolean emailAvailable() throws Exception
    {
        String settings = new Json().toJson( PluginHost.call( "notification_getsettings", "" ) );
        // The answer object is turned into JSON text and parsed, so the dispatcher list can be
        // searched by key.
        for( JsonElement dispatcher : JsonParser.parseString( settings ).getAsJsonObject().getAsJsonObject( "settings" ).getAsJsonArray( "dispatcher" ) )
        {
            if( dispatcher.getAsJsonObject().getAsJsonObject( "dispatcherName" ).get( "key" ).getAsString().equals( "notificationdispatcher.email" ) )
            {
                return dispatcher.getAsJsonObject().get( "isAvailable" ).getAsBoolean();
            }
        }
        // Reached only if the settings list no dispatcher with the e-mail key.
        throw new AssertionError( "no e-mail dispatcher" );
    }
}
