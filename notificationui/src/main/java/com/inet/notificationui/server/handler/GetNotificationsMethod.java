package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.GetNotificationResponseData;
import com.inet.notificationui.server.data.GetNotificationsRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Service method "notification_getnotifications": returns one page of the current user's
 * notifications plus unread count, total and newest timestamp.
 */
public class GetNotificationsMethod extends  ServiceMethod<GetNotificationsRequestData, GetNotificationResponseData> {
  private WebNotificationDispatcher dispatcher;

  public GetNotificationsMethod(WebNotificationDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public String getMethodName() {
    return "notification_getnotifications";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public GetNotificationResponseData invoke( HttpServletRequest httpServletRequest,
                                             HttpServletResponse httpServletResponse,
                                             GetNotificationsRequestData getRequestData) throws IOException {
    // Taken before fetching, so markAllAsRead receives the request's start time.
    long silentUntil = System.currentTimeMillis();

    if (UserManager.getInstance().getCurrentUserAccount() == null) {
      throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
    }
    List<Notification> userNotifications = dispatcher.getNotificationsOfCurrentUser();
    // Silent requests leave the read state unchanged.
    if (!getRequestData.isSilentRequest()) {
      dispatcher.markAllAsRead(silentUntil);
    }

    long unreadCount = userNotifications
            .stream()
            .filter(n -> n.isUnread())
            .count();

    // Calculate the changes since the last request
    HashMap<GUID, Long> createdMap = getRequestData.getCreatedMap();

    // Size of the full list; the page below may be shorter.
    int totalCount = userNotifications.size();

    List<Notification> changedNotifications = new ArrayList<>();
    List<GUID> loadedNotificationIds = new ArrayList<>();

    // Example: normal 300, permanent 100, normal 200 sorts to permanent 100, 300, 200. Equal
    // timestamps fall back to the GUID string.
    userNotifications.sort((n1, n2) -> {
      // Permanent notifications are always handled as less than non permanent
      if (n1.isPermanent() && !n2.isPermanent()) {
        return -1;
      }
      if (!n1.isPermanent() && n2.isPermanent()) {
        return 1;
      }
      // 1. Sort by created date
      // We reverse the order by swapping n1 and n2
      int compare = Long.compare(n2.getCreated(), n1.getCreated());
      if (compare != 0) {
        return compare;
      }
      // To have a deterministic sort we also need
      // second criteria
      // 2. Sort by ID
      return n1.getId().toString().compareTo(n2.getId().toString());
    });

    for (Notification notification : userNotifications) {
      // targetSize caps the page; 0 or less yields empty lists.
      if (loadedNotificationIds.size() >= getRequestData.getTargetSize()) {
        break;
      }

      loadedNotificationIds.add(notification.getId());

      // Get the timestamp for this notification if it was seen at the last request
      Long created = createdMap.get(notification.getId());
      // The Long is unboxed for ==, so values are compared, not references.
      if (created != null && notification.getCreated() == created) {
        // The notification is known and its created date is the same
        // This notification must not be updated
        continue;
      }

      // Bring the notification to the client
      changedNotifications.add(notification);
    }

    // Stays 0 when the user has no notifications.
    long newestCreated = 0;

    Optional<Notification> newest = userNotifications.stream().max(Comparator.comparing(Notification::getCreated));
    if (newest.isPresent()) {
      newestCreated = newest.get().getCreated();
    }


    return new GetNotificationResponseData(loadedNotificationIds, unreadCount, changedNotifications, totalCount, newestCreated);
  }
}
