/*
 * Sends one notification, built from a configured title and message, to a set of user accounts as
 * a task planner result action. handle first collects recipients. Callers with the
 * users-and-groups manager permission use the JSON-configured groups and users, or every account
 * when the all-users group is listed. Other callers notify only themselves. The meta properties of
 * each result container are then fed into placeholder resolvers for title and message, the text is
 * truncated, and the notification is sent per recipient with progress updates. stopRequested sets
 * a volatile flag that handle checks before and during sending.
 */
package com.inet.notificationui.server.taskplanner;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.SystemPermissionChecker;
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
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task planner action to send notifications to users
 * 
 */
public class SendNotificationAction extends ResultAction
{
    /**
     * Volatile so a stop set from another thread is seen by the running handle, which checks it
     * once before resolving placeholders and again after each send.
     */
    private volatile boolean stopRequested;

    /**
     * handle overwrites this with the resolved and truncated text, so placeholders are gone after
     * the first run.
     */
    private String title;

    private String message;

    /**
     * JSON map from recipient type to a set of account or group GUIDs. An empty string means no
     * configured recipients, and it is only read when the caller has manager permission.
     */
    private String recipientsJson;

    private boolean critical;

    /**
     * Creates the action.
     * @param title the notification title, may contain placeholders
     * @param message the notification message, may contain placeholders
     * @param recipientsJson the recipients as JSON map of type to IDs
     * @param critical whether the notification is critical, as boolean string
     */
    public SendNotificationAction(String title, String message, String recipientsJson, String critical)
    {
        super();
        this.title = title;
        this.message = message;
        this.recipientsJson = recipientsJson;
        // Boolean.parseBoolean yields true only for "true" in any case, so null or any other text
        // makes the notification non-critical.
        this.critical = Boolean.parseBoolean(critical);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void handle(List<JobResultContainer> resultContainers) throws TaskExecutionException
    {
        // collected recipient account IDs
        Set<GUID> accountIDs = new LinkedHashSet<GUID>();
        UserManager userManager = UserManager.getInstance();
        boolean allUsers = false;
        // Decides the recipient source: managers use the configured list, everyone else gets only
        // their own account.
        if (SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER))
        {
            // read the configured recipients
            if (!recipientsJson.isEmpty())
            {
                // parse the recipient IDs by type
                HashMap<com.inet.usersandgroups.api.ui.Type, Set<GUID>> recipients;
                try
                {
                    // Parses into a HashMap of Type to HashSet of GUID. A parse failure is
                    // rethrown as TaskExecutionException before anything is sent.
                    recipients = new Json().fromJson(recipientsJson, new JsonParameterizedType(HashMap.class,
                            new Type[] { com.inet.usersandgroups.api.ui.Type.class, new JsonParameterizedType(HashSet.class, new Type[] { GUID.class }) }));
                }
                catch (JsonException e)
                {
                    throw new TaskExecutionException(e);
                }
                //groups
                Set<GUID> groups = recipients.get(com.inet.usersandgroups.api.ui.Type.group);
                if (groups != null)
                {
                    // When the all-users group is listed, group expansion and explicit users are
                    // both skipped, because sending later iterates over every account instead.
                    allUsers = groups.contains(UsersAndGroups.GROUPID_ALLUSERS);
                    if (!allUsers)
                    {
                        UserGroupManager ugm = UserGroupManager.getInstance();
                        for (GUID guid : groups)
                        {
                            UserGroupInfo group = ugm.getGroup(guid);
                            // Unknown or inactive groups are skipped together with their
                            // descendants.
                            if (group != null && group.isActive())
                            {
                                accountIDs.addAll(group.getMemberIDs());
                                // Members of all descendant groups are added too. The
                                // LinkedHashSet drops accounts that appear in several groups and
                                // keeps first-seen order.
                                List<UserGroupInfo> descendants = (List<UserGroupInfo>)(List)UserGroupTreeUtils
                                        .findDescendantGroups(group, ugm.getAllGroups()).getDescendantGroups();
                                for (UserGroupInfo node : descendants)
                                {
                                    accountIDs.addAll(node.getMemberIDs());
                                }
                            }
                        }
                    }
                }
                //users
                if (!allUsers)
                {
                    Set<GUID> users = recipients.get(com.inet.usersandgroups.api.ui.Type.user);
                    if (users != null)
                    {
                        accountIDs.addAll(users);
                    }
                }
            }
        }
        else
        {
            // add the current user account ID
            accountIDs.add(userManager.getCurrentUserAccountID());
        }

        NotificationManager notificationManager = NotificationManager.getInstance();
        setProgress(0);

        // Stopping here returns before any notification is sent and leaves progress at 0.
        if (stopRequested)
        {
            return;
        }

        // resolve title/message placeholders
        PlaceholderResolver subjectResolver = new PlaceholderResolver(title);
        PlaceholderResolver messageResolver = new PlaceholderResolver(message);

        // Every container's meta data is added to both resolvers in turn. The properties are
        // copied into a new map, so adding jobresult does not change the container's own map.
        for (int i = 0; i < resultContainers.size(); i++)
        {
            JobResultContainer resultContainer = resultContainers.get(i);
            // add meta data 
            Map<String, Object> metaProperties = resultContainer.getMetaProperties();
            Map<String, Object> map = (metaProperties == null) ? new HashMap<String, Object>()
                    : new HashMap<String, Object>(metaProperties);

            // add the job result specific information if we have a placeholder for this
            if (message.indexOf("[jobresult]") != -1)
            {
                // use the text results as job result
                for (TextResult tResult : (List<TextResult>)(List)resultContainer.getResults(ResultFlavor.TEXT))
                {
                    try
                    {
                        // Each text result overwrites the key, so with texts "a" then "b" the
                        // placeholder resolves to "b". The check only looks at the message, not
                        // the title.
                        map.put("jobresult", tResult.getText());
                    }
                    catch (IOException e)
                    {
                        throw new TaskExecutionException(e);
                    }
                }
                
                // ensure this always has some value
                if (map.get("jobresult") == null)
                {
                    // An empty value lets [jobresult] resolve to an empty string when the
                    // container has no text results.
                    map.put("jobresult", "");
                }
            }

            subjectResolver.addMetaData(map);
            messageResolver.addMetaData(map);
        }

        // final message from the resolver
        message = messageResolver.resolve();
        title = subjectResolver.resolve();

        if (message.length() > 2500) // note emoji count as multiple characters
        {
            // Length counts UTF-16 chars. A 3000-char message becomes 2497 chars plus "...",
            // exactly 2500.
            message = message.substring(0, 2497) + "...";
        }
        if (title.length() > 200) // note emoji count as multiple characters
        {
            // Same rule for the title: anything over 200 becomes 197 chars plus "...".
            title = title.substring(0, 197) + "...";
        }

        // initialize the recipients
        Iterator<GUID> it = (allUsers) ? userManager.getIteratorOverUserAccountIDs() : accountIDs.iterator();
        int accountCount = 0;
        // A single Notification instance with a fixed grouping key is sent to every recipient.
        Notification notification = new Notification(title, message);
        notification.setCritical(critical);
        notification.setGroupingKey("taskplanner.notification.action");
        while (it.hasNext())
        {
            notificationManager.sendNotification(it.next(), notification);

            // use an estimation of the account number to calculate percentage - it should not be so inaccurate
            accountCount++;
            if (allUsers)
            {
                // The account index count is an estimate of the total. For example, after 3 sends
                // with a count of 8, progress is ceil(37.5) = 38.
                setProgress((int)Math.ceil(accountCount / ((double)userManager.getIndexCount()) * 100));
            }
            else
            {
                // Here the denominator is the exact size of the collected set.
                setProgress((int)Math.ceil(accountCount / ((double)accountIDs.size()) * 100));
            }

            // Notifications already sent stay sent, and progress is not raised to 100 on a stop.
            if (stopRequested)
            {
                return;
            }
        }

        // Also reached when there were no recipients and the loop never ran.
        setProgress(100);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRequested()
    {
        // Only sets the flag. The running handle notices it at its next check.
        stopRequested = true;
    }
}
