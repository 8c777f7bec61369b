// Stand-in for the host program (i-net server API): field values to write to a user account.
package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableUserData
{
    private final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    public MutableUserData()
    {
    }

    /**
     * @param field the field
     * @param value the new value
     */
    public <T> void put( UserField<T> field, T value )
    {
        values.put( field, value );
    }

    /**
     * Host side: the values put.
     * @return the values by field
     */
    public Map<UserField<?>, Object> getValues()
    {
        return values;
    }
}
