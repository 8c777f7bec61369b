/*
 * Drives the ConfigStructureProvider for the notification category the way the configuration GUI
 * does. structure walks its groups, categories, property groups and properties, validate checks
 * the add dialog, and save stores the table of user-defined generators. The table travels as a
 * JSON list of rows, each row a map from field name to string, under the key in KEY. After a save,
 * new rows have ids and NotificationManager's active generators match the saved rows. What
 * structure returns depends on the logged-in user.
 */
package com.inet.notificationui.structure;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.notification.NotificationManager;
import com.inet.notificationui.PluginHost;
import com.inet.notificationui.server.webpush.WebPushManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The configuration category "Notification" as the configuration GUI shows, validates and saves it.
 */
public class NotificationStructureProviderTest
{
    /**
     * The key of the generator table, used both in the saved values and as the key passed to save.
     */
    private static final String KEY  = "UserdefinedNotificationGenerators";

    /**
     * Prefix of each structure key in the notification category, up to the property group.
     */
    private static final String PATH = "categorygroup.communication/category.notification/";

    private static final Json   JSON = new Json();

    @Test
    public void categoryOnlyForUserManagersWithDialogAndWebPushGroup() throws Exception
    {
        PluginHost.start( new Properties() );
        // The trusted services table goes straight into the current configuration, so the web push
        // group has a value to show.
        ConfigurationManager.getInstance().getCurrent().put( WebPushManager.SERVICES_KEY, "[[\"push.example.com\"]]" );
        PluginHost.login( "alice" );
        // Alice gets no groups at all.
        assertEquals( Set.of(), structure( true ).keySet() );

        PluginHost.login( "admin" );
        // Without advanced mode only the notification group appears; the web push group needs
        // advanced mode.
        assertEquals( List.of( PATH + "group.notification" ), new ArrayList<>( structure( false ).keySet() ) );
        Map<String, List<ConfigProperty>> structure = structure( true );
        assertEquals( List.of( PATH + "group.notification", PATH + "group.webpush" ), new ArrayList<>( structure.keySet() ) );
        Map<String, List<String>> fields = new HashMap<>(); // the fields of the add dialog by group
        // The first property's first row action holds the add dialog. Its "properties" object maps
        // each dialog group key to an array of fields, and each field's "key" is collected under
        // its group.
        JsonParser.parseString( JSON.toJson( structure.get( PATH + "group.notification" ).get( 0 ) ) ).getAsJsonObject().getAsJsonArray( "rowActions" ).get( 0 )
                  .getAsJsonObject().getAsJsonObject( "properties" ).entrySet().forEach( group -> group.getValue().getAsJsonArray().forEach(
                      field -> fields.computeIfAbsent( group.getKey(), k -> new ArrayList<>() ).add( field.getAsJsonObject().get( "key" ).getAsString() ) ) );
        assertEquals( Map.of( "notificationtemplate.add.group", List.of( "i18nchooser", "title", "message", "targetURL", "permanent", "critical", "preview" ),
                              "notificationtemplate.add.group.time", List.of( "notificationWeekDays", "notificationDateRange", "notificationTimeRange" ),
                              "notificationtemplate.add.group.target", List.of( "targets" ) ), fields );
        List<ConfigProperty> webPush = structure.get( PATH + "group.webpush" );
        // The first web push property lists the hosts trusted without configuration, one per line,
        // hence the search for a host followed by a line break.
        assertTrue( webPush.get( 0 ).getValue().contains( "fcm.googleapis.com\n" ), webPush.get( 0 ).getValue() );
        // The second web push property shows the stored table unchanged.
        assertEquals( "[[\"push.example.com\"]]", webPush.get( 1 ).getValue() );
    }

    @Test
    public void addDialogValidation() throws Exception
    {
        PluginHost.start( new Properties() );
        // Each case swaps one field of an otherwise valid row, so at most one message is expected.
        // A title with only a non-default language has no default title, a date with month 13 or
        // in dotted day-first form is not valid, and assertAll reports every failing case, not
        // just the first.
        assertAll( () -> assertEquals( List.of(), validate( "title", "{\"default\":\"Hi\"}" ) ), // a valid row
                   () -> assertEquals( List.of( "The default title must not be empty." ), validate( "title", "{\"en\":\"Hi\"}" ) ),
                   () -> assertEquals( List.of( "The default message must not be empty." ), validate( "message", "{\"de\":\"Text\"}" ) ),
                   () -> assertEquals( List.of( "At least one receiver must be selected." ), validate( "targets", "{\"targets\":[]}" ) ),
                   () -> assertEquals( List.of( "At least one weekday must be selected." ), validate( "notificationWeekDays", "[]" ) ),
                   () -> assertEquals( List.of( "The start date is not a valid date." ), validate( "notificationDateRange", "{\"startDate\":\"2026-13-01\"}" ) ),
                   () -> assertEquals( List.of( "The end date is not a valid date." ), validate( "notificationDateRange", "{\"endDate\":\"31.05.2026\"}" ) ),
                   () -> assertEquals( List.of( "The start date lies after the end date." ),
                                       validate( "notificationDateRange", "{\"startDate\":\"2026-06-01\",\"endDate\":\"2026-05-31\"}" ) ) );
    }

