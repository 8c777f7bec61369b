/*
 * Shows user-defined notification templates as an editable list of string-map rows, and converts
 * between those rows and UserDefinedNotificationGenerator objects. getValue supplies the rows. It
 * prefers an unsaved changed value, which is already in row form, and otherwise turns each stored
 * generator into a row through templateToMap. mapToTemplate does the reverse when the rows are
 * saved, and moves old "en" texts to the "default" key on the way. createRowAction defines the
 * form for a row: three property groups whose property key names match the map keys used by
 * templateToMap and mapToTemplate, so those names have to change together.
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
 * List property whose value is a list of string maps, one map per template; the single row action
 * handed to the super constructor supplies the form used for a row.
 */
@JsonData
public class NotificationConfigProperty extends ItemListConfigProperty
{

    /**
     * Key of the add action and its translation key; NotificationStructureProvider.validate also
     * uses it as the group name that selects template validation.
     */
    public static final String   ADD_NOTIFICATION_TEMPLATE              = "notificationtemplate.add";

    /**
     * Key of the untitled first form group, which holds the texts, URL, flags and preview.
     */
    public static final String   ADD_NOTIFICATION_TEMPLATE_GROUP        = "notificationtemplate.add.group";

    /**
     * Key and translation key of the form group with the weekday, date and time restrictions.
     */
    public static final String   ADD_NOTIFICATION_TEMPLATE_GROUP_TIME   = "notificationtemplate.add.group.time";

    /**
     * Key and translation key of the form group that holds the receiver selection.
     */
    public static final String   ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET = "notificationtemplate.add.group.target";

    /**
     * @param provider the owning provider
     * @param context the context
     */
    public NotificationConfigProperty( @Nonnull NotificationStructureProvider provider,
                                       @Nonnull ConfigStructureSettings context )
    {
        // Uses sort id 0 and a row action built from the same provider and context, so the form
        // labels are translated for the same settings as the list.
        this( 0, provider, context, createRowAction( provider, context ) );
    }

    /**
     * @param sortid the sort id
     * @param provider the owning provider
     * @param context the context
     * @param configAction the definition for new entries
     */
    public NotificationConfigProperty( int sortid, NotificationStructureProvider provider,
                                       ConfigStructureSettings context, ConfigRowAction configAction )
    {
        // Both the key and the "ItemList"-prefixed name come from the generator config key; the
        // initial rows come from getValue, and the add label is the translated
        // ADD_NOTIFICATION_TEMPLATE text.
        super( sortid, NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(),
               "ItemList" + NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey(),
               getValue( context ), provider.translate( context, ADD_NOTIFICATION_TEMPLATE ),
               new ConfigRowAction[] { configAction } );
    }

    /**
     * Returns the rows to display. A missing or empty stored value gives an empty list. Malformed
     * stored JSON is logged as a warning and also gives an empty list, because the list prepared
     * before parsing is kept.
     */
    private static ArrayList<HashMap<String, String>> getValue( ConfigStructureSettings context )
    {
        String newValue = context.getChangedValue( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey() );
        // An unsaved change takes precedence over the stored value and is parsed directly as a
        // list of maps, without going through generator objects.
        if( newValue != null )
        {
            return new Json().fromJson( newValue, ArrayList.class, HashMap.class );
        }
        // The stored value holds generator objects, not rows, so each one must be flattened before
        // display.
        String jsonList = context.getValue( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey() );
        ArrayList<HashMap<String, String>> values = new ArrayList<>();
        if( !StringFunctions.isEmpty( jsonList ) )
        {
            ArrayList<UserDefinedNotificationGenerator> notificationGenerators = new ArrayList<>();
            try
            {
                notificationGenerators = new Json().fromJson( jsonList,
                                                               new JsonParameterizedType( ArrayList.class, UserDefinedNotificationGenerator.class ),
                                                               new HashMap<>() );
            }
            catch( JsonException e )
            {
                // The empty list assigned before the try stays in place, so the loop below adds
                // nothing and the page still renders.
                LogManager.getApplicationLogger().warn( e );
            }
            for( UserDefinedNotificationGenerator generator : notificationGenerators )
            {
                values.add( templateToMap( generator ) );
            }
        }
        return values;
    }

