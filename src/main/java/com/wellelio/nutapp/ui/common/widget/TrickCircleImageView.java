/*
 * The round tracker avatar of the lists and the detail screens. The trick type says which state
 * the avatar shows: 2 offline and 4 disconnected (grey image, grey ring), 3 ringing, 5 found,
 * 6 connected and 7 nearby (full colour image with a ring in the state's colour).
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

public class TrickCircleImageView extends CircleImageView {
    public int trickType;

    public TrickCircleImageView(Context context) {
        this(context, null);
    }

    public TrickCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBorderWidth((int) (2 * getResources().getDisplayMetrics().density));
        setTrickType(4);
    }

    public int getTrickType() {
        return trickType;
    }

    public void setTrickType(int trickType) {
        this.trickType = trickType;
        // Only the image is greyed; the ring keeps its own colour.
        if (trickType == 2 || trickType == 4) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            bitmapPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            bitmapPaint.setColorFilter(null);
        }
        switch (trickType) {
            case 3:
                setBorderColor(0xFFFF6F00);
                break;
            case 5:
                setBorderColor(0xFF1E88E5);
                break;
            case 6:
                setBorderColor(0xFF43A047);
                break;
            case 7:
                setBorderColor(0xFF9CCC65);
                break;
            default:
                setBorderColor(0xFFBDBDBD);
                break;
        }
    }
}
