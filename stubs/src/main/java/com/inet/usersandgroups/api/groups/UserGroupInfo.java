// Stand-in for the host program (i-net server API): a user group with its members and parent.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

public class UserGroupInfo
{
    private final GUID       id;

    private final String     displayName;

    private final GUID       parentId;

    private final GroupType  type;

    private volatile boolean active = true;

    private final Set<GUID>  members = new LinkedHashSet<>();

    UserGroupInfo( GUID id, String displayName, GUID parentId, GroupType type )
    {
        this.id = id;
        this.displayName = displayName;
        this.parentId = parentId;
        this.type = type;
    }

    public GUID getID()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean hasParent()
    {
        return parentId != null;
    }

    /**
     * @return the id of the parent group, or null for a top level group
     */
    public GUID getParentID()
    {
        return parentId;
    }

    public GroupType getType()
    {
        return type;
    }

    /**
     * @return the ids of the members (a copy); for the all-users group the ids of all users
     */
    public synchronized Collection<GUID> getMemberIDs()
    {
        if( id.equals( UsersAndGroups.GROUPID_ALLUSERS ) )
        {
            Collection<GUID> all = new ArrayList<>();
            for( Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs(); it.hasNext(); )
            {
                all.add( it.next() );
            }
            return all;
        }
        return new ArrayList<>( members );
    }

    /**
     * Host side.
     * @param active whether the group is in use
     */
    public void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * Host side: adds a user to the group.
     * @param userId the user id
     */
    public synchronized void addMember( GUID userId )
    {
        members.add( userId );
    }
}
