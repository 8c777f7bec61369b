/*
 * Wires notification support into the server plugin framework. registerHelp adds three help
 * providers, two of them with visibility rules. registerExtension registers a notification group,
 * a web and an email dispatcher, a config structure provider, a user filter, service handlers and
 * bundled client scripts, styles and HTML; theme and taskplanner extras are added only when those
 * optional plugins are loaded. A single WebNotificationDispatcher is stored in a field and shared
 * by most handlers, so registerExtension must run before init, which initializes that same
 * instance. A plugin manager listener creates the user defined generator manager after a veto
 * callback reports no veto.
 */
package com.inet.notificationui;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationGroup;
import com.inet.notificationui.server.UserDefinedNotificationGeneratorManager;
import com.inet.notificationui.server.UserDefinedNotificationGroup;
import com.inet.notificationui.server.dispatcher.WebNotificationDispatcher;
import com.inet.notificationui.server.dispatcher.EmailNotificationDispatcher;
import com.inet.notificationui.server.handler.DeleteAllNotificationsHandler;
import com.inet.notificationui.server.handler.DeleteNotificationHandler;
import com.inet.notificationui.server.handler.GetNotificationsHandler;
import com.inet.notificationui.server.handler.GetSettingsMethod;
import com.inet.notificationui.server.handler.MarkAsReadHandler;
import com.inet.notificationui.server.handler.GetUnreadNotificationCountHandler;
import com.inet.notificationui.server.handler.SaveSettingsHandler;
import com.inet.notificationui.server.taskplanner.NotificationResultActionFactory;
import com.inet.notificationui.server.taskplanner.ConvertTargetsMethod;
import com.inet.notificationui.server.taskplanner.TaskPlannerActionGroup;
import com.inet.notificationui.structure.NotificationStructureProvider;
import com.inet.notificationui.structure.ActiveUserFilter;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

/**
 * Plugin to provide notifications and notification access to the user.
 */
@PluginInfo( dependencies = "remotegui", optionalDependencies = { "theme;help;taskplanner" }, id = "notification", version = "20.10", group = "system", description = "Enables the user interface to display notifications for logged in users.", description_de = "Ermöglicht eingeloggten Benutzern die Anzeige von Benachrichtigungen in der Oberfläche.", packages = {
        "com.inet.notificationui" }, icon = "com/inet/notificationui/structure/notification_48.png" )
@InternalApi
public class NotificationServerPlugin implements ServerPlugin
{
    /**
     * Key in the {@link ConfigurationManager} for user defined notification generators
     */
    public static final ConfigKey USERDEFINED_NOTIFICATION_GENERATORS = new ConfigKey(
                                                                                       "UserdefinedNotificationGenerators",
                                                                                       "",
                                                                                       String.class );

    /**
     * I18nMessages for the server
     */
    public static final I18nMessages MSG                              = new I18nMessages(
                                                                                         "com.inet.notificationui.i18n.LanguageResources",
                                                                                         NotificationServerPlugin.class );

    /**
     * I18nMessages for the client
     */
    public static final I18nMessages MSG_CLIENT                       = new I18nMessages(
                                                                                         "com.inet.notificationui.client.i18n.LanguageResources",
                                                                                         NotificationServerPlugin.class );

    // Assigned only in registerExtension and handed to the dispatcher registrations and to most
    // service handlers, so all of them share this one instance; init dereferences it, so calling
    // init before registerExtension would throw a NullPointerException.
    private WebNotificationDispatcher webNotificationDispatcher;

