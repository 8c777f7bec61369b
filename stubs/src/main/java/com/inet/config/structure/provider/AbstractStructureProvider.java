// Stand-in for the host program (i-net server API): base of a structure provider, with translation and tables.
package com.inet.config.structure.provider;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;

/**
 * Base of a structure provider: texts from the plug-in's own bundle, the host's groups and table properties.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider
{
    /**
     * The text of a key from the bundle "&lt;package&gt;.i18n.LanguageResources" of the provider's package or the
     * nearest parent package that has one.
     * @param settings the settings of the request
     * @param key the key
     * @return the text, or the key if there is none
     */
    public String translate( ConfigStructureSettings settings, String key )
    {
        ResourceBundle bundle = findBundle();
        return bundle != null && bundle.containsKey( key ) ? bundle.getString( key ) : key;
    }

    private ResourceBundle findBundle()
    {
        String pkg = getClass().getPackageName();
        while( !pkg.isEmpty() )
        {
            try
            {
                return ResourceBundle.getBundle( pkg + ".i18n.LanguageResources", ClientLocale.getThreadLocale(),
                                                 getClass().getClassLoader() );
            }
            catch( MissingResourceException e )
            {
                int dot = pkg.lastIndexOf( '.' );
                pkg = dot < 0 ? "" : pkg.substring( 0, dot );
            }
        }
        return null;
    }

    /**
     * @param settings the settings of the request
     * @return the host's group "categorygroup.communication"
     */
    protected ConfigGroup getCommunicationGroup( ConfigStructureSettings settings )
    {
        return new ConfigGroup( "categorygroup.communication", "Communication" );
    }

    /**
     * Adds a table property for the given key.
     * @param properties receives the table
     * @param key the key of the value
     * @param type the type of the GUI field
     * @param settings the settings of the request
     * @param rows the rows of the table
     * @param actions the buttons of the table
     * @param columns the columns of the table
     */
    protected void addTableTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings,
                               List<String[]> rows, ConfigAction[] actions, ConfigProperty[] columns )
    {
        properties.add( new TableConfigProperty( key.getKey(), type, translate( settings, key.getKey() ), rows, actions, columns ) );
    }

    /**
     * A property whose value is a table; the value is the JSON of the rows.
     */
    public static class TableConfigProperty extends ConfigProperty
    {
        private List<String[]>   rows;

        private ConfigAction[]   actions;

        private ConfigProperty[] columns;

        /**
         * @param key the key of the value
         * @param type the type of the GUI field
         * @param label the label
         * @param rows the rows
         * @param actions the buttons
         * @param columns the columns
         */
        public TableConfigProperty( String key, String type, String label, List<String[]> rows, ConfigAction[] actions,
                                    ConfigProperty[] columns )
        {
            super( 0, key, type, label, new Json().toJson( rows ), null, null );
            this.rows = rows;
            this.actions = actions;
            this.columns = columns;
        }
    }
}
