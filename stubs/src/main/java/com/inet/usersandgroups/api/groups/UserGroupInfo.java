// Stand-in for the host program (i-net server API): a user group with its members and parent.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.id.GUID;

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
     * @return the ids of the explicit members (a copy); every user belongs to the all-users group without being listed
     */
    public synchronized Collection<GUID> getMemberIDs()
    {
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
