/*
 * Shows the pages of a newbie guide as a layer over the activity's content. show() does nothing
 * once the guide's label has been shown showCounts times (counted in the "NewbieGuide"
 * preferences); otherwise it adds the layer, counts the showing and shows the first page. A page
 * inflates its layout over a dimmed background and adds its relative guides; a click on one of
 * its view ids, or anywhere when the page allows it, moves to the next page, and after the last
 * the layer is removed.
 */
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.RelativeGuide;

import java.util.List;

public class Controller {
    public static final String PREFS_NAME = "NewbieGuide";
    public static final int DEFAULT_BACKGROUND = 0xb2000000;

    public final Activity activity;
    public final String label;
    public final int showCounts;
    public final List<GuidePage> guidePages;
    public FrameLayout guideLayout;
    public int current;

    public Controller(NewbieGuide.Builder builder) {
        this.activity = builder.activity;
        this.label = builder.label;
        this.showCounts = builder.showCounts;
        this.guidePages = builder.guidePages;
    }

    public void show() {
        if (TextUtils.isEmpty(label) || guidePages.isEmpty() || guideLayout != null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int shown = sp.getInt(label, 0);
        if (shown >= showCounts) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        guideLayout = new FrameLayout(activity);
        // Swallows touches so the screen below can't be used while the guide shows.
        guideLayout.setClickable(true);
        content.addView(guideLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sp.edit().putInt(label, shown + 1).apply();
        showPage(0);
    }

    public void showPage(int index) {
        current = index;
        GuidePage page = guidePages.get(index);
        guideLayout.removeAllViews();
        guideLayout.setBackgroundColor(page.getBackgroundColor() != 0 ? page.getBackgroundColor() : DEFAULT_BACKGROUND);
        View.OnClickListener next = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        };
        if (page.getLayoutResId() != 0) {
            View view = LayoutInflater.from(activity).inflate(page.getLayoutResId(), guideLayout, false);
            guideLayout.addView(view);
            int[] viewIds = page.getClickToDismissIds();
            if (viewIds != null) {
                for (int viewId : viewIds) {
                    View clickView = view.findViewById(viewId);
                    if (clickView != null) {
                        clickView.setOnClickListener(next);
                    }
                }
            }
            if (page.getOnLayoutInflatedListener() != null) {
                page.getOnLayoutInflatedListener().onLayoutInflated(view, this);
            }
        }
        for (RelativeGuide relativeGuide : page.getRelativeGuides()) {
            guideLayout.addView(relativeGuide.getGuideLayout(guideLayout, this));
        }
        guideLayout.setOnClickListener(page.isEverywhereCancelable() ? next : null);
        guideLayout.setClickable(true);
    }

    public void showNextPage() {
        if (current < guidePages.size() - 1) {
            showPage(current + 1);
        } else {
            remove();
        }
    }

    public void remove() {
        if (guideLayout != null && guideLayout.getParent() != null) {
            ((ViewGroup) guideLayout.getParent()).removeView(guideLayout);
        }
        guideLayout = null;
    }
}
