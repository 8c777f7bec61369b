// Stand-in for the host program (i-net server API): a unique id, kept as its text.
package com.inet.id;

import java.util.UUID;

/**
 * An id of a user, group, notification and so on. New ids are 32 lowercase hex characters.
 */
public final class GUID
{
    private final String text;

    private GUID( String text )
    {
        this.text = text;
    }

    /**
     * @return a new random id
     */
    public static GUID generateNew()
    {
        return new GUID( UUID.randomUUID().toString().replace( "-", "" ) );
    }

    /**
     * @param s the text of an id
     * @return the id of that text, or null if s is null or empty
     */
    public static GUID valueOf( String s )
    {
        if( s == null || s.isEmpty() )
        {
            return null;
        }
        return new GUID( s );
    }

    @Override
    public String toString()
    {
        return text;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && ((GUID)obj).text.equals( text );
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }
}
