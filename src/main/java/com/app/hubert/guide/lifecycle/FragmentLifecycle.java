package com.app.hubert.guide.lifecycle;

/**
 * Fragment生命周期接口
 */
public interface FragmentLifecycle {

    /**
     * 生命周期方法
     */
    void d();

    /**
     * 生命周期方法
     */
    void onStop();

    /**
     * 生命周期方法
     */
    void onDestroyView();

    /**
     * 生命周期方法
     */
    void onDestroy();
}
