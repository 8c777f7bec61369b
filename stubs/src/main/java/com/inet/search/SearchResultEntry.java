// Stand-in for the host program (i-net server API): one hit of a search.
package com.inet.search;

public class SearchResultEntry<T>
{
    private final T      id;

    private final String displayName;

    public SearchResultEntry( T id, String displayName )
    {
        this.id = id;
        this.displayName = displayName;
    }

    public T getId()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
