/*
 * Keeps the Web Push subscriptions of user accounts in their notification settings and delivers
 * notifications to those endpoints as encrypted HTTPS POST requests. The singleton reads the
 * trusted service host suffixes and the VAPID key pair from configuration, and generates and
 * stores the key pair on first use. Subscriptions are accepted, and messages sent, only for
 * endpoints whose host ends with a trusted suffix. Sending walks a user's subscriptions and reads
 * each push service's status code to mark delivery, drop dead subscriptions or schedule a delayed
 * retry. The settings are saved only when the list changed.
 */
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
import java.net.HttpURLConnection;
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
 * Manages Web Push subscriptions and sends messages to web-push services.
 */
public class WebPushManager {

    /**
     * Extra services are configured as a JSON list of string arrays; only the first element of
     * each array is used, as a host suffix, and the default empty list adds none.
     */
    public static final ConfigKey SERVICES_KEY = new ConfigKey("webpush.services", "[]", List.class);

    /**
     * The converted set is always the built-in host suffixes plus the configured ones, so
     * configuration can extend the trusted list but not shrink it.
     */
    private static final ConfigValue<Set<String>> SERVICES_VALUE = new ConfigValue<Set<String>>(SERVICES_KEY) {

        @Override
        protected Set<String> convert(String value) throws IllegalArgumentException {
            HashSet<String> services = new HashSet<>();
            services.addAll(
                Arrays.asList("android.googleapis.com;fcm.googleapis.com;updates.push.services.mozilla.com;updates-autopush.stage.mozaws.net;updates-autopush.dev.mozaws.net;.notify.windows.com;.push.apple.com".split(";")));

            JsonParameterizedType type = new JsonParameterizedType(List.class, new Type[]{String[].class});
            List<String[]> customServices = new Json().fromJson(value, type);
            for (String[] service : customServices) {
                services.add(service[0]);
            }
            return services;
        }
    };

    private static final ConfigKey KEYPAIR_KEY = new ConfigKey("webpush.keypair", null, WebPushKeyPair.class);

    private static final ConfigValue<WebPushKeyPair> KEYPAIR_VALUE = new ConfigValue<>(KEYPAIR_KEY);

    private static final WebPushManager INSTANCE = new WebPushManager();

    /**
     * @return the WebPushManager
     */
    public static WebPushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Get the VAPID key pair.
     *
     * @return the VAPID key pair
     */
    @Nonnull
    private WebPushKeyPair getKeyPair() {
        // When no key pair is configured yet, one is generated, written as JSON to the current
        // configuration and read back through the config value, so later calls reuse the stored
        // pair instead of generating a new one.
        WebPushKeyPair keyPair = KEYPAIR_VALUE.get();
        if (keyPair == null) {
            keyPair = WebPushKeyPair.generate();
            ConfigurationManager.getInstance().getCurrent().put(KEYPAIR_KEY, new Json().toJson(keyPair));
            keyPair = KEYPAIR_VALUE.get();
        }
        return keyPair;
    }

    /**
     * Get the application server key. This requested by service workers
     * to subscribe for Web Push.
     *
     * @return the application server key
     */
    @Nonnull
    public String getApplicationServerKey() {
        return getKeyPair().getApplicationServerKey();
    }

    /**
     * Add a subscription to the user account.
     *
     * @param account       the ID of the user account
     * @param subscription  the new subscription
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "Only trusted services acepted")
    public void addSubscription(GUID account, WebPushSubscription subscription) {
        // Missing or invalid subscriptions are logged and ignored; untrusted endpoints return
        // silently here because isTrustedEndpoint already logs them.
        if (subscription == null || !subscription.isValid()) {
            LogManager.getApplicationLogger().warn("Web Push subscription is invalid");
            return;
        }

        if (!isTrustedEndpoint(subscription)) {
            return;
        }

        UserAccount userAccount = UserManager.getInstance().getUserAccount(account);
        // Unknown accounts and guest accounts get no subscription stored.
        if (userAccount != null && userAccount.getAccountType() != UserAccountType.Guest) {
            NotificationSettings settings = UserNotificationSettings.getSettings(userAccount);
            String endpoint = subscription.getEndpoint();
            List<WebPushSubscription> subscriptions = settings.getSubscriptions();
            // A subscription equal to a stored one leaves the list untouched. Otherwise any stored
            // subscription with the same endpoint is replaced, and the new one is put first and
            // saved.
            if (!subscriptions.contains(subscription)) {
                subscriptions.removeIf(s -> s.getEndpoint().equals(endpoint));
                subscriptions.add(0, subscription);
                UserNotificationSettings.saveSettings(userAccount, settings);
                LogManager.getApplicationLogger().info("Web Push subscription added for " + userAccount.getDisplayName());
            }

            // When a session is available, the endpoint is remembered in it even if the
            // subscription was already known.
            HttpSession session = SessionStore.getHttpSession();
            if (session != null) {
                session.setAttribute("webpush.endpoint", endpoint);
            }
        }
    }

    /**
     * Send the notification to all web push services if trusted endpoints are found. Invalid endpoints are removed.
     *
     * @param userAccount     the user account to send the notification to
     * @param notification    the notification to send
     * @return true, if the notification could be sent to at least one endpoint
     */
    public boolean sendNotification(GUID userAccount, Notification notification) {
        int ttl = 604800; // one week
        PushUrgency urgency = notification.isCritical() ? PushUrgency.high : PushUrgency.normal;
        return sendNotification(userAccount, notification, ttl, urgency);
    }

