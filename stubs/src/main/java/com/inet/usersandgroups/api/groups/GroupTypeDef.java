// Stand-in for the host program (i-net server API): an extension that defines a group type.
package com.inet.usersandgroups.api.groups;

public class GroupTypeDef
{
    private final GroupType groupType;

    public GroupTypeDef( GroupType groupType )
    {
        this.groupType = groupType;
    }

    public GroupType getGroupType()
    {
        return groupType;
    }
}
