/*
 * Removes search result entries for user accounts that are not active and leaves all other entries
 * alone. filterEntries deletes through iterator.remove, so the collection behind the caller's
 * iterator is changed.
 */
package com.inet.notificationui.structure;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

/**
 * Filter out inactive user from receiver list
 *
 */
public class ActiveUserFilter implements UserOrGroupFilter
{

    @Override
    public String getExtensionName()
    {
        return "activeuserandgroups";
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public String getSearchPrefix()
    {
        return "";
    }

    @Override
    public Type getFilterType()
    {
        return null;
    }

    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        while( iterator.hasNext() )
        {
            SearchResultEntry<GUID> entry = iterator.next();
            // The type is fixed for the whole call. When it is not user, the loop still consumes
            // the entire iterator but removes nothing, so group entries always pass.
            if( type == Type.user )
            {
                if( !userManager.getUserAccount( entry.getId() ).isActive() )
                {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public boolean isApplicable()
    {
        return false;
    }
}
