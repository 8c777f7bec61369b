// Stand-in for the host program (i-net server API): a task planner action that works on the results of a job.
package com.inet.taskplanner.server.api.action;

import java.util.List;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

/**
 * An action run after the jobs of a task, with their results. Reports its progress in percent.
 */
public abstract class ResultAction
{
    private volatile int progress;

    /**
     * Runs the action on the job results.
     * @param results the results of the jobs
     * @throws TaskExecutionException if the action fails
     */
    public void execute( List<JobResultContainer> results ) throws TaskExecutionException
    {
        handle( results );
    }

    /**
     * Does the work of the action.
     * @param results the results of the jobs
     * @throws TaskExecutionException if the action fails
     */
    protected abstract void handle( List<JobResultContainer> results ) throws TaskExecutionException;

    /**
     * Asks the running action to stop.
     */
    public abstract void stopRequested();

    /**
     * @param progress the progress in percent
     */
    protected void setProgress( int progress )
    {
        this.progress = progress;
    }

    /**
     * @return the progress in percent
     */
    public int getProgress()
    {
        return progress;
    }
}
