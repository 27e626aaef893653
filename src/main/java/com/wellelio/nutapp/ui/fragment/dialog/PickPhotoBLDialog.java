/*
 * A bottom list for getting a photo from the camera or the gallery. The dialog itself starts the
 * camera or picker and stays until the result returns; the photo is then saved as a JPEG in the
 * cache folder and reported to typeListener as "pick_photo_camera" or "pick_photo_gallery" with
 * its path under "pick_photo_path". A cancelled or failed pick only closes the dialog.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellelio.nutapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickPhotoBLDialog extends BottomListDialog implements View.OnClickListener {
    public static final int REQUEST_CAMERA = 201;
    public static final int REQUEST_GALLERY = 202;

    public static PickPhotoBLDialog newInstance() {
        return new PickPhotoBLDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three rows share this dialog as listener; any row other than camera and gallery only
        // closes the dialog.
        View view = inflater.inflate(R.layout.dialog_content_pick_photo, null);
        view.findViewById(R.id.tv_pick_photo_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_pick_photo_gallery).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int requestCode;
        switch (v.getId()) {
            case R.id.tv_pick_photo_camera:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                requestCode = REQUEST_CAMERA;
                break;
            case R.id.tv_pick_photo_gallery:
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                requestCode = REQUEST_GALLERY;
                break;
            default:
                dismissAllowingStateLoss();
                return;
        }
        try {
            // The dialog starts the activity itself, so the result comes back to onActivityResult
            // below and not to the host screen.
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // When no app can take photos or pick images, the list simply closes and the listener
            // is never called.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The context is read before dismissing, so the file steps below use the context from
        // while the dialog was still shown.
        Context context = getContext();
        dismissAllowingStateLoss();
        // The dialog closes on every result; a cancel, a missing intent or a detached dialog ends
        // here without a report.
        if (resultCode != Activity.RESULT_OK || data == null || context == null) {
            return;
        }
        // The millisecond time in the name keeps each pick in its own file in the cache folder.
        File file = new File(context.getCacheDir(), "pick_photo_" + System.currentTimeMillis() + ".jpg");
        String type;
        try {
            if (requestCode == REQUEST_CAMERA) {
                type = "pick_photo_camera";
                // Without an output URI, the camera app returns only a small bitmap under the
                // "data" extra, and that bitmap is what gets saved.
                Bitmap bitmap = data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
                if (bitmap == null) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    // The photo is saved as JPEG at quality 90.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } else if (requestCode == REQUEST_GALLERY) {
                type = "pick_photo_gallery";
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                // Both streams are closed by try-with-resources, even when the copy fails part
                // way.
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        return;
                    }
                    byte[] buffer = new byte[8192];
                    int count;
                    // The copy goes in 8 KB chunks until read returns no more bytes, so an image
                    // of any size is copied whole.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            } else {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The type tells the listener which source was used, and the path under "pick_photo_path"
        // is the cache file just written.
        if (typeListener != null) {
            Bundle args = new Bundle();
            args.putString("pick_photo_path", file.getAbsolutePath());
            typeListener.onTypeSelected(type, args);
        }
    }
}
