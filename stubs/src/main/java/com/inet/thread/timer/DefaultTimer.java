// Stand-in for the host program (i-net server API): the shared timer for delayed tasks (a daemon java.util.Timer).
package com.inet.thread.timer;

import java.util.Timer;

public class DefaultTimer
{
    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer               timer    = new Timer( "DefaultTimer", true );

    /**
     * @return the shared timer
     */
    public static DefaultTimer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs the task once after the delay.
     * @param task the task
     * @param delayMillis the delay in milliseconds
     */
    public void schedule( DefaultTimerTask task, long delayMillis )
    {
        timer.schedule( task, delayMillis );
    }
}
