/*
 * Bundles per-highlight settings as public fields: a click listener, a RelativeGuide, a flag and
 * an OnHighlightDrewListener. The nested Builder creates one instance in its constructor and
 * exposes it through its field options.
 */
package com.app.hubert.guide.model;

import android.view.View;

import com.app.hubert.guide.listener.OnHighlightDrewListener;

/**
 * Highlight选项集合
 */
public class HighlightOptions {

    public View.OnClickListener onClickListener;//点击事件
    public RelativeGuide relativeGuide;//引导页代理类
    public boolean d;
    public OnHighlightDrewListener onHighlightDrewListener;//绘制完成监听

    public static class Builder {

        public HighlightOptions options;

        public Builder() {
            options = new HighlightOptions();
        }

    }

}
