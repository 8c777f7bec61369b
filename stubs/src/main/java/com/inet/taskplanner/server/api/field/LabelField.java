// Stand-in for the host program (i-net server API): a read-only text field, plain data.
package com.inet.taskplanner.server.api.field;

/**
 * A field that only shows its value.
 */
public class LabelField extends Field
{
    /**
     * @param key the key
     * @param label the label
     * @param value the text shown
     */
    public LabelField( String key, String label, String value )
    {
        super( "label", key, label );
        setValue( value );
    }
}