    @Test
    public void savedRowsBecomeGeneratorsWithIdsAndAreRegistered() throws Exception
    {
        PluginHost.start( new Properties() );
        PluginHost.login( "admin" );
        // The first title is given in one language only and is read back below under "default".
        save( List.of( row( "{\"en\":\"Backup\"}" ), row( "{\"default\":\"Update\"}" ) ) );
        List<Map<String, String>> rows = rows();
        // The provider assigned this id, since row supplies none.
        GUID backup = GUID.valueOf( rows.get( 0 ).get( "id" ) );
        assertEquals( "{\"default\":\"Backup\"}", rows.get( 0 ).get( "title" ) );
        // Both rows are now active generators, and each is known by its row id.
        assertEquals( Set.of( backup, GUID.valueOf( rows.get( 1 ).get( "id" ) ) ), NotificationManager.getInstance().getActiveGeneratorIds() );

        rows.get( 0 ).put( "title", "{\"default\":\"Backup done\"}" );
        // Row 0 keeps its id and gets a new title, the Update row is left out, and a new row is
        // added.
        save( List.of( rows.get( 0 ), row( "{\"default\":\"New\"}" ) ) );
        rows = rows();
        assertEquals( List.of( "{\"default\":\"Backup done\"}", "{\"default\":\"New\"}" ), rows.stream().map( row -> row.get( "title" ) ).collect( Collectors.toList() ) );
        // The kept row's generator stays under the same id, the dropped row's generator is gone,
        // and the new row's id takes its place.
        assertEquals( Set.of( backup, GUID.valueOf( rows.get( 1 ).get( "id" ) ) ), NotificationManager.getInstance().getActiveGeneratorIds() );
    }

    private static Map<String, String> row( String title )
    {
        // Returned as a HashMap so callers can change it; its single target is bob as a user.
        return new HashMap<>( Map.of( "title", title, "message", "{\"default\":\"Text\"}", "targets", "{\"targets\":[{\"guid\":\"bob\",\"entryType\":\"user\"}]}" ) );
    }

    private static ConfigStructureProvider provider()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ConfigStructureProvider.class );
    }

    /** @return the properties by "group/category/property group", as the configuration GUI reads them */
    private static Map<String, List<ConfigProperty>> structure( boolean advanced )
    {
        ConfigStructureSettings settings = new ConfigStructureSettings( new Properties() );
        Map<String, List<ConfigProperty>> structure = new LinkedHashMap<>();
        Set<ConfigGroup> groups = new LinkedHashSet<>();
        // Each level is gathered into a LinkedHashSet, so the map keys keep the order in which the
        // provider adds them, and the tests compare that order as lists.
        provider().addGroupsTo( groups, advanced, settings );
        for( ConfigGroup group : groups )
        {
            Set<ConfigCategory> categories = new LinkedHashSet<>();
            provider().addCategoriesTo( categories, group.getKey(), advanced, settings );
            for( ConfigCategory category : categories )
            {
                Set<ConfigPropertyGroup> propertyGroups = new LinkedHashSet<>();
                provider().addPropertyGroupsTo( propertyGroups, category.getKey(), advanced, settings );
                for( ConfigPropertyGroup propertyGroup : propertyGroups )
                {
                    Set<ConfigProperty> properties = new LinkedHashSet<>();
                    provider().addPropertiesTo( properties, propertyGroup.getKey(), advanced, settings );
                    structure.put( group.getKey() + "/" + category.getKey() + "/" + propertyGroup.getKey(), new ArrayList<>( properties ) );
                }
            }
        }
        return structure;
    }

    private static List<Map<String, String>> rows()
    {
        // The first property of the notification group holds the table as JSON, read here as a
        // list of LinkedHashMap rows.
        return JSON.fromJson( structure( false ).get( PATH + "group.notification" ).get( 0 ).getValue(), List.class, LinkedHashMap.class );
    }

    private static void save( List<Map<String, String>> rows )
    {
        Properties values = new Properties();
        values.setProperty( KEY, JSON.toJson( rows ) );
        provider().save( KEY, values.getProperty( KEY ), new ConfigStructureSettings( values ) );
    }

    /** @return the messages for a valid row of the add dialog with one field replaced */
    private static List<String> validate( String field, String value )
    {
        Properties values = new Properties();
        values.putAll( row( "{\"default\":\"Hi\"}" ) );
        // A weekday and a date range are added so the row passes every check before the one field
        // is swapped.
        values.put( "notificationWeekDays", "[\"MONDAY\"]" );
        values.put( "notificationDateRange", "{\"startDate\":\"2026-05-01\",\"endDate\":\"2026-05-31\"}" );
        values.put( field, value );
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        // Only the messages of the first list are returned; the second list is thrown away.
        provider().validate( "notificationtemplate.add", messages, new ArrayList<>(), new ConfigStructureSettings( values ) );
        return messages.stream().map( ConfigValidationMsg::getMessage ).collect( Collectors.toList() );
    }
}
