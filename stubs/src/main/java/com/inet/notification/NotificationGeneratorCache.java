// Stand-in for the host program (i-net server API): remembers for which users a generator was evaluated.
package com.inet.notification;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Per generator id and dispatcher type, the ids of the users for which the generator was evaluated.
 */
public class NotificationGeneratorCache
{
    /**
     * The kind of dispatcher that evaluated a generator.
     */
    public enum DispatcherType
    {
        web
    }

    private final Map<GUID, Map<DispatcherType, Set<GUID>>> evaluated = new HashMap<>();

    NotificationGeneratorCache()
    {
    }

    /**
     * @param generatorId the generator id
     * @param userId the user id
     * @param type the dispatcher type
     * @return true if the generator was evaluated for the user
     */
    public synchronized boolean isUserEvaluatedForGeneratorId( GUID generatorId, GUID userId, DispatcherType type )
    {
        Map<DispatcherType, Set<GUID>> byType = evaluated.get( generatorId );
        Set<GUID> users = byType == null ? null : byType.get( type );
        return users != null && users.contains( userId );
    }

    /**
     * @param generator the generator
     * @param userId the user id
     * @param type the dispatcher type
     * @return true if the generator was evaluated for the user
     */
    public boolean isEvaluated( NotificationGenerator generator, GUID userId, DispatcherType type )
    {
        return isUserEvaluatedForGeneratorId( generator.getId(), userId, type );
    }

    /**
     * Marks the generator as evaluated for the users.
     * @param generatorId the generator id
     * @param userIds the user ids
     * @param type the dispatcher type
     */
    public synchronized void setGeneratorEvaluated( GUID generatorId, Set<GUID> userIds, DispatcherType type )
    {
        evaluated.computeIfAbsent( generatorId, k -> new EnumMap<>( DispatcherType.class ) )
                 .computeIfAbsent( type, k -> new HashSet<>() ).addAll( userIds );
    }

    /**
     * Forgets all evaluations of a generator.
     * @param generatorId the generator id
     */
    public synchronized void clearGeneratorCache( GUID generatorId )
    {
        evaluated.remove( generatorId );
    }

    /**
     * Forgets all evaluations.
     */
    synchronized void clear()
    {
        evaluated.clear();
    }
}
