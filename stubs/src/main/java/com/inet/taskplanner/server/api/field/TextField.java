// Stand-in for the host program (i-net server API): a one-line text field, plain data.
package com.inet.taskplanner.server.api.field;

/**
 * A one-line text field.
 */
public class TextField extends Field
{
    private String placeholder;

    /**
     * @param key the key of the value
     * @param label the label
     */
    public TextField( String key, String label )
    {
        super( "text", key, label );
    }

    /**
     * @param placeholder the text shown while the field is empty
     */
    public void setPlaceholder( String placeholder )
    {
        this.placeholder = placeholder;
    }
}
