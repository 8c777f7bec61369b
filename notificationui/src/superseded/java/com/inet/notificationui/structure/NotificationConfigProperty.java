/*
 * Builds the item-list configuration property that shows user-defined notification templates as
 * table rows and describes the dialog for adding one. Stored settings come in through getValue,
 * which parses the JSON list of UserDefinedNotificationGenerator objects. templateToMap then
 * flattens each generator into a string map keyed by column names, and mapToTemplate rebuilds a
 * generator from such a row. createRowAction defines the dialog columns with the same keys, so the
 * row maps, the dialog and mapToTemplate must change together whenever a key is added or renamed.
 */
package com.inet.notificationui.structure;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.I18NChooserProperty;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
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

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Configproperty that creates the possible ui configproperty field that will be displayed in the column table if the
 * type of is "ItemList". It also converts the read json string value into a
 * {@link UserDefinedNotificationGenerator}.
 *
 */
@JsonData
public class NotificationConfigProperty extends ItemListConfigProperty
{

    /**
     * Action languagekey for adding a new item of this configproperty
     */
    public static final String ADD_NOTIFICATION_TEMPLATE = "notificationtemplate.add";

    /**
     * Group I18n keys
     */
    public static final String ADD_NOTIFICATION_TEMPLATE_GROUP        = ADD_NOTIFICATION_TEMPLATE + ".group";
    /**
     * Derived by appending to the group key, which gives notificationtemplate.add.group.time.
     * createRowAction uses this one string both as the group id and as its translation key.
     */
    public static final String ADD_NOTIFICATION_TEMPLATE_GROUP_TIME   = ADD_NOTIFICATION_TEMPLATE_GROUP + ".time";
    /**
     * Likewise gives notificationtemplate.add.group.target, used as group id, translation key and
     * the configProperties map key for the targets column.
     */
    public static final String ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET = ADD_NOTIFICATION_TEMPLATE_GROUP + ".target";

    /**
     * Creates the property with the row action for adding new notification templates.
     */
    public NotificationConfigProperty( @Nonnull NotificationStructureProvider provider,
                                       @Nonnull ConfigStructureSettings structuresettings )
    {
        // Uses sort id 0 and builds the add dialog from the same provider and settings, so the
        // dialog labels are translated for the same settings as the table.
        this( 0, provider, structuresettings, createRowAction( provider, structuresettings ) );
    }


    /**
     * Uses the generator-list key as the property key and, prefixed with ItemList, as the
     * component type. The rows come from getValue and the label is the translated add-template
     * key.
     */
    public NotificationConfigProperty( int sortid,
                                       NotificationStructureProvider provider,
                                       ConfigStructureSettings structuresettings,
                                       ConfigRowAction configRowAction )
    {
        super( sortid, NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(), "ItemList"
                                                                                               + NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(),
               getValue( structuresettings ),
               provider.translate( structuresettings, ADD_NOTIFICATION_TEMPLATE ), configRowAction );

    }

    /**
     * Converts the stored json string value into a list of row data maps to be displayed in the table.
     *
     * @param structuresettings
     * @return {@link List} of data maps.
     */
    private static ArrayList<HashMap<String, String>> getValue( ConfigStructureSettings structuresettings )
    {
        // A pending, unsaved change takes precedence over the stored value. It is parsed directly
        // as a list of maps, that is, treated as already being in row form, without going through
        // templateToMap.
        String changedValue = structuresettings.getChangedValue( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey() );
        if( changedValue != null )
        {
            // Unlike the parse of the stored value below, this parse has no catch, so a
            // JsonException here propagates to the caller.
            return new Json().fromJson( changedValue, ArrayList.class, HashMap.class );
        }
        String value = structuresettings.getValue( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey() );
        ArrayList<HashMap<String, String>> tableValues = new ArrayList<>();
        // A missing or empty stored value yields an empty table rather than an error.
        if( StringFunctions.isEmpty( value ) )
        {
            return tableValues;
        }
        else
        {
            ArrayList<UserDefinedNotificationGenerator> templates = new ArrayList<>();
            // If the stored JSON cannot be parsed, a warning is logged and templates stays the
            // empty list assigned above, so the table is shown empty instead of failing.
            try
            {
                templates = new Json().fromJson( value,
                                                                                              new JsonParameterizedType( ArrayList.class,
                                                                                                                         UserDefinedNotificationGenerator.class ),
                                                                                              new HashMap<>() );
            }
            catch( JsonException e )
            {
                LogManager.getApplicationLogger().warn( e );
            }
            // Each generator becomes one row, in the stored order.
            for( UserDefinedNotificationGenerator notificationTemplate : templates )
            {
                HashMap<String, String> convertedMap = templateToMap( notificationTemplate );
                tableValues.add( convertedMap );
            }
        }

        return tableValues;
    }

