package com.inet.notificationui.structure;

import com.inet.config.structure.model.ConfigProperty;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.ui.Type;

import java.util.HashMap;
import java.util.List;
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
        super(index, name, "NotificationTarget", null, toTargetValue((String)value), null, null);
    }

    /**
     * Converts a {@link String}, which is a Json{@link Map}, into a {@link TargetValue}.
     * The serialized value must be a Map of an usersandgroup {@link Type} to a list of {@link TargetEntry}.
     * @param value the Json map
     * @return the {@link TargetValue}
     */
    public static TargetValue toTargetValue(String value) {
        Map<Type, List<TargetEntry>> translatedValue = new HashMap<>();
        if (value != null && !value.isEmpty()) {
            translatedValue = new Json().fromJson(value,
                                                  new JsonParameterizedType(Map.class,
                                                                            Type.class,
                                                                            new JsonParameterizedType(List.class, TargetEntry.class)
                                                  )
            );
        }
        return TargetValue.getValue(translatedValue);
    }

}
