/*
 * The signal radar of the find screen: faint rings around the centre and a filled disc whose
 * radius follows the ratio (0 = no signal, 1 = strongest), so a closer tracker fills more of it.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {
    public static final int RING_COUNT = 4;
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint signalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float ratio;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        ringPaint.setColor(0x3343A047);
        signalPaint.setColor(0x5543A047);
    }

    /**
     * Values outside 0..1 are clamped.
     */
    public void setRatio(float ratio) {
        this.ratio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        for (int i = 1; i <= RING_COUNT; i++) {
            canvas.drawCircle(cx, cy, maxRadius * i / RING_COUNT, ringPaint);
        }
        if (ratio > 0) {
            canvas.drawCircle(cx, cy, maxRadius * ratio, signalPaint);
        }
    }
}
