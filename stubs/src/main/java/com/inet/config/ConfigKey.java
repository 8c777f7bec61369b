// Stand-in for the host program (i-net server API): the key of a configuration value with its default and type.
package com.inet.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A configuration key: name, default value and the type its value is converted to.
 */
public class ConfigKey
{
    private static final Map<String, ConfigKey> KEYS          = new ConcurrentHashMap<>();

    public static final ConfigKey               SUPPORT_EMAIL = new ConfigKey( "mail.support", "", String.class );

    public static final ConfigKey               SERVER_URL    = new ConfigKey( "serverurl", "", String.class );

    public static final ConfigKey               MAIL_SMTPHOST = new ConfigKey( "mail.smtp.host", "", String.class );

    public static final ConfigKey               MAIL_SMTPPORT = new ConfigKey( "mail.smtp.port", "25", String.class );

    public static final ConfigKey               MAIL_FROM     = new ConfigKey( "mail.from", "", String.class );

    private final String                        key;

    private final String                        defaultValue;

    private final Class<?>                      type;

    /**
     * @param key the name of the key
     * @param defaultValue the value when none is set, may be null
     * @param type the type of the value
     */
    public ConfigKey( String key, String defaultValue, Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        KEYS.put( key, this );
    }

    /**
     * host-side
     * @param key the name of a key
     * @return the key with this name, null if none
     */
    public static ConfigKey valueOf( String key )
    {
        return KEYS.get( key );
    }

    /**
     * @return the name of the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the default value, may be null
     */
    public String getDefault()
    {
        return defaultValue;
    }

    /**
     * @return the type of the value
     */
    public Class<?> getType()
    {
        return type;
    }
}
