/*
 * Crops a picked or taken photo to the square avatar image of a tracker or user. The crop is done
 * here (centre square, at most CROP_SIZE pixels, JPEG in the cache folder) and its path is handed
 * back to the activity as the result of request REQUEST_CROP, like a crop screen would.
 */
package com.wellelio.nutapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

public class PickPhotoUtils {
    public static final int REQUEST_CROP = 6709;
    public static final int CROP_SIZE = 512;
    public static final String EXTRA_CROP_PATH = "crop_path";

    private PickPhotoUtils() {
    }

    /**
     * Crops the photo at photoPath and delivers the new file's path to onActivityResult under
     * REQUEST_CROP; a photo that cannot be read comes back as RESULT_CANCELED.
     */
    public static void startCrop(Activity activity, String photoPath) {
        if (activity == null) {
            return;
        }
        String cropPath = cropSquare(photoPath, new File(activity.getCacheDir(),
                "crop_" + System.currentTimeMillis() + ".jpg"));
        Intent result = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (cropPath != null) {
            result.putExtra(EXTRA_CROP_PATH, cropPath);
            result.setData(Uri.fromFile(new File(cropPath)));
            resultCode = Activity.RESULT_OK;
        }
        try {
            PendingIntent pending = activity.createPendingResult(REQUEST_CROP, result, PendingIntent.FLAG_ONE_SHOT);
            pending.send(activity, resultCode, result);
        } catch (PendingIntent.CanceledException e) {
            Timber.e(e, "startCrop");
        }
    }

    public static void startPickPhoto(Activity activity, String photoPath) {
        startCrop(activity, photoPath);
    }

    /**
     * Writes the centre square of the image, scaled to at most CROP_SIZE, to output; returns its
     * path, or null when the image cannot be read or written.
     */
    public static String cropSquare(String photoPath, File output) {
        if (TextUtils.isEmpty(photoPath)) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bounds);
        int side = Math.min(bounds.outWidth, bounds.outHeight);
        if (side <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= CROP_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(photoPath, options);
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        if (size > CROP_SIZE) {
            square = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
        }
        try (OutputStream out = new FileOutputStream(output)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return output.getAbsolutePath();
        } catch (IOException e) {
            Timber.e(e, "cropSquare");
        }
        return null;
    }

    public static String getCropResultPath(Intent data) {
        if (data == null) {
            return null;
        }
        String path = data.getStringExtra(EXTRA_CROP_PATH);
        if (TextUtils.isEmpty(path) && data.getData() != null) {
            path = data.getData().getPath();
        }
        return path;
    }

    public static String getCropPath(Intent data) {
        return getCropResultPath(data);
    }

    public static String getResultPath(Intent data) {
        return getCropResultPath(data);
    }
}
