/*
 * Connects the notification result action to the task planner: it describes the input fields,
 * validates saved definitions, builds a readable summary and creates NotificationResultAction
 * instances from definition properties. The PROPERTY_ constants are the keys shared by all four
 * steps. Which receiver field is offered, whether receivers are validated and how the summary
 * reads all hinge on one test: the usersandgroupsmanager plugin is loaded and the current user
 * holds the users-and-groups manager permission. Receivers are stored as JSON of a map from Type
 * to sets of GUIDs, the same shape NotificationResultAction parses when it runs.
 */
package com.inet.notificationui.server.taskplanner;

import static com.inet.notificationui.NotificationServerPlugin.MSG;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.DisableCondition;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The notification result action factory.
 */
@InternalApi
public class NotificationResultActionFactory extends ResultActionFactory<NotificationResultAction> {

  /**
   * The name of this action.
   */
  public static final String EXTENSION_NAME = "result.notification";

  /**
   * The name of the attribute of the title of the notification.
   */
  public static final String PROPERTY_NOTIFICATION_TITLE = "notificationTitle";

  /**
   * The name of the attribute of the message of the notification.
   */
  public static final String PROPERTY_NOTIFICATION_MESSAGE = "notificationMessage";

  /**
   * The name of the attribute of the target url the notification should open if clicked.
   */
  public static final String PROPERTY_NOTIFICATION_TARGETURL = "notificationTargetURL";

  /**
   * The name of the attribute of the receiver.
   */
  public static final String PROPERTY_NOTIFICATION_RECEIVER = "notificationReceiver";

  /**
   * The name of the attribute of the restricted receiver.
   */
  public static final String PROPERTY_NOTIFICATION_RECEIVER_RESTRICTED = "notificationReceiverRestricted";

  /**
   * The name of the attribute of the critical state.
   */
  public static final String PROPERTY_NOTIFICATION_CRITICAL = "notificationCritical";


