// Stand-in for the host program (i-net server API): a result of a job.
package com.inet.taskplanner.server.api.result;

/**
 * A result of a job, of one flavor.
 */
public abstract class Result
{
    /**
     * @return the kind of this result
     */
    public abstract ResultFlavor getFlavor();
}