    /**
     * Flattens one generator into a row. Nested values (titles, messages, receivers, time parts)
     * become JSON strings inside the map. "i18nchooser" and "preview" get empty values so that
     * every form property has an entry.
     */
    private static HashMap<String, String> templateToMap( UserDefinedNotificationGenerator userDefinedNotificationTemplate )
    {
        Json json = new Json();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put( "i18nchooser", "" );
        map.put( "preview", "" );
        // A null id or target URL is stored as an empty string rather than null.
        map.put( "id", userDefinedNotificationTemplate.getId() == null ? ""
                                                                       : userDefinedNotificationTemplate.getId().toString() );
        map.put( "title", json.toJson( userDefinedNotificationTemplate.getTitles() ) );
        map.put( "message", json.toJson( userDefinedNotificationTemplate.getMessages() ) );
        map.put( "targetURL", userDefinedNotificationTemplate.getTargetURL() == null ? ""
                                                                                     : userDefinedNotificationTemplate.getTargetURL() );
        // Receivers pass through TargetValue.getValue before JSON encoding; mapToTemplate reverses
        // this with TargetValue.getReceivers.
        map.put( "targets", json.toJson( TargetValue.getValue( userDefinedNotificationTemplate.getReceiver() ) ) );
        map.put( "critical", Boolean.toString( userDefinedNotificationTemplate.isCritical() ) );
        map.put( "permanent", Boolean.toString( userDefinedNotificationTemplate.isPermanent() ) );
        NotificationTime notificationTime = userDefinedNotificationTemplate.getNotificationTime();
        // A generator without a time restriction is shown with the defaults of a fresh
        // NotificationTime, the same defaults the add form uses.
        if( notificationTime == null )
        {
            notificationTime = new NotificationTime();
        }
        ArrayList<DayOfWeek> weekdays = notificationTime.getWeekday();
        // Absent weekdays or time range are stored as a null map value instead of JSON, which
        // mapToTemplate treats like an empty string.
        map.put( "notificationWeekDays", weekdays == null ? null : json.toJson( weekdays ) );
        NotificationTime.TimeRange timeRange = notificationTime.getTimeRange();
        map.put( "notificationTimeRange", timeRange == null ? null : json.toJson( timeRange ) );
        DateRange dateRange = notificationTime.getDateRange();
        DateRangeDescription dateRangeDescription;
        // The date range is always written; without a range it is a description with two null
        // bounds.
        if( dateRange == null )
        {
            dateRangeDescription = new DateRangeDescription( null, null );
        }
        else
        {
            // Stored dates are converted for display with DateRangeDescription.toDate;
            // mapToTemplate converts them back with parseDate.
            dateRangeDescription = new DateRangeDescription( DateRangeDescription.toDate( dateRange.getStartDate() ),
                                                             DateRangeDescription.toDate( dateRange.getEndDate() ) );
        }
        map.put( "notificationDateRange", json.toJson( dateRangeDescription ) );
        return map;
    }

