/*
 * On logout, deletes from the user's stored notification settings each push subscription whose
 * endpoint matches the one recorded in the current HTTP session. Settings are saved only when
 * something was removed, and login does nothing.
 */
package com.inet.notificationui.server.webpush;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.http.servlet.SessionStore;
import com.inet.notification.NotificationSettings;
import com.inet.notificationui.server.UserNotificationSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpSession;

import javax.annotation.Nonnull;

/**
 * Removes the Web Push subscription of the current session at logout
 *
 */
public class WebPushLoginListener implements LoginListener {

     /**
     * {@inheritDoc}
     */
    @Override
    public void userLoggedIn(@Nonnull UserAccount user, @Nonnull LoginProcessor source) {
        // nothing to do.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userLoggedOut(@Nonnull UserAccount user) {
        NotificationSettings settings = UserNotificationSettings.getSettingsOrDefault(user, false);
        if (settings == null) {
            return;
        }
        HttpSession session = SessionStore.getHttpSession();
        if (session == null) {
            return;
        }
        // Recorded by WebPushManager.addSubscription when the browser registered in this session;
        // with no such registration there is nothing to remove.
        String endpoint = (String)session.getAttribute("webpush.endpoint");
        if (endpoint == null) {
            return;
        }
        // Exact endpoint match, so the same user's subscriptions from other browsers or devices
        // stay active.
        boolean removed = settings.getSubscriptions().removeIf(s -> s.getEndpoint().equals(endpoint));
        // Skips the save when nothing matched, for example if the subscription was already dropped
        // after a failed push.
        if (removed) {
            UserNotificationSettings.saveSettings(user, settings);
        }
    }
}
