/*
 * Builds the task planner form for the notification result action, checks a saved definition,
 * writes its summary text and turns the definition into a NotificationResultAction. The receiver
 * property holds a JSON map from Type (user or group) to a set of GUIDs; getInformation writes a
 * default of that shape, and validate and getSummary parse it back with the same parameterized
 * type. getInformation, validate and getSummary each branch on whether the "usersandgroupsmanager"
 * plugin is loaded and the current account has the users-and-groups manager permission: with both,
 * receivers are freely chosen, otherwise only the current account is shown. The property constants
 * link each form field to the value read back from the definition.
 */
package com.inet.notificationui.server.taskplanner;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.notificationui.NotificationServerPlugin;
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

/**
 * Factory to create NotificationResultActions
 *
 */
@InternalApi
public class NotificationResultActionFactory extends ResultActionFactory<NotificationResultAction>
{

    /**
     * The identification name of this extension.
     */
    public static final String EXTENSION_NAME = "result.notification";

    /**
     * Property keys of the form fields; validate, getSummary and createInstanceFrom read the same
     * keys from the ResultActionDefinition, so a field and its read-back must keep using the same
     * constant.
     */
    public static final String PROPERTY_NOTIFICATION_TITLE = "notificationTitle";

    public static final String PROPERTY_NOTIFICATION_MESSAGE = "notificationMessage";

    public static final String PROPERTY_NOTIFICATION_RECEIVER = "notificationReceiver";

    /**
     * Key of the read-only label used when receivers cannot be chosen; the actual receiver
     * selection is always read from PROPERTY_NOTIFICATION_RECEIVER.
     */
    public static final String PROPERTY_NOTIFICATION_RECEIVER_RESTRICTED = "notificationReceiverRestricted";

    /**
     * Stored as a string; Boolean.parseBoolean turns "true" in any letter case into critical, and
     * any other value, including null, into not critical.
     */
    public static final String PROPERTY_NOTIFICATION_CRITICAL = "notificationCritical";

