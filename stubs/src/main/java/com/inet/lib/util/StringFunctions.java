// Stand-in for the host program (i-net server API): small string helpers.
package com.inet.lib.util;

public class StringFunctions
{
    /**
     * @param s a text or null
     * @return true if s is null or has no characters
     */
    public static boolean isEmpty( String s )
    {
        return s == null || s.isEmpty();
    }
}
