// Stand-in for the host program (i-net server API): the settings of one configured task planner action.
package com.inet.taskplanner.server.api.action;

import java.util.Map;

/**
 * The kind and the property values of a configured action.
 */
public class ResultActionDefinition
{
    private String              extensionName;

    private Map<String, String> properties;

    /**
     * @param extensionName the name of the action kind
     * @param properties the values by field key
     */
    public ResultActionDefinition( String extensionName, Map<String, String> properties )
    {
        this.extensionName = extensionName;
        this.properties = properties;
    }

    /**
     * @param key the field key
     * @return the value, or null if not set
     */
    public String getProperty( String key )
    {
        return properties.get( key );
    }
}
