/*
 * Turns the contents described by an ENCODE intent (ENCODE_FORMAT, ENCODE_TYPE, ENCODE_DATA) into
 * a square bitmap of the given side with zxing. Only text contents are read; the format defaults
 * to QR_CODE. Non-ASCII text is encoded as UTF-8.
 */
package com.wellelio.nutapp.qrcode.encode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public final class QRCodeEncoder {
    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public QRCodeEncoder(Activity activity, Intent intent, int dimension, boolean useVCard) throws WriterException {
        this.dimension = dimension;
        // The name must match a BarcodeFormat constant exactly, such as "CODE_128". A null or
        // unknown name falls back to QR_CODE.
        String formatName = intent.getStringExtra("ENCODE_FORMAT");
        BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
        if (formatName != null) {
            try {
                barcodeFormat = BarcodeFormat.valueOf(formatName);
            } catch (IllegalArgumentException e) {
                // an unknown name keeps QR_CODE
            }
        }
        this.format = barcodeFormat;
        String data = intent.getStringExtra("ENCODE_DATA");
        // Missing or whitespace-only data throws at construction, so an encoder always holds some
        // contents.
        if (data == null || data.trim().isEmpty()) {
            throw new WriterException("No contents to encode");
        }
        this.contents = data.trim();
    }

    public String getContents() {
        return contents;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = null;
        // "abc" needs no hint, while "café" is not ASCII and gets the UTF-8 character set.
        if (!StandardCharsets.US_ASCII.newEncoder().canEncode(contents)) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix;
        try {
            // The same dimension is asked for both sides. An IllegalArgumentException from the
            // writer, such as one for a format it cannot write, yields null instead of a bitmap.
            matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The bitmap takes its size from the matrix rather than from the requested dimension.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Rows are stored one after another, so with width 200 the pixel (5, 2) lands at index
            // 405.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width, matching the row layout filled above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
