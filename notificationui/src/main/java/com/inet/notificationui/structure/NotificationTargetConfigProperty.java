package com.inet.notificationui.structure;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.id.GUID;

import java.util.HashMap;
import java.util.Set;
import java.util.Map;

/**
 * {@link ConfigProperty} for the target notification user filter. This is a special column of the item list column that
 * shows the text filter field to modify the set list of target users.
 *
 */
@JsonData
public class NotificationTargetConfigProperty extends ConfigProperty
{

    /**
     * @param sortid the sort order
     * @param key the key for the value
     * @param currentValue the current value of this property
     */
    public NotificationTargetConfigProperty( int sortid, String key, String label, Object currentValue )
    {
        // The current value is parsed into a TargetValue and serialized again, so a null or empty
        // value still yields a well-formed target value.
        super( sortid, key, "NotificationTarget", null,
               new Json().toJson( getValue( (String)currentValue ) ), null,
               null );
    }

    /**
     * Converts the json string into the serverside {@link TargetValue}
     *
     * @param currentValue the json string with the generator values
     * @return target value
     */
    public static TargetValue getValue( String currentValue )
    {
        // The empty map is the result for null or empty input, so TargetValue.getValue always
        // receives a map.
        Map<com.inet.usersandgroups.api.ui.Type, Set<GUID>> receivers = new HashMap<>();
        if( currentValue != null && !currentValue.isEmpty() )
        {
            // The JSON is an object keyed by the user-and-group Type, each with a set of GUIDs.
            receivers = new Json().fromJson( currentValue,
                                                                    new JsonParameterizedType( Map.class,
                                                                                               com.inet.usersandgroups.api.ui.Type.class,
                                                                                               new JsonParameterizedType( Set.class,
                                                                                                                          GUID.class ) ) );
        }
        return TargetValue.getValue( receivers );
    }
}
