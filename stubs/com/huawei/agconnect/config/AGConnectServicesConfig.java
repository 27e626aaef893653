/*
 * Stand-in for com.huawei.agconnect.config.AGConnectServicesConfig (Huawei AppGallery Connect is
 * not served by any registry, and no AppGallery services run here): holds the overlaid
 * agconnect-services.json text, read when the overlay is set; a null stream leaves it empty.
 */
package com.huawei.agconnect.config;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AGConnectServicesConfig {
    private String json = "";

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    public void overlayWith(LazyInputStream input) {
        InputStream stream = input.loadInputStream();
        if (stream == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            stream.close();
            json = out.toString("UTF-8");
        } catch (IOException e) {
            json = "";
        }
    }

    public String getJson() {
        return json;
    }
}
