// Stand-in for the host program (i-net server API): one line of an action summary, plain data.
package com.inet.taskplanner.server.api.common;

/**
 * A label with its value.
 */
public class SummaryEntry
{
    private String label;

    private String value;

    /**
     * @param label the label
     * @param value the value
     */
    public SummaryEntry( String label, String value )
    {
        this.label = label;
        this.value = value;
    }
}
