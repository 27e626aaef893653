/*
 * Gives every FragmentLifecycle callback an empty body, so a subclass overrides only the callbacks
 * it needs.
 */
package com.app.hubert.guide.lifecycle;

/**
 * Fragment生命周期回调适配类，
 * 为了方便使用，用户自己自由选择覆盖相应生命周期方法
 */

public abstract class FragmentLifecycleAdapter implements FragmentLifecycle {

    @Override
    public void d() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onStop() {

    }
}
