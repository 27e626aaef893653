package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

/**
 * 高亮区域
 */
public interface HighLight {

    /**
     * 高亮区域在 target (引导层) 中的位置
     */
    RectF getRectF(View target);

    /**
     * 该高亮的选项，可为 null
     */
    HighlightOptions getOptions();
}