    /**
     * Instantiates a new {@link NotificationServerPlugin}
     */
    public NotificationServerPlugin()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer provider )
    {
        // Config help requires the "configuration" permission, and the override further hides it
        // unless help center mode is on or the users and groups manager plugin is present and
        // accessible.
        ConfigHelpProvider providerConfig = new ConfigHelpProvider( "configuration", 9941, Permission.valueOfExistingOrCreate( "configuration" ) )
        {
            @Override
            public boolean isVisible( HelpPage helpPage )
            {
                // The base check (permission and page rules) is applied first; the extra
                // conditions below can only narrow visibility, never widen it.
                if( !super.isVisible( helpPage ) )
                {
                    return false;
                }
                // Help center mode alone is enough; otherwise both the plugin presence and the
                // manager permission check must pass, e.g. the plugin is loaded but the caller
                // lacks the permission, which yields false.
                return ConfigurationManager.isHelpCenterMode() || ( ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" )
                                                                    && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );
            }
        };
        // Only this provider is added with the "configuration" entry; the two providers below are
        // added with empty arrays.
        provider.add( providerConfig, new String[]
        { "configuration" } );
        // Created with a null permission array and an anonymous subclass that overrides nothing,
        // so its visibility is just the base implementation's.
        HelpProviderImpl providerNotification = new HelpProviderImpl( "notification", 5001, null )
        {

        };
        provider.add( providerNotification, new String[0] );
        // The local variable is reused; the notification provider was already added above, so
        // reassigning it here does not affect that registration.
        providerNotification = new HelpProviderImpl( "taskplanner", 5002, new Permission[]
        { Permission.valueOfExistingOrCreate( "taskplanner" ) } )
        {
            @Override
            public boolean isVisible( HelpPage helpPage )
            {
                if( !super.isVisible( helpPage ) )
                {
                    return false;
                }
                // taskplanner is only an optional dependency, so this help section is hidden
                // whenever that plugin is absent even if the permission check passes.
                if( !ServerPluginManager.getInstance().isPluginLoaded( "taskplanner" ) )
                {
                    return false;
                }
                return true;
            }
        };
        provider.add( providerNotification, new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Add default notification groups
        spm.register( NotificationGroup.class, new UserDefinedNotificationGroup() );

        // Add the notification dispatchers
        spm.register( WebNotificationDispatcher.class, webNotificationDispatcher = new WebNotificationDispatcher() );
        // The same dispatcher object is registered under its concrete class and under the general
        // dispatcher interface, so both lookups reach one instance with one shared state.
        spm.register( NotificationDispatcher.class, webNotificationDispatcher );
        spm.register( NotificationDispatcher.class, new EmailNotificationDispatcher() );

        spm.register( ConfigStructureProvider.class, new NotificationStructureProvider() );
        spm.register( UserOrGroupFilter.class, new ActiveUserFilter() );

        // Add the service method handlers
        spm.register( ServiceMethod.class, new GetNotificationsHandler( webNotificationDispatcher ) );
        // Unlike the other handlers registered here, the settings getter is built without the
        // dispatcher.
        spm.register( ServiceMethod.class, new GetSettingsMethod() );
        spm.register( ServiceMethod.class, new SaveSettingsHandler( webNotificationDispatcher ) );
        spm.register( ServiceMethod.class, new GetUnreadNotificationCountHandler( webNotificationDispatcher ) );
        spm.register( ServiceMethod.class, new DeleteNotificationHandler( webNotificationDispatcher ) );
        spm.register( ServiceMethod.class, new DeleteAllNotificationsHandler( webNotificationDispatcher ) );
        spm.register( ServiceMethod.class, new MarkAsReadHandler( webNotificationDispatcher ) );

        // Register js code, css and html resources
        final CombinedFile notificationJS = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // The main client script is bundled together with the server messages (MSG) and
        // contributed to remotegui under the name remotegui.lib.js.
        notificationJS.add( getClass().getResource( "/com/inet/notificationui/client/js/notification.js" ) );
        notificationJS.addMessages( MSG );
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 1000, "remotegui.lib.js", notificationJS ) );

        final CombinedFile theme_css = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        // Here the description is registered before the stylesheet is added to the combined file;
        // the JS bundles do it the other way round.
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 200, "defaulttheme.css", theme_css ) );
        theme_css.add( getClass().getResource( "/com/inet/notificationui/client/css/defaulttheme.css" ) );

        final CombinedFile extJS = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // The config script is bundled with the target renderer and the client messages
        // (MSG_CLIENT); the same renderer file is also added to the taskplanner bundle below, so
        // each bundle carries its own copy.
        extJS.add( getClass().getResource( "/com/inet/notificationui/client/js/notification_config.js" ) );
        extJS.add( getClass().getResource( "/com/inet/notificationui/client/js/targetrenderer.js" ) );
        extJS.addMessages( MSG_CLIENT );
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 1000, "configAppExtras.js", extJS ) );

        // Theme stylesheets are registered only with the theme plugin present. These use
        // ClassLoader.getResource, which takes paths without a leading slash, whereas the
        // Class.getResource calls elsewhere use a leading slash to mean an absolute path; both
        // resolve from the classpath root.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( 200, "remotegui", getClass().getClassLoader().getResource( "com/inet/notificationui/client/css/notification-sprites.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( 200, "remotegui", getClass().getClassLoader().getResource( "com/inet/notificationui/client/css/notification.less" ) ) );
        }

        // All taskplanner integration is kept inside this check so that no taskplanner types are
        // registered when that optional plugin is missing.
        if( spm.isPluginLoaded( "taskplanner" ) )
        { // TaskPlanner extensions
            spm.register( ServiceMethod.class, new ConvertTargetsMethod() );
            spm.register( ResultActionFactory.class, new NotificationResultActionFactory() );
            spm.register( NotificationGroup.class, new TaskPlannerActionGroup() );

            CombinedFile taskplannerJS = new CombinedFile( "application/x-javascript; charset=utf-8" );
            taskplannerJS.add( getClass().getResource( "/com/inet/notificationui/client/js/notification_taskplanner.js" ) );
            taskplannerJS.add( getClass().getResource( "/com/inet/notificationui/client/js/targetrenderer.js" ) );
            taskplannerJS.addMessages( MSG_CLIENT );
            // This bundle is contributed as taskplanner.extras.js with its own copy of the
            // renderer and the client messages.
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "taskplanner.extras.js", taskplannerJS ) );
        }

        // As with the stylesheet, the settings page is registered first and filled with its HTML
        // afterwards.
        CombinedFile html = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 0, "notificationsettings.html", html ) );
        html.add( getClass().getResource( "/com/inet/notificationui/client/notificationsettings.html" ) );

        // The manager instance is not stored; anything it does must come from its constructor. It
        // is only created when vetoFinished is called with a null veto, so no generator manager is
        // built for a non-null veto.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( VetoType veto )
            {
                if( veto == null )
                {
                    new UserDefinedNotificationGeneratorManager(); // Initialize!
                }
            }
        } );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // Relies on registerExtension having already created and registered the dispatcher; this
        // is the same instance the handlers were constructed with.
        webNotificationDispatcher.init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }
}
