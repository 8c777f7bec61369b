// Stand-in for the host program (i-net server API): a property with a list of options to select, plain data.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A property whose value is chosen from options.
 */
public class SelectConfigProperty extends ConfigProperty
{
    private List<LocalizedKey> options;

    /**
     * @param sortId the sort order
     * @param key the key
     * @param type the type of the GUI field
     * @param label the label, may be null
     * @param description a description, may be null
     * @param value the current value
     * @param options the options
     */
    public SelectConfigProperty( int sortId, String key, String type, String label, String description, String value,
                                 List<LocalizedKey> options )
    {
        super( sortId, key, type, label, value, description, null );
        this.options = options;
    }
}
