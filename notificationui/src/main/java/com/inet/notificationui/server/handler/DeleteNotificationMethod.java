/*
 * Deletes one notification, named in the client request, on behalf of the logged-in user through
 * the shared web notification dispatcher.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.DeleteNotificationRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class DeleteNotificationMethod extends ServiceMethod<DeleteNotificationRequestData, Void> {
  private WebNotificationDispatcher dispatcher;

  public DeleteNotificationMethod(WebNotificationDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public String getMethodName() {
    return "notification_deletenotification";
  }

  @Override
  public short getMethodType() {
    return 1;
  }


  @Override
  public Void invoke( HttpServletRequest httpServletRequest,
                      HttpServletResponse httpServletResponse,
                      DeleteNotificationRequestData deleteRequestData) throws IOException {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // Without a logged-in account the request fails with a localized client message, and the
    // dispatcher is never called.
    if (currentUserAccount == null) {
      throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
    }

    // The user's ID is passed together with the requested notification ID. Unlike the delete-all
    // handler, this method checks neither the permanent flag nor the creation time.
    dispatcher.deleteNotification(currentUserAccount.getID(), deleteRequestData.getNotificationToDelete());
    return null;
  }
}
