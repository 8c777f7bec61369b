package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.DeleteNotificationRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to delete a notification
 *
 */
public class DeleteNotificationHandler extends ServiceMethod<DeleteNotificationRequestData, Void>
{
    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher {@link WebNotificationDispatcher}
     */
    public DeleteNotificationHandler( WebNotificationDispatcher dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "notification_deletenotification";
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
     * Handles the delete notification request.
     *
     * @param req The HttpServletRequest.
     * @param res The HttpServletResponse.
     * @param requestData The requestData with the id of the notification that should be deleted
     * @return Nothing (null).
     * @throws IOException Thrown in case of an error during the handling.
     */
    public Void handle( HttpServletRequest req, HttpServletResponse res, DeleteNotificationRequestData requestData ) throws IOException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Anonymous requests are rejected before any deletion is attempted.
        if( account == null )
        {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin"));
        }

        // This handler does not check that the id exists or belongs to the account. It passes both
        // the account id and the requested id to the dispatcher.
        dispatcher.deleteNotification( account.getID(), requestData.getNotificationToDelete() );

        // Return of this method is void, so null is sent to the client
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse res, Object data ) throws IOException
    {
        // The data must be a DeleteNotificationRequestData, or the cast throws ClassCastException.
        return handle(req, res, (DeleteNotificationRequestData)data);
    }

}
