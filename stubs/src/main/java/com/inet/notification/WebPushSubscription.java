// Stand-in for the host program (i-net server API): a browser's web push subscription (endpoint and keys).
package com.inet.notification;

import java.util.Objects;

/**
 * The endpoint and keys a browser gives for web push.
 */
public class WebPushSubscription
{
    private String endpoint;

    private String p256dh;

    private String auth;

    /**
     * For JSON.
     */
    public WebPushSubscription()
    {
    }

    /**
     * host-side
     * @param endpoint the push service URL
     * @param p256dh the public key of the browser
     * @param auth the authentication secret
     */
    public WebPushSubscription( String endpoint, String p256dh, String auth )
    {
        this.endpoint = endpoint;
        this.p256dh = p256dh;
        this.auth = auth;
    }

    /**
     * @return true if endpoint and both keys are given
     */
    public boolean isValid()
    {
        return endpoint != null && !endpoint.isEmpty() && p256dh != null && !p256dh.isEmpty() && auth != null && !auth.isEmpty();
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public String getP256dh()
    {
        return p256dh;
    }

    public String getAuth()
    {
        return auth;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof WebPushSubscription ) )
        {
            return false;
        }
        WebPushSubscription other = (WebPushSubscription)obj;
        return Objects.equals( endpoint, other.endpoint ) && Objects.equals( p256dh, other.p256dh ) && Objects.equals( auth, other.auth );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( endpoint, p256dh, auth );
    }
}
