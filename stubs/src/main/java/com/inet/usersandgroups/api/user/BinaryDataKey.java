// Stand-in for the host program (i-net server API): the key of binary data stored for a user.
package com.inet.usersandgroups.api.user;

public class BinaryDataKey
{
    private final String key;

    /**
     * @param key the key
     * @param ignored not used here
     */
    public BinaryDataKey( String key, boolean ignored )
    {
        this.key = key;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof BinaryDataKey && ((BinaryDataKey)obj).key.equals( key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