    /**
     * @param value json formated value with a language map
     * @return the json mapped object
     */
    public static UserDefinedNotificationGenerator mapToTemplate( HashMap<String, String> value )
    {
        // Title and message arrive as JSON language maps, for example
        // {"default":"Hi","de":"Hallo"}.
        HashMap<String, String> messages = new Json().fromJson( value.get( "message" ),
                                                                new JsonParameterizedType( HashMap.class,
                                                                                           String.class, String.class ) );
        HashMap<String, String> titles = new Json().fromJson( value.get( "title" ),
                                                              new JsonParameterizedType( HashMap.class, String.class,
                                                                                         String.class ) );
        // map old en to default
        migrateEnglishToDefault( messages, Locale.getDefault().getLanguage() );
        migrateEnglishToDefault( titles, Locale.getDefault().getLanguage() );

        // The template starts with only texts; every other field is set below only when the row
        // supplies it.
        final UserDefinedNotificationGenerator template = new UserDefinedNotificationGenerator( titles, messages );
        String id = value.get( "id" );
        // Only a missing id is skipped. Rows without an id get a fresh GUID later, in
        // NotificationStructureProvider.save.
        if( id != null )
        {
            template.setId( GUID.valueOf( id ) );
        }
        // Boolean.parseBoolean gives false for null or any text other than "true" (ignoring case),
        // so absent flags mean false.
        template.setCritical( Boolean.parseBoolean( value.get( "critical" ) ) );
        template.setPermanent( Boolean.parseBoolean( value.get( "permanent" ) ) );
        String receiver = value.get( "targets" );
        // A missing, empty or literal "null" target value leaves the receivers unset.
        if( receiver != null && !receiver.isEmpty() && !"null".equalsIgnoreCase( receiver ) )
        {
            template.setReceiver( TargetValue.getReceivers( receiver ) );
        }

        // notification time
        String notificationWeekDays = value.get( "notificationWeekDays" );
        String notificationDateRange = value.get( "notificationDateRange" );
        String notificationTimeRange = value.get( "notificationTimeRange" );
        // A new NotificationTime is always attached. Only the parts with non-empty JSON overwrite
        // its defaults, so an empty part keeps the default.
        NotificationTime notificationTime = new NotificationTime();
        if( !StringFunctions.isEmpty( notificationWeekDays ) )
        {
            ArrayList<DayOfWeek> weekdays = new Json().fromJson( notificationWeekDays,
                                                                 new JsonParameterizedType( ArrayList.class,
                                                                                            DayOfWeek.class ) );
            notificationTime.setWeekdays( weekdays );
        }
        if( !StringFunctions.isEmpty( notificationDateRange ) )
        {
            DateRangeDescription dateRangeDescription = new Json().fromJson( notificationDateRange,
                                                                             DateRangeDescription.class );
            // Both bounds go through parseDate, the inverse of the toDate conversion used in
            // templateToMap.
            notificationTime.setDateRange( new DateRange( DateRangeDescription.parseDate( dateRangeDescription.getStartDate() ),
                                                          DateRangeDescription.parseDate( dateRangeDescription.getEndDate() ) ) );
        }
        if( !StringFunctions.isEmpty( notificationTimeRange ) )
        {
            TimeRange timeRange = new Json().fromJson( notificationTimeRange, TimeRange.class );
            notificationTime.setTimeRange( timeRange );
        }
        template.setTimeRestriction( notificationTime );

        String targetURL = value.get( "targetURL" );
        // An empty URL leaves the target URL unset, matching the empty string that templateToMap
        // writes for a null URL.
        if( !StringFunctions.isEmpty( targetURL ) )
        {
            template.setTargetURL( targetURL );
        }
        return template;
    }

    /**
     * Moves a non-empty english text to the default entry. A previous default text is kept under the given language
     * if that language has no text yet. The english entry is removed in any case.
     *
     * @param map the message map
     * @param defaultLanguage the systems current language
     */
    public static void migrateEnglishToDefault( HashMap<String, String> map, String defaultLanguage )
    {
        // Worked example: {"en":"Hello","default":"Hallo"} with language "de" becomes
        // {"default":"Hello","de":"Hallo"}. For {"en":""} only the "en" key is dropped, and the
        // default stays unchanged.
        if( map.containsKey( "en" ) )
        {
            String enValue = map.get( "en" );
            if( !StringFunctions.isEmpty( enValue ) )
            {
                String defaultValue = map.get( "default" );
                // The old default is kept only if the system language has no entry yet, so an
                // existing translation is never overwritten.
                if( !StringFunctions.isEmpty( defaultValue ) && !map.containsKey( defaultLanguage ) )
                {
                    map.put( defaultLanguage, defaultValue );
                }
                // the english text becomes the default
                map.put( "default", enValue );
            }
            map.remove( "en" );
        }
    }

