/*
 * The common case of MultiItemTypeAdapter: every row uses one layout and is filled by convert.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview;

import android.content.Context;

import java.util.List;

public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {
    public final int layoutId;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        super(context, datas);
        this.layoutId = layoutId;
    }

    @Override
    public int getLayoutId(int viewType) {
        return layoutId;
    }
}
