/*
 * Saves the logged-in user's notification settings by merging the client's active states into
 * those already stored on the account, then writing the result back as JSON. States the client
 * does not send keep their stored value. When the request turns this web dispatcher off for a
 * group, the user's existing notifications with that grouping key are deleted before the settings
 * are written. The grouping flag is taken from the request as it is.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationSettings;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.SaveSettingsRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class SaveSettingsMethod extends ServiceMethod<SaveSettingsRequestData, Void> {
  private WebNotificationDispatcher dispatcher;

  public SaveSettingsMethod(WebNotificationDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public String getMethodName() {
    return "notification_savesettings";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public Void invoke( HttpServletRequest httpServletRequest,
                      HttpServletResponse httpServletResponse,
                      SaveSettingsRequestData saveRequestData) throws IOException {
    UserManager um = UserManager.getInstance();
    UserAccount currentUserAccount = um.getCurrentUserAccount();
    if (currentUserAccount == null) {
      throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
    }

    Json json = new Json();

    NotificationSettings currentSettings = null;
    String settingsString = currentUserAccount.getValue(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS);
    // If the stored JSON cannot be parsed, currentSettings stays null and the merge starts from an
    // empty map, so earlier stored states are dropped.
    if (!StringFunctions.isEmpty(settingsString)) {
      try {
        currentSettings = json.fromJson(settingsString, NotificationSettings.class);
      } catch (JsonException e) {
        // Do nothing. We build a new settings
      }
    }

    Map<String, Map<String, Boolean>> currentPresets = null;
    if (currentSettings != null) {
      currentPresets = currentSettings.getActiveStatesMap();
    }
    if (currentPresets == null) {
      // No states saved yet
      currentPresets = new HashMap<>();
    }

    List<String> groupingToDelete = new ArrayList<>();

    // Merge in the changes from the client
    for (Map.Entry<String, Map<String, Boolean>> newPresetsEntry : saveRequestData.getSettings().getActiveStates().entrySet()) {
      // States are merged per dispatcher instead of replacing a group's whole map, so states the
      // client did not send survive. Example: stored {web: true, mail: true} plus a request of
      // {mail: false} gives {web: true, mail: false}.
      Map<String, Boolean> currentActiveStates = currentPresets.get(newPresetsEntry.getKey());
      // The group may have no saved states yet
      if (currentActiveStates == null) {
        currentActiveStates =  new HashMap<>();
        currentPresets.put(newPresetsEntry.getKey(), currentActiveStates);
      }
      for (Map.Entry<String, Boolean> newPresetEntry : newPresetsEntry.getValue().entrySet()) {
        currentActiveStates.put(newPresetEntry.getKey(), newPresetEntry.getValue());

        // Delete the messages of groups whose web notifications are turned off
        if (dispatcher.getExtensionName().equals(newPresetEntry.getKey()) &&
            !newPresetEntry.getValue()) {
          groupingToDelete.add(newPresetsEntry.getKey());
        }
      }
    }

    if (!groupingToDelete.isEmpty()) {
      // Each of the user's notifications is checked against the collected group names and deleted
      // one at a time by its ID.
      List<Notification> notificationsOfCurrentUser = dispatcher.getNotificationsOfCurrentUser();
      for (Notification notificationToDiscard : notificationsOfCurrentUser) {
        if (groupingToDelete.contains(notificationToDiscard.getGroupingKey())) {
          dispatcher.deleteNotification(currentUserAccount.getID(), notificationToDiscard.getId());
        }
      }
    }

    // Only the notification settings field is put into the mutable user data, and that data is
    // applied to the current account's ID.
    MutableUserData mud = new MutableUserData();
    mud.put(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, json.toJson(new NotificationSettings(currentPresets, saveRequestData.getSettings().isGrouping())));
    um.updateUserData(currentUserAccount.getID(), mud);

    return null;
  }
}
