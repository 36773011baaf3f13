// Stand-in for the OPPO (HeyTap) push SDK's SubscribeResult: one alias or tag.
package com.heytap.mcssdk.mode;

public class SubscribeResult {
    private final String content;

    public SubscribeResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
