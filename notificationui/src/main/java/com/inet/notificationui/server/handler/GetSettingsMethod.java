/*
 * Builds the notification settings view for the logged-in user from every registered notification
 * group and every registered dispatcher. For each group it fills a map from dispatcher name to an
 * on/off state. Saved settings are read as JSON from a field of the user account. A stored state
 * wins; otherwise web dispatchers take the group's web default and all other dispatchers are off.
 * Groups are sorted before their descriptions are built, and the grouping flag stays true unless
 * saved settings say otherwise.
 */
package com.inet.notificationui.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationGroup;
import com.inet.notification.NotificationSettings;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.GetSettingsResponseData;
import com.inet.notificationui.server.data.NotificationDispatcherDescription;
import com.inet.notificationui.server.data.NotificationGroupDescription;
import com.inet.notificationui.server.data.NotificationSettingsDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class GetSettingsMethod extends ServiceMethod<Void, GetSettingsResponseData> {
  @Override
  public String getMethodName() {
    return "notification_getsettings";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public GetSettingsResponseData invoke( HttpServletRequest httpServletRequest,
                                         HttpServletResponse httpServletResponse,
                                         Void aRequestData) throws IOException {

    ServerPluginManager spm = ServerPluginManager.getInstance();

    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    if (currentUserAccount == null) {
      throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
    }

    NotificationSettings userNotificationSettings = null;
    String settingsString = currentUserAccount.getValue(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS);
    if (!StringFunctions.isEmpty(settingsString)) {
      try {
        userNotificationSettings = new Json().fromJson(settingsString, NotificationSettings.class);
      } catch (JsonException e) {
        // Unparsable JSON is only logged as a warning. The method then goes on as if nothing were
        // saved, so the user sees the defaults.
        LogManager.getApplicationLogger().warn(e);
      }
    }

    // Find current settings of the user
    Map<String, Map<String, Boolean>> activeStates = new HashMap<>();
    boolean grouping = true;
    if (userNotificationSettings != null) {
      activeStates = userNotificationSettings.getActiveStatesMap();
      grouping = userNotificationSettings.isGrouping();
    }
    // Guards against saved settings that carry no active-states map, so the per-group lookups
    // below never run on null.
    if (activeStates == null) {
      activeStates = new HashMap<>();
    }

    Map<String, Map<String, Boolean>> groupsMap = new HashMap<>();
    List<NotificationDispatcher> dispatchers = spm.get(NotificationDispatcher.class);

    List<NotificationGroupDescription> groupsDescr = new ArrayList<>();
    List<NotificationGroup> groups = spm.get(NotificationGroup.class);
    // Groups are ordered by parent group key, ignoring case. Groups without a parent come before
    // groups with one, and ties are broken by display name. Example: a parentless group sorts
    // before one under parent "A", while groups under parents "a" and "A" compare equal on the key
    // and are ordered by display name.
    Collections.sort(groups, new Comparator<NotificationGroup>() {
      @Override
      public int compare(NotificationGroup o1, NotificationGroup o2) {
        LocalizedKey parentGroup = o1.getParentGroup();
        LocalizedKey otherParentGroup = o2.getParentGroup();
        if (parentGroup != null && otherParentGroup != null) {
          int comp = String.CASE_INSENSITIVE_ORDER.compare(parentGroup.getKey(), otherParentGroup.getKey());
          if (comp != 0) {
            return comp;
          }
        }
        if (parentGroup == null && otherParentGroup != null) {
          return -1;
        } else if (parentGroup != null && otherParentGroup == null) {
          return 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(o1.getDisplayName(), o2.getDisplayName());
      }
    });

    // groupsDescr keeps the sorted order. groupsMap is a HashMap keyed by extension name, so its
    // iteration order does not follow the sort.
    for (NotificationGroup group : groups) {
      Map<String, Boolean> groupMap = new HashMap<>();
      groupsMap.put(group.getExtensionName(), groupMap);

      groupsDescr.add(new NotificationGroupDescription(group.getExtensionName(), group.getDisplayName(), group.getParentGroup(), group.canBeConfiguredByUser()));

      Map<String, Boolean> presetForGroup = activeStates.get(group.getExtensionName());
      // The user may have no saved states for this group yet
      if (presetForGroup == null) {
        presetForGroup = new HashMap<>();
      }
      // Add all dispatchers
      for (NotificationDispatcher dispatcher : dispatchers) {
        // Example: if a group has saved {mail: true}, the mail dispatcher gets true. A web
        // dispatcher with no saved entry gets the group's web default, and any other dispatcher
        // gets false.
        Boolean active = presetForGroup.get(dispatcher.getExtensionName());
        if (active != null) {
          // Use user settings
          groupMap.put(dispatcher.getExtensionName(), active);
        } else if (dispatcher.isForWebNotifications()) {
          // Use the group's default for web notifications
          groupMap.put(dispatcher.getExtensionName(), group.isDefaultActiveForWebnotifications());
        } else {
          // Other dispatchers are inactive by default
          groupMap.put(dispatcher.getExtensionName(), false);
        }
      }
    }

    // Each dispatcher description pairs the extension name and display name as a localized key
    // with the dispatcher's availability. The descriptions follow the order returned by the plugin
    // manager.
    List<NotificationDispatcherDescription> dispatchersDescr = new ArrayList<>();
    for (NotificationDispatcher dispatcher : dispatchers) {
      dispatchersDescr.add(new NotificationDispatcherDescription(new LocalizedKey(dispatcher.getExtensionName(),
                              dispatcher.getDisplayName()), dispatcher.isAvailable()));
    }

    return new GetSettingsResponseData(new NotificationSettingsDescription(groupsDescr, dispatchersDescr, groupsMap, grouping));
  }
}
