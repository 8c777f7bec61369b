// Stand-in for the host program (i-net server API): the form for a new row of an item list, plain data.
package com.inet.config.structure.model;

import java.util.List;
import java.util.Map;

/**
 * An action of an item list that opens a form (category, groups, properties per group) for a row.
 */
public class ConfigRowAction
{
    private ConfigAction                      action;

    private String                            icon;

    private ConfigCategory                    category;

    private List<ConfigPropertyGroup>         groups;

    private Map<String, List<ConfigProperty>> properties;

    private String                            condition;

    /**
     * @param action the button
     * @param icon an icon, may be null
     * @param category the category of the form
     * @param groups the property groups of the form
     * @param properties the properties of the form by group key
     * @param condition a condition, may be null
     */
    public ConfigRowAction( ConfigAction action, String icon, ConfigCategory category, List<ConfigPropertyGroup> groups,
                            Map<String, List<ConfigProperty>> properties, String condition )
    {
        this.action = action;
        this.icon = icon;
        this.category = category;
        this.groups = groups;
        this.properties = properties;
        this.condition = condition;
    }
}
