/*
 * Scans a QR code with the camera: each preview frame is cropped to the framing rectangle and
 * decoded with zxing off the main thread until a code is read. A code holding one of the app's web
 * links (a group's join link, a shared tracker's link) is opened in JumpWebViewActivity, which
 * finishes the join there; any other code is reported as not supported and scanning goes on.
 */
package com.wellelio.nutapp.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.qrcode.camera.CameraManager;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureActivity extends BaseActivity implements ResultPointCallback {

    public CameraManager cameraManager;
    public ViewfinderView viewfinderView;
    /**
     * One reader serves every frame. After onCreate sets its hints, it is used only on the single
     * decode thread.
     */
    public final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Posts decode results back to the main thread, where scanning state and the UI are handled.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A new single-thread executor is made on each resume and shut down on pause, so only one
     * frame is decoded at a time.
     */
    public ExecutorService decodeExecutor;
    /**
     * Gates both frame requests and result handling. It is cleared on pause and once a link is
     * accepted.
     */
    public boolean scanning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setActionBarTitleRes(R.string.title_capture);
        viewfinderView = findViewById(R.id.viewfinder_view);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // This hint makes zxing report candidate points to foundPossibleResultPoint while it
        // decodes.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, this);
        reader.setHints(hints);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new camera manager is built on every resume because onPause closes the driver.
        cameraManager = new CameraManager(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        decodeExecutor = Executors.newSingleThreadExecutor();
        cameraManager.openDriver();
        cameraManager.startPreview();
        // The flag must be set before requestFrame, which does nothing while it is false.
        scanning = true;
        requestFrame();
    }

    @Override
    public void onPause() {
        // The flag is cleared first, so results already posted to the handler are dropped by
        // handleDecode and requestFrame.
        scanning = false;
        decodeExecutor.shutdownNow();
        cameraManager.stopPreview();
        cameraManager.closeDriver();
        super.onPause();
    }

    public final void requestFrame() {
        if (scanning) {
            // The loop is one frame, then a decode on the executor, then a post to the main
            // thread, then the next request. This keeps a single frame in flight.
            cameraManager.requestPreviewFrame((data, width, height) -> decodeExecutor.execute(() -> decode(data, width, height)));
        }
    }

    /**
     * Runs on the decode thread.
     */
    public final void decode(byte[] data, int width, int height) {
        Result result = null;
        // The source is null when no preview rectangle exists, for example after the camera
        // closed. The frame then counts as having no code.
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                // The reader is reset after every attempt, whether it succeeded or failed, before
                // the next frame.
                reader.reset();
            }
        }
        final Result decoded = result;
        handler.post(() -> {
            if (decoded != null) {
                handleDecode(decoded.getText());
            } else {
                requestFrame();
            }
        });
    }

    public final void handleDecode(String text) {
        if (!scanning) {
            return;
        }
        // Only text starting with one of the two configured web bases is accepted; anything else,
        // including null, is rejected.
        if (text != null && (text.startsWith(Config.h5BaseUrl) || text.startsWith(Config.htmlBaseUrl))) {
            // The flag is cleared before leaving, so a second decoded result is ignored.
            scanning = false;
            Intent intent = new Intent(this, JumpWebViewActivity.class);
            intent.putExtra("URL", text);
            startActivityWithTransition(intent);
            finish();
        } else {
            ToastUtils.showToastResource(this, R.string.capture_code_unsupported);
            // Scanning resumes after the toast, so an unsupported code that stays in view is
            // reported again.
            requestFrame();
        }
    }

    /**
     * Points found while decoding, drawn by the viewfinder.
     */
    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        if (viewfinderView != null) {
            // This runs on the decode thread, so it locks the viewfinder's list before adding to
            // it.
            synchronized (viewfinderView.possibleResultPoints) {
                viewfinderView.possibleResultPoints.add(point);
            }
        }
    }
}
