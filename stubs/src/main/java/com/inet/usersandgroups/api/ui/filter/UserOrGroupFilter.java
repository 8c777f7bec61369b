// Stand-in for the host program (i-net server API): an extension that filters user and group search results.
package com.inet.usersandgroups.api.ui.filter;

import java.util.Iterator;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;

public interface UserOrGroupFilter
{
    String getExtensionName();

    String getDisplayName();

    int getPriority();

    String getSearchPrefix();

    /**
     * @return the type the filter applies to, or null for both
     */
    Type getFilterType();

    /**
     * Removes the entries the filter rejects.
     * @param iterator the search results
     * @param type the type of the results
     */
    void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type );

    boolean isApplicable();
}
