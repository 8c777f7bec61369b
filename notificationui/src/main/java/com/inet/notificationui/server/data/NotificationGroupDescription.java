package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

/**
 * Holds some information about a notification group.
 */
@JsonData
public class NotificationGroupDescription
{

    private String id;

    private String displayName;

    /**
     * This is held as a LocalizedKey while displayName is a plain String.
     */
    private LocalizedKey parentGroup;

    private boolean canBeConfigured;

    /**
     * Creates a NotificationGroupDescription with default values. Needed for JSON.
     */
    public NotificationGroupDescription()
    {
        // for json
    }

    /**
     * Creates a new NotificationGroupDescription. The ID is the sha256 hash from the notification group name.
     * The NotificationGroupDescription is used to determine whether notifications are only active in certain
     * groups for a user.
     * 
     * @param id the transmitted sha256.
     * @param displayName the name of the group.
     * @param parentGroup the name of the group on which this notification group is a sub-group.
     * @param canBeConfigured <tt>true</tt> if this notification group can be configured by the user, <tt>false</tt>
     *            otherwise.
     */
    public NotificationGroupDescription( String id, String displayName, LocalizedKey parentGroup, boolean canBeConfigured )
    {
        // The id is stored as given. Nothing here computes or checks the hash, so callers must
        // supply the hashed group name.
        this.id = id;
        this.displayName = displayName;
        this.parentGroup = parentGroup;
        this.canBeConfigured = canBeConfigured;
    }

    /**
     * Gets the id of the notification group
     *
     * @return the id of the notification group.
     */
    public String getId()
    {
        // This is the only getter, and its value matches the outer keys of the
        // NotificationSettingsDescription active states.
        return id;
    }
}
