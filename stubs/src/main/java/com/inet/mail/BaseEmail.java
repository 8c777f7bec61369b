// Stand-in for the host program (i-net server API): an e-mail sent through javax.mail to the configured SMTP server.
package com.inet.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.Logger;

/**
 * An e-mail; subclasses give receivers, subject and text. run() sends it from the configured sender.
 */
public abstract class BaseEmail implements Runnable
{
    /**
     * @return the subject
     * @throws MessagingException if it cannot be built
     */
    protected abstract String getSubject() throws MessagingException;

    /**
     * @return the text subtype of the message, e.g. "plain"
     * @throws MessagingException if it cannot be built
     */
    protected abstract String getMessageMime() throws MessagingException;

    /**
     * @return the receivers
     * @throws MessagingException if they cannot be built
     */
    protected abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * @return the text of the message
     * @throws MessagingException if it cannot be built
     */
    protected abstract String getMessage() throws MessagingException;

    /**
     * @return the logger for send errors
     */
    protected abstract Logger getLogger();

    /**
     * Sends the e-mail from the configured sender address; errors are logged.
     */
    @Override
    public void run()
    {
        try
        {
            send( new InternetAddress( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.MAIL_FROM ) ) );
        }
        catch( MessagingException | RuntimeException e )
        {
            getLogger().error( e );
        }
    }

    /**
     * Sends the e-mail over the configured SMTP host and port.
     * @param sender the sender address
     * @throws MessagingException if it cannot be sent
     */
    public void send( InternetAddress sender ) throws MessagingException
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        Properties properties = new Properties();
        properties.put( "mail.smtp.host", config.get( ConfigKey.MAIL_SMTPHOST ) );
        properties.put( "mail.smtp.port", config.get( ConfigKey.MAIL_SMTPPORT ) );
        MimeMessage message = new MimeMessage( Session.getInstance( properties ) );
        message.setFrom( sender );
        message.setRecipients( Message.RecipientType.TO, getTo() );
        message.setSubject( getSubject(), "UTF-8" );
        message.setText( getMessage(), "UTF-8", getMessageMime() );
        message.setSentDate( new Date() );
        Transport.send( message );
    }
}
