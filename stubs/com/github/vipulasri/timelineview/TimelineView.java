/*
 * Stand-in for com.github.vipulasri.timelineview.TimelineView (the Timeline-View library is not
 * served by any registry): one row of a vertical timeline, a marker drawable centred in the view
 * with a line above and below it. The first row hides the line above, the last row the line
 * below, and a single row hides both.
 */
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    public static final int LINE_NORMAL = 0;
    public static final int LINE_BEGIN = 1;
    public static final int LINE_END = 2;
    public static final int LINE_ONLY_ONE = 3;

    private Drawable marker;
    private boolean showStartLine = true;
    private boolean showEndLine = true;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Line type of the row at position in a list of total rows.
     */
    public static int getTimeLineViewType(int position, int total) {
        if (total == 1) {
            return LINE_ONLY_ONE;
        } else if (position == 0) {
            return LINE_BEGIN;
        } else if (position == total - 1) {
            return LINE_END;
        }
        return LINE_NORMAL;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void initLine(int viewType) {
        showStartLine = viewType != LINE_BEGIN && viewType != LINE_ONLY_ONE;
        showEndLine = viewType != LINE_END && viewType != LINE_ONLY_ONE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        int size = Math.min(getWidth(), getHeight()) / 2;
        if (showStartLine) {
            canvas.drawLine(cx, 0, cx, cy - size / 2f, linePaint);
        }
        if (showEndLine) {
            canvas.drawLine(cx, cy + size / 2f, cx, getHeight(), linePaint);
        }
        if (marker != null) {
            marker.setBounds(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
            marker.draw(canvas);
        }
    }
}
