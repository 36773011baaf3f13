// Stand-in for the OPPO (HeyTap) push SDK's CommandMessage: the result of a client command.
package com.heytap.mcssdk.mode;

public class CommandMessage {
    private final String content;

    public CommandMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
