// Stand-in for the host program (i-net server API): helpers for e-mail address lists.
package com.inet.mail;

/**
 * Helpers for e-mail address lists.
 */
public class EmailAddressUtils
{
    private EmailAddressUtils()
    {
    }

    /**
     * @param addresses addresses separated by commas, semicolons or whitespace, may be null
     * @return the first address, null if none
     */
    public static String getFirstEmailAddress( String addresses )
    {
        if( addresses == null )
        {
            return null;
        }
        for( String address : addresses.split( "[,;\\s]+" ) )
        {
            if( !address.isEmpty() )
            {
                return address;
            }
        }
        return null;
    }
}
