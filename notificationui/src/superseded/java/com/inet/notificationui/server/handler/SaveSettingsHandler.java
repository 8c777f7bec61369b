/*
 * Saves the current user's notification settings by merging the request's active states into the
 * JSON already stored on the account, then writing the merged result back to that account field.
 * If the stored field is empty or cannot be parsed, the merge starts from an empty map. When the
 * request switches a group off for the dispatcher's own extension, the user's existing
 * notifications with that grouping key are deleted before the settings are written. The grouping
 * flag is taken from the request alone. Calls without a logged-in user are rejected with a client
 * message.
 */
package com.inet.notificationui.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationSettings;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.data.SaveSettingsRequestData;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to save the settings of the current user
 *
 */
public class SaveSettingsHandler extends ServiceMethod<SaveSettingsRequestData, Void>
{

    /**
     * Supplies the extension name to compare against, the current user's notifications and their
     * deletion.
     */
    private WebNotificationDispatcher dispatcher;

    /**
     * @param dispatcher {@link WebNotificationDispatcher}
     */
    public SaveSettingsHandler( WebNotificationDispatcher dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "notification_savesettings";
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
     * Handles the save settings request.
     *
     * @param req The HttpServletRequest.
     * @param res The HttpServletResponse.
     * @param requestData The request data, including the settings, that should be saved
     * @return Nothing (null).
     * @throws IOException Thrown in case of an error during the handling.
     */
    public Void handle( HttpServletRequest req, HttpServletResponse res, SaveSettingsRequestData requestData ) throws IOException
    {
        // Stays null when nothing is stored or the stored JSON is malformed, so the merge then
        // starts from an empty map.
        NotificationSettings settings = null;
        UserManager userManager = UserManager.getInstance();
        UserAccount account = userManager.getCurrentUserAccount();
        if( account == null )
        {
            throw new ClientMessageException(NotificationServerPlugin.MSG.getMsg("notificationhandler.notloggedin") );
        }

        Json json = new Json();

        String jsonString = account.getValue(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS);
        if( !StringFunctions.isEmpty( jsonString ) )
        {
            try
            {
                // A parse failure is ignored, so a corrupt stored value does not block saving; the
                // write below replaces it.
                settings = json.fromJson( jsonString, NotificationSettings.class );
            }
            catch( JsonException ignore )
            {
                // malformed json
            }
        }

        Map<String, Map<String, Boolean>> persistedSettings = null;
        if( settings != null )
        {
            persistedSettings = settings.getActiveStatesMap();
        }
        // Parsed settings may still carry no active-states map, so null is checked separately from
        // settings.
        if( persistedSettings == null )
        {
            persistedSettings = new HashMap<>();
        }

        List<String> groupingKeysToDelete = new ArrayList<>();
        // Outer keys are grouping keys and inner keys are extension names; request values
        // overwrite stored ones, and stored entries absent from the request are kept. Example:
        // stored {g1:{web:true, mail:true}} plus request {g1:{web:false}} gives {g1:{web:false,
        // mail:true}}, and g1 is queued for deletion if "web" is the dispatcher's extension name.
        for( Map.Entry<String, Map<String, Boolean>> entry : requestData.getSettings().getActiveStates().entrySet() )
        {
            Map<String, Boolean> map = persistedSettings.get( entry.getKey() );
            if( map == null )
            {
                map = new HashMap<>();
                persistedSettings.put( entry.getKey(), map );
            }
            for( Map.Entry<String, Boolean> e : entry.getValue().entrySet() )
            {
                map.put( e.getKey(), e.getValue() );

                // Check if the extension is the web notification and if the group was disabled
                // If that is the case, delete all notifications of that group
                if( dispatcher.getExtensionName().equals( e.getKey() ) && !e.getValue().booleanValue() )
                {
                    groupingKeysToDelete.add( entry.getKey() );
                }
            }
        }
        if( !groupingKeysToDelete.isEmpty() )
        {
            // Each matching notification is deleted with its own dispatcher call.
            for( Notification notification : dispatcher.getNotificationsOfCurrentUser() )
            {
                if( groupingKeysToDelete.contains( notification.getGroupingKey() ) )
                {
                    dispatcher.deleteNotification( account.getID(), notification.getId() );
                }
            }
        }

        MutableUserData mutableUserData = new MutableUserData();
        // Only the active states are merged; the grouping flag from the request replaces whatever
        // was stored.
        mutableUserData.put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS,
                             json.toJson( new NotificationSettings( persistedSettings,
                                                                    requestData.getSettings().isGrouping() ) ) );
        userManager.updateUserData( account.getID(), mutableUserData );

        return null;
    }

    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse res, Object data ) throws IOException
    {
        // The framework passes untyped data, so the cast assumes it was decoded as
        // SaveSettingsRequestData.
        return handle(req, res, (SaveSettingsRequestData)data);
    }

}
