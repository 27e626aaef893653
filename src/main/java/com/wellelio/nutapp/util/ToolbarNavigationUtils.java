/*
 * Finds the toolbar's navigation button by searching for its content description.
 */
package com.wellelio.nutapp.util;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ToolbarNavigationUtils {
    /**
     * find the navigation icon of toolbar
     * @param toolbar toolbar
     * @return return the imageButton if found, otherwise return null.
     */
    public static View findNavigationIcon(Toolbar toolbar) {
        String description = "navigationIcon";
        boolean usingUserDescription = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        if (usingUserDescription) {
            description = toolbar.getNavigationContentDescription().toString();
        }
        // When no description is set, "navigationIcon" is applied only for the search and cleared
        // afterwards. A description set by the caller is kept and used as is. The first view
        // findViewsWithText matches is returned, or null if none matches.
        toolbar.setNavigationContentDescription(description);

        ArrayList<View> as = new ArrayList<>();
        toolbar.findViewsWithText(as, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        View v = as.size() > 0 ? as.get(0) : null;
        if (!usingUserDescription) toolbar.setNavigationContentDescription(null);
        return v;
    }
}
