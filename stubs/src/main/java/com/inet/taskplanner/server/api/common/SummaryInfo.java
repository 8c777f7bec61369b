// Stand-in for the host program (i-net server API): the summary of a configured action, plain data.
package com.inet.taskplanner.server.api.common;

import java.util.List;

/**
 * The lines of a summary.
 */
public class SummaryInfo
{
    private List<SummaryEntry> entries;

    /**
     * @param entries the lines
     */
    public SummaryInfo( List<SummaryEntry> entries )
    {
        this.entries = entries;
    }
}
