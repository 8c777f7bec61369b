// Stand-in for the host program (i-net server API): a named permission, one instance per name.
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Permission
{
    private static final Map<String, Permission> PERMISSIONS = new ConcurrentHashMap<>();

    private final String                         name;

    private Permission( String name )
    {
        this.name = name;
    }

    /**
     * @param name the name of the permission
     * @return the permission of that name, created on first use
     */
    public static Permission valueOfExistingOrCreate( String name )
    {
        return PERMISSIONS.computeIfAbsent( name, Permission::new );
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
