/*
 * Deletes, for a logged-in client, every non-permanent notification of the current user that was
 * created no later than the newest timestamp the client reports knowing. It reads the user's
 * notifications through the shared dispatcher, collects the matching IDs and hands them back to
 * the dispatcher in a single delete call. Requests without a current account are rejected with a
 * localized client message.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.DeleteAllNotificationsRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles "deleteallnotifications" calls from the client
 *
 *
 */
public class DeleteAllNotificationsHandler extends ServiceMethod<DeleteAllNotificationsRequestData, Void> {

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher the web notification dispatcher
     */
    public DeleteAllNotificationsHandler(WebNotificationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns name of the method
     *
     * @return {@link String} with the name.
     */
    @Override
    public String getMethodName() {
        return "notification_deleteallnotifications";
    }

    /**
     * type of the method
     *
     * @return MethodType
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(HttpServletRequest request, HttpServletResponse response, DeleteAllNotificationsRequestData requestData) throws IOException {
        // Without a logged-in account the deletion has no owner, so the call fails before the
        // dispatcher is touched.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account == null) {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
        }

        List<Notification> userNotifications = dispatcher.getNotificationsOfCurrentUser();
        List<GUID> ids = new ArrayList<>();
        for(Notification oneNotification : userNotifications) {
            if(!oneNotification.isPermanent()) {
                // Newer notifications are kept so ones the client has not shown yet survive; e.g.
                // with a last known time of 1000, notifications created at 900 and 1000 are
                // deleted and one created at 1100 stays.
                if(oneNotification.getCreated() <= requestData.getLastKnownCreated()) {
                    ids.add(oneNotification.getId());
                }
            }
        }

        // An empty ID list skips the dispatcher call entirely.
        if(!ids.isEmpty()) {
            dispatcher.deleteNotifications(account.getID(), ids);
        }

        return null;
    }
}
