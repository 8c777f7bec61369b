// Stand-in for the host program (i-net server API): a check box property of the configuration GUI, plain data.
package com.inet.config.structure.model;

/**
 * A property with a check box.
 */
public class BooleanConfigProperty extends ConfigProperty
{
    private String hint;

    /**
     * @param sortId the sort order
     * @param key the key of the value
     * @param type the type of the GUI field
     * @param hint the hint text
     * @param label the label
     * @param description a description, may be empty
     * @param value the current value, "true" or "false"
     */
    public BooleanConfigProperty( int sortId, String key, String type, String hint, String label, String description, String value )
    {
        super( sortId, key, type, label, value, description, null );
        this.hint = hint;
    }
}
