// Stand-in for the host program (i-net server API): a help page provider, visible to users with its permissions.
package com.inet.plugin.help;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * Provides a help page with a key and priority; visible to everyone or only to users with one of its permissions.
 */
public class HelpProviderImpl
{
    private final String       key;

    private final int          priority;

    private final Permission[] permissions;

    /**
     * @param key the help key
     * @param priority the priority
     * @param permissions the permissions of which the user needs one, null or empty for everyone
     */
    public HelpProviderImpl( String key, int priority, Permission[] permissions )
    {
        this.key = key;
        this.priority = priority;
        this.permissions = permissions;
    }

    /**
     * @param page the page that is shown
     * @return true when it has no permissions or the current user has one of them
     */
    public boolean isVisible( HelpPage page )
    {
        if( permissions == null || permissions.length == 0 )
        {
            return true;
        }
        for( Permission permission : permissions )
        {
            if( SystemPermissionChecker.checkAccess( permission ) )
            {
                return true;
            }
        }
        return false;
    }
}
