// Stand-in for the host program (i-net server API): the registry of extensions by type and the loaded plug-ins.
package com.inet.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps the registered extensions per type, in registration order.
 */
public class ServerPluginManager
{
    private static volatile ServerPluginManager instance = new ServerPluginManager( new Properties(), new String[0] );

    private final Map<Class<?>, List<Object>> extensions = new HashMap<>();

    private final Properties                  startProperties;

    private final Set<String>                 loadedPluginIds;

    private ServerPluginManager( Properties startProperties, String[] loadedPluginIds )
    {
        this.startProperties = startProperties;
        this.loadedPluginIds = new HashSet<>( Arrays.asList( loadedPluginIds ) );
    }

    /**
     * @return the current manager
     */
    public static ServerPluginManager getInstance()
    {
        return instance;
    }

    /**
     * host-side: creates a new empty manager and makes it the instance.
     * @param startProperties the start properties of the server
     * @param loadedPluginIds the ids of the loaded plug-ins
     * @return the new manager
     */
    public static ServerPluginManager start( Properties startProperties, String... loadedPluginIds )
    {
        instance = new ServerPluginManager( startProperties, loadedPluginIds );
        return instance;
    }

    /**
     * Registers an extension.
     * @param type the extension type
     * @param extension the extension
     * @param <T> the extension type
     */
    public synchronized <T> void register( Class<T> type, T extension )
    {
        extensions.computeIfAbsent( type, k -> new ArrayList<>() ).add( extension );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return a new list of the extensions of the type, in registration order
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> type )
    {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( type, new ArrayList<>() ) );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the first extension of the type or null
     */
    public <T> T getSingleInstance( Class<T> type )
    {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * @param type the extension type
     * @param name the extension name
     * @param mustExist whether a missing extension is an error
     * @param <T> the extension type
     * @return the extension of the type whose getExtensionName() is the name, null if none and not mustExist
     * @throws IllegalStateException if there is more than one, or none and mustExist
     */
    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean mustExist )
    {
        T found = null;
        for( T extension : get( type ) )
        {
            if( name != null && name.equals( getExtensionName( extension ) ) )
            {
                if( found != null )
                {
                    throw new IllegalStateException( "More than one " + type.getName() + " with the name " + name );
                }
                found = extension;
            }
        }
        if( found == null && mustExist )
        {
            throw new IllegalStateException( "No " + type.getName() + " with the name " + name );
        }
        return found;
    }

    /**
     * @param extension an extension
     * @return the result of its public getExtensionName(), null if it has none
     */
    private static String getExtensionName( Object extension )
    {
        try
        {
            Method method = extension.getClass().getMethod( "getExtensionName" );
            method.trySetAccessible();
            return (String)method.invoke( extension );
        }
        catch( ReflectiveOperationException e )
        {
            return null;
        }
    }

    /**
     * @param pluginId a plug-in id
     * @return true if the host was started with this plug-in
     */
    public boolean isPluginLoaded( String pluginId )
    {
        return loadedPluginIds.contains( pluginId );
    }

    /**
     * @return the start properties of the server
     */
    public Properties getStartProperties()
    {
        return startProperties;
    }
}
