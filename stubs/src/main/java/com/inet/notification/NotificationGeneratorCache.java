// Stand-in for the host program (i-net server API): remembers for a minute for which users a generator was evaluated.
package com.inet.notification;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;

/**
 * Per generator id and dispatcher type, the ids of the users for which the generator was evaluated, with the time.
 * An evaluation is valid for a minute, so that time restrictions are evaluated again.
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

    private static final long                                    VALID_MILLIS = 60_000;

    private final Map<GUID, Map<DispatcherType, Map<GUID, Long>>> evaluated    = new HashMap<>();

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
        Map<DispatcherType, Map<GUID, Long>> byType = evaluated.get( generatorId );
        Long time = byType == null || byType.get( type ) == null ? null : byType.get( type ).get( userId );
        return time != null && System.currentTimeMillis() - time < VALID_MILLIS;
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
        Map<GUID, Long> users = evaluated.computeIfAbsent( generatorId, k -> new EnumMap<>( DispatcherType.class ) )
                                         .computeIfAbsent( type, k -> new HashMap<>() );
        userIds.forEach( userId -> users.put( userId, System.currentTimeMillis() ) );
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
