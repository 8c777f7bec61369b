// Stand-in for the host program (i-net server API): constants of the users and groups system.
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.user.UserField;

public class UsersAndGroups
{
    public static final Permission        PERMISSION_USERS_AND_GROUPS_MANAGER = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );

    public static final GUID              GROUPID_ALLUSERS                    = GUID.valueOf( "allusers" );

    public static final UserField<String> FIELD_NOTIFICATIONSETTINGS          = new UserField<String>( "notificationsettings", "" );

    public static final UserField<String> FIELD_EMAIL                         = new UserField<String>( "email", "" );
}
