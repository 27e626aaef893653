/*
 * Opens the camera for the QR scan and hands its preview frames to the decoder. The framing
 * rectangle is the centred square (3/4 of the shorter side) where the code is to be held, both on
 * screen (getFramingRect, for ViewfinderView) and in preview coordinates (getFramingRectInPreview,
 * where the decoder crops the frame).
 */
package com.wellelio.nutapp.qrcode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.zxing.PlanarYUVLuminanceSource;

import camera.StandInCamera;

public final class CameraManager {

    private final Context context;
    private StandInCamera camera;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver() {
        if (camera == null) {
            camera = StandInCamera.open();
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * One frame goes to the callback; call again for the next.
     */
    public synchronized void requestPreviewFrame(StandInCamera.PreviewCallback callback) {
        if (camera != null && previewing) {
            camera.requestPreviewFrame(callback);
        }
    }

    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            framingRect = centredSquare(metrics.widthPixels, metrics.heightPixels);
        }
        return framingRect;
    }

    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null && camera != null) {
            framingRectInPreview = centredSquare(camera.getPreviewWidth(), camera.getPreviewHeight());
        }
        return framingRectInPreview;
    }

    private static Rect centredSquare(int width, int height) {
        int side = Math.min(width, height) * 3 / 4;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * The part of a preview frame inside the framing rectangle, for the decoder.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
