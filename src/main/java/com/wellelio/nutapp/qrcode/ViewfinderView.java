/*
 * Draws an overlay on top of the camera preview: a dimmed mask around the framing rectangle, then
 * either a captured result bitmap or a pulsing laser line with detected points. Both rectangles
 * come from the CameraManager, so setCameraManager must be called before anything is drawn. Each
 * draw hands the current point list over to lastPossibleResultPoints and starts a fresh list, so a
 * point shows once at full size and then once smaller and fainter. In scanning mode, each draw
 * schedules the next redraw of the frame area, which keeps the animation going.
 */
package com.wellelio.nutapp.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.wellelio.nutapp.qrcode.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

	/**
	 * An eight-step opacity cycle that rises from 0 to 255 and falls back again, so the laser line
	 * pulses; at 80 ms per step one full pulse takes 640 ms.
	 */
	public static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
	private static final long ANIMATION_DELAY = 80L;
	private static final int CURRENT_POINT_OPACITY = 160;
	private static final int POINT_SIZE = 6;

	public CameraManager cameraManager;
	public Paint paint;
	public Bitmap resultBitmap;
	public int maskColor;
	public int resultColor;
	public int laserColor;
	public int pointColor;
	public int scannerAlpha;
	public List<ResultPoint> possibleResultPoints;
	public List<ResultPoint> lastPossibleResultPoints;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// lastPossibleResultPoints starts out null, which onDraw treats as "no faded points to
		// draw".
		possibleResultPoints = new ArrayList<>(5);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		if (cameraManager == null) {
			return; // not ready yet, early draw before done configuring
		}
		Rect frame = cameraManager.getFramingRect();
		Rect previewFrame = cameraManager.getFramingRectInPreview();
		if (frame == null || previewFrame == null) {
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		// The left strip ends at frame.left and the right strip starts at frame.right + 1, so the
		// columns from left to right inclusive stay clear; for a frame spanning x 100 to 300, the
		// strips cover 0–100 and 301–width.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		// Only the scanning branch schedules another redraw, so once resultBitmap is set the laser
		// animation stops.
		if (resultBitmap != null) {
			// Draw the result bitmap over the scanning rectangle
			paint.setAlpha(CURRENT_POINT_OPACITY);
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		} else {

			// Draw a "laser scanner" line through the middle to show decoding is active
			paint.setColor(laserColor);
			paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
			// Moves to the next opacity step and wraps around, so index 7 goes back to 0.
			scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
			int middle = frame.height() / 2 + frame.top;
			// Draws a bar three pixels tall centred on the frame; with top 100 and height 200,
			// middle is 200 and the bar covers rows 199 to 201.
			canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

			// Points are in preview coordinates, so they are scaled into the on-screen frame; for
			// a frame 400 wide over a preview frame 200 wide, scaleX is 2 and a point at x 50
			// lands at frame.left + 100.
			float scaleX = (float) frame.width() / previewFrame.width();
			float scaleY = (float) frame.height() / previewFrame.height();

			List<ResultPoint> currentPossible = possibleResultPoints;
			List<ResultPoint> currentLast = lastPossibleResultPoints;
			int frameLeft = frame.left;
			int frameTop = frame.top;
			// With no new points, the faded set is cleared, so old points vanish after one extra
			// frame.
			if (currentPossible.isEmpty()) {
				lastPossibleResultPoints = null;
			} else {
				possibleResultPoints = new ArrayList<>(5);
				lastPossibleResultPoints = currentPossible;
				paint.setAlpha(CURRENT_POINT_OPACITY);
				paint.setColor(pointColor);
				// Holds the list's own monitor while iterating, which shuts out other code that
				// locks the same list.
				synchronized (currentPossible) {
					for (ResultPoint point : currentPossible) {
						canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
								frameTop + (int) (point.getY() * scaleY),
								POINT_SIZE, paint);
					}
				}
			}
			if (currentLast != null) {
				// Points from the previous frame are drawn at half opacity (80) with half the
				// radius (3.0).
				paint.setAlpha(CURRENT_POINT_OPACITY / 2);
				paint.setColor(pointColor);
				synchronized (currentLast) {
					float radius = POINT_SIZE / 2.0f;
					for (ResultPoint point : currentLast) {
						canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
								frameTop + (int) (point.getY() * scaleY),
								radius, paint);
					}
				}
			}

			// Request another update at the animation interval, but only repaint the laser line,
			// not the entire viewfinder mask.
            postInvalidateDelayed(ANIMATION_DELAY,
					frame.left - POINT_SIZE,
					frame.top - POINT_SIZE,
					frame.right + POINT_SIZE,
					frame.bottom + POINT_SIZE);
		}
	}

}
