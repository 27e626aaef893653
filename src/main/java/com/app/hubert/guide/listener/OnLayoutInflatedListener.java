package com.app.hubert.guide.listener;

import android.view.View;

import com.app.hubert.guide.core.Controller;

/**
 * 引导页布局加载完成的回调，可在此设置布局中的控件
 */
public interface OnLayoutInflatedListener {

    void onLayoutInflated(View view, Controller controller);
}
