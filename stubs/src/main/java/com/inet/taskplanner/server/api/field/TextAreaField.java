// Stand-in for the host program (i-net server API): a multi-line text field, plain data.
package com.inet.taskplanner.server.api.field;

/**
 * A multi-line text field.
 */
public class TextAreaField extends Field
{
    /**
     * @param key the key of the value
     * @param label the label
     */
    public TextAreaField( String key, String label )
    {
        super( "textarea", key, label );
    }
}
