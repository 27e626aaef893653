/*
 * Stand-in for com.huawei.agconnect.config.LazyInputStream (Huawei AppGallery Connect is not
 * served by any registry): opens its stream only when first read.
 */
package com.huawei.agconnect.config;

import android.content.Context;

import java.io.InputStream;

public abstract class LazyInputStream {
    private final Context context;
    private InputStream stream;

    public LazyInputStream(Context context) {
        this.context = context;
    }

    public abstract InputStream get(Context context);

    public InputStream loadInputStream() {
        if (stream == null) {
            stream = get(context);
        }
        return stream;
    }
}
