/*
 * Checks that a NewbieGuide with a label and a show count of 1 puts one overlay view over the
 * activity's content, removes it on click, and adds nothing when shown again under the same label.
 */
package com.app.hubert.guide.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerTest {

    private void showGuide(Activity activity) {
        NewbieGuide.with(activity).setLabel("guide_list_find_button_v1").setShowCounts(1)
                .addGuidePage(GuidePage.newInstance().setLayoutRes(android.R.layout.simple_list_item_1))
                .show();
    }

    @Test
    public void guide_showsUntilClickedAndOnlyOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bare activity's own content views, so the asserts count only what the guide adds.
        int screenViews = content.getChildCount();

        showGuide(activity);
        assertEquals(screenViews + 1, content.getChildCount());
        // The overlay is the child added after the screen's views, at index screenViews; clicking
        // it dismisses the guide.
        content.getChildAt(screenViews).performClick();
        assertEquals(screenViews, content.getChildCount());

        // Same label and a show count of 1, so the second show adds no overlay.
        showGuide(activity);
        assertEquals(screenViews, content.getChildCount());
    }
}
