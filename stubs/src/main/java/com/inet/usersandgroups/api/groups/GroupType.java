// Stand-in for the host program (i-net server API): the kind of a user group.
package com.inet.usersandgroups.api.groups;

public class GroupType
{
    private final String name;

    public GroupType( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
