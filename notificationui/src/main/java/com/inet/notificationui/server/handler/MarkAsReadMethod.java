/*
 * Marks one notification as read for a logged-in caller by passing the client's notification
 * reference to the web notification dispatcher.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.MarkAsReadRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class MarkAsReadMethod extends ServiceMethod<MarkAsReadRequestData, Void> {
  private WebNotificationDispatcher dispatcher;

  public MarkAsReadMethod(WebNotificationDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public String getMethodName() {
    return "notification_markasread";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public Void invoke(HttpServletRequest httpServletRequest,
                     HttpServletResponse httpServletResponse,
                     MarkAsReadRequestData markAsReadRequestData) throws IOException {
    // This only checks that some user is logged in. Unlike the delete handlers, no account ID is
    // passed on, so markAsRead receives just the notification reference from the request.
    if (UserManager.getInstance().getCurrentUserAccount() == null) {
      throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
    }

    dispatcher.markAsRead(markAsReadRequestData.getNotificationToMarkAsRead());
    return null;
  }
}
