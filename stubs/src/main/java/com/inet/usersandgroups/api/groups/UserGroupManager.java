// Stand-in for the host program (i-net server API): the in-memory user groups, with the all-users group.
package com.inet.usersandgroups.api.groups;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;

public class UserGroupManager
{
    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private static final GroupType        STANDARD = new GroupType( "standard" );

    private final Map<GUID, UserGroupInfo> groups  = new LinkedHashMap<>();

    private UserGroupManager()
    {
        clear();
    }

    public static UserGroupManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param id the group id
     * @return the group, or null if unknown
     */
    public synchronized UserGroupInfo getGroup( GUID id )
    {
        return groups.get( id );
    }

    /**
     * @return all groups, the all-users group included (a new set)
     */
    public synchronized Set<UserGroupInfo> getAllGroups()
    {
        return new LinkedHashSet<>( groups.values() );
    }

    /**
     * Host side: creates a group of type "standard".
     * @param id the id
     * @param displayName the name
     * @param parentId the parent group, null for a top level group
     * @return the group
     */
    public synchronized UserGroupInfo createGroup( GUID id, String displayName, GUID parentId )
    {
        UserGroupInfo group = new UserGroupInfo( id, displayName, parentId, STANDARD );
        groups.put( group.getID(), group );
        return group;
    }

    /**
     * Host side: drops all groups but the all-users group.
     */
    public synchronized void clear()
    {
        groups.clear();
        groups.put( UsersAndGroups.GROUPID_ALLUSERS, new UserGroupInfo( UsersAndGroups.GROUPID_ALLUSERS, "All Users", null, STANDARD ) );
    }
}
