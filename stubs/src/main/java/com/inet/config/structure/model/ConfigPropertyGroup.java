// Stand-in for the host program (i-net server API): a group of properties in a category, plain data.
package com.inet.config.structure.model;

/**
 * A group of properties within a category.
 */
public class ConfigPropertyGroup
{
    private int    sortId;

    private String key;

    private String label;

    /**
     * @param sortId the sort order
     * @param key the key
     */
    public ConfigPropertyGroup( int sortId, String key )
    {
        this( sortId, key, null );
    }

    /**
     * @param sortId the sort order
     * @param key the key
     * @param label the label, may be null
     */
    public ConfigPropertyGroup( int sortId, String key, String label )
    {
        this.sortId = sortId;
        this.key = key;
        this.label = label;
    }

    public String getKey()
    {
        return key;
    }
}
