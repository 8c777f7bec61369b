/*
 * Tests user-defined notifications by saving them as configuration rows through the
 * ConfigStructureProvider and reading them back per user with notification_getnotifications. Each
 * row is a map built by row, which fills in a default title, a message and a single user receiver.
 * save replaces all rows at once, so saving none removes them. Further tests call NotificationTime
 * and DateRangeDescription directly, with fixed moments in the system time zone.
 */
package com.inet.notificationui.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.notification.Notification;
import com.inet.notificationui.PluginHost;
import com.inet.notificationui.server.NotificationTime.DateRange;
import com.inet.notificationui.server.NotificationTime.DateRangeDescription;
import com.inet.notificationui.server.NotificationTime.TimeRange;
import com.inet.notificationui.server.data.GetNotificationResponseData;
import com.inet.plugin.ServerPluginManager;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * User-defined notifications of the configuration reach their receivers within their time restriction.
 */
public class UserDefinedNotificationTest
{
    /**
     * Configuration key under which all rows are stored together as one JSON array.
     */
    private static final String KEY = "UserdefinedNotificationGenerators";

    @Test
    public void configuredNotificationReachesItsReceiversUntilRemoved() throws Exception
    {
        PluginHost.start( new Properties() );
        // Receivers are a group and a single user. The title has a default and a German entry, and
        // critical, permanent and the target URL are set to check that they reach the
        // notification.
        save( row( "Maintenance", "title", "{\"default\":\"Maintenance\",\"de\":\"Wartung\"}", "id", "maintenance", "targetURL", "/jobs", "critical", "true", "permanent", "true", "targets",
                   "{\"targets\":[{\"guid\":\"sales\",\"entryType\":\"group\"},{\"guid\":\"dave\",\"entryType\":\"user\"}]}" ) );

        Notification bobs = notifications( "bob", Locale.ENGLISH ).get( 0 );
        assertEquals( List.of( "Maintenance", "notification.userdefined", "/jobs", true, true ),
                      List.of( bobs.getTitle(), bobs.getGroupingKey(), bobs.getTargetUrl(), bobs.isCritical(), bobs.isPermanent() ) );
        assertEquals( List.of( "Wartung" ), titles( "carol", Locale.GERMAN ) ); // member of a sub-group of sales
        // French has no entry, so the default title is used.
        assertEquals( List.of( "Maintenance" ), titles( "dave", Locale.FRENCH ) );
        assertEquals( List.of(), titles( "alice", Locale.ENGLISH ) ); // member of the parent group only
        // A user who is neither in the group nor in the user list gets nothing.
        assertEquals( List.of(), titles( "admin", Locale.ENGLISH ) );

        // A row with the same id but a new title replaces the notification instead of adding a
        // second one.
        save( row( "Maintenance tonight", "id", "maintenance" ) ); // changed
        assertEquals( List.of( "Maintenance tonight" ), titles( "bob", Locale.ENGLISH ) );
        // Saving no rows removes every user-defined notification.
        save();
        assertEquals( List.of(), titles( "bob", Locale.ENGLISH ) );
    }

    @Test
    public void notificationShownOnlyWithinItsTimeRestriction() throws Exception
    {
        PluginHost.start( new Properties() );
        // The weekday filters are built from today, so the result does not depend on the day the
        // test runs.
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        List<DayOfWeek> otherDays = Stream.of( DayOfWeek.values() ).filter( day -> day != today ).collect( Collectors.toList() );
        // Seconds and nanos are zeroed so these times print as HH:mm.
        LocalTime now = LocalTime.now().withSecond( 0 ).withNano( 0 );
        save( row( "Today", "notificationWeekDays", "[\"" + today + "\"]" ),
              row( "Other days", "notificationWeekDays", new Json().toJson( otherDays ) ),
              row( "Past", "notificationDateRange", "{\"startDate\":\"2020-01-01\",\"endDate\":\"2020-12-31\"}" ),
              row( "Later", "notificationTimeRange",
                   "{\"startTime\":\"" + now.plusHours( 1 ) + "\",\"endTime\":\"" + now.plusHours( 2 ) + "\"}" ) );

        // Only the row limited to today's weekday is shown. The other weekdays, a past date range
        // and a time range starting one hour ahead all exclude the present moment.
        assertEquals( List.of( "Today" ), titles( "bob", Locale.ENGLISH ) );
    }

