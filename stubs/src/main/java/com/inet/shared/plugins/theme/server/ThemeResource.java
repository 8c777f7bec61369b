// Stand-in for the host program (i-net server API): a style sheet a plug-in adds to the theme.
package com.inet.shared.plugins.theme.server;

import java.net.URL;

/**
 * A theme resource (LESS file) of a plug-in.
 */
public class ThemeResource
{
    private final int    priority;

    private final String pluginId;

    private final URL    url;

    /**
     * @param priority the order among the resources
     * @param pluginId the plug-in whose theme it extends
     * @param url the resource
     */
    public ThemeResource( int priority, String pluginId, URL url )
    {
        this.priority = priority;
        this.pluginId = pluginId;
        this.url = url;
    }

    /**
     * @return the resource
     */
    public URL getUrl()
    {
        return url;
    }
}
