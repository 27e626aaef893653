/*
 * Entry to the newbie guide: with(activity) starts a Builder that collects a label, how many
 * times the guide may show under that label, and its pages; show() hands them to a Controller.
 */
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public class NewbieGuide {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        public final Activity activity;
        public final List<GuidePage> guidePages = new ArrayList<>();
        public String label;
        public int showCounts = 1;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * 引导层的标签，显示次数按标签记录
         */
        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * 该标签的引导层最多显示的次数
         */
        public Builder setShowCounts(int showCounts) {
            this.showCounts = showCounts;
            return this;
        }

        public Builder addGuidePage(GuidePage page) {
            guidePages.add(page);
            return this;
        }

        public Controller show() {
            Controller controller = new Controller(this);
            controller.show();
            return controller;
        }
    }
}
