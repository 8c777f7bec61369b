// Stand-in for the host program (i-net server API): a plug-in's part of the configuration GUI.
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Adds groups, categories, property groups and properties to the configuration GUI, validates and saves values.
 */
public interface ConfigStructureProvider
{
    void addGroupsTo( Set<ConfigGroup> groups, boolean includeAdvanced, ConfigStructureSettings settings );

    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean includeAdvanced, ConfigStructureSettings settings );

    URL getCategoryIcon( String categoryKey );

    void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean includeAdvanced,
                              ConfigStructureSettings settings );

    void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroup, boolean includeAdvanced, ConfigStructureSettings settings );

    /**
     * @param group the key of the form being validated, may be null
     * @param messages receives the validation messages
     * @param actions receives actions for the GUI
     * @param settings the changed values
     */
    void validate( String group, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> actions,
                   ConfigStructureSettings settings );

    /**
     * @param name the key of the value
     * @param value the new value
     * @param settings the changed values
     * @return SAVE if this provider stored the value, else NONE
     */
    ConfigStructure.SaveState save( String name, String value, ConfigStructureSettings settings );
}
