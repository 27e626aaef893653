/*
 * Places an extra view beside a highlighted area of the guide. getGuideLayout(container,
 * controller) inflates layout, runs the two view hooks, asks getMarginInfo(direction, ...) for
 * margins and gravity worked out from the rectangle of highLight, lets a subclass adjust them in
 * offsetMargin, then adds them onto the view's FrameLayout params. Fields highLight and layout must
 * be set before getGuideLayout is called; direction selects the side and padding is the gap added
 * to the offset.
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

    public HighLight highLight;
    public int direction;
    public int padding;
    @LayoutRes
    public int layout;

    /**
     * @deprecated 请使用{@link RelativeGuide#onLayoutInflated(View, Controller)}代替
     */
    @Deprecated
    public void onLayoutInflated(View view) {

    }

    public void onLayoutInflated(View view, Controller controller) {

    }

    /**
     * 生成gravity,margin信息
     *
     * @param direction      方向
     * @param containerLayout 引导界面container
     * @param view 引导的view
     */
    public final MarginInfo getMarginInfo(int direction, ViewGroup containerLayout, View view) {
        // Fields start at zero, so any margin a case does not set, and gravity in the default
        // branch, stays 0.
        MarginInfo marginInfo = new MarginInfo();
        //根据配置对所能领的View放在对应的位置
        RectF rectF = highLight.getRectF(containerLayout);
        switch (direction) {
            // Example: container height 1000, rect top 400, padding 20 gives bottomMargin 620 with
            // BOTTOM gravity, so the view's bottom edge sits at y = 380, 20 above the area.
            case Gravity.TOP:
                marginInfo.gravity = Gravity.BOTTOM;
                marginInfo.bottomMargin = (int) (containerLayout.getHeight() - rectF.top+padding);
                marginInfo.leftMargin = (int) rectF.left;
                break;
            // Gravity is left at 0 here; the view is pushed down by the area's bottom plus padding
            // and lined up with its left edge.
            case Gravity.BOTTOM:
                marginInfo.topMargin = (int) (rectF.bottom+padding);
                marginInfo.leftMargin = (int) rectF.left;
                break;
            // Mirrors the TOP case horizontally: with RIGHT gravity, a right margin of width minus
            // rect.left plus padding puts the view's right edge padding to the left of the area.
            case Gravity.LEFT:
                marginInfo.gravity = Gravity.RIGHT;
                marginInfo.rightMargin = (int) (containerLayout.getWidth() - rectF.left+padding);
                marginInfo.topMargin = (int) rectF.top;
                break;
            case Gravity.RIGHT:
                marginInfo.leftMargin = (int) (rectF.right+padding);
                marginInfo.topMargin = (int) rectF.top;
                break;
            default:

        }
        return marginInfo;
    }

    /**
     * 调整margin信息的回调
     */
    public void offsetMargin(MarginInfo marginInfo, ViewGroup containerLayout, View view) {
    }

    public final View getGuideLayout(ViewGroup containerLayout, Controller controller) {
        // Inflating against the container without attaching makes the container supply the layout
        // params, which the cast below needs to be FrameLayout.LayoutParams, otherwise it throws.
        View onLayoutView = LayoutInflater.from(containerLayout.getContext()).inflate(layout, containerLayout, false);
        // Both view hooks run before the margins are computed, so they see the freshly inflated
        // view.
        onLayoutInflated(onLayoutView);
        onLayoutInflated(onLayoutView, controller);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) onLayoutView.getLayoutParams();
        MarginInfo marginInfo = getMarginInfo(direction, containerLayout, onLayoutView);
        LogUtil.d(marginInfo.toString());
        // Runs after the default margins are set, so a subclass can override or tweak them before
        // they are applied.
        offsetMargin(marginInfo, containerLayout, onLayoutView);
        // Gravity replaces whatever the layout declared, while the margins below are added to the
        // layout's own, which thus act as an extra offset.
        layoutParams.gravity = marginInfo.gravity;
        layoutParams.leftMargin += marginInfo.leftMargin;
        layoutParams.topMargin += marginInfo.topMargin;
        layoutParams.rightMargin += marginInfo.rightMargin;
        layoutParams.bottomMargin += marginInfo.bottomMargin;

        onLayoutView.setLayoutParams(layoutParams);
        return onLayoutView;
    }

    public static class MarginInfo {

        public int leftMargin;

        public int topMargin;

        public int rightMargin;

        public int bottomMargin;

        public int gravity;

        @Override
        public String toString() {
            return "MarginInfo{" +
                    "leftMargin=" + leftMargin +
                    ", topMargin=" + topMargin +
                    ", rightMargin=" + rightMargin +
                    ", bottomMargin=" + bottomMargin +
                    ", gravity=" + gravity +
                    '}';
        }
    }

}
