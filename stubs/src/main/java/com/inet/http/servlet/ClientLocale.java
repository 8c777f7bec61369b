// Stand-in for the host program (i-net server API): the language of the running request.
package com.inet.http.servlet;

import java.util.Locale;

public class ClientLocale
{
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale of the current request, English if none is set
     */
    public static Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.ENGLISH;
    }

    /**
     * Host side: sets the locale of the current thread (null clears it).
     * @param locale the locale
     */
    public static void setThreadLocale( Locale locale )
    {
        LOCALE.set( locale );
    }
}
