// Stand-in for the host program (i-net server API): a styled text shown in the configuration GUI, plain data.
package com.inet.config.structure.model;

import java.util.Set;

/**
 * A text shown with the given styles.
 */
public class StyledLabelConfigProperty extends ConfigProperty
{
    /**
     * A style of the text.
     */
    public enum Style
    {
        pre
    }

    private Set<Style> styles;

    /**
     * @param styles the styles
     * @param sortId the sort order
     * @param key the key
     * @param label the label
     * @param value the text
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortId, String key, String label, String value )
    {
        super( sortId, key, "StyledLabel", label, value, null, null );
        this.styles = styles;
    }
}
