/*
 * Describes the top-level group for user-defined notifications. It has a fixed extension name, a
 * localized display name and a shared icon. Its notifications are active for web notifications by
 * default, and users cannot configure the group.
 */
package com.inet.notificationui.server;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.notification.NotificationGroup;
import com.inet.notificationui.structure.NotificationStructureProvider;

import java.net.URL;

/**
 * Notification group for user defined notifications.
 */
public class UserDefinedNotificationGroup implements NotificationGroup
{

    private static final I18nMessages messages = new I18nMessages( "com.inet.notificationui.i18n.LanguageResources", UserDefinedNotificationGroup.class );

    @Override
    public String getExtensionName()
    {
        return "notification.userdefined";
    }

    @Override
    public LocalizedKey getParentGroup()
    {
        // Null means the group has no parent group.
        return null;
    }

    @Override
    public String getDisplayName()
    {
        return messages.getMsg( "notification.group.userdefined" );
    }

    @Override
    public URL getIconURL()
    {
        return NotificationStructureProvider.class.getResource( "notification_48.png" );
    }

    @Override
    public boolean isDefaultActiveForWebnotifications()
    {
        return true;
    }

    @Override
    public boolean canBeConfiguredByUser()
    {
        return false;
    }
}
