package com.inet.notificationui.server.handler;

import com.inet.cache.shutdown.ShutdownManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.GetNotificationResponseData;
import com.inet.notificationui.server.data.GetNotificationsRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Handles "get notifications" calls from the client
 *
 *
 */
public class GetNotificationsHandler extends ServiceMethod<GetNotificationsRequestData, GetNotificationResponseData> {

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher the web notification dispatcher
     */
    public GetNotificationsHandler(WebNotificationDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns name of the method
     *
     * @return {@link String} with the name.
     */
    @Override
    public String getMethodName() {
        return "notification_getnotifications";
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

    /**
     * When the client wants to get a list of notifications from the server, it sends all necessary information to this
     * method, which processes that and sends back all relevant information e.g. showing the
     * notifications, new notifications since last read for the counter.
     *
     * @param requestData the data that the client sent
     * @return the response data, or null if a shutdown is in progress
     */
    @Override
    public GetNotificationResponseData invoke(HttpServletRequest request, HttpServletResponse response, GetNotificationsRequestData requestData) throws IOException {
        // Captured before the lock is taken, so markAllAsRead gets the moment the request arrived,
        // not the moment the semaphore was obtained.
        long now = System.currentTimeMillis();
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account == null) {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
        }

        // The login check runs first, so anonymous callers still get the error during shutdown;
        // logged-in callers get null here.
        if (ShutdownManager.isShutDownInProgress()) {
            return null;
        }

        List<Notification> userNotifications;
        // Per-account semaphore: fetching the list and marking it read run as one step per user,
        // and try-with-resources closes the lock even if the dispatcher throws.
        try (ThreadUtils.Semaphore lock = ThreadUtils.getSemaphore(account.getID())) {
            userNotifications = dispatcher.getNotificationsOfCurrentUser();
            //mark all notifications as read if it isn't a silent request
            if (!requestData.isSilentRequest()) {
                dispatcher.markAllAsRead(now);
            }
        }
        // Counts unread over all notifications, not just the page returned below.
        long newCount = userNotifications.stream().filter(n -> n.isUnread()).count();
        HashMap<GUID, Long> createdMap = requestData.getCreatedMap();
        List<Notification> addAlways = new ArrayList<>();
        List<GUID> addToOrder = new ArrayList<>();

        // Order is permanent first, then newest created first, then GUID string ascending as a
        // tiebreaker, so equal timestamps give the same order on every request. Example: normal
        // 300, permanent 100, normal 200 sorts to permanent 100, 300, 200.
        userNotifications.sort((n1, n2) -> {
            if (n1.isPermanent() && !n2.isPermanent()) {
                return -1;
            }
            if (!n1.isPermanent() && n2.isPermanent()) {
                return 1;
            }

            int cReturn = Long.compare(n2.getCreated(), n1.getCreated());
            if (cReturn != 0) {
                return cReturn;
            } else {
                return n1.getId().toString().compareTo(n2.getId().toString());
            }
        });
        // The first targetSize IDs always go into addToOrder; a target size of 0 gives two empty
        // lists.
        for (Notification notification : userNotifications) {
            //always add the first n notifications, BUT they should be ordered correctly to save more sending if new notifications come in
            if (addToOrder.size() < requestData.getTargetSize()) {
                addToOrder.add(notification.getId());

                Long lastKnownTimestamp = createdMap.get(notification.getId());
                //only add if the client does not know this version of the notification
                if (lastKnownTimestamp == null || notification.getCreated() != lastKnownTimestamp) {
                    addAlways.add(notification);
                }
            } else {
                break;
            }
        }

        //always send the greatest timestamp, defaults to 0
        long maxTimestamp = 0;
        // Taken over the whole list, not only the page; stays 0 when the user has no
        // notifications.
        Optional<Notification> max = userNotifications.stream().max(Comparator.comparing(Notification::getCreated));
        if (max.isPresent()) {
            maxTimestamp = max.get().getCreated();
        }
        // The total is the size of the full list, not the page.
        return new GetNotificationResponseData(addToOrder, newCount, addAlways, userNotifications.size(), maxTimestamp);
    }
}
