/*
 * Places an extra view beside a highlighted area of the guide. a(container, controller) inflates
 * layout b, runs the two view hooks, asks b(d, ...) for margins and gravity worked out from the
 * rectangle of HighLight a, lets a subclass adjust them in c, then adds them onto the view's
 * FrameLayout params. Fields a and b must be set before a is called; d selects the side and c is
 * the gap added to the offset.
 */
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.util.LogUtil;

/**
 * 引导层回调,可以将交互内容加入到引导层中
 */

public class RelativeGuide {

    public HighLight a;
    public int d;
    public int c;
    @LayoutRes
    public int b;

    /**
     * @deprecated 请使用{@link RelativeGuide#e(View, Controller)}代替
     */
    @Deprecated
    public void d(View view) {

    }

    public void e(View view, Controller controller) {

    }

    /**
     * 生成gravity,margin信息
     *
     * @param direction      方向
     * @param containerLayout 引导界面container
     * @param view 引导的view
     */
    public final MarginInfo b(int direction, ViewGroup containerLayout, View view) {
        // Fields start at zero, so any margin a case does not set, and gravity in the default
        // branch, stays 0.
        MarginInfo marginInfo = new MarginInfo();
        //根据配置对所能领的View放在对应的位置
        RectF rectF = a.getRectF(containerLayout);
        switch (direction) {
            // Example: container height 1000, rect top 400, c 20 gives bottomMargin 620 with
            // BOTTOM gravity, so the view's bottom edge sits at y = 380, 20 above the area.
            case Gravity.TOP:
                marginInfo.e = Gravity.BOTTOM;
                marginInfo.d = (int) (containerLayout.getHeight() - rectF.top+c);
                marginInfo.a = (int) rectF.left;
                break;
            // Gravity is left at 0 here; the view is pushed down by the area's bottom plus c and
            // lined up with its left edge.
            case Gravity.BOTTOM:
                marginInfo.b = (int) (rectF.bottom+c);
                marginInfo.a = (int) rectF.left;
                break;
            // Mirrors the TOP case horizontally: with RIGHT gravity, a right margin of width minus
            // rect.left plus c puts the view's right edge c to the left of the area.
            case Gravity.LEFT:
                marginInfo.e = Gravity.RIGHT;
                marginInfo.c = (int) (containerLayout.getWidth() - rectF.left+c);
                marginInfo.b = (int) rectF.top;
                break;
            case Gravity.RIGHT:
                marginInfo.a = (int) (rectF.right+c);
                marginInfo.b = (int) rectF.top;
                break;
            default:

        }
        return marginInfo;
    }

    /**
     * 调整margin信息的回调
     */
    public void c(MarginInfo marginInfo, ViewGroup containerLayout, View view) {
    }

    public final View a(ViewGroup containerLayout, Controller controller) {
        // Inflating against the container without attaching makes the container supply the layout
        // params, which the cast below needs to be FrameLayout.LayoutParams, otherwise it throws.
        View onLayoutView = LayoutInflater.from(containerLayout.getContext()).inflate(b, containerLayout, false);
        // Both view hooks run before the margins are computed, so they see the freshly inflated
        // view.
        d(onLayoutView);
        e(onLayoutView, controller);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) onLayoutView.getLayoutParams();
        MarginInfo marginInfo = b(d, containerLayout, onLayoutView);
        LogUtil.d(marginInfo.toString());
        // Runs after the default margins are set, so a subclass can override or tweak them before
        // they are applied.
        c(marginInfo, containerLayout, onLayoutView);
        // Gravity replaces whatever the layout declared, while the margins below are added to the
        // layout's own, which thus act as an extra offset.
        layoutParams.gravity = marginInfo.e;
        layoutParams.leftMargin += marginInfo.a;
        layoutParams.topMargin += marginInfo.b;
        layoutParams.rightMargin += marginInfo.c;
        layoutParams.bottomMargin += marginInfo.d;

        onLayoutView.setLayoutParams(layoutParams);
        return onLayoutView;
    }

    /**
     * Fields a, b, c and d are the left, top, right and bottom margins and e the gravity, as
     * toString labels them.
     */
    public static class MarginInfo {

        public int a;

        public int b;

        public int c;

        public int d;

        public int e;

        @Override
        public String toString() {
            return "MarginInfo{" +
                    "leftMargin=" + a +
                    ", topMargin=" + b +
                    ", rightMargin=" + c +
                    ", bottomMargin=" + d +
                    ", gravity=" + e +
                    '}';
        }
    }

}