    /**
     * Send the notification to all web push services if trusted endpoints are found. Invalid endpoints are removed.
     *
     * @param userAccount     the user account to send the notification to
     * @param notification    the notification to send
     * @param ttl             the time to live (seconds)
     * @param urgency         the urgency
     * @return true, if the notification could be sent to at least one endpoint
     */
    public boolean sendNotification(GUID userAccount, Notification notification, int ttl, PushUrgency urgency) {
        UserAccount account = UserManager.getInstance().getUserAccount(userAccount);
        if (account == null) {
            return false;
        }
        NotificationSettings settings = UserNotificationSettings.getSettingsOrDefault(account, false);
        if (settings == null) {
            return false;
        }

        String json = new Json().toJson(notification);
        // The topic is the first 32 characters of the ID string prefixed with seven zeros; e.g. an
        // ID string of 25 characters yields the prefix plus the whole ID.
        String topic = ("0000000" + notification.getId().toString()).substring(0, 32); // topic of 32 characters
        // changed records removals so the settings are saved once after the loop; delivered
        // becomes true on any 201 response or successfully scheduled retry.
        boolean changed = false;
        boolean delivered = false;

        // The label lets the switch cases jump from inside the retry loop straight to the next
        // subscription.
        subscriptions:
        for (Iterator<WebPushSubscription> iterator = settings.getSubscriptions().iterator(); iterator.hasNext();) {
            WebPushSubscription subscription = iterator.next();
            try {
                // Removal goes through the iterator, so the list can be changed while it is being
                // walked.
                if (!isTrustedEndpoint(subscription)) {
                    // remove unknown endpoints
                    iterator.remove();
                    changed = true;
                    continue;
                }

                // At most two attempts per subscription: the second happens only when the first
                // response reports a bad topic, and it is sent without the Topic header.
                for (int tries = 0; tries < 2; tries++) {
                    HttpsURLConnection connection = openConnection(json, topic, subscription, ttl, urgency);
                    int status = connection.getResponseCode();
                    switch (status) {
                        case HttpURLConnection.HTTP_CREATED:
                            delivered = true;
                            continue subscriptions;
                        // 403, 404 and 410 mean the push service no longer accepts this
                        // subscription, so it is removed.
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            iterator.remove();
                            changed = true;
                            continue subscriptions;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            iterator.remove();
                            changed = true;
                            continue subscriptions;
                        case HttpURLConnection.HTTP_GONE:
                            iterator.remove();
                            changed = true;
                            continue subscriptions;
                        // There is no break, so after scheduling the retry the 406 response is
                        // still logged below like any other unexpected status.
                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            // 406 Not Acceptable: retry later according to the Retry-After header
                            delivered |= scheduleRetry(connection, json, topic, subscription, ttl, urgency);
                    }
                    InputStream errorMessage;
                    try {
                        // Error statuses make getInputStream throw, so the body is then read from
                        // the error stream; an absent stream gives empty text.
                        errorMessage = connection.getInputStream();
                    } catch (Exception e) {
                        errorMessage = connection.getErrorStream();
                    }
                    String errorMessageTxt = errorMessage != null ? IOFunctions.readAsciiString(errorMessage) : "";
                    LogManager.getApplicationLogger().warn("Web Push endpoint responded with status code: " + status
                                                               + "\n\tendpoint: " + subscription.getEndpoint()
                                                               + "\n\tresponse: " + errorMessageTxt
                                                               + "\n\tuserid: " + userAccount
                                                               + "\n\theaders: " + connection.getHeaderFields()
                                                               + "\n\ttopic: " + topic);
                    // topic is shared by the rest of the loop, so after one bad-topic response all
                    // later subscriptions are also sent without a Topic header.
                    if (topic != null && errorMessageTxt.contains("BadWebPushTopic")) {
                        // retry once without the Topic header
                        topic = null;
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                // Connection or encryption failures are logged and the subscription is kept, so it
                // is tried again with the next notification.
                LogManager.getApplicationLogger().warn("Web Push endpoint not reachable: " + e +
                    "\n\tendpoint: " + subscription.getEndpoint() +
                    "\n\tuserid: " + userAccount);
                LogManager.getApplicationLogger().debug(e);
            }
        }

        // Settings are written back only when at least one subscription was removed.
        if (changed) {
            UserNotificationSettings.saveSettings(account, settings);
        }

        return delivered;
    }

    /**
     * Schedules one more send after the Retry-After delay with the TTL reduced by that delay, and
     * schedules again if the service answers 406 once more; e.g. ttl 604800 and Retry-After 60
     * send again after 60000 ms with TTL 604740. It returns false when the delay is not positive
     * or not smaller than ttl. A missing or non-numeric header throws, which is logged and also
     * gives false.
     */
    private boolean scheduleRetry(HttpsURLConnection connection, String json, String topic, WebPushSubscription subscription, int ttl, PushUrgency urgency) {
        try {
            int retryAfter = Integer.valueOf(connection.getHeaderField("Retry-After"));
            if (retryAfter <= 0 || (ttl - retryAfter) <= 0) {
                // a retry would exceed the time to live
                return false;
            }
            // wait and try again by new TTL value
            DefaultTimerTask task = new DefaultTimerTask() {
                @Override
                public void runImpl() throws Throwable {
                    // Each nested retry starts from the already reduced TTL, so repeated delays
                    // use up the remaining lifetime until the check above stops further retries.
                    int newTTL = ttl - retryAfter;
                    HttpsURLConnection connection = openConnection(json, topic, subscription, newTTL, urgency);
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                        scheduleRetry(connection, json, topic, subscription, newTTL, urgency);
                    }
                }
            };
            DefaultTimer.getInstance().schedule(task, retryAfter * 1000);
            return true;
        } catch (Exception e) {
            LogManager.getApplicationLogger().warn(e);
            return false;
        }
    }

    /**
     * Opens a POST to the endpoint with a TTL header, optional Urgency and Topic headers, and a
     * VAPID Authorization header holding a JWT signed with the private key plus the public key in
     * unpadded base64url form. A non-empty payload is encrypted for the subscriber's p256dh key
     * and auth secret and sent as an aes128gcm body; an empty payload sends no body.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only known Web Push services are accepted")
    HttpsURLConnection openConnection(String json, String topic, WebPushSubscription subscription, int ttl, PushUrgency urgency) throws IOException {
        URL endpoint = new URL(subscription.getEndpoint());
        HttpsURLConnection con = (HttpsURLConnection)endpoint.openConnection();
        // Negative TTLs are sent as zero.
        if (ttl < 0) {
            ttl = 0;
        }
        con.setRequestProperty("TTL", Integer.toString(ttl));
        if (urgency != null) {
            con.setRequestProperty("Urgency", urgency.getHeaderValue());
        }
        if (topic != null) {
            con.setRequestProperty("Topic", topic);
        }
        con.setRequestProperty("Authorization", "vapid t="
            + WebPushCrypto.createJwt(endpoint, getKeyPair().getPrivateKey())
            + ", k=" + Base64.getUrlEncoder().withoutPadding().encodeToString(WebPushCrypto.encodePublicKey(getKeyPair().getPublicKey())));
        con.setRequestMethod("POST");
        if (!StringFunctions.isEmpty(json)) {
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("Content-Encoding", "aes128gcm");
            con.setDoOutput(true);
            try (OutputStream os = con.getOutputStream()) {
                byte[] encrypted = WebPushCrypto.encrypt(json, subscription.getP256dh(), subscription.getAuth());
                os.write(encrypted);
            }
        }
        // Reading the status here makes sure the request is sent and the response received before
        // the connection is returned.
        con.getResponseCode(); // makes sure that the response is fetched
        return con;
    }

    /**
     * Checks whether the host of the subscription's endpoint belongs to a trusted Web Push service.
     */
    private boolean isTrustedEndpoint(@Nonnull WebPushSubscription subscription) {
        // Only the host part is compared, by suffix, against each trusted entry; an unparsable URL
        // is caught, and the raw endpoint text is logged instead.
        String endpoint = subscription.getEndpoint();
        try {
            endpoint = new URL(endpoint).getHost();
            for (String service : SERVICES_VALUE.get()) {
                if (endpoint.endsWith(service)) {
                    return true;
                }
            }
        } catch (Exception e) { /* invalid URL */
        }
        LogManager.getApplicationLogger()
            .warn("Unknown Web Push service: '" + endpoint + "'. Add the hostname to the trusted Web Push services in the configuration manager.");
        return false;
    }

}
