// Stand-in for the host program (i-net server API): a language chooser property, plain data.
package com.inet.config.structure.model;

/**
 * A property to choose the language of multi-lingual texts.
 */
public class I18NChooserProperty extends ConfigProperty
{
    /**
     * @param sortId the sort order
     * @param key the key
     * @param value the current value
     */
    public I18NChooserProperty( int sortId, String key, String value )
    {
        super( sortId, key, "I18NChooser", null, value, null, null );
    }
}