    /**
     * Create a new NotificationResultActionFactory.
     */
    public NotificationResultActionFactory()
    {
        // The same name is passed to ResultActionInfo in getInformation, so the factory and its
        // form description share one identifier.
        super(EXTENSION_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation(GUID taskID)
    {
        // Texts are looked up in the plugin's message bundle by key, so the form is shown in the
        // bundle's language.
        String name = NotificationServerPlugin.MSG.getMsg("result.notification.name");
        String description = NotificationServerPlugin.MSG.getMsg("result.notification.description");
        // Class.getResource returns null if the image is not on the classpath, in which case no
        // icon URL is passed on.
        URL iconURL = getClass().getResource("/com/inet/notificationui/server/taskplanner/notification_32.png");
        String helpURL = "taskplanner.action.notification";
        // The fields appear in the form in the order they are listed when the ResultActionInfo is
        // built: title, message, critical flag, receiver.
        var titleField =
            new TextField(PROPERTY_NOTIFICATION_TITLE, NotificationServerPlugin.MSG.getMsg("result.notification.title"));
        var messageField = new TextAreaField(PROPERTY_NOTIFICATION_MESSAGE,
                                             NotificationServerPlugin.MSG.getMsg("result.notification.message"));
        var criticalField = new BooleanField(PROPERTY_NOTIFICATION_CRITICAL,
                                             NotificationServerPlugin.MSG.getMsg("result.notification.critical"),
                                             NotificationServerPlugin.MSG.getMsg("result.notification.critical.label"));
        // Set on every branch below, either to a user and group selection or to a read-only label,
        // so the list at the end never contains null.
        Field receiverField = null;
        // Can be null; both branches below check this before using the account.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();

        // Determine whether the usersandgroups plugin is loaded and the currently executing account has the right to use it.
        if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
            && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER))
        {
            // Free selection of users and groups is offered only when the plugin is loaded and the
            // account has the manager permission.
            receiverField = new UserAndGroupSelectField(PROPERTY_NOTIFICATION_RECEIVER);
            if (currentUser != null)
            {
                // The default selects just the current account as user and an empty group set,
                // serialized in the same Type to GUID-set shape that validate, getSummary and the
                // action parse.
                HashMap<Type, Set<GUID>> initValue = new HashMap<>();
                final Set<GUID> userSet = new HashSet<>();
                userSet.add(currentUser.getID());
                initValue.put(Type.user, userSet);
                initValue.put(Type.group, new HashSet<>());

                receiverField.setValue(new Json().toJson(initValue));
            }
        }
        else
        {
            // Without manager access the receiver cannot be picked; the label shows the current
            // account's display name, or an error text when there is no current account.
            if (currentUser == null)
            {
                receiverField = new LabelField(PROPERTY_NOTIFICATION_RECEIVER_RESTRICTED,
                                               NotificationServerPlugin.MSG.getMsg("result.notification.receiver"),
                                               NotificationServerPlugin.MSG.getMsg("result.notification.error.receiverunknown"));
            }
            else
            {
                receiverField = new LabelField(PROPERTY_NOTIFICATION_RECEIVER_RESTRICTED,
                                               NotificationServerPlugin.MSG.getMsg("result.notification.receiver"),
                                               currentUser.getDisplayName());
            }
            receiverField.setConditions(Arrays.asList(DisableCondition.disabled(messageField, FieldCondition.OP.notequal, Boolean.toString(true))));
        }
        // set the FlowTypes, for which the creation of a notification is enabled
        List<String> flowTypeKeys = new ArrayList<>();
        // "jobresult" is the only flow type key given, matching the [jobresult] placeholder that
        // the action fills from text results.
        flowTypeKeys.add("jobresult");

        return new ResultActionInfo(EXTENSION_NAME, name, description, iconURL, helpURL,
                                    Arrays.asList(titleField, messageField, criticalField, receiverField), flowTypeKeys);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate(ResultActionDefinition resultActionDefinition, GUID taskID) throws ValidationException
    {
        // Errors are collected rather than thrown one by one, so a single ValidationException
        // lists every problem found.
        List<String> errorList = new ArrayList<>();
        String title = resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_TITLE);
        String message = resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_MESSAGE);

        // The message is passed as a Supplier so the bundle lookup happens only when the value is
        // actually blank.
        addIfBlank(title, errorList, () -> NotificationServerPlugin.MSG.getMsg("result.notification.error.noTitle"));
        addIfBlank(message, errorList, () -> NotificationServerPlugin.MSG.getMsg("result.notification.error.noMessage"));

