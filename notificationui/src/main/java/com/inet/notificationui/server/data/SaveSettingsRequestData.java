package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class SaveSettingsRequestData
{
    /**
     * This is null until set. It uses the same NotificationSettingsDescription shape that
     * GetSettingsResponseData sends out.
     */
    private NotificationSettingsDescription  settings;

    /**
     * Gets the settings and corresponding states to be transmitted.
     *
     * @return the settings.
     */
    public NotificationSettingsDescription getSettings()
    {
        return settings;
    }

    /**
     * Sets the new settings and corresponding states to the information transmitted by the client.
     *
     * @param settings the settings.
     */
    public void setSettings( NotificationSettingsDescription settings )
    {
        this.settings = settings;
    }
}
