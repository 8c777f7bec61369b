// Stand-in for the host program (i-net server API): a list of rows (item list) in the configuration GUI, plain data.
package com.inet.config.structure.model;

import java.util.List;
import java.util.Map;

import com.inet.lib.json.Json;

/**
 * A property whose value is a list of rows, each a map of column key to text. The value is the JSON of the rows.
 */
public class ItemListConfigProperty extends ConfigProperty
{
    private ConfigRowAction[] rowActions;

    /**
     * @param sortId the sort order
     * @param key the key of the value
     * @param type the type of the GUI field
     * @param rows the rows
     * @param label the label
     * @param rowActions the actions that open a form for a row
     */
    public ItemListConfigProperty( int sortId, String key, String type, List<? extends Map<String, String>> rows, String label,
                                   ConfigRowAction... rowActions )
    {
        super( sortId, key, type, label, new Json().toJson( rows ), null, null );
        this.rowActions = rowActions;
    }
}
