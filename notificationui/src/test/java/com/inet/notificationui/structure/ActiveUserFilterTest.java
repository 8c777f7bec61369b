/*
 * Runs search result lists through every registered UserOrGroupFilter, once as users and once as
 * groups, and checks what remains. The filters remove entries through the iterator they are given.
 * The lists are therefore changed in place and keep their order.
 */
package com.inet.notificationui.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.id.GUID;
import com.inet.notificationui.PluginHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The registered user and group filter as the user search applies it.
 */
public class ActiveUserFilterTest
{
    @Test
    public void searchResultsLoseInactiveUsersButKeepGroups() throws Exception
    {
        ServerPluginManager spm = PluginHost.start( new Properties() );
        List<SearchResultEntry<GUID>> users = entries( "alice", "eve", "bob" );
        List<SearchResultEntry<GUID>> groups = entries( "staff", "former" );
        for( UserOrGroupFilter filter : spm.get( UserOrGroupFilter.class ) )
        {
            // eve is removed from the user list here, while alice and bob stay.
            filter.filterEntries( users.iterator(), Type.user );
            // Passed as groups, the same kind of list is left whole, former included.
            filter.filterEntries( groups.iterator(), Type.group );
        }

        assertEquals( List.of( "alice", "bob" ), users.stream().map( e -> e.getId().toString() ).toList() );
        assertEquals( List.of( "staff", "former" ), groups.stream().map( e -> e.getId().toString() ).toList() );
    }

    private static List<SearchResultEntry<GUID>> entries( String... ids )
    {
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        for( String id : ids )
        {
            entries.add( new SearchResultEntry<>( GUID.valueOf( id ), id ) );
        }
        return entries;
    }
}
