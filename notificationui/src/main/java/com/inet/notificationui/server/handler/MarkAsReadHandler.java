/*
 * Marks one notification, identified in the client's request, as read through the shared
 * dispatcher once a logged-in account has been confirmed.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.MarkAsReadRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handles "markasread" calls from the client
 *
 *
 */
public class MarkAsReadHandler extends ServiceMethod<MarkAsReadRequestData, Void> {

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher the web notification dispatcher
     */
    public MarkAsReadHandler(WebNotificationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns name of the method
     *
     * @return {@link String} with the name.
     */
    @Override
    public String getMethodName() {
        return "notification_markasread";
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
    public Void invoke(HttpServletRequest request, HttpServletResponse response, MarkAsReadRequestData requestData) throws IOException {
        // Only the presence of an account is checked; unlike the delete handlers, no account ID is
        // passed on to the dispatcher.
        if (UserManager.getInstance().getCurrentUserAccount() == null) {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
        }
        // The Void result is null because the client expects no data back.
        dispatcher.markAsRead(requestData.getNotificationToMarkAsRead());
        return null;
    }
}
