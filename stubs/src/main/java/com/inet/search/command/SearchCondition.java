// Stand-in for the host program (i-net server API): the parts of a search condition.
package com.inet.search.command;

public class SearchCondition
{
    /**
     * How a field is compared with the search term.
     */
    public enum SearchTermOperator
    {
        Equals
    }
}
