/*
 * Builds the configuration list of user-defined notification templates, where each row is one
 * template, and converts between stored generator objects and the string maps that rows hold. The
 * constructor fills the rows through loadGenerators. Pending edits are taken directly as row maps;
 * otherwise the saved value is parsed into UserDefinedNotificationGenerator objects, and
 * generatorToMap flattens each one. mapToGenerator reverses that mapping and is used by the
 * provider's save. createAddAction builds the add dialog, whose property names match the map keys
 * that both converters read and write.
 */
package com.inet.notificationui.structure;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.NotificationTime;
import com.inet.notificationui.server.NotificationTime.DateRange;
import com.inet.notificationui.server.NotificationTime.DateRangeDescription;
import com.inet.notificationui.server.NotificationTime.TimeRange;
import com.inet.notificationui.server.UserDefinedNotificationGenerator;

import java.lang.reflect.Type;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A {@link ItemListConfigProperty}, which represents all templates. A template is displayed as a row in this page.
 */
public class NotificationTemplateProperty extends ItemListConfigProperty {

    /**
     * Default constructor of this class
     *
     * @param provider the NotificationStructureProvider
     * @param settings the structure settings of the config
     */
    public NotificationTemplateProperty(@Nonnull NotificationStructureProvider provider,
                                        @Nonnull ConfigStructureSettings settings
    ) {
        // Uses index 100 and builds the add dialog before delegating. createAddAction has to be
        // static because it runs before the superclass constructor.
        this(100, provider, settings, createAddAction(provider, settings));
    }

    /**
     * @param provider the NotificationStructureProvider
     * @param index the index of the property
     * @param settings the structure settings of the config
     */
    public NotificationTemplateProperty(int index,
                                        NotificationStructureProvider provider,
                                        ConfigStructureSettings settings,
                                        ConfigRowAction rowAction) {
        // The property name is the generators setting key, and the type name is "ItemList"
        // followed by that same key. Rows come from loadGenerators, and the add button shows the
        // translated "notificationtemplate.add" text.
        super(index,
              NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(),
              "ItemList" + NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(),
              loadGenerators(settings),
              provider.translate(settings, "notificationtemplate.add"),
              rowAction);
    }

    /**
     * Returns the rows for the list. A changed value takes priority over the stored value, so
     * edits that are not yet saved stay visible.
     */
    private static ArrayList<HashMap<String, String>> loadGenerators(ConfigStructureSettings settings) {
        String changedValue = settings.getChangedValue(NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey());
        if (changedValue != null) {
            // A changed value is already in row form, a list of string maps, so it is returned
            // without going through generator objects.
            return new Json().fromJson(changedValue, ArrayList.class, new Type[]{HashMap.class});
        }


        final String serverValue = settings.getValue(NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey());
        final ArrayList<HashMap<String, String>> result = new ArrayList<>();
        // A null or empty stored value yields an empty row list.
        if (!StringFunctions.isEmpty(serverValue)) {
            ArrayList<UserDefinedNotificationGenerator> list = new ArrayList<>();
            try {
                // If parsing fails, the warning is logged and the list stays the empty list
                // created above. The page then shows no rows instead of failing.
                list = new Json().fromJson(serverValue, new JsonParameterizedType(ArrayList.class, UserDefinedNotificationGenerator.class), new HashMap<>());
            } catch (JsonException e) {
                LogManager.getApplicationLogger().warn(e);
            }
            for (UserDefinedNotificationGenerator generator : list) {
                result.add(generatorToMap(generator));
            }
        }
        return result;
    }

    /**
     * Converts a {@link UserDefinedNotificationGenerator} into a {@link HashMap} of {@link String}.
     * @param generator the {@link UserDefinedNotificationGenerator}
     * @return the {@link HashMap}, which is a representation of the {@link UserDefinedNotificationGenerator}.
     */
    private static HashMap<String, String> generatorToMap(UserDefinedNotificationGenerator generator) {
        Json json = new Json();
        HashMap<String, String> map = new HashMap<>();
        // Empty values for the language chooser and preview properties of the add dialog. These
        // properties carry no stored data.
        map.put("i18nchooser", "");
        map.put("preview", "");
        // A generator without an id is written as an empty string.
        map.put("id", generator.getId() == null ? "" : generator.getId().toString());
        // Titles and messages are JSON-encoded into single strings because every map value must be
        // a String. mapToGenerator parses them back as String-to-String maps.
        map.put("title", json.toJson(generator.getTitles()));
        map.put("message", json.toJson(generator.getMessages()));
        // Receivers pass through TargetValue.getValue before encoding. mapToGenerator reverses
        // this with TargetValue.getReceivers.
        map.put("targets", json.toJson(TargetValue.getValue(generator.getReceiver())));
        // Stored as "true" or "false". Boolean.parseBoolean reads any other text, including null,
        // as false.
        map.put("critical", Boolean.toString(generator.isCritical()));
        map.put("permanent", Boolean.toString(generator.isPermanent()));
        NotificationTime notificationTime = generator.getNotificationTime();
        // A missing time restriction is replaced by a fresh NotificationTime, so weekdays and time
        // range come from its defaults. These are the same defaults the add dialog uses.
        if (notificationTime == null) {
            notificationTime = new NotificationTime();
        }
        map.put("notificationWeekDays", json.toJson(notificationTime.getWeekday()));
        map.put("notificationTimeRange", json.toJson(notificationTime.getTimeRange()));
        DateRangeDescription value;
        DateRange dateRange = notificationTime.getDateRange();
        // Without a date range, both ends are null, which matches the add dialog default.
        if (dateRange == null) {
            value = new DateRangeDescription(null, null);
        } else {
            // Stored dates become the text form that DateRangeDescription.parseDate reads back in
            // mapToGenerator and in the provider's validate.
            value = new DateRangeDescription(DateRangeDescription.toDate(dateRange.getStartDate()),
                                             DateRangeDescription.toDate(dateRange.getEndDate()));
        }
        map.put("notificationDateRange", json.toJson(value));
        return map;
    }

