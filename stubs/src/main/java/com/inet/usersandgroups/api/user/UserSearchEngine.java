// Stand-in for the host program (i-net server API): searches the user index.
package com.inet.usersandgroups.api.user;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;

public class UserSearchEngine
{
    private final UserManager manager;

    UserSearchEngine( UserManager manager )
    {
        this.manager = manager;
    }

    /**
     * Finds the users whose field equals the value. Fields: "useraccounttype" (the type's name) and "displayname".
     * @param command the search
     * @return the ids found (a new mutable set)
     */
    public Set<GUID> simpleSearch( SearchCommand command )
    {
        Set<GUID> found = new HashSet<>();
        if( command.getOperator() != SearchCondition.SearchTermOperator.Equals )
        {
            return found;
        }
        for( Iterator<GUID> it = manager.getIteratorOverUserAccountIDs(); it.hasNext(); )
        {
            UserAccount account = manager.getUserAccount( it.next() );
            if( account != null && command.getValue().equals( getFieldValue( account, command.getField() ) ) )
            {
                found.add( account.getID() );
            }
        }
        return found;
    }

    private static String getFieldValue( UserAccount account, String field )
    {
        switch( field )
        {
            case "useraccounttype":
                return account.getAccountType().name();
            case "displayname":
                return account.getDisplayName();
            default:
                return null;
        }
    }
}
