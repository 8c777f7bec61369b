/*
 * Defines the notification group for notifications raised by task-planner actions. It sits under a
 * parent group keyed "taskplanner.notification", shows a localized name and a 32-pixel icon, and
 * is on by default for web notifications. Users may configure it only when the system permission
 * check for "taskplanner" passes.
 */
package com.inet.notificationui.server.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.notification.NotificationGroup;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

/**
 * A {@link NotificationGroup} for notifications from Taskplaner task actions.
 *
 */
public class TaskPlannerActionGroup implements NotificationGroup {

    @Override
    public String getExtensionName() {
        return "taskplanner.notification.action";
    }

    @Override
    public LocalizedKey getParentGroup() {
        return new LocalizedKey("taskplanner.notification",
                NotificationServerPlugin.MSG.getMsg("taskplanner.plugin.id"));
    }

    @Override
    public String getDisplayName() {
        return NotificationServerPlugin.MSG.getMsg("taskplanner.notification.action.displayname");
    }

    @Override
    public URL getIconURL() {
        // Class.getResource returns null when the icon is missing from the classpath.
        return NotificationServerPlugin.class
                .getResource("/com/inet/notificationui/server/taskplanner/taskplanner_action_32.png");
    }

    @Override
    public boolean isDefaultActiveForWebnotifications() {
        return true;
    }

    @Override
    public boolean canBeConfiguredByUser() {
        return SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("taskplanner"));
    }
}
