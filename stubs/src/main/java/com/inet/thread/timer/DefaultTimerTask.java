// Stand-in for the host program (i-net server API): a timer task whose errors are logged.
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

public abstract class DefaultTimerTask extends TimerTask
{
    @Override
    public final void run()
    {
        try
        {
            runImpl();
        }
        catch( Throwable t )
        {
            LogManager.getApplicationLogger().error( t );
        }
    }

    /**
     * The work of the task.
     * @throws Throwable any error; it is logged
     */
    public abstract void runImpl() throws Throwable;
}
