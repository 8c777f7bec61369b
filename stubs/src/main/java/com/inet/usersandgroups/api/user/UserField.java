// Stand-in for the host program (i-net server API): a typed field of a user account.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

public class UserField<T>
{
    private final String key;

    private final T      defaultValue;

    public UserField( String key, T defaultValue )
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey()
    {
        return key;
    }

    public T getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * @param value a value of the field
     * @param userId the user (not used here)
     * @return the value, or the default if it is null
     */
    public T getValidOrDefaultValue( T value, GUID userId )
    {
        return value != null ? value : defaultValue;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
