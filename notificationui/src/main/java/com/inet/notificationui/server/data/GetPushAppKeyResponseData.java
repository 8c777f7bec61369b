package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetPushAppKeyResponseData
{

    /**
     * There is no getter; a null key passed to the constructor stays null.
     */
    private String appServerKey;

    private GetPushAppKeyResponseData()
    {
        // for json
    }

    /**
     * Creates a new response.
     *
     * @param appServerKey the push app key
     */
    public GetPushAppKeyResponseData( String appServerKey )
    {
        this.appServerKey = appServerKey;
    }

}
