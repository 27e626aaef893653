/*
 * A layout whose last child is a panel that slides up over the other children from the bottom
 * edge. Collapsed, only panelHeight of the panel shows; expanded, the whole panel; anchored, the
 * panel stops at anchorPoint of its slide range. The panel is dragged with a ViewDragHelper and
 * settles to the nearest state (or the one a fling points to). While the panel is expanded,
 * vertical drags go to its scrollable content until the ScrollableViewHelper reports that content
 * at its top. Listeners hear every slide step and every state change.
 */
package com.wellelio.nutapp.ui.common.widget.slidinguppanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends ViewGroup {
    public final List<PanelSlideListener> panelSlideListeners = new ArrayList<>();
    public final ViewDragHelper dragHelper;
    /**
     * Replaceable, so that a screen can report the scroll offset of content nested inside the
     * panel.
     */
    public ScrollableViewHelper scrollableViewHelper = new ScrollableViewHelper();
    /**
     * Assigned in onMeasure: the last child when there are at least two, else null, which turns
     * off dragging and interception.
     */
    public View slideableView;
    public PanelState panelState = PanelState.COLLAPSED;
    public int panelHeight;
    /**
     * Measured panel height minus panelHeight, never below 0. An offset of 1 moves the panel up by
     * this many pixels.
     */
    public int slideRange;
    /**
     * 0 collapsed, 1 expanded, below 0 hidden.
     */
    public float slideOffset;
    /**
     * A fraction of slideRange. It is used as the ANCHORED offset and as the midpoint in the
     * release rules.
     */
    public float anchorPoint = 0.5f;
    /**
     * While true, onLayout places the panel at the current state's offset instead of the live
     * slideOffset. It is reset on attach and on detach.
     */
    public boolean firstLayout = true;
    /**
     * Set by a DOWN outside the panel or by a sideways drag. It stays set until the next DOWN.
     */
    public boolean unableToDrag;
    public float initialMotionX;
    public float initialMotionY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = (int) (68 * getResources().getDisplayMetrics().density);
        // Releases slower than 400 dp/s report zero velocity, so onViewReleased picks the nearest
        // stop instead of following a fling.
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
        dragHelper.setMinVelocity(400 * getResources().getDisplayMetrics().density);
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        // A new layout is needed because panelHeight changes slideRange and the height of the
        // other children.
        requestLayout();
    }

    public void setScrollableViewHelper(ScrollableViewHelper helper) {
        this.scrollableViewHelper = helper;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        panelSlideListeners.add(listener);
    }

    /**
     * Replaces every listener added before with this one.
     */
    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListeners.clear();
        if (listener != null) {
            panelSlideListeners.add(listener);
        }
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Before the first layout the state is simply taken; afterwards the panel slides there.
     * DRAGGING can't be asked for.
     */
    public void setPanelState(PanelState state) {
        // Null, DRAGGING and the current state are ignored.
        if (state == null || state == PanelState.DRAGGING || state == panelState) {
            return;
        }
        // With no layout yet there is no geometry, so only the state is recorded; onLayout then
        // places the panel for it.
        if (firstLayout || slideableView == null) {
            setPanelStateInternal(state);
            return;
        }
        // When no slide starts (disabled, or already at the target top), the state is set at once.
        // Otherwise it is set by onViewDragStateChanged once the slide settles.
        if (!smoothSlideTo(offsetFor(state))) {
            setPanelStateInternal(state);
        }
    }

    public final float offsetFor(PanelState state) {
        switch (state) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return anchorPoint;
            case HIDDEN:
                // This offset puts the panel top exactly at the bottom inner edge. For example,
                // panelHeight 136 and slideRange 800 give −0.17.
                return slideRange > 0 ? -(float) panelHeight / slideRange : 0f;
            default:
                return 0f;
        }
    }

    public final int computePanelTop(float offset) {
        // For example, height 1600, no padding, panelHeight 136 and slideRange 800: offset 0 gives
        // top 1464, 0.5 gives 1064 and 1 gives 664. The int cast truncates the slide distance.
        return getMeasuredHeight() - getPaddingBottom() - panelHeight - (int) (offset * slideRange);
    }

    public final float computeSlideOffset(int top) {
        // This inverts computePanelTop: in the same example, top 1064 gives (1464 − 1064) / 800 =
        // 0.5.
        return slideRange > 0 ? (float) (computePanelTop(0) - top) / slideRange : 0f;
    }

    public final boolean smoothSlideTo(float offset) {
        if (slideableView == null || !isEnabled()) {
            return false;
        }
        // True means the view must move; the posted invalidation keeps computeScroll stepping the
        // animation.
        if (dragHelper.smoothSlideViewTo(slideableView, slideableView.getLeft(), computePanelTop(offset))) {
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        return false;
    }

    public final void setPanelStateInternal(PanelState state) {
        if (panelState == state) {
            return;
        }
        PanelState previous = panelState;
        panelState = state;
        // Iterates over a copy, so listeners can add or remove listeners inside the callback.
        for (PanelSlideListener listener : new ArrayList<>(panelSlideListeners)) {
            listener.onPanelStateChanged(slideableView, previous, state);
        }
    }

    public final void onPanelDragged(int top) {
        // Every position change, including slides started by setPanelState, reports DRAGGING
        // first. Listeners therefore see DRAGGING before the final state.
        setPanelStateInternal(PanelState.DRAGGING);
        slideOffset = computeSlideOffset(top);
        for (PanelSlideListener listener : new ArrayList<>(panelSlideListeners)) {
            listener.onPanelSlide(slideableView, slideOffset);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        firstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        firstLayout = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The spec sizes are taken whatever the mode, so wrap_content still fills all the offered
        // space.
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int count = getChildCount();
        slideableView = count >= 2 ? getChildAt(count - 1) : null;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int childHeight = innerHeight;
            if (child != slideableView && slideableView != null) {
                // The other children are shortened by panelHeight, so the collapsed strip does not
                // cover their bottom.
                childHeight -= panelHeight;
            }
            int heightSpec;
            if (lp.height == LayoutParams.WRAP_CONTENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
            } else if (lp.height == LayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            } else {
                // An exact height is used as given, even when larger than the space available.
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }
            // A fixed width is used exactly; match_parent gets exactly the inner width;
            // wrap_content is capped at the inner width.
            int widthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(innerWidth, lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
            if (child == slideableView) {
                // For example, a panel measured at 936 with panelHeight 136 gives slideRange 800.
                slideRange = Math.max(0, child.getMeasuredHeight() - panelHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (firstLayout) {
            // Later layouts keep the live slideOffset, so a re-layout does not snap a dragged or
            // settled panel back.
            slideOffset = offsetFor(panelState);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // All children share the left padding and overlap; the other children sit at the top
            // padding, while the panel's top follows the offset.
            int top = child == slideableView ? computePanelTop(slideOffset) : getPaddingTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        firstLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (slideableView == null || !isEnabled()) {
            dragHelper.abort();
            return false;
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialMotionX = x;
                initialMotionY = y;
                // A touch that starts outside the panel's current bounds is left to the other
                // children for the whole gesture.
                unableToDrag = !isUnderPanel(x, y);
                if (unableToDrag) {
                    dragHelper.cancel();
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (unableToDrag) {
                    return false;
                }
                float dx = x - initialMotionX;
                float dy = y - initialMotionY;
                int slop = dragHelper.getTouchSlop();
                // Horizontal movement beyond the slop, and larger than the vertical movement,
                // gives the gesture up.
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                    // A sideways drag belongs to the content.
                    dragHelper.cancel();
                    unableToDrag = true;
                    return false;
                }
                // While the panel is expanded, an upward finger always goes to the content. A
                // downward finger goes to the content while it is scrolled away from its top; only
                // at the top can the drag helper take over.
                if (panelState == PanelState.EXPANDED && Math.abs(dy) > slop
                        && (dy < 0 || scrollableViewHelper.getScrollOffset(slideableView, true) > 0)) {
                    // The expanded panel's content scrolls first.
                    return false;
                }
                break;
            }
            default:
                break;
        }
        // For DOWN and for moves not filtered above, the ViewDragHelper decides whether to
        // intercept.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (slideableView == null || !isEnabled()) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isUnderPanel(ev.getX(), ev.getY())) {
            // Returning false on a DOWN outside the panel lets the touch fall through to whatever
            // lies beneath.
            return false;
        }
        dragHelper.processTouchEvent(ev);
        // Every other event is consumed, so the whole gesture stays with the drag helper.
        return true;
    }

    public final boolean isUnderPanel(float x, float y) {
        return slideableView != null && x >= slideableView.getLeft() && x < slideableView.getRight()
                && y >= slideableView.getTop() && y < slideableView.getBottom();
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation one frame at a time; the helper returns true until it has
        // settled.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the panel can be captured, and not after the gesture was handed away.
            return !unableToDrag && child == slideableView;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Every pixel of movement, dragged or animated, updates slideOffset and informs
            // listeners.
            onPanelDragged(top);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state != ViewDragHelper.STATE_IDLE || slideableView == null) {
                return;
            }
            // The final state comes from where the panel rests: an offset of 1 or more is
            // EXPANDED, exactly 0 is COLLAPSED, below 0 is HIDDEN, and anything between 0 and 1 is
            // ANCHORED.
            slideOffset = computeSlideOffset(slideableView.getTop());
            if (slideOffset >= 1f) {
                setPanelStateInternal(PanelState.EXPANDED);
            } else if (slideOffset == 0f) {
                setPanelStateInternal(PanelState.COLLAPSED);
            } else if (slideOffset < 0f) {
                setPanelStateInternal(PanelState.HIDDEN);
            } else {
                setPanelStateInternal(PanelState.ANCHORED);
            }
        }

        /**
         * A fling up goes to the anchor, or on to expanded once past it; a fling down to the
         * anchor, or on to collapsed once below it. Without a fling the nearest stop wins.
         */
        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            float target;
            if (yvel < 0) {
                // For example, with anchorPoint 0.5, a fling up from 0.3 stops at 0.5, and from
                // 0.6 goes to 1.
                target = slideOffset <= anchorPoint ? anchorPoint : 1f;
            } else if (yvel > 0) {
                target = slideOffset >= anchorPoint ? anchorPoint : 0f;
            } else if (slideOffset >= (1f + anchorPoint) / 2) {
                target = 1f;
            } else if (slideOffset >= anchorPoint / 2) {
                target = anchorPoint;
            } else {
                target = 0f;
            }
            // settleCapturedViewAt only starts the motion; the invalidation leads to
            // computeScroll, which carries it on.
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), computePanelTop(target));
            invalidate();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // A non-zero range lets the helper treat the panel as vertically draggable.
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Dragging is held between the expanded top and the collapsed top, so a drag alone
            // never reaches HIDDEN.
            return Math.max(computePanelTop(1f), Math.min(top, computePanelTop(0f)));
        }
    }

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }
}
