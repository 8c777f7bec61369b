// Stand-in for the host program (i-net server API): a user account with its field values and permissions.
package com.inet.usersandgroups.api.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

public class UserAccount
{
    private final GUID                id;

    private final String              displayName;

    private final UserAccountType     accountType;

    private volatile boolean          active;

    private final Map<String, Object> values      = new HashMap<>();

    private final Set<Permission>     permissions = new HashSet<>();

    UserAccount( GUID id, String displayName, UserAccountType accountType, boolean active )
    {
        this.id = id;
        this.displayName = displayName;
        this.accountType = accountType;
        this.active = active;
    }

    public GUID getID()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public UserAccountType getAccountType()
    {
        return accountType;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * @param field the field
     * @return the stored value, else the field's default
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> T getValue( UserField<T> field )
    {
        Object value = values.get( field.getKey() );
        return value != null ? (T)value : field.getDefaultValue();
    }

    /** Stores a value (null removes it); used by UserManager.updateUserData. */
    synchronized void setValue( String key, Object value )
    {
        if( value == null )
        {
            values.remove( key );
        }
        else
        {
            values.put( key, value );
        }
    }

    /**
     * Host side.
     * @param active whether the account may be used
     */
    public void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * Host side: grants a permission.
     * @param permission the permission
     */
    public synchronized void addPermission( Permission permission )
    {
        permissions.add( permission );
    }

    /**
     * Host side.
     * @param permission the permission
     * @return true if it was granted
     */
    public synchronized boolean hasPermission( Permission permission )
    {
        return permissions.contains( permission );
    }
}
