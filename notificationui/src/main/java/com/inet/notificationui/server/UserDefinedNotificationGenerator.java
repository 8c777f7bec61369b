/*
 * Decides for each request whether a configured notification applies to the logged-in user, and
 * builds it in that user's language. isForCurrentUser first runs the receiver check: users named
 * directly, then the all-users group, then the members of each active listed group and of its
 * descendant groups. It then runs the optional NotificationTime check against the current clock.
 * createNotification takes the title and message for the thread locale's language, falling back to
 * the "default" entry, and copies the critical, permanent and target URL settings. The fields are
 * filled through setters, or through the no-argument constructor when read from JSON.
 */
package com.inet.notificationui.server;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGenerator;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A notification defined in the configuration. It is shown to its receivers while the current time lies inside its
 * time restriction. Titles and messages are stored by language, "default" is the fallback.
 */
public class UserDefinedNotificationGenerator extends NotificationGenerator
{
    private GUID                    id;

    private HashMap<String, String> titles;

    private HashMap<String, String> messages;

    private String                  targetURL;

    /**
     * Receivers keyed by entry type; isReceiver reads only the Type.user and Type.group entries.
     * The map starts empty, so a generator with no receivers added reaches no one.
     */
    private Map<Type, Set<GUID>>    receiver = new HashMap<>();

    private boolean                 critical;

    private boolean                 permanent;

    /**
     * Null means no time restriction, so isForCurrentUser then depends only on the receivers.
     */
    private NotificationTime        notificationTime;

    /**
     * Leaves titles and messages null; getText then yields empty texts for them.
     */
    private UserDefinedNotificationGenerator()
    {
        // for json
    }

    /**
     * @param titles the titles by language
     * @param messages the messages by language
     */
    public UserDefinedNotificationGenerator( HashMap<String, String> titles, HashMap<String, String> messages )
    {
        this.titles = titles;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isForCurrentUser()
    {
        // Without a logged-in account this is null, and the method returns false before any
        // receiver or time lookup.
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        // The time check runs only after the user has matched a receiver, and uses the current
        // time in milliseconds.
        return userId != null && isReceiver( userId )
                        && ( notificationTime == null || notificationTime.isActive( System.currentTimeMillis() ) );
    }

    /**
     * Checks whether the user is one of the receivers, directly or as member of a group or of its descendant groups.
     *
     * @param userId the user
     * @return true if the user receives this notification
     */
    private boolean isReceiver( GUID userId )
    {
        // Direct user entries are checked first because they need no group lookup.
        Set<GUID> users = receiver.get( Type.user );
        if( users != null && users.contains( userId ) )
        {
            return true;
        }
        Set<GUID> groups = receiver.get( Type.group );
        if( groups == null )
        {
            return false;
        }
        // Listing the all-users group matches any logged-in user without loading any member lists.
        if( groups.contains( UsersAndGroups.GROUPID_ALLUSERS ) )
        {
            return true;
        }
        UserGroupManager ugm = UserGroupManager.getInstance();
        for( GUID groupId : groups )
        {
            UserGroupInfo group = ugm.getGroup( groupId );
            // Groups that cannot be found or are inactive grant nothing, but the loop goes on with
            // the remaining groups.
            if( group == null || !group.isActive() )
            {
                continue;
            }
            if( group.getMemberIDs().contains( userId ) )
            {
                return true;
            }
            // Membership passes downwards: a member of any descendant group of a listed group
            // receives the notification, while a member of only a parent group does not. The
            // descendants are recomputed from all groups for each listed group.
            for( UserGroupInfo subGroup : UserGroupTreeUtils.findDescendantGroups( group, ugm.getAllGroups() ).getDescendantGroups() )
            {
                if( subGroup.getMemberIDs().contains( userId ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Notification createNotification()
    {
        // The language comes from the locale bound to the current request thread, so one generator
        // yields different texts for different users.
        String language = ClientLocale.getThreadLocale().getLanguage();
        Notification notification = new Notification( getText( titles, language ), getText( messages, language ) );
        notification.setCritical( critical );
        notification.setPermanent( permanent );
        // A null or empty URL leaves the notification's target URL unset.
        if( !StringFunctions.isEmpty( targetURL ) )
        {
            notification.setTargetUrl( targetURL );
        }
        return notification;
    }

    /**
     * @param texts the texts by language
     * @param language the language of the user
     * @return the text in that language, else the default text
     */
    private static String getText( Map<String, String> texts, String language )
    {
        // A missing map gives an empty text rather than null.
        if( texts == null )
        {
            return "";
        }
        String text = texts.get( language );
        // A missing or empty entry for the language falls back to the "default" entry, and to an
        // empty text if that is missing too. For example, with default Maintenance and de Wartung,
        // language fr gives Maintenance and de gives Wartung.
        return StringFunctions.isEmpty( text ) ? texts.getOrDefault( "default", "" ) : text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupingKey()
    {
        // Every user-defined notification gets the extension name of UserDefinedNotificationGroup
        // as its grouping key, so they all fall into that one group.
        return new UserDefinedNotificationGroup().getExtensionName();
    }

    @Override
    public GUID getId()
    {
        return id;
    }

    public void setId( GUID id )
    {
        this.id = id;
    }

    public HashMap<String, String> getTitles()
    {
        return titles;
    }

    public HashMap<String, String> getMessages()
    {
        return messages;
    }

    public String getTargetURL()
    {
        return targetURL;
    }

    public void setTargetURL( String targetURL )
    {
        this.targetURL = targetURL;
    }

    public Map<Type, Set<GUID>> getReceiver()
    {
        return receiver;
    }

    public void setReceiver( Map<Type, Set<GUID>> receiver )
    {
        this.receiver = receiver;
    }

    public boolean isCritical()
    {
        return critical;
    }

    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    public boolean isPermanent()
    {
        return permanent;
    }

    public void setPermanent( boolean permanent )
    {
        this.permanent = permanent;
    }

    public NotificationTime getNotificationTime()
    {
        return notificationTime;
    }

    /**
     * Passing null removes the time restriction.
     */
    public void setTimeRestriction( NotificationTime notificationTime )
    {
        this.notificationTime = notificationTime;
    }
}
