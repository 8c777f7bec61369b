/*
 * Keeps the user-defined notification generators as a JSON list in one config value and keeps the
 * generators registered with the notification manager in step with it. Each time the value is set,
 * the previous and new lists are parsed and matched by generator ID. Generators that were removed
 * or whose JSON form changed are unregistered and their cache cleared, then changed and new ones
 * are registered. Nothing is changed in the manager unless the users-and-groups plugin is loaded,
 * and a list that fails to parse is logged at debug level and counts as empty.
 */
package com.inet.notificationui.server;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.NotificationManager;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

@InternalApi
public class UserDefinedNotificationGeneratorManager {

    private final ConfigValue<String> generatorsConfig = new ConfigValue<String>(NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS)
    {

        @Override
        protected void setValue( String value ) throws IllegalArgumentException
        {
            // The previous value must be read before storing the new one so both can be compared.
            String oldValue = super.get();
            super.setValue( value );
            applyGeneratorChanges( oldValue, value );
        }
    };

    /**
     * Unregisters generators that were removed or changed and registers the changed and new ones.
     */
    private void applyGeneratorChanges( String oldValue, String value ) {
        // The new value stays stored even when this returns early.
        if( !ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" ) )
        {
            return;
        }
        Json json = new Json();
        NotificationManager manager = NotificationManager.getInstance();
        ArrayList<UserDefinedNotificationGenerator> list = new ArrayList<>();
        ArrayList<UserDefinedNotificationGenerator> newList = new ArrayList<>();
        if( !StringFunctions.isEmpty( oldValue ) ) {
            try {
                list.addAll( json.fromJson( oldValue, new JsonParameterizedType( ArrayList.class, new Type[] { UserDefinedNotificationGenerator.class } ), new HashMap<>() ) );
            } catch ( JsonException e ) {
                LogManager.getApplicationLogger().debug( e );
            }
        }
        if( !StringFunctions.isEmpty( value ) ) {
            try {
                newList.addAll( json.fromJson( value, new JsonParameterizedType( ArrayList.class, new Type[] { UserDefinedNotificationGenerator.class } ), new HashMap<>() ) );
            } catch ( JsonException e ) {
                LogManager.getApplicationLogger().debug( e );
            }
        }
        ArrayList<GUID> updateRemoveIds = new ArrayList<>();
        ArrayList<UserDefinedNotificationGenerator> filtered = new ArrayList<>();
        // For each old generator, a new one with the same ID is sought; an unchanged match is
        // skipped via the labeled continue, and no match marks it for removal. Example: old {A,
        // B}, new {A', C} with A' differing from A: A is removed and A' registered, and B is
        // removed.
        OUTER: for( int i = 0; i < list.size(); i++ ) {
            UserDefinedNotificationGenerator old = list.get( i );
            for( int j = 0; j < newList.size(); j++ ) {
                UserDefinedNotificationGenerator newOne = newList.get( j );
                if( !newOne.getId().equals( old.getId() ) ) {
                    continue;
                }
                // Comparison uses the serialized JSON text, so any differing field counts as a
                // change.
                if( !json.toJson( old ).equals( json.toJson( newOne ) ) ) {
                    updateRemoveIds.add( old.getId() );
                    filtered.add( newOne );
                }
                continue OUTER;
            }
            updateRemoveIds.add( old.getId() );
        }
        // Adds generators whose ID does not appear in the old list, such as C in the example
        // above.
        OUTER: for( int i = 0; i < newList.size(); i++ ) {
            UserDefinedNotificationGenerator newOne = newList.get( i );
            for( int j = 0; j < list.size(); j++ ) {
                UserDefinedNotificationGenerator old = list.get( j );
                if( !newOne.getId().equals( old.getId() ) ) {
                    continue;
                }
                continue OUTER;
            }
            filtered.add( newOne );
        }

        // Removals run before registrations, so a changed generator is registered again only after
        // its old instance under the same ID is gone.
        updateRemoveIds.forEach( id -> {
            manager.getNotificationGeneratorCache().clearGeneratorCache( id );
            manager.unregisterGenerator( id );
        } );
        filtered.forEach( newOne -> {
            manager.registerGenerator( newOne );
        } );
    }
}
