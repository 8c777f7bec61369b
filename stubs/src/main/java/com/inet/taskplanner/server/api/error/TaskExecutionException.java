// Stand-in for the host program (i-net server API): a task planner action failed.
package com.inet.taskplanner.server.api.error;

/**
 * Thrown when an action fails while it runs.
 */
public class TaskExecutionException extends Exception
{
    /**
     * @param cause the cause
     */
    public TaskExecutionException( Throwable cause )
    {
        super( cause );
    }
}