    /**
     * Converts a {@link HashMap} of {@link String} into a {@link UserDefinedNotificationGenerator}.
     * @param config the {@link HashMap}, which is a representation of the {@link UserDefinedNotificationGenerator}.
     * @return the {@link UserDefinedNotificationGenerator}
     */
    public static UserDefinedNotificationGenerator mapToGenerator(HashMap<String, String> config) {
        HashMap<String, String> message = new Json().fromJson(config.get("message"),
                                                              new JsonParameterizedType(HashMap.class, String.class, String.class)
        );
        HashMap<String, String> title = new Json().fromJson(config.get("title"),
                                                            new JsonParameterizedType(HashMap.class, String.class, String.class)
        );

        // The title and message maps are required by the constructor; every other field is set
        // afterwards.
        UserDefinedNotificationGenerator generator = new UserDefinedNotificationGenerator(title, message);

        // An existing id is restored through GUID.valueOf. With no id entry, the generator keeps
        // no id, and save then assigns a new GUID.
        final String id = config.get("id");
        if (id != null) {
            generator.setId(GUID.valueOf(id));
        }

        generator.setCritical(Boolean.parseBoolean(config.get("critical")));
        generator.setPermanent(Boolean.parseBoolean(config.get("permanent")));

        String targetProperty = config.get("targets");
        // Receivers are set only for non-empty text that is not the literal "null", which is the
        // JSON encoding of a null value. Otherwise the generator keeps its own receiver default.
        if (targetProperty != null && !targetProperty.isEmpty() && !"null".equalsIgnoreCase(targetProperty)) {
            generator.setReceiver(TargetValue.getReceivers(targetProperty));
        }

        String weekdaysStr = config.get("notificationWeekDays");
        String dateRangeStr = config.get("notificationDateRange");
        String timeRangeStr = config.get("notificationTimeRange");

        // A NotificationTime is always created and set, even when all three strings are empty. Any
        // missing part keeps that object's default.
        NotificationTime notificationTime = new NotificationTime();
        if (!StringFunctions.isEmpty(weekdaysStr)) {
            ArrayList<DayOfWeek> weekdays = new Json().fromJson(weekdaysStr,
                                                                new JsonParameterizedType(ArrayList.class, DayOfWeek.class)
            );
            notificationTime.setWeekdays(weekdays);
        }
        if (!StringFunctions.isEmpty(dateRangeStr)) {
            DateRangeDescription dateRange = new Json().fromJson(dateRangeStr, DateRangeDescription.class);
            // Both dates go through parseDate. Text it cannot parse is what validate reports as an
            // invalid start or end.
            notificationTime.setDateRange(new DateRange(DateRangeDescription.parseDate(dateRange.getStartDate()),
                                                        DateRangeDescription.parseDate(dateRange.getEndDate())
            ));
        }
        if (!StringFunctions.isEmpty(timeRangeStr)) {
            TimeRange timeRange = new Json().fromJson(timeRangeStr, TimeRange.class);
            notificationTime.setTimeRange(timeRange);
        }
        generator.setTimeRestriction(notificationTime);

        return generator;
    }


