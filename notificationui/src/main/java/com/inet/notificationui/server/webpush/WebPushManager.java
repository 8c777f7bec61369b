package com.inet.notificationui.server.webpush;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.Notification;
import com.inet.notification.NotificationSettings;
import com.inet.notification.WebPushSubscription;
import com.inet.notificationui.server.UserNotificationSettings;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.net.ssl.HttpsURLConnection;

/**
 * Handles Web Push.
 */
public class WebPushManager {

    /**
     * The servers that are allowed to receive Web Push messages.
     */
    public static final ConfigKey SERVICES_KEY = new ConfigKey("webpush.services", "[]", List.class);

    /**
     * The set of host entries allowed as push endpoints. The built-in services are always
     * included, so the default "[]" yields only those.
     */
    private static final ConfigValue<Set<String>> TRUSTED_SERVICES = new ConfigValue<Set<String>>(SERVICES_KEY) {
        protected Set<String> parseServices(String v) {
            HashSet<String> services = new HashSet<String>();
            // built-in known push services
            services.addAll(
                    Arrays.asList("android.googleapis.com;fcm.googleapis.com;updates.push.services.mozilla.com;updates-autopush.stage.mozaws.net;updates-autopush.dev.mozaws.net;.notify.windows.com;.push.apple.com".split(
                        ";")));
            // The configured value is a JSON list of string arrays. Only the first element of each
            // array is read.
            List<String[]> configured = new Json()
                    .fromJson(v, new JsonParameterizedType(List.class, new Type[] { String[].class }));
            for (String[] entry : configured) {
                // only the host of each configured entry is used
                services.add(entry[0]);
            }
            return services;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Object convert(String value) throws IllegalArgumentException {
            return parseServices(value);
        }
    };

    /**
     * Holds the VAPID key pair as JSON. It has no default and is created on first use by
     * getKeyPair.
     */
    private static final ConfigKey KEYPAIR_KEY = new ConfigKey("webpush.keypair", null, WebPushKeyPair.class);

    private static final ConfigValue<WebPushKeyPair> keyPair = new ConfigValue<>(KEYPAIR_KEY);

    private static final WebPushManager INSTANCE = new WebPushManager();

    /**
     * @return an singleton instance.
     */
    public static WebPushManager getInstance() {
        return INSTANCE;
    }

    /**
     * The key pair needed for signing the push messages.
     * <p>
     * Normally the key pair is automatically genareted and stored in the server configuration manager.
     * </p>
     *
     * @return current generated key pair
     */
    @Nonnull
    private WebPushKeyPair getKeyPair() {
        WebPushKeyPair result = keyPair.get();
        if (result == null) {
            result = WebPushKeyPair.generate();
            // Stores the new pair as JSON, then reads it back through the config value, so the
            // returned object is the one the configuration now holds.
            ConfigurationManager.getInstance().getCurrent().put(KEYPAIR_KEY, new Json().toJson(result));
            result = keyPair.get();
        }
        return result;
    }

    /**
     *
     * @return the public application server key for the webpush.
     */
    public @Nonnull String getApplicationServerKey() {
        return getKeyPair().getApplicationServerKey();
    }

    /**
     * Add a push subscription for the user
     *
     * @param userID the user
     * @param subscription the subscription
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "Only trusted services acepted")
    public void addSubscription(GUID userID, WebPushSubscription subscription) {
        if (subscription != null && subscription.isValid()) {
            // Subscriptions to unlisted hosts are dropped without storing them; isTrustedEndpoint
            // logs the host.
            if (!isTrustedEndpoint(subscription)) {
                return;
            }
            UserAccount account = UserManager.getInstance().getUserAccount(userID);
            // Guest accounts never get a subscription stored.
            if (account != null && account.getAccountType() != UserAccountType.Guest) {
                NotificationSettings settings = UserNotificationSettings.getSettings(account);
                String endpoint = subscription.getEndpoint();

                List<WebPushSubscription> subscriptions = settings.getSubscriptions();
                // An equal subscription leaves the settings untouched. Otherwise an older entry
                // with the same endpoint is replaced and the new one goes first, so each endpoint
                // appears at most once.
                if (!subscriptions.contains(subscription)) {
                    subscriptions.removeIf(s -> s.getEndpoint().equals(endpoint));
                    subscriptions.add(0, subscription);
                    UserNotificationSettings.saveSettings(account, settings);
                    LogManager.getApplicationLogger().info("Web Push subscription added for " + account.getDisplayName());
                }
                // The endpoint is put in the session even when the subscription already existed.
                HttpSession session = SessionStore.getHttpSession();
                if (session != null) {
                    session.setAttribute("webpush.endpoint", endpoint);
                }
            }
        } else {
            LogManager.getApplicationLogger().warn("Web Push subscription is invalid");
        }
    }

    /**
     * Sends a Web Push for a new notification.
     * <p>
     * The push message ("content") is the notifcation object.
     * </p>
     *
     * @param userID the user
     * @param notification the notification
     * @return {@code true} if the push service accepted the push (status 201) or a retry was scheduled,
     *         {@code false} if an error was throwd or settings info is missing
     */
    public boolean sendNotification(GUID userID, Notification notification) {
        // The default TTL is 7 * 24 * 3600 = 604800 seconds, one week. Critical notifications are
        // sent with high urgency.
        return sendPush(userID, notification, 7 * 24 * 3600, notification.isCritical() ? PushUrgency.high
                : PushUrgency.normal);
    }

    /**
     * Sends a Web Push for a new notification.
     * <p>
     * The push message ("content") is the notifcation object.
     * </p>
     *
     * @param userID the user
     * @param notification the notification
     * @param ttl the time to life for the push
     * @param urgency the urgency
     * @return {@code true} if the push service accepted the push (status 201) or a retry was scheduled,
     *         {@code false} if an error was throwd or settings info is missing
     */
    public boolean sendPush(GUID userID, Notification notification, int ttl, PushUrgency urgency) {
        UserAccount account = UserManager.getInstance().getUserAccount(userID);
        if (account == null) {
            return false;
        }
        NotificationSettings settings = UserNotificationSettings.getSettingsOrDefault(account, false);
        if (settings == null) {
            return false;
        }
        String payload = new Json().toJson(notification);
        // Web Push topics allow at most 32 characters. Seven zeros are prefixed and the result is
        // cut to 32, so an id string of 25 characters keeps all seven zeros and a longer one loses
        // its tail.
        String topic = ("0000000" + notification.getId().toString()).substring(0, 32);

        boolean updateSettings = false;
        boolean hasSuccess = false;
        // The iterator lets untrusted or dead subscriptions be removed while sending. The settings
        // are saved once, after the loop.
        for (Iterator<WebPushSubscription> it = settings.getSubscriptions().iterator(); it.hasNext();) {
            WebPushSubscription subscription = it.next();
            try {
                if (!isTrustedEndpoint(subscription)) {
                    it.remove();
                    updateSettings = true;
                    continue;
                }

                // repeat allow only one repetition then we forget the topic
                repeat: while (true) {
                    HttpsURLConnection con = openPushConnection(payload, topic, subscription, ttl, urgency);

                    switch (con.getResponseCode()) {
                        case HttpsURLConnection.HTTP_CREATED:
                            hasSuccess = true;
                            break repeat;
                        // The push service reports the subscription as unknown or expired, so it
                        // is removed for good.
                        case HttpsURLConnection.HTTP_FORBIDDEN:
                        case HttpsURLConnection.HTTP_NOT_FOUND:
                        case HttpsURLConnection.HTTP_GONE:
                            it.remove();
                            updateSettings = true;
                            break repeat;
                        case HttpsURLConnection.HTTP_NOT_ACCEPTABLE:
                            // retry later as requested by the push service
                            hasSuccess |= scheduleRetry(con, payload, topic, subscription, ttl,
                                    urgency);
                            // This leaves only the switch, so for 406 and for any status not
                            // listed the response is still read and logged below.
                            break;
                    }
                    String response = "";
                    InputStream is;
                    try {
                        is = con.getInputStream();
                    } catch (Exception e) {
                        // if an error is thrown, the only chance to get the errorstream
                        is = con.getErrorStream();
                    }
                    if (is != null) {
                        response = IOFunctions.readAsciiString(is);
                    }

                    LogManager.getApplicationLogger()
                            .warn("Web Push endpoint responded with status code: " + con.getResponseCode() + "\n\tendpoint: "
                                    + subscription.getEndpoint() + "\n\tresponse: " + response + "\n\tuserid: " + userID + "\n\theaders: "
                                    + con.getHeaderFields() + "\n\ttopic: " + topic);

                    // Retried once without a topic. The topic also stays null for the remaining
                    // subscriptions of this call.
                    if (response.contains("BadWebPushTopic") && topic != null) {
                        topic = null;
                        continue; // one additonal repetition
                    }
                    break;
                }
            } catch (Exception e) {
                LogManager.getApplicationLogger()
                        .warn("Web Push endpoint not reachable: " + e + "\n\tendpoint: " + subscription.getEndpoint()
                                + "\n\tuserid: " + userID);
                LogManager.getApplicationLogger().debug(e);
            }
        }
        if (updateSettings) {
            UserNotificationSettings.saveSettings(account, settings);
        }
        return hasSuccess;
    }

    /**
     * Retry a push message after the retry after header with on the 406 error with decremted "ttl"
     *
     * @param con the original connection
     * @param payload the payload
     * @param topic a topic or null
     * @param subscription a subscription
     * @param ttl the ttl
     * @param urgency the urgency
     * @return true if a schedule was added
     */
    private boolean scheduleRetry(HttpsURLConnection con, String payload, String topic, WebPushSubscription subscription,
            int ttl, PushUrgency urgency) {
        try {
            // Retry-After must be a number of seconds. A missing header or the date form throws,
            // and false is returned. Example: ttl 604800 with Retry-After 60 sends again after
            // 60000 ms with TTL 604740.
            int retryAfter = Integer.valueOf(con.getHeaderField("Retry-After"));
            if (retryAfter > 0 && ttl - retryAfter > 0) {
                DefaultTimerTask retryTask = new DefaultTimerTask() {

                    @Override
                    public void runImpl() throws Throwable {
                        int newTTL = ttl - retryAfter;
                        HttpsURLConnection newCon = openPushConnection(payload, topic, subscription,
                                newTTL, urgency);
                        if (newCon.getResponseCode() == HttpsURLConnection.HTTP_NOT_ACCEPTABLE) {
                            // Another 406 schedules a further retry with the reduced TTL, until
                            // ttl minus Retry-After is no longer positive.
                            scheduleRetry(newCon, payload, topic, subscription, newTTL, urgency);
                        }
                    }
                };
                DefaultTimer.getInstance().schedule(retryTask, retryAfter * 1000);
                return true;
            }
        } catch (Exception e) {
            LogManager.getApplicationLogger().warn(e);
        }
        return false;
    }

    /**
     * Open and create a push connection
     *
     * @param payload the payload
     * @param topic a topic or null
     * @param subscription the subscription
     * @param ttl the ttl
     * @param urgency the urgency
     * @return the connection after the request was sent
     * @throws IOException if the request fails
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only known Web Push services are accepted")
    HttpsURLConnection openPushConnection(String payload, String topic, WebPushSubscription subscription, int ttl,
            PushUrgency urgency) throws IOException {
        URL endpointURL = new URL(subscription.getEndpoint());
        HttpsURLConnection con = (HttpsURLConnection)endpointURL.openConnection();

        // A negative TTL is sent as 0.
        con.setRequestProperty("TTL", Integer.toString(ttl < 0 ? 0 : ttl));
        if (urgency != null) {
            con.setRequestProperty("Urgency", urgency.getHeaderValue());
        }
        if (topic != null) {
            con.setRequestProperty("Topic", topic);
        }
        // VAPID authorization
        String jwt = WebPushCrypto.createJwt(endpointURL, getKeyPair().getPrivateKey());
        String k = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(WebPushCrypto.encodePublicKey(getKeyPair().getPublicKey()));
        con.setRequestProperty("Authorization", "vapid t=" + jwt + ", k=" + k);
        con.setRequestMethod("POST");
        // Without a payload the POST is sent with no body and no encryption headers.
        if (!StringFunctions.isEmpty(payload)) {
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("Content-Encoding", "aes128gcm");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                // Encrypted with the subscription's p256dh key and auth secret, as the aes128gcm
                // content encoding requires.
                out.write(WebPushCrypto.encrypt(payload, subscription.getP256dh(), subscription.getAuth()));
            }
        }
        con.getResponseCode(); // send the request
        return con;
    }

    /**
     * Test it the endpoint is from a trusted service.
     * <p>
     * The trusted services are the built-in ones and the configured ones in {@link #TRUSTED_SERVICES}.
     * </p>
     *
     * @param subscription to test
     * @return return true if permitted for the push
     */
    private boolean isTrustedEndpoint(@Nonnull WebPushSubscription subscription) {
        String host = subscription.getEndpoint();
        try {
            // An endpoint that is not a valid URL ends in the catch. The warning then shows the
            // raw endpoint, and false is returned.
            host = new URL(host).getHost();
            for (String s : TRUSTED_SERVICES.get()) {
                if (isHostOfService(host, s)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // fall through
        }
        LogManager.getApplicationLogger().warn("Unknown Web Push service: '"
                + host
                + "'. Add the hostname to the trusted Web Push services in the configuration manager.");
        return false;
    }

    /**
     * Test if the host is the given service host or a sub domain of it.
     *
     * @param host the host of the endpoint
     * @param service the service entry, a leading dot matches sub domains only
     * @return true if the host belongs to the service
     */
    private static boolean isHostOfService(String host, String service) {
        if (host == null || service == null || service.isEmpty()) {
            return false;
        }
        // A leading dot means suffix match only, so ".push.apple.com" accepts "api.push.apple.com"
        // but not "push.apple.com" itself.
        if (service.startsWith(".")) {
            return host.endsWith(service);
        }
        // Without a dot the host must equal the entry or end in a dot plus the entry, so
        // "fcm.googleapis.com" does not accept "xfcm.googleapis.com".
        return host.equals(service) || host.endsWith("." + service);
    }
}
