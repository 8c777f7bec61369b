package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * Holds the transmitted notification settings.
 *
 * @see com.inet.notification.NotificationSettings
 */
@JsonData
public class NotificationSettingsDescription
{

    /**
     * This is a two-level map: group id, then dispatcher, then an active flag. For example, group
     * id to {dispatcher: false} turns that dispatcher off for that group.
     */
    private Map<String, Map<String, Boolean>> activeStates;

    private boolean grouping;

    /**
     * There are no getters for groups or dispatcher here.
     */
    private List<NotificationGroupDescription> groups;

    private List<NotificationDispatcherDescription> dispatcher;

    /**
     * After this constructor all references are null and grouping is false until the JSON mapping
     * fills them.
     */
    private NotificationSettingsDescription()
    {
        // for json
    }

    /**
     * Creates a new notification settings description.
     *
     * @param groups list of available notification groups
     * @param dispatcher list of available dispatchers
     * @param activeStates the active states. the key of the map is the sha256 hashed notification group name, for which
     *            the boolean is true or false whether the notifications are active or not. The second map contains the
     *            notification dispatcher and the corresponding boolean whether the notification dispatcher is active or
     *            not.
     * @param grouping if true the GUI should group the notifications by the defined groups
     */
    public NotificationSettingsDescription( List<NotificationGroupDescription> groups,
                                            List<NotificationDispatcherDescription> dispatcher, Map<String, Map<String, Boolean>> activeStates, boolean grouping )
    {
        // All collections are kept by reference, so changes the caller makes afterwards show in
        // this object.
        this.groups = groups;
        this.dispatcher = dispatcher;
        this.activeStates = activeStates;
        this.grouping = grouping;
    }

    /**
     * Gets the active states. the key of the map is the ID of the notification group, for which the boolean is true or
     * false whether the notifications are active or not. The second map contains the notification dispatcher and the
     * corresponding boolean whether the notification dispatcher is active or not.
     *
     * @return the active states.
     */
    public Map<String, Map<String, Boolean>> getActiveStates()
    {
        // This returns the stored map itself, so edits through it change this description.
        return activeStates;
    }

    /**
     * Returns whether the notifications should be grouped or not
     *
     * @return true if the notifications should be grouped
     */
    public boolean isGrouping()
    {
        return grouping;
    }

}
