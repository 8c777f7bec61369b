// Stand-in for the host program (i-net server API): a category (page) of the configuration GUI, plain data.
package com.inet.config.structure.model;

/**
 * A category of the configuration GUI; it holds property groups.
 */
public class ConfigCategory
{
    private int    sortId;

    private String key;

    private String label;

    private String icon;

    /**
     * @param sortId the sort order
     * @param key the key
     * @param label the label
     * @param icon the name of the icon
     */
    public ConfigCategory( int sortId, String key, String label, String icon )
    {
        this.sortId = sortId;
        this.key = key;
        this.label = label;
        this.icon = icon;
    }

    public String getKey()
    {
        return key;
    }
}
