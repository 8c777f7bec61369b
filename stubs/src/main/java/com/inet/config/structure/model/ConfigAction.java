// Stand-in for the host program (i-net server API): a button of the configuration GUI, plain data.
package com.inet.config.structure.model;

/**
 * An action (button) of the configuration GUI.
 */
public class ConfigAction
{
    private String key;

    private String label;

    /**
     * @param key the key of the action
     * @param label the label
     */
    public ConfigAction( String key, String label )
    {
        this.key = key;
        this.label = label;
    }

    /**
     * An action without own key.
     * @param label the label
     */
    public ConfigAction( String label )
    {
        this( null, label );
    }
}
