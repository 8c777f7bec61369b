package com.inet.notificationui.structure;

import com.inet.config.structure.model.ConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.ui.Type;

import java.util.HashMap;
import java.util.Set;
import java.util.Map;

/**
 * A targets chooser.
 */
public class TargetProperty extends ConfigProperty {

    /**
     * Default constructor of this class
     *
     */
    public TargetProperty(int index, String name, String label, Object value) {
        // The value must be a String or null, or the cast throws. A null or empty value is stored
        // as the JSON of an empty target map, and any other value is parsed and serialized again.
        super(index, name, "NotificationTarget", null, new Json().toJson(toTargetValue((String)value)), null, null);
    }

    /**
     * Converts a {@link String}, which is a Json{@link Map}, into a {@link TargetValue}.
     * The serialized value must be a Map of an usersandgroup {@link Type} to a list of {@link TargetEntry}.
     * @param value the Json map
     * @return the {@link TargetValue}
     */
    public static TargetValue toTargetValue(String value) {
        Map<Type, Set<GUID>> translatedValue = new HashMap<>();
        // Null and empty input skip parsing, so the empty map is converted instead of failing in
        // the JSON parser.
        if (value != null && !value.isEmpty()) {
            translatedValue = new Json().fromJson(value,
                                                  new JsonParameterizedType(Map.class,
                                                                            Type.class,
                                                                            new JsonParameterizedType(Set.class, GUID.class)
                                                  )
            );
        }
        return TargetValue.getValue(translatedValue);
    }

}
