// Stand-in for the host program (i-net server API): the current configuration, values by key name in memory.
package com.inet.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The values of the configuration; a change is told to the ConfigValue and ConfigValues of the key.
 */
public class Configuration
{
    private final Map<String, String> values = new HashMap<>();

    Configuration()
    {
    }

    /**
     * @param key the key
     * @return the stored value, else the key's default
     */
    public synchronized String get( ConfigKey key )
    {
        String value = values.get( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * host-side
     * @param keyName the name of a key
     * @return the stored value, else the default of the key with this name, else null
     */
    public synchronized String get( String keyName )
    {
        String value = values.get( keyName );
        if( value != null )
        {
            return value;
        }
        ConfigKey key = ConfigKey.valueOf( keyName );
        return key != null ? key.getDefault() : null;
    }

    /**
     * Stores a value; when it changed, tells the ConfigValue and ConfigValues of this key.
     * @param key the key
     * @param value the new value, null removes the stored value
     */
    public void put( ConfigKey key, String value )
    {
        String oldValue;
        String newValue;
        synchronized( this )
        {
            oldValue = get( key );
            if( value == null )
            {
                values.remove( key.getKey() );
            }
            else
            {
                values.put( key.getKey(), value );
            }
            newValue = get( key );
        }
        if( !Objects.equals( oldValue, newValue ) )
        {
            ConfigValue.keyChanged( key.getKey(), newValue );
            ConfigValues.keyChanged( key.getKey() );
        }
    }

    /**
     * Drops all values.
     */
    synchronized void clear()
    {
        values.clear();
    }
}
