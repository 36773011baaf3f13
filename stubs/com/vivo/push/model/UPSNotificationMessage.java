// Stand-in for the vivo push SDK's UPSNotificationMessage: a notification with its (URL-encoded) skip content.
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
