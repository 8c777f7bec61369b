// Stand-in for the host program (i-net server API): tells whether the server is shutting down.
package com.inet.cache.shutdown;

public class ShutdownManager
{
    private static volatile boolean shutDownInProgress;

    /**
     * @return true while the server shuts down
     */
    public static boolean isShutDownInProgress()
    {
        return shutDownInProgress;
    }

    /**
     * Host side: marks the start (or end) of the shutdown.
     * @param inProgress true while shutting down
     */
    public static void setShutDownInProgress( boolean inProgress )
    {
        shutDownInProgress = inProgress;
    }
}