    /**
     * Converts the {@link UserDefinedNotificationGenerator} into the row data. Every key corresponds to a
     * {@link ConfigProperty}
     *
     * @param userDefinedNotificationTemplate
     * @return map of basic values
     */
    private static HashMap<String, String> templateToMap( UserDefinedNotificationGenerator userDefinedNotificationTemplate )
    {
        Json json = new Json();
        HashMap<String, String> convertedMap = new HashMap<>();
        // i18nchooser and preview are dialog-only columns with no stored counterpart. They get
        // empty strings so that the row holds a value for every column key.
        convertedMap.put( "i18nchooser", "" );
        convertedMap.put( "preview", "" );
        // A generator without an id gets an empty string rather than null, in the same way as
        // targetURL below.
        convertedMap.put( "id",
                          userDefinedNotificationTemplate.getId() == null ? ""
                              : userDefinedNotificationTemplate.getId().toString() );
        // Titles and messages are kept as JSON text of their language maps, which mapToTemplate
        // parses back into HashMap<String, String>.
        convertedMap.put( "title", json.toJson( userDefinedNotificationTemplate.getTitles() ) );
        convertedMap.put( "message", json.toJson( userDefinedNotificationTemplate.getMessages() ) );
        convertedMap.put( "targetURL",
                          userDefinedNotificationTemplate.getTargetURL() == null ? ""
                              : userDefinedNotificationTemplate.getTargetURL() );
        // Receivers are converted to the TargetValue shape used by the targets column before
        // serializing. mapToTemplate reverses this with TargetValue.getReceivers.
        convertedMap.put( "targets",
                          json.toJson( TargetValue.getValue( userDefinedNotificationTemplate.getReceiver() ) ) );
        // Booleans are stored as the text true or false, so Boolean.parseBoolean in mapToTemplate
        // restores them. Any other text would read back as false.
        convertedMap.put( "critical", Boolean.toString( userDefinedNotificationTemplate.isCritical() ) );
        convertedMap.put( "permanent", Boolean.toString( userDefinedNotificationTemplate.isPermanent() ) );
        NotificationTime notificationTime = userDefinedNotificationTemplate.getNotificationTime();
        // Without a time restriction, a fresh NotificationTime supplies the weekday and time
        // range, so the steps below never work on a null object.
        if( notificationTime == null )
        {
            notificationTime = new NotificationTime();
        }
        ArrayList<DayOfWeek> weekday = notificationTime.getWeekday();
        // Unlike the other columns, a null weekday list or time range is put into the map as a
        // null value rather than as an empty string.
        convertedMap.put( "notificationWeekDays", weekday == null ? null : json.toJson( weekday ) );
        TimeRange timeRange = notificationTime.getTimeRange();
        convertedMap.put( "notificationTimeRange", timeRange == null ? null : json.toJson( timeRange ) );
        DateRange dateRange = notificationTime.getDateRange();
        DateRangeDescription configValue;
        // The date column always holds a DateRangeDescription, with both dates null when no range
        // is set. This matches the default value the add dialog starts with.
        if( dateRange == null )
        {
            configValue = new DateRangeDescription( null, null );
        }
        else
        {
            // Dates are turned into the description's text form with toDate. mapToTemplate reads
            // them back with parseDate.
            configValue = new DateRangeDescription( DateRangeDescription.toDate( dateRange.getStartDate() ),
                                                    DateRangeDescription.toDate( dateRange.getEndDate() ) );
        }
        convertedMap.put( "notificationDateRange", json.toJson( configValue ) );
        return convertedMap;
    }

