/*
 * Bundles per-highlight settings as public fields: a click listener, a RelativeGuide, a flag and
 * an OnHighlightDrewListener. The nested Builder creates one instance in its constructor and
 * exposes it through its field a.
 */
package com.app.hubert.guide.model;

import android.view.View;

import com.app.hubert.guide.listener.OnHighlightDrewListener;

/**
 * Highlight选项集合
 */
public class HighlightOptions {

    public View.OnClickListener a;//点击事件
    public RelativeGuide b;//引导页代理类
    public boolean d;
    public OnHighlightDrewListener c;//绘制完成监听

    public static class Builder {

        public HighlightOptions a;

        public Builder() {
            a = new HighlightOptions();
        }

    }

}
