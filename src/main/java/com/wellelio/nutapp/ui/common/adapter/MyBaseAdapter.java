/*
 * Base of the app's ListView adapters: keeps the context and the item list; subclasses build the
 * rows in getView. V names the kind of list view the adapter serves.
 */
package com.wellelio.nutapp.ui.common.adapter;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class MyBaseAdapter<T, V extends AbsListView> extends BaseAdapter {
    public Context context;
    public List<T> list;

    public MyBaseAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
