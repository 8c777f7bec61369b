// Stand-in for the host program (i-net server API): a group of categories of the configuration GUI, plain data.
package com.inet.config.structure.model;

/**
 * A group of categories of the configuration GUI.
 */
public class ConfigGroup
{
    private String key;

    private String label;

    /**
     * @param key the key
     * @param label the label
     */
    public ConfigGroup( String key, String label )
    {
        this.key = key;
        this.label = label;
    }

    public String getKey()
    {
        return key;
    }
}
