/*
 * Delivers notifications as plain-text email. isAvailable gates the dispatcher on the current user
 * having an email value and an SMTP host being configured. dispatchNotification resolves the
 * recipient's address and hands it to an EmailSender run on its own daemon thread. EmailSender
 * supplies BaseEmail with subject, recipient, body and logger, and in send renames the sender
 * before delegating to the base class.
 */
package com.inet.notificationui.server.dispatcher;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.BaseEmail;
import com.inet.mail.EmailAddressUtils;
import com.inet.notification.Notification;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationGroup;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * A dispatcher that sends an email to the user account.
 *
 */
public class EmailNotificationDispatcher implements NotificationDispatcher
{

    @Override
    public String getExtensionName()
    {
        return "notificationdispatcher.email";
    }

    @Override
    public String getDisplayName()
    {
        return NotificationServerPlugin.MSG.getMsg("notificationdispatcher.email");
    }

    @Override
    public boolean isAvailable()
    {
        // Checks the logged-in user, not the recipient later passed to dispatchNotification, so
        // availability reflects the current session only.
        String email = UserManager.getInstance().getCurrentUserAccount().getValue(UsersAndGroups.FIELD_EMAIL);
        if (email.isEmpty())
        {
            return false;
        }
        // An empty SMTP host setting means mail cannot go out, so the dispatcher reports itself
        // unavailable.
        if (ConfigurationManager.getInstance().getCurrent().get(ConfigKey.MAIL_SMTPHOST).isEmpty())
        {
            return false;
        }
        return true;
    }

    @Override
    public void dispatchNotification( GUID userId, Notification notification )
    {
        UserAccount account = UserManager.getInstance().getUserAccount(userId);
        // The stored email value goes through the field's validation, with the account ID as the
        // second argument. The result may hold several addresses, so only the first one extracted
        // is used.
        String emailAddress = UsersAndGroups.FIELD_EMAIL.getValidOrDefaultValue(account.getValue(UsersAndGroups.FIELD_EMAIL), account.getID());

        String email = EmailAddressUtils.getFirstEmailAddress(emailAddress);
        // No mail is sent when no address could be extracted; the notification is silently skipped
        // for email.
        if (email != null)
        {
            sendEmail(account.getDisplayName(), email, notification);
        }
    }

    /**
     * Sends an email asynchronous to not block the caller.
     *
     * @param displayName the display name of the user.
     * @param email to send the notification.
     * @param notification the notification to send.
     */
    private void sendEmail( String displayName, String email, Notification notification )
    {
        // One new thread per notification; the caller returns right away and delivery errors never
        // reach it.
        Thread thread = new Thread( new EmailSender(displayName, email, notification), "Notification Email Sender" );
        // As a daemon thread, a pending send does not keep the JVM alive at shutdown.
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * An email with a notification that is sent to the user account.
     */
    private static class EmailSender extends BaseEmail
    {
        private String emailAddress;
        private Notification notification;
        private String displayName;

        public EmailSender(String displayName, String emailAddress, Notification notification)
        {
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.notification = notification;
        }

        @Override
        protected String getSubject() throws MessagingException
        {
            return notification.getTitle();
        }

        @Override
        protected String getMessageMime() throws MessagingException
        {
            // Body is sent as plain text, matching the CRLF-separated text built in getMessage.
            return "plain";
        }

        @Override
        protected InternetAddress[] getTo() throws MessagingException
        {
            try
            {
                // Building an address with a personal name can fail on encoding; that failure is
                // rethrown as MessagingException carrying only the original message, to fit the
                // overridden signature.
                return new InternetAddress[] {new InternetAddress(emailAddress, displayName)};
            }
            catch (UnsupportedEncodingException e)
            {
                throw new MessagingException(e.getMessage());
            }
        }

        @Override
        protected String getMessage() throws MessagingException
        {
            String name = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class )
                    .getRemoteGuiInformation().getTitle();
            Properties startProperties = ServerPluginManager.getInstance().getStartProperties();
            // Base server URL from the start properties; it may be absent, in which case no links
            // appear in the body.
            String url = startProperties.getProperty( "UrlString" );

            StringBuilder builder = new StringBuilder();
            // the message of the notification
            builder.append( notification.getMessage() );
            builder.append( "\r\n\r\n" );

            //add link to notification
            String targetUrl = notification.getTargetUrl();
            // The target URL is relative, so it is only added when a base URL exists to prefix it,
            // giving "base/target".
            if( !StringFunctions.isEmpty( targetUrl ) && !StringFunctions.isEmpty( url ) )
            {
                //the URL must be absolute
                builder.append( url );
                builder.append( "/" );
                builder.append( targetUrl );
                builder.append( "\r\n\r\n" );
            }

            // Draws a separator as long as the application title, e.g. title "App" gives "___",
            // followed by the title and, if set, the base URL on the next line.
            for( int i = 0; i < name.length(); i++ )
            {
                builder.append( "_" );
            }
            builder.append( "\r\n\r\n" );
            builder.append( name );
            if( !StringFunctions.isEmpty( url ) )
            {
                builder.append( "\r\n" );
                builder.append( url );
            }
            return builder.toString();
        }

        @Override
        protected Logger getLogger()
        {
            return LogManager.getApplicationLogger();
        }

        @Override
        public void send( InternetAddress sender ) throws MessagingException
        {
            //override the personal of the sender with the group name and the application title
            String name = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class )
                    .getRemoteGuiInformation().getTitle();
            try
            {
                // Without a grouping key, the sender name is just the application title.
                if( !StringFunctions.isEmpty( notification.getGroupingKey() ) )
                {
                    NotificationGroup group = ServerPluginManager.getInstance().getSingleInstanceByName( NotificationGroup.class,
                                                                                                         notification.getGroupingKey(),
                                                                                                         false );
                    if( group != null )
                    {
                        // With a matching group the sender name becomes e.g. "Tickets - App"; an
                        // unknown key keeps the plain title.
                        name = group.getDisplayName() + " - " + name;
                    }
                }
                // Mutates the sender address object passed in before the base class uses it.
                sender.setPersonal( name );
            }
            catch( UnsupportedEncodingException e )
            {
                throw new MessagingException( e.getMessage() );
            }
            // Base class performs the actual send with the renamed sender.
            super.send( sender );
        }
    }


}
