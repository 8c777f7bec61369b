/*
 * Adds user-defined notification template management to the server configuration. A notification
 * category appears under the components group only when the users-and-groups manager plugin is
 * loaded and the current user holds its permission. That category has one property group
 * containing a single NotificationTemplateProperty. validate checks the fields of the add-template
 * dialog. save turns the submitted row maps back into generators through
 * NotificationTemplateProperty.mapToGenerator, gives new ones an id, and stores the list as JSON.
 */
package com.inet.notificationui.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.NotificationTime.DateRangeDescription;
import com.inet.notificationui.server.UserDefinedNotificationGenerator;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;

import java.lang.reflect.Type;
import java.net.URL;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Provide server configuration for managing user defined notification messages.
 */
public class NotificationStructureProvider extends AbstractStructureProvider {

    /**
     * No group of its own is added; the category goes into the existing "categorygroup.components"
     * group.
     */
    @Override
    public void addGroupsTo(Set<ConfigGroup> groups, boolean includeAdvanced, ConfigStructureSettings configStructureSettings) {
        // There are no groups available
    }

    @Override
    public void addCategoriesTo(Set<ConfigCategory> categories, String group, boolean advanced,
                                ConfigStructureSettings settings
    ) {
        // A switch on a String throws NullPointerException for a null group. Every group other
        // than the components group gets nothing.
        switch (group) {
            case "categorygroup.components":
                // Both conditions must hold. If either fails, the category, and with it the whole
                // template page, is not offered.
                if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")
                        && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
                    // The icon key "components-notification" is the same one the add dialog's
                    // category uses.
                    categories.add(new ConfigCategory(210,
                                                      "category.notification",
                                                      translate(settings, "category.notification"),
                                                      "components-notification"
                    ));
                }
                break;
        }
    }

    @Override
    public URL getCategoryIcon(String categoryKey) {
        switch (categoryKey) {
            case "category.notification":
                // The icon is resolved relative to this class's package. Any other category key
                // returns null.
                return getClass().getResource("notification_48.png");
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(Set<ConfigPropertyGroup> propertyGroups,
                                    String category,
                                    boolean includeAdvanced,
                                    ConfigStructureSettings configStructureSettings
    ) {
        if ("category.notification".equals(category)) {
            // This group key is the one that addPropertiesTo answers with the template list,
            // completing the chain from category to group to property.
            propertyGroups.add(new ConfigPropertyGroup(100, "group.notification"));
        }
    }

    @Override
    public void addPropertiesTo(Set<ConfigProperty> properties,
                                String group,
                                boolean includeAdvanced,
                                ConfigStructureSettings configStructureSettings
    ) {
        if ("group.notification".equals(group)) {
            // A new property is built on each call, so its rows reflect the settings current at
            // that moment.
            properties.add(new NotificationTemplateProperty(this, configStructureSettings));
        }
    }

    @Override
    public void validate(String key,
                         ArrayList<ConfigValidationMsg> results,
                         ArrayList<ConfigConditionAction> conditions,
                         ConfigStructureSettings settings
    ) {
        // Only the add dialog's action key is validated; any other key leaves results empty.
        if ("notificationtemplate.add".equals(key)) {
            Properties changedValues = settings.getValues();
            // Each submitted key is matched against a dialog property name, and unlisted keys are
            // skipped. The casts assume both keys and values are Strings.
            for (Object valueKey : changedValues.keySet()) {
                String valueKeyString = (String)valueKey;
                String value = (String)changedValues.get(valueKey);
                switch (valueKeyString) {
                    case "targets":
                        // Sums the selected ids over all receiver types. For example, a group type
                        // with two ids and a user type with none gives 2, which passes. An empty
                        // string, or only empty sets, gives 0 and an Invalid message tied to
                        // "targets".
                        int count = 0;
                        if (value.length() > 0) {
                            Map<?, ? extends Set<?>> receivers = TargetValue.getReceivers(value);
                            for (Map.Entry<?, ? extends Set<?>> entry : receivers.entrySet()) {
                                count += entry.getValue().size();
                            }
                        }
                        if (count == 0) {
                            results.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                                translate(settings, "notificationtemplate.targets.mustbeset"),
                                                                valueKeyString
                            ));
                        }
                        break;
                    case "title": {
                        if (!StringFunctions.isEmpty(value)) {
                            HashMap<String, String> map = new Json().fromJson(value, new JsonParameterizedType(HashMap.class, String.class, String.class));
                            // The title must contain a "default" entry. The add dialog's initial
                            // "{}" is not empty text, so it fails until a default title is
                            // entered.
                            if (map.get("default") == null) {
                                results.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                                    translate(settings, "notificationtemplate.noemptydefaulttitle"),
                                                                    valueKeyString
                                ));
                            }
                        }
                        break;
                    }
                    case "message": {
                        if (!StringFunctions.isEmpty(value)) {
                            HashMap<String, String> map = new Json().fromJson(value, new JsonParameterizedType(HashMap.class, String.class, String.class));
                            // Same rule as the title: a non-empty message map without a "default"
                            // entry is reported as invalid.
                            if (map.get("default") == null) {
                                results.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                                    translate(settings, "notificationtemplate.noemptydefaultmessage"),
                                                                    valueKeyString
                                ));
                            }
                        }
                        break;
                    }
                    case "notificationWeekDays": {
                        if (!StringFunctions.isEmpty(value)) {
                            ArrayList<DayOfWeek> days = new Json().fromJson(value, new JsonParameterizedType(ArrayList.class, DayOfWeek.class));
                            // An explicit empty list such as "[]" is rejected, while a null parse
                            // result passes silently.
                            if (days != null && days.isEmpty()) {
                                results.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                                    translate(settings, "notificationtemplate.weekdays.isempty"),
                                                                    valueKeyString
                                ));
                            }
                        }
                        break;
                    }
                    case "notificationDateRange": {
                        if (!StringFunctions.isEmpty(value)) {
                            DateRangeDescription dateRange = new Json().fromJson(value, DateRangeDescription.class);
                            if (dateRange != null) {
                                // Each end is parsed to a Long. A null result with non-empty text
                                // means unparseable input, while blank text means an open end and
                                // is allowed.
                                Long startDate = DateRangeDescription.parseDate(dateRange.getStartDate());
                                Long endDate = DateRangeDescription.parseDate(dateRange.getEndDate());
                                if (startDate == null && !StringFunctions.isEmpty(dateRange.getStartDate())) {
                                    results.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                                        translate(settings, "notificationtemplate.date.startinvalid"),
                                                                        valueKeyString
                                    ));
                                }
                                if (endDate == null && !StringFunctions.isEmpty(dateRange.getEndDate())) {
                                    results.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                                        translate(settings, "notificationtemplate.date.endinvalid"),
                                                                        valueKeyString
                                    ));
                                }
                                // The order is compared only when both ends parsed. A start later
                                // than the end is reported, and equal values pass.
                                if (startDate != null && endDate != null && startDate > endDate) {
                                    results.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                                                                        translate(settings, "notificationtemplate.date.startafterend"),
                                                                        valueKeyString
                                    ));
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public ConfigStructure.SaveState save(String group, String key, ConfigStructureSettings settings) {
        // Only the "UserdefinedNotificationGenerators" group is handled; other groups fall through
        // to NONE.
        switch (group) {
            case "UserdefinedNotificationGenerators": {

                ArrayList<UserDefinedNotificationGenerator> newList = new ArrayList<>();
                // The value read here is in row form, a list of string maps. It is written back
                // under the same key as a list of generators, which is the form loadGenerators
                // parses from the stored value.
                final String serverValue = settings.getValue(NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey());
                Json json = new Json();
                if (!StringFunctions.isEmpty(serverValue)) {
                    ArrayList<HashMap<String, String>> list = json.fromJson(serverValue, ArrayList.class, new Type[]{HashMap.class});
                    for (HashMap<String, String> map : list) {
                        UserDefinedNotificationGenerator generator = NotificationTemplateProperty.mapToGenerator(map);
                        // New rows arrive without an id. Giving them a fresh GUID here means every
                        // stored generator has an id, while existing ids are kept unchanged.
                        if (generator.getId() == null) {
                            // new entries have no id.
                            generator.setId(GUID.generateNew());
                        }
                        newList.add(generator);
                    }
                }
                // A null or empty submitted value saves an empty list, which removes all
                // templates.
                settings.save(NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS, json.toJson(newList));
                return ConfigStructure.SaveState.SAVE;
            }
        }

        return ConfigStructure.SaveState.NONE;
    }

}
