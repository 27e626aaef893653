/*
 * A row of dots under a ViewPager, one per page, with the current page's dot filled. It follows
 * the pager through a page change listener and reads the page count from the pager's adapter at
 * each draw, so a replaced adapter shows at once.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Only onPageSelected moves the filled dot; scroll progress is ignored, so during a swipe the fill
 * jumps from one dot to the next rather than sliding between them.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float radius;
    public ViewPager viewPager;
    public int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Three dp, so on a density-2 screen each dot has a radius of 6 px.
        radius = 3 * density;
        fillPaint.setColor(0xFF757575);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFFBDBDBD);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Unhooks from the previous pager, so that pager's page changes no longer move the
            // filled dot.
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        // viewPager must not be null, since it is dereferenced here.
        viewPager.addOnPageChangeListener(this);
        // Seeds the filled dot from the pager, because onPageSelected fires only on later page
        // changes.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The full dot diameter plus the stroke width keeps the outer half of the stroke from
        // being clipped. For example, at density 2 the radius is 6 and the stroke 2, so the height
        // is 14 px plus top and bottom padding. The width simply takes what the parent offers.
        int height = (int) Math.ceil(2 * radius + strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        // With zero or one page nothing is drawn, so a single-page pager shows no dots.
        if (count <= 1) {
            return;
        }
        float gap = radius * 3;
        // Centres the row across the full width, ignoring horizontal padding, with centres 3 radii
        // apart. For example, width 300, radius 6 and 5 pages give a gap of 18 and a span of 72,
        // so the dots sit from 114 to 186.
        float left = (getWidth() - gap * (count - 1)) / 2f;
        // The dots are centred vertically inside the padded area.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * gap;
            // If currentPage no longer matches any index, for example after the adapter shrank, no
            // dot is filled.
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
