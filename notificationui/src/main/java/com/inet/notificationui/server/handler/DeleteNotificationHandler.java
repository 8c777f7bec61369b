/*
 * Deletes one notification chosen by the client on behalf of the logged-in user. It rejects calls
 * without a current account and hands the account ID and the requested notification ID to the
 * shared dispatcher.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.DeleteNotificationRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handles "deletenotification" calls from the client
 *
 *
 */
public class DeleteNotificationHandler extends ServiceMethod<DeleteNotificationRequestData, Void> {

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher the web notification dispatcher
     */
    public DeleteNotificationHandler(WebNotificationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns name of the method
     *
     * @return {@link String} with the name.
     */
    @Override
    public String getMethodName() {
        return "notification_deletenotification";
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
    public Void invoke(HttpServletRequest request, HttpServletResponse response, DeleteNotificationRequestData requestData) throws IOException {
        // The account is looked up on every call, so one handler instance serves every user; a
        // missing account ends the call with a localized message.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account == null) {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
        }
        // The account ID is passed along with the notification ID so the dispatcher gets the
        // caller as well as the target. The method returns null because the call sends no data
        // back.
        dispatcher.deleteNotification(account.getID(), requestData.getNotificationToDelete());
        return null;
    }
}
