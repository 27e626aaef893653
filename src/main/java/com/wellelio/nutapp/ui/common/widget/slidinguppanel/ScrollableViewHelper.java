/*
 * Tells the SlidingUpPanelLayout how far the scrollable content inside its panel is scrolled, so
 * the panel only starts to slide down once that content is back at its top. Screens whose content
 * is nested deeper subclass it and override getScrollOffset.
 */
package com.wellelio.nutapp.ui.common.widget.slidinguppanel;

import android.view.View;
import android.view.ViewGroup;

public class ScrollableViewHelper {

    /**
     * Distance of the content from its top edge when isSlidingUp, else from its bottom edge;
     * 0 means the content is at that edge.
     */
    public int getScrollOffset(View scrollableView, boolean isSlidingUp) {
        if (scrollableView == null) {
            return 0;
        }
        if (isSlidingUp) {
            return scrollableView.getScrollY();
        }
        if (scrollableView instanceof ViewGroup && ((ViewGroup) scrollableView).getChildCount() > 0) {
            View child = ((ViewGroup) scrollableView).getChildAt(0);
            return child.getBottom() - (scrollableView.getHeight() + scrollableView.getScrollY());
        }
        return 0;
    }
}