    /**
     * Creates the {@link ConfigRowAction} for adding new templates.
     *
     * @param provider The {@link NotificationStructureProvider}.
     * @param settings The {@link ConfigStructureSettings}.
     * @return A {@link ConfigRowAction} with the action to create a new template.
     */
    private static ConfigRowAction createAddAction(NotificationStructureProvider provider, ConfigStructureSettings settings) {
        // The action key "notificationtemplate.add" is the same key the provider's validate
        // checks, so the values entered in this dialog are validated there.
        ConfigAction action = new ConfigAction("notificationtemplate.add",
                                               provider.translate(settings, "notificationtemplate.add"));
        ConfigCategory category = new ConfigCategory(0, "notificationtemplate.add", provider.translate(settings,
                                                                                                       "notificationtemplate.add"
        ), "components-notification");
        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        // The general group is given no translated label; the time and target groups are given
        // one.
        groups.add(new ConfigPropertyGroup(0, "notificationtemplate.add.group", null));
        groups.add(new ConfigPropertyGroup(1, "notificationtemplate.add.group.time", provider.translate(settings,
                                                                                                        "notificationtemplate.add.group.time"
        )));
        groups.add(new ConfigPropertyGroup(2, "notificationtemplate.add.group.target", provider.translate(settings,
                                                                                                          "notificationtemplate.add.group.target"
        )));
        // Maps each group key to its property list. Each list is registered under its key before
        // being filled, and the local variable is then pointed at a new list for the next group.
        HashMap<String, List<ConfigProperty>> groupproperties = new HashMap<>();
        List<ConfigProperty> properties = new ArrayList<>();
        groupproperties.put("notificationtemplate.add.group", properties);
        // The index keeps counting across all three groups. The general group gets 0 to 5, the
        // time group 6 to 8, and the target chooser 9.
        int index = 0;

        HashSet<LocalizedKey> localKeys = new HashSet<>();
        // One entry per available locale, keyed by language code and labelled with the language
        // name in the client's thread locale. The set imposes no fixed order on the chooser.
        for (Locale locale : Locale.getAvailableLocales()) {
            localKeys.add(new LocalizedKey(locale.getLanguage(), locale.getDisplayLanguage(ClientLocale.getThreadLocale())));
        }
        // The name "i18nchooser" matches the placeholder key written by generatorToMap.
        properties.add(new SelectConfigProperty(index++,
                                                "i18nchooser",
                                                "LanguageChooser",
                                                null,
                                                "",
                                                "",
                                                new ArrayList<>(localKeys)
        ));

        // general
        properties.add(createProperty(index++,
                                      "MultiLingualText",
                                      provider.translate(settings, "notificationtemplate.title"),
                                      "title",
                                      new Json().toJson(new HashMap<String, String>()),
                                      ""));
        // The default is an empty JSON map. The provider's validate flags a non-empty title or
        // message that has no "default" entry.
        properties.add(createProperty(index++,
                                      "MultiLingualMultiLineText",
                                      provider.translate(settings, "notificationtemplate.message"),
                                      "message",
                                      new Json().toJson(new HashMap<String, String>()),
                                      ""));
        // The default is the string "false", matching what generatorToMap writes and what
        // parseBoolean reads back.
        properties.add(new BooleanConfigProperty(index++,
                                                 "permanent",
                                                 "Boolean",
                                                 provider.translate(settings, "notificationtemplate.permanent.hint"),
                                                 provider.translate(settings, "notificationtemplate.permanent"),
                                                 "",
                                                 Boolean.FALSE.toString()
        ));
        properties.add(new BooleanConfigProperty(index++,
                                                 "critical",
                                                 "Boolean",
                                                 provider.translate(settings, "notificationtemplate.critical.hint"),
                                                 provider.translate(settings, "notificationtemplate.critical"),
                                                 "",
                                                 Boolean.FALSE.toString()
        ));
        // The preview property holds an empty value, as the row maps do.
        properties.add(createProperty(index++,
                                      "notificationtemplate.preview",
                                      provider.translate(settings, "notificationtemplate.preview"),
                                      "preview",
                                      "",
                                      ""));


        // time properties
        properties = new ArrayList<>();
        groupproperties.put("notificationtemplate.add.group.time", properties);

        // The default weekdays come from a new NotificationTime, the same fallback generatorToMap
        // uses.
        properties.add(createProperty(index++,
                                      "NotificationWeekDays",
                                      provider.translate(settings, "notification.weekdays.label"),
                                      "notificationWeekDays",
                                      new Json().toJson(new NotificationTime().getWeekday()), ""
        ));
        // This is the only property given a pattern: the extended date pattern used for the date
        // range text.
        properties.add(createProperty(index++,
                                      "NotificationDateRange",
                                      provider.translate(settings, "notification.date.label"),
                                      "notificationDateRange",
                                      new Json().toJson(new DateRangeDescription(null, null)),
                                      DateRangeDescription.getExtendedDatePattern()
        ));
        properties.add(createProperty(index++,
                                      "NotificationTimeRange",
                                      provider.translate(settings, "notification.time.label"),
                                      "notificationTimeRange",
                                      new Json().toJson(new TimeRange(null, null)),
                                      ""
        ));

        // target
        properties = new ArrayList<>();
        groupproperties.put("notificationtemplate.add.group.target", properties);
        // An empty value makes TargetProperty start from an empty receiver map.
        properties.add(new TargetProperty(index++, "targets", provider.translate(settings, "notificationtemplate.userFilter"), ""));

        // The group list and the groupproperties map use the same group keys, which is how each
        // property list is tied to its group.
        return new ConfigRowAction(action, null, category, groups, groupproperties, null);
    }

    private static ConfigProperty createProperty(int index, String type, String label, String name, String value, String pattern) {
        // Reorders the arguments: the helper takes type before label and name, while
        // ConfigProperty expects name, type, label, value, a null, and then the pattern.
        return new ConfigProperty(index, name, type, label, value, null, pattern);
    }

}
