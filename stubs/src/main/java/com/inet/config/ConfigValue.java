// Stand-in for the host program (i-net server API): a configuration value converted to its type, updated on change.
package com.inet.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.lib.json.Json;

/**
 * The current value of a configuration key, converted to the key's type; updated on each change.
 * @param <T> the type of the value
 */
public class ConfigValue<T>
{
    private static final List<ConfigValue<?>> ALL = new CopyOnWriteArrayList<>();

    private final ConfigKey                   key;

    private volatile T                        value;

    /**
     * Registers the value and reads the current configuration at once.
     * @param key the key
     */
    public ConfigValue( ConfigKey key )
    {
        this.key = key;
        ALL.add( this );
        setValue( ConfigurationManager.getInstance().getCurrent().get( key ) );
    }

    /**
     * Called with the current text of the key; stores its converted value.
     * @param value the text of the key
     */
    @SuppressWarnings( "unchecked" )
    protected void setValue( String value )
    {
        this.value = (T)convert( value );
    }

    /**
     * @param value the text of the key
     * @return a String key: the text as is; else null for no text, else the text read as JSON of the key's type
     */
    protected Object convert( String value )
    {
        if( key.getType() == String.class )
        {
            return value;
        }
        if( value == null || value.isEmpty() )
        {
            return null;
        }
        return new Json().fromJson( value, key.getType() );
    }

    /**
     * @return the converted value
     */
    public T get()
    {
        return value;
    }

    /**
     * Tells the values of a key about its new text.
     * @param keyName the name of the key
     * @param value the new text
     */
    static void keyChanged( String keyName, String value )
    {
        for( ConfigValue<?> configValue : ALL )
        {
            if( configValue.key.getKey().equals( keyName ) )
            {
                configValue.setValue( value );
            }
        }
    }

    /**
     * Tells every value the current text of its key.
     */
    static void allChanged()
    {
        for( ConfigValue<?> configValue : ALL )
        {
            configValue.setValue( ConfigurationManager.getInstance().getCurrent().get( configValue.key ) );
        }
    }
}
