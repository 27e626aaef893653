/*
 * Stand-in for the phone's camera (a device; Robolectric has no camera that sees anything): it
 * "sees" the scene bitmap set with setScene and hands out preview frames of it in the camera's
 * NV21 format (the luminance plane, then the chroma plane at neutral grey), one frame per
 * requestPreviewFrame, at the scene's own size. Without a scene it sees a grey frame.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class StandInCamera {

    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, int width, int height);
    }

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static volatile Bitmap scene;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean previewing;
    private boolean released;

    /**
     * What the lens points at, for every camera opened afterwards.
     */
    public static void setScene(Bitmap bitmap) {
        scene = bitmap;
    }

    public static StandInCamera open() {
        return new StandInCamera();
    }

    public int getPreviewWidth() {
        return scene != null ? scene.getWidth() : DEFAULT_WIDTH;
    }

    public int getPreviewHeight() {
        return scene != null ? scene.getHeight() : DEFAULT_HEIGHT;
    }

    public void startPreview() {
        previewing = !released;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void release() {
        previewing = false;
        released = true;
    }

    /**
     * Delivers the next frame on the main thread while the preview runs.
     */
    public void requestPreviewFrame(final PreviewCallback callback) {
        handler.post(() -> {
            if (previewing) {
                callback.onPreviewFrame(captureFrame(), getPreviewWidth(), getPreviewHeight());
            }
        });
    }

    private byte[] captureFrame() {
        int width = getPreviewWidth();
        int height = getPreviewHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Bitmap current = scene;
        if (current != null) {
            int[] pixels = new int[width * height];
            current.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                frame[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        return frame;
    }
}
