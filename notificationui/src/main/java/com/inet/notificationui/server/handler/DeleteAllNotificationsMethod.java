/*
 * Deletes, for the logged-in user, every non-permanent notification created at or before a cutoff
 * time sent by the client. invoke first checks that a user is logged in. It then filters the
 * dispatcher's list of the current user's notifications and passes the collected IDs to the
 * dispatcher in a single batch call.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class DeleteAllNotificationsMethod extends ServiceMethod<DeleteAllNotificationsRequestData, Void> {
  private WebNotificationDispatcher dispatcher;

  public DeleteAllNotificationsMethod(WebNotificationDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public String getMethodName() {
    return "notification_deleteallnotifications";
  }

  @Override
  public short getMethodType() {
    return 1;
  }


  @Override
  public Void invoke( HttpServletRequest httpServletRequest,
                      HttpServletResponse httpServletResponse,
                      DeleteAllNotificationsRequestData deleteRequestData) throws IOException {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    if (currentUserAccount == null) {
      // Anonymous requests are rejected with a localized message before any notification is read
      // or deleted.
      throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
    }

    List<Notification> userNotifications = dispatcher.getNotificationsOfCurrentUser();

    List<GUID> toDelete = new ArrayList<>();

    for (Notification userNotification : userNotifications) {
      // The comparison is inclusive. With a cutoff of 1000, a notification created at 1000 is
      // deleted and one created at 1001 is kept. Permanent notifications are never collected here,
      // whatever their age.
      if (!userNotification.isPermanent() &&
              userNotification.getCreated() <= deleteRequestData.getLastKnownCreated()) {
        toDelete.add(userNotification.getId());
      }
    }

    // The dispatcher is called only when at least one notification matched.
    if (!toDelete.isEmpty()) {
      dispatcher.deleteNotifications(currentUserAccount.getID(), toDelete);
    }

    return null;
  }
}
