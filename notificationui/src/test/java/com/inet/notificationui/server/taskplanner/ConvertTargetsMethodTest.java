/*
 * Asks the service method "notification_converttargets" for a user and group selection and checks
 * the entries that come back, keyed by display name. Each request goes through convert. convert
 * serializes the method's answer to JSON, takes its "targetValue" member and reads that back as a
 * TargetValue, so the test sees what a remote GUI would parse. The host must be started and a user
 * logged in before the call.
 */
package com.inet.notificationui.server.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.inet.lib.json.Json;
import com.inet.notificationui.PluginHost;
import com.inet.notificationui.structure.TargetChild;
import com.inet.notificationui.structure.TargetEntry;
import com.inet.notificationui.structure.TargetParent;
import com.inet.notificationui.structure.TargetValue;
import com.inet.usersandgroups.api.ui.Type;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * "notification_converttargets" turns the selected user and group ids into the TargetValue the task planner field shows.
 */
public class ConvertTargetsMethodTest
{
    @Test
    public void idsBecomeNamedEntriesWithTheirGroupTree() throws Exception
    {
        PluginHost.start( new Properties() );
        PluginHost.login( "admin" );
        // Seven ids go in and only four entries come back: ghost, former and nogroup yield no
        // entry, as the sorted key list below shows.
        Map<String, TargetEntry> entries = convert( "{\"targets\":{\"user\":[\"alice\",\"temp\",\"ghost\"],\"group\":[\"staff\",\"support\",\"former\",\"nogroup\"]}}" );

        assertEquals( List.of( "Alice", "Staff", "Support", "Temporary Visitor" ), entries.keySet().stream().sorted().collect( Collectors.toList() ) );
        assertEquals( Type.user, entries.get( "Alice" ).getEntryType() );
        assertEquals( "Standard", entries.get( "Alice" ).getEntryTypeKey() );
        assertEquals( "Temp", entries.get( "Temporary Visitor" ).getEntryTypeKey() );

        TargetEntry staff = entries.get( "Staff" );
        assertEquals( Type.group, staff.getEntryType() );
        // The group type key is lower case while the user type keys above are capitalized; the
        // asserts pin both spellings.
        assertEquals( "standard", staff.getEntryTypeKey() );
        assertNull( staff.getParents() );
        assertEquals( List.of( "Sales", "Support" ), staff.getChildren().stream().map( TargetChild::getDisplayName ).collect( Collectors.toList() ) );
        // Support names both Sales and Staff as parents, so a group can sit under more than one
        // parent in the returned tree.
        assertEquals( List.of( "Sales", "Staff" ), entries.get( "Support" ).getParents().stream().map( TargetParent::getDisplayName ).collect( Collectors.toList() ) );
        assertEquals( List.of(), entries.get( "Support" ).getChildren() );

        // A request without "targets" gives an empty list rather than an error.
        assertEquals( Map.of(), convert( "{}" ) );
    }

    /**
     * Calls the service method as the remote GUI does and reads the TargetValue from its JSON answer.
     */
    private static Map<String, TargetEntry> convert( String request ) throws Exception
    {
        String answer = new Json().toJson( PluginHost.<Object>call( "notification_converttargets", request ) );
        String targetValue = JsonParser.parseString( answer ).getAsJsonObject().get( "targetValue" ).toString();
        List<TargetEntry> targets = new Json().fromJson( targetValue, TargetValue.class ).getTargets();
        // Collectors.toMap throws on a repeated display name, so these checks rely on the names
        // being distinct.
        return targets.stream().collect( Collectors.toMap( TargetEntry::getDisplayName, entry -> entry ) );
    }
}
