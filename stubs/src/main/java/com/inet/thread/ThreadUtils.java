// Stand-in for the host program (i-net server API): one shared lock object per key.
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadUtils
{
    private static final Map<Object, Semaphore> SEMAPHORES = new HashMap<>();

    /**
     * Returns the same object for the same key while it is in use; callers synchronize on it. Does not block.
     * @param key the key, e.g. a user id
     * @return the semaphore of the key; close it when done
     */
    public static Semaphore getSemaphore( Object key )
    {
        synchronized( SEMAPHORES )
        {
            Semaphore semaphore = SEMAPHORES.computeIfAbsent( key, Semaphore::new );
            semaphore.users++;
            return semaphore;
        }
    }

    /**
     * The lock object of a key, counted per getSemaphore call and dropped on the last close().
     */
    public static class Semaphore implements AutoCloseable
    {
        private final Object key;

        private int          users;

        private Semaphore( Object key )
        {
            this.key = key;
        }

        @Override
        public void close()
        {
            synchronized( SEMAPHORES )
            {
                if( --users == 0 )
                {
                    SEMAPHORES.remove( key );
                }
            }
        }
    }
}
