package com.garneno.buzzpop.dataclass;

/**
 * The "aps" part of a push message (read with Gson): the alert text and the unread count for the
 * launcher badge.
 */
public class PushAps {
    /**
     * These defaults stay when the message leaves a field out.
     */
    private String alert = "";
    private int badge = 0;

    public String getAlert() {
        return alert;
    }

    public int getBadge() {
        return badge;
    }
}
