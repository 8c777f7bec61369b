// Stand-in for the host program (i-net server API): checks a permission of the current user.
package com.inet.permissions;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

public class SystemPermissionChecker
{
    /**
     * @param permission the permission
     * @return true if the current user exists, is active and has the permission
     */
    public static boolean checkAccess( Permission permission )
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return account != null && account.isActive() && account.hasPermission( permission );
    }
}
