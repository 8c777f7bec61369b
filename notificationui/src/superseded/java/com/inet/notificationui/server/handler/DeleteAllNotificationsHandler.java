package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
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
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to delete all notifications
 *
 */
public class DeleteAllNotificationsHandler extends ServiceMethod<DeleteAllNotificationsRequestData, Void>
{

    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher {@link WebNotificationDispatcher}
     */
    public DeleteAllNotificationsHandler( WebNotificationDispatcher dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "notification_deleteallnotifications";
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
     * Handles the delete all notifications request.
     *
     * @param req The HttpServletRequest.
     * @param res The HttpServletResponse.
     * @param requestData The deleteAllData, that should contain the time of the last displayed notification
     * @return Nothing (null).
     * @throws IOException Thrown in case of an error during the handling.
     */
    public Void handle( HttpServletRequest req, HttpServletResponse res, DeleteAllNotificationsRequestData requestData ) throws IOException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Anonymous requests are rejected with a localized message before the dispatcher is
        // touched.
        if( account == null )
        {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
        }

            // Delete non-permanent notifications with a creation time lower or equal to the latest notification creation time
        List<Notification> notifications = dispatcher.getNotificationsOfCurrentUser();
        List<UUID> affectedNotifications = new ArrayList<>();
        for( Notification n : notifications )
        {
            // Permanent notifications are never deleted here. Only those created at or before the
            // client's last known creation time go, so a notification that arrived after the
            // client's last refresh survives. Example: last known 1000 deletes creation times 1000
            // and 990 but keeps 1001.
            if( !n.isPermanent() && n.getCreated() <= requestData.getLastKnownCreated() )
            {
                affectedNotifications.add( n.getId() );
            }
        }
        // When nothing qualifies, the dispatcher is not called at all.
        if( !affectedNotifications.isEmpty() )
        {
            // All matching ids are passed in one call, scoped to the current account.
            dispatcher.deleteNotifications( account.getID(), affectedNotifications );
        }

        // Return of this method is void, so null is sent to the client
            return null;
    }

    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse res, Object data ) throws IOException
    {
        // The data must be a DeleteAllNotificationsRequestData, or the cast throws
        // ClassCastException.
        return handle(req, res, (DeleteAllNotificationsRequestData)data);
    }

}
