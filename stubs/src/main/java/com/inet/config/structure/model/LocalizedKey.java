// Stand-in for the host program (i-net server API): a key with its display name, plain data.
package com.inet.config.structure.model;

import java.util.Objects;

/**
 * A key with its display name. Equal by key.
 */
public class LocalizedKey
{
    private String key;

    private String displayName;

    /**
     * @param key the key
     * @param displayName the display name
     */
    public LocalizedKey( String key, String displayName )
    {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof LocalizedKey && Objects.equals( ((LocalizedKey)obj).key, key );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( key );
    }
}
