package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetSettingsResponseData
{

    /**
     * There is no getter; the settings object is kept by reference, not copied.
     */
    private NotificationSettingsDescription settings;

    private GetSettingsResponseData()
    {
        // for json
    }

    /**
     * Creates a new response.
     *
     * @param settings the settings of the user
     */
    public GetSettingsResponseData( NotificationSettingsDescription settings )
    {
        this.settings = settings;
    }

}
