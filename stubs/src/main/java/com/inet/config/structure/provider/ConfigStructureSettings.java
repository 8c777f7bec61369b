// Stand-in for the host program (i-net server API): the changed values of one configuration GUI request over the configuration.
package com.inet.config.structure.provider;

import java.util.Properties;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;

/**
 * The values the user changed in the configuration GUI, in front of the current configuration.
 */
public class ConfigStructureSettings
{
    private final Properties changedValues;

    /**
     * @param changedValues the values changed by the user, by key
     */
    public ConfigStructureSettings( Properties changedValues )
    {
        this.changedValues = changedValues;
    }

    /**
     * @param key the key
     * @return the changed value, or null if it was not changed
     */
    public String getChangedValue( String key )
    {
        return changedValues.getProperty( key );
    }

    /**
     * @param key the key
     * @return the changed value, else the current value of the configuration
     */
    public String getValue( String key )
    {
        String value = getChangedValue( key );
        return value != null ? value : ConfigurationManager.getInstance().getCurrent().get( key );
    }

    /**
     * @param key the key
     * @return the changed value, else the current value of the configuration, else the key's default
     */
    public String getValue( ConfigKey key )
    {
        String value = getChangedValue( key.getKey() );
        return value != null ? value : ConfigurationManager.getInstance().getCurrent().get( key );
    }

    /**
     * @return the changed values
     */
    public Properties getValues()
    {
        return changedValues;
    }

    /**
     * Stores a value in the current configuration.
     * @param key the key
     * @param value the value
     */
    public void save( ConfigKey key, String value )
    {
        ConfigurationManager.getInstance().getCurrent().put( key, value );
    }
}