    /**
     * Converts the row data into the corresponding server object.
     *
     * @param map
     * @return new {@link UserDefinedNotificationGenerator}
     */
    public static UserDefinedNotificationGenerator mapToTemplate( HashMap<String, String> map )
    {
        // Both language maps are parsed and then migrated, so that a legacy en entry becomes the
        // default text before the generator is constructed from them.
        HashMap<String, String> message = new Json().fromJson( map.get( "message" ),
                                                                                        new JsonParameterizedType( HashMap.class,
                                                                                                                   String.class,
                                                                                                                   String.class ) );
        HashMap<String, String> title = new Json().fromJson( map.get( "title" ),
                                                                                      new JsonParameterizedType( HashMap.class,
                                                                                                                 String.class,
                                                                                                                 String.class ) );
        // The language of the JVM's default locale decides where an old default text is kept. For
        // example, de keeps it under the de key.
        migrateEnglishToDefault( message, Locale.getDefault().getLanguage() );
        migrateEnglishToDefault( title, Locale.getDefault().getLanguage() );
        final UserDefinedNotificationGenerator notificationTemplate = new UserDefinedNotificationGenerator( title,
                                                                                                            message );
        // The add dialog defines no id column, so new rows may arrive without one, and this method
        // then does not set an id.
        String id = map.get( "id" );
        if( id != null )
        {
            notificationTemplate.setId( GUID.valueOf( id ) );
        }
        notificationTemplate.setCritical( Boolean.parseBoolean( map.get( "critical" ) ) );
        notificationTemplate.setPermanent( Boolean.parseBoolean( map.get( "permanent" ) ) );
        String targets = map.get( "targets" );
        // Null, the empty string and the text null in any letter case all count as absent. In each
        // of these cases setReceiver is not called.
        if( targets != null && !targets.isEmpty() && !"null".equalsIgnoreCase( targets ) )
        {
            notificationTemplate.setReceiver( TargetValue.getReceivers( targets ) );
        }
        String weekdays = map.get( "notificationWeekDays" );
        String dateRange = map.get( "notificationDateRange" );
        String timeRange = map.get( "notificationTimeRange" );
        // A NotificationTime is attached even when all three time columns are empty, so this
        // method never leaves the generator without a time restriction.
        final NotificationTime notificationTime = new NotificationTime();
        if( !StringFunctions.isEmpty( weekdays ) )
        {
            ArrayList<DayOfWeek> weekDays = new Json().fromJson( weekdays,
                                                                                       new JsonParameterizedType( ArrayList.class,
                                                                                                                  DayOfWeek.class ) );
            notificationTime.setWeekdays( weekDays );
        }

        if( !StringFunctions.isEmpty( dateRange ) )
        {
            DateRangeDescription daterange = new Json().fromJson( dateRange,
                                                                                        DateRangeDescription.class );
            // parseDate is the counterpart of the toDate used in templateToMap.
            notificationTime.setDateRange( new DateRange( DateRangeDescription.parseDate( daterange.getStartDate() ),
                                                          DateRangeDescription.parseDate( daterange.getEndDate() ) ) );
        }
        if( !StringFunctions.isEmpty( timeRange ) )
        {
            TimeRange newTimeRange = new Json().fromJson( timeRange, TimeRange.class );
            notificationTime.setTimeRange( newTimeRange );
        }
        notificationTemplate.setTimeRestriction( notificationTime );
        String targetURL = map.get( "targetURL" );
        // An empty URL is left unset, which undoes the empty-string mapping that templateToMap
        // applies to a missing URL.
        if( !StringFunctions.isEmpty( targetURL ) )
        {
            notificationTemplate.setTargetURL( targetURL );
        }
        return notificationTemplate;
    }

