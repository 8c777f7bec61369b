/*
 * Sends one notification, built from a configured title, message and target URL, to a set of user
 * accounts when a task planner job finishes. handle first decides the receivers: a user with the
 * users-and-groups manager permission gets the users and active groups (with their descendant
 * groups) from the stored JSON receiver map, while anyone else reaches only the current user. It
 * then fills placeholders in the three texts from each job result's meta properties, truncates
 * them and walks the receivers while reporting progress. stopRequested sets a volatile flag that
 * handle checks before resolving and after each send, so a stop ends sending early.
 */
package com.inet.notificationui.server.taskplanner;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a notification.
 */
public class NotificationResultAction extends ResultAction {

  /**
   * Written by stopRequested, possibly from another thread, and read inside handle's send loop;
   * volatile makes that write visible there.
   */
  private volatile boolean stopped;

  private String title;

  private String message;

  /**
   * Raw JSON of a map from Type to sets of GUIDs, as stored in the action definition; parsed only
   * in handle.
   */
  private String receivers;

  private boolean critical;

  private String targetURL;

  /**
   * Create a new action.
   *
   * @param title          the title of the notification
   * @param message        the message of the notification
   * @param targetURL      the targetURL of the notification
   * @param stringReceiver the users and groups that should receive the notification
   * @param critical       if this notification is critical
   */
  public NotificationResultAction(String title, String message, String targetURL, String stringReceiver, String critical) {
    this.title = title;
    this.message = message;
    this.targetURL = targetURL;
    this.receivers = stringReceiver;
    // parseBoolean gives false for null or for any text other than "true" (ignoring case), so a
    // missing property means not critical.
    this.critical = Boolean.parseBoolean(critical);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handle(List<JobResultContainer> results) throws TaskExecutionException {

    // Insertion-ordered set, so IDs reached through several groups or also listed as users are
    // notified once, in collection order.
    Set<GUID> receiverIds = new LinkedHashSet<>();
    UserManager um = UserManager.getInstance();
    // Stays this empty set unless the all-users group is selected; every later use of it is
    // guarded by sendToAllUsers.
    Set<GUID> idsToIgnore = Collections.emptySet();
    boolean sendToAllUsers = false;
    // Without this permission the stored receiver map is not read at all and only the current user
    // is notified.
    boolean usersAndGroupsManager = SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
    if (usersAndGroupsManager) {
      if (!StringFunctions.isEmpty(receivers)) {
        Json json = new Json();
        HashMap<Type, HashSet<GUID>> map = null;
        try {
          map = json.fromJson(receivers,
                                                            new JsonParameterizedType(HashMap.class,
                                                                                      new java.lang.reflect.Type[]{
                                                                                        Type.class,
                                                                                        new JsonParameterizedType(HashSet.class,
                                                                                                                  new java.lang.reflect.Type[]{
                                                                                                                    GUID.class})}));

        } catch (JsonException e) {
          // A malformed receiver string fails the whole task instead of silently sending to
          // nobody.
          throw new TaskExecutionException(e);
        }

        Set<GUID> groupIds = map.get(Type.group);
        // collect the members of the selected groups and of their descendant groups
        if (groupIds != null) {
          // Selecting the all-users group switches the send loop to iterating every user account
          // instead of only the collected IDs.
          sendToAllUsers = groupIds.contains(UsersAndGroups.GROUPID_ALLUSERS);

          if (sendToAllUsers) {
            // Temporary accounts are collected so the all-users loop can skip them.
            idsToIgnore = um.getSearchEngine()
                            .simpleSearch(new SearchCommand("useraccounttype",
                                                            SearchCondition.SearchTermOperator.Equals, UserAccountType.Temp.name()));
          }
          // Collecting is skipped only for all users with no temporary accounts; otherwise the
          // collected IDs are used below to keep explicitly selected temporary accounts out of
          // idsToIgnore.
          if (!sendToAllUsers || !idsToIgnore.isEmpty()) {
            UserGroupManager ugm = UserGroupManager.getInstance();
            for (GUID groupID : groupIds) {
              UserGroupInfo group = ugm.getGroup(groupID);
              // A missing or inactive group contributes nobody, not even through its descendant
              // groups.
              if (group != null && group.isActive()) {
                receiverIds.addAll(group.getMemberIDs());
                // Descendants are looked up in the full group list, so members of nested groups
                // are included as well.
                for (UserGroupInfo subGroup : UserGroupTreeUtils.findDescendantGroups(group, ugm.getAllGroups()).getDescendantGroups()) {
                  receiverIds.addAll(subGroup.getMemberIDs());
                }
              }
            }
          }
        }
        if (!sendToAllUsers || !idsToIgnore.isEmpty()) {
          Set<GUID> userIds = map.get(Type.user);
          if (userIds != null) {
            receiverIds.addAll(userIds);
          }
        }
      }
    } else {
      // Add only the current user as receiver, if the user doesn't have the permission to access the users and groups manager
      GUID currentUserAccountID = um.getCurrentUserAccountID();
      receiverIds.add(currentUserAccountID);
    }

    // Example: if temporary account T is a member of a selected group, T is removed from
    // idsToIgnore and still gets the notification while all users are iterated.
    if (sendToAllUsers && !idsToIgnore.isEmpty()) {
      idsToIgnore.removeAll(receiverIds);
    }

    NotificationManager notificationManager = NotificationManager.getInstance();

    // A stop requested before this point sends nothing.
    setProgress(0);
    if (stopped) {
      return;
    }
    PlaceholderResolver messageResolver = new PlaceholderResolver(message);
    PlaceholderResolver titleResolver = new PlaceholderResolver(title);
    PlaceholderResolver targetURLResolver = new PlaceholderResolver(targetURL);

    for (int i = 0; i < results.size(); i++) {
      JobResultContainer result = results.get(i);
      Map<String, Object> map = result.getMetaProperties();
      // Copied so the jobresult entry added below does not change the result's own meta properties
      // map.
      Map<String, Object> metaData = map == null ? new HashMap<String, Object>() : new HashMap<String, Object>(map);
      // Text results are only read when the message uses the [jobresult] placeholder; with several
      // text results the last one's text is kept.
      if (message.contains("[jobresult]")) {
        List<TextResult> textResults = result.getResults(ResultFlavor.TEXT);
        for (TextResult textResult : textResults) {
          try {
            metaData.put("jobresult", textResult.getText());
          } catch (IOException e) {
            throw new TaskExecutionException(e);
          }
        }
        // Guarantees a jobresult value, empty, when the result had no text results.
        if (metaData.get("jobresult") == null) {
          metaData.put("jobresult", "");
        }
      }
      // The metadata of every job result is passed to all three resolvers in result order before
      // any of them resolves.
      messageResolver.addMetaData(metaData);
      titleResolver.addMetaData(metaData);
      targetURLResolver.addMetaData(metaData);
    }
    message = messageResolver.resolve();
    title = titleResolver.resolve();
    targetURL = targetURLResolver.resolve();

    // Caps the message at 2500 characters: 2497 are kept plus three dots, e.g. a 3000-character
    // message becomes 2497 characters followed by "...".
    if (message.length() > 2500) {
      message = message.substring(0, 2497) + "...";
    }

    // Same cut for the title at 200 characters: 197 kept plus "...".
    if (title.length() > 200) {
      title = title.substring(0, 197) + "...";
    }

    // For all users every account is iterated and filtered in the loop; otherwise only the
    // collected receivers are.
    Iterator<GUID> iterator = sendToAllUsers ? um.getIteratorOverUserAccountIDs() : receiverIds.iterator();
    int count = 0;
    Notification notification = new Notification(title, message);
    if (!StringFunctions.isEmpty(targetURL)) {
      notification.setTargetUrl(targetURL);
    }
    notification.setCritical(critical);
    // Every notification from this action shares this fixed grouping key.
    notification.setGroupingKey("taskplanner.notification.action");
    while (iterator.hasNext()) {
      GUID userId = iterator.next();
      // In the all-users case, skips the temporary accounts left in idsToIgnore.
      if (!sendToAllUsers || !idsToIgnore.contains(userId)) {
        notificationManager.sendNotification(userId, notification);
      }
      // Skipped accounts are counted too, so progress follows iteration, not sends.
      count++;
      if (sendToAllUsers) {
        // Total is the user index count, e.g. 50 of 200 accounts gives ceil(25.0) = 25; with
        // collected receivers, 1 of 3 gives ceil(33.33) = 34.
        setProgress((int)Math.ceil(count / (double)(um.getIndexCount()) * 100));
      } else {
        setProgress((int)Math.ceil(count / (double)receiverIds.size() * 100));
      }
      if (stopped) {
        return;
      }
    }
    // Reached only when the loop ended without a stop request.
    setProgress(100);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopRequested() {
    this.stopped = true;
  }

}
