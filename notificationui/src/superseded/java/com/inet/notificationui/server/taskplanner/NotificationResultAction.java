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
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result action that creates a Notification from the job results and sends it to the selected receivers.
 *
 */
public class NotificationResultAction extends ResultAction
{
    /**
     * Set by stopRequested() on another thread and read inside handle(). Volatile makes the change
     * visible to the sending loop.
     */
    private volatile boolean stopRequested;

    private String title;

    private String message;

    private String receivers;

    private boolean critical;

    /**
     * Creates a NotificationResultAction
     *
     * @param title of the notification
     * @param message used as content for the notification
     * @param receivers the receivers, who should receive the notification. The value has to be a JSON-serialized
     *            Map<{@link Type}, Set<{@link GUID}>>: Type states, whether the IDs belong to a user or group
     * @param criticalValue true, if the message should be marked as critical
     */
    public NotificationResultAction( String title, String message, String receivers, String criticalValue )
    {
        this.title = title;
        this.message = message;
        this.receivers = receivers;
        // Only "true", ignoring case, enables critical. Null and any other text give false.
        this.critical = Boolean.parseBoolean( criticalValue );
    }

    /**
     * {@inheritDoc}
     */
    protected void handle( List<JobResultContainer> resultContainers ) throws TaskExecutionException
    {
        // A LinkedHashSet drops users reached through several groups or also selected directly, so
        // each receives the notification once, in first-seen order.
        Set<GUID> receiverIDs = new LinkedHashSet<>();

        UserManager manager = UserManager.getInstance();
        boolean sendToAllUsers = false;
        // Only callers with the users and groups manager permission may pick receivers. Everyone
        // else sends only to themselves, and the configured receivers are ignored.
        if (SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
            // the receivers are serialized as JSON of Map<Type, Set<GUID>>, so we parse the
            // selected user and group
            if (!receivers.isEmpty())
            {
                // An empty receivers string selects nobody, so no notification is sent.
                HashMap<Type, Set<GUID>> parsedReceiver;
                try
                {
                    parsedReceiver = new Json().fromJson(receivers,
                                                         new JsonParameterizedType(HashMap.class,
                                                                                   Type.class,
                                                                                   new JsonParameterizedType(
                                                                                                             HashSet.class,
                                                                                                             GUID.class)));
                }
                catch (JsonException e)
                {
                    // Unparseable receivers abort the task instead of sending to a partial list.
                    throw new TaskExecutionException(e);
                }

                Set<GUID> groupIDs = parsedReceiver.get(Type.group);
                if (groupIDs != null)
                {
                    // if group "All users" is in the list, sending a notification to all accounts is needed
                    if (groupIDs.contains(UsersAndGroups.GROUPID_ALLUSERS))
                    {
                        // The group "All users" overrides the selection: the selected groups and
                        // users are skipped, and every account is iterated instead.
                        sendToAllUsers = true;
                    }

                    // if no group "All users" is in the list, fetch all members of the selected groups and their
                    // descendant groups as receivers
                    if (!sendToAllUsers)
                    {
                        UserGroupManager ugm = UserGroupManager.getInstance();
                        for (GUID groupID : groupIDs)
                        {
                            UserGroupInfo group = ugm.getGroup(groupID);
                            // Groups deleted since the task was configured are skipped rather than
                            // failing the task.
                            if (group == null)
                            {
                                // group has been deleted
                                continue;
                            }
                            receiverIDs.addAll(group.getMemberIDs());

                            // Members of all descendant groups are included, not only direct
                            // members of the selected group.
                            final List<UserGroupInfo> allDescendantGroups =
                                UserGroupTreeUtils.findDescendantGroups(group, ugm.getAllGroups()).getDescendantGroups();

                            for (UserGroupInfo subGroup : allDescendantGroups)
                            {
                                receiverIDs.addAll(subGroup.getMemberIDs());
                            }
                        }
                    }
                }
                // fetch the selected users as receivers
                if (!sendToAllUsers)
                {
                    Set<GUID> userIDs = parsedReceiver.get(Type.user);
                    if (userIDs != null)
                    {
                        receiverIDs.addAll(userIDs);
                    }
                }
            }
        }
        else
        {
            // without the users and groups manager permission only the current user receives the notification
            receiverIDs.add(manager.getCurrentUserAccountID());
        }

        NotificationManager notificationManager = NotificationManager.getInstance();

        int percentage = 0;
        setProgress(percentage);

        // A stop requested before this point ends the task without sending anything.
        if (stopRequested)
        {
            return;
        }

        // resolve the placeholders in the title and message with the meta data of the job results ([jobresult]
        // etc.)
        PlaceholderResolver titleResolver = new PlaceholderResolver(title);
        PlaceholderResolver messageResolver = new PlaceholderResolver(message);
        for (int i = 0; i < resultContainers.size(); i++)
        {
            JobResultContainer container = resultContainers.get(i);
            Map<String, Object> metaProperties = container.getMetaProperties();
            Map<String, Object> result = metaProperties == null ? new HashMap<>() : new HashMap<>(metaProperties);
            // do not read the results, if the message does not contain the placeholder [jobresult]
            if (message.contains("[jobresult]"))
            {
                // When a container has several text results, the last one wins.
                for (TextResult textResult : (List<TextResult>) (List) container.getResults(ResultFlavor.TEXT))
                {
                    try
                    {
                        result.put("jobresult", textResult.getText());
                    }
                    catch (IOException e)
                    {
                        throw new TaskExecutionException(e);
                    }
                }
                // delete [jobresult] placeholder, if no job result was found
                if (result.get("jobresult") == null)
                {
                    // An empty value makes the placeholder resolve to nothing when no text result
                    // exists.
                    result.put("jobresult", "");
                }
            }

            // The metadata of every container is added to both resolvers.
            titleResolver.addMetaData(result);
            messageResolver.addMetaData(result);
        }
        message = messageResolver.resolve();
        title = titleResolver.resolve();
        // check the maximum message length and shorten it, if it is too long
        if (message.length() > 2500)
        {
            // The message is capped at 2500 characters including the ellipsis: 2497 characters
            // plus "..." gives 2500.
            message = message.substring(0, 2497) + "...";
        }

        // check the maximum title length and shorten it, if it is too long
        if (title.length() > 200)
        {
            // The title is capped at 200 characters: 197 characters plus "..." gives 200.
            title = title.substring(0, 197) + "...";
        }

        Iterator<GUID> targetUserIDs;
        if (sendToAllUsers)
        {
            targetUserIDs = manager.getIteratorOverUserAccountIDs();
        }
        else
        {
            targetUserIDs = receiverIDs.iterator();
        }

        // One notification instance is built and sent to every receiver.
        Notification notification = new Notification(title, message);
        notification.setCritical(critical);
        notification.setGroupingKey("taskplanner.notification.action");

        int userIndex = 0;
        while (targetUserIDs.hasNext())
        {
            // send notification
            notificationManager.sendNotification(targetUserIDs.next(), notification);
            userIndex++;
            if (sendToAllUsers)
            {
                // Progress is rounded up. Example: with 3 receivers it reports 34, 67 and then
                // 100.
                percentage = (int) Math.ceil((double) userIndex / (double) manager.getIndexCount() * 100);
            }
            else
            {
                percentage = (int) Math.ceil((double) userIndex / (double) receiverIDs.size() * 100);
            }
            setProgress(percentage);
            // A stop is honored after each send. Notifications already sent are not withdrawn.
            if (stopRequested)
            {
                return;
            }
        }
        // 100 is reported even when there were no receivers and the loop never ran.
        setProgress(100);
    }

    /**
     * {@inheritDoc}
     */
    public void stopRequested()
    {
        stopRequested = true;
    }
}
