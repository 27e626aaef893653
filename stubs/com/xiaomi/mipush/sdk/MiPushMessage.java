/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushMessage (Xiaomi's push SDK is not served by any
 * registry): a message's content and extra fields.
 */
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {
    private final String content;
    private final Map<String, String> extra;

    public MiPushMessage(String content, Map<String, String> extra) {
        this.content = content;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