        // The receiver is checked only in manager mode; otherwise it is not validated, since the
        // action then sends to the current account alone.
        if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
            && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER))
        {
            String receiver = resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_RECEIVER);
            addIfBlank(receiver, errorList, () -> NotificationServerPlugin.MSG.getMsg("result.notification.error.noReceiver"));
            // A null or empty value has already produced an error above; only a non-empty value is
            // parsed.
            if (receiver != null && !receiver.isEmpty())
            {
                HashMap<Type, Set<GUID>> parsedReceiver;

                try
                {
                    parsedReceiver = new Json().fromJson(receiver,
                                                         new JsonParameterizedType(HashMap.class,
                                                                                   Type.class,
                                                                                   new JsonParameterizedType(
                                                                                                             HashSet.class,
                                                                                                             GUID.class)));
                }
                catch (JsonException e)
                {
                    // Unparseable JSON is treated as an empty selection, so it ends in the
                    // noReceiver error below instead of an exception.
                    parsedReceiver = new HashMap<>();
                }
                // Counts selected IDs, not resolved members: a map with no users and two groups
                // gives 0 + 2 = 2 and passes, even if those groups have no members.
                int receiverCount =
                    (parsedReceiver.get(Type.user) == null ? 0 : parsedReceiver.get(Type.user).size())
                        + (parsedReceiver.get(Type.group) == null ? 0 : parsedReceiver.get(Type.group).size());
                if (receiverCount == 0)
                {
                    errorList.add(NotificationServerPlugin.MSG.getMsg("result.notification.error.noReceiver"));
                }
            }
        }
        // Any collected error fails validation; an empty list means the definition is accepted.
        if (!errorList.isEmpty())
        {
            throw new ValidationException(errorList);
        }
    }

    /**
     * Checks, if the given property is null or blank (whitespace) and adds the message to the list in that case.
     * 
     * @param property the property to check
     * @param list the list, which gets the message if the property is blank
     * @param getMsg the message to use
     */
    private void addIfBlank(String property, List<String> list, Supplier<String> getMsg)
    {
        // trim makes a whitespace-only value such as "   " count as blank, the same as null or "".
        if (property == null || property.trim().isEmpty())
        {
            list.add(getMsg.get());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(ResultActionDefinition resultActionDefinition)
    {
        // Entries are added in order: title, message, the critical marker only when set, then the
        // receiver description.
        List<SummaryEntry> entryList = new ArrayList<>();
        entryList.add(new SummaryEntry(NotificationServerPlugin.MSG.getMsg("result.notification.summary.title"),
                                       resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_TITLE)));
        entryList.add(new SummaryEntry(NotificationServerPlugin.MSG.getMsg("result.notification.summary.message"),
                                       resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_MESSAGE)));
        // A null or non-"true" property skips the critical entry entirely.
        if (Boolean.parseBoolean(resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_CRITICAL)))
        {
            entryList.add(new SummaryEntry(NotificationServerPlugin.MSG.getMsg("result.notification.summary.critical"),
                                           NotificationServerPlugin.MSG.getMsg("result.notification.summary.critical.label")));
        }
        String receiver = resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_RECEIVER);
        // Starts empty so that a missing or unparseable receiver gives zero users and zero groups
        // below.
        Map<Type, Set<GUID>> parsedReceiver = new HashMap<>();
        if (receiver != null)
        {
            try
            {
                parsedReceiver = new Json().fromJson(receiver,
                                                     new JsonParameterizedType(HashMap.class,
                                                                               Type.class,
                                                                               new JsonParameterizedType(HashSet.class, GUID.class)));
            }
            catch (JsonException e)
            {
                // keep the empty map
            }
        }
        StringBuilder receiverStringBuilder = new StringBuilder();

        UserManager userManager = UserManager.getInstance();
        UserGroupManager userGroupManager = UserGroupManager.getInstance();
        // Missing map entries are replaced with empty sets so the counts and loops below need no
        // null checks.
        Set<GUID> parsedUsers = parsedReceiver.get(Type.user);
        if (parsedUsers == null)
        {
            parsedUsers = new HashSet<>();
        }

        Set<GUID> parsedGroups = parsedReceiver.get(Type.group);
        if (parsedGroups == null)
        {
            parsedGroups = new HashSet<>();
        }

        // Counts start at the number of selected IDs and are lowered below for each ID that no
        // longer resolves.
        int userCount = parsedUsers.size();
        int groupCount = parsedGroups.size();
        // Determine whether the usersandgroups plugin is loaded and the currently executing account has the right to use it.
        if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
            && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER))
        {
            // fetch first user and group, which are to be used in the message
            String firstUser = "";
            String firstGroup = "";
            // Example: users {A, B, C} where B no longer exists gives userCount 2 and firstUser
            // set to a display name; null IDs are skipped without changing the count. "First"
            // follows the set's iteration order.
            for (GUID id : parsedUsers)
            {
                if (id != null)
                {
                    UserAccount user = userManager.getUserAccount(id);
                    if (user == null)
                    {
                        // user has been deleted
                        userCount--;
                    }
                    else if (firstUser.isEmpty())
                    {
                        firstUser = user.getDisplayName();
                    }
                }
            }
            // Groups are handled like users: each unresolvable group lowers groupCount, and the
            // first resolvable one supplies the name.
            for (GUID id : parsedGroups)
            {
                if (id != null)
                {
                    UserGroupInfo group = userGroupManager.getGroup(id);
                    if (group == null)
                    {
                        // group has been deleted
                        groupCount--;
                    }
                    else if (firstGroup.isEmpty())
                    {
                        firstGroup = group.getDisplayName();
                    }
                }
            }

            // The message gets the first group's name and how many others follow; three valid
            // groups pass firstGroup and 2.
            if (groupCount > 0)
            {
                receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.groups",
                                                                                 firstGroup,
                                                                                 groupCount - 1));
                // The joining word is inserted only when both a group part and a user part will be
                // written.
                if (userCount > 0)
                {
                    receiverStringBuilder.append(" ");
                    receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.and"));
                    receiverStringBuilder.append(" ");
                }
            }
            // Same pattern as for groups: first user's name plus the number of remaining users.
            if (userCount > 0)
            {
                receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.users",
                                                                                 firstUser,
                                                                                 userCount - 1));
            }
        }
        else
        {
            // In this scenario, only the current user can be chosen as receiver.
            // However, it is possible that users and/or groups have been configured (where the current creator has no right to edit
            // this)
            // So, the current user should get a notification and the text should inform that there are users and/or groups that won't
            // receive the notification
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            // The current account always receives the notification in this mode, so it is taken
            // out of the count; the remaining counts describe receivers that are skipped. Example:
            // users {current, X} and groups {G} give userCount 1 and groupCount 1.
            if (currentUser != null && parsedUsers.contains(currentUser.getID()))
            {
                parsedUsers.remove(currentUser.getID());
                userCount--;
            }
            // The current account is listed with zero further users, or an error text is written
            // when there is no current account.
            receiverStringBuilder.append(currentUser == null ? NotificationServerPlugin.MSG.getMsg("result.notification.error.receiverunknown")
                                         : NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.users",
                                                                             currentUser.getDisplayName(),
                                                                             0));
            // Deleted IDs are not removed in this branch, so these counts are the raw numbers of
            // selected IDs.
            if (groupCount > 0 || userCount > 0)
            {
                receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.unabletosendto"));
            }
            if (groupCount > 0)
            {
                receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.groupcount",
                                                                                 groupCount));
                if (userCount > 0)
                {
                    receiverStringBuilder.append(" ");
                    receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.and2"));
                    receiverStringBuilder.append(" ");
                }
            }
            if (userCount > 0)
            {
                receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("notificationtemplate.recipient.usercount",
                                                                                 userCount));
            }
        }
        // Stays empty only in manager mode when no resolvable user or group remains, which is then
        // reported as having no receiver.
        if (receiverStringBuilder.length() == 0)
        {
            receiverStringBuilder.append(NotificationServerPlugin.MSG.getMsg("result.notification.error.noReceiver"));
        }
        entryList.add(new SummaryEntry(NotificationServerPlugin.MSG.getMsg("result.notification.summary.receiver"),
                                       receiverStringBuilder.toString()));

        // Every path returns at least the title, message and receiver entries.
        return new SummaryInfo(entryList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NotificationResultAction createInstanceFrom(ResultActionDefinition resultActionDefinition, GUID taskID)
    {
        // Raw property strings are passed unchanged; the action parses the critical flag and the
        // receiver JSON itself.
        return new NotificationResultAction(resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_TITLE),
                                            resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_MESSAGE),
                                            resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_RECEIVER),
                                            resultActionDefinition.getProperty(PROPERTY_NOTIFICATION_CRITICAL));
    }

    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition resultActionDefinition)
    {
        // TEXT is the flavor the action reads to fill the [jobresult] placeholder; NONE is offered
        // as well.
        return Arrays.asList(ResultFlavor.NONE, ResultFlavor.TEXT);
    }

}
