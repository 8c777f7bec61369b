/*
 * Adds the notification category to the configuration UI under the communication group and
 * supplies its property groups, properties, validation and saving. The category appears only when
 * the "usersandgroupsmanager" plugin is loaded and the current user has the users-and-groups
 * manager permission. The notification group holds the NotificationConfigProperty template list,
 * and the advanced-only web push group holds a host hint and a table of service entries. validate
 * checks the values of the add-template form, and save turns the generator rows held in the
 * context into generator objects, gives missing ids a new GUID and writes them back.
 */
package com.inet.notificationui.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.notificationui.NotificationServerPlugin;
import com.inet.notificationui.server.NotificationTime;
import com.inet.notificationui.server.UserDefinedNotificationGenerator;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for the notification category.
 */
public class NotificationStructureProvider extends AbstractStructureProvider
{

    /**
     * Adds the communication group, obtained from the inherited getCommunicationGroup, whatever
     * the advanced flag is.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean includeAdvanced,
                             @Nonnull ConfigStructureSettings context )
    {
        groups.add( getCommunicationGroup( context ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey,
                                 boolean includeAdvanced, @Nonnull ConfigStructureSettings context )
    {
        // Only the communication group gets a category here; any other group key adds nothing.
        switch( groupKey )
        {
            case "categorygroup.communication":
                // Both conditions must hold. Without the plugin or the permission the category,
                // and so everything below it, stays hidden. The category sorts at 210.
                if( ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" )
                    && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
                {
                    categories.add( new ConfigCategory( 210, "category.notification",
                                                        translate( context, "category.notification" ),
                                                        "components-notification" ) );
                }
                break;
            default:
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // The icon is loaded relative to this class's package; other keys, or a missing resource,
        // give null.
        switch( categoryKey )
        {
            case "category.notification":
                return getClass().getResource( "notification_48.png" );
            default:
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configpropertyGroups,
                                        @Nonnull String categoryKey, boolean includeAdvanced,
                                        @Nonnull ConfigStructureSettings context )
    {
        // The notification group sorts at 100 without a label; the web push group at 200 is added
        // only in advanced mode.
        if( "category.notification".equals( categoryKey ) )
        {
            configpropertyGroups.add( new ConfigPropertyGroup( 100, "group.notification" ) );
            if( includeAdvanced )
            {
                configpropertyGroups.add( new ConfigPropertyGroup( 200, "group.webpush",
                                                                   translate( context, "group.webpush" ) ) );
            }
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroup,
                                 boolean includeAdvanced, @Nonnull ConfigStructureSettings context )
    {
        switch( propertyGroup )
        {
            case "group.notification":
                // A new property is built on each call, so the list always reflects the current
                // changed or stored value in the context.
                configProperties.add( new NotificationConfigProperty( this, context ) );
                break;
            case "group.webpush":
                // Splits the semicolon-separated host list and joins it with line breaks, so the
                // pre-formatted label shows one host per line.
                String hint = String.join( "\n",
                                           "android.googleapis.com;fcm.googleapis.com;updates.push.services.mozilla.com;updates-autopush.stage.mozaws.net;updates-autopush.dev.mozaws.net;.notify.windows.com;.push.apple.com".split( ";" ) );
                configProperties.add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.pre), 0,
                                                                     "webpush.whitelist.hint",
                                                                     translate( context, "webpush.whitelist.hint" ),
                                                                     hint ) );
                // The web push service list is stored under the key defined by WebPushManager; the
                // add label and placeholder use translation keys derived from it.
                final ConfigKey key = com.inet.notificationui.server.webpush.WebPushManager.SERVICES_KEY;
                ConfigAction configAction = new ConfigAction( translate( context, key.getKey() + ".add" ) );
                // Column template for new rows: an untitled SimpleText field with an empty key
                // name and a translated placeholder.
                ConfigProperty property = new ConfigProperty( 0, "", "SimpleText", null, null, null,
                                                              translate( context,
                                                                         key.getKey() + ".placeholder" ) );
                // The stored value is a JSON list of string arrays, one array per table row,
                // passed on to addTableTo together with the add action and column template.
                List<String[]> value = new Json().fromJson( context.getValue( key ),
                                                            new JsonParameterizedType( List.class, String[].class ) );
                addTableTo( configProperties, key, "SimpleText", context, value, new ConfigAction[]{configAction},
                            new ConfigProperty[]{property} );
                break;

            default:
        }
    }

    /**
     * Runs checks only for the add-template form, identified by the action key as group. Every
     * context value is visited and selected by key name. Each failing check adds an Invalid
     * message tied to that key, so one form can collect several messages.
     */
    @Override
    public void validate( @Nullable String group, @Nonnull ArrayList<ConfigValidationMsg> validationMessage,
                          @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings context )
    {
        if( NotificationConfigProperty.ADD_NOTIFICATION_TEMPLATE.equals( group ) )
        {
            Properties properties = context.getValues();
            for( Object key : properties.keySet() )
            {
                String saveKey = (String)key;
                String saveValue = (String)properties.get( key );
                switch( saveKey )
                {
                    case "title":
                        if( !StringFunctions.isEmpty( saveValue ) )
                        {
                            HashMap<String, String> titles = new Json().fromJson( saveValue,
                                                                                  new JsonParameterizedType( HashMap.class,
                                                                                                             String.class,
                                                                                                             String.class ) );
                            // A non-empty title must contain a "default" entry: {"de":"Hallo"}
                            // fails, while {"default":"Hi","de":"Hallo"} passes. An empty title
                            // value is not checked here.
                            if( titles.get( "default" ) == null )
                            {
                                validationMessage.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                                translate( context,
                                                                                           "notificationtemplate.noemptydefaulttitle" ),
                                                                                saveKey ) );
                            }
                        }
                        break;
                    case "message":
                        if( !StringFunctions.isEmpty( saveValue ) )
                        {
                            HashMap<String, String> messages = new Json().fromJson( saveValue,
                                                                                    new JsonParameterizedType( HashMap.class,
                                                                                                               String.class,
                                                                                                               String.class ) );
                            // Same rule as for titles: a non-empty message map without a "default"
                            // entry is rejected.
                            if( messages.get( "default" ) == null )
                            {
                                validationMessage.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                                translate( context,
                                                                                           "notificationtemplate.noemptydefaultmessage" ),
                                                                                saveKey ) );
                            }
                        }
                        break;
                    case "targets":
                        // Sums the sizes of all receiver sets. For example, entries with 2 and 1
                        // members give 3. An empty value, or sets that are all empty, leave 0 and
                        // produce the message.
                        int count = 0;
                        if( saveValue.length() > 0 )
                        {
                            Map<?, ? extends Set<?>> receivers = TargetValue.getReceivers( saveValue );
                            for( Map.Entry<?, ? extends Set<?>> entry : receivers.entrySet() )
                            {
                                count += entry.getValue().size();
                            }
                        }
                        if( count == 0 )
                        {
                            validationMessage.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                            translate( context,
                                                                                       "notificationtemplate.targets.mustbeset" ),
                                                                            saveKey ) );
                        }
                        break;
                    case "notificationWeekDays":
                        if( !StringFunctions.isEmpty( saveValue ) )
                        {
                            ArrayList<DayOfWeek> weekdays = new Json().fromJson( saveValue,
                                                                                 new JsonParameterizedType( ArrayList.class,
                                                                                                            DayOfWeek.class ) );
                            // A JSON null for the weekdays is accepted, but an explicit empty list
                            // such as [] is rejected.
                            if( weekdays != null && weekdays.isEmpty() )
                            {
                                validationMessage.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                                translate( context,
                                                                                           "notificationtemplate.weekdays.isempty" ),
                                                                                saveKey ) );
                            }
                        }
                        break;
                    case "notificationDateRange":
                        if( !StringFunctions.isEmpty( saveValue ) )
                        {
                            NotificationTime.DateRangeDescription dateRange = new Json().fromJson( saveValue,
                                                                                  NotificationTime.DateRangeDescription.class );
                            if( dateRange != null )
                            {
                                // The parsed bounds are compared below; a null parse result counts
                                // as invalid only when the text was non-empty, so an empty bound
                                // is allowed.
                                Long startDate = NotificationTime.DateRangeDescription.parseDate( dateRange.getStartDate() );
                                Long endDate = NotificationTime.DateRangeDescription.parseDate( dateRange.getEndDate() );

                                if( startDate == null && !StringFunctions.isEmpty( dateRange.getStartDate() ) )
                                {
                                    validationMessage.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                                    translate( context,
                                                                                               "notificationtemplate.date.startinvalid" ),
                                                                                    saveKey ) );
                                }
                                if( endDate == null && !StringFunctions.isEmpty( dateRange.getEndDate() ) )
                                {
                                    validationMessage.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                                    translate( context,
                                                                                               "notificationtemplate.date.endinvalid" ),
                                                                                    saveKey ) );
                                }
                                // Order is checked only when both bounds parse; equal start and
                                // end dates are accepted.
                                if( startDate != null && endDate != null && startDate > endDate )
                                {
                                    validationMessage.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                                    translate( context,
                                                                                               "notificationtemplate.date.startafterend" ),
                                                                                    saveKey ) );
                                }
                            }
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Handles only the generator list name; any other name falls through and returns NONE.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ConfigStructure.SaveState save( String name, String value, @Nonnull ConfigStructureSettings context )
    {
        switch( name )
        {
            case "UserdefinedNotificationGenerators":
                ArrayList<UserDefinedNotificationGenerator> templates = new ArrayList<>();
                // The rows are read from the context under the generator key, not from the value
                // parameter; no rows produce an empty JSON list.
                String existingValue = context.getValue( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS.getKey() );
                Json json = new Json();
                if( !StringFunctions.isEmpty( existingValue ) )
                {
                    ArrayList<HashMap<String, String>> values = json.fromJson( existingValue, ArrayList.class,
                                                                               HashMap.class );
                    for( HashMap<String, String> notification : values )
                    {
                        // Each row goes through mapToTemplate, which also moves old "en" texts to
                        // "default".
                        UserDefinedNotificationGenerator notificationTemplate = NotificationConfigProperty.mapToTemplate( notification );
                        // New rows get a GUID on their first save, while existing ids are kept, so
                        // a template keeps its identity across later saves.
                        if( notificationTemplate.getId() == null )
                        {
                            notificationTemplate.setId( GUID.generateNew() );
                        }
                        templates.add( notificationTemplate );
                    }
                }
                // Writes generator JSON, the format that NotificationConfigProperty.getValue
                // parses when no changed value is pending.
                context.save( NotificationServerPlugin.USERDEFINED_NOTIFICATION_GENERATORS, json.toJson( templates ) );
                return ConfigStructure.SaveState.SAVE;
            default:
                break;
        }
        return ConfigStructure.SaveState.NONE;
    }
}
