package com.inet.notificationui.server.handler;

import com.inet.notification.Notification;
import com.inet.notificationui.server.data.GetUnreadNotificationCountRequestData;
import com.inet.notificationui.server.data.GetUnreadNotificationCountResponseData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for the get unread notification count call
 *
 */
public class GetUnreadNotificationCountHandler extends ServiceMethod<GetUnreadNotificationCountRequestData, GetUnreadNotificationCountResponseData>
{

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher {@link WebNotificationDispatcher}
     */
    public GetUnreadNotificationCountHandler( WebNotificationDispatcher dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "notification_getunreadcount";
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
     * Handles the get notification count request.
     *
     * @param req The HttpServletRequest.
     * @param res The HttpServletResponse.
     * @param requestData The request data
     * @return Total count, unread count, critical flag and latest creation time of the notifications, or null if not logged in
     * @throws IOException Thrown in case of an error during the handling.
     */
    public GetUnreadNotificationCountResponseData handle( HttpServletRequest req, HttpServletResponse res, GetUnreadNotificationCountRequestData requestData ) throws IOException
    {
        // Unlike the other handlers, an anonymous call returns null instead of throwing.
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            return null;
        }

        List<Notification> allNotifications = dispatcher.getNotificationsOfCurrentUser();

        // count all unread notifications
        List<Notification> unread = allNotifications.stream().filter( n -> n.isUnread() ).collect( Collectors.toList() );
        long unreadCount = unread.size();
        // The critical flag considers unread notifications only; a critical one already read does
        // not set it.
        boolean isCritical = unread.stream().anyMatch( Notification::isCritical );

        // Example: created 100 and 250 gives 250; with no notifications it is 0.
        long maxTimestamp = allNotifications.stream().max( Comparator.comparing( Notification::getCreated ) )
                .map( Notification::getCreated ).orElse( 0L );

        return new GetUnreadNotificationCountResponseData( allNotifications.size(),
                                                           unreadCount,
                                                           isCritical,
                                                           maxTimestamp);
    }

    @Override
    public GetUnreadNotificationCountResponseData invoke( HttpServletRequest req, HttpServletResponse res, GetUnreadNotificationCountRequestData data ) throws IOException
    {
        // The logic lives in handle so it can also be called directly with the same result.
        return handle(req, res, data);
    }

}
