package com.inet.notificationui.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

/**
 * Holds some information about a notification dispatcher.
 */
@JsonData
public class NotificationDispatcherDescription
{

    /**
     * This is a LocalizedKey rather than plain text, so the shown name can follow the locale.
     */
    private LocalizedKey dispatcherName;

    /**
     * There is no getter; the flag is only carried in the description.
     */
    private boolean isAvailable;

    /**
     * Creates a NotificationDispatcherDescription with default values. Needed for JSON.
     */
    public NotificationDispatcherDescription()
    {
        // for json
    }

    /**
     * Creates a new NotificationDispatcherDescription. The dispatcherName is a human readable string with a specified locale
     * for this dispatcher. With the isAvailable flag it is obtained whether notifications can actually be sent using the
     * corresponding dispatcher.
     * The NotificationDispatcherDescription is used to determine whether a selected dispatcher method of
     * a notification can actually be used.
     *  
     *
     * @param dispatcherName the name of the dispatcher.
     * @param isAvailable <tt>true</tt> if notifications can be sent with this dispatcher, <tt>false</tt> otherwise.
     */
    public NotificationDispatcherDescription( LocalizedKey dispatcherName, boolean isAvailable )
    {
        // Both values are stored unchecked, so a null dispatcherName is kept as is.
        this.dispatcherName = dispatcherName;
        this.isAvailable = isAvailable;
    }
}
