/*
 * Checks which push endpoints WebPushManager stores for a user and how a log-out removes the
 * subscription made in that session. subscribe adds a subscription for alice through the manager,
 * endpoints reads her stored endpoints back sorted from her notification settings, and save writes
 * the table of trusted services the way the configuration GUI would. The second test fakes two
 * HTTP sessions with map-backed proxies and sends the log-out to every registered LoginListener
 * while the phone session is current.
 */
package com.inet.notificationui.server.webpush;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.authentication.LoginListener;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.notification.WebPushSubscription;
import com.inet.notificationui.PluginHost;
import com.inet.notificationui.server.UserNotificationSettings;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The trusted Web Push services of the configuration and the subscription of a session, removed at logout.
 */
public class WebPushTest
{
    private static final GUID ALICE = GUID.valueOf( "alice" );

    @AfterEach
    public void noSession()
    {
        // Clears the current session so that a session set in one test does not stay set for the
        // next.
        SessionStore.setHttpSession( null );
    }

    @Test
    public void onlySubscriptionsOfTrustedServicesAreStored() throws Exception
    {
        PluginHost.start( new Properties() );
        save( "[[\"push.example.com\"]]" );
        // Of these eight endpoints four are kept: the configured host, its subdomain, and the two
        // service hosts trusted without configuration. Rejected are a host that only ends with the
        // configured name, one that only starts with it, the bare parent domain of one service,
        // and a value that is no URL.
        List.of( "https://push.example.com/1", "https://a.push.example.com/2", "https://fcm.googleapis.com/3", "https://x.notify.windows.com/4",
                 "https://evilpush.example.com/5", "https://push.example.com.evil.org/6", "https://notify.windows.com/7", "no url" ).forEach( url -> subscribe( url, "key" ) );
        List<String> trusted = List.of( "https://a.push.example.com/2", "https://fcm.googleapis.com/3", "https://push.example.com/1", "https://x.notify.windows.com/4" );
        assertEquals( trusted, endpoints() );

        // Emptying the table stops new subscriptions for the configured host but leaves the ones
        // already stored.
        save( "[]" );
        subscribe( "https://push.example.com/8", "key" );
        subscribe( "https://fcm.googleapis.com/3", "newkey" ); // the same endpoint with new keys replaces the old
        assertEquals( trusted, endpoints() );
        assertEquals( "newkey", UserNotificationSettings.getSettings( UserManager.getInstance().getUserAccount( ALICE ) ).getSubscriptions().get( 0 ).getP256dh() );
    }

    @Test
    public void logoutRemovesTheSubscriptionOfItsSession() throws Exception
    {
        PluginHost.start( new Properties() );
        // Each proxy has its own attribute map, so the two sessions keep separate subscriptions.
        HttpSession phone = session();
        HttpSession laptop = session();
        SessionStore.setHttpSession( phone );
        subscribe( "https://fcm.googleapis.com/phone", "key" );
        SessionStore.setHttpSession( laptop );
        subscribe( "https://fcm.googleapis.com/laptop", "key" );

        SessionStore.setHttpSession( phone );
        // Every registered listener gets the log-out, as on a real log-out, while the phone
        // session is current.
        for( LoginListener listener : ServerPluginManager.getInstance().get( LoginListener.class ) )
        {
            listener.userLoggedOut( UserManager.getInstance().getUserAccount( ALICE ) );
        }
        // Only the endpoint subscribed in the phone session goes; the laptop's endpoint stays
        // although both belong to alice.
        assertEquals( List.of( "https://fcm.googleapis.com/laptop" ), endpoints() );
    }

    /** Saves the table of trusted services as the configuration GUI does: through the provider, else under its key. */
    private static void save( String value )
    {
        Properties values = new Properties();
        values.setProperty( WebPushManager.SERVICES_KEY.getKey(), value );
        ConfigStructureSettings settings = new ConfigStructureSettings( values );
        // SaveState.NONE means the provider did not handle the key, so the value is written
        // through the settings directly.
        if( ServerPluginManager.getInstance().getSingleInstance( ConfigStructureProvider.class ).save( WebPushManager.SERVICES_KEY.getKey(), value, settings ) == SaveState.NONE )
        {
            settings.save( WebPushManager.SERVICES_KEY, value );
        }
    }

    private static void subscribe( String endpoint, String p256dh )
    {
        WebPushManager.getInstance().addSubscription( ALICE, new WebPushSubscription( endpoint, p256dh, "auth" ) );
    }

    private static List<String> endpoints()
    {
        return UserNotificationSettings.getSettings( UserManager.getInstance().getUserAccount( ALICE ) ).getSubscriptions().stream()
                                       .map( WebPushSubscription::getEndpoint ).sorted().collect( Collectors.toList() );
    }

    /** @return a session whose attributes are kept in a map */
    private static HttpSession session()
    {
        Map<Object, Object> attributes = new HashMap<>();
        // setAttribute stores into the map, and every other call is answered like getAttribute,
        // using its first argument as the key.
        return (HttpSession)Proxy.newProxyInstance( HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                                                    ( proxy, method, args ) -> method.getName().equals( "setAttribute" ) ? attributes.put( args[0], args[1] )
                                                                    : attributes.get( args[0] ) );
    }
}