    @Test
    public void notificationTimeRules()
    {
        NotificationTime time = new NotificationTime();
        time.setWeekdays( new ArrayList<>( List.of( DayOfWeek.MONDAY ) ) );
        // 2024-03-04 is a Monday and 2024-03-05 a Tuesday.
        assertEquals( List.of( true, false ), active( time, "2024-03-04T12:00", "2024-03-05T12:00" ) );

        time = new NotificationTime();
        time.setDateRange( new DateRange( DateRangeDescription.parseDate( "2024-03-01" ), DateRangeDescription.parseDate( "2024-03-31" ) ) );
        assertEquals( List.of( true, true, false, false ), active( time, "2024-03-01T00:00", "2024-03-31T23:59", "2024-02-29T23:59", "2024-04-01T00:00" ) ); // end day included

        time = new NotificationTime();
        time.setTimeRange( new TimeRange( "08:00", "17:00" ) );
        // The time of day is cut to the minute before comparing, so 17:00:59 counts as 17:00 and
        // is inside, while 17:01 is outside.
        assertEquals( List.of( true, true, false, false ), active( time, "2024-03-04T08:00", "2024-03-04T17:00:59", "2024-03-04T07:59", "2024-03-04T17:01" ) );
        time.setTimeRange( new TimeRange( "22:00", "06:00" ) ); // over midnight
        // Because the start lies after the end, a time matches if it is at or after 22:00 or at or
        // before 06:00, so 05:59 passes while 06:01 and noon do not.
        assertEquals( List.of( true, true, false, false ), active( time, "2024-03-04T23:00", "2024-03-05T05:59", "2024-03-05T06:01", "2024-03-05T12:00" ) );
    }

    @Test
    public void parseDateGivesNullForEmptyAndInvalidTexts()
    {
        // Surrounding blanks are trimmed, and the result is the start of that day in the system
        // time zone.
        assertEquals( LocalDate.of( 2024, 2, 29 ).atStartOfDay( ZoneId.systemDefault() ).toInstant().toEpochMilli(), DateRangeDescription.parseDate( " 2024-02-29 " ) );
        assertEquals( Arrays.asList( null, null, null, null, null ), // 2023 has no February 29th
                      Stream.of( null, "", "  ", "2024-13-01", "2023-02-29" ).map( DateRangeDescription::parseDate ).collect( Collectors.toList() ) );
    }

    private static List<Boolean> active( NotificationTime time, String... moments )
    {
        // Each local date-time becomes epoch milliseconds in the system time zone, the same zone
        // isActive uses to convert back.
        return Stream.of( moments ).map( moment -> time.isActive( LocalDateTime.parse( moment ).atZone( ZoneId.systemDefault() ).toInstant().toEpochMilli() ) )
                     .collect( Collectors.toList() );
    }

    private static Map<String, String> row( String title, String... fields )
    {
        // Title and message are JSON texts keyed by language. Every row gets a single user
        // receiver unless fields overrides targets.
        Map<String, String> row = new HashMap<>( Map.of( "title", "{\"default\":\"" + title + "\"}", "message", "{\"default\":\"Text\"}", "targets", "{\"targets\":[{\"guid\":\"bob\",\"entryType\":\"user\"}]}" ) );
        // fields holds alternating keys and values; a pair whose key matches a default overwrites
        // it.
        for( int i = 0; i < fields.length; i += 2 )
        {
            row.put( fields[i], fields[i + 1] );
        }
        return row;
    }

    /** Saves the rows of user-defined notifications through the provider as the configuration GUI does. */
    @SafeVarargs
    private static void save( Map<String, String>... rows )
    {
        Properties values = new Properties();
        // The rows are serialized into one JSON array and passed to the provider's save, together
        // with settings built from the same properties.
        values.setProperty( KEY, new Json().toJson( rows ) );
        ServerPluginManager.getInstance().getSingleInstance( ConfigStructureProvider.class ).save( KEY, values.getProperty( KEY ), new ConfigStructureSettings( values ) );
    }

    private static List<Notification> notifications( String userId, Locale locale ) throws Exception
    {
        // The locale is set before the call because the generator reads it from the thread. It is
        // reset to English afterwards so later calls do not inherit it.
        ClientLocale.setThreadLocale( locale );
        PluginHost.login( userId );
        GetNotificationResponseData answer = PluginHost.call( "notification_getnotifications", "{\"createdMap\":{},\"targetSize\":10}" );
        ClientLocale.setThreadLocale( Locale.ENGLISH );
        return answer.getChanged();
    }

    private static List<String> titles( String userId, Locale locale ) throws Exception
    {
        return notifications( userId, locale ).stream().map( Notification::getTitle ).collect( Collectors.toList() );
    }
}
