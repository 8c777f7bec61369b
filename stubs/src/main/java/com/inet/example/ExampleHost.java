// Example host: stands in for the i-net server; loads the plug-in as the server does and serves its jobs on 127.0.0.1.
package com.inet.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.authentication.LoginListener;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.file.CombinedFileDescription;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.SearchResultEntry;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Does the host's part for the notification plug-in: starts the stand-in with the plug-ins it needs, seeds users and
 * groups, loads the plug-in like the server and offers over HTTP what the server and its other parts do with it.
 * Arguments: {@code port=8080 smtp=127.0.0.1:2525 url=http://127.0.0.1:8080 from=notifications@localhost}.
 */
public class ExampleHost extends HttpServlet
{
    /** the plug-in the server loads */
    public static final String PLUGIN = "com.inet.notificationui.NotificationServerPlugin";

    /** the application title of this host */
    public static final String TITLE  = "Example Host";

    private static final Json  JSON   = new Json();

    /**
     * Starts the host on 127.0.0.1.
     * @param args the settings as name=value
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception
    {
        Map<String, String> options = new LinkedHashMap<>( Map.of( "port", "8080", "smtp", "", "from", "notifications@localhost" ) );
        for( String arg : args )
        {
            String[] pair = arg.split( "=", 2 );
            options.put( pair[0], pair.length > 1 ? pair[1] : "" );
        }
        String url = options.getOrDefault( "url", "http://127.0.0.1:" + options.get( "port" ) );
        Properties startProperties = new Properties();
        startProperties.setProperty( "UrlString", url );
        start( startProperties, ExampleHost.class.getResourceAsStream( "users.json" ) );
        String[] smtp = options.get( "smtp" ).split( ":" );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPHOST, smtp[0] );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_SMTPPORT, smtp.length > 1 ? smtp[1] : "25" );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.MAIL_FROM, options.get( "from" ) );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SERVER_URL, url );

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( Integer.parseInt( options.get( "port" ) ) );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addServlet( new ServletHolder( new ExampleHost() ), "/*" );
        server.setHandler( context );
        server.setStopAtShutdown( true );
        server.start();
        System.out.println( TITLE + " serves the notification plug-in on " + url );
        server.join();
    }

    /**
     * Starts the stand-in with an empty state, seeds the users and groups and loads the plug-in as the server does.
     * @param startProperties the start properties of the server
     * @param seed the users and groups as JSON
     * @return the plug-in manager
     * @throws Exception if the plug-in can not be loaded
     */
    public static ServerPluginManager start( Properties startProperties, InputStream seed ) throws Exception
    {
        ConfigurationManager.getInstance().clear();
        UserManager.getInstance().clear();
        UserGroupManager.getInstance().clear();
        NotificationManager.getInstance().clear();
        ServerPluginManager spm = ServerPluginManager.start( startProperties, "remotegui", "usersandgroupsmanager", "taskplanner", "theme", "help" );
        spm.register( ApplicationDescription.class, new ApplicationDescription( TITLE ) );
        spm.register( GroupTypeDef.class, new GroupTypeDef( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ALLUSERS ).getType() ) );
        seed( seed );

        ServerPlugin plugin = (ServerPlugin)Class.forName( PLUGIN ).getDeclaredConstructor().newInstance();
        for( String dependency : plugin.getClass().getAnnotation( PluginInfo.class ).dependencies() )
        {
            if( !spm.isPluginLoaded( dependency ) )
            {
                throw new IllegalStateException( "Missing plug-in " + dependency );
            }
        }
        plugin.registerHelp( new HelpProviderContainer() );
        plugin.registerExtension( spm );
        plugin.init( spm );
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) )
        {
            listener.vetoFinished( null );
        }
        return spm;
    }

    /**
     * Creates the users and groups of the seed file.
     * @param seed the JSON with "users" (id, name, email, permissions, type, active) and "groups" (id, name, parent,
     *            members, active)
     */
    private static void seed( InputStream seed )
    {
        JsonObject data = JsonParser.parseReader( new InputStreamReader( seed, StandardCharsets.UTF_8 ) ).getAsJsonObject();
        UserManager um = UserManager.getInstance();
        for( JsonElement element : data.getAsJsonArray( "users" ) )
        {
            JsonObject user = element.getAsJsonObject();
            UserAccount account = um.createUserAccount( GUID.valueOf( user.get( "id" ).getAsString() ), user.get( "name" ).getAsString(),
                                                        UserAccountType.valueOf( text( user, "type", "Standard" ) ),
                                                        Boolean.parseBoolean( text( user, "active", "true" ) ) );
            MutableUserData userData = new MutableUserData();
            userData.put( UsersAndGroups.FIELD_EMAIL, text( user, "email", "" ) );
            um.updateUserData( account.getID(), userData );
            for( JsonElement permission : list( user, "permissions" ) )
            {
                account.addPermission( Permission.valueOfExistingOrCreate( permission.getAsString() ) );
            }
        }
        for( JsonElement element : data.getAsJsonArray( "groups" ) )
        {
            JsonObject group = element.getAsJsonObject();
            UserGroupInfo info = UserGroupManager.getInstance().createGroup( GUID.valueOf( group.get( "id" ).getAsString() ),
                                                                             group.get( "name" ).getAsString(),
                                                                             GUID.valueOf( text( group, "parent", null ) ) );
            info.setActive( Boolean.parseBoolean( text( group, "active", "true" ) ) );
            for( JsonElement member : list( group, "members" ) )
            {
                info.addMember( GUID.valueOf( member.getAsString() ) );
            }
        }
    }

    private static String text( JsonObject object, String name, String defaultValue )
    {
        return object.has( name ) ? object.get( name ).getAsString() : defaultValue;
    }

    private static JsonArray list( JsonObject object, String name )
    {
        return object.has( name ) ? object.getAsJsonArray( name ) : new JsonArray();
    }

    /**
     * The text a configuration or task field holds: strings as they are, other JSON as its text; the rows of a list
     * hold their cells as texts too.
     */
    private static String fieldText( JsonElement value )
    {
        if( value == null || value.isJsonNull() )
        {
            return null;
        }
        if( value.isJsonPrimitive() )
        {
            return value.getAsString();
        }
        if( value.isJsonArray() )
        {
            JsonArray rows = new JsonArray();
            for( JsonElement row : value.getAsJsonArray() )
            {
                if( row.isJsonObject() )
                {
                    JsonObject cells = new JsonObject();
                    row.getAsJsonObject().entrySet().forEach( cell -> cells.addProperty( cell.getKey(), fieldText( cell.getValue() ) ) );
                    row = cells;
                }
                rows.add( row );
            }
            return rows.toString();
        }
        return value.toString();
    }

    private static Map<String, String> fieldTexts( JsonObject object )
    {
        Map<String, String> texts = new LinkedHashMap<>();
        if( object != null )
        {
            object.entrySet().forEach( entry -> texts.put( entry.getKey(), fieldText( entry.getValue() ) ) );
        }
        return texts;
    }

    /**
     * Every HTTP method (GET, POST, PUT and others) goes through this one handler to route().
     * Jakarta's HttpServlet.service would instead dispatch by method to doGet, doPost and the
     * like, and answer 405 for a method without its own handler.
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
        HttpSession session = req.getSession( false );
        UserManager.getInstance().setCurrentUserAccountID( session == null ? null : (GUID)session.getAttribute( "userId" ) );
        SessionStore.setHttpSession( session );
        ClientLocale.setThreadLocale( req.getLocale() == null ? Locale.ENGLISH : req.getLocale() );
        try
        {
            String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            JsonObject data = body.isBlank() ? new JsonObject() : JsonParser.parseString( body ).getAsJsonObject();
            String[] path = req.getRequestURI().substring( 1 ).split( "/", 2 );
            Object answer = route( path[0], path.length > 1 ? path[1] : "", body, data, req, res );
            if( answer instanceof String && !res.isCommitted() )
            {
                res.getWriter().write( (String)answer );
            }
            else if( !res.isCommitted() )
            {
                res.setContentType( "application/json; charset=utf-8" );
                res.getWriter().write( JSON.toJson( answer ) );
            }
        }
        catch( ClientMessageException | IllegalArgumentException | IllegalStateException e )
        {
            res.setStatus( 400 );
            res.setContentType( "text/plain; charset=utf-8" );
            res.getWriter().write( String.valueOf( e.getMessage() ) );
        }
        finally
        {
            UserManager.getInstance().setCurrentUserAccountID( null );
            SessionStore.setHttpSession( null );
        }
    }

    /**
     * @return the answer: a String is sent as it is, anything else as JSON
     */
    private Object route( String area, String name, String body, JsonObject data, HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        UserManager um = UserManager.getInstance();
        switch( area )
        {
            case "login":
                UserAccount account = um.getUserAccountByName( text( data, "user", "" ) );
                if( account == null || !account.isActive() )
                {
                    throw new ClientMessageException( "Unknown or inactive user" );
                }
                req.getSession( true ).setAttribute( "userId", account.getID() );
                return Map.of( "id", account.getID(), "name", account.getDisplayName() );
            case "logout":
                UserAccount user = um.getCurrentUserAccount();
                if( user != null )
                {
                    for( LoginListener listener : spm.get( LoginListener.class ) )
                    {
                        listener.userLoggedOut( user );
                    }
                    req.getSession().invalidate();
                }
                return Map.of( "loggedOut", user != null );
            case "service":
                Object result = callServiceMethod( name, body, req, res );
                return result == null ? "null" : result;
            case "files":
                return combinedFile( spm, name, res );
            case "notify":
                return notify( data );
            case "config":
                return configuration( spm, name, data );
            case "taskplanner":
                return taskPlanner( spm, name, data );
            case "search":
                return search( spm, req.getParameter( "term" ) );
            default:
                res.sendError( 404 );
                return null;
        }
    }

    /**
     * Calls a registered service method as the remote GUI does: the JSON body becomes its request data.
     * @param name the method name
     * @param body the request data as JSON, may be empty
     * @param req the request
     * @param res the response
     * @return the result of the method
     * @throws IOException if the method fails
     */
    public static Object callServiceMethod( String name, String body, HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
        for( ServiceMethod<?, ?> method : ServerPluginManager.getInstance().get( ServiceMethod.class ) )
        {
            if( method.getMethodName().equals( name ) )
            {
                return invoke( method, body, req, res );
            }
        }
        throw new IllegalArgumentException( "Unknown service method " + name );
    }

    @SuppressWarnings( "unchecked" )
    private static <IN> Object invoke( ServiceMethod<IN, ?> method, String body, HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
        java.lang.reflect.Type type = ( (ParameterizedType)method.getClass().getGenericSuperclass() ).getActualTypeArguments()[0];
        IN data = type == Void.class ? null : JSON.fromJson( body.isBlank() ? "{}" : body, type );
        return method.invoke( req, res, data );
    }

    /**
     * Serves the combined file of that name: the parts of all descriptions by priority, or a theme resource of that name.
     */
    private static Object combinedFile( ServerPluginManager spm, String name, HttpServletResponse res ) throws IOException
    {
        StringBuilder content = new StringBuilder();
        spm.get( CombinedFileDescription.class ).stream().filter( file -> file.getName().equals( name ) )
           .sorted( ( a, b ) -> Integer.compare( b.getPriority(), a.getPriority() ) ).forEach( file -> {
               res.setContentType( file.getFile().getMimeType() );
               content.append( file.getFile().getContent() );
           } );
        for( ThemeResource theme : spm.get( ThemeResource.class ) )
        {
            if( theme.getUrl().getPath().endsWith( "/" + name ) ) // the theme plug-in serves the style sheets of the plug-ins
            {
                res.setContentType( "text/css; charset=utf-8" );
                try( InputStream in = theme.getUrl().openStream() )
                {
                    content.append( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
                }
            }
        }
        if( content.length() == 0 )
        {
            res.sendError( 404 );
        }
        return content.toString();
    }

    /**
     * Sends a notification to a user as other plug-ins do.
     */
    private static Object notify( JsonObject data )
    {
        UserAccount account = UserManager.getInstance().getUserAccountByName( text( data, "user", "" ) );
        if( account == null )
        {
            throw new IllegalArgumentException( "Unknown user" );
        }
        Notification notification = new Notification( text( data, "title", "" ), text( data, "message", "" ) );
        notification.setGroupingKey( text( data, "groupingKey", null ) );
        notification.setTargetUrl( text( data, "targetUrl", null ) );
        notification.setCritical( Boolean.parseBoolean( text( data, "critical", "false" ) ) );
        notification.setPermanent( Boolean.parseBoolean( text( data, "permanent", "false" ) ) );
        NotificationManager.getInstance().sendNotification( account.getID(), notification );
        return Map.of( "id", notification.getId() );
    }

    /**
     * What the configuration GUI does: "structure" (?advanced), "validate" {group, values}, "save" {values}.
     */
    private static Object configuration( ServerPluginManager spm, String verb, JsonObject data )
    {
        Properties values = new Properties();
        values.putAll( fieldTexts( data.getAsJsonObject( "values" ) ) );
        ConfigStructureSettings settings = new ConfigStructureSettings( values );
        List<ConfigStructureProvider> providers = spm.get( ConfigStructureProvider.class );
        switch( verb )
        {
            case "structure":
                boolean advanced = Boolean.parseBoolean( text( data, "advanced", "false" ) );
                List<Object> structure = new ArrayList<>();
                for( ConfigStructureProvider provider : providers )
                {
                    Set<ConfigGroup> groups = new LinkedHashSet<>();
                    provider.addGroupsTo( groups, advanced, settings );
                    for( ConfigGroup group : groups )
                    {
                        Set<ConfigCategory> categories = new LinkedHashSet<>();
                        provider.addCategoriesTo( categories, group.getKey(), advanced, settings );
                        for( ConfigCategory category : categories )
                        {
                            Set<ConfigPropertyGroup> propertyGroups = new LinkedHashSet<>();
                            provider.addPropertyGroupsTo( propertyGroups, category.getKey(), advanced, settings );
                            Map<String, Object> properties = new LinkedHashMap<>();
                            for( ConfigPropertyGroup propertyGroup : propertyGroups )
                            {
                                Set<ConfigProperty> groupProperties = new LinkedHashSet<>();
                                provider.addPropertiesTo( groupProperties, propertyGroup.getKey(), advanced, settings );
                                properties.put( propertyGroup.getKey(), groupProperties );
                            }
                            structure.add( Map.of( "group", group, "category", category, "icon", String.valueOf( provider.getCategoryIcon( category.getKey() ) ),
                                                   "properties", properties ) );
                        }
                    }
                }
                return structure;
            case "validate":
                ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
                for( ConfigStructureProvider provider : providers )
                {
                    provider.validate( text( data, "group", null ), messages, new ArrayList<>(), settings );
                }
                return messages;
            case "save":
                Map<String, Object> states = new LinkedHashMap<>();
                for( String key : values.stringPropertyNames() )
                {
                    ConfigStructure.SaveState state = ConfigStructure.SaveState.NONE;
                    for( Iterator<ConfigStructureProvider> it = providers.iterator(); it.hasNext() && state == ConfigStructure.SaveState.NONE; )
                    {
                        state = it.next().save( key, values.getProperty( key ), settings );
                    }
                    if( state == ConfigStructure.SaveState.NONE )
                    {
                        // not saved by a provider: the GUI stores the value under its key
                        settings.save( ConfigKey.valueOf( key ) != null ? ConfigKey.valueOf( key ) : new ConfigKey( key, "", String.class ), values.getProperty( key ) );
                        state = ConfigStructure.SaveState.SAVE;
                    }
                    states.put( key, state );
                }
                return states;
            default:
                throw new IllegalArgumentException( "Unknown configuration call " + verb );
        }
    }

    /**
     * What the task planner does with an action: "name/info", "name/validate", "name/summary" and "name/run" with
     * {properties, results: [{texts, meta}]}; the action runs as the logged-in user.
     */
    @SuppressWarnings( "rawtypes" )
    private static Object taskPlanner( ServerPluginManager spm, String path, JsonObject data )
    {
        String[] parts = path.split( "/", 2 );
        ResultActionFactory<?> factory = null;
        for( ResultActionFactory candidate : spm.get( ResultActionFactory.class ) )
        {
            factory = candidate.getExtensionName().equals( parts[0] ) ? candidate : factory;
        }
        if( factory == null || parts.length < 2 )
        {
            throw new IllegalArgumentException( "Unknown action " + path );
        }
        ResultActionDefinition definition = new ResultActionDefinition( parts[0], fieldTexts( data.getAsJsonObject( "properties" ) ) );
        try
        {
            switch( parts[1] )
            {
                case "info":
                    return factory.getInformation( null );
                case "summary":
                    return factory.getSummary( definition );
                case "validate":
                    factory.create( definition, null );
                    return Map.of( "errors", List.of() );
                case "run":
                    ResultAction action = factory.create( definition, null );
                    List<JobResultContainer> containers = new ArrayList<>();
                    for( JsonElement element : list( data, "results" ) )
                    {
                        JsonObject result = element.getAsJsonObject();
                        List<Result> texts = new ArrayList<>();
                        list( result, "texts" ).forEach( text -> texts.add( new TextResult( text.getAsString() ) ) );
                        Map<String, Object> meta = result.has( "meta" ) ? new LinkedHashMap<>( fieldTexts( result.getAsJsonObject( "meta" ) ) ) : null;
                        containers.add( new JobResultContainer( meta, texts ) );
                    }
                    action.execute( containers );
                    return Map.of( "progress", action.getProgress() );
                default:
                    throw new IllegalArgumentException( "Unknown action call " + parts[1] );
            }
        }
        catch( ValidationException e )
        {
            return Map.of( "errors", e.getErrors() );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e.toString(), e );
        }
    }

    /**
     * The user search of the users and groups manager: names containing the term, filtered by the registered filters.
     */
    private static Object search( ServerPluginManager spm, String term )
    {
        String lower = term == null ? "" : term.toLowerCase();
        List<SearchResultEntry<GUID>> users = new ArrayList<>();
        for( Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs(); it.hasNext(); )
        {
            UserAccount account = UserManager.getInstance().getUserAccount( it.next() );
            if( account.getDisplayName().toLowerCase().contains( lower ) )
            {
                users.add( new SearchResultEntry<>( account.getID(), account.getDisplayName() ) );
            }
        }
        List<SearchResultEntry<GUID>> groups = new ArrayList<>();
        for( UserGroupInfo group : UserGroupManager.getInstance().getAllGroups() )
        {
            if( group.getDisplayName().toLowerCase().contains( lower ) )
            {
                groups.add( new SearchResultEntry<>( group.getID(), group.getDisplayName() ) );
            }
        }
        for( UserOrGroupFilter filter : spm.get( UserOrGroupFilter.class ) )
        {
            filter.filterEntries( users.iterator(), Type.user );
            filter.filterEntries( groups.iterator(), Type.group );
        }
        return Map.of( "user", users, "group", groups );
    }
}
