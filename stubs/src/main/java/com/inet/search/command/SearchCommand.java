// Stand-in for the host program (i-net server API): a search for one field value.
package com.inet.search.command;

public class SearchCommand
{
    private final String                               field;

    private final SearchCondition.SearchTermOperator   operator;

    private final String                               value;

    public SearchCommand( String field, SearchCondition.SearchTermOperator operator, String value )
    {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField()
    {
        return field;
    }

    public SearchCondition.SearchTermOperator getOperator()
    {
        return operator;
    }

    public String getValue()
    {
        return value;
    }
}
