// Stand-in for the host program (i-net server API): the kinds of job results.
package com.inet.taskplanner.server.api.result;

/**
 * The kind of a job result.
 */
public enum ResultFlavor
{
    NONE, TEXT
}
