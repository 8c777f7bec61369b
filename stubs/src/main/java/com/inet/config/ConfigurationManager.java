// Stand-in for the host program (i-net server API): gives the current configuration.
package com.inet.config;

/**
 * Holds the one current configuration of the stand-in.
 */
public class ConfigurationManager
{
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private final Configuration               current  = new Configuration();

    private ConfigurationManager()
    {
    }

    /**
     * @return the manager
     */
    public static ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return false, the stand-in is never the help center
     */
    public static boolean isHelpCenterMode()
    {
        return false;
    }

    /**
     * @return the current configuration
     */
    public Configuration getCurrent()
    {
        return current;
    }

    /**
     * host-side: drops all values, then tells every ConfigValue and ConfigValues.
     */
    public void clear()
    {
        current.clear();
        ConfigValue.allChanged();
        ConfigValues.allChanged();
    }
}
