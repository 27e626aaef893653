/*
 * Stand-in for com.heytap.msp.push.mode.DataMessage (OPPO's push SDK is not served by any
 * registry): a data message's content string.
 */
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
