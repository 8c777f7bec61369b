package com.inet.notificationui.server.webpush;

/**
 * Values for the urgency header on push service to determine the priority of the message.
 * <p>
 * The header values section is implemented by {@link #getHeaderValue()}.
 * </p>
 * 
 */
enum PushUrgency {

    /** not used yet */
    very_low, 
    low, 
    normal, 
    high;
    
    String getHeaderValue() {
        // Header values use hyphens, so very_low is sent as "very-low".
        return name().replace("_", "-");
    }
}
