package com.inet.notificationui.server;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.NotificationSettings;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * This class manages the user specific notification settings.
 */
public class UserNotificationSettings
{

    /**
     * Get the notification settings for the given user, or default settings if the user has none.
     *
     * @param account the user account
     * @return the notification settings or default settings if the user has no settings
     */
    public static NotificationSettings getSettings( @Nonnull UserAccount account )
    {
        return getSettingsOrDefault( account, true );
    }

    /**
     * Get the notification settings for the given user.
     *
     * @param account the user account
     * @param createIfMissing if true, a default settings are created if no settings could be found
     * @return the notification settings or {@code null} if user has no settings and createIfMissing is false
     */
    public static NotificationSettings getSettingsOrDefault( @Nonnull UserAccount account, boolean createIfMissing )
    {
        // The settings are stored as JSON in the user's notification settings field.
        String value = account.getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS );
        if( !StringFunctions.isEmpty( value ) )
        {
            try
            {
                return new Json().fromJson( value, NotificationSettings.class );
            }
            catch( JsonException e )
            {
                // Invalid JSON is logged and handled like missing settings, so getSettings still
                // returns defaults.
                LogManager.getApplicationLogger().warn( e );
            }
        }
        if( createIfMissing )
        {
            return new NotificationSettings( null, true );
        }
        return null;
    }

    /**
     * Save the given settings for the user.
     *
     * @param account the user account
     * @param settings the settings
     */
    public static void saveSettings( @Nonnull UserAccount account, @Nonnull NotificationSettings settings )
    {
        try
        {
            UserManager um = UserManager.getInstance();
            // Only the notification settings field is put into the update.
            MutableUserData userData = new MutableUserData();
            userData.put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, new Json().toJson( settings ) );
            um.updateUserData( account.getID(), userData );
        }
        catch( Throwable e )
        {
            // Every failure is logged and swallowed, so the caller cannot tell that saving failed.
            LogManager.getApplicationLogger().warn( e );
        }
    }
}