  /**
   * Create a new factory.
   */
  public NotificationResultActionFactory() {
    super(EXTENSION_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultActionInfo getInformation(@Nullable GUID taskID) {
    String name = MSG.getMsg("result.notification.name");
    String description = MSG.getMsg("result.notification.description");
    // Classpath icon for the action; getResource gives null if the file is not on the classpath.
    URL url = getClass().getResource("/com/inet/notificationui/server/taskplanner/notification_32.png");

    String help = "taskplanner.action.notification";

    TextField titleField = new TextField(PROPERTY_NOTIFICATION_TITLE,
                                         MSG.getMsg("result.notification.title"));
    TextAreaField descriptionField = new TextAreaField(PROPERTY_NOTIFICATION_MESSAGE,
                                                       MSG.getMsg("result.notification.message"));
    TextField targetField = new TextField(PROPERTY_NOTIFICATION_TARGETURL,
                                          MSG.getMsg("result.notification.targetURL"));
    targetField.setPlaceholder(MSG.getMsg("result.notification.targetURL.placeholder"));

    BooleanField criticalField = new BooleanField(PROPERTY_NOTIFICATION_CRITICAL,
                                                  MSG.getMsg("result.notification.critical"),
                                                  MSG.getMsg("result.notification.critical.label"));
    // Every branch below assigns it, so the returned field list never holds a null receiver field.
    Field receiverField = null;

    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    // Managers with the plugin loaded get a picker for users and groups; everyone else only sees a
    // read-only label.
    if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
        && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
      receiverField = new UserAndGroupSelectField(PROPERTY_NOTIFICATION_RECEIVER);
      // No prefill when there is no current user or it is the privileged account; the picker then
      // starts without a value.
      if (currentUser != null && !currentUser.getID().equals(UserManager.PRIVILEGED_ACCOUNT_ID)) {
        // Prefill the user and group select with the currently logged in user.
        Map<Type, Set<GUID>> targetMap = new HashMap<Type, Set<GUID>>();
        Set<GUID> userSet = new HashSet<GUID>();
        userSet.add(currentUser.getID());
        targetMap.put(Type.user, userSet);
        targetMap.put(Type.group, new HashSet<GUID>());
        // The prefill uses the same JSON map shape the action and validate parse: one user entry
        // with the current user and an empty group set.
        receiverField.setValue(new Json().toJson(targetMap));
      }
    } else {
      // Only the current user or an error message is shown.
      if (currentUser == null || currentUser.getID().equals(UserManager.PRIVILEGED_ACCOUNT_ID)) {
        receiverField = new LabelField(PROPERTY_NOTIFICATION_RECEIVER_RESTRICTED,
                                       MSG.getMsg("result.notification.receiver"),
                                       MSG.getMsg("result.notification.error.receiverunknown"));
      } else {
        receiverField = new LabelField(PROPERTY_NOTIFICATION_RECEIVER_RESTRICTED, MSG.getMsg("result.notification.receiver"),
                                       currentUser.getDisplayName());

      }
      receiverField.setConditions(Arrays.asList(DisableCondition.disabled(descriptionField,
                                                                          FieldCondition.OP.notequal,
                                                                          "true")));
    }
    // Lists jobresult, the key NotificationResultAction fills from text results for the
    // [jobresult] placeholder.
    List<String> requiredTypes = new ArrayList<>();
    requiredTypes.add("jobresult");
    return new ResultActionInfo(EXTENSION_NAME, name, description, url, help,
                                Arrays.asList(titleField, descriptionField, targetField, criticalField, receiverField),
                                requiredTypes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validate(@Nonnull ResultActionDefinition definition, @Nullable GUID taskID) throws ValidationException {
    // All problems are collected first and thrown together in one ValidationException, so the user
    // sees every missing value at once.
    List<String> errors = new ArrayList<>();
    String title = definition.getProperty(PROPERTY_NOTIFICATION_TITLE);
    String message = definition.getProperty(PROPERTY_NOTIFICATION_MESSAGE);

    // The supplier defers the message lookup until a value is actually blank.
    addErrorIfBlank(title, errors, () -> MSG.getMsg("result.notification.error.noTitle"));
    addErrorIfBlank(message, errors, () -> MSG.getMsg("result.notification.error.noMessage"));

    // Receiver rules only apply when getInformation offered the picker field under the same
    // condition.
    if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
        && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
      String receiver = definition.getProperty(PROPERTY_NOTIFICATION_RECEIVER);
      addErrorIfBlank(receiver, errors, () -> MSG.getMsg("result.notification.error.noReceiver"));
      // A null or empty receiver has already produced noReceiver above, so parsing is skipped for
      // it.
      if (receiver != null && !receiver.isEmpty()) {
        // check if any receivers are available
        Json json = new Json();
        HashMap<Type, HashSet<GUID>> map = null;
        try {
          map = json.fromJson(receiver,
                                                            new JsonParameterizedType(HashMap.class,
                                                                                      new java.lang.reflect.Type[]{
                                                                                        Type.class,
                                                                                        new JsonParameterizedType(HashSet.class,
                                                                                                                  new java.lang.reflect.Type[]{
                                                                                                                    GUID.class})}));

        } catch (JsonException e) {
          // ignore
          map = new HashMap<>();
        }
        // Unparseable JSON was replaced by an empty map, so it also ends with a count of 0.
        // Example: one user and two groups give 3; the IDs are not checked for existence here.
        int recipientCount = (map.get(Type.user) == null ? 0 : map.get(Type.user).size())
                            + (map.get(Type.group) == null ? 0 : map.get(Type.group).size());
        if (recipientCount == 0) {
          errors.add(MSG.getMsg("result.notification.error.noReceiver"));
        }
      }
    }
    if (!errors.isEmpty()) {
      throw new ValidationException(errors);
    }
  }

  /**
   * Add a new error message if the string is null or blank.
   *
   * @param value       the string to test
   * @param errors      the error list
   * @param errorSupply a supplier that can create the error message
   */
  private void addErrorIfBlank(String value, List<String> errors, Supplier<String> errorSupply) {
    // Null and whitespace-only strings both count as blank, e.g. "   " adds the error.
    if (value == null || value.trim().isEmpty()) {
      errors.add(errorSupply.get());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition) {
    List<SummaryEntry> entries = new ArrayList<SummaryEntry>();

    entries.add(new SummaryEntry(MSG.getMsg("result.notification.summary.title"),
                                 definition.getProperty(PROPERTY_NOTIFICATION_TITLE)));
    entries.add(new SummaryEntry(MSG.getMsg("result.notification.summary.message"),
                                 definition.getProperty(PROPERTY_NOTIFICATION_MESSAGE)));
    // The target URL and critical rows appear only when set; title and message rows are always
    // added.
    String targetURL = definition.getProperty(PROPERTY_NOTIFICATION_TARGETURL);
    if (!StringFunctions.isEmpty(targetURL)) {
      entries.add(new SummaryEntry(MSG.getMsg("result.notification.summary.targetURL"), targetURL));
    }
    boolean critical = Boolean.parseBoolean(definition.getProperty(PROPERTY_NOTIFICATION_CRITICAL));
    if (critical) {
      entries.add(new SummaryEntry(MSG.getMsg("result.notification.summary.critical"),
                                   MSG.getMsg("result.notification.summary.critical.label")));
    }

    Json json = new Json();
    // A missing or unparseable receiver property leaves the empty map, which later leads to the
    // noReceiver text.
    String targetIds = definition.getProperty(PROPERTY_NOTIFICATION_RECEIVER);
    Map<Type, Set<GUID>> map = new HashMap<>();
    if (targetIds != null) {
      try {
        map = json.fromJson(targetIds, new JsonParameterizedType(HashMap.class, new java.lang.reflect.Type[]{
          Type.class,
          new JsonParameterizedType(HashSet.class, new java.lang.reflect.Type[]{
            GUID.class
          })
        }));
      } catch (JsonException e) {
        // ignore
      }
    }

    StringBuilder sb = new StringBuilder();
    UserManager um = UserManager.getInstance();
    UserGroupManager ugm = UserGroupManager.getInstance();
    // Absent entries become empty sets so both counts below start at zero.
    Set<GUID> targetUserIds = map.get(Type.user);
    if (targetUserIds == null) {
      targetUserIds = new HashSet<>();
    }
    Set<GUID> targetGroupIds = map.get(Type.group);
    if (targetGroupIds == null) {
      targetGroupIds = new HashSet<>();
    }

    // Counts start from all stored IDs and, in the manager branch, are reduced for each user or
    // group that no longer resolves or is inactive.
    int userCount = targetUserIds.size();
    int groupCount = targetGroupIds.size();

    // Same test as in getInformation and validate.
    if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
        && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
      // Filled with the display name of the first resolvable entry met in set iteration; the
      // summary names it and gives the rest as a count.
      String first = "";
      String firstGroup = "";

      for (GUID user : targetUserIds) {
        if (user != null) {
          UserAccount userAccount = um.getUserAccount(user);
          if (userAccount != null) {
            if (first.isEmpty()) {
              first = userAccount.getDisplayName();
            }
          } else {
            // Account does not exist anymore
            userCount--;
          }
        }
      }

      for (GUID group : targetGroupIds) {
        if (group != null) {
          UserGroupInfo ugi = ugm.getGroup(group);
          if (ugi != null && ugi.isActive()) {
            if (firstGroup.isEmpty()) {
              firstGroup = ugi.getDisplayName();
            }
          } else {
            // Group does not exist anymore or is inactive
            groupCount--;
          }
        }
      }


      if (groupCount > 0) {
        // Passes the first group's name and the number of further groups, e.g. 3 valid groups give
        // firstGroup and 2.
        sb.append(MSG.getMsg("notificationtemplate.recipient.groups", firstGroup, groupCount - 1));
        if (userCount > 0) {
          sb.append(" ").append(MSG.getMsg("notificationtemplate.recipient.and")).append(" ");
        }
      }
      if (userCount > 0) {
        sb.append(MSG.getMsg("notificationtemplate.recipient.users", first, userCount - 1));
      }
    } else {
      // Non-managers can only send to themselves, so the summary names the current user and counts
      // the stored receivers that would not be reached.
      UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
      // Example: stored users {current, A} and one group leave userCount 1 and groupCount 1,
      // reported as unable to send to one group and one user.
      if (userAccount != null && targetUserIds.contains(userAccount.getID())) {
        // The current user is the only allowed receiver, so it is not counted among the others
        targetUserIds.remove(userAccount.getID());
        userCount--;
      }
      // 0 is passed as the number of further users, as in the manager branch where the count
      // excludes the named entry.
      sb.append(userAccount == null ? MSG.getMsg("result.notification.error.receiverunknown")
                                    : MSG.getMsg("notificationtemplate.recipient.users", userAccount.getDisplayName(), 0));

      if (groupCount > 0 || userCount > 0) {
        sb.append(MSG.getMsg("notificationtemplate.recipient.unabletosendto"));
      }

      if (groupCount > 0) {
        sb.append(MSG.getMsg("notificationtemplate.recipient.groupcount", groupCount));
        if (userCount > 0) {
          sb.append(" ").append(MSG.getMsg("notificationtemplate.recipient.and2")).append(" ");
        }
      }

      if (userCount > 0) {
        sb.append(MSG.getMsg("notificationtemplate.recipient.usercount", userCount));
      }
    }

    // Only the manager branch can leave this empty, e.g. when every stored user and group is gone
    // or inactive; the other branch always appends text for the current user.
    if (sb.length() == 0) {
      // Empty can happen if there is no correct receiver
      sb.append(MSG.getMsg("result.notification.error.noReceiver"));
    }

    entries.add(new SummaryEntry(MSG.getMsg("result.notification.summary.receiver"), sb.toString()));

    return new SummaryInfo(entries);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected NotificationResultAction createInstanceFrom(@Nonnull ResultActionDefinition definition, @Nullable GUID taskID) {
    // Passes the raw property strings; the action parses the critical flag in its constructor and
    // the receiver JSON only when it runs.
    return new NotificationResultAction(definition.getProperty(PROPERTY_NOTIFICATION_TITLE),
                                        definition.getProperty(PROPERTY_NOTIFICATION_MESSAGE),
                                        definition.getProperty(PROPERTY_NOTIFICATION_TARGETURL),
                                        definition.getProperty(PROPERTY_NOTIFICATION_RECEIVER),
                                        definition.getProperty(PROPERTY_NOTIFICATION_CRITICAL));
  }

  /**
   * Returns the result flavors supported by this action.
   *
   * @param definition the action definition
   * @return the supported flavors
   */
  public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition definition) {
    // Same list for every definition: NONE, and TEXT, which is what the action reads for
    // [jobresult].
    return Arrays.asList(ResultFlavor.NONE, ResultFlavor.TEXT);
  }
}
