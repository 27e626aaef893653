/*
 * Stand-in for com.huawei.hmf.tasks.OnSuccessListener (Huawei HMS Core is not served by any
 * registry).
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
