// Stand-in for the host program (i-net server API): the in-memory user accounts, their data and the current user.
package com.inet.usersandgroups.api.user;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.id.GUID;

public class UserManager
{
    public static final GUID                       PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "privilegedaccount" );

    private static final UserManager               INSTANCE              = new UserManager();

    private final Map<GUID, UserAccount>           users                 = new LinkedHashMap<>();

    private final Map<GUID, Map<BinaryDataKey, byte[]>> binaryData       = new HashMap<>();

    private final ThreadLocal<GUID>                currentUserId         = new ThreadLocal<>();

    private final UserSearchEngine                 searchEngine          = new UserSearchEngine( this );

    public static UserManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the same instance as getInstance()
     */
    public static UserManager getRecoveryEnabledInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the account of the current thread's user, or null
     */
    public UserAccount getCurrentUserAccount()
    {
        GUID id = currentUserId.get();
        return id == null ? null : getUserAccount( id );
    }

    /**
     * @return the id of the current thread's user, or null
     */
    public GUID getCurrentUserAccountID()
    {
        return currentUserId.get();
    }

    /**
     * Host side: sets the user of the current thread (null clears it).
     * @param id the user id
     */
    public void setCurrentUserAccountID( GUID id )
    {
        currentUserId.set( id );
    }

    /**
     * @param id the user id
     * @return the account, or null if unknown
     */
    public synchronized UserAccount getUserAccount( GUID id )
    {
        return users.get( id );
    }

    /**
     * Host side: creates an account.
     * @param id the id
     * @param displayName the name
     * @param type the kind of account
     * @param active whether the account may be used
     * @return the account
     */
    public synchronized UserAccount createUserAccount( GUID id, String displayName, UserAccountType type, boolean active )
    {
        UserAccount account = new UserAccount( id, displayName, type, active );
        users.put( account.getID(), account );
        return account;
    }

    /**
     * Host side.
     * @param displayName the name
     * @return the first account of that name, or null
     */
    public synchronized UserAccount getUserAccountByName( String displayName )
    {
        for( UserAccount account : users.values() )
        {
            if( account.getDisplayName().equals( displayName ) )
            {
                return account;
            }
        }
        return null;
    }

    /**
     * Writes the given field values to the account.
     * @param id the user id
     * @param data the values
     */
    public synchronized void updateUserData( GUID id, MutableUserData data )
    {
        UserAccount account = users.get( id );
        if( account == null )
        {
            throw new IllegalArgumentException( "Unknown user: " + id );
        }
        for( Map.Entry<UserField<?>, Object> entry : data.getValues().entrySet() )
        {
            account.setValue( entry.getKey().getKey(), entry.getValue() );
        }
    }

    public UserSearchEngine getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * @return the ids of all users (over a copy)
     */
    public synchronized Iterator<GUID> getIteratorOverUserAccountIDs()
    {
        return new ArrayList<>( users.keySet() ).iterator();
    }

    /**
     * @return the number of users
     */
    public synchronized int getIndexCount()
    {
        return users.size();
    }

    /**
     * Stores the whole stream under the key of the user.
     * @param id the user id
     * @param key the key
     * @param in the data
     */
    public void storeBinaryData( GUID id, BinaryDataKey key, InputStream in )
    {
        byte[] bytes;
        try
        {
            bytes = in.readAllBytes();
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        synchronized( this )
        {
            binaryData.computeIfAbsent( id, k -> new HashMap<>() ).put( key, bytes );
        }
    }

    public synchronized void deleteBinaryData( GUID id, BinaryDataKey key )
    {
        Map<BinaryDataKey, byte[]> data = binaryData.get( id );
        if( data != null )
        {
            data.remove( key );
        }
    }

    /**
     * @param id the user id
     * @param key the key
     * @return the stored data, or null if absent
     */
    public synchronized InputStream getBinaryData( GUID id, BinaryDataKey key )
    {
        Map<BinaryDataKey, byte[]> data = binaryData.get( id );
        byte[] bytes = data == null ? null : data.get( key );
        return bytes == null ? null : new ByteArrayInputStream( bytes );
    }

    /**
     * Host side: drops all users, their data and the current user.
     */
    public synchronized void clear()
    {
        users.clear();
        binaryData.clear();
        currentUserId.remove();
    }
}