    /**
     * Migrates the "en" text to "default".
     *
     * @param titles map of notification titles
     * @param languageCode current system language
     */
    public static void migrateEnglishToDefault( HashMap<String, String> titles, String languageCode )
    {
        // The map is changed in place. Example with languageCode de and {en: Hello, default:
        // Hallo}: no de entry exists, so Hallo moves to de, default becomes Hello and en is
        // removed, giving {default: Hello, de: Hallo}. If en is empty, default stays as it is but
        // en is still removed.
        if( titles.containsKey( "en" ) )
        {
            String englishTitle = titles.get( "en" );
            // Update default
            if( !StringFunctions.isEmpty( englishTitle ) )
            {
                String defaultTitle = titles.get( "default" );
                if( !StringFunctions.isEmpty( defaultTitle ) )
                {
                    // Update default to system language if not yet set
                    if( !titles.containsKey( languageCode ) )
                    {
                        // An existing entry for the system language is kept, and in that case the
                        // old default text is overwritten below and lost.
                        titles.put( languageCode, defaultTitle );
                    }
                }
                // This runs even when there was no previous default, so a non-empty en text always
                // becomes the default.
                titles.put( "default", englishTitle );
            }
            // Remove "en"
            titles.remove( "en" );
        }
    }

    /**
     * Method to create the {@link ConfigRowAction} for {@link NotificationConfigProperty} that describes the dialog
     * for adding a notification template
     *
     * @param provider the provider used for translations
     * @param structuresettings the current structure settings
     * @return {@link ConfigRowAction}
     */
    private static ConfigRowAction createRowAction( NotificationStructureProvider provider,
                                                    ConfigStructureSettings structuresettings )
    {
        // The action key doubles as the translation key, both for the add button and for the
        // dialog category title.
        ConfigAction addAction = new ConfigAction( ADD_NOTIFICATION_TEMPLATE, provider.translate( structuresettings,
                                                                                                    ADD_NOTIFICATION_TEMPLATE ) );
        ConfigCategory configCategory = new ConfigCategory( 0, ADD_NOTIFICATION_TEMPLATE,
                                                            provider.translate( structuresettings,
                                                                                ADD_NOTIFICATION_TEMPLATE ),
                                                            "components-notification" );

        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        // The general group has no caption. Sort ids 0 to 2 fix the group order, and the same
        // constant keys index configProperties below.
        groups.add( new ConfigPropertyGroup( 0, ADD_NOTIFICATION_TEMPLATE_GROUP, null ) );
        groups.add( new ConfigPropertyGroup( 1, ADD_NOTIFICATION_TEMPLATE_GROUP_TIME,
                                             provider.translate( structuresettings,
                                                                 ADD_NOTIFICATION_TEMPLATE_GROUP_TIME ) ) );
        groups.add( new ConfigPropertyGroup( 2, ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET,
                                             provider.translate( structuresettings,
                                                                 ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET ) ) );
        // split up to groups
        HashMap<String, List<ConfigProperty>> configProperties = new HashMap<>();
        List<ConfigProperty> generalProperties = new ArrayList<>();
        configProperties.put( ADD_NOTIFICATION_TEMPLATE_GROUP, generalProperties );
        // One counter numbers the sort ids across all three groups, so the ordering is global:
        // general 0 to 6, time 7 to 9, targets 10.
        int i = 0;
        // Each keyName given here is the row-map key that templateToMap writes and mapToTemplate
        // reads.
        generalProperties.add( new I18NChooserProperty( i++, "i18nchooser", "" ) );
        // Title and message start as an empty JSON object, the same shape that templateToMap
        // stores for the language maps.
        generalProperties.add( propWith( i++, "MultiLingualText",
                                         provider.translate( structuresettings, "notificationtemplate.title" ), "title",
                                         new Json().toJson( new HashMap<>() ), "" ) );
        generalProperties.add( propWith( i++, "MultiLingualMultiLineText",
                                         provider.translate( structuresettings, "notificationtemplate.message" ),
                                         "message",
                                         new Json().toJson( new HashMap<>() ), "" ) );
        generalProperties.add( propWith( i++, "SimpleText",
                                         provider.translate( structuresettings, "notificationtemplate.targetURL" ),
                                         "targetURL",
                                         "",
                                         provider.translate( structuresettings, "notificationtemplate.targetURL.placeholder" ) ) );
        // Both checkboxes default to the text false, the same form that Boolean.toString produces
        // in templateToMap.
        generalProperties.add( new BooleanConfigProperty( i++, "permanent", "Boolean",
                                                          provider.translate( structuresettings,
                                                                              "notificationtemplate.permanent.hint" ),
                                                          provider.translate( structuresettings, "notificationtemplate.permanent" ),
                                                          "",
                                                          Boolean.FALSE.toString() ) );
        generalProperties.add( new BooleanConfigProperty( i++, "critical", "Boolean",
                                                          provider.translate( structuresettings,
                                                                              "notificationtemplate.critical.hint" ),
                                                          provider.translate( structuresettings, "notificationtemplate.critical" ),
                                                          "",
                                                          Boolean.FALSE.toString() ) );
        // The preview column uses its translation key as its component type and stores no value.
        // templateToMap gives it an empty string.
        generalProperties.add( propWith( i++, "notificationtemplate.preview",
                                         provider.translate( structuresettings, "notificationtemplate.preview" ),
                                         "preview", "", "" ) );

        List<ConfigProperty> timeProperties = new ArrayList<>();
        configProperties.put( ADD_NOTIFICATION_TEMPLATE_GROUP_TIME, timeProperties );
        // The weekday default is whatever a fresh NotificationTime holds, the same value
        // templateToMap uses for a generator without a time restriction.
        timeProperties.add( propWith( i++, "NotificationWeekDays",
                                      provider.translate( structuresettings, "notification.weekdays.label" ),
                                      "notificationWeekDays", new Json().toJson( new NotificationTime().getWeekday() ),
                                      "" ) );
        // The date column receives the extended date pattern in the placeholder slot instead of an
        // empty or translated text.
        timeProperties.add( propWith( i++, "NotificationDateRange",
                                      provider.translate( structuresettings, "notification.date.label" ),
                                      "notificationDateRange",
                                      new Json().toJson( new DateRangeDescription( null, null ) ),
                                      DateRangeDescription.getExtendedDatePattern() ) );
        // The time column starts with both ends null, while templateToMap writes null for a
        // generator whose time range is null.
        timeProperties.add( propWith( i++, "NotificationTimeRange",
                                      provider.translate( structuresettings, "notification.time.label" ),
                                      "notificationTimeRange",
                                      new Json().toJson( new TimeRange( null, null ) ), "" ) );

        List<ConfigProperty> targetProperties = new ArrayList<>();
        configProperties.put( ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET, targetProperties );
        // An empty string as the current value makes NotificationTargetConfigProperty build its
        // targets value from an empty receiver map.
        targetProperties.add( new NotificationTargetConfigProperty( i++, "targets",
                                                                    provider.translate( structuresettings,
                                                                                        "notificationtemplate.userFilter" ),
                                                                    "" ) );

        // The row action ties together the add button, the dialog category, the groups and the
        // grouped properties. The public constructor passes it on to the item-list property.
        return new ConfigRowAction( addAction, null, configCategory, groups, configProperties, null );
    }

    /**
     *
     * @param sortid
     * @param type the UI component type
     * @param label the label
     * @param keyName the value
     * @param defaultValue the default value
     * @param placeHolder the placeholder
     * @return a {@link ConfigProperty}
     */
    private static ConfigProperty propWith( int sortid,
                                            String type,
                                            String label,
                                            String keyName,
                                            String defaultValue,
                                            String placeHolder )
    {
        // Reorders the arguments into the ConfigProperty order, with key before type and label.
        // The sixth argument is always null for properties built here.
        return new ConfigProperty( sortid, keyName, type, label, defaultValue, null, placeHolder );
    }
}
