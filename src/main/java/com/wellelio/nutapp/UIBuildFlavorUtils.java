/*
 * Guide-screen settings for this build flavor: the preference keys and the ordered layouts for the
 * guide pages.
 */
package com.wellelio.nutapp;

import com.wellelio.nutapp.ui.GuidePageActivity;

import java.util.ArrayList;
import java.util.List;

public class UIBuildFlavorUtils {
    /**
     * Appending the int gives "GuidePageActivity2", and getGuideFragmentKey returns the same
     * value.
     */
    public static String getGuidePageKey() {
        return GuidePageActivity.class.getSimpleName() + 2;
    }

    public static String getGuideFragmentKey() {
        return GuidePageActivity.class.getSimpleName() + 2;
    }

    public static List<Integer> getGuideLayouts() {
        List<Integer> layoutList = new ArrayList<>();
        layoutList.add(R.layout.guide_content01);
        layoutList.add(R.layout.guide_content02);
        layoutList.add(R.layout.guide_content03);
        return layoutList;
    }
}
