/*
 * Stand-in for com.vivo.push.model.UPSNotificationMessage (vivo's push SDK is not served by any
 * registry): a notification and the content it opens.
 */
package com.vivo.push.model;

public class UPSNotificationMessage {
    private final String skipContent;

    public UPSNotificationMessage(String skipContent) {
        this.skipContent = skipContent;
    }

    public String getSkipContent() {
        return skipContent;
    }
}
