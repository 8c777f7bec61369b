// Stand-in for the host program (i-net server API): the HTTP session of the running request.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpSession;

public class SessionStore
{
    private static final ThreadLocal<HttpSession> SESSION = new ThreadLocal<>();

    /**
     * @return the session of the current request, or null
     */
    public static HttpSession getHttpSession()
    {
        return SESSION.get();
    }

    /**
     * Host side: sets the session of the current thread (null clears it).
     * @param session the session
     */
    public static void setHttpSession( HttpSession session )
    {
        SESSION.set( session );
    }
}
