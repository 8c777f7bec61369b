// Stand-in for the host program (i-net server API): a group of notifications the user can switch per dispatcher.
package com.inet.notification;

import java.net.URL;

import com.inet.config.structure.model.LocalizedKey;

/**
 * A group of notifications; registered as an extension, named by the notifications' grouping key.
 */
public interface NotificationGroup
{
    /**
     * @return the unique name, the grouping key of its notifications
     */
    String getExtensionName();

    /**
     * @return the parent group, null for a top level group
     */
    LocalizedKey getParentGroup();

    /**
     * @return the name shown to the user
     */
    String getDisplayName();

    /**
     * @return the icon of the group
     */
    URL getIconURL();

    /**
     * @return true if web notifications of this group are on when the user did not choose
     */
    boolean isDefaultActiveForWebnotifications();

    /**
     * @return true if the user can switch the group's dispatchers
     */
    boolean canBeConfiguredByUser();
}
