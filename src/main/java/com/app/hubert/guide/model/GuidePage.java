/*
 * Holds the settings for one guide page as public fields read back through one-letter getters: a
 * list of HighLight entries, a layout resource with view ids, two animations, an int, a flag that
 * starts true and an inflate listener. The factory newInstance and the chaining setter setLayoutRes
 * let a page be built in one expression, and h walks the highlight list to gather the RelativeGuide
 * attached to each highlight's options.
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

    public boolean b = true;
    public List<HighLight> a = new ArrayList<>();
    public Animation g, h;
    public int c;
    public @LayoutRes
    int d;
    /**
     * Stays null until setLayoutRes is called; setLayoutRes with no view ids stores an empty array
     * rather than null.
     */
    public int[] e;
    public OnLayoutInflatedListener f;

    public static GuidePage newInstance(){
        return new GuidePage();
    }

    public int a() {
        return c;
    }

    public int[] b() {
        return e;
    }

    public Animation c() {
        return g;
    }

    public Animation d() {
        return h;
    }

    public List<HighLight> e() {
        return a;
    }

    public int f() {
        return d;
    }

    public OnLayoutInflatedListener g() {
        return f;
    }

    /**
     * 收集所有高亮设置中的RelativeGuide
     */
    public List<RelativeGuide> h() {
        // A new list is built on every call, so callers may change it freely; it is empty when no
        // highlight has a guide attached.
        List<RelativeGuide> relativeGuides = new ArrayList<>();
        for (HighLight highLight : a) {
            HighlightOptions options = highLight.getOptions();
            // Highlights created without options are skipped instead of failing on options.relativeGuide.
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

    public boolean i() {
        return b;
    }


    /**
     * 设置引导layout及相关的view id
     *
     * @param layoutId  布局id
     * @param viewsIds  布局文件里的viewId集合
     */
    public GuidePage setLayoutRes(@LayoutRes int layoutId, int... viewsIds) {
        this.d = layoutId;
        this.e = viewsIds;
        // Returning the same instance lets calls chain, as in
        // GuidePage.newInstance().setLayoutRes(layout, id1, id2).
        return this;
    }
}
