/*
 * Stores the notification settings that a logged-in client sends, and removes notifications of
 * categories in which the dispatcher's own channel was switched off. The stored settings are
 * loaded, and the submitted per-category on/off flags are merged into them key by key. Existing
 * notifications of the categories collected during the merge are then deleted. Finally the
 * grouping flag is copied over and the result is saved.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.notification.Notification;
import com.inet.notification.NotificationSettings;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.UserNotificationSettings;
import com.inet.notificationui.server.data.SaveSettingsRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles "savesettings" calls from the client.
 *
 *
 */
public class SaveSettingsHandler extends ServiceMethod<SaveSettingsRequestData, Void> {

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher to find and delete the notifications of deactivated categories
     */
    public SaveSettingsHandler(WebNotificationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns name of the method
     *
     * @return {@link String} with the name.
     */
    @Override
    public String getMethodName() {
        return "notification_savesettings";
    }

    /**
     * type of the method
     *
     * @return MethodType
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(HttpServletRequest request, HttpServletResponse response, SaveSettingsRequestData requestData) throws IOException {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account == null) {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
        }
        NotificationSettings settings = UserNotificationSettings.getSettings(account);
        Map<String, Map<String, Boolean>> activeStates = settings.getActiveStatesMap();
        List<String> deactivated = new ArrayList<>();
        for (Map.Entry<String, Map<String, Boolean>> entry : requestData.getSettings().getActiveStates().entrySet()) {
            // Submitted flags are merged, not replaced: keys the client did not send keep their
            // stored values, and a category seen for the first time gets a new inner map put into
            // the loaded settings.
            Map<String, Boolean> categorySettings = activeStates.get(entry.getKey());
            if (categorySettings == null) {
                categorySettings = new HashMap<>();
                activeStates.put(entry.getKey(), categorySettings);
            }
            for (Map.Entry<String, Boolean> setting : entry.getValue().entrySet()) {
                categorySettings.put(setting.getKey(), setting.getValue());
                // A category counts as deactivated when the submitted key equals the dispatcher's
                // extension name and its value is false, even if it was false before. Each
                // category key is added at most once, since keys within one map are unique.
                if(dispatcher.getExtensionName().equals(setting.getKey()) && !setting.getValue()) {
                    deactivated.add(entry.getKey());
                }
            }
        }
        if(!deactivated.isEmpty()) {
            // Notifications are matched by grouping key against the deactivated category keys and
            // deleted one by one for the current account.
            List<Notification> notificationsOfCurrentUser = dispatcher.getNotificationsOfCurrentUser();
            for(Notification oneNotification : notificationsOfCurrentUser) {
                if(deactivated.contains(oneNotification.getGroupingKey())) {
                    dispatcher.deleteNotification(account.getID(), oneNotification.getId());
                }
            }

        }
        // Nothing is written back until saveSettings below; the grouping flag is taken directly
        // from the request.
        settings.setGrouping(requestData.getSettings().isGrouping());

        UserNotificationSettings.saveSettings(account, settings);
        return null;
    }
}
