/*
 * Tests where SlidingUpPanelLayout places its main view and its panel view, for a set state and
 * after sliding to a new one. The layout sits in a 480 by 1000 px frame with a 200 px panel
 * height, so the main content is 800 px tall. The listener records each new panel state in the
 * order it arrives. After switching to COLLAPSED, the test advances the looper two seconds and
 * calls computeScroll so the slide settles before positions are read.
 */
package com.wellelio.nutapp.ui.common.widget.slidinguppanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingUpPanelLayoutTest {

    @Test
    public void panel_sitsAtItsStateAndSlidesToANewOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingUpPanelLayout layout = new SlidingUpPanelLayout(activity);
        View main = new View(activity);
        View panel = new View(activity);
        // The first child is the main content and the second the sliding panel; both ask for
        // match_parent.
        layout.addView(main, new ViewGroup.LayoutParams(-1, -1));
        layout.addView(panel, new ViewGroup.LayoutParams(-1, -1));
        List<SlidingUpPanelLayout.PanelState> states = new ArrayList<>();
        layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                states.add(newState);
            }
        });
        layout.setPanelHeight(200);
        // The state is set before the layout is attached, so the first layout pass must place the
        // panel at the anchor.
        layout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        FrameLayout root = new FrameLayout(activity);
        root.addView(layout, new FrameLayout.LayoutParams(480, 1000));
        activity.setContentView(root);
        // Runs the queued measure and layout passes, so the children's sizes and positions are
        // final.
        shadowOf(Looper.getMainLooper()).idle();

        // The content leaves the collapsed panel's strip free; anchored is half of the 800 px range.
        assertEquals(800, main.getHeight());
        // The panel's top runs from 0 when expanded to 1000 - 200 = 800 when collapsed; half of
        // that range puts the anchor at 400.
        assertEquals(400, panel.getTop());

        layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Steps the slide directly, because the layout is not redrawn on its own here.
        layout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(800, panel.getTop());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, layout.getPanelState());
        // The second state recorded is DRAGGING, so the move to COLLAPSED went through a slide and
        // was not a jump.
        assertEquals(SlidingUpPanelLayout.PanelState.DRAGGING, states.get(1));
    }
}
