// Stand-in for the host program (i-net server API): one property (field) of the configuration GUI, plain data.
package com.inet.config.structure.model;

/**
 * A property shown in a property group of the configuration GUI.
 */
public class ConfigProperty
{
    private int    sortId;

    private String key;

    private String type;

    private String label;

    private String value;

    private String description;

    private String placeholder;

    /**
     * @param sortId the sort order
     * @param key the key of the value
     * @param type the type of the GUI field
     * @param label the label, may be null
     * @param value the current value
     * @param description a description, may be null
     * @param placeholder the placeholder, may be null
     */
    public ConfigProperty( int sortId, String key, String type, String label, String value, String description, String placeholder )
    {
        this.sortId = sortId;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.description = description;
        this.placeholder = placeholder;
    }

    public String getKey()
    {
        return key;
    }

    public String getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }
}
