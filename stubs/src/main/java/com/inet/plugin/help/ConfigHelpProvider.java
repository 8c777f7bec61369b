// Stand-in for the host program (i-net server API): a help provider for configuration pages, guarded by one permission.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Help provider of the configuration; visible to users with its permission.
 */
public class ConfigHelpProvider extends HelpProviderImpl
{
    /**
     * @param key the help key
     * @param priority the priority
     * @param permission the permission the user needs
     */
    public ConfigHelpProvider( String key, int priority, Permission permission )
    {
        super( key, priority, new Permission[] { permission } );
    }
}