    /**
     * Builds the form used for a row: an action, a category with the notification icon key, three
     * ordered groups and the properties of each group. Each property key equals a row map key read
     * by mapToTemplate.
     */
    private static ConfigRowAction createRowAction( NotificationStructureProvider provider,
                                                    ConfigStructureSettings context )
    {
        ConfigAction configAction = new ConfigAction( ADD_NOTIFICATION_TEMPLATE,
                                                      provider.translate( context, ADD_NOTIFICATION_TEMPLATE ) );
        ConfigCategory configActionCategory = new ConfigCategory( 0, ADD_NOTIFICATION_TEMPLATE,
                                                                  provider.translate( context,
                                                                                      ADD_NOTIFICATION_TEMPLATE ),
                                                                  "components-notification" );

        // create groups
        ArrayList<ConfigPropertyGroup> groups = new ArrayList<>();
        // The first group has a null label, so only the time and target groups get a translated
        // heading.
        groups.add( new ConfigPropertyGroup( 0, ADD_NOTIFICATION_TEMPLATE_GROUP, null ) );
        groups.add( new ConfigPropertyGroup( 1, ADD_NOTIFICATION_TEMPLATE_GROUP_TIME,
                                             provider.translate( context, ADD_NOTIFICATION_TEMPLATE_GROUP_TIME ) ) );
        groups.add( new ConfigPropertyGroup( 2, ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET,
                                             provider.translate( context, ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET ) ) );

        HashMap<String, List<ConfigProperty>> propertiesByGroup = new HashMap<>();

        List<ConfigProperty> properties = new ArrayList<>();
        propertiesByGroup.put( ADD_NOTIFICATION_TEMPLATE_GROUP, properties );
        // sortid runs on across all three groups instead of restarting, numbering the eleven
        // properties 0 to 10 in form order.
        int sortid = 0;
        properties.add( new I18NChooserProperty( sortid++, "i18nchooser", "" ) );
        // Title and message default to the JSON of an empty language map, the same shape that
        // mapToTemplate parses.
        properties.add( propWith( sortid++, "MultiLingualText",
                                  provider.translate( context, "notificationtemplate.title" ), "title",
                                  new Json().toJson( new HashMap<String, String>() ), "" ) );
        properties.add( propWith( sortid++, "MultiLingualMultiLineText",
                                  provider.translate( context, "notificationtemplate.message" ), "message",
                                  new Json().toJson( new HashMap<String, String>() ), "" ) );
        properties.add( propWith( sortid++, "SimpleText",
                                  provider.translate( context, "notificationtemplate.targetURL" ), "targetURL", "",
                                  provider.translate( context, "notificationtemplate.targetURL.placeholder" ) ) );
        // Both boolean properties default to "false", which mapToTemplate reads back with
        // Boolean.parseBoolean.
        properties.add( new BooleanConfigProperty( sortid++, "permanent", "Boolean",
                                                   provider.translate( context, "notificationtemplate.permanent.hint" ),
                                                   provider.translate( context, "notificationtemplate.permanent" ), "",
                                                   Boolean.FALSE.toString() ) );
        properties.add( new BooleanConfigProperty( sortid++, "critical", "Boolean",
                                                   provider.translate( context, "notificationtemplate.critical.hint" ),
                                                   provider.translate( context, "notificationtemplate.critical" ), "",
                                                   Boolean.FALSE.toString() ) );
        // The preview property gets an empty default, matching the empty "preview" entry that
        // templateToMap writes.
        properties.add( propWith( sortid++, "notificationtemplate.preview",
                                  provider.translate( context, "notificationtemplate.preview" ), "preview", "", "" ) );

        // A new list per group; reassigning the variable leaves the earlier list registered under
        // its group key.
        properties = new ArrayList<>();
        propertiesByGroup.put( ADD_NOTIFICATION_TEMPLATE_GROUP_TIME, properties );
        // The weekday default comes from a new NotificationTime, the same fallback templateToMap
        // uses for a generator without a time restriction.
        properties.add( propWith( sortid++, "NotificationWeekDays",
                                  provider.translate( context, "notification.weekdays.label" ), "notificationWeekDays",
                                  new Json().toJson( new NotificationTime().getWeekday() ), "" ) );
        // The date range defaults to a description with null bounds, and its placeholder shows the
        // extended date pattern.
        properties.add( propWith( sortid++, "NotificationDateRange",
                                  provider.translate( context, "notification.date.label" ), "notificationDateRange",
                                  new Json().toJson( new DateRangeDescription( null, null ) ),
                                  DateRangeDescription.getExtendedDatePattern() ) );
        properties.add( propWith( sortid++, "NotificationTimeRange",
                                  provider.translate( context, "notification.time.label" ), "notificationTimeRange",
                                  new Json().toJson( new NotificationTime.TimeRange( null, null ) ), "" ) );

        properties = new ArrayList<>();
        propertiesByGroup.put( ADD_NOTIFICATION_TEMPLATE_GROUP_TARGET, properties );
        // The receiver selection is the only property of the target group; its key "targets" is
        // checked by the provider's validation.
        properties.add( new NotificationTargetConfigProperty( sortid++, "targets",
                                                              provider.translate( context,
                                                                                  "notificationtemplate.userFilter" ),
                                                              "" ) );

        return new ConfigRowAction( configAction, null, configActionCategory, groups, propertiesByGroup, null );
    }

    /**
     * Shortcut for a plain ConfigProperty of the given type, with the key name and placeholder in
     * the order the constructor expects and null for the sixth argument.
     */
    private static ConfigProperty propWith( int sortid, String type, String label, String keyname, String defaultValue,
                                            String placeholder )
    {
        return new ConfigProperty( sortid, keyname, type, label, defaultValue, null, placeholder );
    }

}
