// Stand-in for the host program (i-net server API): the kind of a user account.
package com.inet.usersandgroups.api.user;

public enum UserAccountType
{
    Standard, Guest, Temp
}
