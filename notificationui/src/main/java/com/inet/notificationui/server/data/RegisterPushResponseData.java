package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class RegisterPushResponseData
{

    /**
     * This is false when the instance comes from the private constructor, and there is no getter.
     */
    private boolean renewRequired;

    private RegisterPushResponseData()
    {
        // for json
    }

    /**
     * Creates a new response.
     *
     * @param renewRequired true if the push subscription must be renewed
     */
    public RegisterPushResponseData( boolean renewRequired )
    {
        this.renewRequired = renewRequired;
    }

}
