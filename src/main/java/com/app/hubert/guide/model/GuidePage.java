/*
 * Holds the settings for one guide page as public fields read back through getters: a list of
 * HighLight entries, a layout resource with view ids, two animations, a background colour, a flag
 * that starts true and an inflate listener. The factory newInstance and the chaining setter
 * setLayoutRes let a page be built in one expression, and getRelativeGuides walks the highlight
 * list to gather the RelativeGuide attached to each highlight's options.
 */
package com.app.hubert.guide.model;

import android.view.animation.Animation;

import androidx.annotation.LayoutRes;

import com.app.hubert.guide.listener.OnLayoutInflatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导层的内容类
 */
public class GuidePage {

    public boolean everywhereCancelable = true;
    public List<HighLight> highLights = new ArrayList<>();
    public Animation g, h;
    public int backgroundColor;
    public @LayoutRes
    int layoutResId;
    /**
     * Stays null until setLayoutRes is called; setLayoutRes with no view ids stores an empty array
     * rather than null.
     */
    public int[] clickToDismissIds;
    public OnLayoutInflatedListener onLayoutInflatedListener;

    public static GuidePage newInstance(){
        return new GuidePage();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int[] getClickToDismissIds() {
        return clickToDismissIds;
    }

    public Animation c() {
        return g;
    }

    public Animation d() {
        return h;
    }

    public List<HighLight> getHighLights() {
        return highLights;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public OnLayoutInflatedListener getOnLayoutInflatedListener() {
        return onLayoutInflatedListener;
    }

    /**
     * 收集所有高亮设置中的RelativeGuide
     */
    public List<RelativeGuide> getRelativeGuides() {
        // A new list is built on every call, so callers may change it freely; it is empty when no
        // highlight has a guide attached.
        List<RelativeGuide> relativeGuides = new ArrayList<>();
        for (HighLight highLight : highLights) {
            HighlightOptions options = highLight.getOptions();
            // Highlights created without options are skipped instead of failing on
            // options.relativeGuide.
            if (options == null) {
                continue;
            }
            RelativeGuide relativeGuide = options.relativeGuide;
            if (relativeGuide != null) {
                relativeGuides.add(relativeGuide);
            }
        }
        return relativeGuides;
    }

    public boolean isEverywhereCancelable() {
        return everywhereCancelable;
    }


    /**
     * 设置引导layout及相关的view id
     *
     * @param layoutId  布局id
     * @param viewsIds  布局文件里的viewId集合
     */
    public GuidePage setLayoutRes(@LayoutRes int layoutId, int... viewsIds) {
        this.layoutResId = layoutId;
        this.clickToDismissIds = viewsIds;
        // Returning the same instance lets calls chain, as in
        // GuidePage.newInstance().setLayoutRes(layout, id1, id2).
        return this;
    }
}
