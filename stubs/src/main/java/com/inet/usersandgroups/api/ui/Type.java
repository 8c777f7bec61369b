// Stand-in for the host program (i-net server API): whether an entry is a user or a group.
package com.inet.usersandgroups.api.ui;

public enum Type
{
    user, group
}
