/*
 * A CircleImageView with a soft grey shadow drawn around the circle.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ShadowCircleImageView extends CircleImageView {
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int shadowRadius;

    public ShadowCircleImageView(Context context) {
        this(context, null);
    }

    public ShadowCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four dp, so 12 px at density 3.
        shadowRadius = (int) (4 * getResources().getDisplayMetrics().density);
        shadowPaint.setColor(Color.WHITE);
        // The white disc casts a translucent black shadow blurred by shadowRadius and shifted down
        // by a third of it. The disc itself is later covered by the image.
        shadowPaint.setShadowLayer(shadowRadius, 0, shadowRadius / 3f, 0x40000000);
        // Shadow layers are drawn only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public int getCircleInset() {
        // Gives the same shadowRadius that onDraw subtracts from the disc radius, leaving room
        // around the circle for the blur.
        return shadowRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 100×80 view with a 12 px shadow gives a disc of radius 40 − 12 = 28. A
        // view no wider than twice the shadow draws no disc.
        float radius = Math.min(getWidth(), getHeight()) / 2f - shadowRadius;
        if (radius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, shadowPaint);
        }
        // Drawn after the shadow disc, so the image lies on top of it.
        super.onDraw(canvas);
    }
}
