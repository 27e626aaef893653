/*
 * Stand-in for com.huawei.hms.push.RemoteMessage (Huawei HMS Core is not served by any registry):
 * a data message; getData is its payload string.
 */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
