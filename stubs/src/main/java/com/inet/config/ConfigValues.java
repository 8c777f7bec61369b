// Stand-in for the host program (i-net server API): a listener on several configuration keys.
package com.inet.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls changed() at creation and whenever one of its keys changes.
 */
public abstract class ConfigValues
{
    private static final List<ConfigValues> ALL = new CopyOnWriteArrayList<>();

    private final ConfigKey[]               keys;

    /**
     * Registers the listener and calls changed() at once.
     * @param keys the keys to watch
     */
    public ConfigValues( ConfigKey... keys )
    {
        this.keys = keys;
        ALL.add( this );
        changed();
    }

    /**
     * Called at creation and when one of the keys changed.
     */
    protected abstract void changed();

    /**
     * @param key the key
     * @return the current text of the key (its default when unset)
     */
    protected Object get( ConfigKey key )
    {
        return ConfigurationManager.getInstance().getCurrent().get( key );
    }

    /**
     * Tells the listeners that watch a key.
     * @param keyName the name of the changed key
     */
    static void keyChanged( String keyName )
    {
        for( ConfigValues configValues : ALL )
        {
            for( ConfigKey key : configValues.keys )
            {
                if( key.getKey().equals( keyName ) )
                {
                    configValues.changed();
                    break;
                }
            }
        }
    }

    /**
     * Tells every listener.
     */
    static void allChanged()
    {
        for( ConfigValues configValues : ALL )
        {
            configValues.changed();
        }
    }
}
