// Stand-in for the host program (i-net server API): a validation message of the configuration GUI, plain data.
package com.inet.config.structure.model;

/**
 * A message about an invalid value.
 */
public class ConfigValidationMsg
{
    /**
     * The kind of message.
     */
    public enum Type
    {
        Invalid
    }

    private Type   type;

    private String message;

    private String key;

    /**
     * @param type the kind of message
     * @param message the text
     * @param key the key of the value
     */
    public ConfigValidationMsg( Type type, String message, String key )
    {
        this.type = type;
        this.message = message;
        this.key = key;
    }

    public Type getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }

    public String getKey()
    {
        return key;
    }
}
