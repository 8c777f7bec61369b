package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.notification.WebPushSubscription;

@JsonData
public class RegisterPushRequestData
{

    private WebPushSubscription subscription;

    private String appServerKey;

    /**
     * There is no other constructor or setter, so both fields come from the JSON payload or stay
     * null.
     */
    private RegisterPushRequestData()
    {
        // for json
    }

    /**
     * @return Subscription registered by the service worker.
     */
    public WebPushSubscription getSubscription()
    {
        return subscription;
    }

    /**
     * @return The application server key used to subscribe to a push service.
     */
    public String getAppServerKey()
    {
        return appServerKey;
    }

}
