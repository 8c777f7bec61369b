package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Handler of the get-notifications call.
 */
public class GetNotificationsHandler extends ServiceMethod<GetNotificationsRequestData, GetNotificationResponseData>
{

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher {@link WebNotificationDispatcher}
     */
    public GetNotificationsHandler( WebNotificationDispatcher dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "notification_getnotifications";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Handles the get notification request.
     *
     * @param req The HttpServletRequest.
     * @param res The HttpServletResponse.
     * @param requestData The request data, including the created map to compare the state of the notifications
     * @return The ids, state and the changed notifications.
     * @throws IOException Thrown in case of an error during the handling.
     */
    public GetNotificationResponseData handle( HttpServletRequest req, HttpServletResponse res, GetNotificationsRequestData requestData ) throws IOException
    {
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin") );
        }

        List<Notification> allNotifications = dispatcher.getNotificationsOfCurrentUser();
        // Every call marks all notifications of the current user as read, including those beyond
        // the target size that are not returned.
        dispatcher.markAllAsRead();

        // count all unread notifications
        long unreadCount = allNotifications.stream().filter( n -> n.isUnread() ).count();

        Map<UUID, Long> createdMap = requestData.getCreatedMap();
        List<UUID> ids = new ArrayList<>();
        List<Notification> modified = new ArrayList<>();

        // Sort the List by the creation value in descending order
        // Use a comparator for this, so the permanent notifications are in the front
        allNotifications.sort( ( n1, n2 ) -> {
            // Permanent notifications always sort before non-permanent ones, and each group is
            // sorted newest first. Example: permanent created 5, others created 7 and 9, gives the
            // order 5, 9, 7.
            if( n1.isPermanent() )
            {
                return n2.isPermanent() ? Long.compare( n2.getCreated(), n1.getCreated() ) : -1;
            }
            else
            {
                return n2.isPermanent() ? 1 : Long.compare( n2.getCreated(), n1.getCreated() );
            }
        } );

        for( Notification notification : allNotifications )
        {
            // At most targetSize ids are returned. A target size of zero or less returns no ids
            // and no notifications.
            if( ids.size() >= requestData.getTargetSize() )
            {
                break;
            }
            ids.add( notification.getId() );

            Long clientCreated = createdMap.get( notification.getId() );
            // A full notification is sent only when the client does not know its id or holds a
            // different creation time. For all other notifications the client gets only the id.
            if( clientCreated == null || notification.getCreated() != clientCreated.longValue() )
            {
                modified.add( notification );
            }
        }

        // Stays 0 when the user has no notifications. Otherwise it is the newest creation time
        // over all notifications, not only over the returned ones.
        long maxTimestamp = 0;
        Optional<Notification> maxOptional =
                allNotifications.stream().max( Comparator.comparing( Notification::getCreated ) );
        if( maxOptional.isPresent() )
        {
            maxTimestamp = maxOptional.get().getCreated();
        }

        // The total is the size of the full list, so the client can tell how many exist beyond the
        // target size.
        return new GetNotificationResponseData( ids,
                                                unreadCount,
                                                modified,
                                                allNotifications.size(),
                                                maxTimestamp );
    }

    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse res, Object data ) throws IOException
    {
        return handle(req, res, (GetNotificationsRequestData)data);
    }

}
