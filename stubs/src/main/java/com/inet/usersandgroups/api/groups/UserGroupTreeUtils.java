// Stand-in for the host program (i-net server API): walks the group tree.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserGroupTreeUtils
{
    /**
     * @param group the group
     * @param all all groups
     * @return the children, grandchildren, ... of the group (not the group itself)
     */
    public static DescendantGroups findDescendantGroups( UserGroupInfo group, Collection<UserGroupInfo> all )
    {
        List<UserGroupInfo> found = new ArrayList<>();
        List<UserGroupInfo> parents = new ArrayList<>();
        parents.add( group );
        for( int i = 0; i < parents.size(); i++ )
        {
            UserGroupInfo parent = parents.get( i );
            for( UserGroupInfo candidate : all )
            {
                if( parent.getID().equals( candidate.getParentID() ) && !found.contains( candidate )
                                && !candidate.getID().equals( group.getID() ) )
                {
                    found.add( candidate );
                    parents.add( candidate );
                }
            }
        }
        return new DescendantGroups( found );
    }

    /**
     * The descendant groups of a group.
     */
    public static class DescendantGroups
    {
        private final List<UserGroupInfo> groups;

        DescendantGroups( List<UserGroupInfo> groups )
        {
            this.groups = groups;
        }

        /**
         * @return the descendants, breadth first (a List)
         */
        public Iterable<UserGroupInfo> getDescendantGroups()
        {
            return groups;
        }
    }
}
