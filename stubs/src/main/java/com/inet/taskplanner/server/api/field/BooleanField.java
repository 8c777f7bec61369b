// Stand-in for the host program (i-net server API): a check box field, plain data.
package com.inet.taskplanner.server.api.field;

/**
 * A check box field.
 */
public class BooleanField extends Field
{
    private String checkboxLabel;

    /**
     * @param key the key of the value
     * @param label the label
     * @param checkboxLabel the text beside the check box
     */
    public BooleanField( String key, String label, String checkboxLabel )
    {
        super( "boolean", key, label );
        this.checkboxLabel = checkboxLabel;
    }
}
