// Stand-in for the OPPO (HeyTap) push SDK's SptDataMessage: a pass-through (transparent) message.
package com.heytap.mcssdk.mode;

public class SptDataMessage {
    private final String content;

    public SptDataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
